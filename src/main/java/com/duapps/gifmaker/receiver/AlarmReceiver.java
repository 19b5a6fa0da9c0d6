/*
 * Runs the daily report when an alarm broadcast carries the twelve-hour alarm action, and ignores
 * broadcasts with any other action.
 */
package com.duapps.gifmaker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.duapps.gifmaker.util.DailyTaskUtil;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.duapps.gif.emoji.gifmaker.action.TWELVE_HOURS_ALARM".equals(intent.getAction())) {
			DailyTaskUtil.runDailyReport(context);
		}
	}

}
