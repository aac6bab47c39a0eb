package com.zalvavex.ram2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game the way its host does: Robolectric creates BAApplication from the manifest and
 * launches GameMainActivity (create, start, resume), then this prints what the native game
 * received. Left out of the plain test run; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void start() {
		Robolectric.buildActivity(GameMainActivity.class).create().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
			System.out.println("[native] " + item.msg);
		}
	}
}
