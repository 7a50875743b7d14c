/*
 * Text view that shows the current time, optionally prefixed with the date, and refreshes itself
 * once per second while attached to a window. The attribute-set constructor reads the display
 * options from default shared preferences. Attaching builds time patterns from those options and
 * the locale. It then starts a Handler loop that formats the time, sets the text and reposts
 * itself on the next whole second of uptime. Detaching stops the loop.
 */
package com.ixvalio.overlaydigitalclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SimpleDigitalClock extends AppCompatTextView {
    private Calendar mCalendar;
    private Handler mHandler;
    private Runnable mTicker;
    private boolean mTickerStopped = false;
    private SimpleDateFormat sdf;
    private CharSequence formatTime;
    private String setFormat24;
    private String setFormat12;
    private String setFormat12_omit;
    private boolean checkbox_format;
    private boolean checkbox_format_ampm;
    private boolean checkbox_seconds;
    private boolean checkbox_date;

    public SimpleDigitalClock(Context context) {
        super(context);
        initClock();
    }

    /**
     * Only this constructor, used when inflating from layout XML, loads the preference flags. The
     * single-argument constructor leaves them all false.
     */
    public SimpleDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClock();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        checkbox_format = prefs.getBoolean("checkbox_key_format", true);
        checkbox_format_ampm = prefs.getBoolean("checkbox_key_format_ampm", true);
        checkbox_seconds = prefs.getBoolean("checkbox_key_seconds", false);
        checkbox_date = prefs.getBoolean("checkbox_key_date", false);
    }

    private void initClock() {
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
    }

    protected void onAttachedToWindow() {


        // Reset so that a view reattached after detaching starts ticking again.
        mTickerStopped = false;
        super.onAttachedToWindow();
        mHandler = new Handler();

        String normal24 = "HH:mm", normal12 = "h:mm a", seconds24 = "HH:mm:ss", seconds12 = "h:mm:ss a";

        // Japanese locale drops the leading zero and uses a 0-11 hour in 12-hour mode
        if (Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
            normal24 = "H:mm";
            normal12 = "K:mm a";
            seconds24 = "H:mm:ss";
            seconds12 = "K:mm:ss a";
        }

        setFormat24 = normal24;
        setFormat12 = normal12;
        // Pattern for 12-hour mode without the AM/PM marker. Unlike the other patterns, it does
        // not change with the locale.
        setFormat12_omit = "h:mm";

        if (checkbox_seconds) {
            setFormat24 = seconds24;
            setFormat12 = seconds12;
            setFormat12_omit = "h:mm:ss";

        }

        /**
         * requests a tick on the next hard-second boundary
         */
        mTicker = () -> {
            if (mTickerStopped) return;

            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Formatting half a second ahead rounds the shown time to the nearest second. A tick
            // that fires just off the boundary still shows the intended second.
            calendar.add(Calendar.MILLISECOND, 500);

            Date date2 = calendar.getTime();

            String dateString = "";

            if (checkbox_date) {
                // Year will be shown only when it different from current year
                final int flag = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
                dateString = DateUtils.formatDateTime(SimpleDigitalClock.this.getContext(), System.currentTimeMillis(), flag) + " ";
            }

            // The 24-hour setting wins over the AM/PM setting. The AM/PM flag only chooses between
            // the two 12-hour patterns.
            if (checkbox_format) {
                // Locale.ENGLISH keeps the digits and the AM/PM marker in English whatever the
                // device locale is.
                sdf = new SimpleDateFormat(setFormat24, Locale.ENGLISH);
            } else if (checkbox_format_ampm) {
                sdf = new SimpleDateFormat(setFormat12, Locale.ENGLISH);
            } else {
                sdf = new SimpleDateFormat(setFormat12_omit, Locale.ENGLISH);
            }

            formatTime = dateString + sdf.format(date2);

            setText(formatTime);
            invalidate();

            long now = SystemClock.uptimeMillis();
            // Rounds up to the next whole second of uptime. For example, now 12345 gives 13000,
            // and an exact multiple such as 12000 also gives 13000, a full second later.
            long next = now + (1000 - now % 1000);
            mHandler.postAtTime(mTicker, next);
        };
        mTicker.run();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The posted tick is removed too, so an attach that follows does not leave two loops.
        mTickerStopped = true;
        mHandler.removeCallbacks(mTicker);
    }
}
