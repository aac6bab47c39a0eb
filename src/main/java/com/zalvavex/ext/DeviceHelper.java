/*
 * Static helpers that the native game and the Java side call for app control and device data. Most
 * reach the running activity through BattleAlert2.getInstance(), so they need that activity to
 * exist when called. The control helpers end or relaunch the process, open links, add a
 * home-screen shortcut, show dialogs and free memory or storage. Every device reader goes through
 * read(), which turns a null value or any thrown exception into "", so callers get an empty string
 * instead of an error. checkSys copies three build strings into public static fields.
 */
package com.zalvavex.ext;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalvavex.ram2.BattleAlert2;

import java.io.File;
import java.util.Locale;

/**
 * Device and app services for the game. The context is the running game activity.
 */
public class DeviceHelper {
	/**
	 * Empty until checkSys() fills them from Build, so readers see "" before that call.
	 */
	public static String sysFINGERPRINT = "";
	public static String sysMODEL = "";
	public static String sysPRODUCT = "";

	/** The native game's entry for codes from Java: 0 destroy, 1 back, 2 menu, 3 shake. */
	public static native void invokeC(int nCode);

	public static void log(String strMsg) {
		Log.d("debug", strMsg);
	}

	public static void log(Exception e) {
		Log.e("debug", "Exception:" + e.getMessage(), e);
	}

	/** Finishes the game activity, if there is one, and ends the process. */
	public static void exitApp() {
		BattleAlert2 activity = BattleAlert2.getInstance();
		if (activity != null) {
			activity.finish();
		}
		// The process is killed whether or not an activity was found, so a call made without a
		// running game still ends the app.
		Process.killProcess(Process.myPid());
	}

	/** Schedules the app's launch a second from now, then exits. */
	public static void restart() {
		Context context = BattleAlert2.getInstance();
		// FLAG_CANCEL_CURRENT replaces any earlier pending launch with request code 0, so repeated
		// restarts leave a single alarm.
		PendingIntent pending = PendingIntent.getActivity(context, 0, launchIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake a sleeping device. The alarm must be set before exitApp(), because
		// nothing runs once the process is gone; the launch fires one second later.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pending);
		exitApp();
	}

	private static Intent launchIntent(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	public static void openUrl(String strUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		// NEW_TASK lets the view intent start from any context. The URL becomes the intent's data
		// unchanged.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BattleAlert2.getInstance().startActivity(intent);
	}

	/** Asks the launcher for a shortcut with the app's name and icon that starts the game. */
	public static void createShortCut() {
		BattleAlert2 context = BattleAlert2.getInstance();
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getAppName());
		// duplicate=false asks launchers that honour it not to add a second icon with the same
		// name. tryCreateShortcut adds its own once-only guard on top of this.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				launchIntent(context));
		context.sendBroadcast(shortcut);
	}

	/** Creates the shortcut once per install. */
	public static void tryCreateShortcut() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BattleAlert2.getInstance());
		// The flag is written only after the broadcast has been sent. commit() writes
		// synchronously, so the flag is on disk before the method returns.
		if (!prefs.getBoolean("SHORTCUT_CREATED", false)) {
			createShortCut();
			prefs.edit().putBoolean("SHORTCUT_CREATED", true).commit();
		}
	}

	/** OK exits the app when strCode is "APP_EXIT"; otherwise both buttons close the dialog. */
	public static void showAlertDialog(String strTitle, String strMsg, String btnOK, String btnCancel, String strCode) {
		DialogInterface.OnClickListener onOK = null;
		// For any other code onOK stays null, and a null listener makes the button only dismiss
		// the dialog.
		if ("APP_EXIT".equals(strCode)) {
			onOK = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exitApp();
				}
			};
		}
		new AlertDialog.Builder(BattleAlert2.getInstance()).setTitle(strTitle).setMessage(strMsg)
				.setPositiveButton(btnOK, onOK).setNegativeButton(btnCancel, null).show();
	}

	/** Kills the background processes of every other running app. */
	public static void killOtherApp() {
		Context context = BattleAlert2.getInstance();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// One process can host several packages. Every package except this app's own goes to
		// killBackgroundProcesses, which needs the KILL_BACKGROUND_PROCESSES permission.
		for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
			for (String pkg : info.pkgList) {
				if (!pkg.equals(context.getPackageName())) {
					am.killBackgroundProcesses(pkg);
				}
			}
		}
	}

	/** Empties the app's cache directory. */
	public static void trimCache() {
		// Only the children are deleted, so the cache directory itself remains. listFiles() is
		// null when the directory is missing or unreadable, and then nothing happens.
		File[] files = BattleAlert2.getInstance().getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				deleteFile(file);
			}
		}
	}

	/** Removes the directory with everything in it. */
	public static void deleteDir(String strPath) {
		deleteFile(new File(strPath));
	}

	/**
	 * Works depth-first, because File.delete() removes only empty directories. On a plain file
	 * listFiles() gives null and the file is deleted directly. The results of delete() are
	 * ignored.
	 */
	private static void deleteFile(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	public static void checkSys() {
		sysFINGERPRINT = Build.FINGERPRINT;
		sysMODEL = Build.MODEL;
		sysPRODUCT = Build.PRODUCT;
	}

	/**
	 * Flags 0 asks for no extra package data. Both version getters use this lookup.
	 */
	private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
		Context context = BattleAlert2.getInstance();
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	/**
	 * Returns 0 when the package lookup fails, so callers cannot tell that case from a real
	 * version code of 0.
	 */
	public static int getVersionCode() {
		try {
			return packageInfo().versionCode;
		} catch (Exception e) {
			log(e);
			return 0;
		}
	}

	public static String getVersionName() {
		return read(() -> packageInfo().versionName);
	}

	private static Object service(String name) {
		return BattleAlert2.getInstance().getSystemService(name);
	}

	/** The value, or "" when it is absent or the system refuses it. */
	private interface Reader {
		String read() throws Exception;
	}

	/**
	 * Example: getWifiApnName with no active network throws a NullPointerException inside the
	 * lambda, and read logs it and returns "".
	 */
	private static String read(Reader reader) {
		try {
			String value = reader.read();
			return value == null ? "" : value;
		} catch (Exception e) {
			log(e);
			return "";
		}
	}

	public static String getIMEI() {
		// getDeviceId needs READ_PHONE_STATE. A SecurityException, or a null telephony service,
		// ends up as "" through read().
		return read(() -> ((TelephonyManager) service(Context.TELEPHONY_SERVICE)).getDeviceId());
	}

	public static String getAndroidId() {
		return read(() -> Settings.Secure.getString(BattleAlert2.getInstance().getContentResolver(),
				Settings.Secure.ANDROID_ID));
	}

	public static String getMacAddress() {
		// The MAC string is passed through exactly as WifiManager reports it.
		return read(() -> ((WifiManager) service(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
	}

	public static String getDeviceName() {
		return read(() -> Build.DEVICE);
	}

	public static String getDeviceVersion() {
		return read(() -> Build.VERSION.RELEASE);
	}

	public static String getCountry() {
		return read(() -> Locale.getDefault().getCountry());
	}

	public static String getLanguage() {
		return read(() -> Locale.getDefault().getLanguage());
	}

	/** The first account that is an e-mail address. */
	public static String getMailAddress() {
		// Returns the first account name that contains "@", in the order AccountManager lists the
		// accounts. When there is none, the lambda returns "" itself.
		return read(() -> {
			for (Account account : AccountManager.get(BattleAlert2.getInstance()).getAccounts()) {
				if (account.name.contains("@")) {
					return account.name;
				}
			}
			return "";
		});
	}

	public static String getSimType() {
		return read(() -> ((TelephonyManager) service(Context.TELEPHONY_SERVICE)).getSimOperatorName());
	}

	/** The Wi-Fi network's name, or the mobile APN's, of the active connection. */
	public static String getWifiApnName() {
		// With no active network getActiveNetworkInfo() is null. The call on it then throws, and
		// read() turns that into "".
		return read(() -> ((ConnectivityManager) service(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()
				.getExtraInfo());
	}
}
