package com.jalvedex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvedex.AppDriver;
import com.jalvedex.CacheManager;
import com.jalvedex.utils.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GameCacheTest {

	@Test
	public void findsADownloadedFileByTheMd5OfItsKey() throws Exception {
		new AppDriver().startAndLogIn("13800000003", "secret3");
		GameCache cache = CacheManager.getGameCache();
		// Stored where the web cache keeps downloads, named by the MD5 of the key, which is where
		// the game cache must look.
		File downloaded = new File(CacheManager.getWebCache().getCacheDir(), IOUtils.md5("12/board.png"));
		IOUtils.writeBytesToFile(downloaded, new byte[] { 1, 2, 3 });
		assertTrue(cache.existResource("12/board.png"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, cache.data("12/board.png"));
		// A file already present gives false.
		assertFalse(cache.requestResource("12/board.png"));
		assertFalse(cache.existResource("12/missing.png"));
		assertNull(cache.cacheOrBundleFD("12/missing.png"));
		// Expiring deletes the file, so existResource turns false afterward.
		assertTrue(cache.expireResource("12/board.png"));
		assertFalse(cache.existResource("12/board.png"));
	}
}
