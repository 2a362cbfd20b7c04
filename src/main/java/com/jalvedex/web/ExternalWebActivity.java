/*
 * Shows the page named by the url extra in an in-app WebView with a centred loading mask, keeping
 * every link inside the view and handing downloads to an outside viewer. Pages get a JavaScript
 * object named _papaya_script, a ScriptHook, which can close the screen with a URL or script as
 * the result, read device, app and session values, query the friend list and send analytics
 * events. Hook calls that touch the activity, friends or analytics go through the ViewUtils
 * handler-thread helpers.
 */
package com.jalvedex.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.chat.UserCard;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.MaskLoadingView;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

public class ExternalWebActivity extends TitleActivity {
	private MaskLoadingView loadingView;
	private WebView webView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		webView = (WebView) findViewById(RR.id("webview"));
		loadingView = new MaskLoadingView(this, 1, 0);
		loadingView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        ((RelativeLayout)findViewById(RR.id("webbase"))).addView(loadingView, lp);

		WebSettings webSettings = webView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// JavaScript runs but cannot open windows by itself, and form data is not saved.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setLoadsImagesAutomatically(true);
		
		WebViewClient wvc = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link, off-site ones included, loads in this same view instead of an
				// outside browser.
				loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The mask covers the span between page start and page finish.
				loadingView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		};
		webView.setWebViewClient(wvc);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are handed to whatever app handles ACTION_VIEW for the URL.
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		webView.addJavascriptInterface(new ScriptHook(this), "_papaya_script");
		// A null url string is skipped by loadUrl, leaving the view empty.
		loadUrl(getIntent().getExtras().getString("url"));
	}
	
	@Override
	public void onDestroy() {
		// destroy is guarded so a failure there still lets super.onDestroy run.
		try {
			webView.destroy();
		} catch (Exception e) {
			LogUtils.w("Failed to destroy webView: " + e);
		}
		super.onDestroy();
	}
	
	@Override
	protected int myLayout() {
		return RR.layoutID("external_url");
	}
	
	@Override
	protected String title() {
		return "what is this";
	}

	public void loadUrl(String url) {
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen instead of stepping back through page history; other keys are
		// reported unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}
	
    /**
     * External means a "://" after at least one character and no default web address in the
     * string; a relative path such as "/page" is never external.
     */
    public static Boolean isExternalUrl(String url) {
    	return url != null && url.indexOf("://") > 0 && url.indexOf(PapayaConfig.DEFAULT_WEB_ADDRESS) < 0;
    }
    public static final class ScriptHook {
        ExternalWebActivity activity;
        public ScriptHook(ExternalWebActivity activity) {
            this.activity = activity;
        }
        /**
         * Both close methods post to the handler thread, put their value in the result intent
         * under "url" or "script" and finish with RESULT_OK so the caller can act on it.
         */
        public void closeAndRedirect(final String url) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent();
                    i.putExtra("url", url);
                    activity.setResult(RESULT_OK, i);
                    activity.finish();
                }
            });
        }
        public void closeAndCallback(final String script) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent();
                    i.putExtra("script", script);
                    activity.setResult(RESULT_OK, i);
                    activity.finish();
                }
            });
        }
        
        public String DUID() {
            return SysUtils.DEVICE_ID;
        }
        
        public String androidID() {
            return SysUtils.ANDROID_ID;
        }
        /**
         * model, supportPaypal, language and supportZong return fixed values whatever the device
         * or settings.
         */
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
        public int supportZong() {
        	return 1;
        }
        public String identifier() {
        	return PapayaConfig.PACKAGE_NAME;
        }
        /**
         * userId and userNickname read the current session directly on the calling thread.
         */
        public int userId() {
        	return Papaya.getSession().getUserID();
        }
        public String userNickname() {
        	return Papaya.getSession().getDispname();
        }
        public int isFriend_(final int uid) {
            // Runs the lookup on the handler thread and returns 1 for a friend, 0 otherwise; 0 is
            // also the fallback passed to callInHandlerThread.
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
                    // Builds a flat array alternating user id and name, e.g.
                    // [12,"name1",40,"name2"]; friends without a name are skipped, and with
                    // onlineOnly above 0 so are those whose state is 0.
                    JSONArray array = new JSONArray();
                    List<UserCard> friends = Papaya.getSession().getFriends().toList();
                    for (int i = 0; i < friends.size(); i++) {
                        UserCard card = friends.get(i);
                        if (card.getName() != null)
                        {
                            if (onlineOnly > 0) {
                                if (card.getState() != 0) {
                                    array.put(card.getUserID());
                                    array.put(card.getName());
                                }
                            }
                            else
                            {
                                array.put(card.getUserID());
                                array.put(card.getName());
                            }
                        }
                    }
                    // An empty array comes back as the literal "[]", the same text as the
                    // fallback.
                    return array.length() == 0 ? "[]" : array.toString();
                }
            }, "[]");
        }
        
        /**
         * Analytics calls are posted to the handler thread and return at once.
         */
        public void ga_track_page(final String s) {
        	ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					GATrackWrapper.trackPageView(s);
				}
			});
        }
        public void ga_track_event(final String category, final String action, final String label, final int value) {
        	ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					GATrackWrapper.trackEvent(category, action, label, value);
				}
			});
        }
    }
}
