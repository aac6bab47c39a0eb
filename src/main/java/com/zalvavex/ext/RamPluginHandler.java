/*
 * Carries out integer-coded commands on the handler's thread by calling device helpers and the
 * BattleAlert2 singleton. msg.what selects the action. msg.obj holds a Bundle whose string
 * arguments sit under the keys "msg1" to "msg5". Codes from 100 to 199 go unchanged, with their
 * Bundle, to BattleAlert2.handleInvoke.
 */
package com.zalvavex.ext;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalvavex.ram2.BattleAlert2;

// 处理消息的Handler
public class RamPluginHandler extends Handler {

	@Override
	public final void handleMessage(Message msg) {
		// Every branch that reads arguments needs the sender to have put a Bundle in obj.
		Bundle data = (Bundle) msg.obj; //获取数据

		DeviceHelper.log("HandleMessage:" + msg.what);
		if (msg.what == 1) { // restart
			DeviceHelper.restart();
		} else if (msg.what == 2) { // exit app
			DeviceHelper.exitApp();
		} else if (msg.what == 3) {
			// 打开URL
			String strURL = data.getString("msg1");
			DeviceHelper.openUrl(strURL);
		} else if (msg.what == 4) {
			// 创建快捷键
			DeviceHelper.createShortCut();
		} else if (msg.what == 5) {
			DeviceHelper.tryCreateShortcut();
		} else if (msg.what == 6) {
			// 显示对话框
			String strDlgCode = data.getString("msg1");
			String strTitle   = data.getString("msg2");
			String strMsg     = data.getString("msg3");
			String btnOK      = data.getString("msg4");
			String btnCancel  = data.getString("msg5");

			// Only the exit dialog goes to BattleAlert2.handleExit first. A false return means it
			// was not handled there, so the generic dialog is shown instead.
			if (strDlgCode.equals("APP_EXIT")) {
	            //先处理对话框
				boolean flag = BattleAlert2.getInstance().handleExit();
				if (!flag) {
					DeviceHelper.showAlertDialog(strTitle, strMsg, btnOK, btnCancel, strDlgCode);
				}
			}
			else {
				DeviceHelper.showAlertDialog(strTitle, strMsg, btnOK, btnCancel, strDlgCode);
			}

		} else if (msg.what == 7) {
			// 内存不足，删除其它进程
			DeviceHelper.killOtherApp();
		} else if (msg.what == 8) {
			// 内存不足，删除cache
			DeviceHelper.trimCache();
		} else if (msg.what == 9) {
			// 删除指定目录
			String strMsg = data.getString("msg1");
			DeviceHelper.deleteDir(strMsg);
		} else if (msg.what == 12) {
			// push
			ParseHelper.registerPush();
		} else if (msg.what == 13) {
			// 更新：apk地址则下载，否则打开网页并退出
			String strURL = data.getString("msg1");
			if (strURL != null) {
				
				strURL = strURL.trim();
				
				if (strURL.startsWith("http") && strURL.endsWith(".apk")) {
					UpdateHelper updateHelper = new UpdateHelper(BattleAlert2.getInstance(), strURL);
					updateHelper.Update();
				}
				else if (strURL.length() > 0) {
					DeviceHelper.openUrl(strURL);
					DeviceHelper.exitApp();
				}
			}
		}
		else if (msg.what == 14) {
			 // The returned instance is discarded; the call is made only for getInstance itself.
			 BattleAlert2.getInstance();
		}
		
		//处理Channel消息
		else if (msg.what >= 100 && msg.what < 200) {
			// Errors from channel handling are logged, so they never leave handleMessage.
			try {
				handleChannelMsg(msg.what, data);
			} catch (Exception e) {
				DeviceHelper.log(e);
			}
		}
		else if (msg.what >= 3000 && msg.what < 3100) {
			
		}
	}

	// 处理Channel消息
	private void handleChannelMsg(int what, Bundle data) {
		BattleAlert2.getInstance().handleInvoke(what, data);
	}

}
