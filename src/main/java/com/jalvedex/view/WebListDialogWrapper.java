/*
 * Fills a CustomDialog with a list of options described by a JSON context, loads each option's
 * icon either from the web cache or by a network request, and writes the picked option back into
 * the page by running JavaScript in a PPYWebView. Two lists, _drawables and _requests, hold one
 * slot per option in the same order as the options array. The connection callbacks find their slot
 * by request identity and post their work with ViewUtils.post. A click sets page variables, calls
 * the page action, dismisses the dialog and releases the pending requests.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.CacheManager;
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
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebListDialogWrapper implements UrlConnection.Delegate, AdapterView.OnItemClickListener {

    private CustomDialog _dialog;
    private PPYWebView _webView;
    private ListView _listView;
    private JSONObject _ctx;
    private JSONArray _optionsCtx;
    private MyBaseAdapter _adapter;
    /**
     * Slot i holds the request still loading option i's icon, or null when there is no icon, it
     * came from the cache, or it has finished or failed.
     */
    private ArrayList<UrlRequest> _requests = new ArrayList<UrlRequest>();
    /**
     * Slot i holds option i's icon once it is known; null makes the row hide its header image.
     */
    private ArrayList<Drawable> _drawables = new ArrayList<Drawable>();

    public WebListDialogWrapper(CustomDialog dialog, PPYWebView webView, JSONObject ctx) {
        _dialog = dialog;
        _webView = webView;
        _ctx = ctx;
        configure();
    }

    public PPYWebView getWebView() {
        return _webView;
    }

    public void setWebView(PPYWebView webView) {
        _webView = webView;
    }

    public CustomDialog getDialog() {
        return _dialog;
    }

    /**
     * Removes every pending request from the web cache and clears its delegate, so a response that
     * still arrives finds no slot and is ignored.
     */
    private void clearResources() {
        WebCache webCache = CacheManager.getWebCache();
        for (UrlRequest req : _requests) {
            if (req != null) {
                webCache.removeRequest(req);
                req.setDelegate(null);
            }
        }
        _requests.clear();
        _drawables.clear();
    }

    private void configure() {
        String title = WebUtils.getJsonString(_ctx, "title");
        if (title == null) {
            // The default title comes from string resources when the context gives none.
            title = _dialog.getContext().getString(RR.stringID("web_selector_title"));
        }
        _dialog.setTitle(title);
        _dialog.setIcon(RR.drawableID("alert_icon_check"));

        LayoutInflater inflater = (LayoutInflater) _dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _listView = (ListView) inflater.inflate(RR.layoutID("list_dialog"), null);

        _optionsCtx = WebUtils.getJsonArray(_ctx, "options");
        URL baseUri = _webView.getPapayaURL();
        if (_optionsCtx != null) {
            WebCache webCache = CacheManager.getWebCache();
            for (int index = 0; index < _optionsCtx.length(); index++) {
                // Both lists get a slot for every option, separators included, so slot indices
                // always match list positions.
                _drawables.add(null);
                _requests.add(null);
                JSONObject itemCtx = WebUtils.getJsonObject(_optionsCtx, index);
                String type = WebUtils.getJsonString(itemCtx, "type");
                if (!"separator".equals(type)) {
                    String url = WebUtils.getJsonString(itemCtx, "icon");
                    if (!LangUtils.isEmpty(url)) {
                        UrlRequest req = new UrlRequest();
                        req.setDelegate(this);
                        // A cache hit returns a descriptor at once; otherwise the request may be
                        // filled in with a URL to fetch.
                        CacheFileDescriptor fd = webCache.fdFromPapayaUri(url, baseUri, req);

                        if (fd != null) {
                            Drawable drawable = ViewUtils.drawableFromFD(fd);
                            _drawables.set(index, drawable);
                        } else if (req.getUrl() != null) {
                            _requests.set(index, req);
                        }
                    }
                }

            }
            // The whole slot list is passed, null entries included.
            webCache.insertRequests(_requests);
        }
        _adapter = new MyBaseAdapter(inflater);
        _listView.setAdapter(_adapter);
        _listView.setBackgroundResource(android.R.color.background_light);
        _listView.setOnItemClickListener(this);
        _dialog.setView(_listView);
    }

    private static class ViewHolder {
        TextView text;
        ImageView header;
        ImageView accessory;
    }

    /**
     * A failed load only clears its slot, so that row keeps showing no icon.
     */
    @Override
    public void connectionFailed(final UrlConnection connection, int statusCode) {
        ViewUtils.post(new Runnable() {

            @Override
            public void run() {
                UrlRequest req = connection.getRequest();
                // A -1 here means the request was already cleared, for example after
                // clearResources ran on a click.
                int index = _requests.indexOf(req);
                if (index != -1) {
                    _requests.set(index, null);
                }
            }
        });
    }

    @Override
    public void connectionFinished(final UrlConnection connection) {
        ViewUtils.post(new Runnable() {

            @Override
            public void run() {
                UrlRequest req = connection.getRequest();
                int index = _requests.indexOf(req);
                if (index != -1) {
                    // The slot is cleared before decoding, so a later callback for the same
                    // request is ignored.
                    _requests.set(index, null);

                    ByteArrayInputStream is = new ByteArrayInputStream(connection.getData());
                    Drawable d;
                    try {
                        // The drawable is stored even when decoding yields null, which leaves the
                        // row without an icon.
                        d = Drawable.createFromStream(is, "icon");
                        _drawables.set(index, d);
                        _adapter.notifyDataSetChanged();
                    } finally {
                        IOUtils.close(is);
                    }
                }
            }
        });
    }

    /**
     * Creates rows from _optionsCtx and _drawables, reusing each row's ViewHolder so the three
     * child views are looked up only once per inflated row.
     */
    private class MyBaseAdapter extends BaseAdapter {
        LayoutInflater _inflater;

        private MyBaseAdapter(LayoutInflater i) {
            _inflater = i;
        }

        @Override
        public int getCount() {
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
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = _inflater.inflate(RR.layoutID("list_item_3_part_inverse"), null);
                holder = new ViewHolder();
                holder.header = (ImageView) convertView.findViewById(RR.id("list_item_3_header"));
                holder.text = (TextView) convertView.findViewById(RR.id("list_item_3_content"));
                holder.accessory = (ImageView) convertView.findViewById(RR.id("list_item_3_accessory"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject ctx = WebUtils.getJsonObject(_optionsCtx, position);
            holder.text.setText(WebUtils.getJsonString(ctx, "text"));


            Drawable headerImg = _drawables.get(position);
            if (headerImg != null) {
                holder.header.setImageDrawable(headerImg);
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setBackgroundColor(0x00000000);
            } else {
                // INVISIBLE rather than GONE keeps the header's space, so rows with and without
                // icons line up.
                holder.header.setVisibility(View.INVISIBLE);
            }

            // The check mark shows only when "selected" parses to 1; a missing or unparsable value
            // defaults to -1 and hides it.
            if (LangUtils.intValue(WebUtils.getJsonString(ctx, "selected"), -1) == 1) {
                holder.accessory.setVisibility(View.VISIBLE);
                holder.accessory.setImageDrawable(_inflater.getContext().getResources().getDrawable(RR.drawableID("ic_check_mark_light")));
                holder.accessory.setBackgroundColor(0x00000000);
            } else {
                holder.accessory.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject ctx = WebUtils.getJsonObject(_optionsCtx, position);
        if (_webView != null) {
            // The value is read untyped so that strings can be quoted and escaped while numbers
            // and other values are written as they are; for example, value 3 with valueid "sel"
            // runs sel=3.
            Object value = WebUtils.getJsonValue(ctx, "value");
            String text = WebUtils.getJsonString(ctx, "text");
            String icon = WebUtils.getJsonString(ctx, "icon");

            String valueid = WebUtils.getJsonString(_ctx, "valueid");
            String textid = WebUtils.getJsonString(_ctx, "textid");
            String action = WebUtils.getJsonString(_ctx, "action");

            if (valueid != null && value != null) {
                if (value instanceof String)
                    _webView.callJS(LangUtils.format("%s='%s'", valueid, WebUtils.escapeJS((String) value)));
                else
                    _webView.callJS(LangUtils.format("%s=%s", valueid, value));
            }

            if (textid != null) {
                if (text != null)
                    _webView.callJS(LangUtils.format("%s='%s'", textid, WebUtils.escapeJS(text)));
                else
                    _webView.callJS(LangUtils.format("%s='%s'", textid, WebUtils.escapeJS(icon)));
            }

            // Both valueid and action need a value; an option without one still updates textid but
            // calls nothing.
            if (action != null && value != null) {
                if (value instanceof String)
                    _webView.callJS(LangUtils.format("%s('%s')", action, WebUtils.escapeJS((String) value)));
                else
                    _webView.callJS(LangUtils.format("%s(%s)", action, value));
            }
        }
        // Dismissal and cleanup happen even when no web view is attached.
        _dialog.dismiss();
        clearResources();
    }
}
