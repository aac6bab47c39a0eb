/*
 * Turns a Parse push broadcast into one notification under a fixed id. onReceive reads "msg" from
 * the JSON in the "com.parse.Data" extra and cancels any scheduled notification with that id.
 * Above Jelly Bean it posts an inbox-style notification listing the recent messages kept by
 * NotifyManager.refreshParseMsgCached; on older versions it posts a plain one through
 * NotifyBroadcastReceiver.notifyMsg.
 */
package com.zalvavex.ext.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zalvavex.ext.DeviceHelper;
import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.baidu.R;

import org.json.JSONObject;

public class ParseCustomReceiver extends BroadcastReceiver {
	/**
	 * This single id is shared by every push notification, and MyIntentService checks for it to
	 * clear the cached list.
	 */
	public static final int NOTIFICATION_ID = 20141217;
	public static final String ParseNotifyCacheKey = "ParseNotifyCacheKey";
	/**
	 * Separator between messages in the cached list, used for both splitting and joining.
	 */
	public static final String NOTIFICATION_CONTENT_SEPERATOR = "\n";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Parse", "CustomReceiver.onReceive");
		// Missing extras, a missing "msg" or bad JSON throw here and are logged, so no
		// notification is posted.
		try {
			String data = intent.getExtras().getString("com.parse.Data");
			JSONObject nJSON = new JSONObject(data);
			String message = nJSON.getString("msg");
			if (!TextUtils.isEmpty(message)) {
				NotifyManager.cancelNotify(context,
						NOTIFICATION_ID);

				String title = context.getResources()
								.getString(context.getApplicationInfo().labelRes);// show app name
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					notifyParseMsg(context, message, title, message);
				} else {
					NotifyBroadcastReceiver.notifyMsg(context, NOTIFICATION_ID, message, title, message);
				}
			}
		} catch (Exception e) {
			DeviceHelper.log(e);
		}
	}
	public static void notifyParseMsg(Context context, String tickerText, String title, String message) {
		int iconResourceId = R.drawable.ic_notificationn;
		String contentText = NotifyManager.refreshParseMsgCached(context.getApplicationContext(), message); //refresh msg by handling Key "ParseNotifyCacheKey"
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		// contentText starts with the new message, so the inbox lines run from newest to oldest.
		final String[] msgList = contentText.split(NOTIFICATION_CONTENT_SEPERATOR);
		for( String line : msgList){
			if (line.trim().length() > 0) {
				inboxStyle.addLine(line);
			}
		}
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(iconResourceId);
		// The count uses the split array length, which includes any blank entries skipped above.
		mBuilder.setContentInfo( String.valueOf(msgList.length));
        mBuilder.setAutoCancel(true); //makes auto cancel of notification
        mBuilder.setTicker(tickerText);
        mBuilder.setNumber(msgList.length);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setContentTitle(title);
        // The collapsed view shows only the newest message; the expanded view shows the inbox
        // lines.
        mBuilder.setContentText(message);
        mBuilder.setStyle(inboxStyle);

        Intent startActivityIntent = new Intent()
				.setAction("android.intent.action.MAIN")
				.addCategory("android.intent.category.LAUNCHER")
				.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				.setClass(context.getApplicationContext(), BattleAlert2.class);

		// The fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent across pushes.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, ParseCustomReceiver.NOTIFICATION_ID, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
		NotificationManager  notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
