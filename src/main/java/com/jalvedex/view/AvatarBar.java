/*
 * Shows a horizontally scrolling bar of avatar item buttons and reports taps to the page's
 * JavaScript. refreshWithCtx resets everything and requests the item list named by the context's
 * items_url; connectionFinished then parses the list, lays out one button per item and downloads
 * missing icons. Tapping a button moves a selection marker onto it, resolves the item's content
 * URIs, downloading any that are not cached, and calls avatarbartapped on the web view. _items,
 * _buttons and _iconRequests are kept index-aligned, and all requests go through the shared web
 * cache with this bar as delegate.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.CacheManager;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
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

public class AvatarBar extends RelativeLayout 
implements UrlConnection.Delegate, View.OnClickListener, MainThreadCallback {

	/**
	 * One item read from seven consecutive entries of the server's flat items array; itemUrlString
	 * may hold several URIs joined by "~".
	 */
	public static final class AvatarItem {
		public int itemId;
		String iconUrlString;
		String itemUrlString;
		int price;
		int x;
		int y;
		int z;
	}
	
	private PPYWebView _webView;
    private TextView _infoLabel;
    private ProgressBar _loadindView;
    private ImageView _selectedView;
    private PPYAbsoluteLayout _contentView;
    private HorizontalScrollView _backgroundView;
    /**
     * -1 means no item is selected; otherwise an index into _items and _buttons.
     */
    private int _selectedIndex;
    /**
     * Copied from the list's "flag" value and passed unchanged as the second argument of
     * avatarbartapped; -1 until a list loads.
     */
    private int _flag;
    
	/**
	 * Replaced by the resolved item list URL once a list is requested, so item and icon URIs are
	 * resolved against it.
	 */
	private URL _itemBaseUri;
	private String _itemListUrlString;
	private UrlRequest _itemListRequest;
	private JSONObject _itemListCtx;
	private ArrayList<AvatarItem> _items = new ArrayList<AvatarItem>();

	/**
	 * Same index as _items; each _iconRequests slot is null once that icon is ready, failed, or
	 * needed no download, and onClick ignores buttons whose slot is still set.
	 */
	private ArrayList<ImageButton> _buttons = new ArrayList<ImageButton>();
	private ArrayList<UrlRequest> _iconRequests = new ArrayList<UrlRequest>();
	/**
	 * Content downloads pending for the item last tapped; when the last one finishes,
	 * connectionFinished sends the full JS call for _reqIndex.
	 */
	private ArrayList<UrlRequest> _imgRequests = new ArrayList<UrlRequest>();
	
	/**
	 * Index of the item whose content is downloading, or -1 when no tap is waiting.
	 */
	private int _reqIndex;
	
	public AvatarBar(Context context) {
		super(context);
		setBackgroundColor(ViewUtils.color(0x878581));
		setupViews(context);
	}
	
	@SuppressWarnings("deprecation")
	public void setupViews(Context context) {
		Resources resources = context.getResources();
		
		_backgroundView = new HorizontalScrollView(context);
		RelativeLayout.LayoutParams layoutParams;
		
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT);
		_backgroundView.setLayoutParams(layoutParams);
		_backgroundView.setHorizontalScrollBarEnabled(true);
		_backgroundView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		addView(_backgroundView);
		
		_loadindView = new ProgressBar(context);
		layoutParams = new RelativeLayout.LayoutParams(
				ViewUtils.rp(50),
				RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		_loadindView.setLayoutParams(layoutParams);
		_loadindView.setIndeterminate(true);
		addView(_loadindView);
		_loadindView.setVisibility(GONE);
		
		_infoLabel = new TextView(context);
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT);
		_infoLabel.setLayoutParams(layoutParams);
		_infoLabel.setGravity(Gravity.CENTER);
		_infoLabel.setText(RR.stringID("avatarbar_empty"));
		_infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		_infoLabel.setVisibility(GONE);
		addView(_infoLabel);
		
		_contentView = new PPYAbsoluteLayout(context);
		_backgroundView.addView(_contentView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, 
				FrameLayout.LayoutParams.FILL_PARENT));
		
		// The marker is added before any button, so buttons drawn later sit over it and its
		// 60-unit frame shows around the 54-unit button.
		_selectedView = new ImageView(context);
		_selectedView.setImageDrawable(resources.getDrawable(RR.drawableID("avatar_selected")));		
		PPYAbsoluteLayout.LayoutParams rlp = new PPYAbsoluteLayout.LayoutParams(
				ViewUtils.rp(60), 
				ViewUtils.rp(60), 
				0, 
				0);
		_selectedView.setLayoutParams(rlp);
		_contentView.addView(_selectedView);
	}
	
	public PPYWebView getWebView() {
		return _webView;
	}
	
	public void setWebView(PPYWebView webView) {
		_webView = webView;
	}
	
    /**
     * Clearing each delegate before removing a request from the cache keeps late callbacks from
     * reaching this bar and touching lists that were just emptied.
     */
    public void clearResources() {
    	WebCache cache = CacheManager.getWebCache();
    	
		UrlRequest request;
		ImageButton button;
		
		for (int i = 0; i < _buttons.size(); ++i) {
			button = _buttons.get(i);
			ViewUtils.removeFromSuperView(button);
		}
		_buttons.clear();
		
		for (int i = 0; i < _iconRequests.size(); ++i) {
			request = _iconRequests.get(i);
			
			if (request != null) {
				request.setDelegate(null);
				cache.removeRequest(request);
			}
		}
		_iconRequests.clear();
		
		clearImageRequests();
		
		_items.clear();
		if (_itemListRequest != null) {
			_itemListRequest.setDelegate(null);
			cache.removeRequest(_itemListRequest);
			_itemListRequest = null;
		}
		_itemListCtx = null;
    	
		// The scroll resets to the start; the selection marker itself stays in the content view.
		_backgroundView.scrollTo(0, 0);
    }
    
    private void clearImageRequests() {
    	WebCache cache = CacheManager.getWebCache();
		UrlRequest request;
		for (int i = 0; i < _imgRequests.size(); ++i) {
			request = _imgRequests.get(i);
			if (request != null) {
				request.setDelegate(null);
				cache.removeRequest(request);
			}
		}
		_imgRequests.clear();
		// Resetting to -1 keeps a late image finish from sending a JS call for an item no longer
		// awaited.
		_reqIndex = -1;
    }

    private static String escapeJSString(String s) {
    	if (s == null) {
    		return null;
    	}
    	StringBuilder sb = new StringBuilder(s.length() + 16);
    	for (int i = 0; i < s.length(); ++i) {
    		char c = s.charAt(i);
    		if (c == '\\' || c == '\'' || c == '"') {
    			sb.append('\\').append(c);
    		} else if (c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
    			sb.append(String.format("\\u%04x", (int) c));
    		} else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }
	
	public int getSelectedIndex() {
		return _selectedIndex;
	}

	/**
	 * Sets only the index; the marker does not move, unlike selectButton.
	 */
	public void setSelectedIndex(int selectedIndex) {
		_selectedIndex = selectedIndex;
	}
	
	/**
	 * Resets every view and request first, so an earlier list request can no longer report into
	 * the new state.
	 */
	public void refreshWithCtx(JSONObject ctx, URL baseUri) {
		_itemBaseUri = baseUri;
		
		_selectedView.setVisibility(GONE);
		_loadindView.setVisibility(GONE);
		_infoLabel.setVisibility(GONE);
		_infoLabel.setText(RR.stringID("avatarbar_empty"));
		_selectedIndex = -1;
		_flag = -1;
    	clearResources();
		
		_itemListUrlString = WebUtils.getJsonString(ctx, "items_url");
		
		if (_itemListUrlString != null) {
			WebCache cache = CacheManager.getWebCache();
			// If the URL cannot be built, neither the spinner nor the info label is shown and the
			// bar stays blank.
			_itemBaseUri = WebUtils.createURL(_itemListUrlString, baseUri);
			if (_itemBaseUri != null) {
				_itemListRequest = new UrlRequest(_itemBaseUri, false);
				_itemListRequest.setConnectionType(1);
				_itemListRequest.setDelegate(this);
				cache.insertRequest(_itemListRequest);
				
				_loadindView.setVisibility(VISIBLE);
			}
		}else {
			_infoLabel.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Deselects only when index is the current selection and select is false; selecting the
	 * current item or deselecting another does nothing.
	 */
	public void selectButton(int index, boolean select) {
		if (_selectedIndex == index) {
			if (!select) {
				_selectedIndex = -1;
				_selectedView.setVisibility(GONE);
			}
		}else if (select) {
			// index must be a valid button position, or get throws.
			ImageButton btn = _buttons.get(index);
			PPYAbsoluteLayout.setCenter(_selectedView, 
					PPYAbsoluteLayout.getCenter(btn.getLayoutParams())
					);
			_selectedView.setVisibility(VISIBLE);
			_selectedIndex = index;
			scrollToItem(index, true);
		}
	}
	
	public void scrollToItem(int index, boolean animated) {
		// Scrolls so the button's left edge, its x in the content layout, lines up with the left
		// of the view.
		PPYAbsoluteLayout.LayoutParams layoutParams = (PPYAbsoluteLayout.LayoutParams) _buttons.get(index).getLayoutParams();
		if (!animated) {
			_backgroundView.scrollTo(layoutParams.x, 0);
		}else {
			_backgroundView.smoothScrollTo(layoutParams.x, 0);
		}
	}
	
	@Override
	public void connectionFailed(UrlConnection connection, int statusCode) {
		UrlRequest failedRequest = connection.getRequest();
		LogUtils.w("failed to finish %s", failedRequest);
		// Only the item list failure is shown to the user; a failed icon just clears its slot, so
		// the button keeps its default image.
		if (failedRequest == _itemListRequest) {
			_itemListRequest = null;
			_loadindView.setVisibility(GONE);
			_infoLabel.setText(RR.stringID("avatarbar_items_load_fail"));
			_infoLabel.setVisibility(VISIBLE);
		}else if (_iconRequests.contains(failedRequest)) {
			int index = _iconRequests.indexOf(failedRequest);
			_iconRequests.set(index, null);
		}else if (_imgRequests.contains(failedRequest)) {
			// A failed content image is dropped from the pending list, which does not by itself
			// send the JS call.
			_imgRequests.remove(failedRequest);
		}
	}

	@Override
	public void connectionFinished(UrlConnection connection) {
		UrlRequest finishedRequest = connection.getRequest();
		if (finishedRequest == _itemListRequest) {
			_loadindView.setVisibility(GONE);
			
			String content = IOUtils.decodeData(connection.getData(), "UTF-8");
			_itemListCtx = WebUtils.parseJsonObject(content);
			
			// Each item spans seven entries in order id, icon URL, item URL, price, x, y, z; for
			// example 14 entries give two items starting at 0 and 7.
			if (_itemListCtx.length() > 0) {
				JSONArray items = WebUtils.getJsonArray(_itemListCtx, "items");
				_flag = WebUtils.getJsonInt(_itemListCtx, "flag");
				// feed items
				if (items != null) {
					int len = items.length();
					AvatarItem item;
					for (int i=0; i<len; i += 7) {
						item = new AvatarItem();
						
						item.itemId = WebUtils.getJsonInt(items, i);
						item.iconUrlString = WebUtils.getJsonString(items, i + 1);
						item.itemUrlString = WebUtils.getJsonString(items, i + 2);
						item.price = WebUtils.getJsonInt(items, i + 3);
						item.x = WebUtils.getJsonInt(items, i + 4);
						item.y = WebUtils.getJsonInt(items, i + 5);
						item.z = WebUtils.getJsonInt(items, i + 6);
						
						_items.add(item);
					}
				}
			}
			
			if (_items.isEmpty()) {
				_infoLabel.setText(RR.stringID("avatarbar_empty"));
				_infoLabel.setVisibility(VISIBLE);
			}else {
				// icon requests
				WebCache cache = CacheManager.getWebCache();
				
				AvatarItem item;
				CacheFileDescriptor iconFD;
				UrlRequest request;
				ImageButton button;
				Resources resources = getContext().getResources();
				
				for (int i = 0; i < _items.size(); ++i) {
					item = _items.get(i);  
					
					button = new ImageButton(getContext());
					button.setScaleType(ImageButton.ScaleType.FIT_CENTER);
					button.setBackgroundDrawable(null);
					button.setPadding(0, 0, 0, 0);
					
					request = new UrlRequest();
					request.setDelegate(this);
					
					// The icon is either read from the cache now or, when the call leaves a URL on
					// the request, downloaded; the button stays disabled with a default image
					// until then.
					iconFD = cache.fdFromPapayaUri(
							item.iconUrlString, _itemBaseUri, request);
					if (iconFD != null) {
						button.setImageDrawable(ViewUtils.drawableFromFD(iconFD));
						button.setEnabled(true);
					} else {
						button.setImageDrawable(resources.getDrawable(RR.drawableID("avatar_item_default")));
						button.setEnabled(false);
					}
					
					// A null slot is added even when no download is needed, keeping _iconRequests
					// aligned with _buttons by index.
					if (request.getUrl() != null) {
						request.setSaveFile(cache.cachedFile(
								request.getUrl().toString(), false));
						_iconRequests.add(request);
					}else {
						_iconRequests.add(null);
					}
					
					// Buttons are 54 wide and 58 apart with a 3 margin, so item i=2 sits at x=119.
					button.setLayoutParams(ViewUtils.rawPPYAbsoluteLayoutParams(getContext(), 
							54, 54, i * 58 + 3, 3));
					button.setOnClickListener(this);
					_contentView.addView(button);
					_buttons.add(button);
				}
				
				cache.insertRequests(_iconRequests);
			}
		}else if (_iconRequests.contains(finishedRequest)) {
			// The request's slot gives the button to update; nulling it marks the icon as loaded
			// for onClick.
			int index = _iconRequests.indexOf(finishedRequest);
			_iconRequests.set(index, null);
			ImageButton button = _buttons.get(index);
			
			ByteArrayInputStream stream = new ByteArrayInputStream(connection.getData());
			try {
				button.setImageDrawable(Drawable.createFromStream(stream, "icon"));
			} finally {
				IOUtils.close(stream);
			}
			button.setEnabled(true);
		}else {
			// Any other request is taken as a content image for the tapped item.
			_imgRequests.remove(finishedRequest);
			// When the last pending image arrives, the URIs are resolved again with no request,
			// now from the cache, and the full JS call replaces the earlier one that had an empty
			// content list.
			if (_imgRequests.isEmpty() && _reqIndex > -1) {
				
				WebCache cache = CacheManager.getWebCache();
				AvatarItem item = _items.get(_reqIndex);
				
				ArrayList<String> contentUris = new ArrayList<String>();
				String[] tokens = item.itemUrlString.split("~");
				for (String token: tokens) {
					String contentUriString = cache.contentUriFromPapayaUri(token, _itemBaseUri, null);
					if (contentUriString != null) {
						contentUris.add(contentUriString);
					}else {
						LogUtils.w("should not be null here");
					}
				}
				
				// Falls back to a relative URI when the icon is not in the cache.
				String iconUriString = cache.contentUriFromPapayaUri(item.iconUrlString, _itemBaseUri, null);
				if (iconUriString == null) {
					iconUriString = cache.relativeUriFromPapayaUri(item.iconUrlString);
				}
				
				String tmp = LangUtils.concatStrings("~", 
						contentUris.toArray(new String[contentUris.size()]));
				if (_webView != null) {
					_webView.callJS(LangUtils.format(
							"avatarbartapped(%d, %d, %d, '%s', '%s', %d, %d, %d, %d)", 
							(_reqIndex == _selectedIndex ? 1 : 0), _flag, item.itemId, escapeJSString(tmp), escapeJSString(iconUriString), 
							item.price, item.x, item.y, item.z));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// v is always one of the item buttons, since only they use this bar as click listener.
		int index = _buttons.indexOf(v);
		
		// the item's icon is still loading
		if (_iconRequests.get(index) != null) {
			LogUtils.w("request is not null %d", index);
		} else {
			ImageButton btn = (ImageButton)v;
			
			PPYAbsoluteLayout.LayoutParams selectedLayout = (PPYAbsoluteLayout.LayoutParams) _selectedView.getLayoutParams();
			PPYAbsoluteLayout.LayoutParams btnLayout = (PPYAbsoluteLayout.LayoutParams) btn.getLayoutParams();
			// A marker already centered on this button (within one unit) means a repeat tap, which
			// toggles it instead of moving it.
			if (Math.abs(selectedLayout.centerX() - btnLayout.centerX()) < 1.0f) {
				if (_selectedView.getVisibility() == VISIBLE) {
					_selectedView.setVisibility(INVISIBLE);
				}else {
					_selectedView.setVisibility(VISIBLE);
				}
			}else {
				selectedLayout.setCenter(btnLayout.getCenter());
				_selectedView.setVisibility(VISIBLE);
				_selectedView.setLayoutParams(selectedLayout);
			}
			// A hidden marker means the tap deselected the item, so the index becomes -1.
			_selectedIndex = _selectedView.getVisibility() == View.VISIBLE ? index : -1;
			
			// Cancels downloads from an earlier tap, so only this item's images can trigger the
			// deferred JS call.
			clearImageRequests();

			WebCache cache = CacheManager.getWebCache();
			
			ArrayList<String> contentUris = new ArrayList<String>();
			AvatarItem item = _items.get(index);
			// An item with no content URIs sends no JS call at all.
			if (item.itemUrlString != null) {
				UrlRequest request;
				String[] tokens = item.itemUrlString.split("~");
				for (String token: tokens) {
					request = new UrlRequest();
					request.setDelegate(this);
					
					// Each "~"-separated token gives a content URI at once if cached; otherwise
					// the request is queued for download.
					String contentUriString = cache.contentUriFromPapayaUri(token, _itemBaseUri, request);
					if (contentUriString != null) {
						contentUris.add(contentUriString);
					}else if (request.getUrl() != null) {
						_imgRequests.add(request);
					}
				}
				
				String iconUriString = cache.contentUriFromPapayaUri(item.iconUrlString, _itemBaseUri, null);
				if (iconUriString == null) {
					iconUriString = cache.relativeUriFromPapayaUri(item.iconUrlString);
				}
				
				
				// Everything cached: the page gets the full "~"-joined URI list right away.
				if (_imgRequests.isEmpty()) {
					String tmp = LangUtils.concatStrings("~", 
							contentUris.toArray(new String[contentUris.size()]));
					if (_webView != null) {
						_webView.callJS(LangUtils.format(
							"avatarbartapped(%d, %d, %d, '%s', '%s', %d, %d, %d, %d)", 
							(index == _selectedIndex ? 1 : 0), _flag, item.itemId, escapeJSString(tmp), escapeJSString(iconUriString), 
							item.price, item.x, item.y, item.z));
					}
				}else {
					cache.insertRequests(_imgRequests);
					
					// The page gets an empty content list now and the full list from
					// connectionFinished once every queued image has finished.
					_reqIndex = index;
					if (_webView != null) {
						_webView.callJS(LangUtils.format(
							"avatarbartapped(%d, %d, %d, '', '%s', %d, %d, %d, %d)", 
							(index == _selectedIndex ? 1 : 0), _flag, item.itemId, escapeJSString(iconUriString), item.price, item.x, item.y, item.z));
					}
					
				}
			}
		}
	}
}
