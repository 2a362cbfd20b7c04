/*
 * Shows a floating check-in banner as a system overlay window in the top-right corner, with a
 * close button that appears once the enter animation ends. show adds the view to the window
 * manager and schedules an exit animation after the given length. A tap starts a check-in on a
 * background thread using stored account data and hands the result to a CheckinUtil handler. Each
 * of its callbacks clears isChecking_in and removes the banner before giving feedback. The end of
 * the exit animation either swaps the banner for a progress overlay while a check-in is pending,
 * or removes the banner. touched, isChecking_in and time are shared between the touch path, the
 * timers and the handler.
 */
package com.jalvedex.checkin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class CheckinBanner extends FrameLayout {
  private Animation enterAnim, exitAnim;
  /**
   * Stamped by each show; the delayed exit runnable checks it so a timer left over from an earlier
   * show cannot end a newer one early. Example: show(3000) at t=0 and again at t=2000 leaves the
   * first timer at t=3000 seeing only 1000 ms and doing nothing.
   */
  private long time = System.currentTimeMillis();
  private boolean touched = false;
  /**
   * Set on tap and cleared by every handler callback; read when the exit animation ends to pick
   * progress overlay or removal.
   */
  private boolean isChecking_in = false;
  private Context context;
  private ProgressDialog pd;
  /**
   * Every callback removes the banner at once with hide(false), not posted, before showing a toast
   * or dialog.
   */
  private CheckinUtil.CheckinHandler handler = new CheckinUtil.CheckinHandler(getContext()) {

    @Override
    protected void dismissProgressDialog() {
      isChecking_in = false;
      hide(false);
      dismissProgressBar();
    }

    @Override
    protected void login(String appname, String checkinURL) {
      isChecking_in = false;
      hide(false);
      displayLoginDialog(appname, checkinURL);
    }

    @Override
    protected void connectionFailed() {
      isChecking_in = false;
      hide(false);
      Toast.makeText(CheckinBanner.this.getContext(), RR.stringID("checkin_connection_fail"), Toast.LENGTH_LONG).show();

    }

    @Override
    protected void checkinFailed() {
      isChecking_in = false;
      hide(false);
      Toast.makeText(CheckinBanner.this.getContext(), RR.stringID("checkin_fail"), Toast.LENGTH_LONG).show();

    }

    @Override
    protected void noConnection() {
      isChecking_in = false;
      hide(false);
      Toast.makeText(CheckinBanner.this.getContext(), RR.stringID("checkin_noconnection"), Toast.LENGTH_LONG).show();

    }

    @Override
    protected void errorResponse(int code, String msg) {
      isChecking_in = false;
      hide(false);
      Toast.makeText(CheckinBanner.this.getContext(), LangUtils.format(CheckinBanner.this.getContext().getString(RR.stringID("checkin_connection_error")), code, msg), Toast.LENGTH_LONG).show();

    }

  };

  public CheckinBanner(Context context) {
    super(context);
    this.context = context;
    initViews();
    initAnims();
    pd = new ProgressDialog(context);
  }

  void initAnims() {
    // fillAfter keeps the banner at the animation's end position after it finishes.
    enterAnim = AnimationUtils.loadAnimation(getContext(), getResources().getIdentifier("ppy_checkinbanner_anim1", "anim", getContext().getPackageName()));
    enterAnim.setFillAfter(true);
    enterAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        // The close button becomes usable only once the banner has fully entered.
        closeImage.setVisibility(View.VISIBLE);
      }
    });
    exitAnim = AnimationUtils.loadAnimation(getContext(), getResources().getIdentifier("ppy_checkinbanner_anim2", "anim", getContext().getPackageName()));
    exitAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        closeImage.setVisibility(View.INVISIBLE);
      }
      @Override
      public void onAnimationRepeat(Animation animation) {

      }
      @Override
      public void onAnimationEnd(Animation animation) {
        if (isChecking_in)
          displayProgressBar();
        else
          hide();

      }

    });
  }

  private ImageView background_img, closeImage;
  private Drawable background_drawable, background_drawable_clicked ;

  void initViews() {
    // RR must be set up before the drawable and string ids below are looked up.
    RR.setup();
    background_img = new ImageView(getContext());
    background_drawable = getContext().getResources().getDrawable(RR.drawableID("checkin_banner"));
    background_drawable_clicked = getContext().getResources().getDrawable(RR.drawableID("checkin_banner_click"));
    background_img.setImageDrawable(background_drawable);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    addView(background_img, lp);
    background_img.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean r = true;
        // A press darkens the image with a translucent gray filter; release clears it and may
        // start the check-in.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          background_img.setColorFilter(Color.argb(50, 12, 12, 12), PorterDuff.Mode.SRC_ATOP);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
          background_img.clearColorFilter();
          // touched allows one check-in per attach; onDetachedFromWindow resets it.
          if (!touched) {
            PPYCheckinEventDB.getDBInstance().bannerClicked(CheckinUtil.getCurrentPackage() );
            touched = true;
            closeImage.setVisibility(View.GONE);
            GATrackWrapper.trackEvent("client_checkin2_banner", "click_checkin_v2", CheckinUtil.getCurrentPackage() , 1);
            background_img.setImageDrawable(background_drawable_clicked);
            isChecking_in = true;
            // The exit animation is posted to the view's queue rather than started inside the
            // touch callback.
            post(new Runnable() {
              @Override
              public void run() {
                background_img.startAnimation(exitAnim);
              }
            });
            // Stored account data is read and the request is sent off the UI thread.
            new Thread(new Runnable() {

              @Override
              public void run() {
                String url = LangUtils.format("static_cg_game?package=%s&prev_package=%s", CheckinUtil.getCurrentPackage(), CheckinUtil.getPrevPackage());
                String user = null;
                byte[] pass = null;
                try {
                  // The first store holds user at index 0 and password bytes at 1; the fallback
                  // store holds them at 1 and 2. Any exception is swallowed, leaving user null and
                  // taking the no-account branch.
                  Object data = IOUtils.loadPotpStorage("papayaaccount1");
                  if (data != null) {
                    user = (String) LangUtils.sget((List<?>) data, 0);
                    pass = (byte[]) LangUtils.sget((List<?>) data, 1);
                  }
                  else {
                    data = IOUtils.loadPotpStorage("papayaregister");
                    if (data != null) {
                      user = (String) LangUtils.sget((List<?>) data, 1);
                      pass = (byte[]) LangUtils.sget((List<?>) data, 2);
                    }
                  }

                } catch (Exception e) {
                }

                if (!LangUtils.isEmpty(user)) {
                  try {
                    sendCheckinRequest(user, new String(pass, "UTF-8"), CheckinUtil.getCurrentPackage(), url);
                  } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                  }
                }
                else {
                  // With no stored user, the progress overlay is dismissed and message 3 is sent
                  // to the handler carrying the app name in its bundle and the check-in URL as
                  // obj.
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      dismissProgressBar();
                    }
                  });
                  Message msg = handler.obtainMessage(3);
                  Bundle bundle = new Bundle();
                  bundle.putString("appname", CheckinUtil.resolveAppName(getContext(), CheckinUtil.getCurrentPackage()));
                  msg.setData(bundle);

                  msg.obj = url;
                  handler.sendMessage(msg);
                }
              }
            }).start();
          }
        }
        else
          r = false;
        return r;
      }
    });


    closeImage = new ImageView(getContext());
    closeImage.setImageResource(RR.drawableID("checkin_banner_close"));
    FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    lp1.gravity = Gravity.TOP | Gravity.RIGHT;
    addView(closeImage, lp1);
    // Removes the banner at once, records the close, then shows a non-cancelable CheckinDialog of
    // kind 2 with the confirm-close title and the same check-in URL.
    closeImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hide(false);
        PPYCheckinEventDB.getDBInstance().bannerClosed(CheckinUtil.getCurrentPackage());
        GATrackWrapper.trackEvent("client_checkin2_banner", "click_close_v2", CheckinUtil.getCurrentPackage() , 1);
        CheckinDialog exit_dialog = new CheckinDialog(getContext(), 2);
        exit_dialog.setTitle(RR.stringID("checkin_confirmclose"));
        exit_dialog.setCheckinURL(LangUtils.format("static_cg_game?package=%s&prev_package=%s", CheckinUtil.getCurrentPackage(), CheckinUtil.getPrevPackage()));
        exit_dialog.setCancelable(false);
        exit_dialog.show();
      }
    });
    // Hidden until the enter animation ends, as set in initAnims.
    closeImage.setVisibility(INVISIBLE);
  }

  private WindowManager wm;

  /**
   * length is in milliseconds. An already-attached banner is removed first so it can be re-added,
   * which fires onAttachedToWindow again and replays the enter animation. TYPE_SYSTEM_ALERT needs
   * the system alert window permission.
   */
  public void show(final long length) {
    setVisibility(View.VISIBLE);
    if (getParent() != null) { // if already visible, hide first
      hide(false);
    }
    if (context != null) {
      if (wm == null)
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      final WindowManager.LayoutParams param =  getWmParams();
      time = System.currentTimeMillis();
      param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
      wm.addView(this, param);
      postDelayed(new Runnable() {
        @Override
        public void run() {
          long curtime = System.currentTimeMillis();
          if ( (curtime - time) >= length) {
            background_img.startAnimation(exitAnim);
          }
        }
      }, length);
    }
  }

  /**
   * Restores the untouched look so the next show starts fresh, and resets touched to allow another
   * tap.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    touched = false;
    background_img.clearColorFilter();
    background_img.setImageDrawable(background_drawable);
    background_img.clearAnimation();
    closeImage.setVisibility(View.INVISIBLE);
    closeImage.setClickable(true);
  }

  /**
   * Without posting, the banner is removed at once. The posted runnable checks getParent again
   * since the banner may already be gone when it runs. wm is fetched lazily because a hide can
   * come before any show.
   */
  private void hide(boolean post) {
    // Only a banner on screen posts its removal: a post on a detached view would wait for its
    // next attach and take the next banner away.
    if (post && getParent() != null) {
      post(new Runnable() {
        @Override
        public void run() {
          if (wm == null)
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
          if (getParent() != null) {
            wm.removeView(CheckinBanner.this);
          }
        }
      });
    }
    else {
      if (wm == null)
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      if (getParent() != null) {
        wm.removeView(this);
      }
    }
  }

  public void hide() {
    hide(true);
  }

  /**
   * Each attach is logged as a display; the enter animation is posted so it starts after the view
   * is in the window.
   */
  @Override
  protected void onAttachedToWindow() {
    GATrackWrapper.trackEvent("client_checkin2_banner", "display_v2", CheckinUtil.getCurrentPackage() , 1);
    PPYCheckinEventDB.getDBInstance().bannerShown(CheckinUtil.getCurrentPackage());
    super.onAttachedToWindow();
    post(new Runnable() {
      @Override
      public void run() {
        background_img.startAnimation(enterAnim);
      }
    });
  }

  /**
   * Top-right with margins of 2% and 5% of the screen; NOT_TOUCH_MODAL lets touches outside the
   * banner reach the app beneath, and NOT_FOCUSABLE keeps key input with that app.
   */
  WindowManager.LayoutParams getWmParams() {
    final WindowManager.LayoutParams param = new WindowManager.LayoutParams();
    param.height = WindowManager.LayoutParams.WRAP_CONTENT;
    param.width = WindowManager.LayoutParams.WRAP_CONTENT;
    param.horizontalMargin = 0.02f;
    param.verticalMargin = 0.05f;
    param.gravity = Gravity.RIGHT | Gravity.TOP;
    param.format = PixelFormat.TRANSLUCENT;
    param.windowAnimations = getAnim();
    param.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
    return param;
  }

  private int getAnim() {
    return android.R.anim.fade_out;
  }

  /**
   * The banner is removed synchronously before the progress overlay is added in its place.
   */
  private void displayProgressBar() {
    hide(false);
    pd.show();
  }

  private void dismissProgressBar() {
    pd.hide();
  }

  private void displayLoginDialog(String appname, String checkinURL) {
    CheckinDialog cd = new CheckinDialog(getContext(), 0, appname);
    cd.setCheckinURL(checkinURL);
    cd.show();
  }

  private void sendCheckinRequest(String user, String pwd, String appkey, String checkinURL) {
    CheckinUtil.sendCheckinRequest(user, pwd, appkey, checkinURL, context, handler);
  }

  /**
   * A separate overlay view, not the platform ProgressDialog: an animated image in its own window,
   * 6% from the right so it sits inside the banner's area.
   */
  protected static class ProgressDialog extends FrameLayout {
    private ImageView iv;
    Animation anim;
    WindowManager wm;
    Context context;
    AnimationDrawable ad;

    ProgressDialog(Context context) {
      super(context);
      this.context = context;
      initViews();
    }

    void initViews() {
      iv = new ImageView(context);
      iv.setImageResource(RR.drawableID("checkin_progress"));
      addView(iv, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

      anim = AnimationUtils.loadAnimation(context, getResources().getIdentifier("ppy_checkin_progress_anim", "anim", getContext().getPackageName()));
    }

    public void  show() {
      LogUtils.i("progress dialog showing!");
      if (context != null) {
        if (wm == null) {
          wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        // An attached instance is removed first so addView is never called on a view that is
        // already in a window.
        if (getParent() != null)
          wm.removeView(this);
        final WindowManager.LayoutParams param =  getWmParams();
        param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wm.addView(this, param);
      }
    }

    WindowManager.LayoutParams getWmParams() {
      final WindowManager.LayoutParams param = new WindowManager.LayoutParams();
      param.height = WindowManager.LayoutParams.WRAP_CONTENT;
      param.width = WindowManager.LayoutParams.WRAP_CONTENT;
      param.horizontalMargin = 0.06f;
      param.verticalMargin = 0.05f;
      param.gravity = Gravity.RIGHT | Gravity.TOP;
      param.format = PixelFormat.TRANSLUCENT;

      // NOT_TOUCHABLE lets every touch pass through the progress overlay to what lies beneath.
      param.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
          | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
          | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
      return param;
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      post(new Runnable() {
        @Override
        public void run() {
          iv.startAnimation(anim);
        }
      });
    }

    @Override
    protected void onDetachedFromWindow() {

      // Clearing the animation is posted rather than done at once.
      post(new Runnable() {
        @Override
        public void run() {
          iv.clearAnimation();
        }
      });
    }
    /**
     * Removes the overlay only if attached, so calls from handler callbacks when nothing is shown
     * do nothing.
     */
    public void hide() {
      if (wm == null) {
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      }
      if (getParent() != null)
        wm.removeView(this);
    }
  }

}
