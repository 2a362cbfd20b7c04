/*
 * Keeps a set of radio buttons mutually exclusive by registering itself as each button's listener.
 * It tracks the checked button and the Integer tag of the last button reported.
 */
package com.jalvedex.view.charge;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;

public class SimpleRadioGroup implements CompoundButton.OnCheckedChangeListener {

	private ArrayList<CompoundButton> _buttons = new ArrayList<CompoundButton>();
	private CompoundButton _checkedButton;
	private int _checkedParam;
	private boolean mobile = false;

	public void setMobile(boolean mobile) {
	}

	/**
	 * True only for a tag that is a Boolean holding true. Null or any other type gives false.
	 */
	private boolean judgeTag(Object tag) {
		boolean rtn;
		if (tag != null) {
			if (tag.getClass().equals(Boolean.class)) {
				Boolean isEcs = (Boolean) tag;
				if (isEcs.booleanValue() == true) {
					rtn = true;
				} else {
					rtn = false;
				}
			} else {
				rtn = false;
			}
		} else {
			rtn = false;
		}
		return rtn;
	}

	/**
	 * The first button added becomes the checked one even when it is unchecked. Adding the same
	 * button again re-sets the listener but does not add it to the list twice.
	 */
	public void addRadioButton(RadioButton button) {
		button.setOnCheckedChangeListener(this);
		if (_checkedButton == null) {
			_checkedButton = button;

			if (judgeTag(button.getTag()) && button.isChecked()) {
				button.setTextColor(0xfff87300);
			}

		}
		if (!_buttons.contains(button))
			_buttons.add(button);
	}

	public ArrayList<CompoundButton> getRadioButtons() {
		return _buttons;
	}

	public CompoundButton getCheckedRadioButton() {
		return _checkedButton;
	}

	public int getCheckedParam() {
		return _checkedParam;
	}

        @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Example: A (tag 0) is checked and B (tag 1) is checked next. setChecked(false) on A
		// re-enters this method, setting _checkedParam to 0. Control then returns here, and B
		// becomes checked with _checkedParam set to 1, because the reassignment and the tag read
		// come after the nested call.
		if (isChecked && _checkedButton != buttonView) {
			_checkedButton.setChecked(false);
			_checkedButton = buttonView;
		}

		if (mobile) {
			if (isChecked) {
				buttonView.setTextColor(0xfff87300);
			} else {
				buttonView.setTextColor(0xff322e2d);
			}
		}
		Object tag = buttonView.getTag();
		if (tag instanceof Integer) {
			_checkedParam = (Integer) tag;
			LogUtils.d("index of button = %d", _checkedParam);
		}
	}
}
