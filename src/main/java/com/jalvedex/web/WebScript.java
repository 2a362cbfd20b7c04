package com.jalvedex.web;

import alipay.Alipay;
import alipay.MobileSecurePayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.ads.OfferSDKWrapper;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.chat.Card;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChattingCardList;
import com.jalvedex.chat.ContactManagerWrapper;
import com.jalvedex.chat.FriendCard;
import com.jalvedex.chat.UserCard;
import com.jalvedex.checkin.CheckinDialog;
import com.jalvedex.checkin.CheckinUtil;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.payment.PaypalWrapper;
import com.jalvedex.payment.ShenZhouFuWrapper;
import com.jalvedex.service.AppAccount;
import com.jalvedex.service.AppAccountManager;
import com.jalvedex.service.AppManager;
import com.jalvedex.update.PPYUpdateService;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SoundRecord;
import com.jalvedex.utils.StartMusicWeb;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.AdWrapperView;
import com.jalvedex.view.AvatarBar;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.HorizontalBar;
import com.jalvedex.view.JsonConfigurable;
import com.jalvedex.view.MaskLoadingView;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.WebAlertDialog;
import com.jalvedex.view.WebDatePickerDialogWrapper;
import com.jalvedex.view.WebDialog;
import com.jalvedex.view.WebListDialogWrapper;
import com.jalvedex.view.WebMenuView;
import com.jalvedex.view.WebMixedInputDialog;
import com.jalvedex.view.WebMultipleInputView;
import com.jalvedex.view.WebPicturesDialog;
import com.jalvedex.view.WebSelectorDialog;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebScript implements HorizontalBar.Delegate, PotpConnectionDelegate {
    private HashSet<String> otherViewIdSet = new HashSet<String>();
	private HashMap<String, Database> databases = new HashMap<String, Database>();
	private HashMap<String, HorizontalBar> horiBars = new HashMap<String, HorizontalBar>();
	private HashMap<String, WebMenuView> menus = new HashMap<String, WebMenuView>();
	private HashMap<String, AvatarBar> avatarBars = new HashMap<String, AvatarBar>();
	private HashMap<String, ProgressBar> indicators = new HashMap<String, ProgressBar>();    
    
    
	private UrlConnection.Delegate del;
    
    private ProgressDialog progressDialog = null;
    
    @CheckForNull
    private PPYWebView parentWebView;
    
	private AjaxHelper ajaxHelper;
	private WebUIHelper uiHelper;
    
    private LinearLayout submitView;
    private String country = "United States of America";
    private String ccode = "1";


    
	private String requestJson = null;

	private CmdHandler cmdHandler = new CmdHandler() {
		public void handleServerResponse(Vector<Object> data) {
			PPYWebView webView = parentWebView;
			if (webView != null) {
				try {
					Object json = WebUtils.java2jsonValue(data);
					if (json != null)
						webView.noWarnCallJS("onPotpData", LangUtils.format(
								"onPotpData('%s')", WebUtils.escapeJS(json.toString())));
					else 
						LogUtils.w("java2jsonValue is null");
				} catch (Exception e) {
					LogUtils.e(e, "Failed in webscript potp callback");
				}
			}
		}
	};


    
	public WebScript(PPYWebView webView) {
		this.parentWebView = webView;
		ajaxHelper = new AjaxHelper(this);
		uiHelper = new WebUIHelper();

		if (Papaya.papaya != null)
			Papaya.papaya.addConnectionDelegate(this);
	}
	
	public void onConnectionEstablished() {
	}
	
	public void onConnectionLost() {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                uiHelper.hideLoadingViews();
            }
        });
	}

	public PPYWebView getWebView() {
		return parentWebView;
	}

	public void setWebView(PPYWebView webView) {
		this.parentWebView = webView;
	}
	
	public String getRequestJson() {
		return requestJson;
	}

	public void setRequestJson(String requestJson) {
		this.requestJson = requestJson;
	}

	@CheckForNull
	public Activity getOwnerActivity() {
		if (parentWebView != null)
			return parentWebView.getOwnerActivity();
		return null;
	}
	
	public int hasInitialTextInput() {
		Activity activity = getOwnerActivity();
		if (activity != null && activity instanceof WebActivity)
			return ((WebActivity)activity).getInitialTextInput() != null ? 1 : 0;
		return 0;
	}

	public String getInitialTextInput() {
		Activity activity = getOwnerActivity();
		if (activity != null && activity instanceof WebActivity)
			return ((WebActivity)activity).getInitialTextInput();
		return "";
	}
	
	public int hasInitialImg() {
		Activity activity = getOwnerActivity();
		if (activity != null && activity instanceof WebActivity)
			return ((WebActivity)activity).getInitialImgURI() != null ? 1 : 0;
		return 0;
	}
	
	public void uploadInitialImg() {
		Activity activity = getOwnerActivity();
		if (activity != null && activity instanceof WebActivity)
			((WebActivity)activity).uploadInitialImg();
	}
	
	@CheckForNull
	public EntryActivity getTabBarActivity() {
		if (parentWebView != null) {
			Activity mainActivity = parentWebView.getOwnerActivity();
			if (mainActivity != null && mainActivity.getParent() instanceof EntryActivity)
				return (EntryActivity) mainActivity.getParent();
		}
		return null;
	}
	
	@CheckForNull
	public WebViewController getController() {
		if (parentWebView != null)
			return parentWebView.getController();
		return null;
	}

	public void clearSessionState() {
		if (Papaya.papaya != null)
			Papaya.papaya.unregisterCmd(cmdHandler);

		ajaxHelper.clear();
		
		WebViewController ctrl = getController();
		if (ctrl != null) {
			try {
				ctrl.getUIHelper().removeNonPersistFromSuperview();
				ctrl.hideMap();
			} catch (Exception e) {
				LogUtils.w(e, "failed to remove view from super");
			}
		}
		PPYActivityManager.getUIHelper().removeNonPersistentFromSuperviewInSet(otherViewIdSet);
		otherViewIdSet.clear();
		uiHelper.clear();
		
		for (Database db : databases.values())
			db.close();
		databases.clear();
		
		for (HorizontalBar bar : horiBars.values()) {
			ViewUtils.removeFromSuperView(bar);
		}
		horiBars.clear();
		for (WebMenuView menu : menus.values()) {
			ViewUtils.removeFromSuperView(menu);
		}
		menus.clear();
		for (AvatarBar bar : avatarBars.values()) {
			ViewUtils.removeFromSuperView(bar);
			bar.clearResources();
		}
		avatarBars.clear();
		for (ProgressBar bar : indicators.values())
			ViewUtils.removeFromSuperView(bar);
		indicators.clear();
		
		if (seekBar != null) {
			ViewUtils.removeFromSuperView(seekBar);
			seekBar = null;
		}
		
		if (ctrl != null && ctrl.adView != null) {
			ctrl.adView.removeFromSuperView();
		}
	}

	public void callPPY_(final String func, String json) {
		try {
			JSONArray params = new JSONArray(json);
			final Vector<?> args = (Vector<?>) WebUtils.jsonToPlain(params);
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					if (CanvasActivity.instance != null && CanvasActivity.instance.engine != null)
						CanvasActivity.instance.engine.call(func, args.toArray());
				}
			});
		} catch (Exception e) {
			LogUtils.e(e, "Failed to callPPY_");
		}
	}
	
	public void close() {
		clearSessionState();
		this.parentWebView = null;
	}

	public void openChat() {
		PPYActivityManager.openPRIALink(null, "friends://");
	}

	public void log_(String msg) {}

	public void d_(String msg) {
		LogUtils.i("js log %s", msg);
	}
	
	public String cachePath_(String url) {
		try {
			PPYWebView view = parentWebView;
			if (url.startsWith("file:///android_asset/") || 
					url.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX) || view == null)
				return url;
			URL rawUrl = WebUtils.createURL(url, view.getPapayaURL());
			if (rawUrl != null) {
				String fullUrl = rawUrl.toString();
				String localUrl = CacheManager.getWebCache().cacheOrBundleContentUri(fullUrl, url);
				if (localUrl != null)
					return localUrl;
			}
		} catch (Exception e) {
			LogUtils.w("Failed to find cache path for %s", url);
		}
		return url;
	}
	
	public String cacheUri_(String url) {
		return cachePath_(url);
	}
	
	public void webloaded() {
        ViewUtils.post(new Runnable() {
            public void run() {
            	PPYWebView webView = parentWebView;
            	if (webView != null) {
            	    PPYWebView.Delegate d = webView.getDelegate();
            	    if(d != null) d.onWebLoaded(webView);
            	}

            }
        });
	}

	public void clearBrowserHistory() {
	}
	
	public void setTitleJson_(final String json) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				if (webView != null) {
					WebHistory h = webView.getHistory();
					if (h != null) {
						h.setTitleCtx(WebUtils.parseJsonObject(json));
					}
					WebViewController ctrl = getController();
					if (ctrl != null)
						ctrl.updateActivityTitle(webView);
				}
			}
		});
	}
	
	public void updateTitle_(final String title) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				if (webView != null && webView != null) {
					WebHistory h = webView.getHistory();
					if (h != null)
						h.setTitle(title);
					WebViewController ctrl = getController();
					if (ctrl != null)
						ctrl.updateActivityTitle(webView);
				}
			}
		});
	}

	public int orientation() {
		if (parentWebView != null) {
			return parentWebView.getOrientation();
		}
		return Configuration.ORIENTATION_PORTRAIT;
	}
	
	public void horibarCreate_json_x_y_w_h_(final String id, final String json,
			final int x, final int y, final int w, final int h) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				if (webView != null) {
					HorizontalBar bar = horiBars.get(id);
					if (bar == null) {
						bar = new HorizontalBar(webView.getOwnerActivity(),
								ViewUtils.rawAbsoluteLayoutParams(webView.getOwnerActivity(), w, h, x, y));
						bar.setDelegate(WebScript.this);
						bar.setViewId(id);
						horiBars.put(id, bar);
					} else {
						bar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(webView.getOwnerActivity(), w, h, x, y));
					}
					bar.refreshWithCtx(WebUtils.parseJsonObject(json));
				}
			}
		});
	}
	
	public void horibarShow_(final String id) {
		ViewUtils.post(new Runnable() {
			public void run() {
				HorizontalBar bar = horiBars.get(id);
				if (bar != null)
					ViewUtils.addView(parentWebView, bar, true);
			}
		});
	}
	
	public void horibarHide_(final String id) {
		ViewUtils.post(new Runnable() {
			public void run() {
				HorizontalBar bar = horiBars.get(id);
				if (bar != null)
					ViewUtils.removeFromSuperView(bar);
			}
		});
	}
	
	public void horibarDispose_(final String id) {
		ViewUtils.post(new Runnable() {
			public void run() {
				HorizontalBar bar = horiBars.get(id);
				if (bar != null) {
					ViewUtils.removeFromSuperView(bar);
					horiBars.remove(id);
				}
			}
		});
	}
	
	public void horibarSet_x_y_w_h_(final String id, final int x, final int y,
			final int w, final int h) {
		ViewUtils.post(new Runnable() {
			public void run() {
				HorizontalBar bar = horiBars.get(id);
				if (bar != null) {
					bar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(getOwnerActivity(), w, h, x, y));
				} else {
					LogUtils.w("unknown bar");
				}
			}
		});
	}
	
	public void horibarReload_json_(final String id, final String json) {
		ViewUtils.post(new Runnable() {
			public void run() {
				HorizontalBar bar = horiBars.get(id);
				if (bar != null) {
					bar.refreshWithCtx(WebUtils.parseJsonObject(json));
				}
			}
		});
	}

	public void open_url_in_external_activity(final String url) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PPYActivityManager.startActivityForResult(getOwnerActivity(),
						new Intent(Papaya.getApplicationContext(), ExternalWebActivity.class)
								.putExtra("url", url), 
								10);
			}
		});
	}
	
	public void menuCreate_json_x_y_w_h_(final String id, final String json,
			final int x, final int y, final int w, final int h) {
		ViewUtils.post(new Runnable() {
			public void run() {
				Activity activity = getOwnerActivity();
				PPYWebView webView = parentWebView;
				if (activity != null && webView != null) {
					WebMenuView view = menus.get(id);
					if (view == null) {
						view = new WebMenuView(activity, id,
								ViewUtils.rawAbsoluteLayoutParams(activity, w, h, x, y));
						view.setWebView(webView);
						menus.put(id, view);
					}else {
						view.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(activity, w, h, x, y));
					}
					view.refreshWithCtx(WebUtils.parseJsonObject(json));
				}
			}
		});
	}
	
	public void menuShow_(final String id) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				WebMenuView menu = menus.get(id);
				if (menu != null && menu.getParent() == null && webView != null)
					webView.addView(menu);
			}
		});
	}
	
	public void menuHide_(final String id) {
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				WebMenuView menu = menus.get(id);
				ViewUtils.removeFromSuperView(menu);
			}
		});
	}
	
	public void menuReload_json_(final String id, final String json) {
		ViewUtils.post(new Runnable() {
			public void run() {
				WebMenuView menu = menus.get(id);
				if (menu != null) {
					menu.refreshWithCtx(WebUtils.parseJsonObject(json));
				}
			}
		});
	}
	
	public void menuClearSelection_(final String id) {
	}
	
	public void menuPack_(final String id) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                WebMenuView menu = menus.get(id);
                if (menu != null)
                    menu.pack();
            }   
        });
	}
	
	public String menuFrame_(final String id) {
	    return ViewUtils.callInHandlerThread(new Callable<String>() {
	        @Override
            public String call() throws Exception {
                WebMenuView menu = menus.get(id);
                JSONArray frame = new JSONArray();
                if (menu != null) {
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) menu.getLayoutParams();
                    frame.put(params.x);
                    frame.put(params.y);
                    frame.put(params.width);
                    frame.put(params.height);
                } else {
                    LogUtils.w("can't find menu %s", id);
                    frame.put(0);
                    frame.put(0);
                    frame.put(0);
                    frame.put(0);
                }
                return frame.toString();
            }
	    }, "[0, 0, 0, 0]");
	}
	
	public void menuSet_x_y_w_h_(final String id, final int x, final int y,
			final int w, final int h) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				WebMenuView menu = menus.get(id);
				if (menu != null)
					menu.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(getOwnerActivity(), 
							w, h, x, y));
			}
		});
	}
	
	public void avatarBarCreate_json_x_y_w_h_(final String id,
			final String json, final int x, final int y, final int w, final int h) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				Activity activity = getOwnerActivity();
				if (webView != null && activity != null) {
					AvatarBar bar = avatarBars.get(id);
					if (bar == null) {
						bar = new AvatarBar(activity);
						bar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(activity, w, h, x, y));
						bar.setWebView(webView);
						avatarBars.put(id, bar);
					} else
						bar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(activity, w, h, x, y));
					bar.refreshWithCtx(WebUtils.parseJsonObject(json), webView.getPapayaURL());
				}
			}
		});
	}
	
	public void avatarBarShow_(final String id) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				if (webView != null) {
					AvatarBar bar = avatarBars.get(id);
					ViewUtils.addView(webView, bar);
				}
			}
		});
	}
	
	public void avatarBarHide_(final String id) {
		ViewUtils.post(new Runnable() {
			public void run() {
				ViewUtils.removeFromSuperView(avatarBars.get(id));
			}
		});
	}
	
	public void avatarBarDispose_(final String id) {
		ViewUtils.post(new Runnable() {
			public void run() {
				avatarBars.remove(id);
			}
		});
	}
	
	public void avatarBarSet_x_y_w_h_(final String id, final int x, final int y,
			final int w, final int h) {
		ViewUtils.post(new Runnable() {
			public void run() {
				AvatarBar bar = avatarBars.get(id);
				if (bar != null) {
					bar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(getOwnerActivity(), w, h, x, y));
				}
			}
		});
	}
	
	public void avatarBarReload_json_(final String id, final String json) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				if (webView != null) {
					AvatarBar bar = avatarBars.get(id);
					if (bar != null) {
						bar.refreshWithCtx(WebUtils.parseJsonObject(json), webView.getPapayaURL());
					}
				}
			}
		});
	}
	
	public int avatarBarVisible_(final String id) {
		return ViewUtils.callInHandlerThread(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				AvatarBar bar = avatarBars.get(id);
				if (bar != null)
					return bar.getParent() != null ? 1 : 0;
				return 0;
			}
		}, 0);
	}
	
	public int avatarBarSelectedIndex_(final String id) {
		return ViewUtils.callInHandlerThread(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				AvatarBar bar = avatarBars.get(id);
				if (bar != null)
					return bar.getSelectedIndex();
				return -1;
			}
		}, -1);
	}
	
	public void avatarBarSet_index_selected_(final String id, final int index, 
			final int selected) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				AvatarBar bar = avatarBars.get(id);
				if (bar != null)
					bar.selectButton(index, selected > 0);
			}
		});
	}
	
	public void avatarBarSet_scroll_animated_(final String id, final int itemIndex, 
			final int animated) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				AvatarBar bar = avatarBars.get(id);
				if (bar != null)
					bar.scrollToItem(itemIndex, animated > 0);
			}
		});
	}
	
	public void indicatorCreate_x_y_w_h_(final String id, final int x, final int y, 
			final int w, final int h) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				Activity activity = getOwnerActivity();
				if (webView != null && activity != null) {
					ProgressBar bar = indicators.get(id);
					if (bar == null) {
						bar =  new ProgressBar(webView.getOwnerActivity());
						indicators.put(id, bar);
					}
					bar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(webView.getOwnerActivity(), w, h, x, y));
				}
			}
		});
	}
	
	public void indicatorShow_(final String id) {
		ViewUtils.post(new Runnable() {
			public void run() {
				ViewUtils.addView(parentWebView, indicators.get(id));
			}
		});
	}
	
	public void indicatorHide_(final String id) {
		ViewUtils.post(new Runnable() {
			public void run() {
				ViewUtils.removeFromSuperView(indicators.get(id));
			}
		});
	}
	
	public int indicatorVisible_(final String id) {
		return ViewUtils.callInHandlerThread(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				ProgressBar bar = indicators.get(id);
				return bar != null && bar.getParent() != null ? 1 : 0;
			}	
		}, 0);
	}
	
	public String indicatorFrame_(final String id) {
		return ViewUtils.callInHandlerThread(new Callable<String>() {
			@Override
			public String call() throws Exception {
				ProgressBar bar = indicators.get(id);
				String s;
				if (bar != null) {
					AbsoluteLayout.LayoutParams params = 
						(AbsoluteLayout.LayoutParams) bar.getLayoutParams();
					s = LangUtils.format("[%d, %d, %d, %d]",
							params.x, 
							params.y,
							params.width,
							params.height
					);
				} else
					s = "[0, 0, 0, 0]";
				return s;
			}	
		}, "[0, 0, 0, 0]");
	}
	
	public void indicatorSet_style_(final String id, final int style) {
	}
	
	public void indicatorSet_animating_(final String id, final int animating) {
	}
	
	public void indicatorSet_x_y_w_h_(final String id, final int x, final int y, 
			final int w, final int h) {
		ViewUtils.post(new Runnable() {
			public void run() {
				ProgressBar bar = indicators.get(id);
				if (bar != null)
					bar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(getOwnerActivity(), w, h, x, y));
			}
		});
	}
	
	public void alertShow_(final String json) {
		ViewUtils.post(new Runnable() {
			public void run() {
				Activity activity = getOwnerActivity();
				PPYWebView webView = parentWebView;
				if (activity != null && webView != null) {
					WebAlertDialog dlg = new WebAlertDialog(activity);
					dlg.setWebView(webView);
					dlg.refreshWithCtx(WebUtils.parseJsonObject(json));
					dlg.show();
				}
			}
		});
	}
	
	public void selectorShow_(final String json) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				if (webView != null) {
					WebListDialogWrapper dw = new WebListDialogWrapper(
							new CustomDialog.Builder(webView.getOwnerActivity()).create(), 
							webView, 
							WebUtils.parseJsonObject(json)
					);
					dw.getDialog().show();
				}
			}
		});
	}
	
	public void datePickerShow_(final String json) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				if (webView != null) {
					WebDatePickerDialogWrapper dw = new WebDatePickerDialogWrapper(
							webView, 
							WebUtils.parseJsonObject(json)
					);
					dw.getDialog().show();
				}
			}
		});
	}
	
	public void picturesShow_(final String json) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				if (webView != null) {
					WebPicturesDialog dlg = new WebPicturesDialog(
							webView.getOwnerActivity(), 
							webView, 
							json
					);
					dlg.show();
				}
			}
		});
	}

	public void multipleLineInputShow_(final String json) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				if (webView != null) {
					WebMultipleInputView dlg = new WebMultipleInputView(webView.getOwnerActivity());
					dlg.setWebView(webView);
					dlg.configureWithJson(WebUtils.parseJsonObject(json));
					dlg.show();
				}
			}
		});
	}
	
	public void progressDlgShow_msg_(final String title, final String msg) {
		ViewUtils.post(new Runnable() {
			public void run() {
				Activity activity = getOwnerActivity();
				if (activity != null) {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(activity);
						progressDialog.setCancelable(false);
					}
					progressDialog.setTitle(title);
					progressDialog.setMessage(msg);
					if (!progressDialog.isShowing())
						progressDialog.show();
				}
			}
		});
	}

    public void setSubmitScoreCountryInfo(final String country, final String ccode) {

        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                if (submitView != null){
                    WebScript.this.country = country;
                    WebScript.this.ccode = ccode;
                    TextView bt = (TextView) submitView.findViewById(RR.id("select_country"));
                    if("China".equals(country)){
                        bt.setText("China");
                    } else {
                        bt.setText(country);
                    }
                }
            }
        });
    }
    
    public void showSubmitScoreDialog(final int score) {

        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                PPYWebView webView = parentWebView;
                if (webView != null) {
                    LayoutInflater inflater = (LayoutInflater)Papaya.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    if (submitView == null){
                        submitView = (LinearLayout) inflater.inflate(RR.layoutID("submitscore"), webView, 
                                false);
                        submitView.setBackgroundColor(Color.argb(150, 0, 0, 0));
                        submitView.setClickable(true);
                    }
                    if (submitView.getParent() == null)
                        webView.addView(submitView);
                    
                    // Default is China
                    TextView bt = (TextView) submitView.findViewById(RR.id("select_country"));
                    ccode = "86";
                    country = "China";
                    bt.setText("China");
                    
                    TextView tv = (TextView) submitView.findViewById(RR.id("score_label"));
                    tv.setText(Papaya.getString("score") + score);
                    
                    submitView.findViewById(RR.id("select_country")).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            Activity activity = getOwnerActivity();
                            if (activity != null) {
                                activity.startActivityForResult(new Intent(activity, CountryCodeActivity.class),
                                        7);
                            }
                            
                        }
                    });
                    
                    submitView.findViewById(RR.id("submit_confirm")).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            EditText et = (EditText) submitView.findViewById(RR.id("nickname"));
                            if(et.getText().length() > 0) {
                                Papaya.papaya.send(10004, model(), DUID(), et.getText().toString(), ccode,country,version(),"zh_CN",PapayaConfig.CLIENTTYPE);
                                Papaya.getSession().setDispname(et.getText().toString());
                                ViewUtils.removeFromSuperView(submitView);
                            }
                        }
                    });
                    
                    submitView.findViewById(RR.id("submit_cancel")).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ViewUtils.removeFromSuperView(submitView);
                        }
                    });


                }
            }
        });
    }
    
    public void progressDlgHide() {
		ViewUtils.post(new Runnable() {
			public void run() {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		});
	}
    
    public void ajaxFinished_(String id) {
        // not implemented
    }
    
    public void webDlgShow_(final String url) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                Activity activity = getOwnerActivity();
                if (activity != null) {
                    WebDialog dialog = new WebDialog(activity);
                    dialog.show();
                    dialog.getController().openUrl(url);
                    dialog.getController().setParentController(getController());
                }
            }
        });
    }
    
    public void webDlgParentCall_(final String call) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                WebViewController ctrl = getController();
                if (ctrl instanceof WebDialogViewController) {
                    ctrl = ((WebDialogViewController) ctrl).getParentController();
                    if (ctrl != null) {
                        ctrl.callJS(call);
                    }
                }
            }
        });
    }

    public void webDlgHide() {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                WebViewController ctrl = getController();
                if (ctrl instanceof WebDialogViewController) {
                    ((WebDialogViewController) ctrl).getDialog().dismiss();
                }
            }
        });
    }
    
    public void login_pwd_md5_(final String user, final String pwd, final int md5) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                PPYActivityManager.finishLoginActivity();
                Session session = Papaya.getSession();
                session.setPhone(user);
                if (md5 == 0)
                    session.setPass(util.getmd5(util.utf8_encode(pwd)));
                else
                    session.setPass(util.utf8_encode(pwd));
                
                session.login();
            }
        });
    }

    public void login_pwd_(final String user, final String pwd) {
        login_pwd_md5_(user, pwd, 0);
    }
    
    public void saveUser_pwd_md5_(final String user, final String pwd, final int ismd5) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                Session session = Papaya.getSession();
                session.setPhone(user);
                if (ismd5 > 0)
                    session.setPass(util.utf8_encode(pwd));
                else
                    session.setPass(util.getmd5(util.utf8_encode(pwd)));
                
                session.saveLogin();
            }
        });
    }
    
    public void maskShow_(final String msg) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                WebViewController ctrl = getController();
                if (ctrl != null) {
                    ctrl.showLoading(msg);
                }
            }
        });
    }
    
    public void maskHide() {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                WebViewController ctrl = getController();
                if (ctrl != null) {
                    ctrl.hideLoading();
                }
            }
        });
    }

    
    public void showFloatAd(String adtype) {
        showAd(adtype);
    }
    
    public void showAd(String adtype, int x, int y, int w) {
        showAd(adtype, Integer.valueOf(0), Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(w));
    }
    
    public void showMap(int x, int y, int w, int h) {
    }
    
    public void showAd(final String type, Integer... s ) {

        final PPYWebView webView = parentWebView;
        if(webView != null) {
            int tmod = 1;	//default floating ad
            int ax = 0;
            int ay = 0;
            int aw = webView.getWidth();
            int ah = 50;
            if (s.length > 0) {
                tmod = s[0];	//showMode=1 means default floating ad, else means fixed ad
            }
            if (s.length > 1) {
                ax = s[1];
            }
            if (s.length > 2) {
                ay = s[2];
            }
            if (s.length > 3) {
                aw = s[3];
            }
            if (s.length > 4) {
                ah = s[4];
            }
        final	AbsoluteLayout.LayoutParams para = new AbsoluteLayout.LayoutParams(aw, ah, ax, ay);
        final int	mod = tmod;
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    WebViewController ctrl = getController();
                    PPYWebView webView = parentWebView;
                    if (ctrl != null && webView != null) {
                        int itype = 0;
                        if (type.equals("tapjoy")) {
                            itype = 1;
                        } else if (type.equals("adsense")) {
                            itype = 2;
                        } else if (type.equals("flurry")) {
                            itype = 3;
                        }
                        if (ctrl.adView != null && ctrl.adView.adType == itype) {

                            ctrl.adView.removeFromSuperView();

                            ctrl.adView.showMode = mod;
                            ctrl.adView.setParams(para);

                        } else {
                            if (ctrl.adView != null) {
                                ctrl.adView.removeFromSuperView();
                                ctrl.adView = null;
                            }

                            if (mod == 1) {
                                ctrl.adView = new AdWrapperView(itype);
                            } else {
                                ctrl.adView = new AdWrapperView(itype, para);
                            }
                        }
                        ctrl.adView.addToView(webView);
                    }  
                }
            });
        }
    }
    
    public void addOverlay(double la, double lon, String userurl, final int pnum) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				getController();
			}
		});
    }
    
    public void animateTo(double la, double lon) {
    	ViewUtils.runInHandlerThread(new Runnable() {
    		@Override
    		public void run() {
    			getController();
    		}
    	});
    }

    public String getCurrentPos() {
        JSONArray res = new JSONArray();
        res.put("");
        res.put("");
        res.put("");
        
        Location p = PPYLocationListener.getInstance().getPosition();
        if (p != null) {
            try {
                res.put(0, p.getLatitude() + "");
                res.put(1, p.getLongitude() + "");
                String address = PPYLocationListener.getInstance().getAddress(p);
                res.put(2, address);
            } catch (JSONException e) {
                LogUtils.w("failed to get current pos:%s", e.toString());
            }
            
        }
        return res.toString();
    }
    
    public int canStartGPS() {
        WebViewController ctrl = getController();
        if (ctrl != null)
            return ctrl.canStartGPS() ? 1 : 0;
        else
            return 0;
    }
    
    public void startLocationManager() {
        WebViewController ctrl = getController();
        if (ctrl != null) {
            PPYLocationListener.getInstance().register(ctrl);
        }
    }
    
    public void stopLocationManager() {
        WebViewController ctrl = getController();
        if (ctrl != null) {
            PPYLocationListener.getInstance().unregister(ctrl);
        }
    }
    
    public void showAdOffer_(String type) {
    	if ("papaya".equals(type)) {
    		ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					OfferSDKWrapper.show(getOwnerActivity());
				}
			});
    	}
    }
    
    public void showAdmobx_y_w_(int x, int y, int w) {
		showAd("admob");
    }
    
    private int currentPapaya;
    private int totalPapaya;
	
    private AbsoluteLayout seekBar;
    public void showExchangeChipsx_y_papaya_(final int x, final int y, final int papaya) {
    	ViewUtils.runInHandlerThread(new Runnable() {
    		@Override
    		public void run() {
    			Activity activity = getOwnerActivity();
    			final PPYWebView webView = parentWebView;
    			if (webView != null && activity != null) {
    			    int w = 275;
    			    int h = 165;
    			if (papaya < 0)
    				totalPapaya = 0;
    			else if (papaya >= 10000)
    				totalPapaya = 9999;
    			else 
    				totalPapaya = papaya;
    			
    			currentPapaya = 0;
    			
    			if (seekBar == null) {
            		LayoutInflater moreInflater = LayoutInflater.from(activity);
            		seekBar = (AbsoluteLayout) moreInflater.inflate(RR.layoutID("chip_seeker"), webView, false);
            		webView.addView(seekBar);
    			}
    			
    			seekBar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(activity, w, h, x, y));
            	
    			final SeekBar sb = (SeekBar) seekBar.findViewById(RR.id("chip_seekbar"));
    			final ImageView iv = (ImageView) seekBar.findViewById(RR.id("chip_percent"));
    			
            	sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    				public void onStopTrackingTouch(SeekBar seekBar) {
    				}

    				public void onStartTrackingTouch(SeekBar seekBar) {
    				}

    				public void onProgressChanged(SeekBar seekBar, int progress,
    						boolean fromUser) {
    					
                        if (fromUser) {
                            currentPapaya = totalPapaya * progress / 100;
                        }
                        updateProgress();
                        
                        
    				}
    			});
            	
            	seekBar.findViewById(RR.id("chip_add")).setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					if (currentPapaya < totalPapaya) {
    						currentPapaya++;
    						
    						sb.setProgress(currentPapaya * 100 / totalPapaya);
    						updateProgress();
    					}
    				}
    			});
            	
    			seekBar.findViewById(RR.id("chip_decrease")).setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					if (currentPapaya > 0) {
    						currentPapaya--;
                            
    						sb.setProgress(currentPapaya * 100 / totalPapaya);
    						updateProgress();
    					}
    				}
    			});
    			
    			seekBar.findViewById(RR.id("chip_confirm")).setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					if (webView != null) {
    						webView.callJS("exchangePapaya(" + currentPapaya + ")");
    					}
    				}
    			});
    			
    			seekBar.findViewById(RR.id("chip_cancel")).setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					if (webView != null) {
    						webView.callJS("cancelExchange()");
    					}
    				}
    			});
    			
    			updateProgress();
    			}
    		}
    	});
    }
    
    public String DUID() {
        return SysUtils.DEVICE_ID;
    }
    
    public String androidID() {
        return SysUtils.ANDROID_ID;
    }
    
    public int model() {
        return 6;
    }
    
    public int version() {
        return PapayaConfig.VERSION;
    }
        
	public int supportPaypal() {
		return 1;
	}
	
	public String language() {
		return "zh_CN";
	}
	
    public int gameVersion_lang_(final int gid, final String lang) {
        return ViewUtils.callInHandlerThread(new Callable<Integer>() {
            @Override
            public Integer call() {
                return CacheManager.getGameCache().getVersion().getLocalVersion(gid, lang);
            }
        }, -1);
    }
    
    public int gameDownload_lang_name_(final int gid, final String lang, final String name) {
        return ViewUtils.callInHandlerThread(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Papaya.getWebGameBridge().setController(getController());
                Papaya.getWebGameBridge().setWebView(parentWebView);
                return CacheManager.getGameCache().getVersion().startDownload(gid, lang, name);
            }
        }, false) ? 1 : -1;
    }
    
    public void gameDownloadShow() {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PPYWebView webView = parentWebView;
				if (webView != null) {
				    RelativeLayout layout = (RelativeLayout) webView.getParent().getParent();
					CacheManager.getGameCache().getVersion().showDownloadView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 30));
				}
			}
		});
    }
    
    public int gameDownloadExists() {
        return ViewUtils.callInHandlerThread(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return CacheManager.getGameCache().getVersion().hasDownloadView() ? 1 : 0;
            }
        }, 0);
    }
    
    public void showPaypalButton(final int x, final int y, final int style, final String jsonCfg) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PaypalWrapper.showCheckoutButton(parentWebView, style, x, y, jsonCfg);
			}
		});
	}
    
    public int supportZong() {
    	return 2;
    }
    
    public void showPayment(final float amount, final String currency) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				
				PaypalWrapper.initPaypal();
				PaypalWrapper.showPayment(getOwnerActivity(), amount, currency);
			}
		});
    }
    
	public void uploadCamera() {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				ViewUtils.startCameraActivity(getOwnerActivity(), 3);
			}
		});
	}
	
    public void uploadLocal() {
    	ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PPYActivityManager.startActivityForResult(getOwnerActivity(), 
						new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 
						4);
			}
		});
    }
	
	public int db_scope_(String dbId, int scope) {
		Database db = openDatabase(dbId, scope);
		return db != null ? 1 : 0;
	}
	
	public void db_scope_key_value_(String dbId, int scope, String key, String value) {
		Database db = openDatabase(dbId, scope);
		if (db != null) {
			db.kvSave(key, value);
		}
	}
	
	public void db_scope_key_value_life_(String dbId, int scope, String key,
			String value, int life) {
		Database db = openDatabase(dbId, scope);
		if (db != null) {
			db.kvSave(key, value, life);
		}
	}
	
	public String db_scope_key_(String dbId, int scope, String key) {
		String ret = null;
		Database db = openDatabase(dbId, scope);
		if (db != null) {
			ret = db.newKV(key);
		}
		return ret;
	}
	
	public int db_scope_update_arguments_(String dbId, int scope, String sql, String args) {
		int ret = 0;
		Database db = openDatabase(dbId, scope);
		if (db != null) {
			if (db.update(sql, WebUtils.parseJsonAsArray(args))) {
				ret = 1;
			} else {
				ret = 0;
			}
		}
		return ret;
	}
	
	public String db_scope_query_arguments_(String dbId, int scope, String sql, String args) {
		String ret = null;
		Database db = openDatabase(dbId, scope);
		if (db != null) {
			Object[][] results = db.newQueryResult(sql, WebUtils.parseJsonAsArray(args));
			JSONArray resultJson = new JSONArray();
			for (int i=0; i<results.length; i++) {
				Object[] row = results[i];
				JSONArray rowJson = new JSONArray();
				resultJson.put(rowJson);
				for (int j=0; j<row.length; j++) {
					Object col = row[j];
					rowJson.put(col);
				}
			}
			ret = resultJson.toString();
		}
		return ret;
	}

	public void ajaxStart_url_callback_(String ajaxId, String url, int callback) {
		ajaxHelper.startRequest(ajaxId, url, callback > 0, null, 0, null, 0);
	}
	
	public void ajaxStart_url_callback_db_scope_key_life_(String ajaxId, 
			String url, int callback, String dbId, int scope,
			String key, int life) {
		ajaxHelper.startRequest(ajaxId, url, callback > 0, dbId, scope, key, life);
	}
	
	public void ajaxCancel_(String ajaxId) {
		ajaxHelper.cancelRequest(ajaxId);
	}
	
	public void ajaxClear() {
		ajaxHelper.clear();
	}
	
	public String ajaxGet_convert_(String ajaxId, int convert) {
		String content = ajaxHelper.newRemoveContent(ajaxId);
		try {
			PPYWebView webView = parentWebView;
			if (content != null && convert > 0 && webView != null)
				content = CacheManager.getWebCache().createLocalRefHtml(content, 
						webView.getPapayaURL(), true, webView.isRequireSid());
		} catch (Exception e) {
			LogUtils.e(e, "Failed in ajaxGet_convert_");
		}
		return content;
	}
	
	public String convertHtml_(String html) {
		try {
			PPYWebView webView = parentWebView;
			if (html != null && webView != null)
				html = CacheManager.getWebCache().createLocalRefHtml(html, 
						webView.getPapayaURL(), true, webView.isRequireSid());
		} catch (Exception e) {
			LogUtils.e(e, "Failed in convertHtml_");
		}
		return html;
	}

	public String requestQuery() {
		return LangUtils.isEmpty(requestJson) ? "{}" : requestJson;
	}

	public void viewCreate_type_(final String viewId, final int type) {
    	ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				Activity activity = getOwnerActivity();
				PPYWebView webView = parentWebView;
				if (webView == null)
					return;
				if (findView(type, viewId) != null)
					return; // one view id binds to one and only one view
				if (activity != null) {
					switch (type) {
					case 7:
						WebSelectorDialog selectorDlg = new WebSelectorDialog(activity);
						selectorDlg.setViewId(viewId);
						selectorDlg.setIcon(RR.drawableID("alert_icon_check"));
						addView(type, viewId, selectorDlg);
						selectorDlg.setWebView(webView);
						break;
					case 1:
						LogUtils.w("menu view should not be here");
						break;
					case 2:
						LogUtils.w("avatar bar should not be here");
						break;
					case 4:
						LogUtils.w("activity should not be here");
						break;
					case 6:
						LogUtils.w("Horibar should not be here");
						break;
					case 8:
						WebAlertDialog alertDlg = new WebAlertDialog(activity);
						alertDlg.setViewId(viewId);
						alertDlg.setWebView(webView);
						addView(type, viewId, alertDlg);
						break;
					case 13:
						WebMixedInputDialog inputDlg = new WebMixedInputDialog(activity, viewId, webView);
						addView(type, viewId, inputDlg);
						break;
					case 3:
					case 5:
					case 9:
					case 10:
					case 11:
					case 12:
						break;
					default:
						LogUtils.w("Unknown type of view to create, %s, %d", viewId, type);
					}
				}
					
			}
		});
	}
	
	public void viewSet_type_x_y_w_h_(final String viewId, final int type, 
			final int x, final int y, final int w, final int h) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				Object o = findView(type, viewId);
				ViewUtils.setViewFrame(o, x, y, w, h);
			}
		});
	}
	
	public String viewFrame_type_(final String viewId, final int type) {
		return ViewUtils.callInHandlerThread(new Callable<String>() {
			public String call() {
				Object o = null;
				try {
					o = findView(type, viewId);
					if (o instanceof View) {
						AbsoluteLayout.LayoutParams v = (AbsoluteLayout.LayoutParams) 
								((View)o).getLayoutParams();
						return LangUtils.format("[%d, %d, %d, %d]", v.x, v.y, v.width, v.height);
					}
				} catch (Exception e) {
					LogUtils.e(e, "Failed to get frame of %s", o);
				}
				return null;
			}
		}, "[0, 0, 0, 0]");
	}
	
	public void viewConfig_type_json_(final String viewId, final int type, 
			final String json) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				Object o = findView(type, viewId);
				if (o instanceof JsonConfigurable) {
					((JsonConfigurable)o).refreshWithCtx(WebUtils.parseJsonObject(json));
				}
			}
		});
	}
	
	public void viewShow_type_parent_animated_(final String viewId, final int type, 
			final int parent, final int animated) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				ViewUtils.showInView(findView(type, viewId), 
						findParent(parent), 
						animated > 0);
			}
		});
	}
	
	public void viewHide_type_animated_(final String viewId, final int type, 
			final int animated) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				ViewUtils.hide(findView(type, viewId), animated > 0);
			}
		});
	}
	
	public int viewVisible_type_(final String viewId, final int type) {
		return ViewUtils.callInHandlerThread(new Callable<Integer>() {
			public Integer call() throws Exception {
				int ret = 0;
				Object o = findView(type, viewId);
				if (o instanceof View) {
					ret = ((View)o).getParent() != null ? 1 : 0;
				} else if (o instanceof Dialog) {
					ret = ((Dialog)o).isShowing() ? 1 : 0;
				}
				return ret;
			}
		}, 0);
	}
	
	public void viewDestroy_type_(final String viewId, final int type) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				removeView(type, viewId);
			}
		});
	}
	
	public String view_type_property_(final String viewId, final int type, 
			final String property) {
		return ViewUtils.callInHandlerThread(new Callable<String>() {
			@Override
			public String call() throws Exception {
				Object o = findView(type, viewId);
				Object v = null;
				if (o != null)
					v = WebBeanHelper.getProperty(o, property);
				return WebUtils.object2JSONString(v);
			}
		}, "undefined");
	}
	
	public void viewSet_type_property_value_(final String viewId, final int type, 
			final String property, final String value) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				Object o = findView(type, viewId);
				WebBeanHelper.setProperty(o, property, value);
			}
		});
	}
	
	public void viewSetColor_type_property_color_alpha_(final String viewId, 
			final int type, final String property, final int color, final int alpha) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				Object o = findView(type, viewId);
				if (o != null) {
					WebBeanHelper.setProperty(o, property, (alpha << 24) + color);
				}
			}
		});
	}
	
	public void viewSetFont_type_property_fontName_size_(String viewId,
			int type, String property, String fontName, int size) {
	}
	
	public void viewResetDelegate_type_(String viewId, int type) {
	}
	
	public void activityViewCreate_style_position_(final String viewId, 
			final int style, final int position) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if (findView(4, viewId) != null)
					return;
				PPYWebView webView = parentWebView;
				Activity activity = getOwnerActivity();
				if (activity != null && webView != null) {
					MaskLoadingView av = new MaskLoadingView(activity, style, position); 
					addView(4, viewId, av);
				}
			}
		});
	}
	
	public void exchangeChipsViewCreate_papayas_(String viewId, int papayas) {
    	LogUtils.warnIncomplete();
	}
	
	public void exchangeChipsViewSet_papayas_(String viewId, int papayas) {
		LogUtils.warnIncomplete();
	}
	
	public void horibarCreate_x_y_w_h_(final String viewId, final int x, 
			final int y, final int w, final int h) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if (findView(6, viewId) != null)
					return;
				PPYWebView webView = parentWebView;
				Activity activity = getOwnerActivity();
				if (webView != null && activity != null) {
					HorizontalBar bar = new HorizontalBar(activity,
							ViewUtils.rawAbsoluteLayoutParams(activity, w, h, x, y));
					bar.setDelegate(WebScript.this);
					bar.setViewId(viewId);
					addView(6, viewId, bar);
				}
			}
		});
	}
	
	public void horibarSet_active_(final String viewId, final int index) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				HorizontalBar bar = (HorizontalBar) findView(
						6, viewId);
				if (bar == null) {
					bar = horiBars.get(viewId);
				}
				if (bar != null) {
					bar.setActiveButton(index);
				}
			}
		});
	}
	
	public void avatarBarCreate_x_y_w_h_(String viewId, int x, int y, int w, int h) {
    	LogUtils.warnIncomplete();
	}
	
	public void menuCreate_x_y_w_h_(String viewId, int x, int y, int w, int h) {
    	LogUtils.warnIncomplete();
	}
	
	public String identifier() {
		return PapayaConfig.PACKAGE_NAME;
	}
	
	public int userId() {
		return Papaya.getSession().getUserID();
	}
	
	public String userNickname() {
		return Papaya.getSession().getDispname();
	}
	
	public void setUserNickname_(String displayName) {
		Papaya.getSession().setDispname(displayName);
	}
	
	public String sessionId() {
		return Papaya.getSession().getSessionID();
	}
	
	public void setUrl_(String urlString) {
		PPYWebView webView = parentWebView;
		if (webView != null) {
			if (LangUtils.isEmpty(urlString)) {
				webView.setPapayaURL(null);
			} else {
				URL uri = webView.newURI(urlString);
				if (uri != null)
					webView.setPapayaURL(uri);
			}
		}
	}
	
	public String histories() {
		return ViewUtils.callInHandlerThread(new Callable<String>() {

			@Override
			public String call() throws Exception {
				JSONArray array = new JSONArray();
				WebViewController ctrl = getController();
				if (ctrl != null) {
					for (WebHistory h : ctrl.getHistories()) {
						if (h.getURL() != null)
							array.put(h.getURL().toString());
						else
							array.put("");
					}
				}
				return array.toString();
			}
		}, "[]");
	}
	
	public int historyCount() {
		return ViewUtils.callInHandlerThread(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				WebViewController ctrl = getController();
				return ctrl == null ? 0 : ctrl.getHistories().size();
			}
		}, 0);
	}
	
	public int historyIndex() {
		return ViewUtils.callInHandlerThread(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				WebViewController ctrl = getController();
				PPYWebView webView = parentWebView;
				return ctrl != null && webView!=null ? ctrl.historyIndex(webView) : -1;
			}
		}, -1);
	}
	
	public void historyClear_(final int mode) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				WebViewController ctrl = getController();
				PPYWebView webView = parentWebView;
				if (ctrl != null && webView != null) {
					ctrl.clearHistory(mode, webView);
				}
			}
		});
	}
	
	public void switchRecyclable_(final int recyclable) {
		if (parentWebView != null) {
			parentWebView.setRecylable(recyclable > 0);
		}
	}
	
	public void switchReusable_(final int reusable) {
		if (parentWebView != null)
			parentWebView.setReusable(reusable > 0);
	}

	public void switchGlobalReusable_(final int globalReusable) {
		if (parentWebView != null)
			parentWebView.setGlobalReusable(globalReusable > 0);
	}
	
	public int isFriend_(final int uid) {
		return ViewUtils.callInHandlerThread(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return Papaya.getSession().getFriends().findByUserID(uid) != null ? 1 : 0;
			}
		}, 0);
	}
	
	public String listFriends_(final int onlineOnly) {
		return ViewUtils.callInHandlerThread(new Callable<String>() {
			@Override
			public String call() throws Exception {
				JSONArray b = new JSONArray();
				List<UserCard> friends = Papaya.getSession().getFriends().toList();
				List<FriendCard> newFriends = new ArrayList<FriendCard>(); 
				for (UserCard v : friends) {
					FriendCard fc = new FriendCard(v.getName(), v.getUserID());
					newFriends.add(fc);
				}
				
				Collections.sort(newFriends);
				
				if(onlineOnly > 0) {
					for(int i = 0; i < friends.size(); i++) {
						UserCard v = friends.get(i);
						if (v.getName()!=null && v.getState() != 0) {
							b.put(v.getUserID());
							b.put(v.getName());
						}
					}
				} else {
					for(FriendCard user : newFriends) {
						b.put(user.getUserId());
						b.put(user.getName());
					}
				}

				return b.length() == 0 ? "[]" : b.toString();
			}
		}, "[]");
	}
	
	public int isVisible() {
		WebViewController ctrl = getController();
		PPYWebView webView = parentWebView;
		return webView != null && ctrl != null && webView == ctrl.getTopWebView() ? 1 : 0;
	}
	
	public void info_type_(final String info, final int type) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				Activity activity = getOwnerActivity();
				if (activity != null) {
					WebAlertDialog dlg = new WebAlertDialog(activity);
					dlg.setIcon(type);
					dlg.setText(info);
					dlg.show();
				}
			}
		});
	}
	
	public String tabName() {
		Activity activity = getOwnerActivity();
		if (activity instanceof WebActivity)
			return ((WebActivity)activity).getTabName();
		return "";
	}
	
	public int isDebug() {
		return 0;
	}
	
	public void ga_track_page(final String page) {
		ViewUtils.runInHandlerThread(new Runnable() {

            @Override
            public void run() {
                GATrackWrapper.trackPageView(page);
                
            }});
	}

	public void ga_track_event(final String category, final String action,
			final String label, final int value) {
		ViewUtils.runInHandlerThread(new Runnable() {

            @Override
            public void run() {
                GATrackWrapper.trackEvent(category, action, label, value);
                
            }});
	}

	public String getReferrer() {
		String ref = "";
		try {
			ref = PPYReferralReceiver.getReferrer(Papaya.getApplicationContext());
		} catch (Exception e) {
			LogUtils.w(e, "Failed to getReferrer");
		}
		return ref;
	}

	public String getReferralValue(String key, String defaultValue) {
		String value = "";
		try {
			value = PPYReferralReceiver.getReferrerValue(Papaya.getApplicationContext(), 
					key, defaultValue);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to getReferralValue");
		}
		return value;
	}
	
	public String getReferrals() {
		String ref;
		try {
			ref = PPYReferralReceiver.getReferralJSON(
					Papaya.getApplicationContext()).toString();
		} catch (Exception e) {
			LogUtils.w(e, "Failed in getReferrals");
			ref = (new JSONObject()).toString();
		}
		return ref;
	}

	public String getSystemInfo() {
		JSONObject o = new JSONObject();
		SysUtils.getSystemInfo(o, Papaya.getApplicationContext());
		return o.toString();
	}

	public String getTeleInfo() {
		JSONObject o = new JSONObject();
		SysUtils.getTelephonyInfo(o, Papaya.getApplicationContext());
		return o.toString();
	}

	public void getContacts(int n) {
		ContactManagerWrapper.getContactManager().collectPhonesEmails(n);		
	}
	
	public void go(String link) {
		go(link, null, null);
	}
	
	public void go(String link, String target) {
		go(link, target, null);
	}
	
	public void go(final String link, final String target, final String animTypes) {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				PPYActivityManager.openPRIALink(getOwnerActivity(), link, target, true, animTypes);				
			}
			
		});
	}

	public void back() {
		back(0);
	}
	
	public void back(final int animMode) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = getOwnerActivity();
				if (activity instanceof WebActivity) {
					((WebActivity)activity).priaBack(animMode);
				}
			}
		});
	}
	
	public int hasTabbar() {
		Activity activity = getOwnerActivity();
		return activity != null && activity.getParent() instanceof EntryActivity ? 1 : 0; 
	}
	
	public void takePhoto(final String jsonCfg) {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				Activity activity = getOwnerActivity();
				PPYWebView webView = parentWebView;
				if (activity != null && webView != null) {
					WebTakePhotoHelper.takePhoto(webView, WebUtils.parseJsonObject(jsonCfg));
				}
			}
			
		});
	}

	public void startPost(String json) {
		ajaxHelper.startPost(WebUtils.parseJsonObject(json));
	}
	
	public void openMarket(final String uri) {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				ViewUtils.openExternalUri(getOwnerActivity(), uri);
			}
		});
	}
	
	public void openLocalMarket(String keyword) {
		CheckinUtil.openMarket(keyword);
	}

	public void addIMAccount(final int accountType, final String account, 
			final String extraData) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				Papaya.getSession().addIMAccount(accountType, account, extraData);
			}
		});
	}
	
	public void potpSend(int cmdId) {
		potpSend(cmdId, null);
	}
	
	public void potpSend(int cmdId, String argsString) {
		try {
			if (LangUtils.isEmpty(argsString)) {
				Papaya.send(cmdId, new Object[0]);
			} else {
				Object[] args = WebUtils.parseJsonAsArray(argsString);
				Papaya.send(cmdId, args);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed in potpSend");
		}
	}
	
	public void potpRegister(int cmdId) {
		try {
			if (Papaya.papaya != null) {
				Papaya.papaya.registerCmds(cmdHandler, cmdId);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed in potpRegister");
		}
	}
	
	public void potpUnregister() {
		if (Papaya.papaya != null)
			Papaya.papaya.unregisterCmd(cmdHandler);
	}
	
	public void potpUnregister(int cmdId) {
		if (Papaya.papaya != null)
			Papaya.papaya.unregisterCmd(cmdHandler, cmdId);
	}

	public void setBadgeValue(final String tabName, final String value, 
			final int mode) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if (mode == 0) {
					EntryActivity activity = getTabBarActivity();
					if (activity != null) {
						activity.setLocalBadgeValue(tabName, value);
						activity.refreshBadgeValues();
					}
				} else {
					Papaya.getTabBadgeValues().setLabel(tabName, value);
					Papaya.getTabBadgeValues().fireDataStateChanged();
				}
			}
		});
	}
	
	public int getCurrentVersioncode() {
		int version = 0;
		try {
			version = Papaya.getApplicationContext().getPackageManager().getPackageInfo(
						Papaya.getApplicationContext().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public String source() {
		return PapayaConfig.SOURCE;
	}

	public int clientType() {
		return PapayaConfig.CLIENTTYPE;
	}
	
	public int supportLBS() {
		return 1;
	}

	public int supportPicasa() {
		return SysUtils.supportPicasa() ? 1 : 0;
	}
	
	public int supportMarket() {
		return SysUtils.supportMarket() ? 1 : 0;
	}
	
	public int isInTabbar() {
		try {
			return getTabBarActivity() != null ? 1 : 0;
		} catch (Exception e) {
			LogUtils.e(e, "Failed in isInTabbar");
		}
		return 0;
	}
	
	public int supportFacebook() {
		return 1;
	}
	
	public void facebookLogin() {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				FacebookWrapper.login(getOwnerActivity());
			}
		});
	}
	
	public int facebookSessionValid() {
		return FacebookWrapper.isSessionValid() ? 1 : 0;
	}
	
	public String facebookToken() {
		return FacebookWrapper.getAccessToken();
	}
	
	public String facebookAppID() {
		return FacebookWrapper.getAppId();
	}
	
	public int manifestVersionCode() {
		return PapayaConfig.MANIFEST_VERSION_CODE;
	}
	
	public String manifestVersionName() {
		return PapayaConfig.MANIFEST_VERSION_NAME;
	}
	
	public int supportAccountManager() {
		return 1;
	}
	
	public String listAccounts() {
		String json = "[]";
		try {
			json = AppAccount.toJSONArray(
					AppAccountManager.getWrapper().listAccounts()).toString();
		} catch (Exception e) { }
		return json;
	}
	
	public String listAccountsByType(String type) {
		String json = "[]";
		try {
			json = AppAccount.toJSONArray(
					AppAccountManager.getWrapper().listAccountsByType(type)).toString();
		} catch (Exception e) { }
		return json;
	}
	
	public int supportAppManager() {
		return AppManager.INITIALIZED ? 1 : 0;
	}
	
	public String listApps() {
		String json = "[]";
		try {
			json = AppManager.listInstalled2JSON().toString();
		} catch (Exception e) { }
		return json;
	}
	
	public String listAppsByType(int type) {
		return AppManager.listInstalled2JSON(type).toString();
	}
	
	public String getAppName(String packageName) {
		String name = null;
		try {
			name = AppManager.getName(packageName);
		} catch (Exception e) { }
		return name;
	}
	
	public int isAppInstalled(String packageName) {
		int installed = 0;
		try {
			installed = AppManager.isInstalled(packageName) ? 1 : 0;
		} catch (Exception e) { }
		return installed;
	}
	
	public int isAppInstalledByName(String appName) {
		int installed = 0;
		try {
			installed = AppManager.isInstalledByName(appName) ? 1 : 0;
		} catch (Exception e) { }
		return installed;
	}
	
	public void launchApp(final String packageName) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				AppManager.launchApplication(packageName);
			}
		});
	}
	
	public void showToast(String t) {
		ViewUtils.showToast(t, 0);
	}
	
	public void showToast(String t, int duration) {
		ViewUtils.showToast(t, duration > 0 ? 1 : 0);
	}
	
	public int supportPurchase() {
		return PPYBillingManager.getBilling().billingSupported() && 
				PapayaConfig.IN_APP_BILLING ? 1 : 0;
	}
	
	public void startPurchase_(String productId) {
		WebViewController ctrl = getController();
		if (ctrl != null)
			PPYBillingManager.getBilling().purchase(ctrl.getContext(), ctrl, productId);
	}
	
	public String getWifiMac() {
		return SysUtils.WIFI_MAC;
	}
	
	public String getPhoneNum() {
		return SysUtils.PHONE_NUMBER;
	}

	public String encrypt(String clear) {
		String cypher = "";
		try {
			clear = LangUtils.isEmpty(clear) ? "" : clear;
			cypher = WebUtils.encrypt(clear);
		} catch (Exception e) {}
		return cypher;
	}
	
	public String decrypt(String cypher) {
		String clear = "";
		try {
			clear = LangUtils.isEmpty(cypher) ? "" : WebUtils.decrypt(cypher);
		} catch (Exception e) {}
		return clear;
	}
	
	public String signature(String content) {
		String value = "";
		try {
			value = IOUtils.md5(content);
		} catch (Exception e) {}
		return value;
	}
	
	public void alipay(String price, String desc, String body) {
		Alipay ali = new Alipay(Float.parseFloat(price), desc, body);
		MobileSecurePayer msp = new MobileSecurePayer();
		msp.pay(ali.getInfo(), Papaya.getApplicationContext(), getOwnerActivity());
	}
	
	public int supportAlipay() {
		return 1;
	}
    
	public void exit() {
		Papaya.quit();
	}

	public int supportRecord() {
		return 1;
	}
	
	public int startRecord() {
		LogUtils.d("test start Record!");
		return SoundRecord.startRecord();
	}
	
	public void stopRecord(String callback) {
		try {
			SoundRecord.stopRecord();
			LogUtils.d("web script !stop Record! ");
			
			String recordPath=Environment.getExternalStorageDirectory()+"/ppy_record/ppy_temp.amr";
			File recordFile =new File(recordPath);
			
			MediaPlayer mp = new MediaPlayer();
			
			try {
				mp.setDataSource(recordFile.getAbsolutePath());
				mp.prepare();
			} catch (Exception e) {
				LogUtils.e(e, "stop Record! error");
			}
			Integer length=mp.getDuration();
			LogUtils.d("length of mediaplayer =%d sting = %s", length, length.toString());
			
			byte[] by = SoundRecord.fileRead(recordFile);
			
			String voiceName = "papaya_record" + System.currentTimeMillis();
			
			WebCache cache = CacheManager.getWebCache();
			FileOutputStream fos = null;
			File localfile = cache.getCacheFile(voiceName);
			try {
				fos = new FileOutputStream(localfile);
				fos.write(by);
				LogUtils.d("stop Record! write it into cache! ");
			} catch (Exception e) {
				LogUtils.e(e, "save sound into cache error %s", e.getMessage());
			} finally {
				if (fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						LogUtils.e(e, "PlayByteMuisc close error %s", e.getMessage());
					}
			}
			if(mp!=null)
			{
				mp.release();
			}
			
			final PPYWebView webView = parentWebView;
			final String	cback = callback;
			JSONArray voice = new JSONArray();
			voice.put(WebConstants.CONTENT_WEB_CACHE_PREFIX + localfile.getName());
			voice.put(length);
			LogUtils.d("callJSFunc callbak=  %s,voice = %s", callback,voice.toString());
			if (webView != null && !LangUtils.isEmpty(cback)) {
				webView.callJSFunc("%s('%s')", cback, WebUtils.escapeJS(voice.toString()));
			}
		} catch (Throwable t) {
			throw WebScript.<RuntimeException>sneakyThrow(t);
		}
	}
	
	public void downloadRecord(String url) {
		StartMusicWeb.getInstance().startMusic(url,getController());
	}
	
	public int playMusic() {
		File voiceFile = new File(Environment.getExternalStorageDirectory() + "/ppy_record/ppy_temp.amr");
		return SoundRecord.PlayMusic(voiceFile);
	}
	
	public void stopMusic() {
		SoundRecord.stopPlayer();
	}
	
	private MessageReceiver sendReceiver = null;
	
	public static final String ACTION_SMS_SEND = "papayamobile.ct.sms.send";
	
	public void startApiSMS(final String number, final String messText,
			final String tips, final String okText, final String ok, final String cancel) {
		LogUtils.d("send message number = %s mess content = %s", number, messText);
		
		 CustomDialog.Builder builder = new CustomDialog.Builder(getOwnerActivity());
         builder.setTitle(tips)
			    .setMessage(okText)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
							try {
								SmsManager smsMag = SmsManager.getDefault();
								Intent sendIntent = new Intent(ACTION_SMS_SEND);
								PendingIntent sendPI = PendingIntent.getBroadcast(Papaya.getApplicationContext(), 0, sendIntent, 0);
								if(messText.length() > 70) {
									ArrayList<String> msgs = smsMag.divideMessage(messText);
									for(String msg : msgs) {
										smsMag.sendTextMessage(number, null, msg, sendPI, null);
									}
								} else {
									smsMag.sendTextMessage(number, null, messText, sendPI, null);
								}
							} catch(Exception e) {
								LogUtils.e(e, "sms send failed %s", e.getMessage());
							}
						
					}
				})
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					}
			})
			.show();
		
		if(sendReceiver == null) sendReceiver = new MessageReceiver();
		IntentFilter sendFilter = new IntentFilter(ACTION_SMS_SEND);
		Papaya.getApplicationContext().registerReceiver(sendReceiver, sendFilter);
	}
	
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String actionName = i.getAction();
            int resultCode = getResultCode();
            if (actionName.equals(ACTION_SMS_SEND)) {
                switch (resultCode) {
                case Activity.RESULT_OK:
                    Toast.makeText(Papaya.getApplicationContext(), Papaya.getString("sms_success"),Toast.LENGTH_LONG).show();
                    break; 
                default:
                    Toast.makeText(Papaya.getApplicationContext(), Papaya.getString("sms_failed"),Toast.LENGTH_LONG).show();
                }
                LogUtils.d("unregister");
                if(sendReceiver != null) {
                	Papaya.getApplicationContext().unregisterReceiver(sendReceiver);
                	sendReceiver = null;
                }
            }
        }
    }
	
	public void enableMenu_(final int enable) {
		ViewUtils.runInHandlerThread(new Runnable() {
	        @Override
	        public void run() {
	            PPYWebView view = getWebView();
	            if (view != null) {
	                view.setMenuEnabled(enable > 0);
	            }
	        }
		});
	}
	
	public static int isFirstDownloadUpdate = 1;
	public void downloadUpdateInBackground(String urlstring) {
			Log.d("papaya", "downloadUpdateInBackground " + urlstring + "isFirstDownloadUpdate : "+ isFirstDownloadUpdate);
			if(isFirstDownloadUpdate == 1 ) {
			isFirstDownloadUpdate = 0 ;
			try {
				int netType = SysUtils.getNetType();
				final int netstatus = netType;
						
				String sdstatus = Environment.getExternalStorageState();
				
				final String urlStr = urlstring;
				
				if(netstatus != 0) {	
					if (netstatus == 1 ) {
						
						if(!Environment.MEDIA_MOUNTED.equals(sdstatus))
							return;
						GATrackWrapper.trackEvent("client_ggnes_update", "check_network_type", "wifi", 1);

						Intent intent = new Intent(Papaya.getApplicationContext(), PPYUpdateService.class);
						intent.putExtra("urlstring", urlStr);
						Papaya.getApplicationContext().startService(intent);
						LogUtils.d("starting update service");
						
					}
					if(netstatus == 2 || netstatus == 3){    //2G or 3G
						GATrackWrapper.trackEvent("client_ggnes_update", "check_network_type", "2g/3g", 1);

						OverlayCustomDialog.Builder customBuilder = new
				                OverlayCustomDialog.Builder(Papaya.getApplicationContext());
							customBuilder.setTitle(Papaya.getString("update_inquire_title"))
							.setMessage(Papaya.getString("update_inquire_message"))
							.setIcon(Papaya.getDrawable("alert_icon_check"))
							.setNegativeButton(Papaya.getString("update_inquire_button_negative"), new OverlayCustomDialog.OnClickListener() {
								@Override
						       public void onClick(OverlayCustomDialog dlg, int button) {
							      dlg.hide();
							      GATrackWrapper.trackEvent("client_ggnes_update", "download_in_2g_3g", "no", 1);
								}
					    	}).setPositiveButton(Papaya.getString("update_inquire_button_positive"), 
									 new OverlayCustomDialog.OnClickListener() {
										@Override
									    public void onClick(OverlayCustomDialog dlg, int button) {
											dlg.hide();
											Intent intent = new Intent(Papaya.getApplicationContext(), PPYUpdateService.class);
											intent.putExtra("urlstring", urlStr);
											Papaya.getApplicationContext().startService(intent);
											LogUtils.d("starting update service");
											
					}
					});
		           	customBuilder.create().show();
		           	}
				}
			}
			 catch (Exception e) {
				LogUtils.e ("PPYUpdateService netword status incorrect or sdcard is not exist : %s", e.toString());
			}
			}
			
	}		
	public void clearSession() {
		Papaya.getSession().logout();
	}
	
	public void startChat(final int toUserId, final int userColor, final int block, final int blockMe) {
		if (Session.SELF_CARD.getColor() == -1)
			Session.SELF_CARD.setColor(userColor);
		
		Papaya.getSession().startChat(toUserId, block, blockMe);
	}
	
	public void startGroupChat(final int groupId, int groupColor, String model) {
		if (Session.SELF_CARD.getColor() == -1)
			Session.SELF_CARD.setColor(groupColor);
		Papaya.getSession().startGroupChat(groupId, model);
	}
	
	public String getUnread() {
		JSONArray unread = new JSONArray();
		ChattingCardList chatCards = Papaya.getSession().getChattings();
		for (int i = 0; i < chatCards.size(); i++) {
			Card card = chatCards.get(i);
			JSONArray map = new JSONArray();
			if(card == null)
				continue;
			if(card.messages != null) {
				if (card.messages.getUnread() > 0) {
					if(card instanceof UserCard) {
						map.put(1); //group flag
						map.put(((UserCard) card).getUserID());
						map.put(card.messages.getUnread());
						map.put(card.getTitle());
					} else if (card instanceof ChatGroupCard){
						map.put(0);
						map.put(((ChatGroupCard) card).groupID);
						map.put(card.messages.getUnread());
						map.put(card.getTitle());
						}
				}
				unread.put(map);
			}
		}
		return unread.toString();
	}
	
	/**
	 * 通知网页刷新用户屏蔽名单
	 */
	public int isRefreshChat() {
		if(ChatActivity.CHAT_CHANGE_BLOCK) {
			ChatActivity.CHAT_CHANGE_BLOCK = false;
			return 1;
		} else {
			return 0;
		}
	}
	
	public void startShenZhouFu(final String callback, int money, final int type, final int cardType, 
			String cardNumber, String cardPassword) {

		final PPYWebView webView = parentWebView;
		del = new UrlConnection.Delegate() {
			public void connectionFinished(UrlConnection connection) {
				String content = LangUtils.utf8String(connection.getData(), null);
				int code = Integer.valueOf(content);
				
				if (webView != null && !LangUtils.isEmpty(callback)) {
					JSONObject json = new JSONObject();
					try{
					json.put("status", 1);
					json.put("code", code);
					json.put("orderId", ShenZhouFuWrapper.ORDER_ID);
					}catch (JSONException e) {
						LogUtils.w(e, "shenzhoufu put key and value error");
					}
					webView.callJSFunc("%s('%s')", callback, json.toString());
				}
			}
			
			public void connectionFailed(UrlConnection connection, int statusCode) {

				if (webView != null && !LangUtils.isEmpty(callback))
					webView.callJSFunc("%s('%d')", callback, 0);
			}
		};
		
		ShenZhouFuWrapper.getInstance().startPay(del, money, type, cardType, cardNumber, cardPassword);
		
	}
	
	/**
	 * 将数据存入到PapayaWebContentProvider
	 */
	public int globalUpdate(String key, String value) {

		LogUtils.i("key : %s , value : %s", key, value);
		
		if("global_cache_checkin2_pop_closed".equals(key)) {
			globalUpdate("GLOBAL_SETTING_DISABLE_TEMP","2");
		}
		
		SharedPreferences preference = Papaya.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(key, value);
		editor.commit();
		return PapayaWebContentProvider.savePorvider(key, value);
	}
	
	/**
	 * 将PapayaWebContentProvider对应key的数据删除
	 */
	public int globalDelete(String key) {
		
		LogUtils.i("key : %s ", key);
		
		if("global_cache_checkin2_pop_closed".equals(key)) {
			globalDelete("GLOBAL_SETTING_DISABLE_TEMP");
		}
		
		SharedPreferences preference = Papaya.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.remove(key);
		editor.commit();

		return PapayaWebContentProvider.deletePorvider(key);
	}

	public void barButtonClicked(HorizontalBar bar, int index, JSONObject ctx) {
		PPYWebView webView = parentWebView;
		if (webView != null) {
			String action = WebUtils.getJsonString(ctx, "action");
			if (action != null && action.length() > 0)
				webView.callJS(action);
			else 
				webView.callJSFunc("onHoribarTapped('%s', %d)", bar.getViewId(), index);
		}
	}
	
	private Database openDatabase(String dbId, int scope) {
		Database db = null;
		WebViewController ctrl = getController();
		switch (scope) {
		case 0:
			LogUtils.w("Never use Scope_Undefined");
			break;
		case 1:
			db = databases.get(dbId);
			if (db == null) {
				db = Database.openMemoryDatabase();
				db.setDbId(dbId);
				db.setScope(scope);
				databases.put(dbId, db);
			}
			break;
		case 2:
			if (ctrl != null) {
				db = ctrl.openDatabase(dbId);
			} break;
		default:
			db = WebDatabaseManager.getInstance()
					.openDatabase(dbId, scope);
		}
		return db;
	}
	
	private void addView(int type, String viewId, Object v) {
		if (viewId.startsWith("___")) {
			if (viewId.length() > 3) {
				otherViewIdSet.add(viewId);
				char c = viewId.charAt(3);
				if (c == 'c') {
					WebViewController ctrl = getController();
					if (ctrl != null)
						ctrl.getUIHelper().addView(type, viewId, v);
				} else if (c == 'a') {
					PPYActivityManager.getUIHelper().addView(type, viewId, v);
				}
			} else {
				LogUtils.e("invalid ___ viewId %s", viewId);
			}
		} else {
			uiHelper.addView(type, viewId, v);
		}
	}
	
	@CheckForNull
	private Object findView(int type, String viewId) {
		Object ret = null;
		if (viewId.startsWith("___")) {
			if (viewId.length() > 3) {
				char c = viewId.charAt(3);
				if (c == 'c') {
					WebViewController ctrl = getController();
					if (ctrl != null) {
						ret = ctrl.getUIHelper().findView(type, viewId);
					}
				} else if (c == 'a') {
					ret = PPYActivityManager.getUIHelper().findView(type, viewId);
				} else {
					LogUtils.e("invalid ___ viewId %s", viewId);
				}
			}
		} else {
			if (type == 10) {
				ret = parentWebView;
			} else {
				ret = uiHelper.findView(type, viewId);
			}
		}
		return ret;
	}
	
	private void removeView(int type, String viewId) {
		if (viewId.startsWith("___")) {
			if (viewId.length() > 3) {
				char c = viewId.charAt(3);
				if (c == 'c') {
					WebViewController ctrl = getController();
					if (ctrl != null)
						ctrl.getUIHelper().removeView(type, viewId);
				} else if (c == 'a') {
					PPYActivityManager.getUIHelper().removeView(type, viewId);
				} else {
					LogUtils.e("invalid ___ viewId %s", viewId);
				}
			}
		} else {
			uiHelper.removeView(type, viewId);
		}
	}
	
	@CheckForNull
	private ViewGroup findParent(int parent) {
		ViewGroup p = null;
		PPYWebView webView = parentWebView;
		if (webView == null)
			return null;
		switch (parent) {
		case 1:
			try {
				p = (ViewGroup) webView.getParent();
			} catch (Exception e) {
				LogUtils.w(e, "Failed in findParent");
			} break;
		case 0:
			p = webView; break;
		case 2:
			try {
				p = (ViewGroup) webView.getParent();
			} catch (Exception e) {
				LogUtils.w(e, "Failed in findParent");
			} break;
		case 3:
			try {
				p = (ViewGroup) webView.getParent();
			} catch (Exception e) {
				LogUtils.w(e, "Failed in findParent");
			} break;
		case 4:
			try {
				p = (ViewGroup) webView.getParent();
			} catch (Exception e) {
				LogUtils.w(e, "Failed in findParent");
			} break;
		case 5:
			try {
				p = (ViewGroup) webView.getParent();
			} catch (Exception e) {
				LogUtils.w(e, "Failed in findParent");
			} break;
		case 6:
			try {
				p = (ViewGroup) webView.getParent();
			} catch (Exception e) {
				LogUtils.w(e, "Failed in findParent");
			} break;
		}
		return p;
	}

    public void updateViewsVisibility(int visibility) {
        uiHelper.updateViewsVisibility(visibility);
    }

	public int isNewUI() {
		return 1;
	}
	
	private void updateProgress() {
        if (seekBar != null) {
            SeekBar sb = (SeekBar) seekBar.findViewById(RR.id("chip_seekbar"));
            ImageView iv = (ImageView) seekBar.findViewById(RR.id("chip_percent"));
            
            int i = sb.getProgress();
            iv.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(getOwnerActivity(), 20, 36, i * 175 / 100 + 45, 84));
            
            TextView tv1 = (TextView) seekBar.findViewById(RR.id("chip_papaya"));
            tv1.setText(String.valueOf(currentPapaya));
            
            TextView tv2 = (TextView) seekBar.findViewById(RR.id("chip_chip"));
            tv2.setText(String.valueOf(currentPapaya*100));
        }
	}
	
	public void shareToFriend(String shareText){
		Papaya.shareToFriend(getOwnerActivity(),shareText);
	}
	
	public void hideCheckinDialog() {
		if (getOwnerActivity() == null){
			try {
				View currentView = parentWebView;
				ViewParent vParent = currentView.getParent();
				while(vParent != null && !(vParent instanceof CheckinDialog)){
					vParent = vParent.getParent();
				}
				if(vParent != null) {
					CheckinDialog checkinDialog = (CheckinDialog)vParent;
					checkinDialog.hide();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void checkin2PopClientToWebLog(String label){
		CheckinUtil.trackEvent(label);
		}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
