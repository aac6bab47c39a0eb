/*
 * Stand-in for the Baidu game SDK's activity analytics: it writes each lifecycle call to the log ("baidu").
 */
package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

public class ActivityAnalytics {
	public ActivityAnalytics(Activity activity) {
	}

	public void onResume() {
		Log.i("baidu", "ActivityAnalytics.onResume");
	}

	public void onPause() {
		Log.i("baidu", "ActivityAnalytics.onPause");
	}
}
