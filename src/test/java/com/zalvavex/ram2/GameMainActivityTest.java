/*
 * Tests the game activity against the stubbed Baidu SDK and the native bridge. It covers the
 * startup data sent to the native side, key and lifecycle codes, login, logout, pay, the account
 * and session callbacks, first-start handling, the manifest readers, the crash handler and
 * immersive mode. nativeLog() holds the calls made into the game as strings such as invokeC 1, and
 * messages(tag) holds the log lines for a tag. Most checks look at the last entry after a single
 * action.
 */
package com.zalvavex.ram2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platformsdk.PayOrderInfo;
import com.parse.ParseInstallation;
import com.zalvavex.ram2.baidu.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class GameMainActivityTest extends GameTest {
	@Test
	public void launchHandsTheDeviceToTheGameAndInitsTheSdk() throws Exception {
		assertTrue(BattleAlert2.getInstance() == activity);
		// The first native call hands over a JSON object of device and app data, after the prefix
		// "initApp ".
		String init = nativeLog().get(0);
		assertTrue(init, init.startsWith("initApp "));
		JSONObject device = new JSONObject(init.substring("initApp ".length()));
		assertEquals("baidu", device.getString("RAM_CHANNEL"));
		assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), device.getString("PushId"));
		assertEquals(12, device.getInt("VersionCode"));
		assertEquals("RAM2", device.getString("AppName"));
		// The SDK must be initialised in release mode with landscape orientation.
		assertTrue(messages("baidu").contains("init 0 RELEASE LANDSCAPE"));
	}

	@Test
	public void backAndMenuGoToTheGameOtherKeysDoNot() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back and menu are consumed and forwarded as codes 1 and 2, while other keys return false
		// and send nothing. Index 0 is initApp, so the log grows to exactly 3 entries.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals(Arrays.asList("invokeC 1", "invokeC 2"), nativeLog().subList(1, 3));
		assertEquals(3, nativeLog().size());

		// Destroying the activity sends code 0 and clears the static instance, so helpers called
		// later get null.
		controller.pause().stop().destroy();
		assertTrue(nativeLog().contains("invokeC 0"));
		assertNull(BattleAlert2.getInstance());
	}

	@Test
	public void loginReportsTheUidOrFail() {
		// The stub answers the next login with code 0 and uid u42. That uid must reach the game,
		// and the success toast must show.
		BDGameSDK.answerLogin(0, "u42");
		send(101);
		assertEquals("onBaiduStatus LOGIN=u42", last(nativeLog()));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

		// Codes -20 and -21 must both be reported as a failed login.
		for (int code : new int[] { -20, -21 }) {
			BDGameSDK.answerLogin(code, null);
			send(101);
			assertEquals("onBaiduStatus LOGIN=FAIL", last(nativeLog()));
		}
	}

	@Test
	public void loginBeforeTheSdkIsReadyFailsAtOnce() {
		// An activity that was built but never created has no SDK set up. Its login must fail at
		// once without calling the SDK.
		GameMainActivity notInitialised = Robolectric.buildActivity(GameMainActivity.class).get();
		ShadowLog.clear();
		notInitialised.doLogin();
		assertEquals(Arrays.asList("onBaiduStatus LOGIN=FAIL"), nativeLog());
		assertFalse(messages("baidu").contains("login"));
	}

	@Test
	public void logoutRestarts() {
		send(102);
		assertRestarted();
	}

	@Test
	public void payHandsTheOrderToTheSdkAndReportsItsAnswer() {
		// The arguments are 60, 6, the order id and the extra info. A price of 6 must become 600
		// cents, and the ratio must be 10.
		send(105, "60", "6", "order-1", "cp-info");
		PayOrderInfo order = BDGameSDK.lastOrder;
		assertEquals("order-1", order.getCooperatorOrderSerial());
		assertEquals("绿币", order.getProductName());
		assertEquals(600, order.getTotalPriceCent());
		assertEquals(10, order.getRatio());
		assertEquals("cp-info", order.getExtInfo());
		// Before any answerPay, the expected report is a failure.
		assertEquals("onBaiduStatus PAY=FAIL", last(nativeLog()));

		BDGameSDK.answerPay(0);
		send(105, "60", "6", "order-2", "cp-info");
		assertEquals("onBaiduStatus PAY=SUCCESS", last(nativeLog()));

		// Codes -30 and -32 both report PAY=FAIL.
		for (int code : new int[] { -30, -32 }) {
			BDGameSDK.answerPay(code);
			send(105, "60", "6", "order-3", "cp-info");
			assertEquals("onBaiduStatus PAY=FAIL", last(nativeLog()));
		}
	}

	@Test
	public void payWithAPriceThatIsNoNumberReachesNoSdk() {
		// A price that does not parse must stop before any order reaches the SDK and must not
		// close the activity.
		send(105, "60", "six", "order-1", "cp-info");
		assertNull(BDGameSDK.lastOrder);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void accountSwitchFailsOrRestarts() {
		// Switch results -21 and -20 report a failed login without ending the process. A result of
		// 0 destroys the SDK and restarts the app.
		BDGameSDK.changeAccountListener.onResponse(-21, "", null);
		assertEquals("onBaiduStatus LOGIN=FAIL", last(nativeLog()));
		ShadowLog.clear();
		BDGameSDK.changeAccountListener.onResponse(-20, "", null);
		assertEquals("onBaiduStatus LOGIN=FAIL", last(nativeLog()));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		BDGameSDK.changeAccountListener.onResponse(0, "", null);
		assertTrue(messages("baidu").contains("destroy"));
		assertRestarted();
	}

	@Test
	public void invalidSessionRestarts() {
		// An invalid session always restarts the app.
		BDGameSDK.sessionInvalidListener.onResponse(0, "", null);
		assertRestarted();
	}

	@Test
	public void firstStartExitsOnStopLaterStartsOnlyStopTheAdPage() {
		// The first start records the version code, 12, under VERSION_KEY.
		assertEquals(12, android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getInt("VERSION_KEY", 0));
		// On this first start, stopping destroys the ad page and the SDK and then exits. A second
		// activity, started once the key is set, only stops the ad page and keeps the process.
		controller.pause().stop();
		assertEquals(Arrays.asList("ActivityAdPage.onDestroy", "destroy"), last2(messages("baidu")));
		assertExited();

		ShadowLog.clear();
		ShadowProcess.clearKilledProcesses();
		Robolectric.buildActivity(GameMainActivity.class).setup().pause().stop();
		assertEquals("ActivityAdPage.onStop", last(messages("baidu")));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void nativeCallsReadTheManifest() {
		assertEquals("baidu", activity.getChannel());
		assertEquals("baidu", activity.getMetaData("RAM_CHANNEL"));
		// A missing meta-data key gives null, not an error.
		assertNull(activity.getMetaData("NO_SUCH_KEY"));
		assertEquals("RAM2", activity.getAppName());
		assertEquals(R.drawable.ic_launcher, activity.getAppIcon());
	}

	@Test
	public void crashHandlerLogsEachFrameAndExits() {
		// The application installs its own handler as the default for uncaught exceptions.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() == BAApplication.RAMExceptionHandler);
		Exception crash = new IllegalStateException("boom");
		StackTraceElement top = crash.getStackTrace()[0];
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		// The logged trace puts each frame on its own line, indented four spaces, as file:line.
		// The crash's top frame must appear in it.
		assertTrue(last(messages("debug")).contains("\n    " + top.getFileName() + ":" + top.getLineNumber()));
		assertExited();
	}

	@Test
	public void createAndResumeHideTheBarsOverTheBaseline() {
		int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		ActivityController<GameMainActivity> next = Robolectric.buildActivity(GameMainActivity.class).create();
		View decor = next.get().getWindow().getDecorView();
		// Right after create, before resume, the decor flags must equal the uiOptions baseline
		// with the three immersive flags flipped by XOR, and resume must keep them that way.
		assertEquals(BattleAlert2.uiOptions ^ immersive, decor.getSystemUiVisibility());
		next.start().resume();
		assertEquals(BattleAlert2.uiOptions ^ immersive, decor.getSystemUiVisibility());
	}

	private static String last(List<String> list) {
		return list.get(list.size() - 1);
	}

	private static List<String> last2(List<String> list) {
		return list.subList(list.size() - 2, list.size());
	}
}
