package com.jalvedex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.view.PPYAbsoluteLayout;
import com.jalvedex.view.ViewControl;
import com.jalvedex.view.charge.SignalReceiver;
import com.jalvedex.view.charge.SimpleCustomDialog;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Main-thread access, sizes, view helpers, toasts and bitmaps.
 */
public class ViewUtils {
	/**
	 * The delay of runInHandlerThreadDelay, in milliseconds.
	 */
	private static final long SHORT_DELAY = 100;

	/**
	 * Posts to the main looper; null until initialize and again after destroy, when handler()
	 * takes a new one.
	 */
	private static Handler handler;
	/**
	 * Device pixels per density-independent pixel; 1 until initialize reads the display.
	 */
	private static float scale = 1;

	/**
	 * Takes the main handler and the display's scale; may be called again.
	 */
	public static synchronized void initialize() {
		// A second call keeps the handler it has and only reads the density again.
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		DisplayMetrics dm = Papaya.getApplicationContext().getResources().getDisplayMetrics();
		scale = dm.density;
	}

	/**
	 * Drops the main handler; initialize, or the next post, takes it again.
	 */
	public static synchronized void destroy() {
		handler = null;
	}

	/**
	 * Lets the bitmaps that nothing holds go now.
	 */
	public static void forceClearBitmap() {
		System.gc();
	}

	/**
	 * Takes a handler on demand, so posting after destroy still reaches the main thread.
	 */
	private static Handler handler() {
		if (handler == null) {
			initialize();
		}
		return handler;
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void assertMainThread() {
		if (!isMainThread()) {
			// Only logs; the caller goes on running on whatever thread it is on.
			LogUtils.e(new IllegalStateException(), "not in the main thread");
		}
	}

	/**
	 * Runs r at once on the main thread, else posts it there.
	 */
	public static void runInHandlerThread(Runnable r) {
		// On the main thread r has run before this returns, from any other thread only later, so
		// callers must not count on either order.
		if (isMainThread()) {
			r.run();
		} else {
			handler().post(r);
		}
	}

	/**
	 * Always posts, even from the main thread, so r runs 100 ms later and after the current work.
	 */
	public static void runInHandlerThreadDelay(Runnable r) {
		handler().postDelayed(r, SHORT_DELAY);
	}

	public static void post(Runnable r) {
		handler().post(r);
	}

	public static void postDelayed(Runnable r, long delay) {
		handler().postDelayed(r, delay);
	}

	/**
	 * Runs c on the main thread and waits for its result; def when it fails.
	 */
	public static <T> T callInHandlerThread(Callable<T> c, T def) {
		try {
			// On the main thread c runs in place; posting it and then waiting here would never
			// return.
			if (isMainThread()) {
				return c.call();
			}
			// Blocks until the main thread has run c, so a caller that the main thread is waiting
			// on never gets its answer.
			FutureTask<T> task = new FutureTask<T>(c);
			handler().post(task);
			// An exception from c arrives wrapped by get; it, an interruption, or any other
			// failure all give def.
			return task.get();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to call in handler thread");
			return def;
		}
	}

	public static void showToast(final String text, final int duration) {
		runInHandlerThread(new Runnable() {
			public void run() {
				Toast.makeText(Papaya.getApplicationContext(), text, duration).show();
			}
		});
	}

	/**
	 * Tells once, on the first screen after installing, where the further options are.
	 */
	public static void showMoreTipToast() {
		SharedPreferences prefs = Papaya.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The flag is stored before the toast is shown, so the tip appears at most once for the
		// "settings" preferences.
		if (!prefs.getBoolean("more_tip_shown", false)) {
			prefs.edit().putBoolean("more_tip_shown", true).commit();
			showToast(Papaya.getString("more_tip"), Toast.LENGTH_LONG);
		}
	}

	/**
	 * A size in design pixels (density-independent) in device pixels.
	 */
	public static int rp(int size) {
		// Example: at density 1.5, rp(10) = round(15.0) = 15 and rp(3) = round(4.5) = 5.
		return Math.round(size * scale);
	}

	public static int color(int rgb) {
		// Any alpha byte is dropped and the result is opaque: 0x80FF0000 gives 0xFFFF0000.
		return Color.rgb((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
	}

	@CheckForNull
	public static View find(View v, String idName) {
		// Null when no view with that id is found below v.
		return v.findViewById(RR.id(idName));
	}

	@CheckForNull
	public static View find(Activity a, String idName) {
		return a.findViewById(RR.id(idName));
	}

	/**
	 * Anything that is not a View, or a View with no ViewGroup parent, is left as it is.
	 */
	public static void removeFromSuperView(Object o) {
		if (o instanceof View) {
			ViewParent parent = ((View) o).getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView((View) o);
			}
		}
	}

	public static void addView(ViewGroup parent, View v) {
		addView(parent, v, false);
	}

	/**
	 * With detach, v leaves its old parent first.
	 */
	public static void addView(ViewGroup parent, View v, boolean detach) {
		// Without detach, v must have no parent, or ViewGroup.addView throws
		// IllegalStateException.
		if (detach) {
			// Already a child of parent: nothing is added again, so the order of the children
			// stays.
			if (v.getParent() == parent) {
				return;
			}
			removeFromSuperView(v);
		}
		parent.addView(v);
	}

	@SuppressWarnings("deprecation")
	public static AbsoluteLayout.LayoutParams rawAbsoluteLayoutParams(Context ctx, int w, int h, int x, int y) {
		// Sizes and position are taken as given, not scaled by rp.
		return new AbsoluteLayout.LayoutParams(w, h, x, y);
	}

	public static PPYAbsoluteLayout.LayoutParams rawPPYAbsoluteLayoutParams(Context ctx, int w, int h, int x, int y) {
		return new PPYAbsoluteLayout.LayoutParams(w, h, x, y);
	}

	/**
	 * Opens the charge dialog titled title, its window at (x, y) and w wide; a gets its signals
	 * when it is a SignalReceiver. Nothing is charged here, so the wait ends at once in the done
	 * state, whose OK closes the dialog.
	 */
	public static void showCharge(Activity a, String title, int x, int y, int w) {
		SimpleCustomDialog dlg = new SimpleCustomDialog(a);
		if (a instanceof SignalReceiver) {
			dlg.registerSignalReceiver((SignalReceiver) a);
		}
		dlg.setTitle(title);
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		// With LEFT | TOP, x and y are offsets from the screen's top-left corner instead of from
		// its centre.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.x = x;
		lp.y = y;
		lp.width = w;
		dlg.getWindow().setAttributes(lp);
		// The waiting state is set before show and the done state after it, so the dialog shows
		// the done state once open.
		dlg.setWaitingState("charge");
		dlg.show();
		dlg.setDoneState();
	}

	public static void setVisibility(Object o, int visibility) {
		if (o instanceof View) {
			((View) o).setVisibility(visibility);
		}
	}

	@SuppressWarnings("deprecation")
	public static void setViewFrame(Object o, int x, int y, int w, int h) {
		// Replaces any layout params; x and y only take effect in an AbsoluteLayout parent.
		if (o instanceof View) {
			((View) o).setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		}
	}

	/**
	 * A ViewControl or Dialog decides itself where it shows; a plain View needs a parent, else
	 * nothing happens.
	 */
	public static void showInView(Object o, ViewGroup parent, boolean animated) {
		if (o instanceof ViewControl) {
			((ViewControl) o).showInView(parent, animated);
		} else if (o instanceof Dialog) {
			((Dialog) o).show();
		} else if (o instanceof View && parent != null) {
			View v = (View) o;
			// Detaches v from any other parent; if parent already holds it, it is only made
			// visible again.
			addView(parent, v, true);
			v.setVisibility(View.VISIBLE);
			if (animated) {
				v.startAnimation(makeSlideAnimation(Gravity.BOTTOM));
			}
		}
	}

	public static void hide(Object o, boolean animated) {
		if (o instanceof ViewControl) {
			((ViewControl) o).hide(animated);
		} else if (o instanceof Dialog) {
			((Dialog) o).dismiss();
		} else if (o instanceof View) {
			View v = (View) o;
			if (animated) {
				// Stops a running animation; no hide animation is played, the view just goes.
				v.clearAnimation();
			}
			v.setVisibility(View.GONE);
		}
	}

	public static WindowManager getWindowManager(Context ctx) {
		return (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Slides in from the side that gravity names.
	 */
	public static Animation makeSlideAnimation(int gravity) {
		// Only TOP starts the view one own height above its place; any other vertical gravity, or
		// none, starts it one height below.
		float fromY = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? -1 : 1;
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0);
	}

	public static int getOrientation(Activity a) {
		// With no activity, the application's configuration is read.
		Context ctx = a == null ? Papaya.getApplicationContext() : a;
		return ctx.getResources().getConfiguration().orientation;
	}

	public static boolean isEmulator(Context ctx) {
		return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT)
				|| Build.FINGERPRINT.startsWith("generic");
	}

	public static void openExternalUri(Activity a, String uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			if (a != null) {
				a.startActivity(intent);
			} else {
				// Starting from the application context needs a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Papaya.getApplicationContext().startActivity(intent);
			}
		} catch (Exception e) {
			// Failures, such as no app handling the uri, are only logged.
			LogUtils.e(e, "Failed to open %s", uri);
		}
	}

	public static void startCameraActivity(Activity a, int requestCode) {
		a.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
	}

	public static void startGalleryActivity(Activity a, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		a.startActivityForResult(intent, requestCode);
	}

	/**
	 * The camera's picture, from the result's uri or its "data" thumbnail, scaled to fit w x h.
	 */
	@CheckForNull
	public static Bitmap getCameraBitmap(Activity a, Intent data, int w, int h, boolean keepAspect) {
		if (data == null) {
			return null;
		}
		// A uri in the result wins over the thumbnail in the extras.
		if (data.getData() != null) {
			return createScaledBitmap(a.getContentResolver(), data.getData(), w, h, keepAspect);
		}
		Object thumb = data.getExtras() == null ? null : data.getExtras().get("data");
		return thumb instanceof Bitmap ? scale((Bitmap) thumb, w, h, keepAspect) : null;
	}

	@CheckForNull
	public static Bitmap createScaledBitmap(ContentResolver cr, Uri uri, int w, int h, boolean keepAspect) {
		InputStream in = null;
		try {
			in = cr.openInputStream(uri);
			Bitmap b = BitmapFactory.decodeStream(in);
			return b == null ? null : scale(b, w, h, keepAspect);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to load %s", uri);
			return null;
		} finally {
			// Closed whether decoding worked or not.
			IOUtils.close(in);
		}
	}

	private static Bitmap scale(Bitmap b, int w, int h, boolean keepAspect) {
		if (keepAspect) {
			// Example: a 480x320 picture into 240x240 gives f = min(0.5, 0.75) = 0.5 and 240x160.
			float f = Math.min((float) w / b.getWidth(), (float) h / b.getHeight());
			// A picture already inside the box comes back as the same object, never enlarged.
			if (f >= 1) {
				return b;
			}
			// At least 1 pixel per side, since Bitmap.createScaledBitmap rejects zero sizes.
			w = Math.max(1, Math.round(b.getWidth() * f));
			h = Math.max(1, Math.round(b.getHeight() * f));
		}
		// Without keepAspect the picture is stretched to exactly w x h, enlarged as well.
		return Bitmap.createScaledBitmap(b, w, h, true);
	}

	public static byte[] compressBitmap(Bitmap b, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// quality runs 0 to 100 and is ignored by lossless formats such as PNG.
		b.compress(format, quality, out);
		return out.toByteArray();
	}

	@CheckForNull
	public static Bitmap bitmapFromFD(CacheFileDescriptor fd) {
		return bitmapFromFD(fd, Bitmap.Config.ARGB_8888);
	}

	@CheckForNull
	public static Bitmap bitmapFromFD(CacheFileDescriptor fd, Bitmap.Config config) {
		if (fd == null) {
			return null;
		}
		InputStream in = fd.openInput();
		// A descriptor whose file can't be opened gives null.
		if (in == null) {
			return null;
		}
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = config;
			// The config is only a preference for the decoder; data it can't decode gives null.
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			IOUtils.close(in);
		}
	}

	@CheckForNull
	public static Drawable drawableFromFD(CacheFileDescriptor fd) {
		Bitmap b = bitmapFromFD(fd);
		// The app's resources give the drawable the display's density.
		return b == null ? null : new BitmapDrawable(Papaya.getApplicationContext().getResources(), b);
	}
}
