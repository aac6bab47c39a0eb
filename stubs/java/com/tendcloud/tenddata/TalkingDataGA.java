/*
 * Stand-in for the TalkingData analytics SDK: init only writes its arguments to the log ("analytics").
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TalkingDataGA {
	public static int sPlatformType;

	public static void init(Context context, String appId, String channel) {
		Log.i("analytics", "init " + appId + " " + channel + " platform " + sPlatformType);
	}
}
