/*
 * Checks the daily notification path in three parts: App.setDailyAlarm turns the stored time
 * choice into a repeating wake-up alarm, StartupReceiver either sets that alarm again or enqueues
 * BackgroundService, and the service's check reads the week page and posts a notification. Each
 * test starts from newSite in setUp, writes settings through prefs() and calls the code directly
 * on the test thread.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import static jp.gr.java_conf.indoorcorgi.tenkidb.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        newSite();
    }

    /**
     * getNextScheduledAlarm takes the alarm it returns off the shadow's list, so each call sees
     * the alarm set by this call.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(int time) {
        prefs().edit().putBoolean("pref_key_notification", true).putInt("pref_key_notificatino_time", time).commit();
        app.setDailyAlarm();
        return shadowOf(alarms).getNextScheduledAlarm();
    }

    @Test
    public void theDailyAlarmRingsAtTheNextSetHourTokyoTime() {
        // Pairs of stored time choice and expected Tokyo hour: choice 1 gives 19:00, 2 gives 05:00
        // and 3 gives 21:00.
        int[][] timeToHour = {{1, 19}, {2, 5}, {3, 21}};
        for (int[] pair : timeToHour) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(pair[0]);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // The one-second slack lets a trigger time fall just before now, since it is computed
            // before now is read here.
            long now = System.currentTimeMillis();
            // the next such hour: later than now and within a day
            assertTrue(alarm.getTriggerAtMs() > now - 1000 && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
            Calendar at = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(pair[1], at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
        }
        // Turning notifications off must leave no alarm scheduled.
        prefs().edit().putBoolean("pref_key_notification", false).commit();
        app.setDailyAlarm();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void bootSetsTheAlarmAgainAndAnyOtherBroadcastEnqueuesTheCheck() {
        prefs().edit().putBoolean("pref_key_notification", true).commit();
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // A package update sets the alarm again too, and neither broadcast enqueues a job.
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // An explicit intent for the receiver itself takes the other branch and enqueues exactly
        // one job for BackgroundService.
        new StartupReceiver().onReceive(app, new Intent(app, StartupReceiver.class));
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(BackgroundService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }

    /** Runs the service's check with these settings and returns the notification's text, or null. */
    private String check(int region, int time, int percent) {
        // Cleared so a notification from an earlier call is not read as this call's result.
        notifications.cancelAll();
        // Prefecture index 18 maps to week page 319, the page put in the test below.
        prefs().edit().putInt("pref_key_prefecture", 18).putInt("pref_key_notification_region", region)
                .putInt("pref_key_notificatino_time", time).putInt("pref_key_notification_percent", percent).commit();
        // onHandleWork is called directly, so the check runs to the end before the notifications
        // are read.
        Robolectric.setupService(BackgroundService.class).onHandleWork(new Intent());
        if (shadowOf(notifications).getAllNotifications().isEmpty()) return null;
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void theCheckNotifiesWhenTheFirstSlotOfTheRegionReachesThePercent() throws Exception {
        assertNull(check(1, 1, 30)); // no page
        // The pop line before the first header belongs to no region; region 1 then has the slots
        // -/-/80/90, region 2 has -/10/30/20 and then a second slot of 90.
        put("https://www.jma.go.jp/jp/week/319.html", "<td class=\"for\"><font class=\"pop\">90</font></td>\n"
                + "<th colspan=\"2\" class=\"normal\">日付<br><input class=\"print\"></th>\n"
                + "<td class=\"for\"><font class=\"pop\">-/-/80/90</font></td>\n"
                + "<th colspan=\"2\" class=\"normal\">日付<br><input class=\"print\"></th>\n"
                + "<td class=\"for\"><font class=\"pop\">-/10/30/20</font></td>\n"
                + "<td class=\"for\"><font class=\"pop\">90</font></td>\n");
        // Choice 1, whose alarm rings at 19:00, speaks of tomorrow (明日); choice 2, at 05:00,
        // speaks of today (本日).
        assertEquals("明日雨が降りそうです", check(1, 1, 90));
        assertNull(check(2, 1, 40)); // region 2's first slot peaks at 30; its second slot doesn't count
        assertEquals("本日雨が降りそうです", check(2, 2, 30)); // the percent itself is enough
        assertNull(check(3, 1, 0)); // the page has no third region
        assertNull(check(1, 3, 0)); // any other time notifies never
    }
}
