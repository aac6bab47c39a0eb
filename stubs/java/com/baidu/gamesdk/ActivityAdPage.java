/*
 * Stand-in for the Baidu game SDK's ad page: it shows no ad and writes each lifecycle call to the
 * log ("baidu").
 */
package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

public class ActivityAdPage {
	public interface Listener {
		void onClose();
	}

	/**
	 * The listener is dropped, so onClose never fires here; the real ad page calls it when its ad
	 * closes.
	 */
	public ActivityAdPage(Activity activity, Listener listener) {
	}

	public void onResume() {
		Log.i("baidu", "ActivityAdPage.onResume");
	}

	public void onPause() {
		Log.i("baidu", "ActivityAdPage.onPause");
	}

	public void onStop() {
		Log.i("baidu", "ActivityAdPage.onStop");
	}

	public void onDestroy() {
		Log.i("baidu", "ActivityAdPage.onDestroy");
	}
}
