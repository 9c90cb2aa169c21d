/*
 * Robolectric tests that pin down rules of the app's cards and its floating button: a card
 * preference surviving a trip through a Bundle, timed reloading, the conversion of legacy
 * prefecture settings, the prefectures that TokyoAmeshCard covers, and hiding the button on nested
 * scrolls. Each test builds its own objects, and the only shared helper, Support.idle, runs the
 * main looper so that posted work and animations finish.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import static jp.gr.java_conf.indoorcorgi.tenkidb.Support.idle;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void preferenceRoundTripsThroughABundle() {
        Card.Preference preference = new Card.Preference();
        preference.intMap.put("arg_card_type", 4);
        preference.stringMap.put("s", "文字");
        preference.booleanMap.put("arg_region1", true);
        Bundle bundle = preference.getBundle();
        // A long key has no map to go into, so the test expects setBundle to drop it.
        bundle.putLong("long", 1L);
        Card.Preference back = new Card.Preference();
        back.setBundle(bundle);
        // A null bundle must leave the maps already read unchanged.
        back.setBundle(null);
        assertEquals(preference.intMap, back.intMap);
        assertEquals(preference.stringMap, back.stringMap);
        assertEquals(preference.booleanMap, back.booleanMap);
        preference.intMap.put("arg_region1", 3); // the boolean wins a shared key
        assertTrue(preference.getBundle().getBoolean("arg_region1"));
    }

    @Test
    public void refreshTimelyReloadsOnlyAfterTheIntervalHasPassed() {
        int[] refreshes = {0};
        // Counting calls through this override shows whether refreshTimely decides to reload.
        Card card = new Card(RuntimeEnvironment.getApplication(), null) {
            @Override
            void refresh() {
                refreshes[0]++;
                super.refresh();
            }
        };
        card.refreshTimely(); // never loaded: loads
        assertEquals(1, refreshes[0]);
        card.calRefresh = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        // The card now looks refreshed 3659 seconds ago (one hour and 59 seconds), which is not
        // yet long enough for a reload.
        card.calRefresh.add(Calendar.SECOND, -(60 * 60 + 59));
        card.refreshTimely();
        assertEquals(1, refreshes[0]);
        // At 3719 seconds the interval has passed, so the reload threshold lies between 3659 and
        // 3719 seconds.
        card.calRefresh.add(Calendar.MINUTE, -1);
        card.refreshTimely();
        assertEquals(2, refreshes[0]);
    }

    @Test
    public void legacyPrefectureSettingsConvertThroughGetODWPR() {
        assertEquals("[1, 2]", Arrays.toString(OneDayWeatherCard.getODWPR(7, 1)));
        assertEquals("[46, 5, 6]", Arrays.toString(OneDayWeatherCard.getODWPR(56, 0)));
        // An unknown pair gives an empty array rather than null.
        assertEquals(0, OneDayWeatherCard.getODWPR(5, 1).length);

        OneDayWeatherCard card = new OneDayWeatherCard(RuntimeEnvironment.getApplication(), null);
        Card.Preference legacy = new Card.Preference();
        legacy.intMap.put("arg_prefecture", 9);
        // Only the legacy arg_prefecture key is set, and the title is expected to come from it
        // alone.
        card.setPreference(legacy);
        assertEquals("一日の天気 - 岩手県 内陸", card.getTitle());
        legacy.intMap.put("arg_odw_region", 2);
        card.setPreference(legacy);
        assertEquals("一日の天気 - 岩手県 沿岸南部", card.getTitle());
        legacy.intMap.put("arg_odw_pref", 12);
        // With arg_prefecture cleared to 0, the title is expected to come from arg_odw_pref
        // together with arg_odw_region.
        legacy.intMap.put("arg_prefecture", 0);
        card.setPreference(legacy);
        assertEquals("一日の天気 - 東京都 伊豆諸島南部", card.getTitle());
    }

    @Test
    public void tokyoAmeshCoversPrefectures16To20() {
        // Checks both edges of the covered range: 15 and 21 fall outside, 16 and 20 inside.
        assertFalse(TokyoAmeshCard.isCovered(15));
        assertTrue(TokyoAmeshCard.isCovered(16));
        assertTrue(TokyoAmeshCard.isCovered(20));
        assertFalse(TokyoAmeshCard.isCovered(21));
    }

    @Test
    public void theButtonHidesWhileContentScrollsDownAndShowsOnScrollingUp() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CoordinatorLayout coordinator = new CoordinatorLayout(context);
        FloatingActionButton fab = new FloatingActionButton(context);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(100, 100);
        // The behavior is attached through layout params, which is how the CoordinatorLayout finds
        // it and forwards nested scrolls to it.
        params.setBehavior(new ScrollAwareFABBehavior(context, null));
        coordinator.addView(fab, params);
        View content = new View(context);
        coordinator.addView(content);

        // Horizontal scrolls are refused, so only vertical ones reach the button.
        assertFalse(coordinator.onStartNestedScroll(content, content, ViewCompat.SCROLL_AXIS_HORIZONTAL));
        assertTrue(coordinator.onStartNestedScroll(content, content, ViewCompat.SCROLL_AXIS_VERTICAL));
        coordinator.onNestedScrollAccepted(content, content, ViewCompat.SCROLL_AXIS_VERTICAL);
        coordinator.onNestedScroll(content, 0, 10, 0, 0);
        // The hide animates, so the looper must run before the visibility settles; hidden may mean
        // INVISIBLE or GONE.
        idle();
        assertNotEquals(View.VISIBLE, fab.getVisibility());
        coordinator.onNestedScroll(content, 0, -10, 0, 0);
        idle();
        assertEquals(View.VISIBLE, fab.getVisibility());
    }
}
