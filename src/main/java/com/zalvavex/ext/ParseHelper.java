/*
 * Sets up the Parse client once per process and subscribes the installation to push. registerPush
 * depends on initParse having run first, and the static isInit flag tracks whether it has.
 */
package com.zalvavex.ext;

import android.content.Context;
import android.content.pm.PackageManager;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

/**
 * Push through Parse. The app id and client key come from the manifest's meta-data, the server
 * from its "com.parse.SERVER_URL".
 */
public class ParseHelper {
	private static boolean isInit = false;

	public static void initParse(Context context) throws PackageManager.NameNotFoundException {
		// The server URL is read from the manifest on every call, but only the first call uses it.
		String server = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
				.getString("com.parse.SERVER_URL");
		if (!isInit) {
			Parse.initialize(new Parse.Configuration.Builder(context).server(server).build());
			isInit = true;
		}
	}

	/** Subscribes this installation to push in the background; its id, or null before initParse. */
	public static String registerPush() {
		if (!isInit) {
			return null;
		}
		// The empty channel name subscribes to the default channel. The subscription is
		// asynchronous, so the installation id can be returned before it completes.
		ParsePush.subscribeInBackground("");
		return ParseInstallation.getCurrentInstallation().getInstallationId();
	}
}
