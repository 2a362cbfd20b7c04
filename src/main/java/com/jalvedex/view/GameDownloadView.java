/*
 * Downloads the game resource files whose cached size differs from the sizes the server lists, and
 * shows the progress in a bar with text laid over it. startDownload sends command 406 with the
 * local version, and handleServerResponse turns the reply into a queue of UrlRequests. A
 * background thread in run() fetches the queued files one at a time, each into a .tmp file that is
 * then renamed. The thread and the connection callbacks share the queue, the byte counters and the
 * failed list, and post UI changes to the handler thread. When the queue is empty, checkFinish
 * removes the view, records the version unless some file failed, and tells the web page.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.game.GameCache;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public class GameDownloadView extends RelativeLayout implements
		CmdHandler, UrlConnection.Delegate, Runnable {
	private int      _id;
	private String   _lang;
	private String   _name;
	/**
	 * Stays -1 until the 406 reply gives the server's version.
	 */
	private int      _serverVersion = -1;
	/**
	 * _downloadSize is the sum of the listed sizes of queued files, and _downloadedSize counts
	 * bytes received. The progress bar and the remaining-KB text use both.
	 */
	private int			_downloadSize = 0, _downloadedSize = 0;
	/**
	 * Requests leave this list when the download thread takes them or when a callback handles
	 * them. checkFinish treats an empty list as done.
	 */
	private ArrayList<UrlRequest> _requests = new ArrayList<UrlRequest>();
	/**
	 * Any entry here stops downloadFinished from recording the server version.
	 */
	private ArrayList<URL> _failedUris = new ArrayList<URL>();
	private ProgressBar _progressBar;
	private TextView _textView;
	/**
	 * Read by the download thread before each file and each buffer read. Once it is true, the
	 * partial file is discarded.
	 */
	private boolean _close = false;

	public GameDownloadView(Context context) {
		super(context);
		setupViews();
	}
	
	public void startDownload(int id, String lang, String name) {
		_textView.setText(RR.stringID("startdown"));
		_id   = id;
		_lang = lang;
		_name = name;
		// The reply to this command arrives in handleServerResponse, which fills the queue.
		Papaya.papaya.send(406, _id, _lang, CacheManager.getGameCache().getVersion().getLocalVersion(_id, _lang));
		Papaya.papaya.registerCmds(this, 406);
	}
	
	private void setupViews() {
		// Both children fill the view, and the text view is added last with a transparent
		// background, so the text draws over the bar.
		_progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		_progressBar.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		addView(_progressBar);
		_textView = new TextView(getContext());
		_textView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		_textView.setBackgroundColor(Color.TRANSPARENT);
		addView(_textView);
	}
	
	public boolean isClose() {
		return _close;
	}

	public void setClose(boolean close) {
		this._close = close;
	}

	@Override
	public synchronized void handleServerResponse(Vector<Object> data) {
		int cmd = LangUtils.intValue(data.get(0));
		// Only command 406 is handled, and any other command is ignored.
		switch (cmd) {
		case 406:
			_id = LangUtils.intValue(data.get(1));
			_lang = (String)data.get(2);
			_serverVersion = LangUtils.intValue(data.get(3));
			Vector arr = (Vector)data.get(4);
			GameCache gameCache = CacheManager.getGameCache();
			WebCache  webCache  = CacheManager.getWebCache();
			// entries come in triples: path, type, size
			for (int i = 0; i < arr.size(); i += 3) {
				String where = (String)arr.elementAt(i);
				int     type  = LangUtils.intValue(arr.elementAt(i + 1));
				int     size  = LangUtils.intValue(arr.elementAt(i + 2));
				String  url;
				String  key = where;
				// Type 1 paths hang off the web address and are cached under the full URL. Any
				// other type uses the game resource address, and only type 0 looks in the game
				// cache.
				if (type == 1)
					url = PapayaConfig.DEFAULT_WEB_ADDRESS + where;
				else
					url = PapayaConfig.DEFAULT_WEB_GAME_RES + where;
				if (type == 1) key = url;
				
				CacheFileDescriptor cfd = null;
				if (type == 0) {
					cfd = gameCache.cacheOrBundleFD(where);
				}
				else {
					cfd = webCache.cacheOrBundleFD(key, where);
				}
				// A missing file counts as -1, so it differs from any non-negative listed size and
				// is queued. A cached file of 2048 bytes listed as 4096 is queued too.
				long localSize = (cfd == null ? -1 : cfd.length());
				if (localSize != size) {
					UrlRequest req = new UrlRequest();
					req.setUrl(WebUtils.createURL(url, null));
					req.setCacheable(false);
					// Each file is saved in the web cache directory under the md5 of its listed
					// path.
					req.setSaveFile(new File(webCache.getCacheDir(), IOUtils.md5(where)));
					req.setConnectionType(0);
					req.setDelegate(this);
					_requests.add(req);
					_downloadSize += size;
				}
			}
			if (_requests.size() > 0) {
				// All queued files are fetched in order by one new thread, while the bar setup is
				// posted to the handler thread. When nothing needs fetching, checkFinish completes
				// at once.
				new Thread(this).start();
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						_progressBar.setProgress(0);
						_progressBar.setMax(_downloadSize);
						// The integer division rounds down, so 5000 bytes shows as 4KB.
						_textView.setText(Papaya.getString("game_download") + _downloadSize / 1024+ "KB");
					}
				});
			} else {
				checkFinish();
			}
			break;
		}
	}

	/**
	 * This can run on the download thread or in a callback, so the view work is posted to the
	 * handler thread. Unregistering 406 means a later reply is no longer handled.
	 */
	private void checkFinish() {
		if (_requests.isEmpty()) {
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					ViewUtils.removeFromSuperView(GameDownloadView.this);
					// The version is marked finished only when no file failed.
					if (_failedUris.isEmpty())
						CacheManager.getGameCache().getVersion().downloadFinished(_id, _lang, _serverVersion);
					ViewUtils.showToast(Papaya.getString("downfinish"), Toast.LENGTH_LONG);
					Papaya.getWebGameBridge().callJS(LangUtils.format("gameDownloaded(%d, '%s', '%s');", _id, WebUtils.escapeJS(_lang), WebUtils.escapeJS(_name)));
				}
			});
			if (!_failedUris.isEmpty()) {
			}
			Papaya.papaya.unregisterCmd(this, 406);
		}
	}
	
	@Override
	public synchronized void connectionFailed(UrlConnection connection, int reason) {
		_failedUris.add(connection.getRequest().getUrl());
		_requests.remove(connection.getRequest());
		checkFinish();
	}

	@Override
	public synchronized void connectionFinished(UrlConnection connection) {
		// Only requests still queued are counted. A request the download thread already removed is
		// ignored here.
		int idx = _requests.indexOf(connection.getRequest());
		if (idx != -1) {
			_requests.remove(idx);
			if (connection.getDataLength() > 0) {
				_downloadedSize += connection.getDataLength();
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						_progressBar.setProgress(_downloadedSize);
						// Shows the remaining KB. With 10240 bytes in total and 4096 received, it
						// shows 6KB.
						_textView.setText(Papaya.getString("game_download") + (_downloadSize - _downloadedSize) / 1024+ "KB");
					}
				});
			}
			checkFinish();
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[2048];
		// The UI is updated only after at least 1024 more bytes, which limits the posts. With
		// 2048-byte reads, every read posts one update.
		int lastProgress = 0;
		// After setClose(true), the loop stops before taking the next file.
		while (!_requests.isEmpty() && !_close) {
			UrlRequest req = _requests.remove(0);
			boolean succ = false;
			try {
				HttpURLConnection con = (HttpURLConnection)(req.getUrl().openConnection());
				con.setRequestProperty("Connection", "keep-alive");
				if (Papaya.getSession().isLoggedIn())
					con.setRequestProperty("papaya-sid", Papaya.getSession().getSessionID());
				InputStream   is = null;
				OutputStream  os = null;
				File          file = null;
				try {
					// Any status other than 200 throws into the catch below, so succ stays false
					// and the file counts as failed.
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
						is = con.getInputStream();
						File saveFile = req.getSaveFile();
						// download into a temporary file, then rename it over the target
						file = new File(saveFile.getAbsolutePath() + ".tmp");
						os = new FileOutputStream(file);
						do {
							// Closing in mid-read skips the rename, and finally deletes the
							// partial file.
							if (_close) break;
							int bytesRead = is.read(buffer);
							if (bytesRead == -1)
								break;
							os.write(buffer, 0, bytesRead);
							_downloadedSize += bytesRead;
							if (_downloadedSize - lastProgress >= 1024) {
								lastProgress = _downloadedSize;
								ViewUtils.runInHandlerThread(new Runnable() {
									public void run() {
										_progressBar.setProgress(_downloadedSize);
										_textView.setText(Papaya.getString("game_download") + (_downloadSize - _downloadedSize) / 1024+ "KB");
									}
								});
							}
						} while (true);
						if (!_close) {
							// The old file is removed first, and succ reflects whether renameTo
							// worked. On every path, the finally block then deletes the .tmp file
							// if it is still there.
							IOUtils.deleteFile(saveFile);
							succ = file.renameTo(saveFile);
							ViewUtils.runInHandlerThread(new Runnable() {
								public void run() {
									_progressBar.setProgress(_downloadedSize);
									_textView.setText(Papaya.getString("game_download") + (_downloadSize - _downloadedSize) / 1024+ "KB");
								}
							});
						}
					}
					else throw new Exception("invalid response code " + con.getResponseCode() + " " + req.getUrl());
				}
				catch (Exception e) {
					LogUtils.e(e, "Error occurred in run() of GameDownloadView");
				}
				finally {
					IOUtils.close(is);
					IOUtils.close(os);
					IOUtils.deleteFile(file);
				}
			}
			catch (Exception e) {LogUtils.e(e, "Error occurred in run() of GameDownloadView 2");}
			// A file counts as failed after an exception, a non-200 status, a close, or a failed
			// rename. checkFinish is called after each file either way.
			if (!succ) _failedUris.add(req.getUrl());
			checkFinish();
		}
	}
}
