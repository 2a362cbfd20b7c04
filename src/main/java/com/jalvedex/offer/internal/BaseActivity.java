/*
 * Activity base whose onDestroy, after the platform teardown, passes itself to
 * DialogHelper.dismissDialogs.
 */
package com.jalvedex.offer.internal;

import android.app.Activity;

import com.jalvedex.offer.net.DialogHelper;

public class BaseActivity extends Activity {

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogHelper.dismissDialogs(this);
	}

}
