/*
 * Lists offers of one type, either apps (0), offers (1) or the user's own offers with status (2),
 * loading them page by page from the server. loadPage queues a request and shows the spinner.
 * onResult appends the parsed offers to listState, and the adapter renders them, plus a trailing
 * "more" row while pages remain. Tapping an offer opens OfferDetailActivity; tapping the "more"
 * row loads the next page. An OffersSdk flag for this type is cleared before each load and on
 * success, and set on failure or by the detail screen; onResume starts the list over when it is
 * set.
 */
package com.jalvedex.offer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.offer.internal.BaseActivity;
import com.jalvedex.offer.net.ApiClient;
import com.jalvedex.offer.net.DialogHelper;
import com.jalvedex.offer.net.LoadingView;
import com.jalvedex.offer.net.ManagedTask;
import com.jalvedex.offer.net.Messages;
import com.jalvedex.offer.net.Offer;
import com.jalvedex.offer.net.OfferListCallback;
import com.jalvedex.offer.net.OfferPage;
import com.jalvedex.offer.net.OffersSdk;
import com.jalvedex.offer.net.MultiPriceOffer;
import com.jalvedex.offer.net.RemoteImageView;
import com.jalvedex.offer.net.Utils;
import com.jalvedex.offer.net.WebUtils2;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter reads listState, type and the views directly, so all list state lives on the
 * activity.
 */
public class OfferListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ManagedTask.Listener {
    /**
     * Comes from the intent with -1 as default; it selects the endpoint, the header text, the
     * error title and the OffersSdk flag index.
     */
    int type;
    /**
     * Holds the pages loaded so far; onResume replaces it with a fresh OfferPage to start the list
     * over.
     */
    OfferPage listState = new OfferPage();
    private OfferListAdapter adapter;
    private ListView listView;
    private LoadingView loadingView;
    private View contentView;
    private RelativeLayout rootLayout;

    private TextView headerTitle;
    private TextView headerStatus;
    private TextView tipView;

    private String userId;

    /**
     * Requests the next page, but only when nothing has loaded yet (negative page) or pages
     * remain. Pages count from zero: with page 0 and pageCount 3 it asks for page 1, while with
     * page 2 and pageCount 3 it sends nothing.
     */
    private void loadPage() {
        // Cleared before the request, so the onResume that follows onCreate finds the flag off and
        // does not start a second load.
        OffersSdk.clearFlag(type);

        if ((listState.page < 0) || (listState.page < listState.pageCount - 1)) {
            loadingView.setVisibility(View.VISIBLE);
            HashMap<String, Object> param = new HashMap<String, Object>(4);
            // Type 2 uses the status endpoint and sends no type parameter; other types, including
            // -1, use "list".
            if (type != 2) {
                param.put("type", type);
                param.put("page", listState.page + 1);
                param.put("user_id", userId);
                ApiClient.getInstance().queueJsonTask(this,
                        WebUtils2.buildUrl("list", param));
            } else {
                param.put("page", listState.page + 1);
                param.put("user_id", userId);
                ApiClient.getInstance().queueJsonTask(this,
                        WebUtils2.buildUrl("status", param));
            }
        }
    }

    /**
     * Merges one page of the reply into listState, refreshes the list and header, and hides the
     * spinner. When showErrorIfFailed returns false, it sets this type's flag so the next onResume
     * retries from the start.
     */
    @Override
    public final void onResult(ManagedTask task, Object result) {
        JSONObject json = (JSONObject) result;

        // Stays null for any type other than 0, 1 or 2.
        String errTitle = null;
        if (type == 0)
            errTitle = Messages.getString("OfferListActivity.alert_title_failed_load_app");
        else if (type == 1)
            errTitle = Messages.getString("OfferListActivity.alert_title_failed_load_offer");
        else if (type == 2)
            errTitle = Messages.getString("OfferListActivity.alert_title_failed_status");

        if (WebUtils2.showErrorIfFailed(this, json, errTitle)) {
            // Page numbers and the currency come from the reply, not from the request, so a later
            // loadPage continues from what the server reports.
            listState.type = WebUtils2.getJsonIntOrDefault(json, "type");
            listState.page = WebUtils2.getJsonIntOrDefault(json, "page");
            listState.pageCount = WebUtils2.getJsonIntOrDefault(json, "total_page");
            listState.currency = WebUtils2.getJsonStringOr(json, "currency", "");
            JSONArray array = WebUtils2.getJsonArray(json, "offers");
            // The count before appending, used below to tell a first page (0) from a later one.
            int old = listState.offers.size();
            if (array != null) {
                int len = array.length();
                for (int i = 0; i < len; ++i) {
                    json = WebUtils2.getJsonObjectAt(array, i);
                    // This local type shadows the field; an offer without its own type takes the
                    // page's type, and type 3 is built as MultiPriceOffer so the detail screen can
                    // cast it.
                    int type = WebUtils2.getJsonInt(json, "type", listState.type);
                    Offer offer;

                    if (type == 3) {
                        offer = new MultiPriceOffer();
                    } else {
                        offer = new Offer();
                    }

                    offer.type = type;
                    offer.pointsText = WebUtils2.getJsonStringOr(json, "bonus", "");
                    offer.extraInfo = WebUtils2.getJsonString(json, "offer_key");
                    offer.shortDescription = WebUtils2.getJsonString(json, "brief");
                    offer.description = WebUtils2.getJsonString(json, "description");
                    offer.name = WebUtils2.getJsonString(json, "name");
                    offer.iconUrl = WebUtils2.getJsonString(json, "icon");
                    offer.status = WebUtils2.getJsonIntOrDefault(json, "status");
                    // Every offer carries the page's currency, which the detail screen uses in its
                    // tips.
                    offer.listKey = listState.currency;
                    offer.rank = WebUtils2.getJsonInt(json, "paid", 0);
                    // Any positive giftcard value marks the offer as a gift card, which both
                    // screens render with the gift icon.
                    offer.hidden = WebUtils2.getJsonInt(json, "giftcard", 0) > 0;

                    listState.offers.add(offer);
                }
            }
            adapter.notifyDataSetChanged();

            // After a later page, scroll to the first new offer plus up to two more. With 20 old
            // and 10 new offers, min(2, 10) is 2, giving position 22; with 1 new offer it is 21.
            if (old != 0) {
                listView.setSelection(old + Math.min(2, listState.offers.size() - old));
            }

            // The tip line is shown only for app and offer lists, worded for installing or
            // finishing.
            if (listState.type == 0 || listState.type == 1) {
                tipView.setVisibility(View.VISIBLE);
                if (listState.type == 0) {
                    String msg = Messages.getString("OfferListActivity.tip_install_app");
                    tipView.setText(Utils.format(msg, listState.currency));
                } else {
                    String msg = Messages.getString("OfferListActivity.tip_finish_open");
                    tipView.setText(Utils.format(msg, listState.currency));
                }
            }

            // Replaces whatever onCreate put in the header status, including the type 2 "status"
            // label.
            headerStatus.setText(listState.currency);
            OffersSdk.clearFlag(type);
        } else {
            OffersSdk.setFlag(type);
        }
        // Runs on both paths, so the content appears even after an error.
        loadingView.setVisibility(View.INVISIBLE);
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        // The type picks the endpoint and flag in loadPage; the user id is passed on to each
        // request and to the detail screen.
        type = intent.getIntExtra("type", -1);
        userId = intent.getStringExtra("user_id");

        // An absent id is sent as an empty string instead of null.
        if (userId == null) {
            userId = "";
        }

        rootLayout = new RelativeLayout(this);
        setContentView(rootLayout);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);

        tipView = new TextView(this);
        tipView.setVisibility(View.GONE);
        tipView.setSingleLine(true);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tipView.setGravity(Gravity.CENTER);
        tipView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        list.addView(tipView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        // header
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setBackgroundResource(android.R.drawable.dark_header);
        list.addView(headerLayout);

        headerTitle = new TextView(this);
        LinearLayout.LayoutParams headerTitleLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.f);
        headerTitle.setLayoutParams(headerTitleLayout);
        // The same params object was already set on the view, so this margin still applies; it is
        // 10 raw pixels, not converted by dpToPx.
        headerTitleLayout.leftMargin = 10;
        headerTitle.setTextColor(Color.WHITE);
        headerTitle.setTypeface(Typeface.DEFAULT_BOLD);
        headerLayout.addView(headerTitle);

        headerStatus = new TextView(this);
        LinearLayout.LayoutParams headerStatusLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerStatusLayout.rightMargin = 10;
        headerStatus.setLayoutParams(headerStatusLayout);
        headerStatus.setTextColor(Color.WHITE);
        headerStatus.setTypeface(Typeface.DEFAULT_BOLD);
        headerLayout.addView(headerStatus);

        // The header status starts empty for lists 0 and 1 and is filled with the currency once a
        // page arrives.
        switch (type) {
            case 0:
                headerTitle.setText(Messages.getString("OfferListActivity.text_app"));
                headerStatus.setText("");
                break;

            case 1:
                headerTitle.setText(Messages.getString("OfferListActivity.text_offer"));
                headerStatus.setText("");
                break;

            case 2:
                headerTitle.setText(Messages.getString("OfferListActivity.text_your_offer"));
                headerStatus.setText(Messages.getString("OfferListActivity.text_status"));
                break;
        }

        listView = new ListView(this);
        adapter = new OfferListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        list.addView(listView);
        contentView = list;

        // The loading view is added after the content, so it is drawn above it in the centre of
        // the RelativeLayout.
        loadingView = new LoadingView(this);
        RelativeLayout.LayoutParams loadingParam = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loadingParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(loadingParam);

        RelativeLayout.LayoutParams contentParam = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        contentView.setLayoutParams(contentParam);
        // Hidden until the first reply; onResult makes it visible.
        contentView.setVisibility(View.INVISIBLE);

        rootLayout.addView(contentView);
        rootLayout.addView(loadingView);

        // The first page is requested right away; a successful reply fills the list.
        loadPage();
    }

    // OnItemClickListener
    @Override
    public void onItemClick(AdapterView parent, View v, int pos, long id) {
        // Clicks are ignored while a request is running, so the "more" row can't queue a second
        // load of the same page.
        try {
            if (loadingView.getVisibility() == View.VISIBLE)
                return;

            // Positions past the offers can only be the "more" row, which getCount adds while
            // pages remain.
            if (pos < listState.offers.size()) {
                Intent detailIntent = new Intent(this, OfferDetailActivity.class);
                detailIntent.putExtra("offer", (Serializable) listState.offers.get(pos));
                detailIntent.putExtra("parent", type);
                detailIntent.putExtra("user_id", userId);
                startActivity(detailIntent);
            } else {
                loadPage();
            }
        } catch (Exception e) {
            // Any exception here is logged rather than thrown.
            OfferListCallback.logError("internal error of processing clicking, %s", e);
        }
    }

    /**
     * Renders listState for the list view: offers at positions 0 to size-1 and, while more pages
     * remain, a "more" row at position size.
     */
    final class OfferListAdapter extends BaseAdapter {
        /**
         * The adapter reads the activity's current listState on each call, so onResume's new
         * OfferPage shows up after notifyDataSetChanged.
         */
        private OfferListActivity activity = OfferListActivity.this;
        private LayoutInflater inflater;

        public OfferListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Zero until a page has loaded; one extra row while pages remain. With 20 offers, page 0
         * and pageCount 2 it returns 21; on the last page it returns 20.
         */
        @Override
        public final int getCount() {
            if (activity.listState.page < 0)
                return 0;
            if (activity.listState.page < activity.listState.pageCount - 1)
                return activity.listState.offers.size() + 1;
            return activity.listState.offers.size();
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Two row types, 0 for offers and 1 for the "more" row, so recycled views usually match
         * their position.
         */
        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            return (position < activity.listState.offers.size()) ? 0 : 1;
        }

        /**
         * Builds or reuses a row. Offer rows are LinearLayouts carrying an OfferViewHolder tag;
         * the "more" row is a centered TextView. The instanceof checks keep a recycled view of the
         * wrong kind from being reused.
         */
        @Override
        public final View getView(int pos, View convertView, ViewGroup group) {
            View view = convertView;
            if (pos < activity.listState.offers.size()) {
                Utils.OfferViewHolder holder;
                // Any view that is not a LinearLayout is rebuilt, so the tag read below is always
                // an OfferViewHolder made here.
                if (view == null || !(view instanceof LinearLayout)) {
                    view = new LinearLayout(activity);
                    ((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
                    view.setPadding(0, DialogHelper.dpToPx(2), 0, DialogHelper.dpToPx(2));
                    holder = new Utils.OfferViewHolder();
                    holder.image = new RemoteImageView(activity);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(DialogHelper.dpToPx(48), DialogHelper.dpToPx(48));
                    imageParams.gravity = Gravity.CENTER_VERTICAL;
                    holder.image.setLayoutParams(imageParams);
                    ((LinearLayout) view).addView(holder.image);

                    LinearLayout textLayout = new LinearLayout(activity);
                    LinearLayout.LayoutParams trp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.f);
                    trp.leftMargin = DialogHelper.dpToPx(10);
                    textLayout.setLayoutParams(trp);
                    textLayout.setOrientation(LinearLayout.VERTICAL);

                    ((LinearLayout) view).addView(textLayout);

                    holder.title = new TextView(activity);
                    holder.title.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
                    holder.title.setGravity(Gravity.CENTER_VERTICAL);
                    holder.title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    textLayout.addView(holder.title);
                    holder.subtitle = new TextView(activity);
                    holder.subtitle.setTextAppearance(activity, android.R.style.TextAppearance_Small);

                    LinearLayout.LayoutParams ltp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    ltp.gravity = Gravity.CENTER_VERTICAL;
                    holder.subtitle.setLayoutParams(ltp);
                    textLayout.addView(holder.subtitle);
                    holder.pointsLabel = new TextView(activity);
                    holder.pointsLabel.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                    holder.pointsLabel.setGravity(Gravity.CENTER_VERTICAL);
                    holder.pointsLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    ((LinearLayout) view).addView(holder.pointsLabel);
                    view.setTag(holder);
                } else {
                    holder = (Utils.OfferViewHolder) view.getTag();
                }
                final Offer offer = activity.listState.offers.get(pos);
                holder.title.setText(offer.name);
                holder.subtitle.setText(offer.shortDescription);

                // The gift icon is set, or cleared on the else path, each time, because recycled
                // rows keep the drawables of the offer they showed before.
                if (offer.hidden) {
                    Drawable giftImage = DialogHelper.loadDrawable("giftcard.png");
                    int dimension = DialogHelper.dpToPx(24);
                    giftImage.setBounds(0, 0, dimension, dimension);
                    holder.subtitle.setCompoundDrawables(giftImage, null, null, null);
                    holder.subtitle.setCompoundDrawablePadding(DialogHelper.dpToPx(4));
                } else {
                    holder.subtitle.setCompoundDrawables(null, null, null, null);
                }

                // The status list shows completed or ongoing instead of points.
                if (activity.type == 2)
                    holder.pointsLabel.setText(offer.status == 1 ? Messages.getString("Offer.status_completed") : Messages.getString("Offer.status_ongoing"));
                else
                    holder.pointsLabel.setText(offer.getPointsText());
                holder.image.setImageUrl(offer.iconUrl);
                // Rows without an icon url collapse the image so the text moves to the left edge.
                if (offer.iconUrl != null)
                    holder.image.setVisibility(View.VISIBLE);
                else
                    holder.image.setVisibility(View.GONE);
            } else {
                TextView tv;
                // An offer row is a ViewGroup, so one recycled into this position is replaced by a
                // freshly inflated text row.
                if (view == null || view instanceof ViewGroup) {
                    view = inflater.inflate(android.R.layout.simple_list_item_1, null);
                    tv = (TextView) Utils.cast(view);
                    tv.setGravity(Gravity.CENTER);
                } else {
                    tv = (TextView) view;
                }
                tv.setText(Messages.getString("OfferListActivity.text_more"));
            }
            return view;
        }
    }

    /**
     * Starts the list over when this type's flag is set, which happens after a failed load or
     * after the detail screen accepted an offer.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (OffersSdk.isFlagEnabled(type)) {
            // The new OfferPage is shown empty first, then loadPage requests the first page again
            // and clears the flag.
            listState = new OfferPage();
            adapter.notifyDataSetChanged();
            loadPage();
        }
    }
}
