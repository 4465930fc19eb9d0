/*
 * Wraps the platform date and time picker dialogs and reports each pick as a string formatted with
 * a caller-given pattern. One of the initialize methods reads type, format, start value and
 * optional min and max bounds, then reset parses the start value into the shared calendar and
 * builds the dialog on the UI thread; show and hide act on whichever dialog is current. For
 * datetime, the date dialog's listener opens a time dialog, and the time listener writes both
 * parts into the calendar and emits the result through the subject returned by onDateSet().
 */
package com.midavel.android.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DatePicker {

    private final Activity mActivity;
    /**
     * Holds the start date after reset and is overwritten by each pick; getCurrentDate and both
     * listeners read it.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    private String mFormat;
    private String mType;
    private String mStartDate;
    private AlertDialog dialog;
    /**
     * These defaults never reach the bound arithmetic: minDate and maxDate only become non-empty
     * after a successful parse that also sets the matching hour and minute.
     */
    private int minHour = -1;
    private int maxHour = 25;
    private int minMinute = -1;
    private int maxMinute = 60;
    private String minDate = "";
    private String maxDate = "";
    /**
     * Guard so one date pick opens at most one time dialog; reset clears it.
     */
    private Boolean mIsTimeDialogFired = false;
    /**
     * Subscribers only receive picks emitted after they subscribe; the subject lives as long as
     * this object and survives reset.
     */
    private PublishSubject<String> onDateSet = PublishSubject.create();

    public DatePicker(Activity activity) {
        this.mActivity = activity;
    }

    public void initialize(Map params) {
        // The casts throw ClassCastException if a present value is not a String.
        mType = params.containsKey("type") ? (String) params.get("type") : "datetime";
        mFormat = params.containsKey("format") ? (String) params.get("format") : "dd.MM.yyyy HH:mm";
        // The Map form reads the start value from key value, while the JSON form reads start_date.
        mStartDate = params.containsKey("value") ? (String) params.get("value") :
                new SimpleDateFormat(mFormat).format(new Date());

        // mFormat must be assigned before this, since the bound is parsed with it.
        setMinDate((params.containsKey("min_date") ? (String) params.get("min_date") : ""));
        setMaxDate((params.containsKey("max_date") ? (String) params.get("max_date") : ""));

        // Builds the dialog, so show has nothing to display until an initialize or reset has run.
        reset();
    }

    public void initialize(JSONObject params) throws JSONException, ParseException {
        mType = params.optString("type", "datetime");
        mFormat = params.optString("format", "dd.MM.yyyy HH:mm");
        // The default start is now, formatted with mFormat, so reset can parse it back with the
        // same pattern.
        mStartDate = params.has("start_date") ? params.getString("start_date") :
                new SimpleDateFormat(mFormat).format(new Date());

        setMinDate(params.has("min_date") ? params.getString("min_date") : "");
        setMaxDate(params.has("max_date") ? params.getString("max_date") : "");

        reset();
    }

    public void reset() {
        DateFormat sdf = new SimpleDateFormat(mFormat);
        Date parsedStartDate;
        try {
            // Parses with mFormat; if that fails, the legacy Date(String) parser is tried instead.
            parsedStartDate = sdf.parse(mStartDate);
        } catch (ParseException e) {
            e.printStackTrace();
            parsedStartDate = new Date(mStartDate);
        }
        mCalendar.setTime(parsedStartDate);

        // Captured as finals for the UI-thread lambda, so the dialog starts from the start date
        // even if a listener changes mCalendar before the lambda runs.
        final int syear = mCalendar.get(Calendar.YEAR);
        final int smonth = mCalendar.get(Calendar.MONTH);
        final int sday = mCalendar.get(Calendar.DAY_OF_MONTH);
        final int shour = mCalendar.get(Calendar.HOUR_OF_DAY);
        final int sminute = mCalendar.get(Calendar.MINUTE);
        // Re-arms the datetime flow so the next date pick can open a time dialog again.
        mIsTimeDialogFired = false;

        // A type other than date, datetime or time leaves dialog as it was, null on first use.
        mActivity.runOnUiThread(() -> {
            if (mType.equalsIgnoreCase("datetime") || mType.equalsIgnoreCase("date")) {
                // The start hour and minute seed the follow-up time dialog in datetime mode.
                DateSetListener li = new DateSetListener(shour, sminute);
                DatePickerDialog dpDialog = new DatePickerDialog(mActivity, li, syear, smonth, sday);
                dialog = dpDialog;

                // Bounds are shifted back by their time of day
                if (!minDate.equals("")) {
                    // With the default format, a bound of 14:30 gives its epoch millis minus 14 h
                    // and 30 min, so the picker's limit falls at 00:00 of that day.
                    long miliseconds = Long.valueOf(minDate) - TimeUnit.HOURS.toMillis(minHour) - TimeUnit.MINUTES.toMillis(minMinute);
                    dpDialog.getDatePicker().setMinDate(miliseconds);
                }

                if (!maxDate.equals("")) {
                    // Same shift for the upper limit: the max bound's time of day is removed,
                    // placing the limit at 00:00 of that day.
                    long miliseconds = Long.valueOf(maxDate) - TimeUnit.HOURS.toMillis(maxHour) - TimeUnit.MINUTES.toMillis(maxMinute);
                    dpDialog.getDatePicker().setMaxDate(miliseconds);
                }
            } else if (mType.equalsIgnoreCase("time")) {
                // Time-only mode keeps the start date's year, month and day when the time is set.
                TimeSetListener listener = new TimeSetListener(syear, smonth, sday);
                TimePickerDialog tpDialog = new TimePickerDialog(mActivity, listener, shour, sminute, true);
                dialog = tpDialog;
            }
        });
    }

    public void show() {
        mActivity.runOnUiThread(() -> {
            // Skips a dialog that is already showing, so repeated calls do not re-show it.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    public void hide() {
        mActivity.runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) {
                // Dialog.hide keeps the dialog, so a later show brings back the same one.
                dialog.hide();
            }
        });
    }

    /**
     * Stores the bound as epoch millis text plus its hour and minute. On a parse error minDate
     * keeps its previous value, which is empty on first use.
     */
    private void setMinDate(String minDateStr) {
        if (!minDateStr.equals("")) {
            SimpleDateFormat format = new SimpleDateFormat(mFormat);
            try {
                long miliseconds = format.parse(minDateStr).getTime();
                minDate = String.valueOf(miliseconds);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(miliseconds);
                minHour = calendar.get(Calendar.HOUR_OF_DAY);
                minMinute = calendar.get(Calendar.MINUTE);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // An empty string clears the bound so reset skips it; the stored hour and minute stay
            // but are no longer read.
            minDate = minDateStr;
        }
    }

    /**
     * Same as setMinDate for the upper bound, filling maxDate, maxHour and maxMinute.
     */
    private void setMaxDate(String maxDateStr) {
        if (!maxDateStr.equals("")) {
            SimpleDateFormat format = new SimpleDateFormat(mFormat);
            try {
                long miliseconds = format.parse(maxDateStr).getTime();
                maxDate = String.valueOf(miliseconds);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(miliseconds);
                maxHour = calendar.get(Calendar.HOUR_OF_DAY);
                maxMinute = calendar.get(Calendar.MINUTE);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            maxDate = maxDateStr;
        }
    }

    public String getCurrentDate() {
        SimpleDateFormat format = new SimpleDateFormat(mFormat);
        // Returns the start date after reset, or the last picked value once a listener has updated
        // mCalendar.
        return format.format(mCalendar.getTime());
    }

    protected final class DateSetListener implements android.app.DatePickerDialog.OnDateSetListener {
        private final int mHour;
        private final int mMinutes;

        private DateSetListener(int hour, int minutes) {
            this.mHour = hour;
            this.mMinutes = minutes;
        }

        @Override
        public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int day) {
            if (mType.equalsIgnoreCase("date")) {
                // Date-only picks are emitted at once with the time set to 00:00.
                mCalendar.set(year, monthOfYear, day, 0, 0);
                throwDate(mCalendar.getTime());
            } else if (!mIsTimeDialogFired) {
                // Datetime picks open the time dialog once; if onDateSet fires again before reset,
                // the flag blocks a second one.
                mIsTimeDialogFired = true;
                TimeSetListener listener = new TimeSetListener(year, monthOfYear, day);
                TimePickerDialog tpDialog = new TimePickerDialog(mActivity, listener, mHour, mMinutes, true);
                // The time dialog replaces dialog, so show and hide now act on it.
                dialog = tpDialog;
                tpDialog.show();
            }
        }
    }

    private final class TimeSetListener implements android.app.TimePickerDialog.OnTimeSetListener {
        private final int mDay;
        private final int mMonth;
        private final int mYear;

        private TimeSetListener(int year, int month, int day) {
            this.mYear = year;
            this.mMonth = month;
            this.mDay = day;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // set leaves SECOND and MILLISECOND as they were; they only appear in the result if
            // mFormat includes them.
            mCalendar.set(mYear, mMonth, mDay, hourOfDay, minute);
            throwDate(mCalendar.getTime());
        }
    }

    public void throwDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(mFormat);
        String pickedDate = sdf.format(date);
        // Delivers the formatted pick to every current subscriber of onDateSet().
        onDateSet.onNext(pickedDate);
    }

    public Observable<String> onDateSet() {
        return onDateSet;
    }
}
