/*
 * Robolectric tests that drive plugin codes through send() and check the visible effects of
 * DeviceHelper and ParseHelper. They cover restart and exit, browser intents, shortcut broadcasts,
 * dialogs, killing other processes, file deletion, push subscription and shake detection. The
 * GameTest base supplies the running activity, the native call log and the restart and exit
 * assertions.
 */
package com.zalvavex.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Process;

import com.parse.ParseInstallation;
import com.zalvavex.ram2.GameMainActivity;
import com.zalvavex.ram2.GameTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class RamPluginHandlerTest extends GameTest {
	@Test
	public void restartSchedulesTheLaunchAndExits() {
		// Code 1 must schedule the relaunch and end the process.
		send(1);
		assertRestarted();
	}

	@Test
	public void exitFinishesAndEndsTheProcess() {
		send(2);
		assertExited();
	}

	@Test
	public void openUrlStartsTheBrowser() {
		// The URL must arrive untouched as the data of an ACTION_VIEW intent.
		send(3, "http://127.0.0.1/news");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/news"), started.getData());
	}

	@Test
	public void shortcutCarriesNameAndLaunchAndTryMakesItOnce() {
		// Code 5 is the once-only path, so two sends must broadcast one shortcut. Code 4, sent
		// below, always broadcasts and raises the count to 2.
		send(5);
		send(5);
		assertEquals(1, shortcuts().size());
		Intent shortcut = shortcuts().get(0);
		assertEquals("RAM2", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut must launch the package's launch activity, GameMainActivity.
		assertEquals(GameMainActivity.class.getName(), launch.getComponent().getClassName());
		send(4);
		assertEquals(2, shortcuts().size());
	}

	/**
	 * Keeps only install-shortcut intents from everything the application broadcast, so other
	 * broadcasts do not affect the counts.
	 */
	private static List<Intent> shortcuts() {
		List<Intent> out = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				out.add(intent);
			}
		}
		return out;
	}

	@Test
	public void dialogShowsTheTextsAndOkClosesIt() {
		// The first argument is the dialog code. Any code other than APP_EXIT must leave OK as a
		// plain dismiss.
		send(6, "NOTICE", "Title", "Text", "OK", "Cancel");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Text", shadowOf(dialog).getMessage());
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's effects are posted, so the looper runs before the test checks that the
		// dialog closed and the activity is not finishing.
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void exitDialogOkExitsTheApp() {
		send(6, "APP_EXIT", "Quit", "Leave the game?", "OK", "Cancel");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertExited();
	}

	@Test
	public void lowMemoryKillsOthersAndEmptiesTheCache() throws Exception {
		// A fake process for another package. Code 7 must pass it to killBackgroundProcesses, and
		// the shadow records the last package it was given.
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other", 99, new String[] { "com.other" });
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(other));
		send(7);
		assertEquals("com.other", shadowOf(am).getBackgroundPackage());

		// A nested file checks that trimming also removes subdirectories, while the cache
		// directory itself must survive, empty.
		File cached = new File(activity.getCacheDir(), "a/b.txt");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		send(8);
		assertTrue(activity.getCacheDir().isDirectory());
		assertEquals(0, activity.getCacheDir().list().length);
	}

	@Test
	public void deleteDirRemovesItWithItsFiles() throws Exception {
		File dir = new File(activity.getFilesDir(), "old");
		new File(dir, "sub").mkdirs();
		new File(dir, "sub/x.dat").createNewFile();
		// Code 9 takes a path and must delete the whole tree, nested file included.
		send(9, dir.getPath());
		assertFalse(dir.exists());
	}

	@Test
	public void pushRegistrationSubscribesTheInstallation() throws Exception {
		send(12);
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// Subscription runs in the background, so the channel list is polled every 50 ms for at
		// most 100 tries, about five seconds.
		for (int i = 0; i < 100 && installation.getList("channels") == null; i++) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList(""), installation.getList("channels"));
	}

	@Test
	public void aShakeReachesTheGameAStillDeviceDoesNot() {
		SensorManager sm = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// About 1 g, the reading of a device at rest, so no shake code may reach the native log.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 0, 9.81f }).setTimestamp(1).build());
		assertFalse(nativeLog().contains("invokeC 3"));
		// About 3.26 g, above the 2.5 g threshold. No shake was reported before, so the gap check
		// passes as well.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 30, 5, 9.81f }).setTimestamp(2).build());
		assertTrue(nativeLog().contains("invokeC 3"));
	}
}
