package com.jalvedex.web;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.payment.PaypalWrapper;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.TakePhotoBridge;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.json.JSONArray;

import java.util.Arrays;
import java.util.Map;

/**
 * A page screen: one WebViewController, opened at the "init_url" extra, as a stand-alone
 * activity or as a tab of EntryActivity.
 */
public class WebActivity extends TitleActivity {
	protected WebViewController webViewController;
	/**
	 * Numbers this screen's uploads from 1; with hashCode it lets the server's answer name the
	 * screen and the upload.
	 */
	private int uploadCount;

	protected WebViewController createWebViewController(@CheckForNull String initUrl) {
		return new WebViewController(this, initUrl);
	}

	@Override
	protected View createContentView(Bundle savedState) {
		// initUrl is null when the intent has no "init_url".
		webViewController = createWebViewController(getIntent().getStringExtra("init_url"));
		return webViewController.getContentLayout();
	}

	public WebViewController getWebViewController() {
		return webViewController;
	}

	public void openUrl(String url) {
		webViewController.openUrl(url);
	}

	public void enableRemoteDebug() {
		PPYWebView view = webViewController.getTopWebView();
		if (view != null) {
			view.enableRemoteDebug();
		}
	}

	@CheckForNull
	public String getInitialTextInput() {
		return null;
	}

	@CheckForNull
	public Object getInitialImgURI() {
		return null;
	}

	public void uploadInitialImg() {
	}

	/**
	 * The name of the EntryActivity tab that hosts this page, else "".
	 */
	public String getTabName() {
		Activity parent = getParent();
		if (parent instanceof EntryActivity) {
			for (Map.Entry<Integer, String> e : EntryActivity.TAB_IDX_NAME.entrySet()) {
				// The tab activities are looked up under "papaya" followed by their tab index.
				if (((ActivityGroup) parent).getLocalActivityManager().getActivity("papaya" + e.getKey()) == this) {
					return e.getValue();
				}
			}
		}
		return "";
	}

	/**
	 * As the page's back() asks: closes this page screen, or in a tab goes back a page as the back
	 * key does.
	 */
	public void priaBack(int animMode) {
		// A stand-alone page screen closes; inside a tab only the page goes back.
		if (getParent() == null) {
			finish();
		} else {
			webViewController.onBackClicked();
		}
	}

	public void onImageUploaded(int uploadId, int pictureId) {
		callPage("imageuploaded", "imageuploaded(" + uploadId + "," + pictureId + ")");
	}

	public void onImageUploadFailed(int uploadId) {
		callPage("imageuploadfailed", "imageuploadfailed(" + uploadId + ")");
	}

	/**
	 * Calls the page's function func, where the page defines it.
	 */
	private void callPage(String func, String js) {
		PPYWebView view = webViewController.getTopWebView();
		// With no top page the call is dropped.
		if (view != null) {
			view.noWarnCallJS(func, js);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		webViewController.onResume();
	}

	@Override
	protected void onPause() {
		// The controller pauses before the activity does, the reverse of onResume.
		webViewController.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The controller closes while the activity is still alive.
		webViewController.close();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is used up only when the controller handled it; otherwise the activity gets
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK && webViewController.onBackClicked()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * No options menu while the top page has disabled it (enableMenu_(0)).
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		PPYWebView view = webViewController.getTopWebView();
		// With no top page the menu is allowed.
		return super.onPrepareOptionsMenu(menu) && (view == null || view.isMenuEnabled());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		webViewController.onOrientationChanged(newConfig.orientation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any failure while handling a result is logged, not thrown, so it doesn't bring down the
		// screen.
		try {
			switch (requestCode) {
			// These request codes must match the ones used when the activities were started.
			case 11:
			case 12:
				WebTakePhotoHelper.onPhotoTaken(this, requestCode, resultCode, data);
				break;
			case 13:
			case 14:
				TakePhotoBridge.onPhtotoTaken(this, requestCode, resultCode, data);
				break;
			case 8:
				PaypalWrapper.onActivityFinished(resultCode, data, this);
				break;
			case 10:
				// Both extras may be present; the url opens before the script runs.
				if (resultCode == RESULT_OK && data != null) {
					if (data.getStringExtra("url") != null) {
						webViewController.openUrl(data.getStringExtra("url"));
					}
					if (data.getStringExtra("script") != null) {
						webViewController.callJS(data.getStringExtra("script"));
					}
				}
				break;
			case 5:
				if (resultCode == RESULT_OK && data != null) {
					// Each string list goes to the page as a JSON array literal.
					callPage("addressbookpicked", "addressbookpicked(" + new JSONArray(Arrays.asList(data.getStringArrayExtra("vcard")))
							+ "," + new JSONArray(Arrays.asList(data.getStringArrayExtra("email"))) + ")");
				}
				break;
			case 6:
			case 7:
				PPYWebView view = webViewController.getTopWebView();
				// The country info goes to the top page's script, so nothing happens when no page
				// is open.
				if (resultCode == RESULT_OK && data != null && view != null) {
					view.getPapayaScript().setSubmitScoreCountryInfo(data.getStringExtra("country"),
							data.getStringExtra("ccode"));
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				// 1 and 3 come from the camera, 2 and 4 from the gallery
				Bitmap bm = resultCode != RESULT_OK ? null : requestCode % 2 == 1 ? ViewUtils.getCameraBitmap(this, data, 240, 240, true)
						: ViewUtils.createScaledBitmap(getContentResolver(), data.getData(), 240, 240, true);
				// Pictures are fitted into 240x240 keeping their aspect; a cancelled or unreadable
				// pick uploads nothing.
				if (bm != null) {
					// the server's answer 71 names this screen and the upload
					PotpPhotoUploadHelper.startUploading(this);
					// ++ comes first, so the first upload is 1; JPEG quality 35 keeps the upload
					// small.
					Papaya.send(71, hashCode(), ++uploadCount, ViewUtils.compressBitmap(bm, Bitmap.CompressFormat.JPEG, 35), "jpg");
					// Recycled only after compressing, since a recycled bitmap has no pixels left.
					bm.recycle();
				}
				break;
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to handle activity result %d", requestCode);
		}
	}
}
