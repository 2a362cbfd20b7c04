/*
 * Wraps a UrlRequest like its parent but sends nothing over HTTP itself: sendRequest passes the
 * URL string to Papaya.papaya.send with 400 and null, and cancel does nothing.
 */
package com.jalvedex.web;

import com.jalvedex.Papaya;

public class UrlPotpConnection extends UrlConnection {
  ////////////////////////////////////////////////////////////////////////////
  /**
   * UrlPotpConnection 构造方法
   */
  public UrlPotpConnection(UrlRequest request) {
    super(request);
  }
  
  /**
   * UrlPotpConnection 构造方法
   */
  public UrlPotpConnection(UrlRequest request, Delegate delegate) {
    super(request, delegate);
  }
  
  public void sendRequest() {
    Papaya.papaya.send(400, getRequest().getUrl().toString(), null);
  }
  
  @Override
  public void cancel() {
  }
}
