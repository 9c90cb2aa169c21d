/*
 * Robolectric tests of the main screen: first-run setup, restoring saved tabs, the tab menu,
 * refresh, the review prompt and the banner size. setUp calls newSite() and puts a one-line
 * overview page holding 晴れ for prefecture 18. Each test then saves tab settings, starts
 * MainActivity and checks tab titles, dialogs, started intents and preferences. Dialog buttons and
 * menu items are pressed through small helpers that call idle() afterwards, so the work they queue
 * runs before the asserts.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import static jp.gr.java_conf.indoorcorgi.tenkidb.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        newSite();
        // Page 319 backs every GAIKYO card below. Tests check for its 晴れ, or replace it to see a
        // refresh.
        put("https://www.jma.go.jp/jp/yoho/319.html", "<pre class=\"textframe\">晴れ</pre>");
    }

    /**
     * Titles in tab order, compared as a list string such as [tab0, tab1].
     */
    private static ArrayList<String> tabs(MainActivity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) titles.add(tabLayout.getTabAt(i).getText().toString());
        return titles;
    }

    private static AlertDialog latestDialog() {
        // The cast assumes the newest dialog is an androidx AlertDialog. Calling this when the
        // newest dialog is of another type fails.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * button is one of the DialogInterface.BUTTON_ constants.
     */
    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    private static void menu(MainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    /**
     * One tab's card list, holding a single overview card for prefecture 18.
     */
    private static final String GAIKYO = "[" + card("arg_card_type:8,arg_prefecture:18") + "]";

    @Test
    public void firstRunOpensFirstTimePreferenceAndItsResultMakesTheThreeTabs() {
        // With no saved tabs, the activity starts FirstTimePreference for a result and shows no
        // tabs meanwhile.
        ActivityController<MainActivity> main = startMain();
        MainActivity activity = main.get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals("天気ダッシュボード", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue(tabs(activity).isEmpty());

        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FirstTimePreference.class.getName(), asked.intent.getComponent().getClassName());
        // Main is paused and stopped, as it would be behind the setup screen.
        main.pause().stop();
        FirstTimePreference firstTime = Robolectric.buildActivity(FirstTimePreference.class, asked.intent).setup().get();
        clickOk(firstTime);
        assertTrue(firstTime.isFinishing());
        // Setup writes three card lists, containing card types 8, 6 and 3. It also writes
        // prefecture 18 and the notification settings, and schedules the alarm.
        assertTrue(prefs().getString("pref_key_card_list0", "").contains("\"arg_card_type\":8"));
        assertTrue(prefs().getString("pref_key_card_list1", "").contains("\"arg_card_type\":6"));
        assertTrue(prefs().getString("pref_key_card_list2", "").contains("\"arg_card_type\":3"));
        assertEquals(18, prefs().getInt("pref_key_prefecture", -1));
        assertEquals(1, prefs().getInt("pref_key_notification_region", -1));
        assertTrue(prefs().getBoolean("pref_key_notification", false));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // The result is delivered between restart and resume, the order in which the platform
        // returns a result to an activity.
        main.restart();
        shadowOf(activity).receiveResult(asked.intent, shadowOf(firstTime).getResultCode(), shadowOf(firstTime).getResultIntent());
        main.resume();
        idle();
        // The titles come from setup, not the tabN defaults.
        assertEquals("[天気, 雨と雷, その他]", tabs(activity).toString());
        String gaikyo = texts(loadedCard(activity, 2));
        assertTrue(gaikyo, gaikyo.contains("天気概況 - 東京都") && gaikyo.contains("晴れ"));
    }

    @Test
    public void savedTabsComeBackAndPrefecture99OffersTheRainNotification() {
        // Two tabs with no stored titles are named tab0 and tab1.
        saveTabs(GAIKYO, "[]");
        // Prefecture 99 makes the activity offer the rain notification at start.
        prefs().edit().putInt("pref_key_prefecture", 99).commit();
        MainActivity activity = startMain().get();
        assertEquals("[tab0, tab1]", tabs(activity).toString());
        assertTrue(texts(loadedCard(activity, 0)).contains("晴れ"));

        // Declining stores prefecture 18 in place of 99.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(18, prefs().getInt("pref_key_prefecture", 99));

        prefs().edit().putInt("pref_key_prefecture", 99).commit();
        activity = startMain().get();
        // Accepting opens the notification settings screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(NotificationPreference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabMenuRenamesInsertsDeletesAndSaves() {
        saveTabs(GAIKYO, GAIKYO, "[]");
        MainActivity activity = startMain().get();

        menu(activity, MainActivity.MENU_CHANGE_TAB_NAME);
        // The rename dialog's first EditText takes the new title.
        find(latestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("東京");
        press(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("[東京, tab1, tab2]", tabs(activity).toString());
        assertTrue(prefs().getString("pref_key_tab_list", "").contains("東京"));

        // Deleting the middle tab keeps the index (now the right neighbour) and drops its card list.
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        menu(activity, MainActivity.MENU_DELETE_TAB);
        press(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("[東京, tab2]", tabs(activity).toString());
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        // The deleted tab's card list preference is removed, not just emptied.
        assertFalse(prefs().contains("pref_key_card_list1"));

        // An inserted tab takes the lowest free ids, here the deleted tab's 1.
        menu(activity, MainActivity.MENU_INSERT_TAB_LEFT);
        find(latestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("左");
        press(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("[東京, 左, tab2]", tabs(activity).toString());
        // pagerId and prefId both take 1, the lowest id freed by the delete.
        assertTrue(prefs().getString("pref_key_tab_list", "").contains("{\"pagerId\":1,\"prefId\":1,\"title\":\"左\"}"));
        assertEquals(0, currentCards(activity).getAdapter().getItemCount()); // not the deleted tab's card

        menu(activity, MainActivity.MENU_INSERT_TAB_RIGHT);
        find(latestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("右");
        press(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("[東京, 左, 右, tab2]", tabs(activity).toString());
        // Ids 0, 1 and 2 are taken, so this tab gets 3. It lands right of 左, which became the
        // current tab after the left insert.
        assertTrue(prefs().getString("pref_key_tab_list", "").contains("{\"pagerId\":3,\"prefId\":3,\"title\":\"右\"}"));

        // Deleting the last tab moves to the one before it.
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(3);
        menu(activity, MainActivity.MENU_DELETE_TAB);
        press(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("[東京, 左, 右]", tabs(activity).toString());
        // With index 3 gone, the selection moves back to index 2.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
    }

    @Test
    public void theLastTabCannotBeDeletedAndClearAllStartsOver() {
        saveTabs(GAIKYO);
        MainActivity activity = startMain().get();
        menu(activity, MainActivity.MENU_DELETE_TAB);
        // Deleting the only tab gives a refusal message instead of a confirmation.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("タブが1つしかないため、これ以上削除できません"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[tab0]", tabs(activity).toString());

        // Clear all removes the tab list and card list preferences and starts first-run setup
        // again.
        menu(activity, MainActivity.MENU_CLEAR_ALL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().contains("pref_key_tab_list"));
        assertFalse(prefs().contains("pref_key_card_list0"));
        assertEquals(FirstTimePreference.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void refreshReloadsTheCardsOfEveryTab() throws Exception {
        saveTabs(GAIKYO, GAIKYO);
        MainActivity activity = startMain().get();
        assertTrue(texts(loadedCard(activity, 0)).contains("晴れ"));
        put("https://www.jma.go.jp/jp/yoho/319.html", "<pre class=\"textframe\">雨</pre>");
        menu(activity, MainActivity.MENU_REFRESH);
        assertTrue(texts(loadedCard(activity, 0)).contains("雨"));
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        idle();
        assertTrue(texts(loadedCard(activity, 0)).contains("雨"));
    }

    @Test
    public void theReviewDialogComesOnThe30thStart() {
        saveTabs("[]");
        // With a count of 28 before start, the start raises it to 29 and shows no prompt yet.
        prefs().edit().putInt("prefkey_review_count", 28).commit();
        startMain();
        assertEquals(29, prefs().getInt("prefkey_review_count", 0));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // The next start is the 30th and shows the prompt. "あとで" resets the count to 0 and leaves
        // done false.
        startMain();
        press(DialogInterface.BUTTON_NEUTRAL); // あとで
        assertEquals(0, prefs().getInt("prefkey_review_count", -1));
        assertFalse(prefs().getBoolean("prefkey_review_done", false));

        prefs().edit().putInt("prefkey_review_count", 29).commit();
        // Starting from 29 again, rating opens the app's store page and marks done.
        MainActivity activity = startMain().get();
        press(DialogInterface.BUTTON_POSITIVE); // 評価する
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=jp.gr.java_conf.indoorcorgi.tenkidb", store.getDataString());
        assertTrue(prefs().getBoolean("prefkey_review_done", false));
        // With done set, another start leaves the count at 0.
        startMain();
        assertEquals(0, prefs().getInt("prefkey_review_count", -1));

        // Declining also marks done.
        prefs().edit().putBoolean("prefkey_review_done", false).putInt("prefkey_review_count", 29).commit();
        startMain();
        press(DialogInterface.BUTTON_NEGATIVE); // 評価しない
        assertTrue(prefs().getBoolean("prefkey_review_done", false));
    }

    @Test
    public void theBannerIsABannerBelowALargeScreen() {
        saveTabs("[]");
        ActivityController<MainActivity> main = startMain();
        AdView banner = (AdView) ((LinearLayout) main.get().findViewById(R.id.linearLayout_Ad)).getChildAt(0);
        assertEquals(AdSize.BANNER, banner.getAdSize());
        // Runs the banner's activity through its whole lifecycle, so pause, resume and destroy are
        // exercised with the ad attached.
        main.pause().resume().pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "large")
    public void theBannerIsAFullBannerFromLargeUp() {
        saveTabs("[]");
        AdView banner = (AdView) ((LinearLayout) startMain().get().findViewById(R.id.linearLayout_Ad)).getChildAt(0);
        assertEquals(AdSize.FULL_BANNER, banner.getAdSize());
    }
}
