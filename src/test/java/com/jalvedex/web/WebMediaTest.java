package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;

import com.jalvedex.AppDriver;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.SoundRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WebMediaTest {

	@Test
	public void aCancelledCameraTellsThePageAndAPhotoIsUploaded() throws Exception {
		AppDriver app = new AppDriver();
		final EntryActivity entry = app.startAndLogIn("13800000001", "secret1");
		WebActivity home = app.tab(entry, "home");
		final PPYWebView view = home.getWebViewController().getTopWebView();
		ShadowActivity screen = shadowOf(home);

		// With source 0 the script starts the camera; a cancel has to reach the page as photoTaken
		// with the same id "p1", status 0 and null data.
		view.getPapayaScript().takePhoto("{\"callback\":\"photoTaken\",\"id\":\"p1\",\"source\":0}");
		// Runs the work queued on the main thread, so the camera intent has been started before it
		// is read.
		ShadowLooper.idleMainLooper();
		Intent camera = screen.getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		screen.receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:photoTaken('p1', 0, null)", shadowOf(view).getLastLoadedUrl());

		view.getPapayaScript().uploadCamera();
		ShadowLooper.idleMainLooper();
		camera = screen.getNextStartedActivity();
		// A 64 by 48 bitmap in the "data" extra plays the camera's thumbnail result.
		screen.receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		// The upload finishes asynchronously, so the test polls for up to 10 s until the page gets
		// imageuploaded with 1 as its first argument.
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return String.valueOf(shadowOf(view).getLastLoadedUrl()).contains("imageuploaded(1,");
			}
		}));
	}

	@Test
	public void aRecordingStopsAtItsLimit() {
		// External storage is reported mounted first; startRecord answers 1 when recording has
		// started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(1, SoundRecord.startRecord());
		// The recorder is only reachable through SoundRecord's static field, which is read here to
		// get its shadow.
		MediaRecorder recorder = ReflectionHelpers.getStaticField(SoundRecord.class, "mMediaRecorder01");
		ShadowMediaRecorder shadow = shadowOf(recorder);
		// The recording limit is 20000 ms, that is 20 s of sound.
		assertEquals(20000, shadow.getMaxDuration());
		// Reaching the limit has to release the recorder and clear the static field; the later
		// stopRecord must then still run without throwing.
		shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		assertNull(ReflectionHelpers.getStaticField(SoundRecord.class, "mMediaRecorder01"));
		SoundRecord.stopRecord();
	}
}
