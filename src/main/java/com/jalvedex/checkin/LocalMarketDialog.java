/*
 * Shows an overlay chooser listing each installed activity that can handle a store search for the
 * given query, with every row drawn as an app icon beside its bold label. Picking a row aims the
 * search intent at that activity, records the candidate packages, the chosen package and the query
 * through the check-in event database, then launches it. The activities list, the package array
 * and the intent are built once in the constructor and captured by both the adapter and the click
 * listener, so a list position indexes the same activities list throughout.
 */
package com.jalvedex.checkin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.OverlayCustomDialog;

import java.util.ArrayList;
import java.util.List;

public class LocalMarketDialog extends OverlayCustomDialog {

	public LocalMarketDialog(Context context, final String query) {
		super(context);
		try {
			// The query is appended to the search URI as given; the intent stays implicit until a
			// row is picked and gives it an explicit target.
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + query));
			// The launch goes through the application context rather than an activity, which
			// requires a new task, so without this flag startActivity in the click handler would
			// fail.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final PackageManager pm = Papaya.getApplicationContext().getPackageManager();
			final List<ResolveInfo> activities = pm.queryIntentActivities(intent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			ArrayList<CharSequence> names = new ArrayList<CharSequence>();
			// packages[i] matches activities.get(i), so the candidate list sent to tracking keeps
			// the order shown in the chooser.
			final String[] packages = new String[activities.size()];
			for (int i = 0; i < activities.size(); i++) {
				ResolveInfo info = activities.get(i);
				names.add(info.activityInfo.loadLabel(pm));
				packages[i] = info.activityInfo.applicationInfo.packageName;
			}
			final CharSequence[] items = new CharSequence[names.size()];
			ListAdapter adapter = new ArrayAdapter<ResolveInfo>(Papaya.getApplicationContext(),
					android.R.layout.simple_list_item_single_choice, activities) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ResolveInfo info = getItem(position);
					LinearLayout ln = new LinearLayout(getContext());
					ln.setPadding(ViewUtils.rp(20), ViewUtils.rp(5), 0, ViewUtils.rp(5));
					ln.setBackgroundColor(Color.WHITE);
					ln.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
					ln.setOrientation(LinearLayout.HORIZONTAL);
					ImageView iv = new ImageView(getContext());
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewUtils.rp(40), ViewUtils.rp(40));
					iv.setLayoutParams(params);
					iv.setImageDrawable(info.activityInfo.applicationInfo.loadIcon(pm));
					ln.addView(iv);
					TextView tv = new TextView(getContext());
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.leftMargin = ViewUtils.rp(15);
					tv.setLayoutParams(lp);
					tv.setText(info.activityInfo.loadLabel(pm));
					tv.setTypeface(Typeface.DEFAULT_BOLD);
					tv.setTextColor(Color.BLACK);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					ln.addView(tv);
					return ln;
				}
			};
			for (int i = 0; i < names.size(); i++)
				items[i] = names.get(i);
			initListView(adapter, new OverlayCustomDialog.OnClickListener() {
				@Override
				public void onClick(OverlayCustomDialog dlg, int position) {
					LogUtils.w("position: %s", position);
					// position comes from the same activities list the adapter was built on, so it
					// picks the activity of the tapped row.
					ResolveInfo info = activities.get(position);
					// Setting the class name turns the implicit search intent into one aimed at
					// the chosen activity, keeping its search URI and new-task flag.
					intent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
					PPYCheckinEventDB.getDBInstance().track3rdPartyStore(packages,
							info.activityInfo.applicationInfo.packageName, query);
					Papaya.getApplicationContext().startActivity(intent);
				}
			}, null);
			// Title and append-text styling is applied after initListView, with the views looked
			// up by resource name through RR.
			setTitle(RR.stringID("checkin_select_appstore_title"));
			((TextView) findViewById(RR.id("dialog_title"))).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			findViewById(RR.id("append_text")).setVisibility(View.VISIBLE);
			findViewById(RR.id("append_text")).setPadding(ViewUtils.rp(20), ViewUtils.rp(5), ViewUtils.rp(10),
					ViewUtils.rp(5));
		} catch (Exception e) {
			// Any exception while building the dialog, such as a failed package query, is reported
			// only as a long toast, and the constructor returns a partly set-up dialog.
			ViewUtils.showToast(e.getMessage(), Toast.LENGTH_LONG);
		}
	}

	@Override
	protected int getPreferredVisibility() {
		return VISIBLE;
	}

	@Override
	protected void onAttachedToWindow() {
		// On API levels below 14, parsed here from the SDK string, the window layout is re-applied
		// with this class's own parameters after attaching; newer levels keep the layout the
		// window already has.
		setVisibility(getPreferredVisibility());
		if (Integer.valueOf(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			wm.updateViewLayout(this, getWindowManagerLayoutParams());
		}
	}

	private WindowManager.LayoutParams getWindowManagerLayoutParams() {
		// Wraps content in both directions, dims what lies behind at 0.4, uses the dialog
		// animation and a translucent format, and copies the inherited gravity and alpha fields.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = gravity;
		lp.windowAnimations = android.R.style.Animation_Dialog;
		lp.format = PixelFormat.TRANSLUCENT;
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.4f;
		lp.alpha = alpha;
		return lp;
	}
}
