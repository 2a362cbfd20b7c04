/*
 * Web view controller for login that works without a session id and allows page reloads.
 */
package com.jalvedex.login;

import android.content.Context;

import com.jalvedex.web.WebViewController;

public class LoginWebViewController extends WebViewController
{
  public LoginWebViewController(Context context, String url)
  {
    super(context, url);
    setRequireSid(false);
  }

  protected void setupViews() {
    setSupportReload(true);
    super.setupViews();
  }
}
