/*
 * Runs the shared launch from GameTest and prints each call logged under the "game" tag with a
 * "[native]" prefix. It asserts nothing, so it passes whenever the launch does not throw.
 */
package com.zalvavex.ram2;

import org.junit.Test;

/**
 * Starts the game the way its host does: Robolectric creates BAApplication from the manifest and
 * GameTest launches GameMainActivity (create, start, resume); this prints what the native game
 * received. Left out of the plain test run; README says how to run it.
 */
public class GameStart extends GameTest {
	@Test
	public void start() {
		for (String call : nativeLog()) {
			System.out.println("[native] " + call);
		}
	}
}
