/*
 * Shows a dialog as a system-alert overlay window, and the constructor's type picks one of three
 * flows. TYPE_LOGIN explains the reward with inline seed images and can open registration in
 * CheckinWebActivity. TYPE_CHECKIN_CLOSE lets the user check in or close the banner temporarily or
 * permanently, and saves that choice to both the content provider and shared preferences. A result
 * set through setResult is rendered as HTML in a web view. The check-in button reads stored
 * credentials on a background thread and reports through a CheckinHandler, whose callbacks hide
 * the progress dialog, show toasts or open a new login dialog.
 */
package com.jalvedex.checkin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.DynamicTextView;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.web.CheckinWebActivity;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.PapayaWebContentProvider;
import com.jalvedex.web.WebViewController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

public class CheckinDialog extends OverlayCustomDialog {
	/**
	 * Accepted type codes; the field starts at TYPE_UNKNOWN and keeps that value when the
	 * constructor gets any other code.
	 */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_LOGIN = 0;
	public static final int TYPE_CHECKIN = 1;
	public static final int TYPE_CHECKIN_CLOSE = 2;
	/**
	 * Passed to CheckinWebActivity as active_tab_url and to the check-in request; it stays null
	 * until setCheckinURL is called.
	 */
	private String checkinURL = null;
	private String appName = null;
	/**
	 * When non-null, onAttachedToWindow logs the result popup instead of the type-based display
	 * events.
	 */
	private CheckinResult result = null;
	private int type = -1;
	/**
	 * Disable-temp setting read for TYPE_CHECKIN_CLOSE; "0" selects the temporary-close buttons
	 * and any other value selects the permanent-close buttons.
	 */
	private String pref = null;
	private Context context;
	/**
	 * handler and pd are created only for TYPE_CHECKIN and TYPE_CHECKIN_CLOSE and stay null for
	 * the other types.
	 */
	private CheckinUtil.CheckinHandler handler;
	private CheckinBanner.ProgressDialog pd;

	/**
	 * Passes no app name, so a login prompt shows the message without formatting an app name into
	 * it.
	 */
	public CheckinDialog(Context context, int type) {
		this(context, type, null);
	}

	public CheckinDialog(Context context, int type, String appName) {
		super(context);
		RR.setup();
		ViewUtils.initialize();
		this.context = context;
		if (type == TYPE_LOGIN || type == TYPE_CHECKIN || type == TYPE_CHECKIN_CLOSE)
			this.type = type;
		this.context = context;
		// Check if it is for register
		if ((type != TYPE_CHECKIN) && (type != TYPE_CHECKIN_CLOSE)) {
			if (this.type == TYPE_LOGIN) {
				setTitle(RR.stringID("checkin_needlogin"));
				String msg;
				if (appName != null) {
					this.appName = appName;
					msg = LangUtils.format(
							getResources().getString(RR.stringID("checkin_needlogin_prompt")), appName);
				} else
					msg = getResources().getString(RR.stringID("checkin_needlogin_prompt"));
				// The "[about]" placeholder is replaced by the localized about text, and that text
				// is located again below so a link span can be attached to it.
				String aboutText = getResources().getString(RR.stringID("checkin_about"));
				msg = msg.replace("[about]", aboutText);
				SpannableString ss = new SpannableString(msg);
				int start = -1;
				// Each pass searches from one past the previous match, so every "[seed]" token
				// gets its own ImageSpan over its six characters. For example, in "a[seed]b[seed]"
				// the spans start at 1 and 8.
				while (msg.substring(start + 1).contains("[seed]")) {
					start = msg.indexOf("[seed]", start + 1);
					ImageSpan seedSpan = new ImageSpan(getContext(), RR.drawableID("checkin_seed"));
					ss.setSpan(seedSpan, start, start + 6, ImageSpan.ALIGN_BASELINE);
				}
				start = -1;
				// Same scan for the about text. Each occurrence gets a URLSpan whose click shows a
				// toast and then falls back to the default URL handling.
				while (msg.substring(start + 1).contains(aboutText)) {
					start = msg.indexOf(aboutText, start + 1);
					URLSpan urlspan = new URLSpan("test") {
						@Override
						public void onClick(android.view.View widget) {
							Toast.makeText(getContext(), "not implemented yet",
									Toast.LENGTH_LONG).show();
							try {
								// URLSpan.onClick starts a view intent for the span's URL;
								// catching ActivityNotFoundException keeps the click from crashing
								// when no activity handles it.
								super.onClick(widget);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					};
					ss.setSpan(urlspan, start, start + aboutText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
				setMessage(ss);
				// Logs click_back and closes the prompt without registering.
				setPositiveButton(getContext().getString(RR.stringID("checkin_giveupseed")),
						new OnClickListener() {
							@Override
							public void onClick(OverlayCustomDialog dlg, int button) {
								GATrackWrapper.trackEvent("client_checkin2_regwindow", "click_back",
										CheckinUtil.getCurrentPackage(), 1);
								hide();
							}
						});
				// Logs click_reg and opens the web activity on the game tab with the check-in URL
				// and current package, in a separate task kept out of recents.
				setNegativeButton(context.getString(RR.stringID("checkin_reg")),
						new OnClickListener() {
							@Override
							public void onClick(OverlayCustomDialog dlg, int button) {
								GATrackWrapper.trackEvent("client_checkin2_regwindow", "click_reg",
										CheckinUtil.getCurrentPackage(), 1);
								getContext().startActivity(
										new Intent(Papaya.getApplicationContext(), CheckinWebActivity.class)
												.putExtra("active_tab", "game")
												.putExtra("active_tab_url", checkinURL)
												.putExtra("package", CheckinUtil.getCurrentPackage())
												.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
														| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
								hide();
							}
						});
				// Not cancelable, so only the two buttons close the login prompt.
				this.setCancelable(false);
			}
		} else {
			pd = new CheckinBanner.ProgressDialog(context);
			// Callbacks for the check-in flow in CheckinUtil. login opens a fresh TYPE_LOGIN
			// dialog that carries the app name and URL it receives. The other callbacks report
			// failures as long toasts, and errorResponse formats in the code and message.
			handler = new CheckinUtil.CheckinHandler(context) {
				@Override
				protected void dismissProgressDialog() {
					if (pd != null)
						pd.hide();
				}

				@Override
				protected void login(String appName, String url) {
					CheckinDialog cd = new CheckinDialog(CheckinDialog.this.getContext(), TYPE_LOGIN, appName);
					cd.setCheckinURL(url);
					cd.show();
				}

				@Override
				protected void connectionFailed() {
					Toast.makeText(
							CheckinDialog.this.getContext(),
							CheckinDialog.this.getResources().getString(
									RR.stringID("checkin_connection_fail")),
							Toast.LENGTH_LONG).show();
				}

				@Override
				protected void checkinFailed() {
					Toast.makeText(CheckinDialog.this.getContext(),
							CheckinDialog.this.getResources().getString(RR.stringID("checkin_fail")),
							Toast.LENGTH_LONG).show();
				}

				@Override
				protected void noConnection() {
					Toast.makeText(
							CheckinDialog.this.getContext(),
							CheckinDialog.this.getResources().getString(
									RR.stringID("checkin_noconnection")),
							Toast.LENGTH_LONG).show();
				}

				@Override
				protected void errorResponse(int responseCode,
						String responseMsg) {
					Toast.makeText(
							CheckinDialog.this.getContext(),
							LangUtils.format(CheckinDialog.this.getResources().getString(
									RR.stringID("checkin_connection_error")),
									responseCode, responseMsg),
							Toast.LENGTH_LONG).show();
				}
			};
			// The provider value is used first; when the query throws or returns empty, the value
			// comes from the "settings" preferences, with "0" as the default.
			if (this.type == TYPE_CHECKIN_CLOSE) {
			 	try {
					pref = PapayaWebContentProvider.queryProvider("GLOBAL_SETTING_DISABLE_TEMP");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (LangUtils.isEmpty(pref))
					pref = getContext().getApplicationContext()
							.getSharedPreferences("settings",
									Context.MODE_PRIVATE)
							.getString("GLOBAL_SETTING_DISABLE_TEMP", "0");
				
				// This must run after pref is resolved, because the buttons it installs depend on
				// pref.
				intiateViews(pref);
			} else if (this.type == TYPE_CHECKIN) {
				// A TYPE_CHECKIN dialog gets its content later from setResult, so only a minimum
				// height is set here.
				this.setMinimumHeight(ViewUtils.rp(200));
			}
		}
	}

	public void setCheckinURL(String checkinURL) {
		this.checkinURL = checkinURL;
	}

	/**
	 * result must be non-null. Only res 1 counts as success: it shows the HTML content and title
	 * with return and find-more buttons. Any other code shows the fixed failure title and message
	 * with a single return button. Both outcomes leave the dialog cancelable.
	 */
	public void setResult(CheckinResult result) {
		this.result = result;
		switch(result.getRes()) {
		case 1:
			this.setView(buildCustomContent(result));
			this.setTitle(result.getTitle());
			setNegativeButton(getContext().getString(RR.stringID("checkin_returntogame")),
					new OnClickListener() {
						@Override
						public void onClick(OverlayCustomDialog dlg, int button) {
							hide();
							// The event label is "score" when the score is above zero and
							// "noscore" otherwise, and the score itself is the event value.
							GATrackWrapper.trackEvent("client_checkin2_popupwindow",
									"click_returntogame", (CheckinDialog.this.result.getScore()>0) ? "score" : "noscore",
									CheckinDialog.this.result.getScore());
						}
					});
			setPositiveButton(getContext().getString(RR.stringID("checkin_findmore")),
					new OnClickListener() {
						@Override
						public void onClick(OverlayCustomDialog dlg, int button) {
							GATrackWrapper.trackEvent("client_checkin2_popupwindow", "click_findmore",
									(CheckinDialog.this.result.getScore()>0) ? "score" : "noscore",
									CheckinDialog.this.result.getScore());

							// Unlike the login prompt, this passes the result's package name
							// rather than the current package.
							getContext().startActivity(
									new Intent(Papaya.getApplicationContext(), CheckinWebActivity.class)
											.putExtra("active_tab", "game")
											.putExtra("active_tab_url", checkinURL)
											.putExtra("package", CheckinDialog.this.result.getPackageName())
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
													| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
							hide();
						}
					});
			this.setCancelable(true);
			break;
		default:
		    this.setTitle(RR.stringID("checkin_checkinfailed"));
			this.setMessage(RR.stringID("checkin_checkinfail_msg"));
			this.setNegativeButton(getContext().getString(RR.stringID("checkin_returntogame")),
					new OnClickListener() {
						@Override
						public void onClick(OverlayCustomDialog dlg, int button) {
							hide();
						}
					});
			this.setCancelable(true);
			break;
		}
	}

	/**
	 * Replaces the content with buildCustomView, then restyles the stock message view and both
	 * buttons. Weight 1 on each button gives them equal widths in their LinearLayout. It needs the
	 * ids dialog_message, dialog_button_positive and dialog_button_negative to resolve after
	 * setView.
	 */
	private void intiateViews(final String pref) {
		this.setView(buildCustomView(pref));
		final DynamicTextView dtv = (DynamicTextView) findViewById(RR.id("dialog_message"));
		dtv.setTypeface(Typeface.DEFAULT_BOLD);
        dtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.rp(14));
        
		Button b = (Button) findViewById(RR.id("dialog_button_positive"));
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) b.getLayoutParams();
		lp1.weight = 1;
		b.setTextColor(Color.BLACK);
		b.setLayoutParams(lp1);

		b = (Button) findViewById(RR.id("dialog_button_negative"));
		lp1 = (LinearLayout.LayoutParams) b.getLayoutParams();
		lp1.weight = 1;
		b.setTextColor(Color.BLACK);
		b.setLayoutParams(lp1);

		// Read once here, so the close handlers record the package that was current when the view
		// was built.
		final String pkg = CheckinUtil.getCurrentPackage();
		// When pref is not "0", the buttons are close-forever, which marks the banner permanently
		// closed and saves 1 and 2, and quit, which saves 0 and 0. When pref is "0", the buttons
		// are close, which marks it temporarily closed and saves 1 and 1 with a date, and quit,
		// which saves nothing.
		if (!"0".equals(pref)) {
			setPositiveButton(getContext().getString(RR.stringID("checkin_nevercheckin")),
					getResources().getDrawable(RR.drawableID("checkin_btn_grey")),
					new OnClickListener() {
						@Override
						public void onClick(OverlayCustomDialog dlg, int button) {
							GATrackWrapper.trackEvent("client_checkin2_closewindow", "click_closeforever", "No2", 1);
							PPYCheckinEventDB.getDBInstance().bannerClosedPermanent(pkg);
							hide();
							saveDisableSettings(1, 2, false);
						}
					});
			setNegativeButton(getContext().getString(RR.stringID("checkin_quit")),
					getResources().getDrawable(RR.drawableID("checkin_btn_grey")),
					new OnClickListener() {
						@Override
						public void onClick(OverlayCustomDialog dlg, int button) {
							hide();
							saveDisableSettings(0, 0, false);
						}
					});
		} else {
			setPositiveButton(getContext().getString(RR.stringID("checkin_dontcheckin")),
					getResources().getDrawable(RR.drawableID("checkin_btn_grey")),
					new OnClickListener() {
						@Override
						public void onClick(OverlayCustomDialog dlg, int button) {
							PPYCheckinEventDB.getDBInstance().bannerClosedTemporary(pkg);
							GATrackWrapper.trackEvent("client_checkin2_closewindow", "click_close_v2", "No1", 1);
							hide();
							saveDisableSettings(1, 1, true);
						}
					});
			setNegativeButton(getContext().getString(RR.stringID("checkin_quit")),
					getResources().getDrawable(RR.drawableID("checkin_btn_grey")),
					new OnClickListener() {
						@Override
						public void onClick(OverlayCustomDialog dlg, int button) {
							hide();
						}
					});			
		}		
	}

	/**
	 * Builds a RelativeLayout with a horizontal row at the top and a banner image below it. The
	 * row splits a weight sum of 100 into 65 for the description and 35 for the check-in image
	 * button. The row gets an id so the image's BELOW rule can refer to it.
	 */
	private View buildCustomView(final String pref) {
		RelativeLayout rl = new RelativeLayout(getContext());
		
		LinearLayout layout = new LinearLayout(context);
		layout.setWeightSum(100);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setId("checkin".hashCode());
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView iv = new ImageView(getContext());
		iv.setBackgroundResource(RR.drawableID("checkin_banner_click"));
		rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rllp.addRule(RelativeLayout.BELOW, layout.getId());
		rl.addView(iv, rllp);
		rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		rl.addView(layout, rllp);
		TextView textView = new TextView(getContext());
		textView.setGravity(Gravity.CENTER_VERTICAL);
		String description = getContext().getString(RR.stringID("checkin_description"));
		textView.setText(description);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.rp(16));
		textView.setTextColor(Color.BLACK);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.weight = 65;
		layout.addView(textView, llp);
		ImageView button = new ImageView(getContext());
		button.setImageResource(RR.drawableID("checkin_btn"));
		llp = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.weight = 35;
		layout.addView(button, llp);

		// Tints the image while it is pressed and clears the tint on release. Returning false lets
		// the click listener still fire.
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					((ImageView) v).setColorFilter(Color.argb(50, 12, 12, 12),
							PorterDuff.Mode.SRC_ATOP);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					((ImageView) v).clearColorFilter();
				return false;
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the dialog at once rather than posting, then shows the progress dialog
				// before the background work starts.
				setSelected(true);
				hide(false);
				pd.show();
				GATrackWrapper.trackEvent("client_checkin2_closewindow", "click_checkin_v2", "0".equals(pref) ? "No1" : "No2", 1);
				// Credentials are read off the UI thread. It tries "papayaaccount1" first, with
				// the phone at index 0 and the password bytes at 1. Otherwise it tries
				// "papayaregister", with those at 1 and 2. A load failure leaves phone null.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String phone = null;
						byte[] pass = null;
						try {
							List account = (List) IOUtils.loadPotpStorage("papayaaccount1");
							if (account != null) {
								phone = (String) LangUtils.sget(account, 0);
								pass = (byte[]) LangUtils.sget(account, 1);
							} else {
								List register = (List) IOUtils.loadPotpStorage("papayaregister");
								if (register != null) {
									phone = (String) LangUtils.sget(register, 1);
									pass = (byte[]) LangUtils.sget(register, 2);
								}
							}
						} catch (Exception ignore) {
							// no stored account; the login dialog is shown below
						}
						// With no phone, it sends message code 1 and then code 3, which carries
						// the app name under "appname" and the check-in URL as obj; CheckinHandler
						// interprets both codes.
						if (LangUtils.isEmpty(phone)) {
							handler.sendEmptyMessage(1);
							Message msg = handler.obtainMessage(3);
							Bundle bundle = new Bundle();
							bundle.putString("appname", CheckinUtil.resolveAppName(getContext(), CheckinUtil.getCurrentPackage()));
							msg.setData(bundle);
							msg.obj = checkinURL;
							handler.sendMessage(msg);
						} else {
							try {
								// Otherwise it sends the request with the password decoded as
								// UTF-8, and the handler receives the outcome.
								CheckinUtil.sendCheckinRequest(phone, new String(pass, "UTF-8"), CheckinUtil
										.getCurrentPackage(), checkinURL, context, 
										handler);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		});

		return rl;
	}

	/**
	 * Wraps a transparent web view in a ScrollView with vertical margins. The HTML is URL-encoded
	 * because loadData takes percent-encoded data. "+" is replaced since URLEncoder writes spaces
	 * as "+", so "a b" becomes "a%20b".
	 */
	protected View buildCustomContent(CheckinResult result) {
		ScrollView layout = new ScrollView(getContext());
		PPYWebView webView = new PPYWebView(context);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setMinimumHeight(ViewUtils.rp(60));		
		webView.setDelegate(new WebViewController(getContext(), ""));
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		flp.setMargins(0, ViewUtils.rp(10), 0, ViewUtils.rp(10));
		layout.addView(webView, flp);
		try {
			webView.loadData(URLEncoder.encode(result.getHtml(), "utf-8").replace("+", "%20"),
							"text/html;charset=UTF-8", "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return layout;
	}
	@Override
	protected int getPreferredVisibility() {
		return View.VISIBLE;
	}

	@Override
	protected void onAttachedToWindow() {
		setVisibility(getPreferredVisibility());
		// Build.VERSION.SDK is a string, so it is parsed first. Below 14, the window params are
		// reapplied after the view is attached.
		if (Integer.valueOf(Build.VERSION.SDK) < 14)
			wm.updateViewLayout(CheckinDialog.this, getWindowManagerLayoutParams());
		// Display tracking: a result records the banner as shown for the result's package. A close
		// window logs No1 or No2 from pref, and a login prompt records an unlogged-user banner for
		// the current package.
		if (result != null) {
			LogUtils.i("checkin score:%s", result.getScore());
			PPYCheckinEventDB.getDBInstance().loginUserBannerShown(result.getPackageName());
			GATrackWrapper.trackEvent("client_checkin2_popupwindow", "display_v2", (result.getScore()>0) ? "score" : "noscore", result.getScore());
		} else if (type == TYPE_CHECKIN_CLOSE) {
			GATrackWrapper.trackEvent("client_checkin2_closewindow", "display_v2", !("0".equals(pref)) ? "No2" : "No1", 1);
		} else if (type == TYPE_LOGIN) {
			PPYCheckinEventDB.getDBInstance().unloginUserBannerShown(CheckinUtil.getCurrentPackage());
			GATrackWrapper.trackEvent("client_checkin2_regwindow", "display_v2", "", 1);
		}
	}

	/**
	 * Wrap-content window with the dialog animation that dims what is behind it by 0.4. gravity
	 * and alpha come from inherited fields.
	 */
	private WindowManager.LayoutParams getWindowManagerLayoutParams() {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = gravity;
		layoutParams.windowAnimations = android.R.style.Animation_Dialog;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = 0.4f;
		layoutParams.alpha = alpha;
		return layoutParams;
	}

	@Override
	public void show() {
		// If the view is already attached, it is removed synchronously first, because
		// WindowManager.addView rejects a view that is already added. It is then re-added as a
		// system alert window.
		updateVisibility();
		setVisibility(View.VISIBLE);
		if (getParent() != null)
			hide(false);
		if (getContext() != null) {
			if (wm == null) {
				wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			}
			WindowManager.LayoutParams param = getWindowManagerLayoutParams();
			param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			wm.addView(this, param);
		}
	}

	/**
	 * needPost defers removal to the view's message queue, while false removes it at once. Both
	 * paths fetch the WindowManager lazily and remove the view only while it has a parent, so
	 * repeated calls do nothing.
	 */
	private synchronized void hide(boolean needPost) {
		if (needPost) {
			post(new Runnable() {
				@Override
				public void run() {
					if (wm == null) {
						wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					}
					if (getParent() != null)
						wm.removeView(CheckinDialog.this);
				}
			});
		} else {
			if (wm == null) {
				wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			}
			if (getParent() != null)
				wm.removeView(CheckinDialog.this);
		}
	}

	@Override
	public synchronized void hide() {
		hide(true);
	}

	/**
	 * Top-right placement with 2% margins; the window neither takes focus nor blocks touches
	 * outside it.
	 */
	private WindowManager.LayoutParams getWmParams() {
		WindowManager.LayoutParams param = new WindowManager.LayoutParams();
		param.height = WindowManager.LayoutParams.WRAP_CONTENT;
		param.width = WindowManager.LayoutParams.WRAP_CONTENT;
		param.horizontalMargin = 0.02f;
		param.verticalMargin = 0.02f;
		param.gravity = Gravity.TOP | Gravity.RIGHT;
		param.format = PixelFormat.TRANSLUCENT;
		param.windowAnimations = android.R.anim.fade_in;
		param.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		return param;
	}
	/**
	 * Writes only when disable is 0 or 1 and disable_temp is between 0 and 2. The same keys go
	 * first to the provider and then to shared preferences. Each store's failure is caught and
	 * logged separately, so one failing does not stop the other. For example, (1, 1, true) writes
	 * "1", "1" and a GMT date string.
	 */
	private void saveDisableSettings(int disable, int disable_temp, boolean needDate) {
		if ((disable == 1 || disable == 0)
				&& (disable_temp <= 2 && disable_temp >= 0)) {
			try {
				PapayaWebContentProvider.savePorvider(
						"global_cache_checkin2_pop_closed", String.valueOf(disable));
				PapayaWebContentProvider.savePorvider(
						"GLOBAL_SETTING_DISABLE_TEMP", String.valueOf(disable_temp));
				if (needDate) {
					PapayaWebContentProvider.savePorvider(
							"GLOBAL_SETTING_DISABLE_TEMP_DATE", new Date()
									.toGMTString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.w("failed to save pref to provider!");
			}

			try {
				SharedPreferences.Editor editor = getContext().getApplicationContext()
						.getSharedPreferences("settings",
								Context.MODE_PRIVATE).edit();
				editor.putString("global_cache_checkin2_pop_closed", String.valueOf(disable));
				editor.putString("GLOBAL_SETTING_DISABLE_TEMP",
						String.valueOf(disable_temp));
				if (needDate) {
					editor.putString("GLOBAL_SETTING_DISABLE_TEMP_DATE", new Date()
							.toGMTString());
				}
				// commit writes synchronously, so the values are stored before this method
				// returns.
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.w("failed to save pref to setting!");
			}
		}
	}
}
