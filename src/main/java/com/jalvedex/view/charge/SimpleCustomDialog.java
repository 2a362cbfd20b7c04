/*
 * Shows the progress of a charge in a dialog whose body, one FrameLayout, is replaced wholesale by
 * one of four views built in code: waiting, semi-done, slow hint and done. Each set*State method
 * builds its view and hands it to updateLayoutInMain, which swaps it in and shows the dialog if
 * hidden. Buttons in those views dismiss the dialog, raise CLOSE or REFRESH to the registered
 * receiver, or both, so the receiver drives which state comes next.
 */
package com.jalvedex.view.charge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

public class SimpleCustomDialog extends InputDialog {

	private static final int ID_CANCEL = 1;
	private FrameLayout _customContent;
	private int SECOND_COLOR = 0xff777777;
	/**
	 * The field initializer runs after the super constructor, so getContext already returns the
	 * dialog's context here.
	 */
	private Context _ctx = getContext();

	/**
	 * Dismisses, then raises CLOSE. Used by the semi-done "other" button and the done OK button.
	 */
	private View.OnClickListener _closeAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();		
			raiseSignal(Signal.CLOSE);
		}
	};
	/**
	 * Raises REFRESH but leaves the dialog showing, so the receiver decides what to display next.
	 */
	private View.OnClickListener _refreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			raiseSignal(Signal.REFRESH);
		}
	};
	/**
	 * Only dismisses. No signal is raised, so the receiver is not told.
	 */
	private View.OnClickListener _rechargeAgainListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	public SimpleCustomDialog(Context context) {
		super(context);
		
		// The layout must be set before f, since the view lookup needs the inflated content.
		setContentView(RR.layoutID("simple_custom_dialog"));
		_customContent = f("dialog_custom_content");
	}

	/**
	 * Applies the primary style first and then overrides the text color and background. The
	 * padding matches the primary one.
	 */
	private void setButtonStyleSecondary(Button b) {
		setButtonStylePrimary(b);
		b.setTextColor(SECOND_COLOR);
		b.setBackgroundDrawable(Papaya.getDrawable("second_button_bgs"));
		b.setPadding(0, 0, 0, ViewUtils.rp(2));
	}

	private void setButtonStylePrimary(Button b) {
		b.setTextColor(Color.WHITE);
		b.setTextSize(14.0f);
		b.setTypeface(Typeface.DEFAULT_BOLD);
		b.setBackgroundDrawable(Papaya.getDrawable("button_bgs"));
		b.setFocusable(true);
		b.setClickable(true);
		b.setPadding(0, 0, 0, ViewUtils.rp(2));
	}

	/**
	 * Calls updateLayout directly on the main thread and otherwise passes it to
	 * ViewUtils.runInHandlerThread. The views themselves are still built on the calling thread.
	 */
	private void updateLayoutInMain(final View v) {
		if (ViewUtils.isMainThread())
			updateLayout(v);
		else
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					updateLayout(v);
				}
			});
	}

	/**
	 * Clears the old content and adds v unless it is null, which leaves the body empty. It then
	 * shows the dialog if hidden, so every state call also opens the dialog.
	 */
	private void updateLayout(View v) {
		_customContent.removeAllViews();
		if (v != null) {
			_customContent.addView(v);
		}
		if (!isShowing())
			show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void setupViews() {
	}

	/**
	 * kind must equal "refresh" exactly, case included, to get the refresh text. Any other value
	 * gets the general waiting text, and null throws NullPointerException. The spinner animation
	 * is looked up by name in the app's package at run time.
	 */
	public void setWaitingState(String kind) {
		LinearLayout layout = new LinearLayout(_ctx);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);

		ImageView progress = new ImageView(_ctx);
		progress.setImageResource(RR.drawableID("checkin_progress"));
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparams.leftMargin = ViewUtils.rp(8);
		layout.addView(progress, lparams);
		Animation anim = AnimationUtils.loadAnimation(_ctx, _ctx.getResources()
				.getIdentifier("ppy_checkin_progress_anim", "anim",
						getContext().getPackageName()));
		progress.setAnimation(anim);

		TextView dscpView = new TextView(_ctx);
		if (kind.equals("refresh")) {
			dscpView.setText(Papaya.getString("charge_refresh_waiting"));
		} else {
			dscpView.setText(Papaya.getString("charge_waiting"));
		}
		dscpView.setTextColor(Color.BLACK);
		dscpView.setGravity(Gravity.CENTER);
		LogUtils.w("size of TextView default is = %f", dscpView.getTextSize());
		LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lparams1.gravity = Gravity.CENTER;
		// The negative margin pulls the text back toward the spinner.
		lparams1.leftMargin = -ViewUtils.rp(5);
		layout.addView(dscpView, lparams1);

		updateLayoutInMain(layout);
	}

	/**
	 * Builds a fixed-height message above a button row. The left secondary button dismisses and
	 * raises CLOSE, and the right primary button only dismisses.
	 */
	public void setSemiDoneState() {
		LinearLayout layout = new LinearLayout(_ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		TextView dscpView = new TextView(_ctx);
		dscpView.setText(Papaya.getString("charge_semidone"));
		dscpView.setTextColor(Color.BLACK);
		dscpView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ViewUtils.rp(85));
		layout.addView(dscpView, lparams);

		RelativeLayout blayout = new RelativeLayout(_ctx);
		blayout.setGravity(Gravity.CENTER);

		Button other = new Button(_ctx);
		other.setText(Papaya.getString("charge_other"));
		setButtonStyleSecondary(other);
		other.setOnClickListener(_closeAllListener);
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
				ViewUtils.rp(100), ViewUtils.rp(26));
		rparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
				RelativeLayout.TRUE);
		blayout.addView(other, rparams);

		Button conti = new Button(_ctx);
		conti.setText(Papaya.getString("charge_continue"));
		setButtonStylePrimary(conti);
		conti.setOnClickListener(_rechargeAgainListener);
		RelativeLayout.LayoutParams rparams1 = new RelativeLayout.LayoutParams(
				ViewUtils.rp(100), ViewUtils.rp(26));
		rparams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		blayout.addView(conti, rparams1);

		LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layout.addView(blayout, lparams1);

		updateLayoutInMain(layout);
	}

	/**
	 * routine is placed directly before the hint text. Cancel only dismisses, while refresh raises
	 * REFRESH and keeps the dialog open.
	 */
	public void setSlowHintState(String routine) {
		LinearLayout layout = new LinearLayout(_ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		TextView dscpView = new TextView(_ctx);
		dscpView.setText(routine + Papaya.getString("charge_slowhint"));
		dscpView.setTextColor(Color.BLACK);
		dscpView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ViewUtils.rp(85));
		layout.addView(dscpView, lparams);

		RelativeLayout blayout = new RelativeLayout(_ctx);
		blayout.setGravity(Gravity.CENTER);

		Button cancel = new Button(_ctx);
		cancel.setText(Papaya.getString("base_cancel"));
		cancel.setId(ID_CANCEL);
		setButtonStyleSecondary(cancel);
		cancel.setOnClickListener(_rechargeAgainListener);
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
				ViewUtils.rp(100), ViewUtils.rp(26));
		rparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
				RelativeLayout.TRUE);
		blayout.addView(cancel, rparams);

		Button refresh = new Button(_ctx);
		refresh.setText(Papaya.getString("charge_refresh"));
		setButtonStylePrimary(refresh);
		refresh.setOnClickListener(_refreshListener);
		RelativeLayout.LayoutParams rparams1 = new RelativeLayout.LayoutParams(
				ViewUtils.rp(100), ViewUtils.rp(26));
		rparams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		blayout.addView(refresh, rparams1);

		LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Keeps the button row off the bottom edge of the body.
		lparams1.bottomMargin = ViewUtils.rp(5);
		layout.addView(blayout, lparams1);

		updateLayoutInMain(layout);
	}

	/**
	 * The message is pinned to the top and the OK button is centered at the bottom. OK dismisses
	 * and raises CLOSE.
	 */
	public void setDoneState() {
		RelativeLayout layout = new RelativeLayout(_ctx);
		layout.setGravity(Gravity.CENTER);

		TextView dscpView = new TextView(_ctx);
		dscpView.setText(Papaya.getString("charge_done"));
		dscpView.setTextColor(Color.BLACK);
		dscpView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ViewUtils.rp(85));
		lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.TRUE);
		layout.addView(dscpView, lparams);

		Button button = new Button(_ctx);
		button.setText(Papaya.getString("alert_button_ok"));
		setButtonStylePrimary(button);
		button.setOnClickListener(_closeAllListener);
		RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(
				ViewUtils.rp(100), ViewUtils.rp(26));
		lparams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		lparams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(button, lparams1);

		RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Fill-both params are set here because updateLayout adds the view without params of its
		// own.
		layout.setLayoutParams(lparams2);
		updateLayoutInMain(layout);
	}

}
