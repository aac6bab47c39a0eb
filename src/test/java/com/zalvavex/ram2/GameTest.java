/*
 * Gives each Robolectric test a running GameMainActivity. launch resets the Baidu SDK stub, adds
 * an accelerometer, drives the activity to resumed and drains the main looper. Subclasses then
 * read the "game" log, post messages to BattleAlert2.theMsgHandler with send, and check the exit,
 * alarm and notification shadows. Both launch and send idle the main looper, so whatever they
 * trigger has run before the next assertion.
 */
package com.zalvavex.ram2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.baidu.gamesdk.BDGameSDK;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

/** Launches the game as its host does; reads what the native stand-in received. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected ActivityController<GameMainActivity> controller;
	protected GameMainActivity activity;

	@Before
	public void launch() {
		// BDGameSDK keeps its answers and last order in static fields that outlive a test, so
		// every test restarts from login cancelled (-20), pay failed (-31) and no order.
		BDGameSDK.answerLogin(-20, null);
		BDGameSDK.answerPay(-31);
		BDGameSDK.lastOrder = null;
		// the device has an accelerometer
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The sensor is added before this, so it is already present when the activity's lifecycle
		// methods run.
		controller = Robolectric.buildActivity(GameMainActivity.class).create().start().resume();
		activity = controller.get();
		// Runs whatever the lifecycle posted to the main looper, so the test sees its effects at
		// once.
		idle();
	}

	protected static void idle() {
		// Runs every task already due on the main looper; delayed tasks stay queued until the
		// clock advances.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The calls the native game received, e.g. "invokeC 1" or "onBaiduStatus LOGIN=FAIL". */
	protected static List<String> nativeLog() {
		return messages("game");
	}

	protected static List<String> messages(String tag) {
		List<String> out = new ArrayList<String>();
		// Only entries with exactly this tag are taken, in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.add(item.msg);
		}
		return out;
	}

	/** The game activity finished and the process was ended. */
	protected void assertExited() {
		assertTrue(activity.isFinishing());
		// Robolectric records killProcess instead of ending the JVM; this is true only if the code
		// killed its own pid.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	protected ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	protected Notification notification(int id) {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** The app's launch is scheduled, then the app exits. */
	protected void assertRestarted() {
		// The earliest alarm is read without removing it; with none scheduled this gives null and
		// the next line fails the test with a NullPointerException.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The alarm's PendingIntent must target GameMainActivity itself, which is what marks this
		// as a relaunch.
		assertEquals(GameMainActivity.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertExited();
	}

	/** Sends what the native game sends: code and msg1.. through BattleAlert2.theMsgHandler. */
	protected static void send(int what, String... msgs) {
		Bundle data = new Bundle();
		for (int i = 0; i < msgs.length; i++) {
			// Keys are numbered from 1: send(5, "a", "b") puts msg1="a" and msg2="b".
			data.putString("msg" + (i + 1), msgs[i]);
		}
		// The Bundle travels as Message.obj, not through setData, so the receiving handler has to
		// read it from obj.
		Message.obtain(BattleAlert2.theMsgHandler, what, data).sendToTarget();
		// The handler runs on the main looper, so without this the test would check its results
		// before the message is handled.
		idle();
	}
}
