package com.jalvedex.game;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.util.HashMap;

/**
 * Game resources: a downloaded file lives in the web cache folder under the md5 of its key
 * (where GameDownloadView saves it), else the resource is looked up in the bundled assets.
 * Missing ones are fetched from PapayaConfig.DEFAULT_WEB_GAME_RES + key, and the running engine
 * is told when a fetch ends. It also keeps each game's script across runs.
 */
public class GameCache implements UrlConnection.Delegate {
	private final WebCache webCache;
	private final HashMap<String, UrlRequest> requests = new HashMap<String, UrlRequest>();
	private final GameVersion version = new GameVersion();

	public GameCache(WebCache webCache) {
		this.webCache = webCache;
	}

	/**
	 * The name is the lower-case hex md5 of the key, so any key becomes a flat 32-character file
	 * name in the cache folder.
	 */
	private File cacheFile(String key) {
		return new File(webCache.getCacheDir(), IOUtils.md5(key));
	}

	@CheckForNull
	public CacheFileDescriptor cacheOrBundleFD(String key) {
		// The downloaded copy is checked before the bundled asset, so a fetched file wins over an
		// asset with the same key.
		File f = cacheFile(key);
		if (f.isFile()) {
			return new CacheFileDescriptor(f);
		}
		String asset = PapayaConfig.ASSETS_GAME + "/" + key;
		return isFile(asset) ? new CacheFileDescriptor(asset) : null;
	}

	@CheckForNull
	public CacheFileDescriptor cacheOrBundleFD(String key, boolean request) {
		return cacheOrBundleFD(key);
	}

	public boolean existResource(String key) {
		return cacheOrBundleFD(key) != null;
	}

	/**
	 * Returns true when a fetch had to be started, false when the resource is already here.
	 */
	public boolean requestResource(String key) {
		// When the resource already exists, no fetch is tried and false comes back.
		return !existResource(key) && requestData(key, false);
	}

	/**
	 * Starts fetching key, even when it is cached if force is set; true when a fetch is queued.
	 */
	public synchronized boolean requestData(String key, boolean force) {
		// A key that is already being fetched is not queued twice, and the caller still gets true
		// because that fetch is pending.
		if (requests.containsKey(key)) {
			return true;
		}
		// force skips only this check; a pending request is still caught by the check above.
		if (!force && cacheFile(key).isFile()) {
			return false;
		}
		UrlRequest req = new UrlRequest();
		req.setUrl(WebUtils.createURL(PapayaConfig.DEFAULT_WEB_GAME_RES + key, null));
		req.setCacheable(false);
		req.setRequireSid(false);
		req.setSaveFile(cacheFile(key));
		req.setDelegate(this);
		// The request is registered before start, so a callback made during start still finds its
		// key in finished().
		requests.put(key, req);
		req.start(false);
		return true;
	}

	public boolean expireResource(String key) {
		return IOUtils.deleteFile(cacheFile(key));
	}

	@CheckForNull
	public byte[] data(String key) {
		CacheFileDescriptor fd = cacheOrBundleFD(key);
		return fd == null ? null : IOUtils.dataFromStream(fd.openInput());
	}

	@CheckForNull
	public Bitmap resourceImage(String key) {
		return ViewUtils.bitmapFromFD(cacheOrBundleFD(key));
	}

	public synchronized void clearRequest() {
		for (UrlRequest req : requests.values()) {
			// Detaching the delegates keeps fetches that are still running from reaching
			// finished() or the engine.
			req.setDelegate(null);
		}
		requests.clear();
	}

	@CheckForNull
	public byte[] getScript(int gameid) {
		// getScript and saveScript must build the same record name for a game id.
		String name = "papayagamescript" + gameid;
		return util.exist(name) ? util.read(name) : null;
	}

	public void saveScript(int gameid, byte[] script) {
		util.write("papayagamescript" + gameid, script);
	}

	public GameVersion getVersion() {
		return version;
	}

	// ---- bundled assets ----

	public boolean exist(String asset) {
		return isFile(asset) || isDirectory(asset);
	}

	public boolean isDirectory(String asset) {
		try {
			// A path counts as a directory only when it lists at least one entry; a missing or
			// empty path gives false.
			String[] list = assets().list(asset);
			return list != null && list.length > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isFile(String asset) {
		try {
			// Opening the asset is the whole test: any failure means false, and the opened stream
			// is closed at once.
			IOUtils.close(assets().open(asset));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private AssetManager assets() {
		return Papaya.getApplicationContext().getAssets();
	}

	// ---- fetches ----

	@Override
	public void connectionFailed(UrlConnection con, int statusCode) {
		LogUtils.w("Failed to fetch game resource %s: %d", con == null ? null : con.getRequest().getUrl(), statusCode);
		finished(con, false);
	}

	@Override
	public void connectionFinished(UrlConnection con) {
		finished(con, true);
	}

	/**
	 * The request is matched by identity. A connection whose request is no longer pending, for
	 * example after clearRequest, is ignored. The engine is told outside the lock, with 1 for
	 * success and 0 for failure.
	 */
	private void finished(UrlConnection con, boolean ok) {
		String key = null;
		synchronized (this) {
			for (java.util.Map.Entry<String, UrlRequest> e : requests.entrySet()) {
				if (con != null && e.getValue() == con.getRequest()) {
					key = e.getKey();
				}
			}
			if (key == null) {
				return;
			}
			requests.remove(key);
		}
		GameEngine engine = Papaya.papaya == null ? null : Papaya.papaya.engine;
		if (engine != null) {
			engine.requestResponsed(key, ok ? 1 : 0);
		}
	}
}
