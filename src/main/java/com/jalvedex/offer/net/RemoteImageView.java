/*
 * ImageView that loads its bitmap from a URL through ApiClient and fades it in over 667 ms. Only
 * the most recent load may set the image: changing the URL cancels the pending task, and results
 * from other tasks are ignored.
 */
package com.jalvedex.offer.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public final class RemoteImageView extends ImageView implements ManagedTask.Listener {
	private BitmapLoadTask loadTask;
	private String url;
	private AlphaAnimation fadeIn = null;

	public RemoteImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(667);
	}

	@Override
	protected final void onAnimationEnd() {
		super.onAnimationEnd();
		setAnimation(null);
	}

	@Override
	public final void onResult(ManagedTask task, Object obj) {
		Bitmap bmp = (Bitmap) obj;
		try {
			// A null task is also accepted, which lets a bitmap be delivered directly.
			if (task == null || task == loadTask) {
				setImageBitmap(bmp);
				startAnimation(fadeIn);
				loadTask = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setImageUrl(String url) {
		try {
			// Setting the same URL again keeps the current image and load; a null or empty URL
			// just clears the image.
			if (this.url != null && this.url.equals(url))
				return;
			this.url = url;
			setImageBitmap(null);
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			if (url != null && url.length() > 0) {
				loadTask = ApiClient.getInstance().loadBitmap(this, url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
