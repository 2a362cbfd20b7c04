/*
 * Downloads an update APK in the background when started with an intent that carries a URL.
 * onStart first checks the network type and, on the 2G/3G types, requires mounted external
 * storage; without it, it shows an overlay dialog and stops. It then derives a file name from the
 * URL's p= parameter, picks the ad cache or web cache folder, and hands URL, path and a
 * notification manager to a PPYUpdateDownloadTask. The isDownloading flag is set only after the
 * task starts, and tells onDestroy whether there is a notification and task to cancel.
 */
package com.jalvedex.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.checkin.ad.AdCacheManager;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.view.OverlayCustomDialog;

import java.io.File;

public class PPYUpdateService extends Service{
	
	public static final String UPDATE_GA_CATEGORY = "client_ggnes_update";
	public static final String UPDATE_GA_ACTION_ALERT_INSTALL = "alert_install";
	public static final String UPDATE_GA_ACTION_CHECK_NETWORK = "check_network_type";
	public static final String UPDATE_GA_ACTION_DOWNLOAD_IN_2G_3G = "download_in_2g_3g";
	private Context context;
	private PPYUpdateNotificationManager nm;
	private PPYUpdateDownloadTask dTask;
	private String urlString,filePath;
	private boolean isDownloading = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent,int startId){
		int netType=0;
		// Any exception from the network or storage probe stops the service before a download is
		// set up.
		try{
			netType = SysUtils.getNetType();
			String sdstatus = Environment.getExternalStorageState(); 
			// 2 and 3 are the 2G and 3G network types
			if(netType == 2 || netType == 3){
				if(!Environment.MEDIA_MOUNTED.equals(sdstatus)){
					OverlayCustomDialog.Builder customBuilderSD = new OverlayCustomDialog.Builder(Papaya.getApplicationContext());
					customBuilderSD.setTitle(Papaya.getString("update_nosdcard_title"));  
					customBuilderSD.setMessage(Papaya.getString("update_nosdcard_message"));
					customBuilderSD.setIcon(Papaya.getDrawable("alert_icon_check"));
					customBuilderSD.setPositiveButton(Papaya.getString("update_nosdcard_button_positive"), new OverlayCustomDialog.OnClickListener() {
						@Override
						public void onClick(OverlayCustomDialog dlg, int button) {
							dlg.hide();
						}
					});
					customBuilderSD.create().show();
					// After the dialog is shown the service stops itself, so nothing is downloaded
					// on 2G/3G without external storage.
					this.stopSelf();
					return;
				}
				// Records that a download went ahead on a 2G/3G connection.
				GATrackWrapper.trackEvent(UPDATE_GA_CATEGORY, UPDATE_GA_ACTION_DOWNLOAD_IN_2G_3G, "yes", 1);
			}
		}catch (Exception e) {
			LogUtils.e("PPYUpdateService check network status or sdcard status error:%s",e.toString());
			stopSelf();
			return ;
		}
		
		// A null intent or empty extras falls to the else branch, which stops the service without
		// downloading.
		Bundle extras = intent != null ? intent.getExtras() : null;
		if(extras!=null&&!extras.isEmpty()){
			try{
				context = this.getApplicationContext();
				urlString = extras.getString("urlstring");
			}catch (Exception e) {
				LogUtils.e("PPYUpdateService get extras:%s",e.toString());
				stopSelf();
				return ;
			}
			
			String filename;
			try{
				int idx = urlString.indexOf("p=");
				if (idx == -1) { 
					filename = "update" + ".apk"; 
				} else { 
					int idx_and = urlString.indexOf('&', idx); 
					if (idx_and == -1) { 
						filename = urlString.substring(idx + 2) + ".apk"; 
					} else { 
						filename = urlString.substring(idx + 2, idx_and) + ".apk"; 
					} 
				} 
			}catch (Exception e) {
				LogUtils.e("PPYUpdateService get update file name:%s",e.toString());
				stopSelf();
				return ;
			}
			
			boolean download_from_ad = extras.getBoolean("download_from_ad");
			try{
				if(download_from_ad)
					filePath = AdCacheManager.getInstance().getCache().getCacheDir().getAbsolutePath()+"/ApkUpdates/";
				else
					filePath = CacheManager.getWebCache().getCacheDir().getAbsolutePath()+"/ApkUpdates/";
				
				File f = new File(filePath);
				f.mkdirs();
				File target = new File(f, filename);
				// Rejects names whose canonical path leaves the ApkUpdates folder, such as a p=
				// value of "../x"; the trailing separator also keeps a sibling folder that shares
				// the same prefix from passing.
				if (!target.getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) {
					LogUtils.e("PPYUpdateService invalid update file name:%s", filename);
					stopSelf();
					return ;
				}
				// filePath already ends with a slash, so appending the name gives the full target
				// path.
				filePath = filePath+filename;
			}catch (Exception e) {
				LogUtils.e("PPYUpdateService get cache dir:%s",e.toString());
				stopSelf();
				return ;
			}
			LogUtils.d("PPYUpdateService filePath:%s",filePath);
			
			nm = new PPYUpdateNotificationManager(context);
			
			// Missing aid or position extras read as 0 and a missing img as null; they go straight
			// to the task.
			int aid = extras.getInt("aid");
			int pos = extras.getInt("position");
			String imgurl = extras.getString("img");
			
			dTask = new PPYUpdateDownloadTask(context, urlString, filePath, nm,download_from_ad,aid,pos,imgurl);
			dTask.execute(100);
			isDownloading = true;
		}else{
			stopSelf();
		}
		
		
	}
	
	@Override
	public void onDestroy(){
		LogUtils.d("PPYUpdateService onStop");
		// nm and dTask are only assigned on the path that sets isDownloading, so the flag guards
		// both calls.
		if(isDownloading){
			nm.cancelNotify();
			dTask.cancelTask();
		}
		super.onDestroy();
	}

}
