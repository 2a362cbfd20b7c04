/*
 * Shared static UI helpers for the offer screens show alert dialogs and toasts, open links, toggle
 * views, convert dp to pixels and load density-scaled drawables from classpath assets. Alert
 * dialogs are tracked in a shared list of weak references, so dismissDialogs and dismissAllDialogs
 * can close them later. Decoded bitmaps are cached by asset path through soft references, and
 * loadDrawable wraps them in a drawable scaled by OffersSdk.density. prepareActivity starts an
 * asynchronous notification fetch, and a non-empty result appears as a toast.
 */
package com.jalvedex.offer.net;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.offer.PPYOffers;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class DialogHelper {

	/**
	 * Holds WeakReference wrappers of shown dialogs, so tracking never keeps a dialog alive;
	 * cleared entries remain until dismissAllDialogs empties the list.
	 */
	public static ArrayList dialogs = new ArrayList();
	/**
	 * Maps an asset path to a SoftReference of its decoded Bitmap; the collector may clear entries
	 * under memory pressure, so each lookup checks them.
	 */
	private static final ParamMap drawableCache = new ParamMap(4);

	private static DialogInterface.OnCancelListener cancelListener = new DialogCancelListener();

	public static void showAlertDialog(Context context, int dialogId, final String title, final String message) {
		AlertDialog theDialog = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).
				setMessage(message).create();
		// Registered before showing so the dismiss helpers can find it later.
		DialogHelper.dialogs.add(new WeakReference(theDialog));
		theDialog.setCanceledOnTouchOutside(true);
		theDialog.setOnCancelListener(DialogHelper.cancelListener);
		theDialog.show();
	}

	public static void showToast(Context context, CharSequence message, boolean longTime) {
        // 上下文不为空才会创建
        if(context!=null){
            try {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

	}

	public static void openUrl(Context context, String url) {
		if (!Utils.isEmpty(url)) {
			try {
				context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
			} catch (Exception e) {
				// ignored
			}
		}
	}

	public static void hideView(View view, int logId) {
		// 8 is View.GONE, so the view is hidden and takes no layout space.
		if (view != null)
			view.setVisibility(8);
	}

	/**
	 * Null-safe.
	 */
	public static void setViewVisibility(View view, int visibility) {
		if (view != null)
			view.setVisibility(visibility);
	}

	/**
	 * Readies an offer screen: fetches the server's notification for it.
	 */
	public static void prepareActivity(Context context) {
		fetchNotification(context);
	}

	public static int dpToPx(int s) {
		// Only positive sizes are scaled; zero and negatives come back unchanged. Example: density
		// 2.0 and s 10 give 20.5, cast down to 20, so the added 0.5 rounds to nearest.
		if (s > 0)
			s = (int) (OffersSdk.density * s + 0.5f);
		return s;
	}

	public static void dismissDialogs(Context context) {
		try {
			Iterator iter = DialogHelper.dialogs.iterator();
			while (iter.hasNext()) {
				Dialog theDialog = (Dialog) ((WeakReference) iter.next()).get();
				// Compares the dialog's context by identity, so only dialogs built with this exact
				// context are closed and removed; other entries, including collected ones, stay in
				// the list.
				if (theDialog != null && theDialog.getContext() == context) {
					theDialog.dismiss();
					iter.remove();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void fetchNotification(final Context context) {
		try {
			// The load runs asynchronously, and the listener acts on whatever response the task
			// delivers.
			new JsonLoadTask(new ManagedTask.Listener() {
				public final void onResult(ManagedTask task, Object result) {
					JSONObject response = (JSONObject) result;
					if (response != null) {
						// The null fallback turns a missing key into null, which the isEmpty check
						// then filters out.
						String notification = response.optString("notification", null);
						if (!Utils.isEmpty(notification))
							DialogHelper.showToast(context, notification, false);
					}
				}
			}, WebUtils2.buildUrl("notification", (Map) null)).execute(new Void[0]);
		} catch (Exception e) {
			// ignored
		}
	}

	public static Drawable loadDrawable(String drawable) {
		Drawable theDrawable = null;
		Bitmap bitmap = loadBitmap(drawable);
		if (bitmap != null)
			theDrawable = new ScaledBitmapDrawable(bitmap);
		return theDrawable;
	}

	private static Bitmap loadBitmap(String filePath) {
		ParamMap drawableCache = DialogHelper.drawableCache;
		SoftReference reference = (SoftReference) drawableCache.values.get(filePath);
		Bitmap bitmap = null;
		if (reference != null) {
			bitmap = (Bitmap) reference.get();
			// drop stale cache entries
			if (bitmap == null || bitmap.isRecycled()) {
				drawableCache.values.remove(filePath);
				bitmap = null;
			}
		}

		if (bitmap == null) {
			try {
				// Reads from the classpath relative to PPYOffers, not through Android's
				// AssetManager.
				InputStream resourceAsStream = PPYOffers.class.getResourceAsStream("/assets/drawables/"+filePath);

				bitmap = BitmapFactory.decodeStream(resourceAsStream);

				ParamMap cache = DialogHelper.drawableCache;
				// Only a successful decode is cached, so a failed one is retried on the next call.
				if (filePath != null && bitmap != null) {
					cache.values.put(filePath, new SoftReference(bitmap));
				}
			} catch (final Exception e) {
				// Failures are logged as a warning rather than rethrown.
				OfferListCallback.logWarning(null, "Failed to load bitmap %s: %s", new Object[] { filePath, e });
			}
		}

		return bitmap;
	}

	public static void dismissAllDialogs() {
		try {
			for (final WeakReference dialog : (Iterable<WeakReference>) DialogHelper.dialogs) {
				final Dialog theDialog = (Dialog) dialog.get();
				if (theDialog != null) {
					theDialog.dismiss();
				}
			}
			// Clears every entry, including those whose dialog was already collected.
			DialogHelper.dialogs.clear();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	static final class ScaledBitmapDrawable extends BitmapDrawable {
		private float density;

		public ScaledBitmapDrawable(Bitmap bitmap) {
			super(bitmap);
			// Density is captured once at construction, so later changes to OffersSdk.density
			// don't affect this drawable.
			this.density = OffersSdk.density;
		}

		public final int getIntrinsicHeight() {
			int intrinsicHeight = super.getIntrinsicHeight();
			// For example, a 24-pixel bitmap at density 1.5 gives 36.5, which the cast truncates
			// to 36.
			return (int) (intrinsicHeight * this.density + 0.5f);
		}

		public final int getIntrinsicWidth() {
			int intrinsicWidth = super.getIntrinsicWidth();
			return (int) (intrinsicWidth * this.density + 0.5f);
		}
	}

}
