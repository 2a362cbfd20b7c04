package com.jalvedex.view;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * An AbsoluteLayout whose children can be placed by their centre.
 */
@SuppressWarnings("deprecation")
public class PPYAbsoluteLayout extends AbsoluteLayout {

	public PPYAbsoluteLayout(Context context) {
		super(context);
	}

	public static class LayoutParams extends AbsoluteLayout.LayoutParams {
		public LayoutParams(int width, int height, int x, int y) {
			super(width, height, x, y);
		}

		public float centerX() {
			// Example: x = 10 and width = 25 give a centre of 22.5.
			return x + width / 2f;
		}

		public float centerY() {
			return y + height / 2f;
		}

		public PointF getCenter() {
			return new PointF(centerX(), centerY());
		}

		/**
		 * Moves the child so that its centre is at c; its size stays.
		 */
		public void setCenter(PointF c) {
			// Rounding keeps the centre within half a pixel: centre 22.5 with width 25 gives x =
			// round(10.0) = 10.
			x = Math.round(c.x - width / 2f);
			y = Math.round(c.y - height / 2f);
		}
	}

	public static PointF getCenter(ViewGroup.LayoutParams params) {
		// params must be PPYAbsoluteLayout.LayoutParams, else a ClassCastException.
		return ((LayoutParams) params).getCenter();
	}

	public static void setCenter(View v, PointF c) {
		LayoutParams params = (LayoutParams) v.getLayoutParams();
		params.setCenter(c);
		// Set again so the changed position is laid out.
		v.setLayoutParams(params);
	}
}
