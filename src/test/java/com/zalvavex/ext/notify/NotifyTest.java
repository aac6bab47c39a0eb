/*
 * Tests the local notification pipeline on the GameTest application context. NotifyManager stores
 * each scheduled notification in the notifyCache preferences and sets an alarm. The alarm's
 * receiver then shows the notification or starts the installer. Parse push broadcasts build a
 * rolling list of messages, MyIntentService reacts to its extras, and a connectivity change shows
 * a toast only while the game activity is alive.
 */
package com.zalvavex.ext.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;

import com.zalvavex.ram2.GameMainActivity;
import com.zalvavex.ram2.GameTest;
import com.zalvavex.ram2.baidu.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class NotifyTest extends GameTest {
	private Context context;
	private SharedPreferences cache;

	@Before
	public void context() {
		context = activity.getApplicationContext();
		// Entries are keyed notifyCache plus the id, for example notifyCache7.
		cache = context.getSharedPreferences("notifyCache", 0);
	}

	/**
	 * Fires the next alarm and runs the looper, so the receiver has finished before anything is
	 * asserted.
	 */
	private void fireAlarm() {
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
	}

	@Test
	public void sendNotifyStoresAndSchedulesCancelUndoesIt() {
		long before = System.currentTimeMillis();
		// The last argument is a delay in seconds. A delay of 60 puts the trigger between before +
		// 60000 and now + 60000 ms.
		NotifyManager.sendNotify(context, 7, "tick", "title", "come back", 60);
		assertTrue(cache.contains("notifyCache7"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

		// A shown notification with the same id must also be removed by cancelNotify, together
		// with the alarm and the cache entry.
		NotifyBroadcastReceiver.notifyMsg(context, 7, "tick", "title", "shown");
		NotifyManager.cancelNotify(context, 7);
		assertNull(alarms().peekNextScheduledAlarm());
		assertNull(notification(7));
		assertFalse(cache.contains("notifyCache7"));
	}

	@Test
	public void cancelWithoutEntryKeepsTheNotificationClearDropsAllEntries() {
		// With no cache entry for id 9, cancelNotify must leave the shown notification in place.
		NotifyBroadcastReceiver.notifyMsg(context, 9, "tick", "title", "shown");
		NotifyManager.cancelNotify(context, 9);
		assertNotNull(notification(9));

		NotifyManager.sendNotify(context, 7, "tick", "title", "a", 60);
		NotifyManager.sendNotify(context, 8, "tick", "title", "b", 60);
		// clearNotify must remove every entry, whatever its id.
		NotifyManager.clearNotify(context);
		assertTrue(cache.getAll().isEmpty());
	}

	@Test
	public void firedAlarmNotifiesWithTheAppLabelAndOpensTheGame() throws Exception {
		NotifyManager.sendNotify(context, 7, "tick", "title", "come back", 60);
		fireAlarm();
		Notification shown = notification(7);
		// The shown title is the app label, not the title argument, and the text is the message.
		assertEquals("RAM2", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		// The tap intent names an activity alias whose target is GameMainActivity.
		assertEquals(GameMainActivity.class.getName(),
				context.getPackageManager().getActivityInfo(tap.getComponent(), 0).targetActivity);
		// Firing the alarm consumes the cache entry.
		assertFalse(cache.contains("notifyCache7"));
	}

	@Test
	public void installAlarmStartsTheInstallerOnlyForAnExistingFile() throws Exception {
		File apk = new File(context.getFilesDir(), "BattleAlert.apk");
		apk.createNewFile();
		// A ticker text of install makes the alarm start the package installer, using the message
		// as the file path, instead of showing a notification.
		NotifyManager.sendNotify(context, 1, "install", "apk", apk.toString(), 1);
		fireAlarm();
		Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Uri.parse("file://" + apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());

		apk.delete();
		// The same alarm for a deleted file must start nothing and show no notification.
		NotifyManager.sendNotify(context, 1, "install", "apk", apk.toString(), 1);
		fireAlarm();
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		assertNull(notification(1));
	}

	/**
	 * Sends the broadcast that Parse delivers for a push, restricted to this package, with the
	 * JSON payload under com.parse.Data.
	 */
	private void push(String data) {
		context.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(context.getPackageName())
				.putExtra("com.parse.Data", data));
		idle();
	}

	private CharSequence[] pushLines() {
		// Checks the push notification's title and returns its inbox lines as plain strings.
		Notification shown = notification(ParseCustomReceiver.NOTIFICATION_ID);
		assertEquals("RAM2", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		CharSequence[] lines = shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		String[] out = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			out[i] = lines[i].toString();
		}
		return out;
	}

	@Test
	public void pushShowsTheNewestFirstAndAtMostFiveLines() {
		push("{\"msg\":\"a\"}");
		push("{\"msg\":\"b\"}");
		// A repeated message must not add a second line.
		push("{\"msg\":\"b\"}");
		assertArrayEquals(new String[] { "b", "a" }, pushLines());
		for (String msg : new String[] { "c", "d", "e", "f" }) {
			push("{\"msg\":\"" + msg + "\"}");
		}
		// Seven pushes carry six distinct messages. Only the five newest remain, newest first, so
		// a drops out.
		assertArrayEquals(new String[] { "f", "e", "d", "c", "b" }, pushLines());
	}

	@Test
	public void badPushIsDropped() {
		// Payloads that are not JSON, or that lack a msg field, must produce no notification.
		push("not json");
		push("{\"text\":\"a\"}");
		assertNull(notification(ParseCustomReceiver.NOTIFICATION_ID));
	}

	@Test
	public void serviceStopsTheUpdateAndExits() {
		// The extra msg=downloadAPK must end the app.
		Robolectric.buildIntentService(MyIntentService.class, new Intent().putExtra("msg", "downloadAPK")).handleIntent();
		assertExited();
	}

	@Test
	public void serviceClearsThePushHistoryAndIgnoresNoExtras() {
		// Seeds the push history so the service's effect on it can be seen.
		NotifyManager.refreshParseMsgCached(context, "a");
		// An intent without extras must leave both the history and the process alone.
		Robolectric.buildIntentService(MyIntentService.class, new Intent()).handleIntent();
		assertEquals("a", cache.getString(ParseCustomReceiver.ParseNotifyCacheKey, null));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// An id equal to the push notification's id clears the history to "".
		Robolectric.buildIntentService(MyIntentService.class,
				new Intent().putExtra("id", ParseCustomReceiver.NOTIFICATION_ID)).handleIntent();
		assertEquals("", cache.getString(ParseCustomReceiver.ParseNotifyCacheKey, null));
	}

	@Test
	public void goingOfflineInTheGameShowsAToast() {
		// While the default network is still up, the broadcast must show no toast.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(0, ShadowToast.shownToastCount());

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network plus a disconnected Wi-Fi counts as offline and must show the
		// network_fail text.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setDefaultNetworkActive(true);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(context.getString(R.string.network_fail), ShadowToast.getTextOfLatestToast());

		// After the activity is destroyed, the same offline broadcast must not add a second toast.
		controller.pause().stop().destroy();
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
