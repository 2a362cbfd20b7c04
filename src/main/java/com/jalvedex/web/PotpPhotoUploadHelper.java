/*
 * Relays image upload results to a WebActivity through static methods. In one path, startUploading
 * stores a single activity, and the next onImageUploaded or onImageUploadFailed call forwards to
 * it once and then forgets it. In the other path, the fire methods look up the activity by hash
 * code through PPYActivityManager on each call. Exceptions thrown by the activity are logged, not
 * rethrown.
 */
package com.jalvedex.web;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.utils.LogUtils;

public class PotpPhotoUploadHelper {
	/**
	 * Holds at most one waiting activity; calling startUploading again replaces it.
	 */
	private static WebActivity s_activity;
	
	private PotpPhotoUploadHelper() { }
	
	public static void startUploading(WebActivity activity) {
		s_activity = activity;
	}
	
	public static void onImageUploaded(int uploadId, int pictureId) {
		if (s_activity != null) {
			try {
				s_activity.onImageUploaded(uploadId, pictureId);
			} catch (Exception e) {
				LogUtils.e(e, "Failed to invoke onImageUploaded");
			}
		}
		// Cleared even when no activity was set or the call threw, so each startUploading receives
		// at most one result.
		s_activity = null;
	}
	
	public static void onImageUploadFailed(int uploadId) {
		if (s_activity != null) {
			try {
				s_activity.onImageUploadFailed(uploadId);
			} catch (Exception e) {
				LogUtils.e(e, "Failed to invoke onImageUploadFailed");
			}
		}
		s_activity = null;
	}
	
	/**
	 * Synchronized on the class and does not touch s_activity. If no activity matches hashCode,
	 * nothing happens.
	 */
	public static synchronized void fireImageUploaded(int hashCode, int uploadId, int pictureId) {
		try {
			WebActivity activity = PPYActivityManager.findActivity(WebActivity.class, hashCode);
			if (activity != null) {
				activity.onImageUploaded(uploadId, pictureId);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to fireImageUploaded");
		}
	}
	
	public static synchronized void fireImageUploadFailed(int hashCode, int uploadId) {
		try {
			WebActivity activity = PPYActivityManager.findActivity(WebActivity.class, hashCode);
			if (activity != null) {
				activity.onImageUploadFailed(uploadId);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to fireImageUploaded");
		}
	}
	
	public static void clear() {
		s_activity = null;
	}
}
