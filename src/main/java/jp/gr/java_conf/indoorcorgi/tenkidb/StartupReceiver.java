/*
 * After a boot or an update of this package, re-arms the daily alarm through App. Any other
 * broadcast is passed unchanged to BackgroundService as work with job id 1.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Alarms set with AlarmManager do not survive a reboot, so they must be set again here.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            ((App)context.getApplicationContext()).setDailyAlarm();
        } else {
            Log.v("tenkidbdebug", "enqueuework");
			BackgroundService.enqueueWork(context, BackgroundService.class, 1, intent);
        }
	}
}
