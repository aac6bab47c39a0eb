package com.zalvavex.ram2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GameMainActivityTest extends GameTest {
	@Test
	public void launchHandsTheDeviceToTheGameAndInitsTheSdk() throws Exception {
		assertTrue(BattleAlert2.getInstance() == activity);
		String init = nativeLog().get(0);
		assertTrue(init, init.startsWith("initApp "));
		JSONObject device = new JSONObject(init.substring("initApp ".length()));
		assertEquals("baidu", device.getString("RAM_CHANNEL"));
		assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), device.getString("PushId"));
		assertEquals(12, device.getInt("VersionCode"));
		assertEquals("RAM2", device.getString("AppName"));
		assertTrue(messages("baidu").contains("init 0 RELEASE LANDSCAPE"));
	}
}
