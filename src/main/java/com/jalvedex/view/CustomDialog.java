/*
 * Provides an AlertDialog-like dialog built on the custom_dialog layout. Builder collects a title,
 * icon, message, custom view, up to three buttons and an optional item list, and create() applies
 * them to a new CustomDialog. The constructor looks up every part of the layout by resource name
 * through f(). show() runs updateVisibility first, so sections with nothing in them are hidden.
 * Each button click or list item click dismisses the dialog before calling the stored listener,
 * which receives this dialog and the button constant or item position.
 */
package com.jalvedex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class CustomDialog extends Dialog implements DialogInterface, View.OnClickListener {
	/**
	 * Setters only record values and return the builder for chaining; nothing touches the dialog
	 * until create().
	 */
	public static class Builder {
		Context ctx;
		/**
		 * Falls back to the app label when no title is set.
		 */
		CharSequence title = PapayaConfig.APP_LABEL;
		int iconID;
		Drawable iconDrawable;
		View customView;
		CharSequence message;
		CharSequence positiveButtonText;
		OnClickListener positiveButtonListener;
		CharSequence negativeButtonText;
		OnClickListener negativeButtonListener;
		CharSequence neutralButtonText;
		OnClickListener neutralButtonListener;
		boolean cancelable = true;
		OnCancelListener onCancelListener;
		OnKeyListener onKeyListener;

		CharSequence[] items;
		OnClickListener onClickListener;
		ListAdapter listAdapter;
		AdapterView.OnItemSelectedListener onItemSelectedListener;

		public Builder(Context ctx) {
			this.ctx = ctx;
		}

		public Builder setTitle(int titleID) {
			title = ctx.getText(titleID);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int messageID) {
			message = ctx.getText(messageID);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setIcon(int iconID) {
			this.iconID = iconID;
			return this;
		}

		public Builder setIcon(Drawable icon) {
			this.iconDrawable = icon;
			return this;
		}

		public Builder setPositiveButton(int textID, OnClickListener listener) {
			positiveButtonText = ctx.getText(textID);
			positiveButtonListener = listener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
			positiveButtonText = text;
			positiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textID, OnClickListener listener) {
			negativeButtonText = ctx.getText(textID);
			negativeButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
			negativeButtonText = text;
			negativeButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(int textID, OnClickListener listener) {
			neutralButtonText = ctx.getText(textID);
			neutralButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
			neutralButtonText = text;
			neutralButtonListener = listener;
			return this;
		}

		public Builder setCancelable(boolean b) {
			cancelable = b;
			return this;
		}

		public Builder setOnCancelListener(OnCancelListener listener) {
			onCancelListener = listener;
			return this;
		}

		public Builder setOnKeyListener(OnKeyListener listener) {
			onKeyListener = listener;
			return this;
		}

		public Builder setItems(int itemsID, OnClickListener listener) {
			items = ctx.getResources().getTextArray(itemsID);
			onClickListener = listener;
			return this;
		}

		public Builder setItems(CharSequence[] items, OnClickListener listener) {
			this.items = items;
			onClickListener = listener;
			return this;
		}

		public Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
			listAdapter = adapter;
			onClickListener = listener;
			return this;
		}

		public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
			onItemSelectedListener = listener;
			return this;
		}

		public Builder setView(View view) {
			customView = view;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dlg = new CustomDialog(ctx);
			dlg.titleView.setText(title);
			// The resource icon is applied before the drawable, so when both are set the drawable
			// is the one shown.
			if (iconID != 0) {
				dlg.setIcon(iconID);
			}
			if (iconDrawable != null) {
				dlg.setIcon(iconDrawable);
			}
			// Passing a null custom view clears the custom area, and updateVisibility then hides
			// it.
			dlg.setView(customView);
			dlg.setMessage(message);
			if (positiveButtonText != "") {
				dlg.setButton(BUTTON_POSITIVE, positiveButtonText, positiveButtonListener);
			} else {
				dlg.positiveButton.setVisibility(View.GONE);
			}
			if (negativeButtonText != "") {
				dlg.setButton(BUTTON_NEGATIVE, negativeButtonText, negativeButtonListener);
			} else {
				dlg.negativeButton.setVisibility(View.GONE);
			}
			if (neutralButtonText != "") {
				dlg.setButton(BUTTON_NEUTRAL, neutralButtonText, neutralButtonListener);
			} else {
				dlg.neutralButton.setVisibility(View.GONE);
			}
			dlg.setCancelable(cancelable);
			dlg.setOnCancelListener(onCancelListener);
			if (onKeyListener != null) {
				dlg.setOnKeyListener(onKeyListener);
			}
			// An explicit adapter wins over an items array; items are wrapped in the platform's
			// select_dialog_item layout. setItems and setAdapter share one click listener, so the
			// last call sets it.
			if (listAdapter == null && items != null) {
				listAdapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.select_dialog_item,
						android.R.id.text1, items);
			}
			if (listAdapter != null) {
				dlg.initListView(listAdapter, onClickListener, onItemSelectedListener);
			}
			return dlg;
		}

		/**
		 * Builds the dialog and shows it at once, returning it so the caller can dismiss it later.
		 */
		public CustomDialog show() {
			CustomDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}

	LinearLayout titleContent;
	ImageView iconView;
	TextView titleView;
	LinearLayout content;
	TextView messageView;
	ScrollView scrollView;
	FrameLayout customContent;
	LinearLayout buttonContent;
	Button positiveButton;
	Button neutralButton;
	Button negativeButton;

	int iconID;
	Drawable iconDrawable;

	/**
	 * Null until initListView runs; updateVisibility uses that to tell whether a list is present.
	 */
	ListView listView;
	View customView;

	/**
	 * Set through setButton and called from onClick; a null listener still lets the button dismiss
	 * the dialog.
	 */
	OnClickListener positiveListener;
	OnClickListener neutralListener;
	OnClickListener negativeListener;

	public CustomDialog(Context context) {
		// Uses the DialogTheme style and drops the window title, because titleView in the layout
		// stands in for it.
		super(context, RR.styleID("DialogTheme"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RR.layoutID("custom_dialog"));
		titleContent = f("dialog_title_content");
		iconView = f("dialog_icon");
		titleView = f("dialog_title");
		content = f("dialog_content");
		messageView = f("dialog_message");
		scrollView = f("dialog_scroll");
		scrollView.setFocusable(false);
		customContent = f("dialog_custom_content");
		buttonContent = f("dialog_button_content");
		positiveButton = f("dialog_button_positive");
		neutralButton = f("dialog_button_neutral");
		negativeButton = f("dialog_button_negative");

		positiveButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}

	@SuppressWarnings("unchecked")
	protected <T> T f(String key) {
		View ret = this.findViewById(RR.id(key));
		if (ret == null) {
			LogUtils.w("can't find view with id %s", key);
		}
		return (T) ret;
	}

	public ListView getListView() {
		return listView;
	}

	@CheckForNull
	public Button getButton(int whichButton) {
		switch (whichButton) {
		case BUTTON_POSITIVE:
			return positiveButton;
		case BUTTON_NEUTRAL:
			return neutralButton;
		case BUTTON_NEGATIVE:
			return negativeButton;
		}
		return null;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		titleView.setText(title);
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}

	public void setView(View view) {
		// The custom area is emptied first, so calling this again replaces the earlier view rather
		// than stacking a second one.
		customView = view;
		customContent.removeAllViews();
		if (customView != null)
			customContent.addView(customView);
	}

	public View getCustomView() {
		return customView;
	}

	public void setPositiveButton(CharSequence text, OnClickListener listener) {
		setButton(BUTTON_POSITIVE, text, listener);
	}

	public void setNegativeButton(CharSequence text, OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, text, listener);
	}

	public void setNeutralButton(CharSequence text, OnClickListener listener) {
		setButton(BUTTON_NEUTRAL, text, listener);
	}

	/**
	 * An unknown button constant makes getButton return null, so nothing changes. Otherwise the
	 * text is set and the listener is stored for onClick.
	 */
	public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
		Button btn = getButton(whichButton);
		if (btn != null) {
			btn.setText(text);
			switch (whichButton) {
			case BUTTON_POSITIVE:
				positiveListener = listener;
				break;
			case BUTTON_NEUTRAL:
				neutralListener = listener;
				break;
			case BUTTON_NEGATIVE:
				negativeListener = listener;
				break;
			}
		}
	}

	public void setIcon(int resId) {
		iconView.setImageResource(resId);
		iconID = resId;
	}

	public void setIcon(Drawable icon) {
		iconView.setImageDrawable(icon);
		iconDrawable = icon;
	}

	public void setTitleBgRes(int resid) {
		titleContent.setBackgroundResource(resid);
	}

	public void setTitleColor(int color) {
		titleView.setTextColor(color);
	}

	/**
	 * Inflates the list_dialog layout as a ListView and puts it in place of whatever the content
	 * container held.
	 */
	void initListView(ListAdapter adapter, final OnClickListener onClickListener,
			AdapterView.OnItemSelectedListener onSelectedListener) {
		listView = (ListView) getLayoutInflater().inflate(RR.layoutID("list_dialog"), null);
		listView.setAdapter(adapter);
		// A selection listener takes priority; the click listener is attached only when there is
		// no selection listener, so the two are never both active.
		if (onSelectedListener != null) {
			listView.setOnItemSelectedListener(onSelectedListener);
		} else if (onClickListener != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Dismisses before calling the listener, which gets this dialog and the tapped
					// position as its which value.
					dismiss();
					onClickListener.onClick(CustomDialog.this, position);
				}
			});
		}
		content.removeAllViews();
		content.addView(listView);
	}

	/**
	 * Decides which sections show from their current contents, so texts or views changed after
	 * create still take effect at the next show.
	 */
	void updateVisibility() {
		if (customView != null) {
			customContent.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		} else {
			customContent.setVisibility(View.GONE);
			// With no custom view, the content area is hidden only when the message is empty and
			// no list exists.
			if (LangUtils.isEmpty(messageView.getText()) && listView == null)
				content.setVisibility(View.GONE);
			else
				content.setVisibility(View.VISIBLE);
		}
		// The button bar is hidden when all three labels are empty. Otherwise each button shows
		// only if it has a label: with only "OK" on the positive button, the bar stays and the
		// neutral and negative buttons are hidden.
		if (LangUtils.isEmpty(positiveButton.getText()) && LangUtils.isEmpty(neutralButton.getText())
				&& LangUtils.isEmpty(negativeButton.getText())) {
			buttonContent.setVisibility(View.GONE);
		} else {
			buttonContent.setVisibility(View.VISIBLE);
			positiveButton.setVisibility(LangUtils.isEmpty(positiveButton.getText()) ? View.GONE : View.VISIBLE);
			negativeButton.setVisibility(LangUtils.isEmpty(negativeButton.getText()) ? View.GONE : View.VISIBLE);
			neutralButton.setVisibility(LangUtils.isEmpty(neutralButton.getText()) ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void show() {
		updateVisibility();
		super.show();
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v == positiveButton) {
			if (positiveListener != null)
				positiveListener.onClick(this, BUTTON_POSITIVE);
		} else if (v == negativeButton) {
			if (negativeListener != null)
				negativeListener.onClick(this, BUTTON_NEGATIVE);
		} else if (v == neutralButton) {
			if (neutralListener != null)
				neutralListener.onClick(this, BUTTON_NEUTRAL);
		}
	}
}
