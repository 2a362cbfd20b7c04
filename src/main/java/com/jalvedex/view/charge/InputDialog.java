/*
 * Base class for the charge dialogs: a themed dialog without a title that subclasses fill in by
 * overriding setupViews and finding views with f. It shows validation messages, sets grey default
 * text that is cleared on first focus, owns a progress dialog, and suggests mail domains for a
 * user-name field. Subclasses report outcomes through raiseSignal, which goes to the single
 * receiver set by registerSignalReceiver.
 */
package com.jalvedex.view.charge;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

public abstract class InputDialog extends Dialog {

	protected SignalReceiver _receiver;
	protected ProgressDialog _progress;
	protected String DEFAULT_USERNAME = "";
	protected String DEFAULT_PASSWORD = Papaya.getString("default_pwd");
	protected TextView _validText;
	protected int _pwdFocusedTime = 0;
	protected int _userFocusedTime = 0;
	protected AutoCompleteTextView _userNameView;
	/**
	 * Only afterTextChanged does anything, and it relies on the subclass having assigned
	 * _userNameView before this watcher is attached.
	 */
	protected TextWatcher _textWatcher = new TextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String username = s.toString();
			if (username.endsWith("@")) {
				// Offer common mail domains once the user has typed '@'.
				String[] autoMails = new String[] { username + "gmail.com",
						username + "hotmail.com", username + "aol.com",
						username + "yahoo.com", username + "company.example" };
				ArrayAdapter<String> aa = new ArrayAdapter<String>(getContext(),
						RR.layoutID("autolist_item"), autoMails) {
				};
				_userNameView.setAdapter(aa);
				_userNameView.setThreshold(username.length() + 1);
			}
			
		}
	};
	public InputDialog(Context context) {
		super(context, RR.styleID("DialogTheme"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		_progress = new ProgressDialog(context);

		Window window = getWindow();
		window.setWindowAnimations(RR.styleID("dialogAnim"));
	}
	/**
	 * The int is not read. This overload differs only in that it skips the window animation. Both
	 * constructors call requestWindowFeature before any content is set, which Android requires.
	 */
	public InputDialog(Context context, int forDistinguish) {
		super(context, RR.styleID("DialogTheme"));
		_progress = new ProgressDialog(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	/**
	 * Logs a warning and returns null when the id is not found. The unchecked cast means a wrong
	 * view type fails with ClassCastException where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T f(String id) {
		View ret = findViewById(RR.id(id));
		if ( ret == null )
			LogUtils.w("can't find view with id %s", id);
		return (T) ret;
	}
	protected abstract void setupViews();

	/**
	 * Returns 1 when both strings are non-empty. Otherwise it shows the matching message and
	 * returns 0, checking the user name first. Both arguments must be non-null or length() throws.
	 */
	protected int validate(String userName, String passWord) {
		int ok = 0;
		if (userName.length() == 0) {
			changeValide(Papaya.getString("userNameEmpty"));
			return ok;
		}
		if (passWord.length() == 0) {
			changeValide(Papaya.getString("passwordMatch"));
			return ok;
		}
		ok = 1;
		return ok;
	}

	/**
	 * boxTag 0 restores the user-name default and 1 the password default. Any other tag only turns
	 * the text grey.
	 */
	protected void setBoxState(EditText v, int boxTag) {
		v.setTextColor(Color.GRAY);
		switch (boxTag) {
		case 0:
			v.setText(DEFAULT_USERNAME);
			break;
		case 1:
			v.setText(DEFAULT_PASSWORD);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the text only when focusTime is exactly 1, so the grey default is removed on first
	 * focus and typed text survives later focus changes.
	 */
	protected void setInputViewState(int focusTime, View v) {
		EditText ev = (EditText) v;
		if (focusTime == 1)
			ev.setText("");
		ev.setTextColor(Color.BLACK);
	}

	protected void raiseSignal(Signal s) {
		if (_receiver != null)
			_receiver.handleSignal(s);
	}

	/**
	 * Holds at most one receiver, so registering a new one replaces the old.
	 */
	public void registerSignalReceiver(SignalReceiver receiver) {
		if (_receiver != receiver)
			_receiver = receiver;
	}

	public void unregisterSignalReceiver() {
		_receiver = null;
	}
	/**
	 * Replaces _progress with the indeterminate, cancelable dialog returned by
	 * ProgressDialog.show, so hideProgress dismisses the latest instance.
	 */
	public void showProgress() {
		if (!_progress.isShowing()) {
			_progress = ProgressDialog.show(getContext(), "", Papaya
					.getString(RR.stringID("base_entry_wait")), true, true);
		}
	}
	public void hideProgress() {
		if (_progress.isShowing()) {
			_progress.dismiss();
		}
	}
	
	/**
	 * Does nothing when _validText is null. The "nameAvailable" message gets a fixed ARGB color
	 * and every other message is red.
	 */
	public void changeValide(final String msg) {
		if (_validText != null) {
			ViewUtils.runInHandlerThread(new Runnable() {

				@Override
				public void run() {
					_validText.setVisibility(View.VISIBLE);
					_validText.setText(msg);
					if (msg.equals(Papaya.getString("nameAvailable"))) {
						_validText.setTextColor(0xFF619600);
					} else {
						_validText.setTextColor(Color.RED);
					}
				}
			});
		}
	}
}
