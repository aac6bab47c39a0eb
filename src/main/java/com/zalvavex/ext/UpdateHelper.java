/*
 * Downloads an APK from a URL in the background and shows its progress both in a dialog and in an
 * ongoing notification. When the file is saved, it posts an install notification and exits the
 * app. Update builds the dialog and the notification, then starts downloadApkThread. The thread
 * streams the body to download/BattleAlert.apk on external storage and writes the percent and a
 * text line into shared fields. It then posts DOWNLOAD to mHandler, which reads those fields to
 * refresh both views. A static cancelUpdate flag, polled by the copy loop, stops the work. If an
 * error is not one of a few retryable network errors, the URL is opened in a browser instead.
 */
package com.zalvavex.ext;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zalvavex.ext.notify.MyIntentService;
import com.zalvavex.ext.notify.NotifyManager;
import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.baidu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class UpdateHelper
{
	
	/**
	 * This id names the progress notification. It is also the request code of its PendingIntent
	 * and the id that cancelUpdateProcess removes.
	 */
	public static final int    NOTIFICATION_ID = 20141218;
	
    private static final int DOWNLOAD     = 1; // 下载进度消息
    /* 记录进度条数量 */
    private int              progress     = 0;
    /* 是否取消更新 */
    private static boolean   cancelUpdate = false;
    /**
     * The download thread writes this field and progress; mHandler reads them later. A DOWNLOAD
     * message only signals that new values exist, and the handler shows whatever the fields hold
     * when it runs.
     */
    private String           infoStr;

    private Context          mContext     = null;
    private String           url          = "";
    /**
     * These views stay null until Update inflates the dialog. mHandler wraps every use of them in
     * a try block.
     */
    private ProgressBar      mProgress    = null;
    private TextView         DownloadInfo = null;
    private Dialog           mDownloadDialog = null;
    
    //消息通知
    private NotificationManager mNotificationManager = null;
    private Notification mNotification = null;
	private RemoteViews mRemoteViews = null;
	
	/**
	 * Update fills these resource ids before anything is inflated. If resolving them throws, the
	 * app exits before any view is built.
	 */
	private int id_app_download_notification = 0;
	
	private int id_softupdate_progress = 0;
	private int id_update_progress = 0;
	private int id_downloadInfoContent = 0;
	private int id_update_notification_progresstext = 0;
	private int id_update_notification_progressbar = 0;
	
    public UpdateHelper(Context context, String url)
    {
        mContext = context;
        this.url = url;
        // The flag is static, so it is reset here to keep a cancel from an earlier download from
        // stopping this one.
        cancelUpdate = false;        
    }
    
	/**
	 * Static, so the dialog's cancel button can stop whichever download is running without holding
	 * the instance. It sets the flag that the copy loop polls and removes the notification through
	 * BattleAlert2's context. Any exception is only logged.
	 */
	public static void cancelUpdateProcess() {
		try {
			cancelUpdate = true;

			NotificationManager notifyManager = (NotificationManager) BattleAlert2
					.getInstance().getSystemService(
							Context.NOTIFICATION_SERVICE);
			notifyManager.cancel(NOTIFICATION_ID);
			
			cancelUpdate = true;
				
		} catch (Exception e) {			
			Log.e("debug", e.getMessage());
		}
	}
     

    /**
     * 更新
     */
    public void Update()
    {
    	// The reset comes before the thread starts, so a cancel made before this call does not end
    	// the new loop.
    	cancelUpdate = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        try{
            id_softupdate_progress = R.layout.softupdate_progress;
            id_app_download_notification = R.layout.app_download_notification;
            id_update_progress = R.id.update_progress;
            id_downloadInfoContent = R.id.downloadInfoContent; 
            id_update_notification_progresstext = R.id.update_notification_progresstext;
            id_update_notification_progressbar = R.id.update_notification_progressbar;
        }
        catch (Exception exp){
        	Log.e("debug", "Error:"+ exp.getMessage());
            DeviceHelper.exitApp();
            return;
        }
        
        View v = inflater.inflate(id_softupdate_progress, null);
        mProgress = v.findViewById(id_update_progress);
        DownloadInfo = v.findViewById(id_downloadInfoContent); 
        
        builder.setView(v);
        // This button only dismisses the dialog. The thread and the notification keep going, and
        // mHandler's writes to the hidden views are swallowed.
        builder.setPositiveButton("后台更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        
        // Cancelling both stops the download and exits the app, so the user is not left on an
        // outdated version.
        builder.setNegativeButton("取消更新", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                cancelUpdateProcess();
                DeviceHelper.exitApp();
            }
        });
        
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = mContext.getApplicationInfo().icon;
		long when = System.currentTimeMillis();
		mNotification = new Notification(icon, null, when);
		// Ongoing and no-clear flags keep the user from swiping away the progress entry while the
		// download runs.
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		mNotification.number = 0;
		
		Intent intent = new Intent();
		intent.putExtra("msg", "downloadAPK");
		// Tapping the notification starts MyIntentService with msg=downloadAPK.
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent that has the same request code.
		intent.setClassName(mContext, MyIntentService.class.getName());
		
		//点击该通知后启动的Service
		PendingIntent contentIntent = PendingIntent.getService(mContext,
				NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		mNotification.contentIntent = contentIntent;
		
		mRemoteViews = new RemoteViews(mContext.getPackageName(), id_app_download_notification);
		// The bar starts at 1 of 100, so the entry never shows as empty.
		mRemoteViews.setTextViewText(id_update_notification_progresstext, "更新进度: 1%");
		mRemoteViews.setProgressBar(id_update_notification_progressbar, 100, 1, false);
		mNotification.contentView = mRemoteViews;
		
		// The thread is started only after the dialog and notification exist, because it dismisses
		// and cancels them.
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		
        
        // 启动新线程下载软件
        new downloadApkThread().start();
    }
    
    /**
     * A no-argument Handler binds to the looper of the thread that creates this object. Update
     * shows a dialog, so that is the UI thread, and the views are then touched only there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
    	
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // 正在下载
            case DOWNLOAD:
                /* 设置进度条位置 */
            	if (cancelUpdate == false) {
            		
            		//通知栏
                    try {
                    	// Updates are skipped after a cancel, so a late message cannot post the
                    	// notification again after cancelUpdateProcess removed it.
                    	if (mRemoteViews != null) {
        					mRemoteViews.setTextViewText(id_update_notification_progresstext, "更新进度: " + progress + "%");
        					mRemoteViews.setProgressBar(id_update_notification_progressbar, 100, progress, false);
        					mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                    	}
                    } 
                    catch (Exception exp3) {
                    }
                    
                    //progressbar
                    try {
                    	// Each view update has its own try block, so a failure in one does not
                    	// block the other.
                    	mProgress.setProgress(progress);
                    	DownloadInfo.setText(infoStr);
                    } catch (Exception exp2) {
                    }
                    
            	}
                break;
            default:
                break;
            }
        };
    };

    /**
     * 下载文件线程
     * 
     */
    private class downloadApkThread extends Thread
    {
        
        public void run()
        {
        	// Counts retries after retryable network errors. There are at most three retries
        	// before the browser fallback.
        	int nErrorCount = 0;
        	// Each pass is one download attempt. Every path ends in return except a retryable
        	// error without a cancel, which continues.
        	while(true) {
        		
	        	Log.d("debug", "try.Download.Thread");
	        	InputStream is = null;
	        	FileOutputStream fos = null;
	        	HttpURLConnection conn = null;
	        	
	            try
	            {
	                // 判断SD卡是否存在
	                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	                {
	                    URL downloadUrl = new URL(url);
	                    conn = (HttpURLConnection)downloadUrl.openConnection();
	                    
	                    if (conn == null) {
	                    	//cancel
	                    	mNotificationManager.cancel(NOTIFICATION_ID);
	                    	//转到浏览器，打开网页
		    				DeviceHelper.openUrl(url);
	                    }
	                    else {
	                    	
		                    // 允许重定向
		                    HttpURLConnection.setFollowRedirects(true);
		                    // A stalled read throws after 60 seconds, and the catch below handles
		                    // it.
		                    conn.setReadTimeout(60 * 1000);
		                    conn.setRequestMethod("GET");
		                    conn.setDoInput(true);
		                    conn.setInstanceFollowRedirects(true);
		                    conn.connect();
		                    
		                    int length = conn.getContentLength();
		                    // A 200 status and a known positive length are both required, because
		                    // length is the denominator of the percentage. An unknown length (-1)
		                    // leads to the browser fallback.
		                    if(conn.getResponseCode() == HttpURLConnection.HTTP_OK && length > 0) {
		                    	
			                    is = conn.getInputStream();
			                    File dirForSave = new File(Environment.getExternalStorageDirectory(), "download");
			                    if (!dirForSave.exists())
			                    {
			                        dirForSave.mkdir();
			                    }
			                    
			                    // The fixed name is reused on every download, and FileOutputStream
			                    // truncates whatever is there.
			                    File apkFile = new File(dirForSave, "BattleAlert.apk");
			                    if (apkFile.exists()) {
			                    	apkFile.deleteOnExit();
			                    }
			                    
			                    fos = new FileOutputStream(apkFile);
			                    int count = 0;
			                    byte[] buf = new byte[1024 * 4];
			                    
			                    int nPreProgress = 0;
			                    
			                    // 写入到文件中
			                    while (!cancelUpdate)
			                    {
			                        // read returns -1 at end of stream, and the check below treats
			                        // that as completion.
			                        int numread = is.read(buf);
			                        count += numread;
			                        
			                        // On completion the streams are closed and the dialog is
			                        // dismissed. Then the install notification is posted with the
			                        // file path, the progress entry is removed and the app exits.
			                        if (numread <= 0) { 
			                        	// 下载完成
			                        	fos.close();
			                            is.close();
			                        	
			                        	Log.d("debug", "Download.finish");
			                        	mDownloadDialog.dismiss();
			                        	
			                        	// 通知安装apk
			                            NotifyManager.sendNotify(BattleAlert2.getInstance(), 1, "install", "apk", apkFile.toString(), 1);
			                        	
			                            conn.disconnect();			                            
		                	
			                            mNotificationManager.cancel(NOTIFICATION_ID);
			                            
		                            	DeviceHelper.exitApp();
			                            return;
			                        }
			                        // 写入文件
			                        if (!cancelUpdate) {
			                        	fos.write(buf, 0, numread);
			                        	// Float division keeps small fractions. For example,
			                        	// 524288 bytes read of 2097152 gives 25, where integer
			                        	// division would give 0 until the end.
			                        	progress = (int)(((float)count / length) * 100);
			                        	// 获取总的文件长度，得到当前Mb与总体Mb
			                        	double lengthMB = length / Math.pow(2, 20);
			                        	double countMB = count / Math.pow(2, 20);
			                        	String lengthMBstr = String.format(Locale.ENGLISH, "%.2f ", lengthMB);
			                        	String countMBstr = String.format(Locale.ENGLISH, "%.2f ", countMB);
			                        	infoStr=progress+"%, "+countMBstr+"MB / "+lengthMBstr+"MB";
			                        	// 更新进度
			                        	if (!cancelUpdate && progress > nPreProgress) {
			                        		Log.d("debug", infoStr);
			                        		nPreProgress = progress;
			                        		mHandler.sendEmptyMessage(DOWNLOAD);
			                        	}
			                        }
			                        
			                        // On a cancel the loop breaks, the resources are closed and
			                        // the notification is removed. The thread returns without
			                        // exiting the app, and the partial file remains.
			                        if (cancelUpdate) {
			                        	break;
			                        }
			                        
			                    }
			                    fos.close();
			                    is.close();
				                conn.disconnect();
				                
                            	//cancel
                            	mNotificationManager.cancel(NOTIFICATION_ID);
	                            
			                    return;
		                    }
		                    else {
	                            conn.disconnect();
		                    	
		                    	//cancel
		                    	mNotificationManager.cancel(NOTIFICATION_ID);
		                    	
		                    	//转到浏览器，打开网页
			    				DeviceHelper.openUrl(url);
		                    }
	                    	
	                    }
	                }
	                else
	                {
	                	//cancel
	                	mNotificationManager.cancel(NOTIFICATION_ID);
	                	
	                	//转到浏览器，打开网页
	                	DeviceHelper.openUrl(url);	                	
	                }
	            }
	            catch (Exception e)
	            { 
	            	// The cleanup calls share one try block because conn, fos or is may still be
	            	// null, depending on where the failure happened.
	            	try {
	            		conn.disconnect();
                		fos.close();
                        is.close();
	            	} catch (Exception exp) {}
                	
	            	String strMsg = e.getMessage() ;
	            	// A retry needs fewer than three earlier retries and a null message or a
	            	// timeout or DNS text. The third timeout, seen with the count at 2, still
	            	// retries; the fourth goes to the fallback.
	            	if (nErrorCount < 3 && (
	            		strMsg == null ||
	            		(
	            				strMsg.indexOf("Connection timed out") >= 0 ||
	            				strMsg.indexOf("No address associated with hostname") >= 0
            			))
	            	) {
	                	
	                	// When the download was cancelled, no retry is counted. Only the dialog is
	                	// dismissed, and the loop ends at the return below.
	                	if (!cancelUpdate) {
	                		nErrorCount++;
	                	}
	                	else {
	                		Log.d("debug", "DownloadDialog.dismiss");
	                		mDownloadDialog.dismiss();
	                	}
	            	}
	            	else {
	            	
		            	Log.d("debug", "Error:"+ strMsg);
		            	
		            	//cancel
		            	mNotificationManager.cancel(NOTIFICATION_ID);
		            	
	                	//转到浏览器，打开网页
		                DeviceHelper.openUrl(url);
		                return;
	            	}
	            	
	            	// 未取消则重试下载
				    if (!cancelUpdate) continue;
		            	
	            }
	            // Reached after a browser fallback or a cancelled retryable error, and it ends the
	            // thread.
	            return;
        	}
        }
    };
}
