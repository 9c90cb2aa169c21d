/*
 * Schedules or cancels a daily wake-up broadcast to StartupReceiver from the saved notification
 * settings when the app starts, and initializes the ads SDK. setDailyAlarm picks a Tokyo-time hour
 * and moves the first trigger to tomorrow once that hour has been reached today.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.android.gms.ads.MobileAds

import java.util.Calendar
import java.util.TimeZone

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        setDailyAlarm()
        MobileAds.initialize(applicationContext, "ca-app-pub-0000000000000000~0000000000")
    }

    // 通知設定に合わせて毎日のアラームをセットまたは解除する
    fun setDailyAlarm() {
        val pref = getSharedPreferences("preference", Context.MODE_PRIVATE)
        val intent = Intent(this, StartupReceiver::class.java)
        // The same request code and intent yield a matching PendingIntent on every call, so cancel
        // removes an earlier alarm and setRepeating replaces it.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0)
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
        // Night or unset gives 19, morning gives 5, anything else 21, in Tokyo time.
        val hour = when (pref.getInt("pref_key_notificatino_time", NotificationPreference.NOTIFICATION_TIME_NIGHT)) {
            NotificationPreference.NOTIFICATION_TIME_NIGHT -> 19
            NotificationPreference.NOTIFICATION_TIME_MORNING -> 5
            else -> 21
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)

        val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
        // With hour 19, at 20:30 or 19:00 the first trigger is tomorrow 19:00; at 18:10 it is
        // today 19:00.
        if (now.get(Calendar.HOUR_OF_DAY) >= hour) {
            calendar.add(Calendar.DATE, 1)
        }

        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        // 1日ごとに繰り返す
        if (pref.getBoolean("pref_key_notification", false)) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
        } else {
            alarmManager.cancel(pendingIntent)
        }
    }

    companion object {
        const val SHOW_DEBUG_MENU = false
        const val NOTIFICATION_TEST = false
        // 出す広告をテストモードにする
        const val TEST_AD = false
        // 広告のイベントリスナーを設置する
        const val AD_LISTENER = false
        // 広告を非表示にする
        const val HIDE_AD = false
    }
}
