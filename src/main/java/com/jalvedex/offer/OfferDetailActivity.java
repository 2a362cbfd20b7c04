/*
 * Shows one offer, passed in through the intent, on a screen built in code, and lets the user
 * accept it. Tapping open either calls acceptOffer directly or, for offers with a nonzero rank,
 * first asks for confirmation through dialog 1. acceptOffer shows progress dialog 0 and queues a
 * JSON request with this activity as listener. onResult closes that dialog and opens the returned
 * url. It then sets the OffersSdk flags that make the list screens reload when they resume. The
 * payout spinner and the open button are kept as fields so onResult and acceptOffer can reach them
 * after onCreate.
 */
package com.jalvedex.offer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.offer.internal.BaseActivity;
import com.jalvedex.offer.net.ApiClient;
import com.jalvedex.offer.net.DialogHelper;
import com.jalvedex.offer.net.ManagedTask;
import com.jalvedex.offer.net.Messages;
import com.jalvedex.offer.net.MultiPriceOffer;
import com.jalvedex.offer.net.Offer;
import com.jalvedex.offer.net.OfferListCallback;
import com.jalvedex.offer.net.OffersSdk;
import com.jalvedex.offer.net.RemoteImageView;
import com.jalvedex.offer.net.Utils;
import com.jalvedex.offer.net.WebUtils2;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the click listener for both the open button and the confirmation dialog, and as the
 * listener for its own queued request.
 */
public class OfferDetailActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener, ManagedTask.Listener {
    /**
     * Read from the intent in onCreate; every other method dereferences it, so onCreate must have
     * set it before any click or result arrives.
     */
    Offer offer;

    private String userId;

    /**
     * The list type this screen was opened from; onResult raises the OffersSdk flag for it so that
     * list reloads on resume.
     */
    private int parentType;
    /**
     * Created only when hasPayoutOptions is true; otherwise it stays null.
     */
    private Spinner payoutSpinner;
    private Button openButton;
    /**
     * True only for a type 3 offer whose price list is not empty; it decides both the layout and
     * which parameters acceptOffer sends.
     */
    private boolean hasPayoutOptions = false;

    /**
     * Builds the accept request and queues it; the reply comes back through onResult, which also
     * dismisses the progress dialog shown here. Type 3 offers go to the "sr_accept" endpoint with
     * the offer's details; every other type sends only the offer key and user id to
     * "accept_encrypted".
     */
    private void acceptOffer() {
        showDialog(0);

        if (offer.type != 3) {
            HashMap<String, Object> param = new HashMap<String, Object>(2);
            param.put("offer_key", offer.extraInfo);
            param.put("user_id", userId);
            ApiClient.getInstance().queueJsonTask(this,
                    WebUtils2.buildUrl("accept_encrypted", param));
        } else {
            // The cast holds because this branch runs only for type 3, which the list screen
            // always builds as a MultiPriceOffer.
            MultiPriceOffer mOffer = (MultiPriceOffer) offer;
            HashMap<String, Object> param = new HashMap<String, Object>(4);

            String url = mOffer.url;
            param.put("sr_oid", mOffer.offerId);
            param.put("sr_name", mOffer.name);
            param.put("sr_icon", mOffer.iconUrl);
            // The spinner was filled from getPriceLabels, so its selected position is used as an
            // index into getPrices; with three prices and the second chosen, index 1 gives that
            // price's amount, points and label.
            if (hasPayoutOptions) {
                HashMap<String, Object> params = new HashMap<String, Object>(0);
                params.put("amount", mOffer.getPrices().get(payoutSpinner.getSelectedItemPosition()).amount);
                // The chosen amount is signed into the offer url itself, and the signed url is
                // what is sent as sr_url below.
                url = WebUtils2.buildSignedUrl(url,params, false, false);
                param.put("sr_payout", mOffer.getPrices().get(payoutSpinner.getSelectedItemPosition()).points);
                param.put("sr_description", mOffer.getPrices().get(payoutSpinner.getSelectedItemPosition()).label);
            } else {
                param.put("sr_payout", mOffer.points);
                param.put("sr_description", mOffer.description);
            }

            param.put("sr_url", url);
            param.put("user_id", userId);
            ApiClient.getInstance().queueJsonTask(this,
                    WebUtils2.buildUrl("sr_accept", param));
        }
    }

    /**
     * Handles the reply to acceptOffer's request; the result is expected to be a JSONObject. On
     * the branch that continues, it opens the returned url, raises the reload flags and hides the
     * controls so the offer can't be accepted twice.
     */
    @Override
    public final void onResult(ManagedTask task, Object result) {
        JSONObject obj = (JSONObject) result;
        dismissDialog(0);
        // The error title depends on whether the offer is an app (type 0); the url is read only
        // when showErrorIfFailed returns true.
        if (WebUtils2.showErrorIfFailed(this, obj, offer.type == 0 ? Messages.getString("OfferDetailActivity.error_failed_open_app") : Messages.getString("OfferDetailActivity.error_failed_open_offer"))) {
            String urlStr = WebUtils2.getJsonString(obj, "url");
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(urlStr)));
            } catch (Exception e) {
                // Reaching here means no activity could handle the url, or it could not be parsed;
                // for apps the alert adds a hint about the market.
                if (offer.type == 0) {
                    DialogHelper.showAlertDialog(this, android.R.drawable.ic_dialog_alert,
                            Messages.getString("OfferDetailActivity.error_failed_open_app"),
                            Messages.getString("OfferDetailActivity.alert_verify_market"));
                } else {
                    DialogHelper.showAlertDialog(this, android.R.drawable.ic_dialog_alert,
                            Messages.getString("OfferDetailActivity.error_failed_open_offer"),
                            null);
                }
            }
            // Flags the list screen this came from and the type 2 status list; each
            // OfferListActivity reloads in onResume when its flag is set.
            OffersSdk.setFlag(parentType);
            OffersSdk.setFlag(2);
            // Runs whether or not the url opened, so a failed launch still leaves the button
            // hidden.
            DialogHelper.setViewVisibility(openButton, View.GONE);
            DialogHelper.setViewVisibility(payoutSpinner, View.GONE);
        }
    }

    // dialog.onClick
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the accept button of dialog 1 proceeds; cancel was registered with a null listener
        // and closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE)
            acceptOffer();
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        // A rank of 0 opens at once; any other rank first shows dialog 1 so the user confirms.
        if (offer.rank == 0)
            acceptOffer();
        else
            showDialog(1);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Without SDK configuration the screen closes before reading the intent or building any
        // views.
        if (OffersSdk.config == null) {
            finish();
            return;
        }

        offer = (Offer) getIntent().getSerializableExtra("offer");
        parentType = getIntent().getIntExtra("parent", 0);
        userId = getIntent().getStringExtra("user_id");
        // The type check comes first, so the cast to MultiPriceOffer only runs for type 3 offers.
        hasPayoutOptions = (offer.type == 3 && !((MultiPriceOffer) offer).getPrices().isEmpty());

        LinearLayout totalLayout = new LinearLayout(this);
        totalLayout.setPadding(0, DialogHelper.dpToPx(10), 0, 0);
        totalLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);

        totalLayout.addView(headerLayout);

        RemoteImageView imageView = new RemoteImageView(this);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                DialogHelper.dpToPx(48), DialogHelper.dpToPx(48)));
        imageView.setImageUrl(offer.iconUrl);
        headerLayout.addView(imageView);

        TextView nameText = new TextView(this);
        nameText.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
        nameText.setGravity(Gravity.CENTER_VERTICAL);
        nameText.setPadding(DialogHelper.dpToPx(10), 0, 0, 0);
        nameText.setTextColor(Color.WHITE);
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        nameText.setTextSize(20);
        nameText.setText(offer.name);
        headerLayout.addView(nameText);

        TextView bonusText = new TextView(this);
        bonusText.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        bonusText.setTextColor(Color.WHITE);
        bonusText.setTypeface(Typeface.DEFAULT_BOLD);
        bonusText.setPadding(0, 0, DialogHelper.dpToPx(6), 0);
        headerLayout.addView(bonusText);

        // When payout options exist, points come from the chosen spinner entry, so the fixed
        // points text is hidden.
        if (!hasPayoutOptions) {
            bonusText.setText(offer.getPointsText() + "\n" + offer.listKey);
        } else {
            bonusText.setVisibility(View.GONE);
        }

        // Multi-price layout: the spinner takes the spare width and the open button sits beside
        // it.
        if (hasPayoutOptions) {
            LinearLayout spinnerLayout = new LinearLayout(this);
            spinnerLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams spl = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            spl.gravity = Gravity.CENTER_HORIZONTAL;

            totalLayout.addView(spinnerLayout, spl);

            payoutSpinner = new Spinner(this);
            MultiPriceOffer mOffer = (MultiPriceOffer) offer;
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mOffer.getPriceLabels());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            payoutSpinner.setAdapter(adapter);

            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
            layout.leftMargin = DialogHelper.dpToPx(10);

            spinnerLayout.addView(payoutSpinner, layout);

            // Button Open
            openButton = new Button(this);
            openButton.setText(Messages.getString("button.open"));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bp.leftMargin = bp.rightMargin = DialogHelper.dpToPx(10);
            spinnerLayout.addView(openButton, bp);
            openButton.setOnClickListener(this);
        } else {
            LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);

            openParams.topMargin = openParams.rightMargin = openParams.bottomMargin = openParams.leftMargin = DialogHelper.dpToPx(10);

            openButton = new Button(this);

            openButton.setLayoutParams(openParams);
            // Status 0 and -1 get a label by type; status 1 hides the button; any other status
            // keeps the button visible without setting a label.
            if (offer.status == 0 || offer.status == -1) {
                if (offer.type == 0)
                    openButton.setText(Messages.getString("OfferDetailActivity.btn_open_in_market"));
                else
                    openButton.setText(Messages.getString("OfferDetailActivity.btn_open_in_browser"));
                // A status 0 offer with no offer key stays hidden, as does any offer with status 1
                // below.
                openButton.setVisibility((offer.status == 0 && Utils.isEmpty(offer.extraInfo) ? View.GONE : View.VISIBLE));
            } else if (offer.status == 1) {
                openButton.setVisibility(View.GONE);
            }
            openButton.setOnClickListener(this);
            totalLayout.addView(openButton);
        }

        // Gift card row: shows the code from shortDescription with a button that copies it.
        if (offer.hidden) {
            LinearLayout giftLayout = new LinearLayout(this);
            giftLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams llf = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            llf.gravity = Gravity.CENTER_HORIZONTAL;
            giftLayout.setLayoutParams(llf);

            ImageView giftIcon = new ImageView(this);
            giftIcon.setImageDrawable(DialogHelper.loadDrawable("giftcard.png"));
            LinearLayout.LayoutParams giplf = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            giplf.gravity = Gravity.CENTER_VERTICAL;
            giftLayout.addView(giftIcon, giplf);

            TextView giftText = new TextView(this);
            LinearLayout.LayoutParams gllf = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            gllf.weight = 1.f;
            gllf.gravity = Gravity.CENTER_VERTICAL;
            gllf.topMargin = gllf.bottomMargin = DialogHelper.dpToPx(4);
            giftText.setSingleLine(true);
            giftText.setText(offer.shortDescription);
            giftText.setBackgroundResource(android.R.drawable.editbox_background_normal);
            giftText.setTextSize(18.f);
            giftText.setTextColor(Color.DKGRAY);
            giftText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            giftLayout.addView(giftText, gllf);

            Button giftbutton = new Button(this);
            giftbutton.setText(Messages.getString("button.copy"));
            LinearLayout.LayoutParams giblf = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            giblf.gravity = Gravity.CENTER_VERTICAL;

            giftLayout.addView(giftbutton, giblf);

            giftbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Any exception while copying is caught and reported with the
                                // failure toast instead.
                                ClipboardManager cpm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                cpm.setText(offer.shortDescription);
                                Toast.makeText(OfferDetailActivity.this, Messages.getString("toast.giftcard.clipboard"), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(OfferDetailActivity.this, Messages.getString("toast.giftcard.fail.copy"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );

            // Shown each time onCreate runs for a gift card offer, not only the first time.
            Toast.makeText(this, Messages.getString("toast.giftcard.awarded"), Toast.LENGTH_SHORT).show();

            totalLayout.addView(giftLayout);
        }

        TextView desTitleText = new TextView(this);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dp.bottomMargin = DialogHelper.dpToPx(4);
        desTitleText.setLayoutParams(dp);
        desTitleText.setTypeface(Typeface.DEFAULT_BOLD);
        desTitleText.setText(Messages.getString("OfferDetailActivity.text_description"));
        totalLayout.addView(desTitleText);
        // INVISIBLE rather than GONE, so the empty title still takes its space above the
        // description.
        if (Utils.isEmpty(offer.description)) {
            desTitleText.setVisibility(View.INVISIBLE);
        }

        ScrollView sView = new ScrollView(this);
        sView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        TextView descView = new TextView(this);
        descView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        descView.setText(offer.description);
        sView.addView(descView);
        totalLayout.addView(sView);

        setContentView(totalLayout);

        // A completed offer (status 1) gets no tip; apps get a tip chosen by rank; plain offers,
        // and type 3 offers whose status is not 0, get the finish reminder.
        if (offer.status != 1) {
            if (offer.type == 0) {
                if (offer.rank == 0) {
                    String msg = Messages.getString("OfferDetailActivity.tip_remember_launch");
                    Toast.makeText(this, Utils.format(msg, offer.listKey),
                            Toast.LENGTH_SHORT).show();
                } else {
                    String msg = Messages.getString("OfferDetailActivity.tip_paid_credit");
                    Toast.makeText(this, Utils.format(msg, offer.listKey),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (offer.type == 1 || (offer.type == 3 && offer.status != 0)) {
                String msg = Messages.getString("OfferDetailActivity.tip_remember_finish");
                Toast.makeText(this, Utils.format(msg, offer.listKey),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the dialogs for the ids used by showDialog: 0 is the progress dialog shown while a
     * request is running, and 1 is the confirmation that leads to acceptOffer.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 0: {
                ProgressDialog pd = new ProgressDialog(this);
                if (offer.type == 0) {
                    pd.setTitle(Messages.getString("OfferDetailActivity.tip_opening_app"));
                    pd.setMessage(Messages.getString("OfferDetailActivity.tip_opening_app_2nd"));
                } else {
                    pd.setTitle(Messages.getString("OfferDetailActivity.tip_opening_offer"));
                    pd.setMessage(Messages.getString("OfferDetailActivity.tip_opening_offer_2nd"));
                }
                return pd;
            }
            // The positive button uses this activity as listener, so pressing it reaches
            // onClick(DialogInterface, int).
            case 1: {
                return new AlertDialog.Builder(this).setMessage(
                        Utils.format(Messages.getString("OfferDetailActivity.tip_paid_credit"), offer.listKey)).setTitle(Messages.getString("OfferDetailActivity.alert_title_continue"))
                        .setPositiveButton(Messages.getString("OfferDetailActivity.btn_accept"), this).setNegativeButton(Messages.getString("OfferDetailActivity.btn_cancel"), null).create();
            }
        }
        // Any other id is logged and returns null, which creates no dialog.
        OfferListCallback.logWarning(null, "unknown dialog id %d", id);
        return null;
    }
}
