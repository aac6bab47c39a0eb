/*
 * Schedules delayed local notifications through AlarmManager and keeps each one's texts in the
 * private "notifyCache" SharedPreferences file so they can be cancelled later. sendNotify saves
 * the texts as JSON under "notifyCache" plus the id, then sets an alarm that broadcasts to
 * NotifyBroadcastReceiver. cancelNotify rebuilds an equal PendingIntent from that JSON to cancel
 * both the alarm and any shown notification. The same file also holds ParseCustomReceiver's
 * rolling message list under its own key.
 */
package com.zalvavex.ext.notify;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.zalvavex.ext.DeviceHelper;

import org.json.JSONObject;

public class NotifyManager {
	private static final String Key = "notifyCache";
	/**
	 * Clears every key in the file, including the Parse message list.
	 */
	public static void clearNotify(Context theContext){
		SharedPreferences settings = theContext.getApplicationContext().getSharedPreferences(Key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit(); 
		editor.clear();
		editor.commit();
	}
	public static void cancelNotify(Context theContext, int nId) {
		Context context = theContext.getApplicationContext();
		// Returns null when nothing is cached for nId; then nothing is cancelled, not even a
		// notification already on screen.
		PendingIntent pendIntent = getData(context, nId);
		if (pendIntent != null) {
			NotificationManager notifyManager = (NotificationManager) context
			        .getSystemService(Context.NOTIFICATION_SERVICE);
			notifyManager.cancel(nId);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// AlarmManager matches the intent and request code, not the extras, so this rebuilt
			// PendingIntent cancels the alarm set by sendNotify.
			am.cancel(pendIntent);

			removeKey(context,Key + nId);
		}
	}

	public static PendingIntent getPendingIntent(Context theContext, int nId, String tickerText,
	        String title, String message) {
		Context applicationContext = theContext.getApplicationContext();
		Intent intent = new Intent(applicationContext, NotifyBroadcastReceiver.class);
		intent.putExtra("id", nId);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("tickerText", tickerText);
		// The id is also the request code, so each id has its own pending broadcast.
		// FLAG_CANCEL_CURRENT replaces an older one so the new extras take effect.
		return PendingIntent.getBroadcast(applicationContext, nId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public static void sendNotify(Context theContext, int nId, String tickerText, String title,
	        String message, int delay) {
		Context applicationContext = theContext.getApplicationContext();
		long notificationTime = System.currentTimeMillis();
		// delay is in seconds; for example, delay 30 fires 30000 ms from now. The 1000L keeps the
		// product in long.
		notificationTime += delay * 1000L;

		PendingIntent intent = getPendingIntent(applicationContext, nId, tickerText, title, message);
		AlarmManager am = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);

		// The data is saved before the alarm is set, so cancelNotify can find it from this point
		// on.
		saveData(applicationContext, nId, tickerText, title, message);// save for
	                                                          // cancel
		am.set(AlarmManager.RTC_WAKEUP, notificationTime, intent);
	}

	private static PendingIntent getData(Context theContext, int nId) {
		Context applicationContext = theContext.getApplicationContext();
		String strjson = getStringForKey(applicationContext, Key + nId, "");
		if (strjson != null && strjson.length() > 0) {
			try {
				JSONObject json = new JSONObject(strjson);
				int nIdCache = json.getInt("id");
				// An entry whose stored id differs from nId is treated as absent.
				if (nIdCache == nId) {
					String tickerText = json.getString("tickerText");
					String title = json.getString("title");
					String message = json.getString("message");
					return getPendingIntent(applicationContext, nId, tickerText, title, message);
				}
			} catch (Exception e) {
				// Malformed or incomplete JSON is logged and treated as no cached entry.
				DeviceHelper.log("getData is fail, " + e.getMessage());
			}
		}
		return null;
	}

	private static void saveData(Context theContext, int nId, String tickerText, String title,
	        String message) {
		try {
			JSONObject json = new JSONObject();
			json.put("id", nId);
			json.put("title", title);
			json.put("message", message);
			json.put("tickerText", tickerText);
			String strjson = json.toString();
			setStringForKey(theContext, Key + nId, strjson);
		} catch (Exception e) {
			DeviceHelper.log("saveData is fail, " + e.getMessage());
		}
	}

	public static void removeData(Context theContext, int nId) {//Clean data cached
		removeKey(theContext, Key + nId);
	}

	private static void setStringForKey(Context theContext, String key, String value) {
		SharedPreferences settings = theContext.getApplicationContext().getSharedPreferences(Key,
		        Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is stored before this returns.
		editor.commit();
	}

	private static String getStringForKey(Context theContext, String key, String defaultValue) {
		SharedPreferences settings = theContext.getApplicationContext().getSharedPreferences(Key,
		        Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}

	private static void removeKey(Context theContext, String key) {
		SharedPreferences settings = theContext.getApplicationContext().getSharedPreferences(Key,
		        Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}

	public static void clearParseMsgCached(Context theContext) {
		DeviceHelper.log("clearParseMsgCached");
		// The list is kept only above Jelly Bean, the same condition ParseCustomReceiver uses for
		// its inbox-style path.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			setStringForKey(theContext.getApplicationContext(), ParseCustomReceiver.ParseNotifyCacheKey, "");
		}
	}

	public static String refreshParseMsgCached(Context theContext, String message) {
		DeviceHelper.log("refreshParseMsgCached by " + message);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			Context context = theContext.getApplicationContext();
			String strMsg = getStringForKey(context, ParseCustomReceiver.ParseNotifyCacheKey, "");
			if (!TextUtils.isEmpty(strMsg)) {
				// Builds the list with message first, then up to four earlier distinct non-empty
				// lines, dropping copies of message. For example, cache "b\na" with message "c"
				// gives "c\nb\na", and cache "a\nb\nc\nd\ne" with message "f" gives
				// "f\na\nb\nc\nd".
				final String[] msgList = strMsg.split(ParseCustomReceiver.NOTIFICATION_CONTENT_SEPERATOR);
				final int nCount = msgList.length;
				StringBuilder sb = new StringBuilder(message);
				int nLine = 0;
				for (int index = 0; index < nCount; index++) {
					if (!message.equals(msgList[index])
							&& !TextUtils.isEmpty(msgList[index])) {
						nLine++;
						if (nLine > 4) {
							break;
						}
						sb.append(ParseCustomReceiver.NOTIFICATION_CONTENT_SEPERATOR);
						sb.append(msgList[index]);
					}
				}
				message = sb.toString();
				setStringForKey(context, ParseCustomReceiver.ParseNotifyCacheKey, message);
			} else {
				// An empty message on an empty cache stores nothing.
				if (!TextUtils.isEmpty(message)) {
					setStringForKey(context, ParseCustomReceiver.ParseNotifyCacheKey, message);
				}
			}
		}
		// On Jelly Bean and below, message comes back unchanged and nothing is stored.
		return message;
	}
}
