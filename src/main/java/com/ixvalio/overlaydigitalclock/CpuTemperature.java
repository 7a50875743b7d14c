/*
 * Shows the CPU temperature in a text view, refreshed every 10 seconds while attached to a window.
 * On attach a ticker runs the shell command stored in preferences, reads its first output line as
 * Celsius, converts to Fahrenheit if set and reposts itself; detaching stops the loop.
 */
package com.ixvalio.overlaydigitalclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CpuTemperature extends AppCompatTextView {

    private Handler mHandler;
    private Runnable mTicker;
    private boolean mTickerStopped = false;

    public CpuTemperature(Context context) {
        super(context);
    }

    public CpuTemperature(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        mTickerStopped = false;
        super.onAttachedToWindow();

        // Bound to the attaching thread's looper; the unit flag and command below are read once
        // per attach, so changes apply after reattaching.
        mHandler = new Handler();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final boolean fahrenheit = prefs.getBoolean("checkbox_key_tempf", false);

        final String tempSettings = prefs.getString("pref_temp_path", "cat sys/class/thermal/thermal_zone0/temp");
        mTicker = () -> {
            if (mTickerStopped) return;

            String line = "";
            // 99 marks no reading: if the command, output or parse fails, it stays 99 and the text
            // shows --.
            int temp_final = 99;
            try {
                Process tempProcess = Runtime.getRuntime().exec(tempSettings);
                tempProcess.waitFor();
                BufferedReader tempReader = new BufferedReader(new InputStreamReader(tempProcess.getInputStream()));

                // Only the first line is used; output 45000 gives 45 below.
                line = tempReader.readLine();
                tempProcess.destroy();
                // first two digits of the reading
                int temp = Integer.parseInt(line.substring(0, 2));
                //temperature is in Celsius
                temp_final = temp;
            } catch (Exception e) {
            }
            String temperatureString;
            if(fahrenheit) {
                // In Fahrenheit, 45 becomes (int)(45 * 1.8 + 32) = 113.
                temp_final = temp_final != 99 ? (int)((temp_final * 1.8) + 32):temp_final;
                temperatureString = (temp_final != 99) ? temp_final + "\u2109 " : "--\u2109 ";
            } else {
                temperatureString = (temp_final != 99) ? temp_final + "\u2103 " : "--\u2103 ";
            }

            setText(temperatureString);

            invalidate();
            mHandler.postDelayed(mTicker, 10000);

        };
        mTicker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The posted ticker is removed too, so an attach that follows does not leave two running.
        mTickerStopped = true;
        mHandler.removeCallbacks(mTicker);
    }
}
