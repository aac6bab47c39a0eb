/*
 * Stand-in for the Baidu game SDK, not the SDK: no account, no payment, no server. init answers 0;
 * login answers cancel (-20) and pay answers failure (-31, unpaid) unless a test's own call to
 * answerLogin or answerPay sets another answer. Each call is written to the log ("baidu"); the
 * last order and the listeners are kept so a test can read and fire them.
 */
package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

import com.baidu.platformsdk.PayOrderInfo;

public class BDGameSDK {
	public static IResponse<Void> changeAccountListener;
	public static IResponse<Void> sessionInvalidListener;
	public static PayOrderInfo lastOrder;
	private static int loginCode = -20;
	private static String loginUid;
	private static int payCode = -31;

	/** For tests only: the answer login gives next, with the uid it then reports. */
	public static void answerLogin(int code, String uid) {
		loginCode = code;
		loginUid = uid;
	}

	/** For tests only: the answer pay gives next. */
	public static void answerPay(int code) {
		payCode = code;
	}

	public static void init(Activity activity, BDGameSDKSetting setting, IResponse<Void> response) {
		Log.i("baidu", "init " + setting.appId + " " + setting.domain + " " + setting.orientation);
		response.onResponse(0, "init", null);
	}

	public static void setSuspendWindowChangeAccountListener(IResponse<Void> listener) {
		changeAccountListener = listener;
	}

	public static void setSessionInvalidListener(IResponse<Void> listener) {
		sessionInvalidListener = listener;
	}

	/**
	 * Answers at once, inside the call, with the preset code; the real SDK answers only after its
	 * own login screen closes.
	 */
	public static void login(IResponse<Void> response) {
		Log.i("baidu", "login");
		response.onResponse(loginCode, "login", null);
	}

	public static String getLoginUid() {
		// Gives the preset uid whenever the preset code is 0, even if login was never called; the
		// real SDK reports the signed-in account.
		return loginCode == 0 ? loginUid : null;
	}

	public static void pay(PayOrderInfo order, String notifyUrl, IResponse<PayOrderInfo> response) {
		Log.i("baidu", "pay " + order.getCooperatorOrderSerial());
		lastOrder = order;
		response.onResponse(payCode, "pay", order);
	}

	public static void destroy() {
		Log.i("baidu", "destroy");
	}
}
