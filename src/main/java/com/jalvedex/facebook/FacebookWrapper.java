/*
 * Wraps one shared Facebook client and its AsyncFacebookRunner. initialize builds both and
 * restores any saved session. login either reuses a valid session or shows the authorize dialog,
 * and logout ends the remote session and clears the stored one. initialize must run first: login
 * and the getters return quietly, or yield null or false, while the client is unset. Every public
 * call logs and swallows its own exceptions.
 */
package com.jalvedex.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

public class FacebookWrapper {

  /**
   * Shared by every method and null until initialize runs.
   */
  private static Facebook facebook;
  private static AsyncFacebookRunner runner;

  private FacebookWrapper() {
  }

  public static void initialize(@NonNull Context context) {
    facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    // Restores a session saved by an earlier successful login, so isSessionValid can be true
    // without showing the dialog.
    SessionStore.restore(facebook, context);
    runner = new AsyncFacebookRunner(facebook);
  }

  public static void login(@CheckForNull Activity activity) {
    try {
      if (activity == null || facebook == null) return;

      // A valid session skips authorization and goes straight to the same two steps the dialog's
      // onComplete runs: closing the login screen and starting the app session.
      if (facebook.isSessionValid()) {
        LogUtils.e("Facebook had logined already");
        PPYActivityManager.finishLoginActivity();
        Papaya.getSession().login();
      } else {
        // Asks for no extra permissions. Cancelling is ignored, and both error callbacks lead into
        // the private onError below.
        facebook.authorize(activity, new String[] {}, new Facebook.DialogListener() {
          public void onComplete(Bundle values) {
            // Saving here lets initialize restore this session on the next start.
            SessionStore.save(facebook, Papaya.getApplicationContext());
            PPYActivityManager.finishLoginActivity();
            Papaya.getSession().login();
          }
          public void onFacebookError(FacebookError e) { onError("" + e); }
          public void onError(DialogError e) { onError("" + e); }
          public void onCancel() { }
          private void onError(String e) {
            ViewUtils.showToast(Papaya.getString("toast_failed_facebook_connect"),
                Toast.LENGTH_SHORT);
            LogUtils.w("Failed to connect fb: " + e);
          }
        });
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed in FacebookWrapper.login");
    }
  }

  public static void logout() {
    try {
      // Before initialize this throws; the catch logs it, and the local store is still cleared
      // below.
      if (facebook.isSessionValid()) {
        runner.logout(Papaya.getApplicationContext(), new BaseRequestListener(){
          public void onComplete(String response, Object state) {}
        });
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed in fb logout");
    }
    
    // A separate try, so a failed remote logout never stops the local session from being cleared.
    try {
      SessionStore.clear(Papaya.getApplicationContext());
    } catch (Exception e) {
      LogUtils.e(e, "Failed to clear sessionstore");
    }
  }

  public static boolean isSessionValid() {
    boolean ret = false;
    try {
      if (facebook != null) {
        ret = facebook.isSessionValid();
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed in isSessionValid");
    }
    return ret;
  }

  public static @CheckForNull String getAccessToken() {
    String ret = null;
    try {
      if (facebook != null) {
        ret = facebook.getAccessToken();
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed in getAccessToken");
    }
    return ret;
  }

  public static @CheckForNull String getAppId() {
    String ret = null;
    try {
      if (facebook != null) {
        ret = facebook.getAppId();
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed in getAppId");
    }
    return ret;
  }
}
