package com.jalvedex.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvedex.CacheManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.WebCache;
import com.jalvedex.web.WebConstants;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

/**
 * Keeps the photo receiver and its config in static fields, so that the result
 * of taking a photo can still be delivered after the host activity has been
 * re-created.
 */
public class TakePhotoBridge {

	private static final int SOURCE_CAMERA 	= 0;
	private static final int SOURCE_GALLERY	= 1;

	public static interface Receiver {
		/**
		 * Called when photo has been taken. The web path of photo will be send
		 * back for uploading.
		 * 
		 * @param photoPath
		 *            web path of the photo
		 */
		public void onPhotoTaken(String photoPath);

		/**
		 * Called when photo will not be taken.
		 */
		public void onPhotoCancel();
	}

	public static final class Config {
		public int					source;
		public Bitmap.CompressFormat	format;
		public int					width;
		public int					height;
		public int					quality;

		public Config(int source, Bitmap.CompressFormat format, int width, int height, int quality) {
			this.source = source;
			this.format = format;
			this.width = width;
			this.height = height;
			this.quality = quality;
		}
	}

	private static Receiver	s_receiver;
	private static Config	s_config;

	/**
	 * Start taking photo from camera or gallery with a callback.
	 * 
	 * @param activity
	 *            activity for taking photo
	 * @param receiver
	 *            callback when photo is taken or cancelled
	 * @param cfg
	 *            how the photo should be taken
	 */
	public static void startTakenPhoto(@CheckForNull Activity activity, @NonNull Receiver receiver, @NonNull Config cfg) {
		// These are kept statically until the activity result comes back, which may be delivered
		// to a new activity instance.
		s_receiver = receiver;
		s_config = cfg;

		if (cfg.source == SOURCE_CAMERA) {
			// The codes 13 and 14 must match the requestCode checks in onPhtotoTaken. Any code
			// other than 13 is treated as a gallery result.
			ViewUtils.startCameraActivity(activity, 13);
		} else {
			ViewUtils.startGalleryActivity(activity, 14);
		}
	}

	/**
	 * Process photo result in a bridge.
	 * 
	 * @param activity
	 *            host activity
	 * @param requestCode
	 *            request code
	 * @param resultCode
	 *            result code
	 * @param data
	 *            result data
	 */
	public static void onPhtotoTaken(@NonNull Activity activity, int requestCode, int resultCode, @NonNull Intent data) {
		if (s_receiver == null) {
			LogUtils.e("photo receiver is null");
			return;
		}

		try {
			if (resultCode == Activity.RESULT_OK) {
				Bitmap bm;
				if (requestCode == 13){
					bm = ViewUtils.getCameraBitmap(activity, data, s_config.width, s_config.height, true);
				}else {
					ContentResolver resolver = activity.getContentResolver();
					bm = ViewUtils.createScaledBitmap(resolver, data.getData(), s_config.width, s_config.height, true);
				}
				WebCache cache = CacheManager.getWebCache();
				if (bm != null) {
					// The current time in milliseconds is used as the cache key, so each photo
					// gets its own file name.
					String key = String.valueOf(System.currentTimeMillis());
					File localFile = cache.getCacheFile(key);
					IOUtils.saveBitmap(bm, localFile, s_config.format, s_config.quality);
					// The receiver is called with the web cache path, not the file system path.
					s_receiver.onPhotoTaken(WebConstants.CONTENT_WEB_CACHE_PREFIX + localFile.getName());
				} else {
					s_receiver.onPhotoCancel();
				}
			} else {
				s_receiver.onPhotoCancel();
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to process taken photo in bridge");
		}
		// The receiver is called at most once, and then cleared even if processing threw. s_config
		// is kept until clear().
		s_receiver = null;
	}

	public static void clear() {
		s_config = null;
		s_receiver = null;
	}

}
