/*
 * Fetches a recorded sound, keeps it in the web cache and plays it, telling an optional
 * DownloadFinishedDelegate whether playback succeeded. startDownload plays the cached file at once
 * when it exists, and otherwise starts a UrlRequest with this object as delegate.
 * connectionFinished then writes the bytes under the same cache key and plays them. Results go
 * only to whichever delegate is set when they arrive, so it has to be set before startDownload.
 */
package com.jalvedex.web;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SoundRecord;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadRecordRequest implements UrlConnection.Delegate {
	
	/**
	 * 回报接口， 用于在成功或者失败时的工作
	 */
	public interface DownloadFinishedDelegate {
		void onFinished();
		void onFailed();
	}
	
	/**
	 * Prefix joined to the host-relative URL to form cache keys.
	 */
	public static final String pre_key = "papaya_record";
	private DownloadFinishedDelegate downloadDelegate = null;
	private UrlRequest r = null;
	
	/**
	 * 设置回报接口
	 * @param delegate
	 */
	public void setDelegate(DownloadFinishedDelegate delegate){
		downloadDelegate = delegate;
	}
	
	/**
	 * 免去回报接口的工作
	 */
	public void cancelDelegate(){
		downloadDelegate = null;
	}

	@Override
	public void connectionFailed(UrlConnection connection, int statusCode) {
		// connect failed
		if (downloadDelegate != null)
			downloadDelegate.onFailed();
		LogUtils.w("downloadconnection Faild! statuscode = %s", statusCode);
	}

	@Override
	public void connectionFinished(UrlConnection connection) {
		FileOutputStream os = null;
		File localFile = null;
		//write to file and play
		String url_whole = connection.getRequest().getUrl().toString();
		try {
			WebCache wc = CacheManager.getWebCache();
			// Strips the host prefix so the key equals the one startDownload built from the
			// relative url; e.g. host plus "/r/1" gives pre_key + "/r/1".
			String key = pre_key + url_whole.substring(PapayaConfig.DEFAULT_WEB_HOST.length());
			localFile = wc.getCacheFile(key);
			os = new FileOutputStream(localFile);
			os.write(connection.getData());
		} catch (IOException ioe) {
			// A write failure triggers a free-space check before logging.
			SysUtils.checkFreeSpace(Papaya.getApplicationContext());
			LogUtils.e(ioe, "download record error!");
		} finally {
			// If the output file could not be opened, os stays null and the delegate hears
			// nothing.
			if (os != null) {
				try {
					os.close();
					if(localFile != null){
						if(downloadDelegate != null){
							//PlayMusic
							int result = SoundRecord.PlayMusic(localFile);
							// A positive result from PlayMusic counts as success; zero or negative
							// reports failure.
							if(result>0)
								downloadDelegate.onFinished();
							else
								downloadDelegate.onFailed();
						}
					}
				} catch (IOException ex){
					LogUtils.e(ex, "save record io error!!");
				}
			}
		}	
	}
	
	/**
	 * DownloadRecordRequest的入口函数
	 * 必须在设置回调后调用
	 * @param url
	 */
	public void startDownload(String url){
		// reuse the cached file if present, otherwise download it
		WebCache wc = CacheManager.getWebCache();
		File localFile;
		String key;
		key = pre_key + url;
		localFile = wc.getCacheFile(key);
		// A missing cache file starts a download from the default host; the outcome then arrives
		// through connectionFinished or connectionFailed.
		if(!localFile.exists()){
			r = new UrlRequest(WebUtils.createURL(PapayaConfig.DEFAULT_WEB_HOST + url),true);
			r.setDelegate(this);
			r.start(true);
		}
		else{//file exist
			if(downloadDelegate!=null){
				int result = SoundRecord.PlayMusic(localFile);
				if(result>0)
					downloadDelegate.onFinished();
				else
					downloadDelegate.onFailed();
			}
		}
	}
}
