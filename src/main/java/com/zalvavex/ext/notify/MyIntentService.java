/*
 * Handles intents on the IntentService worker thread. An id equal to
 * ParseCustomReceiver.NOTIFICATION_ID clears the cached Parse message list; otherwise a
 * "downloadAPK" msg extra cancels the update process and exits the app.
 */
package com.zalvavex.ext.notify;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalvavex.ext.DeviceHelper;
import com.zalvavex.ext.UpdateHelper;

public class MyIntentService extends IntentService {
	
	public MyIntentService() {
		super("com.zalvavex.ext.notify.MyIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("debug", "MyIntentService.onHandleIntent start");
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		// getInt returns 0 when "id" is absent, so such intents go to the msg branch.
		int nId = bundle.getInt("id");
		if (nId == ParseCustomReceiver.NOTIFICATION_ID) {
			NotifyManager.clearParseMsgCached(getApplicationContext());
		} 
		else {
			String msg = bundle.getString("msg");
			if (msg != null) {
				if (msg.equals("downloadAPK")) {
					UpdateHelper.cancelUpdateProcess();
					DeviceHelper.exitApp();
				}
			}
		}
	}
}
