/*
 * Hosts the Cocos2d-x game. On creation it keeps the screen on, sets up immersive full-screen
 * mode, the shaker, TalkingData analytics and notification clearing, then passes a JSON summary of
 * the device to native code through initApp. Lifecycle and key events reach native code through
 * DeviceHelper.invokeC with small integer codes. Subclasses hook in through initActivity, which
 * runs last in onCreate, and by overriding handleInvoke and handleExit, which do nothing here.
 */
package com.zalvavex.ram2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalvavex.ext.DeviceHelper;
import com.zalvavex.ext.ParseHelper;
import com.zalvavex.ext.RamPluginHandler;
import com.zalvavex.ext.ShakeHelper;
import com.zalvavex.ext.UpdateHelper;
import com.zalvavex.ext.notify.NotifyManager;
import com.tendcloud.tenddata.TalkingDataGA;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.gree.webview.Cocos2dxWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class BattleAlert2 extends Cocos2dxActivity {
	public static final String TAG = "debug";
	public static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	public static String DialogType = null;
	/**
	 * Baseline system UI flags. The field is static, so all instances share it. -1 means the
	 * baseline is not yet captured, and the first toggleHideyBar call fills it.
	 */
	public static int uiOptions = -1;
	/**
	 * Weak, so the static field does not keep a destroyed activity alive. It is set in onCreate
	 * and onNewIntent and cleared in onDestroy.
	 */
	private static WeakReference<BattleAlert2> self = null;
	public static final RamPluginHandler theMsgHandler = new RamPluginHandler();

	private ApplicationInfo appInfo = null;
	private ShakeHelper shakeHelper = new ShakeHelper();

	protected void initActivity() {
	}

	public void handleInvoke(int nCode, Bundle bundleData) {

	}

	public boolean handleExit() {
		return false;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// keep the screen on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		BattleAlert2.self = new WeakReference<BattleAlert2>(this);

		// Before the immersive flags, so it is part of their baseline and they are not overwritten.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}

		// Set the Immersive Mode
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					toggleHideyBar();
				}
			});

			this.toggleHideyBar();
		}

		// init shaker
		shakeHelper.setShaker(getApplicationContext());

		try {
			appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
			DeviceHelper.log(e);
		}

		Cocos2dxWebView.setContext(this);

		TalkingDataGA.sPlatformType = 1;
		// The channel comes from the RAM_CHANNEL manifest meta-data and is null when that entry is
		// missing or zero.
		TalkingDataGA.init(BattleAlert2.this, "YOUR_TALKINGDATA_APP_ID", getMetaData("RAM_CHANNEL"));

		UpdateHelper.cancelUpdateProcess();
		this.clearNotify();
		this.initCocos2dx();
		this.initActivity();
	}

	// ***** start to init the cocos2dx environment *****

	private void initCocos2dx() {
		try {
			// checkSys is called before the sys* fields below are read. JSONObject.put with a null
			// value removes the key, so values that come back null are absent from the JSON.
			DeviceHelper.checkSys();
			JSONObject jSysInfo = new JSONObject();
			jSysInfo.put("FINGERPRINT", DeviceHelper.sysFINGERPRINT);
			jSysInfo.put("MODEL", DeviceHelper.sysMODEL);
			jSysInfo.put("PRODUCT", DeviceHelper.sysPRODUCT);
			jSysInfo.put("UUID", UUID.randomUUID().toString());
			jSysInfo.put("VersionCode", DeviceHelper.getVersionCode());
			jSysInfo.put("VersionName", DeviceHelper.getVersionName());
			jSysInfo.put("BuildSerial", Build.SERIAL);
			jSysInfo.put("SDK", Build.VERSION.SDK_INT);
			jSysInfo.put("IMEI", DeviceHelper.getIMEI());
			jSysInfo.put("AndroidId", DeviceHelper.getAndroidId());
			jSysInfo.put("MacAddress", DeviceHelper.getMacAddress());
			jSysInfo.put("AppName", this.getAppName());
			jSysInfo.put("DeviceName", DeviceHelper.getDeviceName());
			jSysInfo.put("DeviceVersion", DeviceHelper.getDeviceVersion());
			jSysInfo.put("Country", DeviceHelper.getCountry());
			jSysInfo.put("Language", DeviceHelper.getLanguage());
			jSysInfo.put("Mail", DeviceHelper.getMailAddress());
			jSysInfo.put("SimType", DeviceHelper.getSimType());
			jSysInfo.put("WifiApn", DeviceHelper.getWifiApnName());
			jSysInfo.put("RAM_CHANNEL", this.getMetaData("RAM_CHANNEL"));

			// PushId is added only when registerPush returns a non-empty id. If any put throws
			// JSONException, the error is logged and initApp is not called.
			String strInstallationId = ParseHelper.registerPush();
			if (!TextUtils.isEmpty(strInstallationId)) {
				jSysInfo.put("PushId", strInstallationId);
			}

			initApp(jSysInfo.toString());
		} catch (JSONException e) {
			DeviceHelper.log(e);
		}
	}

	private void clearNotify() {
		NotifyManager.clearParseMsgCached(this.getApplicationContext());
		NotifyManager.clearNotify(this.getApplicationContext());
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// The arguments are red, green, blue, alpha, depth and stencil sizes. That gives an RGB565
		// surface with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	// ***** end to init the cocos2dx environment *****

	public static BattleAlert2 getInstance() {
		// Returns null before the first onCreate, after onDestroy, or once the referenced activity
		// has been collected.
		return (self == null) ? null : self.get();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.toggleHideyBar();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "----------------onDestroy-----------------");

		// notify the native side
		DeviceHelper.invokeC(0);

		BattleAlert2.self = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "----------------onNewIntent-----------------");
		// The existing instance receives the new intent. So the reference is refreshed, the bars
		// are hidden again and notifications are cleared, as in onCreate.
		BattleAlert2.self = new WeakReference<BattleAlert2>(this);
		this.toggleHideyBar();
		UpdateHelper.cancelUpdateProcess();
		this.clearNotify();
	}

	private native void initApp(String strData);

	public String getChannel() {
		return this.getMetaData("RAM_CHANNEL");
	}

	public int getAppIcon() {
		return this.getApplicationInfo().icon;
	}

	public String getAppName() {
		return getResources().getString(this.getApplicationInfo().labelRes);
	}

	public String getMetaData(String strMetaKey) {
		String strData = null;
		try {
			// Re-reads the package info on every call and overwrites the appInfo field. A string
			// entry wins. Otherwise a non-zero long entry becomes its decimal text, and 0 counts
			// as missing. Any exception, such as metaData being null, yields null.
			appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			strData = appInfo.metaData.getString(strMetaKey);
			if (strData == null) {
				long nValue = appInfo.metaData.getLong(strMetaKey, 0);
				if (nValue != 0) {
					strData = String.valueOf(nValue);
				}
			}

			DeviceHelper.log("[MetaData] " + strMetaKey + "=" + strData);
		} catch (Exception e) {
			DeviceHelper.log(e);
			strData = null;
		}

		return strData;
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
		boolean isHandled = true;

		DeviceHelper.log("onKeyDown, KeyCode = " + pKeyCode);

		// MENU sends code 2 and BACK sends code 1 to native code. Both report the key as handled,
		// so the framework's default back handling does not run. Other keys go to the superclass.
		switch (pKeyCode) {
		case KeyEvent.KEYCODE_MENU:
			DeviceHelper.invokeC(2);
			break;

		case KeyEvent.KEYCODE_BACK:
			DeviceHelper.invokeC(1);
			break;

		default:
			isHandled = super.onKeyDown(pKeyCode, pKeyEvent);
			break;
		}

		return isHandled;
	}

	// This snippet hides the system bars.
	@SuppressLint("NewApi")
	public void toggleHideyBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final View decorView = getWindow().getDecorView();

			// The first call only records the current flags as the baseline. Later calls first
			// restore that baseline, so flags set elsewhere in between are undone.
			if (uiOptions < 0) {
				uiOptions = decorView.getSystemUiVisibility();
				Log.i(TAG, "getSystemUiVisibility " + uiOptions);
			} else {
				decorView.setSystemUiVisibility(uiOptions);
			}
			// Navigation bar hiding: Backwards compatible to ICS.
			int newUiOptions = uiOptions;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}

			// Status bar hiding: Backwards compatible to Jellybean
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				newUiOptions ^= SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}

			decorView.setSystemUiVisibility(newUiOptions);
			Log.i(TAG, "setSystemUiVisibility " + newUiOptions);
		}
	}
}
