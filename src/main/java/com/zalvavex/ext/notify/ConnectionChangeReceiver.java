/*
 * Shows a short network-failure toast when a broadcast arrives and the device seems to have no
 * connection, but only while BattleAlert2.getInstance() returns non-null. The check first accepts
 * any active network, then scans every network for a CONNECTED state. A missing connectivity
 * service or an empty network list also counts as connected, so the toast appears only when
 * networks are listed and none of them is connected.
 */
package com.zalvavex.ext.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.baidu.R;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isConnected = isConnectingToInternet(context);
		if (isConnected == false) {
			// Without a live BattleAlert2 instance the broadcast is ignored and no toast is shown.
			if (BattleAlert2.getInstance() != null) {
				Resources res = context.getResources();
				Toast.makeText(context, res.getString(R.string.network_fail),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean isConnectingToInternet(Context context) {
		boolean result = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo netActive = connectivity.getActiveNetworkInfo();
			// Any active network counts as connected here; its state is not checked.
			if (netActive != null) {
				result = true;
			} else {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null && info.length > 0) {
					for (int i = 0; i < info.length; i++) {
						// The scan stops at the first CONNECTED entry, so one connected network
						// out of many is enough.
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							result = true;
							Log.d("debug", "is Connected To Internet");
							break;
						}
					}
					if (result == false) {
						Log.d("debug", "is Not Connected To Internet");
					}
				} else {
					Log.d("debug", "(info == null || info.length <= 0)");
					// No network info available: assume connected
					result = true;
				}
			}
		} else {
			Log.d("debug", "(connectivity != null)");
			result = true;
		}
		return result;
	}
}
