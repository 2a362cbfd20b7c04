/*
 * Shows a grid of icons whose URLs come from the icons array of a JSON context, and reports the
 * tapped icon to a page function. _drawables and _requests are parallel lists indexed like icons.
 * A cached icon gets its drawable and a null request, while an uncached one gets a null drawable
 * and a pending request queued on the web cache. Connection callbacks either fill in an entry or
 * give up on it and refresh the adapter, and dismiss cancels whatever is still pending.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebPicturesDialog extends CustomDialog implements UrlConnection.Delegate, View.OnClickListener {
	private PPYWebView _webView;
	private JSONObject _ctx;
	private int _width;
	private int _height;
	private ArrayList<UrlRequest> _requests = new ArrayList<UrlRequest>();
	private ArrayList<Drawable> _drawables = new ArrayList<Drawable>();
	private GridView _gridView;
	private MyAdapter _adapter;

	private class MyAdapter extends BaseAdapter {
		private Context _context;

		public MyAdapter(Context context) {
			_context = context;
		}

		public int getCount() {
			return _drawables.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Drawable img = _drawables.get(position);
			// A ProgressBar is shown only while the drawable is missing and its request is still
			// pending. After a failure the request is nulled, so the cell turns into an empty but
			// clickable button.
			if (img == null && _requests.get(position) != null) {
				if (convertView == null || !(convertView instanceof ProgressBar)) {
					ProgressBar bar = new ProgressBar(_context);
					bar.setLayoutParams(new AbsListView.LayoutParams(_width, _height));
					convertView = bar;
				}
			} else {
				if (convertView == null || !(convertView instanceof ImageButton)) {
					ImageButton btn = new ImageButton(_context);
					btn.setLayoutParams(new AbsListView.LayoutParams(_width, _height));
					btn.setAdjustViewBounds(false);
					btn.setScaleType(ImageView.ScaleType.CENTER_CROP);
					btn.setOnClickListener(WebPicturesDialog.this);
					convertView = btn;
				}
				// recycled buttons must report their current position when clicked
				convertView.setTag(position);
				if (img != null) {
					((ImageButton) convertView).setImageDrawable(img);
				}
			}
			return convertView;
		}
	};

	public WebPicturesDialog(Context context, PPYWebView webView, String jsonString) {
		super(context);
		_webView = webView;
		_ctx = WebUtils.parseJsonObject(jsonString);
		if (_ctx != null) {
			// Cell width and height default to 120 and 60; the width also sets the grid column
			// width.
			_width = WebUtils.getJsonInt(_ctx, "width", 120);
			_height = WebUtils.getJsonInt(_ctx, "height", 60);
			JSONArray icons = WebUtils.getJsonArray(_ctx, "icons");
			WebCache cache = CacheManager.getWebCache();
			if (icons != null) {
				for (int i = 0; i < icons.length(); i++) {
					String url = WebUtils.getJsonString(icons, i);
					UrlRequest request = new UrlRequest();
					request.setDelegate(this);
					// A non-null descriptor means the icon is already cached, so it is decoded at
					// once. Otherwise the request, with this dialog as delegate, is queued so that
					// connectionFinished or connectionFailed reports later.
					CacheFileDescriptor fd = cache.fdFromPapayaUri(url, _webView.getPapayaURL(), request);
					if (fd != null) {
						_drawables.add(Drawable.createFromStream(fd.openInput(), "icon"));
						_requests.add(null);
					} else {
						_drawables.add(null);
						_requests.add(request);
						cache.appendRequest(request);
					}
				}
			}
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		_gridView = (GridView) inflater.inflate(RR.layoutID("picdlgview"), null);
		_gridView.setNumColumns(GridView.AUTO_FIT);
		_gridView.setColumnWidth(_width);
		_gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		_adapter = new MyAdapter(context);
		_gridView.setAdapter(_adapter);
		setView(_gridView);
		setTitle(Papaya.getString("group_id"));
	}

	/**
	 * Removes every pending request from the cache and clears its delegate, then empties both
	 * lists, so any callback arriving afterwards finds index -1 and does nothing.
	 */
	public void dismiss() {
		WebCache cache = CacheManager.getWebCache();
		for (UrlRequest request : _requests) {
			if (request != null) {
				cache.removeRequest(request);
				request.setDelegate(null);
			}
		}
		_requests.clear();
		_drawables.clear();
		super.dismiss();
	}

	public void connectionFailed(final UrlConnection connection, int statusCode) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				// Clearing the request leaves the drawable null, which makes getView show a plain
				// button instead of the spinner.
				int index = _requests.indexOf(connection.getRequest());
				if (index != -1) {
					_requests.set(index, null);
					_adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void connectionFinished(final UrlConnection connection) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				// The index is found by matching the request inside ViewUtils.runInHandlerThread;
				// a request already cleared by dismiss or by an earlier callback is ignored.
				int index = _requests.indexOf(connection.getRequest());
				if (index != -1) {
					_requests.set(index, null);
					ByteArrayInputStream stream = new ByteArrayInputStream(connection.getData());
					try {
						Drawable drawable = Drawable.createFromStream(stream, "icon");
						_drawables.set(index, drawable);
						_adapter.notifyDataSetChanged();
					} finally {
						IOUtils.close(stream);
					}
				}
			}
		});
	}

	public void onClick(View v) {
		String action = WebUtils.getJsonString(_ctx, "action");
		if (action != null) {
			JSONArray icons = WebUtils.getJsonArray(_ctx, "icons");
			// The tag set in getView gives the icon's position, which matches its index in the
			// icons array.
			int index = (Integer) v.getTag();
			String iconUrl = WebUtils.getJsonString(icons, index);
			// When the icon has a cached content URI, that URI is sent instead of the original
			// URL.
			String contentUri = CacheManager.getWebCache().contentUriFromPapayaUri(iconUrl, _webView.getPapayaURL(), null);
			if (contentUri != null) {
				iconUrl = contentUri;
			}
			// The page action receives the index and the escaped URL; the dialog is dismissed
			// whether or not an action is configured.
			_webView.callJS(LangUtils.format("%s(%d, '%s')", action, index, iconUrl == null ? null : WebUtils.escapeJS(iconUrl)));
		}
		dismiss();
	}
}
