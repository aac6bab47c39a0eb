/*
 * Installs a process-wide handler for uncaught exceptions when the application starts, then
 * initializes ParseHelper; any exception thrown during that setup is caught and dropped so startup
 * goes on. The handler logs the message and a file:line trace, then ends the app through
 * DeviceHelper.exitApp.
 */
package com.zalvavex.ram2;

import android.util.Log;

import com.baidu.gamesdk.BDGameApplication;
import com.zalvavex.ext.DeviceHelper;
import com.zalvavex.ext.ParseHelper;

public class BAApplication extends BDGameApplication {
	public static final Thread.UncaughtExceptionHandler RAMExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			if (ex == null) {
				DeviceHelper.log("Handler Uncaught Exception");
			} else {
				DeviceHelper.log("Handler Uncaught Exception:" + ex.getMessage());
				StackTraceElement[] stacks = ex.getStackTrace();

				StringBuilder sb = new StringBuilder();
				sb.append("Exception:");
				if (stacks != null && stacks.length > 0) {

					// Each frame adds one indented line holding only its file name and line
					// number; class and method names are left out.
					for (StackTraceElement line : stacks) {
						if (line != null) {
							sb.append(String.format("\n    %s:%d", line.getFileName(), line.getLineNumber()));
						}
					}
				}
				Log.e("debug", sb.toString());
			}

			DeviceHelper.exitApp();
		}
	};

	public BAApplication() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Log.d("debug", "Start RA Application");
			Thread.setDefaultUncaughtExceptionHandler(RAMExceptionHandler);

			ParseHelper.initParse(this);
		} catch (Exception ex) {
		}
	}
}
