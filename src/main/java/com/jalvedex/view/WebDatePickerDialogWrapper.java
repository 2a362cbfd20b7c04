/*
 * Shows a date picker whose starting date and title come from a JSON context, and reports the
 * chosen date back to the page by running JavaScript in the owning PPYWebView. The constructor
 * builds the dialog at once, so getDialog returns a ready dialog that the caller shows. Each
 * context key (action, year, month, day, datetext) that is present produces its own script call
 * when a date is set.
 */
package com.jalvedex.view;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class WebDatePickerDialogWrapper implements DatePickerDialog.OnDateSetListener {

    private DatePickerDialog _dialog;
    private PPYWebView _webView;
    private JSONObject _ctx;

    /**
     * Produces text such as "Mar - 05 - 2021" for the datetext variable.
     */
    private DateFormat _format = new SimpleDateFormat("MMM - dd - yyyy");

    public WebDatePickerDialogWrapper(PPYWebView webView, JSONObject ctx) {
        _webView = webView;
        _ctx = ctx;
        setupViews();
    }

    public DatePickerDialog getDialog() {
        return _dialog;
    }

    private void setupViews() {
        Calendar currentCal = Calendar.getInstance();
        // Missing or unparsable init values fall back to today's fields.
        int year = LangUtils.intValue(WebUtils.getJsonString(_ctx, "initYear"), currentCal.get(Calendar.YEAR));
        // initMonth goes straight to DatePickerDialog, which counts months from zero, so the page
        // must send 0 for January even though the callbacks report it as 1.
        int month = LangUtils.intValue(WebUtils.getJsonString(_ctx, "initMonth"), currentCal.get(Calendar.MONTH));
        int day = LangUtils.intValue(WebUtils.getJsonString(_ctx, "initDay"), currentCal.get(Calendar.DAY_OF_MONTH));
        String title = WebUtils.getJsonString(_ctx, "title");
        _dialog = new DatePickerDialog(_webView.getOwnerActivity(), this, year, month, day);
        _dialog.setTitle(title);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker reports months from zero, so this makes the value one-based for the page; for
        // example, picking 5 March 2021 arrives as (2021, 2, 5) and the action receives (2021, 3,
        // 5).
        monthOfYear++;
        String action = WebUtils.getJsonString(_ctx, "action");
        if (action != null) {
            _webView.callJS(LangUtils.format("%s(%d, %d, %d)", action, year, monthOfYear, dayOfMonth));
        }

        action = WebUtils.getJsonString(_ctx, "year");
        if (action != null) {
            _webView.callJS(action + "=" + year);
        }
        action = WebUtils.getJsonString(_ctx, "month");
        if (action != null) {
            _webView.callJS(action + "=" + monthOfYear);
        }
        action = WebUtils.getJsonString(_ctx, "day");
        if (action != null) {
            _webView.callJS(action + "=" + dayOfMonth);
        }
        action = WebUtils.getJsonString(_ctx, "datetext");
        if (action != null) {
            // The variable is first cleared, then assigned the formatted text.
            _webView.callJS(LangUtils.format("%s=''", action));
            // Date takes the year as an offset from 1900 and the month from zero, so the one-based
            // month is shifted back; 2021, 3, 5 becomes Date(121, 2, 5).
            _webView.callJS(LangUtils.format("%s='%s'", action, _format.format(new Date(year - 1900, monthOfYear - 1, dayOfMonth))));
        }
    }
}
