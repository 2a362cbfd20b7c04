/*
 * Builds a web-driven input dialog with an optional one-line field, an optional multi-line field
 * and an optional photo strip, all shaped by a JSON config given to refreshWithCtx. The config is
 * stored and applied again on each show, and each application also empties the picked photos.
 * Tapping the upload button or the hint opens a camera or gallery chooser that hands capture
 * settings to TakePhotoBridge. Each returned URL is added to photos and shown as a thumbnail
 * through onPhotoTaken. Any dialog button sends the button index, both texts and the photo URL
 * array to the page's JavaScript callback.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebMixedInputDialog extends CustomDialog implements JsonConfigurable,
        DialogInterface.OnClickListener, TakePhotoBridge.Receiver {
    /**
     * JavaScript function name taken from the config; when it is empty, button clicks only log and
     * nothing reaches the page.
     */
    private String callback;
    /**
     * Photo limit from max_photos. A value of 0, which is also the default when the key is absent,
     * hides the whole photo area. Once photos holds this many URLs, the upload button is hidden.
     */
    int maxPhotos;
    /**
     * Size limits, format and quality are handed to TakePhotoBridge.Config for capture, while the
     * preview sizes only size the thumbnails.
     */
    private int maxWidth;
    private int maxHeight;
    private boolean isPng;
    private int quality;
    private int previewWidth;
    private int previewHeight;
    /**
     * URLs returned by the photo picker, in arrival order; sent to the callback as JSON text and
     * replaced with an empty array on each refresh.
     */
    private JSONArray photos = new JSONArray();

    EditText singleEditText;
    View separatorView1;
    EditText editText;
    View separatorView2;
    LinearLayout photoContentLayout;
    LinearLayout previewContentLayout;
    ImageButton uploadButton;
    TextView photoHintTextView;

    private TakePhotoClickListener takePhotoClickListener = new TakePhotoClickListener();

    /**
     * Shared by the upload button and the hint text, so either one opens the same chooser.
     */
    private final class TakePhotoClickListener implements View.OnClickListener {
        public void onClick(View v) {
            new CustomDialog.Builder(getContext())
                    .setItems(new CharSequence[] { Papaya.getString("web_hp_camera"),
                            Papaya.getString("web_hp_pictures") }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the chosen row, 0 for the camera label and 1 for the
                            // pictures label, and it is passed as the first Config argument. The
                            // result comes back through onPhotoTaken or onPhotoCancel because this
                            // dialog is the Receiver.
                            TakePhotoBridge.startTakenPhoto(webView.getOwnerActivity(),
                                    WebMixedInputDialog.this, new TakePhotoBridge.Config(which,
                                            isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                                            maxWidth, maxHeight, quality));
                        }
                    }).show();
        }
    }

    private String id;

    private JSONObject config;

    private PPYWebView webView;

    public WebMixedInputDialog(@NonNull Context context, @NonNull String id,
            @NonNull PPYWebView webView) {
        super(context);
        this.id = id;
        this.webView = webView;
        // customContent is passed only as the layout parent with attachToRoot false, so its layout
        // params apply while setView does the actual adding.
        View layout = getLayoutInflater().inflate(RR.layoutID("mixed_input_view"), customContent,
                false);
        setView(layout);
        singleEditText = (EditText) f("singleedittext");
        separatorView1 = (View) f("separator1");
        editText = (EditText) f("edittext");
        separatorView2 = (View) f("separator2");
        photoContentLayout = (LinearLayout) f("photos_layout");
        previewContentLayout = (LinearLayout) f("photos_preview");
        uploadButton = (ImageButton) f("photo_upload");
        photoHintTextView = (TextView) f("photo_hint");
        uploadButton.setOnClickListener(takePhotoClickListener);
        photoHintTextView.setOnClickListener(takePhotoClickListener);
    }

    @Override
    public void refreshWithCtx(@NonNull JSONObject ctx) {
        // Kept so that show can apply it again; calling this again also drops any photos picked so
        // far.
        this.config = ctx;
        setTitle(config.optString("title", PapayaConfig.APP_LABEL.toString()));
        // single_max_length works in three ways: a positive value caps the field and shows it, 0
        // or an absent key hides it, and a negative value shows it with no cap. For example, 20
        // allows at most 20 characters.
        int maxLength = config.optInt("single_max_length", 0);
        if (maxLength > 0) {
            singleEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            singleEditText.setVisibility(View.VISIBLE);
        } else {
            singleEditText.setFilters(new InputFilter[0]);
            singleEditText.setVisibility(maxLength == 0 ? View.GONE : View.VISIBLE);
        }
        singleEditText.setInputType(config.optInt("single_input_type", InputType.TYPE_CLASS_TEXT));
        singleEditText.setHint(config.optString("single_hint"));
        // A colour string that Color.parseColor cannot read throws IllegalArgumentException here.
        singleEditText.setTextColor(Color.parseColor(config.optString("single_text_color",
                "#000000")));
        singleEditText.setTextSize(config.optInt("single_text_size", 16));
        String text = config.optString("single_text", "");
        singleEditText.setText(text);
        // The cursor defaults to the end of the preset text and is clamped to it. For example,
        // single_text "abc" with single_cursor 10 puts the caret at 3.
        int cursor = config.optInt("single_cursor", text.length());
        cursor = Math.min(cursor, text.length());
        singleEditText.setSelection(cursor);

        // max_length defaults to -1, meaning no cap; the min_lines check below sets this field's
        // final visibility whatever is set here.
        maxLength = config.optInt("max_length", -1);
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        } else {
            editText.setFilters(new InputFilter[0]);
            editText.setVisibility(maxLength == 0 ? View.GONE : View.VISIBLE);
        }
        editText.setInputType(config.optInt("input_type", InputType.TYPE_CLASS_TEXT));
        editText.setHint(config.optString("hint"));
        editText.setTextColor(Color.parseColor(config.optString("text_color", "#929292")));
        editText.setTextSize(config.optInt("text_size", 14));
        int minLines = config.optInt("min_lines", 1);
        // A min_lines value of 0 or less hides the multi-line field.
        editText.setVisibility(minLines <= 0 ? View.GONE : View.VISIBLE);
        editText.setMinLines(minLines);
        // max_lines defaults to min_lines; a value of 1 or less also switches the field to
        // single-line mode.
        int maxLines = config.optInt("max_lines", minLines);
        editText.setSingleLine(maxLines <= 1);
        editText.setMaxLines(maxLines);
        text = config.optString("text", "");
        editText.setText(text);
        cursor = config.optInt("cursor", text.length());
        cursor = Math.min(cursor, text.length());
        editText.setSelection(cursor);

        maxPhotos = config.optInt("max_photos");
        photoContentLayout.setVisibility(maxPhotos > 0 ? View.VISIBLE : View.GONE);
        photoHintTextView.setText(config.optString("photo_hint", Papaya.getString("photo_input_hint")));
        // The hint and upload button are shown again on every refresh because onPhotoTaken hides
        // them.
        photoHintTextView.setVisibility(View.VISIBLE);
        uploadButton.setVisibility(View.VISIBLE);
        maxWidth = config.optInt("max_width", 70);
        maxHeight = config.optInt("max_height", 45);
        // Any format other than "png", including none, gives JPEG.
        isPng = "png".equals(config.optString("format"));
        quality = config.optInt("quality", 35);
        previewWidth = config.optInt("preview_width", 70);
        previewHeight = config.optInt("preview_height", 45);

        setPositiveButton(config.optString("positive_button", Papaya.getString("default_post_label")), this);
        setNegativeButton(config.optString("negative_button", Papaya.getString("default_cancel_label")), this);
        setNeutralButton(config.optString("neutral_button"), this);

        // Both separators are reset, then each is shown only between visible sections. separator1
        // goes under the one-line field when anything follows it, and separator2 goes above the
        // photos when any text field comes before them. With only the multi-line field and photos
        // visible, only separator2 shows.
        separatorView1.setVisibility(View.GONE);
        separatorView2.setVisibility(View.GONE);
        if (singleEditText.getVisibility() == View.VISIBLE) {
            if (editText.getVisibility() == View.VISIBLE
                    || photoContentLayout.getVisibility() == View.VISIBLE) {
                separatorView1.setVisibility(View.VISIBLE);
            }
        }
        if (photoContentLayout.getVisibility() == View.VISIBLE) {
            if (singleEditText.getVisibility() == View.VISIBLE
                    || editText.getVisibility() == View.VISIBLE) {
                separatorView2.setVisibility(View.VISIBLE);
            }
        }
        callback = config.optString("callback");
        photos = new JSONArray();
        previewContentLayout.removeAllViews();
    }

    public void onClick(DialogInterface dialog, int which) {
        // Converted by WebUtils.dialogButtonToWebIndex into the index the page receives.
        which = WebUtils.dialogButtonToWebIndex(which);
        if (webView != null && !LangUtils.isEmpty(callback)) {
            // The arguments are the escaped dialog id, the button index, both field texts and the
            // photo URL array as JSON text, each string escaped for a single-quoted JavaScript
            // literal.
            webView.callJSFunc("%s('%s', %d, '%s', '%s', '%s')", callback, WebUtils.escapeJS(id), which,
                    WebUtils.escapeJS(singleEditText.getText()),
                    WebUtils.escapeJS(editText.getText()), WebUtils.escapeJS(photos.toString()));
        } else {
            LogUtils.d("empty callback : webView %s, callback %s", webView, callback);
        }
    }

    public void onPhotoTaken(String contentUrl) {
        // Each photo adds a URL and a thumbnail with a left margin of rp(5); the first photo hides
        // the hint.
        photos.put(contentUrl);
        LazyImageView iv = new LazyImageView(getContext());
        iv.setImageUrl(contentUrl);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewUtils.rp(previewWidth), ViewUtils.rp(previewHeight));
        lp.leftMargin = ViewUtils.rp(5);
        previewContentLayout.addView(iv, lp);
        photoHintTextView.setVisibility(View.GONE);
        // For example, with max_photos 2 the second photo makes length 2 and hides the upload
        // button.
        if (photos.length() >= maxPhotos) {
            uploadButton.setVisibility(View.GONE);
        }
    }

    public void onPhotoCancel() {
        ViewUtils.showToast(Papaya.getString("photo_can"), Toast.LENGTH_LONG);
    }

    /**
     * Applies the stored config again before showing, so reopening restores the preset texts and
     * clears earlier photos. Before any refreshWithCtx call, the dialog shows the layout as
     * inflated.
     */
    public void show() {
        if (config != null) {
            refreshWithCtx(config);
        }
        super.show();
    }

}
