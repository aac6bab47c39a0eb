/*
 * Plugs the Baidu game SDK into the base game activity. initActivity configures and starts the
 * SDK, registers listeners for account switches and invalid sessions, creates the analytics and
 * ad-page helpers, and detects the first run after a version increase. Native code asks for login,
 * logout or payment through handleInvoke codes. Each reported outcome goes back through callC as a
 * LOGIN or PAY tag plus a message. The m_isInit flag, set by the init callback, gates doLogin.
 */
package com.zalvavex.ram2;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.baidu.gamesdk.ActivityAdPage;
import com.baidu.gamesdk.ActivityAnalytics;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.gamesdk.IResponse;
import com.baidu.platformsdk.PayOrderInfo;
import com.zalvavex.ext.DeviceHelper;

public class GameMainActivity extends BattleAlert2 {
	private int appid = 0;
	private String appkey = "YOUR_BAIDU_APP_KEY";
	private ActivityAnalytics mActivityAnalytics;
	private ActivityAdPage mActivityAdPage;
	/**
	 * Set in initActivity when the package's versionCode exceeds the stored one; read in onStop.
	 */
	private boolean m_bIsFirstStart = false;
	private boolean m_isInit = false;

	@Override
	protected void initActivity() {
		BDGameSDKSetting mBDGameSDKSetting = new BDGameSDKSetting();
		mBDGameSDKSetting.setAppID(appid);// Insert your app id in this field
		mBDGameSDKSetting.setAppKey(appkey);// Insert your app key in this field
		mBDGameSDKSetting.setDomain(BDGameSDKSetting.Domain.RELEASE);// test for test mode,
																		// release for release mode
		mBDGameSDKSetting.setOrientation(BDGameSDKSetting.Orientation.LANDSCAPE);// landscape
																					// for
																					// landscape
																					// mode,
																					// portrait
																					// for
																					// portrait
																					// mode
		BDGameSDK.init(this, mBDGameSDKSetting, new IResponse<Void>() {

			@Override
			public void onResponse(int resultCode, String resultDesc, Void extraData) {
				switch (resultCode) {
				case 0:
					// Only result code 0 counts as initialized. Any other code leaves m_isInit
					// false, and doLogin then reports FAIL without calling the SDK.
					m_isInit = true;
					break;
				default:
					m_isInit = false;
					break;
				}
			}
		});

		// The listener for handle switch user event.
		BDGameSDK.setSuspendWindowChangeAccountListener(new IResponse<Void>() {
			@Override
			public void onResponse(int resultCode, String resultDesc, Void extraData) {
				switch (resultCode) {
				// Failure (-21) and cancel (-20) both report LOGIN FAIL. Success (0) destroys the
				// SDK and calls DeviceHelper.restart. Other codes are ignored.
				case -21:
					Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_LONG).show();
					DeviceHelper.log("Baidu.call, change account fail");
					GameMainActivity.callC("LOGIN", "FAIL");
					break;
				case -20:
					DeviceHelper.log("Baidu.call, change account cancel");
					GameMainActivity.callC("LOGIN", "FAIL");
					break;
				case 0: {
					DeviceHelper.log("Baidu.call, change account reload");
					Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
					BDGameSDK.destroy();
					DeviceHelper.restart();
					break;
				}
				default:
					break;
				}
			}
		});

		// The listener for handle session invalid, relogin or logout
		BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {
			@Override
			public void onResponse(int resultCode, String resultDesc, Void extraData) {
				// Only code 0 is acted on, with the same destroy-and-restart sequence as a
				// successful account switch.
				if (resultCode == 0) {
					DeviceHelper.log("Baidu.call, session invalid reload");
					BDGameSDK.destroy();
					DeviceHelper.restart();
				}
			}
		});
		mActivityAnalytics = new ActivityAnalytics(this);
		mActivityAdPage = new ActivityAdPage(this, new ActivityAdPage.Listener() {
			@Override
			public void onClose() {
				Toast.makeText(getApplicationContext(), "继续游戏", Toast.LENGTH_LONG).show();
			}
		});

		try {
			// The version check uses a fixed package name. Example: a stored VERSION_KEY of 0 and
			// a versionCode of 12 set the flag and store 12, so the next launch at 12 leaves it
			// false. If the package is not found, the exception is printed and the flag stays
			// false.
			PackageInfo packageInfo = getPackageManager().getPackageInfo("com.zalvavex.ram2.baidu", 0);
			int currentVersion = packageInfo.versionCode;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			int lastVersion = prefs.getInt("VERSION_KEY", 0);
			if (currentVersion > lastVersion) {

				m_bIsFirstStart = true;
				prefs.edit().putInt("VERSION_KEY", currentVersion).commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every result for native code goes through here: the tag and message are logged, then passed
	 * to onBaiduStatus.
	 */
	public static final void callC(String strTag, String strMsg) {
		DeviceHelper.log("Baidu.call, " + strTag + "=" + strMsg);

		onBaiduStatus(strTag, strMsg);
	}

	@Override
	public void handleInvoke(int nCode, Bundle bundleData) {
		final int baiduLOGIN = 101;
		final int baiduLOGOUT = 102;

		// call the Baidu
		if (nCode == baiduLOGIN) {
			doLogin();
		} else if (nCode == baiduLOGOUT) {
			DeviceHelper.log("call Baidu.logout");

			// Logout restarts the app through DeviceHelper.restart rather than calling the SDK.
			DeviceHelper.restart();
		} else if (nCode == 105) {
			// msg1 and msg2 must hold decimal integers, since Integer.parseInt throws
			// NumberFormatException otherwise. msg3 becomes the order serial and msg4 the
			// pass-through info.
			String strCoin = bundleData.getString("msg1");
			String strPrice = bundleData.getString("msg2");
			String strExorderno = bundleData.getString("msg3");
			String strCPInfo = bundleData.getString("msg4");

			doPay(Integer.parseInt(strCoin), Integer.parseInt(strPrice), strExorderno, strCPInfo);
		}
	}

	@Override
	public boolean handleExit() {
		return false;
	}

	public void doLogin() {
		DeviceHelper.log("call Baidu.login");
		if (!m_isInit) {
			callC("LOGIN", "FAIL");
		} else {
			BDGameSDK.login(new IResponse<Void>() {
				@Override
				public void onResponse(int resultCode, String resultDesc, Void extraData) {
					Log.d("login", "this resultCode is " + resultCode);
					String hint = "";
					switch (resultCode) {
					// On success the message is the login uid rather than a status word, so any
					// message other than FAIL marks success.
					case 0:
						hint = "登录成功";
						String uid = BDGameSDK.getLoginUid();
						callC("LOGIN", uid);
						break;
					case -20:
						hint = "取消登录";
						callC("LOGIN", "FAIL");
						break;
					default:
						hint = "登录失败";
						callC("LOGIN", "FAIL");
						break;
					}
					Toast.makeText(getApplicationContext(), hint, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public void doPay(int coin, int price, String strExternal, String strCPPrivateInfo) {
		DeviceHelper.log("call Baidu.pay");

		PayOrderInfo payOrderInfo = new PayOrderInfo();
		payOrderInfo.setCooperatorOrderSerial(strExternal);// 透传字段 Insert your own
															// order id here
		payOrderInfo.setProductName("绿币");// Insert your product name
		// price is scaled by 100 to cents, so 6 becomes 600. With a ratio of 10, that order stands
		// for 60 game coins.
		payOrderInfo.setTotalPriceCent(price * 100);// 总金额,以分为单位,必须是整数
		payOrderInfo.setRatio(10);// 兑换比例，即1元可兑换的游戏币数量，必须是整数
		payOrderInfo.setExtInfo(strCPPrivateInfo);// 透传字段 &cpprivate=你的透传信息

		BDGameSDK.pay(payOrderInfo, null, new IResponse<PayOrderInfo>() {

			@Override
			public void onResponse(int resultCode, String resultDesc, PayOrderInfo extraData) {
				String resultStr = "";
				// Codes -30, -31 and -32 all report PAY FAIL, so only 0 reports SUCCESS. Any other
				// code sends nothing to native code and shows an empty toast.
				switch (resultCode) {
				case 0:
					resultStr = "支付成功:" + resultDesc;
					callC("PAY", "SUCCESS");
					break;
				case -30:
					resultStr = "取消支付";
					callC("PAY", "FAIL");
					break;
				case -31:
					resultStr = "支付失败：" + resultDesc;
					callC("PAY", "FAIL");
					break;
				case -32:
					resultStr = "订单已经提交，支付结果未知";
					callC("PAY", "FAIL");
					break;
				default:
					break;
				}
				Toast.makeText(getApplicationContext(), resultStr, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActivityAdPage.onResume();
		mActivityAnalytics.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// On the first run after a version increase, stopping the activity destroys the ad page
		// and the SDK and exits the app. Otherwise only the ad page is stopped.
		if (m_bIsFirstStart) {
			mActivityAdPage.onDestroy();

			BDGameSDK.destroy();

			DeviceHelper.exitApp();
		} else {
			mActivityAdPage.onStop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityAdPage.onPause();
		mActivityAnalytics.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActivityAdPage.onDestroy();
		BDGameSDK.destroy();
	}

	public static native void onBaiduStatus(String strTag, String strMsg);

}
