/*
 * Shows a picture fetched from a URL string while keeping a placeholder visible until the bitmap
 * arrives. setImageUrl acts only when the URL changes: it puts back the default drawable, cancels
 * any pending request, then loads from a content URL, from UrlConnection.getCachedBitmap, or by
 * starting a UrlRequest with this view as delegate. connectionFinished accepts only the response
 * whose request is still current, so a reply for an earlier URL is dropped. Every bitmap passes
 * through setBitmapWithAnimation, where maxAnimationCount decides whether it fades in.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.jalvedex.CacheManager;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.net.URL;

public class LazyImageView extends ImageView implements UrlConnection.Delegate, MainThreadCallback{

	
	/**
	 * Each output colour channel gets the same weighted sum 0.30R + 0.59G + 0.11B, and alpha is
	 * kept; pure red (255,0,0) becomes grey (76.5, 76.5, 76.5).
	 */
	public static final ColorMatrixColorFilter GREYSCALE_FILTER =
			new ColorMatrixColorFilter(new float[]{
			        0.30f, 0.59f, 0.11f, 0, 0,
			        0.30f, 0.59f, 0.11f, 0, 0,
			        0.30f, 0.59f, 0.11f, 0, 0,
			        0, 0, 0, 1, 0 });

	
	private String imageUrl;
	private Drawable defaultDrawable;	
	/**
	 * The in-flight download. It is null when nothing is pending and is also the identity that
	 * connectionFinished checks against.
	 */
	private UrlRequest request;
	private boolean roundedCorner = false;
	/**
	 * Zero means never fade, a positive value is the number of fades left, and a negative value
	 * fades every time because it is never decremented.
	 */
	private int maxAnimationCount = 1;
	private boolean grayscaled = false;
	
	public LazyImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}
	
	public LazyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}
	
	public LazyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.FIT_CENTER);
	}

	
	public int getMaxAnimationCount() {
		return maxAnimationCount;
	}
	
	public void setMaxAnimationCount(int maxAnimationCount) {
		this.maxAnimationCount = maxAnimationCount;
	}
	
	public boolean isRoundedCorner() {
		return roundedCorner;
	}
	
	public void setRoundedCorner(boolean roundedCorner) {
		this.roundedCorner = roundedCorner;
	}
	
	public void setDefaultDrawable(Drawable defaultDrawable) {
		// Swaps the shown drawable only when it is empty or is still the old placeholder, so an
		// image that has already loaded is not replaced.
		if (getDrawable() == null || getDrawable() == this.defaultDrawable) {
			setImageDrawable(defaultDrawable);
		}
		this.defaultDrawable = defaultDrawable;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		try {
			// Setting the same URL again is a no-op. A null URL passes this check while the field
			// is null, and then just shows the default drawable.
			if (this.imageUrl == null || !this.imageUrl.equals(imageUrl)) {	
				this.imageUrl = imageUrl;
				setImageDrawable(defaultDrawable);
				// Cancelling here stops the old download from finishing later, after the URL has
				// changed.
				if (request != null) {
					request.cancel();
					request = null;
				}
				if (imageUrl != null && imageUrl.length() > 0) {
					if (WebCache.isContentUrl(imageUrl)) {
						setBitmapWithAnimation(ViewUtils.bitmapFromFD(CacheManager.getWebCache().fdFromContentUrl(imageUrl)));
					} else {
						URL uri = WebUtils.createURL(imageUrl);
						if (uri != null) {
							Bitmap bm = UrlConnection.getCachedBitmap(uri);
							if (bm != null) {
								setBitmapWithAnimation(bm);
							} else {
								request = new UrlRequest(uri, true);
								request.setRequireSid(false);
								request.setDelegate(this);
								request.start(false);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure while resolving or decoding is logged and swallowed, so the view keeps
			// showing the default drawable.
			LogUtils.w("Failed to setImageUrl: %s", e);
		}
	}	

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// Clears the finished fade so the view no longer holds on to it.
		setAnimation(null);
	}
	

	protected void setBitmapWithAnimation(Bitmap bm) {
		setImageDrawable(new BitmapDrawable(bm));
		
		if (maxAnimationCount != 0) {
			AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
			animation.setDuration(666 + 1);
			
			startAnimation(animation);
			
			// With the default count of 1, the first bitmap fades in over 667 ms, the count drops
			// to 0, and later bitmaps appear at once.
			if (maxAnimationCount > 0) {
				maxAnimationCount--;
			}			
		}
	}
	
	@Override
	public void connectionFailed(UrlConnection connection, int statusCode) {
		// On failure the placeholder stays, and a later setImageUrl with a new URL can try again.
		this.request = null;
	}

	@Override
	public void connectionFinished(UrlConnection connection) {
		// Identity check: a connection for a request that setImageUrl has since replaced or
		// cancelled is ignored.
		if (connection.getRequest() == this.request) {
			try {
				this.request = null;
				Bitmap bitmap = connection.getBitmap();
				setBitmapWithAnimation(bitmap);
			} catch (Exception e) {
				LogUtils.w("Failed to execute bitmap callback: %s", e);
			}
		}
	}

	public boolean isGrayscaled() {
		return grayscaled;
	}

	public void setGrayScaled(boolean grayScale) {
		this.grayscaled = grayScale;
		if (grayScale) {
			setColorFilter(GREYSCALE_FILTER);			
		} else {
			setColorFilter(null);
		}
	}
}
