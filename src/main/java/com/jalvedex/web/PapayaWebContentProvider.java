/*
 * Serves files from the web cache directory to content URIs and keeps a small string key-value
 * store in one cache file. openFile maps a URI with the web-cache prefix to a file under the cache
 * directory and refuses paths that resolve outside it. queryProvider, savePorvider and
 * deletePorvider each read the whole map from the file named after CONTENT_URI, and the two
 * writers then rewrite it under a file lock. The standard query, insert, update, delete and
 * getType methods return fixed values without touching data.
 */
package com.jalvedex.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.CacheManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

public class PapayaWebContentProvider extends ContentProvider {
	
	public static final String DB_NAME = "papaya_provider";
	public static final String AUTHORITY = "com.jalvedex.web.papayawebContentprovider";
	public static final String TABLE_NAME = "PapayaSQLite";
	public static final int    TYPE_0 = 1;
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);;
	
	public PapayaWebContentProvider() { }

	public static final int TYPE_1 = 1;
	
	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return uri;
	}

	@Override
	public int delete(Uri uri, String arg1, String[] arg2) {
		return 0;
	} 

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	private static final String STATIC_PREFIX = "file:///android_asset/";
	private static final String CACHE_PREFIX = WebConstants.CONTENT_WEB_CACHE_PREFIX;
	
	/**
	 * Only URIs starting with CACHE_PREFIX yield a descriptor; asset URIs and unknown prefixes
	 * return null. The rest of the URI is resolved against the cache directory and opened
	 * read-only. A missing file is logged, and the failure to open it is caught, so error paths
	 * return null rather than throw.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String arg1) throws FileNotFoundException {
		ParcelFileDescriptor ret = null;
		try {
			String uriStr = uri.toString();
			String path = null;
			boolean isAsset = true;
			if (uriStr.startsWith(STATIC_PREFIX)) {
				isAsset = true;
				path = uriStr.substring(STATIC_PREFIX.length());
			} else if (uriStr.startsWith(CACHE_PREFIX)) {
				isAsset = false;
				path = uriStr.substring(CACHE_PREFIX.length());
			}
			if (path != null && !isAsset) {
				File cacheDir = CacheManager.getWebCache().getCacheDir();
				File file = new File(cacheDir, path);
				if (!isInsideDir(cacheDir, file)) {
					LogUtils.w("cache file is outside cache dir %s", uri);
					return null;
				}
				if (!file.exists()) {
					LogUtils.w("cache file doesn't exist %s", file);
				}
				ret = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		} catch (Exception e) {
			LogUtils.w(e, "openFile failed %s", uri);
		}
		return ret;
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved before the check.
	 * The appended separator stops a sibling such as cache2 from matching cache. A null dir falls
	 * back to the canonical current directory.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = (dir != null ? dir : new File("")).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return filePath.startsWith(dirPath);
	}
	/**
	 * Creates the store file if it is absent, then parses the whole file. It returns the key's
	 * value, or an empty string when the key is missing, or null when the file cannot be opened;
	 * on other I/O errors the empty default is returned.
	 */
	public static String queryProvider(String key)
	{
		 WebCache cache = CacheManager.getWebCache();
		 File cachefile = cache.getCacheFile(CONTENT_URI.toString());
		 if (!cachefile.exists()){
			 try {
				cachefile.createNewFile();
				
			} catch (IOException e) {
				LogUtils.e(e, "error in create new file");
			}
		 }
		 String str = "";
		 InputStream instream;
		 try {
			instream = new FileInputStream(cachefile);
			Map<String,String> map = new HashMap<String, String>();
			IOUtils.mapFromStream(instream, map);
			if(map.containsKey(key)){
				str = map.get(key);
				instream.close();
			}else{
				IOUtils.close(instream);
				str = "";
			}
		} catch (FileNotFoundException e) {
			LogUtils.e(e, "error in read file");
			str = null;
		} catch (IOException e) {
			LogUtils.e(e, "error in inputstrame");
		}
		return str;
	}
	/**
	 * Returns 1 when the updated map was written and 0 on any failure, including when tryLock
	 * finds the file locked elsewhere. The method lock serializes callers in this process. The map
	 * is read before locking; the whole file is then truncated and rewritten as UTF-8 text.
	 */
	public static synchronized int savePorvider(String key,String value){
		WebCache cache = CacheManager.getWebCache();
		File cachefile = cache.getCacheFile(CONTENT_URI.toString());
		if (!cachefile.exists()){
			 try {
				 LogUtils.d("new a file");
				cachefile.createNewFile();
				
			} catch (IOException e) {
				LogUtils.e(e, "error in create new file");
				return 0;
			}
		 }
		InputStream instream = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			instream = new FileInputStream(cachefile);
			IOUtils.mapFromStream(instream, map);
		} catch (FileNotFoundException e) {
			LogUtils.e(e, "error in read file");
			return 0;
		}finally{
			IOUtils.close(instream);
		}
		map.put(key, value);
		FileOutputStream outstream = null;
		FileLock lockk = null;
		try {
			 // The output stream is opened in append mode so the file keeps its contents until the
			 // lock is held; it is truncated only after that.
			 outstream = new FileOutputStream(cachefile, true);
			 FileChannel channel = outstream.getChannel();
			 lockk = channel.tryLock();
			 if(lockk != null){
				channel.truncate(0);
				String out = IOUtils.outFromMap(map);
				byte[] buffer = out.getBytes("UTF-8");
				outstream.write(buffer);
				return 1;
			}else{
				channel.close();
				IOUtils.close(outstream);
				return 0;
			}
		} catch (IOException e) {
			 LogUtils.e(e, "error in outputstream");
			return 0;
		}finally{
			if(lockk != null){
				try {
					lockk.release();
				} catch (IOException e) {
					 LogUtils.e(e, "io erro in filelock release");
				}
			}
			IOUtils.close(outstream);
		}
	}
	/**
	 * Uses the same read, lock and rewrite steps as savePorvider. It returns -1 without touching
	 * the file when the key is absent, 1 after removing the key and writing, and 0 on failure.
	 */
	public static synchronized int deletePorvider(String key){
		WebCache cache = CacheManager.getWebCache();
		File cachefile = cache.getCacheFile(CONTENT_URI.toString());
		if (!cachefile.exists()){
			 try {
				 LogUtils.d("new a file");
				cachefile.createNewFile();
				
			} catch (IOException e) {
				LogUtils.e(e, "error in create new file");
				return 0;
			}
		 }
		InputStream instream = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			instream = new FileInputStream(cachefile);
			IOUtils.mapFromStream(instream, map);
		} catch (FileNotFoundException e) {
			LogUtils.e(e, "error in read file");
			return 0;
		}finally{
			IOUtils.close(instream);
		}
		if(map.containsKey(key)){
			map.remove(key);
			FileOutputStream outstream = null;
			FileLock lockk = null;
			try {
				 outstream = new FileOutputStream(cachefile, true);
				 FileChannel channel = outstream.getChannel();
				 lockk = channel.tryLock();
				 if(lockk != null){
					channel.truncate(0);
					String out = IOUtils.outFromMap(map);
					byte[] buffer = out.getBytes("UTF-8");
					outstream.write(buffer);
					return 1;
				}else{
					channel.close();
					IOUtils.close(outstream);
					return 0;
				}
			} catch (IOException e) {
				 LogUtils.e(e, "error in outputstream");
				return 0;
			}finally{
				if(lockk != null){
					try {
						lockk.release();
					} catch (IOException e) {
						 LogUtils.e(e, "io erro in filelock release");
					}
				}
				IOUtils.close(outstream);
			}
		}else{
			return -1;
		}
		
	}
}
