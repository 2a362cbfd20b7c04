/*
 * Shows a page-described menu as a list of plain text rows and sends taps back to the page through
 * a PPYWebView. refreshWithCtx loads the row height, font size and items from a JSON context,
 * restores the layout given at construction and reselects marked items. pack can then shrink the
 * view's height to fit its rows. A tap runs the item's own action script, or else a menutapped
 * call that names this menu.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebMenuView extends ListView {
    private int _rowHeight;
    private int _fontSize;
    private JSONObject _ctx;
    private JSONArray _itemsCtx;
    private MyBaseAdapter _adapter;
    private String _name;
    /**
     * Kept so each refresh starts from the constructed size before pack may shrink it again.
     */
    private AbsoluteLayout.LayoutParams _initLayoutParams;
    private PPYWebView _webView;

    public WebMenuView(Context context, String name, AbsoluteLayout.LayoutParams layoutParams) {
        super(context, null, android.R.attr.listViewStyle);
        setClickable(true);
        // A cache color hint of 0 is transparent.
        setCacheColorHint(0);
        _adapter = new MyBaseAdapter(context);
        _name = name;
        setAdapter(_adapter);
        _initLayoutParams = layoutParams;
        setLayoutParams(layoutParams);
        this.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (_webView != null) {
                    String action = WebUtils.getJsonString(WebUtils.getJsonObject(_itemsCtx, position), "action");
                    if (action == null) {
                        // Without an item action, the page receives the menu name and the row
                        // index; index 2 of menu "main" gives menutapped('main', '2'), with the
                        // index quoted as a string.
                        _webView.callJS(LangUtils.format("menutapped('%s', '%d')", _name, position));
                    } else {
                        _webView.callJS(action);
                    }
                }
                setSelection(position);
            }
        });
    }

    public PPYWebView getWebView() {
        return _webView;
    }

    public void setWebView(PPYWebView webView) {
        _webView = webView;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public void refreshWithCtx(JSONObject ctx) {
        _ctx = ctx;

        // Restoring the initial params undoes any earlier pack, so a longer item list can use the
        // full height again.
        setLayoutParams(_initLayoutParams);

        // Rows are 24 pixels high when the context gives no rowHeight.
        _rowHeight = WebUtils.getJsonInt(_ctx, "rowHeight", 24);
        _fontSize = WebUtils.getJsonInt(_ctx, "fontSize");
        _itemsCtx = WebUtils.getJsonArray(_ctx, "items");

        _adapter.notifyDataSetChanged();

        int count = _adapter.getCount();
        if (_itemsCtx != null) {
            // Every item whose "selected" is non-zero is passed to setSelection in order, so the
            // last marked item is the one left selected.
            for (int i = 0; i < count; i++) {
                if (WebUtils.getJsonInt(WebUtils.getJsonObject(_itemsCtx, i), "selected", 0) != 0) {
                    setSelection(i);
                }
            }
        }
    }

    /**
     * Sets the height to rows times row-plus-divider, but only when that is smaller than the
     * current height, so it never grows the view; for example, five rows of 24 with a divider of 1
     * need 125, and a 200-high menu shrinks to 125.
     */
    public void pack() {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();

        int height = (_rowHeight + getDividerHeight()) * _adapter.getCount();

        if (lp.height > height) {
            setLayoutParams(new AbsoluteLayout.LayoutParams(lp.width, height, lp.x, lp.y));
        }
    }

    private class MyBaseAdapter extends BaseAdapter {

        private Context _context;

        private MyBaseAdapter(Context context) {
            _context = context;
        }

        @Override
        public int getCount() {
            return _itemsCtx != null ? _itemsCtx.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            return WebUtils.getJsonObject(_itemsCtx, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                textView = new TextView(parent.getContext());
                // Row height is applied only when a new TextView is created; a reused view keeps
                // the height it was created with.
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _rowHeight));
                textView.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                textView = (TextView) convertView;
            }
            textView.setText(WebUtils.getJsonString(WebUtils.getJsonObject(_itemsCtx, position), "text"));
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(_fontSize);
            return textView;
        }
    }
}
