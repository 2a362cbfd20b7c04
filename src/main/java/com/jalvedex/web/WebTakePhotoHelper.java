/*
 * Connects a web page's photo request to the Android camera or gallery and returns the result to
 * the page. takePhoto stores the web view and its JSON config in static fields, then starts the
 * camera (request code 11) or the gallery (12) from the view's owner activity. The activity result
 * must then be passed to onPhotoTaken, which reads the same fields, scales the image, saves it to
 * the web cache and calls the page's callback. Only one request can be pending at a time, and
 * onPhotoTaken resets both fields when it finishes.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvedex.CacheManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

import org.json.JSONObject;

public class WebTakePhotoHelper {
    @CheckForNull
    private static PPYWebView S_WEBVIEW;
    @CheckForNull
    private static JSONObject S_CONFIG;

    public static void takePhoto(@NonNull PPYWebView webView, @NonNull JSONObject config) {
        // Non-null fields mean an earlier request never reached onPhotoTaken; this is only logged,
        // and the old request is then replaced.
        if (S_WEBVIEW != null || S_CONFIG != null) {
            LogUtils.dw("invalid states for takePhoto");
        }
        S_WEBVIEW = webView;
        S_CONFIG = config;

        try {
            Activity activity = S_WEBVIEW.getOwnerActivity();
            // With no owner activity nothing is launched, but the static fields stay set until
            // onPhotoTaken runs.
            if (activity != null) {
                // A missing "source" means camera; any value other than SOURCE_CAMERA (0) opens
                // the gallery, not just SOURCE_GALLERY.
                int source = config.optInt("source", SOURCE_CAMERA);
                // request codes: 11 = camera, 12 = gallery
                if (source == SOURCE_CAMERA)
                    ViewUtils.startCameraActivity(activity, 11);
                else
                    ViewUtils.startGalleryActivity(activity, 12);
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to start take picture");
        }
    }

    private static final int SOURCE_CAMERA = 0;
    private static final int SOURCE_GALLERY = 1;

    public static void onPhotoTaken(@NonNull Activity activity, int requestCode, int resultCode, @NonNull Intent data) {
        try {
            if (S_WEBVIEW == null || S_CONFIG == null) {
                LogUtils.e("webview or config is null");
            } else {
                if (activity != S_WEBVIEW.getOwnerActivity()) {
                    LogUtils.dw("activity is not equal!");
                }

                Bitmap bitmap = null;
                String callback = S_CONFIG.optString("callback");
                String id = S_CONFIG.optString("id", "");
                // A cancelled or failed result leaves bitmap null, so the callback receives status
                // 0 and null.
                if (resultCode == Activity.RESULT_OK) {
                    int width = S_CONFIG.optInt("width", 128);
                    int height = S_CONFIG.optInt("height", 128);
                    // Only request code 11 takes the camera path; any other code is treated as a
                    // gallery pick and reads the image URI from data.
                    if (requestCode == 11) {
                        bitmap = ViewUtils.getCameraBitmap(activity, data, width, height, true);
                    } else {
                        bitmap = ViewUtils.createScaledBitmap(activity.getContentResolver(), data.getData(), width, height, true);
                    }
                }
                if (bitmap != null) {
                    // The cache file name depends only on "id", so requests with the same id, or
                    // with no id, overwrite the same file.
                    String name = "__pria_take_" + id;
                    File file = CacheManager.getWebCache().getCacheFile(name);
                    // Only the exact format "png" gives PNG; anything else is saved as JPEG at
                    // quality 35 unless "quality" is set.
                    boolean isPNG = "png".equals(S_CONFIG.optString("format"));
                    IOUtils.saveBitmap(bitmap, file, isPNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, S_CONFIG.optInt("quality", 35));
                    // With callback "onPhoto" and id "a" this runs onPhoto('a', 1,
                    // '<prefix>__pria_take_a').
                    S_WEBVIEW.callJSFunc("%s('%s', %d, '%s')", callback, id, 1, WebConstants.CONTENT_WEB_CACHE_PREFIX + file.getName());
                } else {
                    S_WEBVIEW.callJSFunc("%s('%s', %d, null)", callback, id, 0);
                }
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to process taken picture");
        }
        // These resets sit after the try, so a request that throws still leaves no pending state
        // behind.
        S_WEBVIEW = null;
        S_CONFIG = null;
    }
}
