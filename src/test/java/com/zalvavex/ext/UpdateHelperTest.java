/*
 * Tests the update download (code 13) against a local HTTP server. It covers saving the APK to
 * external storage and scheduling its install, cancelling, a missing file, and non-APK or blank
 * URLs. The server holds each /game.apk response on a latch, so a test can inspect the progress
 * dialog and the ongoing notification while the download is still running.
 */
package com.zalvavex.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;
import com.zalvavex.ram2.GameTest;
import com.zalvavex.ram2.baidu.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

public class UpdateHelperTest extends GameTest {
	/**
	 * Filled with i cast to byte, a pattern that repeats every 256 bytes, so a truncated or
	 * reordered copy fails the array comparison.
	 */
	private static final byte[] APK = new byte[10000];
	/**
	 * The test counts this down to let the server answer. A count of one means a single release
	 * frees every waiting request.
	 */
	private final CountDownLatch serve = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		for (int i = 0; i < APK.length; i++) {
			APK[i] = (byte) i;
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 takes any free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game.apk", exchange -> {
			try {
				// Blocks the server thread until the test or stop() counts down. An interrupt
				// simply lets the response go out.
				serve.await();
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, APK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(APK);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// Counting down first releases any handler still waiting, so stop(0) does not leave it
		// blocked.
		serve.countDown();
		server.stop(0);
	}

	/** Waits for the download thread to end. */
	private static void joinDownload() throws InterruptedException {
		// The download thread is found by the end of its class name and joined for up to ten
		// seconds each, so the assertions run after it has ended or timed out.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("downloadApkThread")) {
				thread.join(10000);
			}
		}
	}

	@Test
	public void downloadSavesTheApkSchedulesItsInstallAndExits() throws Exception {
		// The spaces around the URL must be trimmed before the download starts.
		send(13, " " + base + "/game.apk ");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(R.id.update_progress) != null);
		assertTrue((notification(UpdateHelper.NOTIFICATION_ID).flags & Notification.FLAG_ONGOING_EVENT) != 0);

		serve.countDown();
		joinDownload();
		File apk = new File(Environment.getExternalStorageDirectory(), "download/BattleAlert.apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		// The install is handed over as a pending alarm whose intent carries install, apk and the
		// file path. This is the form NotifyManager's install alarm accepts in NotifyTest.
		Intent install = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("install", install.getStringExtra("tickerText"));
		assertEquals("apk", install.getStringExtra("title"));
		assertEquals(apk.toString(), install.getStringExtra("message"));
		assertNull(notification(UpdateHelper.NOTIFICATION_ID));
		assertExited();
	}

	@Test
	public void cancelStopsTheDownloadAndExits() throws Exception {
		send(13, base + "/game.apk");
		// Cancel is pressed while the server still holds the response. Once released, the thread
		// must end without scheduling an install or leaving the notification.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertExited();
		serve.countDown();
		joinDownload();
		assertNull(alarms().peekNextScheduledAlarm());
		assertNull(notification(UpdateHelper.NOTIFICATION_ID));
	}

	@Test
	public void missingApkOpensTheUrlInTheBrowser() throws Exception {
		// The server has no handler for this path and answers with an error. That must fall back
		// to opening the URL without exiting.
		send(13, base + "/missing.apk");
		joinDownload();
		assertNull(notification(UpdateHelper.NOTIFICATION_ID));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(base + "/missing.apk"), browser.getData());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void pageUrlIsOpenedAndTheAppExitsBlankDoesNothing() {
		// A blank URL trims to empty and must neither open anything nor exit.
		send(13, " ");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// A URL that is not an APK opens in the browser, and then the app exits.
		send(13, base + "/news.html");
		assertEquals(Uri.parse(base + "/news.html"), shadowOf(activity).getNextStartedActivity().getData());
		assertExited();
	}
}
