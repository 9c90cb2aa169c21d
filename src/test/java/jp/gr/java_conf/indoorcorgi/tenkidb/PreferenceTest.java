/*
 * Robolectric tests of the settings screens. Each screen is opened with the extras a card or the
 * app would pass, edited through its views, and closed by OK, back or home. The card screens
 * checked through ok() return result code 1 with their card type and values as extras. The
 * first-time and notification screens write shared preferences instead and set or clear the alarm.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import static jp.gr.java_conf.indoorcorgi.tenkidb.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

    private static <T extends BasePreference> T open(Class<T> screen, Intent intent) {
        // setClass points the given intent at the screen. Window focus follows setup, as it would
        // for a screen in view.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().windowFocusChanged(true).get();
    }

    /** Presses OK and returns the result's extras; the result code must be 1. */
    private static Intent ok(BasePreference screen) {
        clickOk(screen);
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    private static int selected(BasePreference screen, int spinner) {
        // The selected position of the spinner, which is the index the screens store.
        return ((Spinner) screen.findViewById(spinner)).getSelectedItemPosition();
    }

    @Test
    public void amedasNowcastAndSensorScreensOpenOnTheCardsValuesAndReturnThem() {
        // The Amedas screen opens on the card's chart type and region and hands them back with
        // card type 1.
        AmedasPreference amedas = open(AmedasPreference.class, new Intent().putExtra("arg_chart_type", 2).putExtra("arg_region", 6));
        assertEquals(2, selected(amedas, R.id.spinner_ChartType));
        Intent result = ok(amedas);
        assertEquals(1, result.getIntExtra("arg_card_type", 0));
        assertEquals(2, result.getIntExtra("arg_chart_type", 0));
        assertEquals(6, result.getIntExtra("arg_region", 0));
        // With no extras, the region defaults to 0.
        assertEquals(0, ok(open(AmedasPreference.class, new Intent())).getIntExtra("arg_region", -1));

        // The Nowcast screen returns card type 7, and the sensor screen below returns card type 2.
        NowcastPreference nowcast = open(NowcastPreference.class, new Intent().putExtra("arg_chart_type", 1).putExtra("arg_region", 18));
        result = ok(nowcast);
        assertEquals(7, result.getIntExtra("arg_card_type", 0));
        assertEquals(1, result.getIntExtra("arg_chart_type", 0));
        assertEquals(18, result.getIntExtra("arg_region", 0));

        SensorPreference sensor = open(SensorPreference.class, new Intent().putExtra("arg_pressure_unit", 1));
        result = ok(sensor);
        assertEquals(2, result.getIntExtra("arg_card_type", 0));
        assertEquals(1, result.getIntExtra("arg_pressure_unit", 0));
    }

    @Test
    public void oneDayRegionsFollowThePrefecture() {
        // arg_odw_pref 12 gives four regions, and region 3 is 小笠原諸島.
        OneDayWeatherPreference screen = open(OneDayWeatherPreference.class, new Intent().putExtra("arg_odw_pref", 12).putExtra("arg_odw_region", 3));
        Spinner region = screen.findViewById(R.id.spinner_Region);
        assertEquals(4, region.getCount());
        assertEquals("小笠原諸島", region.getSelectedItem());
        ((Spinner) screen.findViewById(R.id.spinner_Prefecture)).setSelection(26);
        idle();
        assertEquals(1, region.getCount());
        assertEquals("大阪府", region.getSelectedItem());
        Intent result = ok(screen);
        assertEquals(5, result.getIntExtra("arg_card_type", 0));
        assertEquals(26, result.getIntExtra("arg_odw_pref", 0));
        assertEquals(0, result.getIntExtra("arg_odw_region", -1));
        // a saved region past the prefecture's list falls back to the first
        assertEquals(0, selected(open(OneDayWeatherPreference.class, new Intent().putExtra("arg_odw_pref", 26).putExtra("arg_odw_region", 2)), R.id.spinner_Region));
    }

    @Test
    public void oneWeekBoxesFollowThePrefectureAndTheLastShownCheckStays() {
        // Prefecture 18 gives four boxes. Regions 1 and 3 start checked, 2 and 4 unchecked.
        OneWeekWeatherPreference screen = open(OneWeekWeatherPreference.class, new Intent().putExtra("arg_prefecture", 18)
                .putExtra("arg_region1", true).putExtra("arg_region2", false).putExtra("arg_region3", true).putExtra("arg_region4", false));
        CheckBox[] boxes = {screen.findViewById(R.id.radioButton_Region1), screen.findViewById(R.id.radioButton_Region2),
                screen.findViewById(R.id.radioButton_Region3), screen.findViewById(R.id.radioButton_Region4)};
        assertEquals("小笠原諸島", boxes[3].getText());
        assertTrue(boxes[0].isChecked() && !boxes[1].isChecked() && boxes[2].isChecked());
        // Unchecking box 0 is allowed because box 2 is still checked. After that, box 2 is the
        // only checked box.
        boxes[0].performClick();
        assertFalse(boxes[0].isChecked()); // region 3 is still checked
        boxes[2].performClick();
        assertTrue(boxes[2].isChecked()); // the last checked box that shows stays checked

        ((Spinner) screen.findViewById(R.id.spinner_Prefecture)).setSelection(8);
        idle();
        assertEquals("秋田県", boxes[0].getText());
        assertEquals(View.GONE, boxes[1].getVisibility());
        assertTrue(boxes[0].isChecked() && boxes[1].isChecked());
        boxes[0].performClick();
        assertTrue(boxes[0].isChecked()); // hidden boxes don't count
        Intent result = ok(screen);
        assertEquals(4, result.getIntExtra("arg_card_type", 0));
        assertEquals(8, result.getIntExtra("arg_prefecture", 0));
        assertTrue(result.getBooleanExtra("arg_region4", false));
    }

    @Test
    public void firstTimeSetupWritesTheDefaultsOnBackAndHomeToo() {
        // Prefecture 13 hides region 3, and region 2 is picked instead.
        FirstTimePreference screen = open(FirstTimePreference.class, new Intent());
        ((Spinner) screen.findViewById(R.id.spinner_Prefecture)).setSelection(13);
        idle();
        assertEquals(View.GONE, screen.findViewById(R.id.radioButton_Region3).getVisibility());
        ((RadioButton) screen.findViewById(R.id.radioButton_Region2)).setChecked(true);
        // Back saves as OK would: prefecture 13, notification region 2 and the card lists, and it
        // schedules the alarm.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(13, prefs().getInt("pref_key_prefecture", 0));
        assertEquals(2, prefs().getInt("pref_key_notification_region", 0));
        assertTrue(prefs().getString("pref_key_card_list0", "").contains("\"arg_region2\":true"));
        assertFalse(prefs().getString("pref_key_card_list1", "").contains("\"arg_card_type\":6")); // no Amesh outside 16-20
        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // With prefs cleared and nothing changed, home writes the default prefecture's lists, and
        // list 1 then includes card type 6.
        prefs().edit().clear().commit();
        screen = open(FirstTimePreference.class, new Intent());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertTrue(prefs().getString("pref_key_card_list1", "").contains("\"arg_card_type\":6"));

        // the other screens just close on home
        SensorPreference sensor = open(SensorPreference.class, new Intent());
        // onOptionsItemSelected returns true, so the home item counts as handled.
        assertTrue(sensor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(sensor.isFinishing());
    }

    @Test
    public void notificationScreenShowsAndSavesTheSettingsAndSetsTheAlarm() {
        // Time 2 should select the morning button, percent 50 the 50% button, and region 4 the
        // fourth region button.
        prefs().edit().putBoolean("pref_key_notification", false).putInt("pref_key_prefecture", 18)
                .putInt("pref_key_notification_region", 4).putInt("pref_key_notificatino_time", 2).putInt("pref_key_notification_percent", 50).commit();
        NotificationPreference screen = open(NotificationPreference.class, new Intent());
        assertFalse(((CheckBox) screen.findViewById(R.id.checkBox_Notification)).isChecked());
        assertEquals(18, selected(screen, R.id.spinner_Prefecture));
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButton_Region4)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButton_TimeMorning)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButton_Percent50)).isChecked());

        ((CheckBox) screen.findViewById(R.id.checkBox_Notification)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.radioButton_TimeNight)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.radioButton_Percent30)).setChecked(true);
        // OK saves night as time 1 and 30 as the percent, keeps region 4 and schedules the alarm.
        clickOk(screen);
        assertTrue(screen.isFinishing());
        assertTrue(prefs().getBoolean("pref_key_notification", false));
        assertEquals(1, prefs().getInt("pref_key_notificatino_time", 0));
        assertEquals(30, prefs().getInt("pref_key_notification_percent", 0));
        assertEquals(4, prefs().getInt("pref_key_notification_region", 0));
        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Turning the notification off and pressing OK clears the scheduled alarm, as seen through
        // the same AlarmManager.
        screen = open(NotificationPreference.class, new Intent());
        ((CheckBox) screen.findViewById(R.id.checkBox_Notification)).setChecked(false);
        clickOk(screen);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
