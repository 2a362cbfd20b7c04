/*
 * Builds one tab for the tab bar: a RelativeLayout whose centered vertical stack holds an icon
 * over a one-line bold title, plus a badge placed just off the tab's center. The background
 * depends on screen orientation: in landscape it is a gradient state list built in code, otherwise
 * a drawable resource looked up by name, and screenOrientationChanged switches between the two
 * after creation. TabBarContentView creates the items, fills the icon and title through the
 * getters, and drives selection through setSelected.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

public class TabItem extends RelativeLayout{

	/**
	 * Created once per item, and the same instance is set again each time screenOrientationChanged
	 * enters landscape.
	 */
	private MyStateListDrawable landscape_bg = new MyStateListDrawable();
	
	private LinearLayout content;
	private ImageView imageView;
	private TextView textView;
	private ImageView anchor;
	private BadgeView badgeView;
	
	/**
	 * Create a TabItem instance
	 * 
	 * @param context
	 */
	public TabItem(Context context) {
		super(context);
		// Picks the starting background from the orientation at creation time;
		// screenOrientationChanged repeats this same switch for later changes.
		int orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			setBackgroundDrawable(landscape_bg);
			break;
		default:
			setBackgroundResource(RR.drawableID("tab_indicator"));
			break;
		}
		setPadding(0, 0, 0, 0);
		
		content = new LinearLayout(context);
		content.setPadding(0, 0, 0, 0);
		content.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams lpContent = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpContent.addRule(RelativeLayout.CENTER_IN_PARENT);
		lpContent.bottomMargin = ViewUtils.rp(1);
		addView(content, lpContent);
		
		imageView = new ImageView(context);
		imageView.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(ViewUtils.rp(40), ViewUtils.rp(40));
		lpImage.gravity = Gravity.CENTER;
		content.addView(imageView, lpImage);
		
		textView = new TextView(context);
		textView.setPadding(0, 0, 0, 0);
		// Dropping the font padding and keeping the title to one ellipsized line stops a long
		// title from making the tab taller.
		textView.setIncludeFontPadding(false);
		textView.setTextSize(12);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setTextColor(Color.rgb(185, 185, 185));
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpText.gravity = Gravity.CENTER_HORIZONTAL;
		content.addView(textView, lpText);
		
		// A transparent 1x1 view at the exact center serves only as a reference point for the
		// badge, and it needs an id because RelativeLayout rules refer to siblings by id.
		anchor = new ImageView(context);
		anchor.setBackgroundColor(0);
		anchor.setId(10086);
		RelativeLayout.LayoutParams lpAnchor = new RelativeLayout.LayoutParams(1, 1);
		lpAnchor.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(anchor, lpAnchor);
		
		badgeView = new BadgeView(context);
		LayoutParams lpBadge = new LayoutParams(ViewUtils.rp(20), ViewUtils.rp(20));
		// Aligning the badge's left and bottom edges with the centered anchor puts its 20x20 box
		// in the area up and to the right of the tab's center.
		lpBadge.addRule(RelativeLayout.ALIGN_LEFT, anchor.getId());
		lpBadge.addRule(RelativeLayout.ALIGN_BOTTOM, anchor.getId());
		addView(badgeView, lpBadge);
		
	}
	
	/**
	 * Get the underlying ImageView of this tab item
	 * 
	 * @return the ImageView instance
	 */
	public ImageView getImageView() {
		return imageView;
	}

	/**
	 * Get the underlying TextView of this tab item
	 * 
	 * @return the TextView instance
	 */
	public TextView getTextView() {
		return textView;
	}
	
	public BadgeView getBadgeView(){
		return badgeView;
	}

	/**
	 * This method is overridden to also update the selected status of the underlying ImageView.
	 */
	@Override
	public void setSelected(boolean selected) {
		// Selection is passed on to the icon so that an icon drawable with a selected state
		// changes along with the tab; TabBarContentView.setFocusedTab clears every item and then
		// selects one.
		super.setSelected(selected);
		imageView.setSelected(selected);
	}
	/**
	 * TabBarContentView calls this for each item when the orientation changes; it only swaps the
	 * background and leaves the content and badge layout as built.
	 */
	public void screenOrientationChanged(int orientation){
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			setBackgroundDrawable(landscape_bg);
			break;
		default:
			setBackgroundResource(RR.drawableID("tab_indicator"));
			break;
		}
	}
	/**
	 * Landscape background made of three rectangular PaintDrawables whose horizontal gradients are
	 * rebuilt by their shader factories on resize, so each gradient spans the tab's current width.
	 */
	private class MyStateListDrawable extends StateListDrawable{
		private PaintDrawable pressedDrawable = new PaintDrawable();
		private PaintDrawable selectedDrawable;
		private PaintDrawable enabledDrawable;
		public MyStateListDrawable(){
			pressedDrawable.setShape(new RectShape());
			selectedDrawable = new PaintDrawable();
			selectedDrawable.setShape(new RectShape());
			enabledDrawable = new PaintDrawable();
			enabledDrawable.setShape(new RectShape());
			int orientation = getResources().getConfiguration().orientation;
			pressedDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
				
				@Override
				public Shader resize(int width, int height) {
					// The stops 0, 0.5, 0.5 and 1 give a hard edge at mid-width: the left half
					// blends the first two colors and the right half blends the last two.
					LinearGradient lg = new LinearGradient(0, 0, width, 0, new int[]{ 0xFF181818, 0xFF181818, 0xFF282323, 0xFF494443 }, new float[]{ 0, 0.5f, 0.5f, 1 }, Shader.TileMode.REPEAT);
					return lg;
				}
			});
			selectedDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
				
				@Override
				public Shader resize(int width, int height) {
					LinearGradient lg = new LinearGradient(0, 0, width, 0, new int[]{ 0xFF6E6B6A, 0xFF4C4B49, 0xFF393939, 0xFF393939 }, new float[]{ 0, 0.5f, 0.5f, 1 }, Shader.TileMode.REPEAT);
					return lg;
				}
			});
			enabledDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
				@Override
				public Shader resize(int width, int height) {
					LinearGradient lg = new LinearGradient(0, 0, width, 0, new int[]{ 0xFF494443, 0xFF282323, 0xFF181818, 0xFF181818 }, new float[]{ 0, 0.5f, 0.5f, 1 }, Shader.TileMode.REPEAT);
					return lg;
				}
			});
			// StateListDrawable uses the first entry that matches, so pressed wins over selected
			// and selected wins over plain enabled; a tab that is neither pressed, selected nor
			// enabled matches no entry.
			addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
			addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
			addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
		}
		@Override
		protected boolean onStateChange(int[] stateSet) {
			return super.onStateChange(stateSet);
		}
	}
}
