/*
 * Lets the user pick phone contacts that have no user ID and returns their numbers and emails to
 * the calling activity. onCreate filters the session's contacts into all, builds a parallel check
 * array for the checkbox states, and wires up the list adapter and three buttons. The vectors card
 * and email act as parallel selection lists: each tick appends a phone and its email at the same
 * index, and each untick or cancel-all removes from both. Submitting packs both vectors into
 * string-array extras and finishes with RESULT_OK.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;

import java.util.Vector;

public class AddFromContactActivity extends TitleActivity {
	/**
	 * Contacts shown in the list; a row position idx indexes both this vector and check.
	 */
	Vector<UserCard> all;
	boolean[] check;
	/**
	 * Selected phone numbers, kept index-aligned with email so that the returned arrays pair up
	 * entry by entry.
	 */
	Vector<String> card;
	Vector<String> email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		all = new Vector<UserCard>();
		UserCardList tmp = Papaya.getSession().getAllContacts();
		int i;
		for (i = 0; i < tmp.size(); i++) {
			UserCard v = tmp.get(i);
			// Only contacts without a user ID and with a non-empty first phone number are listed;
			// for example, a card whose tel1 is "" is skipped.
			if (!v.hasuserid() && v.gettel1().length() > 0) {
				all.addElement(v);
			}
		}
		card = new Vector<String>();
		email = new Vector<String>();
		// Sized after filtering so that check[idx] exists for every row; new boolean arrays
		// already hold false, and the loop only makes the all-unchecked start explicit.
		check = new boolean[all.size()];
		for (i = 0; i < check.length; i++) {
			check[i] = false;
		}
		final ListView phonelist = (ListView) findViewById(RR.id("phonelist"));
		phonelist.setAdapter(new PhoneAdapter(this));
		Button submit = (Button) findViewById(RR.id("submit_b"));
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				String[] vs = new String[card.size()];
				card.toArray(vs);
				// The caller reads the selection under the keys "vcard" and "email"; both arrays
				// have the same length because the two vectors are always changed together.
				intent.putExtra("vcard", vs);
				String[] vs1 = new String[email.size()];
				email.toArray(vs1);
				intent.putExtra("email", vs1);
				setResult(RESULT_OK, intent);
				check = null;
				finish();
			}
		});

		Button selectall = (Button) findViewById(RR.id("allSeleted_b"));
		selectall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both lists are emptied before they are refilled, so pressing select-all twice
				// still yields one entry per contact.
				card.removeAllElements();
				email.removeAllElements();
				for (int j = 0; j < all.size(); j++) {
					card.addElement(all.elementAt(j).gettel1());
					email.addElement(all.elementAt(j).getemail());
				}
				int i;
				for (i = 0; i < check.length; i++) {
					check[i] = true;
				}
				PhoneAdapter sAdapter = (PhoneAdapter) phonelist.getAdapter();
				// Redrawing the rows lets each checkbox pick up the new check values; no listener
				// fires, because getView sets the state before it attaches the listener.
				sAdapter.notifyDataSetChanged();
			}
		});

		Button cancelall = (Button) findViewById(RR.id("allCanceled_b"));
		cancelall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				card.removeAllElements();
				email.removeAllElements();
				for (int i = 0; i < check.length; i++) {
					check[i] = false;
				}
				PhoneAdapter sAdapter = (PhoneAdapter) phonelist.getAdapter();
				sAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected int myLayout() {
		return RR.layoutID("addfromcontact");
	}

	@Override
	protected String title() {
		return getString(RR.stringID("chat_addphonebook"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume;
		// Back closes the activity without calling setResult, so the caller gets Android's default
		// cancelled result and no selection.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			consume = true;
		} else {
			consume = false;
		}
		return consume;
	}

	/**
	 * Builds each row straight from all and check, which is why getItem can return null.
	 */
	public class PhoneAdapter extends BaseAdapter {
		Context context;

		public PhoneAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return all.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int idx, View convertView, ViewGroup parent) {
			// A new row is built on every call and convertView is not reused; the ids 1, 2 and 3
			// exist only so that the relative layout rules can point at the name view.
			RelativeLayout y = new RelativeLayout(context);
			final UserCard v = all.elementAt(idx);

			TextView username = new TextView(context);
			username.setId(1);
			username.setText(v.getName());
			username.setTextSize(20f);
			username.setTextColor(Color.BLACK);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			y.addView(username, lp2);

			final CheckBox cb = new CheckBox(context);
			// The saved state is applied before the listener below is attached, so restoring it
			// adds and removes nothing.
			cb.setChecked(check[idx]);
			cb.setId(3);

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp1.addRule(RelativeLayout.ALIGN_TOP, 1);
			y.addView(cb, lp1);

			TextView userphone = new TextView(context);
			userphone.setText(v.gettel1());
			userphone.setId(2);
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp3.addRule(RelativeLayout.BELOW, 1);
			lp3.addRule(RelativeLayout.ALIGN_LEFT, 1);
			y.addView(userphone, lp3);
			// Ticking appends this contact's phone and email at the same index and marks
			// check[idx], so a later redraw shows the row ticked.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (cb.isChecked()) {
						card.addElement(v.gettel1());
						email.addElement(v.getemail());
						check[idx] = true;
					} else if (!cb.isChecked()) {
						check[idx] = false;
						// The first match of what the tick stored is removed from both lists so
						// they stay aligned.
						for (int i = 0; i < card.size(); i++) {
							if ((card.elementAt(i)).equals(v.gettel1())) {
								card.remove(i);
								email.remove(i);
								return;
							}
						}
					}
				}

			});

			return y;
		}
	}
}
