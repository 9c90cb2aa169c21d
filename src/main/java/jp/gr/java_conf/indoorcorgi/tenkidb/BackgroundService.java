/*
 * Background job that checks a prefecture's weekly forecast page for rain and posts a
 * notification. onHandleWork reads the prefecture, forecast item, time and threshold from the
 * "preference" SharedPreferences, downloads that prefecture's page and walks it line by line. Each
 * date header line starts a new item, and each precipitation line is a time slot within it. On the
 * first slot of the chosen item it splits the numbers on "/" and calls showNotification for the
 * first one at or above the threshold, then stops. showNotification builds its message from the
 * same time setting and creates a notification channel on Android 8.0 and later.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// バックグラウンドで起動されるサービス
public class BackgroundService extends JobIntentService {

    // サービスが作成された
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Matcher matcher;

        // 設定値を読み込む
        SharedPreferences pref = getSharedPreferences("preference", MODE_PRIVATE);
        // These key strings must match exactly, spelling included, what the settings screens
        // write; each has a default that is used when nothing is stored.
        int prefecture = pref.getInt("pref_key_prefecture", Card.PREFECTURE_TOKYO);
        int region = pref.getInt("pref_key_notification_region", 1); // 通知対象の項目番号
        int time = pref.getInt("pref_key_notificatino_time", NotificationPreference.NOTIFICATION_TIME_NIGHT); // 通知する時間。1:明日、2:今日
        int percent = pref.getInt("pref_key_notification_percent", 30); // この値以上の降水確率なら通知する

        // prefecture indexes OneWeekWeatherCard.PREFECTURE_TO_URL, so a stored value outside that
        // array throws.
        String data = Card.httpGetString("https://www.jma.go.jp/jp/week/" + OneWeekWeatherCard.PREFECTURE_TO_URL[prefecture] + ".html");
        // A failed or empty download ends the job without a notification.
        if (data == null) return; else if (data.equals("")) return;
        String[] splited = data.split("\n");

        // Both counters start at 0 and are incremented before use, so the first item and the first
        // slot are each numbered 1; the default item setting of 1 therefore selects the first date
        // column.
        int num_items = 0; // 何個目の項目か
        int num_hours = 0; // 項目内で何番目の時間帯か
        for (String line : splited) {
            // 日付を示す行か
            matcher = Pattern.compile("^<th colspan=\"2\" class=\"normal\">.*<br><input class").matcher(line);
            if (matcher.find()) {
                num_items++;
                num_hours = 0;
            }

            matcher = Pattern.compile("^<td class=\"for\"><font class=\"pop\">").matcher(line);
            if (matcher.find()) {
                // The slot count rises on every precipitation line, including those skipped below.
                num_hours++;

                // ユーザーが通知設定した項目の最初の時間帯か
                if (num_items != region) continue;
                // Both known time settings accept only the first slot, so they differ only in the
                // notification text; any other time value skips every line.
                if (time == NotificationPreference.NOTIFICATION_TIME_MORNING) { // 今日
                    if (num_hours!=1) continue;
                } else if (time == NotificationPreference.NOTIFICATION_TIME_NIGHT) { // 明日
                    if (num_hours!=1) continue;
                } else continue;

                // Removes the opening tags and everything from </font> on; a cell holding 10/30/50
                // yields "10", "30" and "50", and with a threshold of 30 the value 30 triggers the
                // notification.
                matcher = Pattern.compile("^<td class=\"for\"><font class=\"pop\">").matcher(line);
                line = matcher.replaceAll("");
                matcher = Pattern.compile("</font>.*$").matcher(line);
                line = matcher.replaceAll("");
                String pops[] = line.split("/");
                for (String p : pops) {
                    try {
                        if (Integer.parseInt(p)>=percent) {
                            // 通知する
                            showNotification();
                            return; // 一度通知したら終了する
                        }
                    } catch (NumberFormatException e) {
                        // A part that is not a number, such as a dash, is skipped and the next
                        // part is tried.
                        e.printStackTrace();
                        continue;
                    }
                }
            }
        }
    }
    // 通知を表示する
    void showNotification() {
        // 設定値を読み込む
        SharedPreferences pref = getSharedPreferences("preference", MODE_PRIVATE);
        // The time setting is read again here, with the same key and default as in onHandleWork.
        int time = pref.getInt("pref_key_notificatino_time", NotificationPreference.NOTIFICATION_TIME_NIGHT); // 通知する時間。1:明日、2:今日

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

            // 通知チャンネルの設定
            String channelId = "TenkiDB";
            String channelName = "TenkiDB";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating the channel on every call is allowed; an existing channel with the same id
            // is kept rather than duplicated.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setShowBadge(false); // アイコンのバッジは表示しない
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            // ビルダーを生成
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "TenkiDB");
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            builder.setSmallIcon(R.mipmap.ic_launcher);
            // A time other than night or morning leaves the notification without title or text.
            switch (time) {
            case NotificationPreference.NOTIFICATION_TIME_NIGHT: // 明日
                builder.setTicker("天気ダッシュボード"); // アニメーション時に出るメッセージ
                builder.setContentTitle("天気ダッシュボード");
                builder.setContentText("明日雨が降りそうです");
                break;
            case NotificationPreference.NOTIFICATION_TIME_MORNING:  // 今日
                builder.setTicker("天気ダッシュボード"); // アニメーション時に出るメッセージ
                builder.setContentTitle("天気ダッシュボード");
                builder.setContentText("本日雨が降りそうです");
                break;
            }
            // The id is fixed at 0, so a new notification replaces any earlier one from this
            // service.
            notificationManager.notify(0, builder.build());

        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

            // ビルダーを生成
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE); // 通知音、バイブはデフォルトで設定
            builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            // Both branches set the same icon; only the priority differs.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            }

            // ステータスバーに通知する場合
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            switch (time) {
            case NotificationPreference.NOTIFICATION_TIME_NIGHT: // 明日
                builder.setTicker("天気ダッシュボード"); // アニメーション時に出るメッセージ
                builder.setContentTitle("天気ダッシュボード");
                builder.setContentText("明日雨が降りそうです");
                break;
            case NotificationPreference.NOTIFICATION_TIME_MORNING:  // 今日
                builder.setTicker("天気ダッシュボード"); // アニメーション時に出るメッセージ
                builder.setContentTitle("天気ダッシュボード");
                builder.setContentText("本日雨が降りそうです");
                break;
            }
            // Uses the same fixed id 0 as the channel path.
            notificationManager.notify(0, builder.build());
        }
    }
}
