/*
 * Receives the broadcast that NotifyManager.sendNotify schedules, once its alarm fires. It first
 * drops the cached entry for that id. It then either launches the package installer for an APK
 * (tickerText "install", title "apk", message holding the file path) or posts a notification
 * titled with the app label. ParseCustomReceiver also calls notifyMsg directly on older platforms.
 */
package com.zalvavex.ext.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.baidu.R;

import java.io.File;

public class NotifyBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("debug", "NotifyBroadcastReceiver.onReceive start");
		Bundle bundle = intent.getExtras();
		int nId = bundle.getInt("id");
		String tickerText = bundle.getString("tickerText");
		String title = bundle.getString("title");
		String message = bundle.getString("message");
		// Once this entry is gone, a later NotifyManager.cancelNotify for this id finds nothing
		// and does nothing.
		NotifyManager.removeData(context, nId); //Clean the data

		if (title != null && tickerText != null && tickerText.equals("install") //Install apk
				&& title.equals("apk")) {
			File apkFile = new File(message);
			if (apkFile != null && apkFile.exists()) {
				Log.d("debug", "install apk start");
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse("file://" + message), "application/vnd.android.package-archive");
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
				context.startActivity(i);
			}
		} else {
			// The app label replaces the sent title; the bundle title is used only when the label
			// resolves to an empty string.
			title = context.getResources().getString(
					context.getApplicationInfo().labelRes); // show app name
			if (TextUtils.isEmpty(title)) {
				title = bundle.getString("title");
			}
			notifyMsg(context.getApplicationContext(), nId, tickerText, title, message);
		}
	}
	
	/**
	 * Posts an auto-cancelling notification with sound and vibration under nId, so a new post with
	 * the same id replaces the old one. Tapping it opens BattleAlert2 as a launcher entry.
	 */
	public static void notifyMsg(Context context, int nId, String tickerText,
	        String title, String message) {
		int icon = R.drawable.ic_notificationn;
		long when = System.currentTimeMillis();

		NotificationManager notifyManager = (NotificationManager) context
		        .getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.number = 0;

		Intent notificationIntent = new Intent()
				.setAction("android.intent.action.MAIN")
				.addCategory("android.intent.category.LAUNCHER")
				.setFlags(
				        Intent.FLAG_ACTIVITY_NEW_TASK
				                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				.setClass(context.getApplicationContext(), BattleAlert2.class);

		// nId is the request code, so each id gets its own pending intent. FLAG_CANCEL_CURRENT
		// discards an earlier one with the same id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, nId,
		        notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(context, title, message, contentIntent);
		notifyManager.notify(nId, notification);
	}
}
