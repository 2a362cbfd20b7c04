package com.jalvedex.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.net.Uri;

import com.jalvedex.AppDriver;
import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.utils.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WebCacheContentTest {

	@Test
	public void theCachePrefixResolvesACachedFileThroughTheProvider() throws Exception {
		// A logged-in start comes first, so the web cache and the application context are set up.
		new AppDriver().startAndLogIn("13800000001", "secret1");
		File cached = new File(CacheManager.getWebCache().getCacheDir(), "cafe01");
		IOUtils.writeBytesToFile(cached, new byte[] { 7, 8, 9 });
		ContentResolver resolver = Papaya.getApplicationContext().getContentResolver();
		// The prefix plus a file name resolves, through the provider, to that file in the web
		// cache directory.
		Uri uri = Uri.parse(WebConstants.CONTENT_WEB_CACHE_PREFIX + "cafe01");
		assertArrayEquals(new byte[] { 7, 8, 9 }, IOUtils.dataFromStream(resolver.openInputStream(uri)));
		// A name that climbs out of the cache directory gives null, not a file.
		assertNull(new PapayaWebContentProvider().openFile(Uri.parse(WebConstants.CONTENT_WEB_CACHE_PREFIX + "../outside"), "r"));
	}
}
