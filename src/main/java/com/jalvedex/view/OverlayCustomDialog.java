/*
 * Builds a dialog-like panel (title with icon, message or list, custom view, up to three buttons)
 * from an inflated layout and shows it as a system-alert window added straight through the
 * WindowManager. Callers configure it with the setters or with the nested Builder, whose create()
 * copies its fields onto a new instance. show() works out which sections and buttons are visible
 * from their current text and content, detaches any earlier window and adds the view again. Button
 * clicks, list item clicks and the back key on a cancelable dialog remove the window before the
 * matching listener runs. The window is added hidden and becomes visible only after a posted check
 * that an activity is active.
 */
package com.jalvedex.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

public class OverlayCustomDialog extends FrameLayout implements View.OnClickListener {

	/**
	 * Callback for buttons and list rows; which is a Dialog.BUTTON_* constant for a button, or the
	 * row position for a list item.
	 */
	public static interface OnClickListener {
		void onClick(OverlayCustomDialog dialog, int which);
	}
	
	/**
	 * When non-null, updateVisibility shows the custom container and hides the message/list
	 * content area, even if those have content.
	 */
	View customView;
	
	Drawable iconDrawable;
	int iconID;
	
	/**
	 * show(Context) may replace this, and hide() removes through whichever manager was set last.
	 */
	protected WindowManager wm;
	
	protected View childView;
	/**
	 * Copied into the window parameters on every show, so a change made while shown applies from
	 * the next show.
	 */
	protected float alpha = 0.95f;
	protected int gravity = Gravity.CENTER;
	
	LinearLayout titleContent;
	ImageView iconView;
	DynamicTextView titleView;

	LinearLayout content;
	ListView listView;
	DynamicTextView messageView;
	ScrollView scrollView;
	FrameLayout customContent;
	LinearLayout buttonContent;	
	Button positiveButton;
	Button neutralButton;
	Button negativeButton;
	
	/**
	 * A null listener means that button only closes the dialog.
	 */
	OnClickListener positiveListener, negativeListener, neutralListener;
	/**
	 * Read only by onKeyDown for the back key; button clicks close the dialog regardless.
	 */
	boolean cancelable = true;

	public OverlayCustomDialog(Context context) {
		super(context);

		wm = ViewUtils.getWindowManager(context);
		
		LayoutInflater inflater = getLayoutInflater();
		// Inflated without a parent, so the layout root's own params are dropped and replaced
		// below by wrap-content params with a 15-unit margin on every side.
		childView = inflater.inflate(RR.layoutID("custom_dialog"), null);
		FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rlp.leftMargin = ViewUtils.rp(15);
		rlp.rightMargin = ViewUtils.rp(15);
		rlp.topMargin = ViewUtils.rp(15);
		rlp.bottomMargin = ViewUtils.rp(15);
		addView(childView, rlp);
		
		// A missing id only logs a warning and leaves the field null, so any later setter that
		// uses that field throws.
		titleContent = findDialogView("dialog_title_content");
		iconView = findDialogView("dialog_icon");
		titleView = findDialogView("dialog_title");
		
		content = findDialogView("dialog_content");
		messageView = findDialogView("dialog_message");
		scrollView = findDialogView("dialog_scroll");
		scrollView.setFocusable(false);
		customContent = findDialogView("dialog_custom_content");
		
		buttonContent = findDialogView("dialog_button_content");
		positiveButton = findDialogView("dialog_button_positive");
		neutralButton = findDialogView("dialog_button_neutral");
		negativeButton = findDialogView("dialog_button_negative");
		
		// All three buttons share this instance as click handler; onClick tells them apart by
		// reference.
		positiveButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}
	
	/**
	 * The cast to T is unchecked, so a view of the wrong type fails with ClassCastException at the
	 * caller's assignment, not here.
	 */
	private <T> T findDialogView(String id) {
		View ret = findViewById(RR.id(id));
		if (ret == null) {
			LogUtils.w("can't find view with id %s", id);
		}
		return (T)ret;
	}

	public void show() {
		show(null);
	}

	public void show(Context context) {
		updateVisibility();
		// Added as GONE; the task posted from onAttachedToWindow sets the real visibility.
		setVisibility(View.GONE);
		try {
			// Removing first lets a second show() re-add the view instead of failing because it is
			// already attached.
			if (getParent() != null) {
				wm.removeView(this);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to removeView in show");
		}
		if (context != null)
			wm = ViewUtils.getWindowManager(context);		
		try {
			if (wm != null) {
				WindowManager.LayoutParams lp = getWindowManagerLayoutParams();
				// getWindowManagerLayoutParams leaves the type unset, so it is assigned here for
				// the add.
				lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				wm.addView(this, lp);
			} else {
				LogUtils.w("wm is null");
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to showInContext");
		}
	}
	
	/**
	 * Does nothing when not attached; any exception from removal is swallowed.
	 */
	public void hide() {
		try {
			setVisibility(View.GONE);
			if (wm != null && getParent() != null) {
				wm.removeView(this);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Only disables the buttons; isLoading still returns false, so the back key ignores this
	 * state.
	 */
	public void showLoading() {
		positiveButton.setEnabled(false);
		neutralButton.setEnabled(false);
		negativeButton.setEnabled(false);
	}
	
	public void hideLoading() {
		positiveButton.setEnabled(true);
		neutralButton.setEnabled(true);
		negativeButton.setEnabled(true);
	}
	
	public boolean isLoading() {
		return false;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Visibility is applied in a posted task after attachment finishes, and only if the view
		// is still attached then, so a hide() in between keeps it removed.
		try {
			if (childView != null && wm != null) {
				if (getParent() != null) {
					ViewUtils.post(new Runnable() {
						public void run() {
							if (OverlayCustomDialog.this.getParent() != null) { 
								setVisibility(getPreferredVisibility());
								// Reapply the window layout on platforms older than API 14
								if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									wm.updateViewLayout(OverlayCustomDialog.this, getWindowManagerLayoutParams());
								}
							}
						}
					});
				}
			}
			// Exceptions here, including from super, are swallowed.
			super.onAttachedToWindow();
		} catch (Exception e) {
		}
	}

	public ListView getListView() {
		return listView;
	}
	
	/**
	 * Any value other than the three Dialog.BUTTON_* constants gives null, which setButton treats
	 * as a no-op.
	 */
	public Button getButton(int whichButton) {
		Button resultButton = null;
		switch (whichButton) {
		case Dialog.BUTTON_POSITIVE:
			resultButton = positiveButton;
			break;
		case Dialog.BUTTON_NEGATIVE:
			resultButton = negativeButton;
			break;		
		case Dialog.BUTTON_NEUTRAL:
			resultButton = neutralButton;
			break;
		}
		return resultButton;
	}
	
	public DynamicTextView getTitleView() {
		return titleView;
	}
	
	public DynamicTextView getMessageView() {
		return messageView;
	}
	
	public void setTitle(int title) {
		titleView.setText(title);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setMessage(int message) {
		getMessageView().setText(message);
	}

	public void setMessage(CharSequence message) {
		getMessageView().setText(message);
	}

	/**
	 * Replaces any earlier custom view; null just empties the container.
	 */
	public void setView(View view) {
		customView = view;
		customContent.removeAllViews();
		if (customView != null) {
			customContent.addView(customView);
		}
	}

	public void setPositiveButton(CharSequence text, final OnClickListener listener) {
		setButton(Dialog.BUTTON_POSITIVE, text, listener);
	}

	public void setNegativeButton(CharSequence text, final OnClickListener listener) {
		setButton(Dialog.BUTTON_NEGATIVE, text, listener);
	}

	public void setNeutralButton(CharSequence text, final OnClickListener listener) {
		setButton(Dialog.BUTTON_NEUTRAL, text, listener);
	}

	public void setPositiveButton(CharSequence text, Drawable d,final OnClickListener listener) {
		setButton(Dialog.BUTTON_POSITIVE, text, d, listener);
	}
	
	public void setNegativeButton(CharSequence text, Drawable d,final OnClickListener listener) {
		setButton(Dialog.BUTTON_NEGATIVE, text, d, listener);
	}

	public void setNeutralButton(CharSequence text, Drawable d,final OnClickListener listener) {
		setButton(Dialog.BUTTON_NEUTRAL, text, d, listener);
	}
	
	/**
	 * Leaves visibility alone: updateVisibility hides a button whose text is empty at show time.
	 */
	public void setButton(int whichButton, CharSequence text, final OnClickListener listener) {
		Button button = getButton(whichButton);
		if (button != null) {
			button.setText(text);
			switch (whichButton) {
			case Dialog.BUTTON_POSITIVE:
				positiveListener = listener;
				break;
			case Dialog.BUTTON_NEGATIVE:
				negativeListener = listener;
				break;			
			case Dialog.BUTTON_NEUTRAL:
				neutralListener = listener;
				break;
			}
		}
	}

	/**
	 * Sets a button's text, background drawable and listener.
	 */
	private void setButton(int whichButton, CharSequence text, Drawable d,
			final OnClickListener listener) {
		Button button = getButton(whichButton);
		if (button != null) {
			button.setText(text);
			// The drawable replaces the button's entire background, including any state list from
			// the layout.
			switch (whichButton) {
			case Dialog.BUTTON_POSITIVE:
				positiveButton.setBackgroundDrawable(d);
				positiveListener = listener;
				break;
			case Dialog.BUTTON_NEGATIVE:
				negativeButton.setBackgroundDrawable(d);
				negativeListener = listener;
				break;			
			case Dialog.BUTTON_NEUTRAL:
				neutralButton.setBackgroundDrawable(d);
				neutralListener = listener;
				break;
			}
		}
	}
	
	/**
	 * The two icon setters overwrite each other's image; Builder.create calls the drawable one
	 * second, so a drawable wins over a resource id.
	 */
	public void setIcon(int iconId) {
		iconView.setImageResource(iconId);
		iconID = iconId;
	}
	
	public void setIcon(Drawable icon) {
		iconView.setImageDrawable(icon);
		iconDrawable = icon;
	}
	
	public void setTitleBgRes(int resid){
		titleContent.setBackgroundResource(resid);
	}

	public void setTitleColor(int color){
		titleView.setTextColor(color);
	}	
	
	public boolean isCancelable() {
		return cancelable;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}
	
	/**
	 * Only stores settings; each create() call builds a new dialog from them.
	 */
	static public class Builder {
		Context ctx;
		/**
		 * The title defaults to the configured app label constant; the other texts stay null
		 * unless set.
		 */
		CharSequence title = PapayaConfig.APP_LABEL, message, positiveButtonText, 
            		 negativeButtonText, neutralButtonText;
		int iconID;
		boolean cancelable = true;
		CharSequence[] items;
		ListAdapter listAdapter;
		Drawable iconDrawable; 
		/**
		 * onClickListener is shared by setItems and setAdapter, so the last of those calls decides
		 * it.
		 */
		OnClickListener positiveButtonListener, negativeButtonListener, neutralButtonListener, onClickListener;
		AdapterView.OnItemSelectedListener onItemSelectedListener;
		View.OnKeyListener onKeyListener;
		View customView;

		public Builder(Context context) {
			ctx = context;
		}

		public Builder setTitle(int titleId) {
			title = ctx.getText(titleId);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			message = ctx.getText(messageId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setIcon(int iconId) {
			this.iconID = iconId;
			return this;
		}
		
		public Builder setIcon(Drawable icon) {
			this.iconDrawable = icon;
			return this;
		}

		public Builder setPositiveButton(int textId, final OnClickListener listener) {
			positiveButtonText = ctx.getText(textId);
			positiveButtonListener = listener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, final OnClickListener listener) {
			positiveButtonText = text;
			positiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, final OnClickListener listener) {
			negativeButtonText = ctx.getText(textId);
			negativeButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, final OnClickListener listener) {
			negativeButtonText = text;
			negativeButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(int textId, final OnClickListener listener) {
			neutralButtonText = ctx.getText(textId);
			neutralButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(CharSequence text, final OnClickListener listener) {
			neutralButtonText = text;
			neutralButtonListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}
		
		public Builder setOnKeyListener(final View.OnKeyListener listener ) {
			this.onKeyListener = listener;
			return this;
		}
				
		/**
		 * These items are used only when no adapter is set; create() wraps them in an
		 * ArrayAdapter.
		 */
		public Builder setItems(int itemsId, final OnClickListener listener) {
			items = ctx.getResources().getTextArray(itemsId);
			onClickListener = listener;
			return this;
		}

		public Builder setItems(CharSequence[] items, final OnClickListener listener) {
			this.items = items;
			onClickListener = listener;
			return this;
		}

		public Builder setAdapter(ListAdapter adapter, final OnClickListener listener) {
			listAdapter = adapter;
			onClickListener = listener;
			return this;
		}

		/**
		 * When set, initListView installs this instead of the item click listener, so tapping a
		 * row neither closes the dialog nor calls onClickListener.
		 */
		public Builder setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
			onItemSelectedListener = listener;
			return this;
		}

		public Builder setView(View view) {
			customView = view;
			return this;
		}

		public OverlayCustomDialog create() {
			final OverlayCustomDialog d = new OverlayCustomDialog(ctx);
			d.titleView.setText(title);
			if (iconID != 0) d.setIcon(iconID);
			if(iconDrawable != null) d.setIcon(iconDrawable);
			d.setView(customView);
			// An unset message is passed on as null; updateVisibility checks the message text
			// later to decide whether the content area shows.
			d.setMessage(message);
			
			// A null text (the default) still goes through setButton; whether the button shows is
			// settled later by updateVisibility from its text.
			if (positiveButtonText != "") {
				d.setButton(Dialog.BUTTON_POSITIVE, positiveButtonText, positiveButtonListener);
			} else {
				d.positiveButton.setVisibility(View.GONE);
			}
			
			if (negativeButtonText != "") {
				d.setButton(Dialog.BUTTON_NEGATIVE, negativeButtonText, negativeButtonListener);
			} else {
				d.negativeButton.setVisibility(View.GONE);
			}
			
			if (neutralButtonText != "") {
				d.setButton(Dialog.BUTTON_NEUTRAL, neutralButtonText, neutralButtonListener);
			} else {
				d.neutralButton.setVisibility(View.GONE);
			}
			
			d.setCancelable(cancelable);
			if (onKeyListener != null) d.setOnKeyListener(onKeyListener);
			if (listAdapter == null && items != null) {
				// Each item becomes a row of the platform select_dialog_item layout, with its text
				// in text1.
				listAdapter = new ArrayAdapter<CharSequence>(ctx, 
											android.R.layout.select_dialog_item, 
											android.R.id.text1, items);
			}
			if (listAdapter != null) d.initListView(listAdapter, onClickListener,
					onItemSelectedListener);
			
			return d;
		}

		public OverlayCustomDialog show() {
			OverlayCustomDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
	
	protected LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(getContext());
	}
	
	/**
	 * Inflates a new ListView on every call and removes every existing child of the content area,
	 * which then holds only the list.
	 */
	protected void initListView(ListAdapter adapter,
			final OnClickListener onClickListener,
			final AdapterView.OnItemSelectedListener onItemSelectedListener) {
		listView = (ListView)getLayoutInflater().
			inflate(RR.layoutID("list_dialog"), null);
		listView.setAdapter(adapter);

		if (onItemSelectedListener != null)
			listView.setOnItemSelectedListener(onItemSelectedListener);
		else if(onClickListener != null) 
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// dismiss runs before the callback, so the listener sees the dialog already
					// removed and may show it or another overlay again.
					dismiss();					
					onClickListener.onClick(OverlayCustomDialog.this, position);
				}
		});
		
		content.removeAllViews();
		content.addView(listView);
	}
	
	private void dismiss() {
		hide();
	}

	/**
	 * For example, with no custom view, no message text, no list and only the positive text set:
	 * content is GONE, the button bar is visible, the positive button is visible and the other two
	 * are GONE.
	 */
	protected void updateVisibility() {
		if (customView != null) {
			customContent.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		} else {
			customContent.setVisibility(View.GONE);
			if(LangUtils.isEmpty(messageView.getText()) && listView == null){
				content.setVisibility(View.GONE);
			}else{
				content.setVisibility(View.VISIBLE);
			}
		}
		
		// The button bar is hidden only when all three texts are empty.
		if (LangUtils.isEmpty(positiveButton.getText()) && 
				LangUtils.isEmpty(neutralButton.getText()) && 
				LangUtils.isEmpty(negativeButton.getText())) {
			buttonContent.setVisibility(View.GONE);
		} else {
			buttonContent.setVisibility(View.VISIBLE);
			positiveButton.setVisibility(LangUtils.isEmpty(positiveButton.getText()) 
					? View.GONE : View.VISIBLE);
			negativeButton.setVisibility(LangUtils.isEmpty(negativeButton.getText()) 
					? View.GONE : View.VISIBLE);
			neutralButton.setVisibility(LangUtils.isEmpty(neutralButton.getText()) 
					? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Dismisses first, then calls the listener of the matching button, if it has one.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
		if (v == positiveButton && positiveListener != null) {
			positiveListener.onClick(this, Dialog.BUTTON_POSITIVE);
		} else if (v == negativeButton && negativeListener != null) {
			negativeListener.onClick(this, Dialog.BUTTON_NEGATIVE);
		} else if (v == neutralButton && neutralListener != null) {
			neutralListener.onClick(this, Dialog.BUTTON_NEUTRAL);
		}
	}

	/**
	 * Children get the event first; an unhandled one goes through KeyEvent.dispatch, which calls
	 * this view's onKeyDown or onKeyUp.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        return event.dispatch(this);
    }

	 /**
	  * Back on a cancelable dialog counts as the negative button: its listener runs (here before
	  * hide, unlike onClick) and the window is removed. A non-cancelable dialog whose title equals
	  * the base_stilllogin string resource is still closed, and the activity manager is asked for
	  * its connect-exit overlay. Every other case goes to default handling.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            if (!isLoading() && cancelable) {
	            	if (negativeListener != null) negativeListener.onClick(this, Dialog.BUTTON_NEGATIVE);
	                hide();
	                return true;
	            }else if(getTitleView().getText().equals(Papaya.getApplicationContext().getString(RR.stringID("base_stilllogin")))){
					hide();
					PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT_EXIT);
					return true;
				}

	        }
	        return super.onKeyDown(keyCode, event);
	    }
	 
	 /**
	  * Used once after attachment, so a dialog shown while no activity is active stays attached
	  * but invisible.
	  */
	 protected int getPreferredVisibility() {
		return PPYActivityManager.getActiveActivity() != null ? View.VISIBLE : View.GONE;
	}

	 /**
	  * Wrap-content, translucent, dims the screen behind by 0.4 and uses the platform dialog
	  * animation. FLAG_NOT_FOCUSABLE is not set, so the window can take key focus and receive the
	  * back key.
	  */
	 private WindowManager.LayoutParams getWindowManagerLayoutParams() {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp.gravity = gravity;
		lp.windowAnimations = android.R.style.Animation_Dialog;
		lp.format = PixelFormat.TRANSLUCENT;
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.4f;
		lp.alpha = alpha;
		return lp;
	 }
}
