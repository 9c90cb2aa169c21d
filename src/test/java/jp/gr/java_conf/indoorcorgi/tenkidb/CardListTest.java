/*
 * Drives MainActivity through the add-card dialog and each card's menu, then checks both the cards
 * shown and the JSON saved under pref_key_card_list0. The system never launches settings screens
 * here: answer builds the requested BasePreference subclass from the recorded intent, presses OK
 * and passes the result back, so MainActivity's result handling runs as it would on a device. idle
 * is called after each step that posts work, and waitUntil is used where a card reloads.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import static jp.gr.java_conf.indoorcorgi.tenkidb.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CardListTest {

    @Before
    public void setUp() throws Exception {
        newSite();
        // Overview pages for prefecture index 18 (page 319) and 13 (page 314), the two prefectures
        // the menu test switches between.
        put("https://www.jma.go.jp/jp/yoho/319.html", "<pre class=\"textframe\">東京の概況</pre>");
        put("https://www.jma.go.jp/jp/yoho/314.html", "<pre class=\"textframe\">茨城の概況</pre>");
        // A typhoon page carrying only the no-data image.
        put("https://www.jma.go.jp/jp/typh/index.html", "<img id=\"printImageNoData\" style=\"float:left;\" src=\"img/no-typhoon-print.png\" alt=\"現在、台風情報は発表していません。\">");
    }

    private static ListView openAddCard(MainActivity activity) {
        shadowOf(activity).clickMenuItem(MainActivity.MENU_ADD_CARD);
        idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void pick(ListView list, int position) {
        // performItemClick needs a row view, so the adapter builds one for that position; the id
        // passed equals the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Hands a settings screen the intent its caller started, presses OK and returns the result to the receiver. */
    private static <T extends BasePreference> void answer(MainActivity activity, MainActivity receiver, Class<T> screen, Spinner.OnClickListener edit) {
        // The caller must have asked for exactly this screen class before it is built.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), asked.intent.getComponent().getClassName());
        T preference = Robolectric.buildActivity(screen, asked.intent).setup().get();
        // edit gets the screen's decor view, so it can find and change controls before OK is
        // pressed.
        if (edit != null) edit.onClick(preference.getWindow().getDecorView());
        clickOk(preference);
        // receiver may differ from activity: after a recreate the request was recorded on the old
        // instance, but the result must reach the new one.
        shadowOf(receiver).receiveResult(asked.intent, shadowOf(preference).getResultCode(), shadowOf(preference).getResultIntent());
        idle();
    }

    private static String title(View card) {
        return ((Toolbar) card.findViewById(R.id.toolbar_Card)).getTitle().toString();
    }

    private static void cardMenu(MainActivity activity, int position, int item) {
        // Idling first lays out the list, so the holder at that position exists.
        idle();
        ((Toolbar) currentCards(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.toolbar_Card)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void addCardListsTheTypesAndAppendsThePickedCard() {
        saveTabs("[]");
        MainActivity activity = startMain().get();
        ListView list = openAddCard(activity);
        // Seven types without sensors; adding a pressure sensor below makes eight, with the sensor
        // card last at position 7.
        assertEquals(7, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("1日の天気", ((TextView) first.findViewById(android.R.id.text1)).getText());
        assertTrue(((TextView) first.findViewById(android.R.id.text2)).getText().toString().startsWith("気象庁発表の3時間ごと"));

        // The dialog closes on the pick, and this type asks for its settings screen before the
        // card is added.
        pick(list, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        answer(activity, activity, OneDayWeatherPreference.class, null);
        // The settings screen's defaults give Tokyo, and the card is saved with type 5.
        assertEquals("一日の天気 - 東京都 東京地方", title(loadedCard(activity, 0)));
        assertTrue(prefs().getString("pref_key_card_list0", "").contains("\"arg_card_type\":5"));

        pick(openAddCard(activity), 5); // 台風, appended at once
        assertTrue(texts(loadedCard(activity, 1)).contains("現在、台風情報はありません"));
        assertTrue(prefs().getString("pref_key_card_list0", "").contains("\"arg_card_type\":3"));

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        list = openAddCard(activity);
        assertEquals(8, list.getAdapter().getCount());
        pick(list, 7);
        answer(activity, activity, SensorPreference.class, null);
        assertEquals("気圧センサー", title(loadedCard(activity, 2)));
    }

    @Test
    public void cardMenuMinimizesSetsMovesAndDeletes() {
        // Two saved cards: the overview for prefecture 18 and the typhoon card.
        saveTabs("[" + card("arg_card_type:8,arg_prefecture:18") + "," + card("arg_card_type:3") + "]");
        ActivityController<MainActivity> main = startMain();
        MainActivity activity = main.get();

        // Minimizing hides the contents, swaps the icon to expand-more and is saved; the second
        // press shows the loaded text again.
        cardMenu(activity, 0, Card.MENU_MINIMIZE);
        View gaikyo = currentCards(activity).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, gaikyo.findViewById(R.id.linearLayout_Contents).getVisibility());
        assertEquals(R.drawable.ic_expand_more_white_24dp, shadowOf(((Toolbar) gaikyo.findViewById(R.id.toolbar_Card))
                .getMenu().findItem(Card.MENU_MINIMIZE).getIcon()).getCreatedFromResId());
        assertTrue(prefs().getString("pref_key_card_list0", "").contains("\"arg_minimize\":true"));
        cardMenu(activity, 0, Card.MENU_MINIMIZE);
        assertTrue(texts(loadedCard(activity, 0)).contains("東京の概況"));

        cardMenu(activity, 0, Card.MENU_PREFERENCE);
        answer(activity, activity, GaikyoPreference.class, root -> {
            Spinner prefecture = root.findViewById(R.id.spinner_Prefecture);
            assertEquals(18, prefecture.getSelectedItemPosition());
            // Index 13 is 茨城県, whose overview is page 314.
            prefecture.setSelection(13);
        });
        assertEquals("天気概況 - 茨城県", title(loadedCard(activity, 0)));
        // waitUntil is needed because the new prefecture's text arrives only after the reload.
        waitUntil(() -> texts(loadedCard(activity, 0)).contains("茨城の概況"));
        assertTrue(prefs().getString("pref_key_card_list0", "").contains("\"arg_prefecture\":13"));

        cardMenu(activity, 1, Card.MENU_PREFERENCE);
        // The typhoon card has no settings, so only a message appears and no screen is started.
        assertTrue(texts(activity.findViewById(R.id.coordinatorLayout)).contains("このカードは設定項目がありません"));

        // Moving the first card up and the last card down change nothing, so the order stays as it
        // was.
        cardMenu(activity, 0, Card.MENU_MOVE_UP);
        cardMenu(activity, 1, Card.MENU_MOVE_DOWN);
        assertEquals("天気概況 - 茨城県", title(loadedCard(activity, 0)));
        // Moving the first card down swaps the two, and the saved list now starts with type 3.
        cardMenu(activity, 0, Card.MENU_MOVE_DOWN);
        assertEquals("台風", title(loadedCard(activity, 0)));
        assertTrue(prefs().getString("pref_key_card_list0", "").startsWith("[{\"intMap\":{\"arg_card_type\":3"));

        cardMenu(activity, 1, Card.MENU_PREFERENCE); // the screen turns while the second card's settings are open
        MainActivity turned = main.recreate().get();
        // The result goes to the recreated activity yet still applies to the card at position 1,
        // so the pending card position survives recreation; index 18 turns it back to 東京都.
        answer(activity, turned, GaikyoPreference.class, root -> ((Spinner) root.findViewById(R.id.spinner_Prefecture)).setSelection(18));
        assertEquals("台風", title(loadedCard(turned, 0)));
        assertEquals("天気概況 - 東京都", title(loadedCard(turned, 1)));

        // Delete asks first, and only the positive button removes the card.
        cardMenu(turned, 0, Card.MENU_DELETE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, currentCards(turned).getAdapter().getItemCount());
        assertEquals("天気概況 - 東京都", title(loadedCard(turned, 0)));
        assertFalse(prefs().getString("pref_key_card_list0", "").contains("\"arg_card_type\":3"));
    }
}
