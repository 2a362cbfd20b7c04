/*
 * Base for file-backed caches in which each key maps to one file inside a cache directory.
 * initCache picks the directory, marks the cache open and then runs the subclass hook. The
 * directory is on external storage when SysUtils reports it writable, otherwise an app-private
 * directory. keyToStoreName turns keys into file names, and close runs doClose and marks the cache
 * closed. Save and load go through getCacheFile, so dir must be set by initCache before either is
 * used.
 */
package com.jalvedex.base;

import android.content.Context;
import android.os.Environment;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

public abstract class StorageCache {

	protected Context context;
	protected File dir;
	protected String cacheDirName;
	/**
	 * Starts true; initCache sets it false and close sets it true again.
	 */
	protected boolean closed = true;

	protected StorageCache(String cacheDirName, Context context) {
		this.cacheDirName = cacheDirName;
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public String getCacheDirName() {
		return cacheDirName;
	}

	@NonNull
	public File getCacheDir() {
		return this.dir;
	}

	/**
	 * Returns false when the directory does not exist; the && then skips doInitCache.
	 */
	public boolean initCache() {
		prepareCacheDir();
		closed = false;
		return IOUtils.exist(dir) && doInitCache();
	}

	public boolean clearCache() {
		IOUtils.clearDir(dir);
		return true;
	}

	public boolean saveBytesWithKey(String key, byte[] data) {
		return IOUtils.writeBytesToFile(getCacheFile(key), data);
	}

	public File getCacheFile(String key) {
		return new File(this.dir, keyToStoreName(key));
	}

	@CheckForNull
	public byte[] loadBytesWithKey(String key) {
		return IOUtils.dataFromFile(getCacheFile(key));
	}

	public void close() {
		doClose();
		closed = true;
	}

	protected abstract boolean doInitCache();

	protected abstract String keyToStoreName(String key);

	protected abstract void doClose();

	/**
	 * A failed mkdirs is not reported directly; it only shows up as the warning at the end.
	 */
	protected void prepareCacheDir() {
		if (SysUtils.EXTERNAL_STORAGE_WRITABLE) {
			this.dir = new File(Environment.getExternalStorageDirectory(),
					cacheDirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			LogUtils.i("cache dir in external storage");
		} else {
			this.dir = context.getDir(cacheDirName,
					Context.MODE_PRIVATE);
			LogUtils.i("cache dir in phone storage");
		}
		if (!dir.exists()) {
			LogUtils.w("cache dir %s, doesn't exist", dir);
		}
	}
}
