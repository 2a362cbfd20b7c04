/*
 * Shows a paged list of SR offers for one user. The screen is built entirely in code as a title,
 * an action button, a header row and a list, with a loading view layered on top. Loading has two
 * stages: while config is null, refresh requests the sr_config endpoint. Once config is set,
 * refresh requests the next page from config.baseUrl through OfferListRequest, and pageCallback
 * receives the page. The adapter reads the shared state object on every call, so replacing state
 * and calling notifyDataSetChanged resets the list. Tapping an offer opens its details, and
 * tapping the trailing row loads the next page.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.offer.internal.BaseActivity;
import com.jalvedex.offer.net.ApiClient;
import com.jalvedex.offer.net.DialogHelper;
import com.jalvedex.offer.net.ManagedTask;
import com.jalvedex.offer.net.LoadingView;
import com.jalvedex.offer.net.Messages;
import com.jalvedex.offer.net.MultiPriceOffer;
import com.jalvedex.offer.net.OfferListCallback;
import com.jalvedex.offer.net.OfferListRequest;
import com.jalvedex.offer.net.OfferListResult;
import com.jalvedex.offer.net.OffersSdk;
import com.jalvedex.offer.net.RemoteImageView;
import com.jalvedex.offer.net.RequestConfig;
import com.jalvedex.offer.net.SrConfigCallback;
import com.jalvedex.offer.net.Utils;
import com.jalvedex.offer.net.WebUtils2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 展示SR任务列表
 */
public class SROfferListActivity extends BaseActivity
implements OnItemClickListener
{
    /**
     * Stays null until it is assigned from outside this class. While it is null, refresh requests
     * sr_config instead of a page, and getView reads requireMarket from it.
     */
    public RequestConfig config;
    /**
     * Paging state read by the adapter. pageIndex -1 means no page has loaded: the adapter shows
     * no rows and refresh requests page 0.
     */
    public OfferListResult state = new OfferListResult();

    private RelativeLayout rootLayout;
    public View contentView;
    public Button actionButton;
    public TextView titleView;
    private TextView offerLabel;
    private TextView statusLabel;

    private ListView listView;
    public OfferAdapter adapter;
    private LoadingView loadingView;

    private String userId;

    /**
     * Listeners built once with this activity and passed to every config and page request.
     */
    private ManagedTask.Listener configCallback = new SrConfigCallback(this);
    private ManagedTask.Listener pageCallback = new OfferListCallback(this);

    /**
     * Caches the three views of an offer row in the row's tag, so a recycled row is refilled
     * without being rebuilt.
     */
    static final class ViewHolder
    {
        RemoteImageView icon;
        TextView titleView;
        TextView subtitleView;
    }

    public final class OfferAdapter extends BaseAdapter
    {
        private SROfferListActivity activity;
        private Context context;
        private LayoutInflater inflater;
        public OfferAdapter(Context context)
        {
            activity = SROfferListActivity.this;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Gives one row per loaded offer, plus a trailing "more" row while further pages exist.
         * For example, pages 3, pageIndex 0 and 20 offers give 21 rows; at pageIndex 2 the same
         * offers give 20; before the first load (pageIndex -1) the count is 0.
         */
        public final int getCount()
        {
            int count = 0;
            if (activity.state.pageIndex >= 0) {
                count = (activity.state.pageIndex < activity.state.pages - 1) ?
                        activity.state.offers.size() + 1 : activity.state.offers.size();
            }
            return count;
        }

        /**
         * Items are identified only by position; callers look the offer up in state.offers
         * themselves.
         */
        public final Object getItem(int position)
        {
            return position;
        }

        public final long getItemId(int position)
        {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent)
        {
            // Positions below the offer count are offer rows; the position after them is the
            // "more" row.
            if (position < activity.state.offers.size()) {
                ViewHolder holder;
                // Offer rows are LinearLayouts and the more row is a plain TextView, so this type
                // check decides whether convertView can be reused.
                if (convertView == null || !(convertView instanceof LinearLayout)) {

                    LinearLayout l;
                    convertView = l = new LinearLayout(context);
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    l.setPadding(0, DialogHelper.dpToPx(2), 0, DialogHelper.dpToPx(2));

                    holder = new ViewHolder();

                    holder.icon = new RemoteImageView(context);
                    LinearLayout.LayoutParams lp;
                    lp = new LinearLayout.LayoutParams(DialogHelper.dpToPx(48), DialogHelper.dpToPx(48));
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    holder.icon.setLayoutParams(lp);
                    l.addView(holder.icon);

                    LinearLayout l2;
                    l2 = new LinearLayout(context);
                    lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
                    lp.leftMargin = DialogHelper.dpToPx(10);
                    l2.setLayoutParams(lp);
                    l2.setOrientation(LinearLayout.VERTICAL);
                    l.addView(l2);

                    holder.titleView = new TextView(context);
                    holder.titleView.setTextAppearance(context,
                            android.R.style.TextAppearance_Medium);
                    holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
                    holder.titleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                      LayoutParams.WRAP_CONTENT));
                    l2.addView(holder.titleView);

                    holder.subtitleView = new TextView(context);
                    holder.subtitleView.setTextAppearance(context,
                            android.R.style.TextAppearance_Small);
                    lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    holder.subtitleView.setLayoutParams(lp);
                    // The gift card icon is chosen only when a row is first built, from config at
                    // that moment, so config must be non-null by the time offer rows are drawn.
                    if (activity.config.requireMarket) {
                        Drawable icon = DialogHelper.loadDrawable("giftcard.png");
                        icon.setBounds(0, 0, DialogHelper.dpToPx(24), DialogHelper.dpToPx(24));
                        holder.subtitleView.setCompoundDrawables(icon, null, null, null);
                        holder.subtitleView.setCompoundDrawablePadding(DialogHelper.dpToPx(4));
                    }
                    l2.addView(holder.subtitleView);

                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Entries in state.offers are expected to be MultiPriceOffer; any other type makes
                // this cast fail.
                MultiPriceOffer offer = (MultiPriceOffer) activity.state.offers.get(position);

                holder.titleView.setText(offer.name);
                // The description is shortened with Utils.truncate using a limit of 60.
                holder.subtitleView.setText(Utils.truncate(offer.shortDescription, 60));
                holder.icon.setImageUrl(offer.iconUrl);
                // setImageUrl is called even with a null URL. The icon is then set to GONE, so the
                // text column takes its place at the left edge.
                if (offer.iconUrl != null) {
                    holder.icon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.icon.setVisibility(View.GONE);
                }
            }
            else {
                // the "more" row reuses only plain text views
                if (convertView == null || convertView instanceof ViewGroup) {
                    // Inflating without a parent yields the platform's single-TextView layout,
                    // which is centered once; the label text is set on every call.
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
                    TextView label = (TextView) Utils.cast(convertView);
                    label.setGravity(Gravity.CENTER);
                }
                ((TextView) convertView).setText(Messages.getString("OfferListActivity.text_more"));
            }
            return convertView;
        }

        /**
         * Two view types keep the list from handing an offer row to the more row or the reverse,
         * matching getItemViewType.
         */
        public final int getViewTypeCount()
        {
            return 2;
        }

        public final int getItemViewType(int position)
        {
            return (position < activity.state.offers.size()) ? 0 : 1;
        }
    }

    private void showLoadingIndicator()
    {
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Static and public so that code holding only the activity can hide the indicator.
     */
    public static void hideLoadingIndicator(SROfferListActivity activity)
    {
        activity.loadingView.setVisibility(View.INVISIBLE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing user id becomes an empty string, because it is concatenated into the uid
        // parameter and passed on to the detail screen.
        this.userId = getIntent().getStringExtra("user_id");
        if (userId == null) {
            userId = "";
        }
        // create layouts
        rootLayout = new RelativeLayout(this);
        setContentView(rootLayout);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(this);
        titleView.setVisibility(View.VISIBLE);
        titleView.setSingleLine(true);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
        titleView.setGravity(Gravity.CENTER);
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        linearLayout.addView(titleView, new LinearLayout.LayoutParams(
                             LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        actionButton = new Button(this);
        actionButton.setText(Messages.getString("SROfferListActivity.button_title"));
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                // The button does nothing until a loaded state supplies problemsUrl.
                if (state.problemsUrl != null) {
                    DialogHelper.openUrl(SROfferListActivity.this, state.problemsUrl);
                }
            }
        });
        linearLayout.addView(actionButton,
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout l2 = new LinearLayout(this);
        l2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        l2.setOrientation(LinearLayout.HORIZONTAL);
        l2.setBackgroundResource(android.R.drawable.dark_header);
        linearLayout.addView(l2);
        offerLabel = new TextView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1);
        offerLabel.setLayoutParams(lp);
        lp.leftMargin = 10;
        offerLabel.setTextColor(Color.WHITE);
        offerLabel.setTypeface(Typeface.DEFAULT_BOLD);
        l2.addView(offerLabel);
        statusLabel = new TextView(this);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.rightMargin = 10;
        statusLabel.setLayoutParams(lp);
        statusLabel.setTextColor(Color.WHITE);
        statusLabel.setTypeface(Typeface.DEFAULT_BOLD);
        l2.addView(statusLabel);

        offerLabel.setText(Messages.getString("OfferListActivity.text_offer"));
        statusLabel.setText("");

        listView = new ListView(this);
        adapter = new OfferAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        linearLayout.addView(listView);

        contentView = linearLayout;

        loadingView = new LoadingView(this);
        RelativeLayout.LayoutParams rlp;
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(rlp);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        contentView.setLayoutParams(rlp);
        // The whole column becomes contentView, which starts invisible. loadingView is added after
        // it, so it draws on top in the RelativeLayout.
        contentView.setVisibility(View.INVISIBLE);
        rootLayout.addView(contentView);
        rootLayout.addView(loadingView);

        // Setting flag 3 makes the first onResume run refresh. refresh clears the flag only once
        // config is available, so while config is still null every resume resets the state and
        // tries again.
        OffersSdk.setFlag(3);
    }


    public final void refresh()
    {
        // Before config exists, only sr_config is requested, with the user id; no page is loaded
        // in this call.
        if (config == null) {
            showLoadingIndicator();
            Map<String, Object> params = new HashMap<String, Object>(2);
            params.put("user_id", userId);
            ApiClient.getInstance().queueJsonTask(configCallback,
                                                  WebUtils2.buildUrl("sr_config", params));
        }
        else {
            OffersSdk.clearFlag(3);
            showLoadingIndicator();

            OfferListResult r = state;
            // A page is requested only before the first load or while pages remain. For example,
            // pageIndex 0 of 3 pages asks for page 1, while pageIndex 2 of 3 asks for nothing.
            boolean req = (r.pageIndex == -1 || r.pageIndex + 1 < r.pages);
            if (req) {
                Map<String, Object> params = new HashMap<String, Object>(4);
                // uid and ip are added only when baseUrl does not already carry them. uid joins
                // the app id, Utils.DUID and the user id with config.separator; for example, "a1",
                // "_", "d9" and "u7" give "a1_d9_u7".
                if (!config.baseUrl.contains("&uid=")) {
                    params.put("uid", config.appId + config.separator
                               + Utils.DUID + config.separator + userId);
                }
                params.put("page", state.pageIndex + 1);
                if (!config.baseUrl.contains("&ip=")) {
                    params.put("ip", Utils.getLocalIpAddress());
                }
                String url;
                url = WebUtils2.buildSignedUrl(config.baseUrl, params, false, false);
                // The page number is given to OfferListRequest alongside the URL, and pageCallback
                // receives the result.
                new OfferListRequest(config, pageCallback, url, state.pageIndex + 1).execute();
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // A fresh OfferListResult replaces the old paging state and refresh loads from its start.
        // notifyDataSetChanged then makes the list redraw from the new state.
        if (OffersSdk.isFlagEnabled(3)) {
            state = new OfferListResult();
            this.refresh();
            adapter.notifyDataSetChanged();
        }
    }

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // Clicks are ignored while the loading view is shown, so a second request cannot start
        // during a load.
        if (loadingView.getVisibility() != View.VISIBLE) {
            try {
                // An offer row opens OfferDetailActivity with the offer, which must be
                // Serializable, parent 3 and the user id. The trailing more row loads the next
                // page through refresh.
                if (position < state.offers.size()) {
                    Intent intent = new Intent(this, OfferDetailActivity.class);
                    intent.putExtra("offer", (Serializable) state.offers.get(position));
                    intent.putExtra("parent", 3);
                    intent.putExtra("user_id", userId);
                    startActivity(intent);
                } else  {
                    refresh();
                }
            } catch (Exception e) {
                OfferListCallback.logError("internal error of processing clicking, %s", e);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt each time it opens, so the status item appears only for a debug
        // config that has a problemsUrl.
        menu.clear();
        if (config != null && config.debug && state.problemsUrl != null) {
            menu.add(0, 1, 0, Messages.getString("menu.sr.status"));
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId()) {
        // Item 1 opens the same problemsUrl as the action button; every selection is reported as
        // handled.
        case 1:
            if (state.problemsUrl != null) {
                DialogHelper.openUrl(this, state.problemsUrl);
            }
            break;
        }
        return true;
    }
}
