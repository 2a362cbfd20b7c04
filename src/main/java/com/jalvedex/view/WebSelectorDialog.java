/*
 * Shows a dialog listing options described by a JSON context, each row with text, an optional icon
 * and a check mark, and reports a tap back to the web view as a JavaScript call. refreshWithCtx
 * sets the title and uses clear to drop any pending icon downloads. It then fills two parallel
 * lists, _drawables and _requests, with one slot per option. Icons already in the web cache are
 * decoded at once; the others get a request queued on the cache. Download callbacks go through
 * ViewUtils.post, find their slot, empty it, and on success store the decoded icon and refresh the
 * list.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.CacheManager;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSelectorDialog extends CustomDialog implements UrlConnection.Delegate, OnItemClickListener, JsonConfigurable, Clearable{
	private JSONObject _ctx;
	private JSONArray _optionsCtx;
	private ListView _listView;
	private PPYWebView _webView;
	private String _viewId;
	private MyBaseAdapter _adapter;
	/**
	 * Index i of _requests and of _drawables belongs to option i; a null in _requests means no
	 * download is pending for that row.
	 */
	private ArrayList<UrlRequest> _requests = new ArrayList<UrlRequest>();
	private ArrayList<Drawable> _drawables = new ArrayList<Drawable>();

	private static class ViewHolder {
		ImageView header;
		TextView text;
		ImageView accessory;
	}
	private class MyBaseAdapter extends BaseAdapter {
		LayoutInflater _inflater;
		private MyBaseAdapter(LayoutInflater inflater) {
			_inflater = inflater;
		}
		@Override
		public int getCount() {
			// With no options loaded the list shows no rows.
			return _optionsCtx == null ? 0 : _optionsCtx.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = _inflater.inflate(RR.layoutID("list_item_3_part_inverse"), null);
				holder = new ViewHolder();
				holder.header = (ImageView)convertView.findViewById(RR.id("list_item_3_header"));
				holder.text = (TextView)convertView.findViewById(RR.id("list_item_3_content"));
				holder.accessory = (ImageView)convertView.findViewById(RR.id("list_item_3_accessory"));
				convertView.setTag(holder);
			}else
				holder = (ViewHolder)convertView.getTag();
			JSONObject json = WebUtils.getJsonObject(_optionsCtx, position);
			holder.text.setText(WebUtils.getJsonString(json, "text"));
			// _drawables must hold one entry per option, which refreshWithCtx ensures before it
			// notifies the adapter.
			Drawable headerImg = _drawables.get(position);
			if (headerImg != null){
				holder.header.setImageDrawable(headerImg);
				holder.header.setVisibility(View.VISIBLE);
				// Colour 0 is fully transparent, so only the icon itself shows.
				holder.header.setBackgroundColor(0);
			}else
				holder.header.setVisibility(View.INVISIBLE);
			// A missing or non-numeric "selected" value parses to -1, so only exactly 1 shows the
			// check mark.
			int selected = LangUtils.intValue(WebUtils.getJsonString(json, "selected"), -1);
			if (selected == 1){
				holder.accessory.setVisibility(View.VISIBLE);
				holder.accessory.setImageDrawable(_inflater.getContext().getResources().getDrawable(RR.drawableID("ic_check_mark_light")));
				holder.accessory.setBackgroundColor(0);
			}else
				holder.accessory.setVisibility(View.INVISIBLE);
			return convertView;
		}
	}
	/**
	 * Builds the list once and sets it as the dialog's content; later refreshes only swap the data
	 * behind the adapter.
	 */
	public WebSelectorDialog(Context context){
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_listView = (ListView)inflater.inflate(RR.layoutID("list_dialog"), null);
		_adapter = new MyBaseAdapter(inflater);
		_listView.setAdapter(_adapter);
		_listView.setBackgroundResource(android.R.color.background_light);
		_listView.setOnItemClickListener(this);
		setView(_listView);
	}
	public PPYWebView getWebView() {
		return _webView;
	}

	public void setWebView(PPYWebView webView) {
		_webView = webView;
	}

	public String getViewId() {
		return _viewId;
	}

	public void setViewId(String viewId) {
		_viewId = viewId;
	}
	@Override
	public void refreshWithCtx(JSONObject ctx) {
		_ctx = ctx;
		String title = WebUtils.getJsonString(_ctx, "title");
		if (title == null)
			title = getContext().getString(RR.stringID("web_selector_title"));
		setTitle(title);
		// Clearing first stops old downloads from writing into the new slots and restarts both
		// lists empty.
		clear();
		_optionsCtx = WebUtils.getJsonArray(_ctx, "options");
		// _webView must be set before this call, since option icons are resolved against its base
		// URL.
		URL baseUri = _webView.getPapayaURL();
		if (_optionsCtx != null){
			WebCache cache = CacheManager.getWebCache();
			for(int i = 0; i < _optionsCtx.length(); i++){
				// A null slot is added for every option, separators included, so list indices stay
				// equal to row positions.
				_drawables.add(null);
				_requests.add(null);
				JSONObject json = WebUtils.getJsonObject(_optionsCtx, i);
				String type = WebUtils.getJsonString(json, "type");
				if (!"separator".equals(type)){
					String icon = WebUtils.getJsonString(json, "icon");
					if (icon != null){
						UrlRequest request = new UrlRequest();
						request.setDelegate(this);
						// A returned descriptor means the icon is cached and can be decoded now.
						CacheFileDescriptor fd = cache.fdFromPapayaUri(icon, baseUri, request);
						if (fd != null){
							Drawable drawable = ViewUtils.drawableFromFD(fd);
							_drawables.set(i, drawable);
						}else if(request.getUrl() != null){
							_requests.set(i, request);
						}
					}
				}
			}
			// The whole list goes to the cache, null slots included.
			cache.insertRequests(_requests);
		}
		_adapter.notifyDataSetChanged();
	}
	@Override
	public void clear() {
		WebCache cache = CacheManager.getWebCache();
		// Unsetting the delegate keeps late callbacks from reaching this dialog.
		for(UrlRequest request : _requests){
			if (request != null){
				cache.removeRequest(request);
				request.setDelegate(null);
			}
		}
		_requests.clear();
		_drawables.clear();
	}
	@Override
	public void connectionFailed(final UrlConnection connection, int statusCode) {
		ViewUtils.post(new Runnable(){
			@Override
			public void run() {
				UrlRequest failedRequest = connection.getRequest();
				// -1 means clear or a refresh already dropped this request, so the failure is
				// ignored.
				int index = _requests.indexOf(failedRequest);
				if (index != -1)
					_requests.set(index, null);
			}});
	}
	@Override
	public void connectionFinished(final UrlConnection connection) {
		ViewUtils.post(new Runnable(){
			@Override
			public void run() {
				UrlRequest finishedRequest = connection.getRequest();
				int index = _requests.indexOf(finishedRequest);
				if (index != -1){
					_requests.set(index, null);
					// If the bytes do not decode, createFromStream yields null and the row's icon
					// stays hidden.
					InputStream in = new ByteArrayInputStream(connection.getData());
					try {
						Drawable drawable = Drawable.createFromStream(in, "icon");		
						_drawables.set(index, drawable);
						_adapter.notifyDataSetChanged();
					}finally{
						IOUtils.close(in);
					}
				}
			}});
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes the options array directly.
		JSONObject ctx = WebUtils.getJsonObject(_optionsCtx, position);
		if (_webView != null) {
			// "action" comes from the dialog context, not from the option.
			String action = WebUtils.getJsonString(_ctx, "action");
			if (!LangUtils.isEmpty(action)) {
				// For action "pick" and position 2: no value gives pick(2), value 5 gives pick(5),
				// and value "a" gives pick('a') with the text escaped for JavaScript.
				Object value = WebUtils.getJsonValue(ctx, "value");
				if (value == null)
					_webView.callJSFunc("%s(%d)", action, position);
				else if (value instanceof Number)
					_webView.callJSFunc("%s(%s)", action, value);
				else
					_webView.callJSFunc("%s('%s')", action, WebUtils.escapeJS(value.toString()));
			} else {
				// Without an action, the default callback also gets _viewId. For example, view
				// "v1", position 0 and value "x" give onSelectorDialogTapped('v1', 0, 'x').
				Object value = WebUtils.getJsonValue(ctx, "value");
				if (value == null)
					_webView.callJSFunc("onSelectorDialogTapped('%s', %d)", _viewId, position);
				else if (value instanceof Number)
					_webView.callJSFunc("onSelectorDialogTapped('%s', %d, %s)", _viewId, position, value);
				else
					_webView.callJSFunc("onSelectorDialogTapped('%s', %d, '%s')", _viewId, position, WebUtils.escapeJS(value.toString()));
			}
		}
	}
}
