/*
 * Singleton that downloads a record from a URL one at a time and tells a web view controller
 * through JavaScript whether it finished or failed.
 */
package com.jalvedex.utils;

import com.jalvedex.web.DownloadRecordRequest;
import com.jalvedex.web.WebViewController;

import java.lang.ref.WeakReference;

public class StartMusicWeb
  implements DownloadRecordRequest.DownloadFinishedDelegate
{

  private static StartMusicWeb instance = null;
  /**
   * Weak, so holding the controller here does not keep it alive; getDelegate returns null once it
   * is collected.
   */
  private WeakReference<WebViewController> wv = null;
  private DownloadRecordRequest request = null;
  private boolean isDownloading = false;

  private StartMusicWeb()
  {
    this.request = new DownloadRecordRequest();
  }

  public void onFinished()
  {
    // Both callbacks detach the delegate and clear isDownloading so a later startMusic can start
    // again.
    this.request.cancelDelegate();
    this.isDownloading = false;
    WebViewController delegate = getDelegate();
    if (delegate != null)
      delegate.callJS("startPlay()");
  }

  public void onFailed()
  {
    WebViewController delegate = getDelegate();
    if (delegate != null)
      delegate.callJS("downloadRecordFailed()");
    this.isDownloading = false;
    this.request.cancelDelegate();
  }

  public WebViewController getDelegate()
  {
    if (this.wv != null)
      return (WebViewController)this.wv.get();
    return null;
  }

  public void startMusic(String url, WebViewController wvController)
  {
    // Calls made while a download is running are ignored, including their new controller.
    if (!this.isDownloading)
    {
      this.isDownloading = true;
      this.wv = new WeakReference<WebViewController>(wvController);
      this.request.setDelegate(this);
      this.request.startDownload(url);
    }
  }

  public static StartMusicWeb getInstance()
  {
    if (instance == null)
      instance = new StartMusicWeb();
    return instance;
  }
}
