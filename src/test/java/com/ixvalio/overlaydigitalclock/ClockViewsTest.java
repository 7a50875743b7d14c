/*
 * Checks the text of SimpleDigitalClock and CpuTemperature views created directly in a plain
 * Activity, after their settings are written to the default preferences. The clock shows the
 * current time, so its text is matched against every half-second instant from one second before
 * the check to one second after it, not against a single exact string. The temperature tests run
 * real shell commands named by "pref_temp_path", so they need echo, cat and sh on the host.
 */
package com.ixvalio.overlaydigitalclock;

import static com.ixvalio.overlaydigitalclock.TestHost.idle;
import static com.ixvalio.overlaydigitalclock.TestHost.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The overlay's live texts: SimpleDigitalClock's formats and CpuTemperature's reading. */
@RunWith(RobolectricTestRunner.class)
public class ClockViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Attaching the view to a window and idling the looper lets it set its text, which is then
     * read back.
     */
    private String shown(TextView view) {
        activity.setContentView(view);
        idle();
        return view.getText().toString();
    }

    private String clockText(boolean format24, boolean ampm, boolean seconds, boolean date) {
        settings().edit().putBoolean("checkbox_key_format", format24).putBoolean("checkbox_key_format_ampm", ampm)
                .putBoolean("checkbox_key_seconds", seconds).putBoolean("checkbox_key_date", date).apply();
        return shown(new SimpleDigitalClock(activity, null));
    }

    /**
     * Steps t from `from` to one second past now in 500 ms steps, formats t + 500 with the English
     * pattern, and accepts the text if any step matches. This absorbs the clock ticking between
     * the read and the check.
     */
    private static boolean showsNow(String text, String prefix, String pattern, long from) {
        long now = System.currentTimeMillis();
        for (long t = from; t <= now + 1000; t += 500) {
            if (text.equals(prefix + new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(t + 500)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clockShowsTheChosenFormat() {
        long from = System.currentTimeMillis() - 1000;
        // The 24-hour flag takes precedence over AM/PM: (true, true) gives HH:mm, and the AM/PM
        // marker appears only with the 12-hour format.
        assertTrue(showsNow(clockText(true, true, false, false), "", "HH:mm", from));
        assertTrue(showsNow(clockText(false, true, false, false), "", "h:mm a", from));
        assertTrue(showsNow(clockText(false, false, false, false), "", "h:mm", from));
        assertTrue(showsNow(clockText(true, false, true, false), "", "HH:mm:ss", from));
        assertTrue(showsNow(clockText(false, false, true, false), "", "h:mm:ss", from));
        // With the date flag, the numeric date and a space come before the time.
        String date = DateUtils.formatDateTime(activity, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE) + " ";
        assertTrue(showsNow(clockText(true, true, false, true), date, "HH:mm", from));
    }

    private String temperature(String command, boolean fahrenheit) {
        settings().edit().putString("pref_temp_path", command).putBoolean("checkbox_key_tempf", fahrenheit).apply();
        return shown(new CpuTemperature(activity, null));
    }

    @Test
    public void cpuTemperatureReadsTheFirstTwoDigits() {
        // From "45123" only the first two digits are kept, giving 45 ℃, or 45 × 9 / 5 + 32 = 113
        // ℉. A failing read or an unknown command shows "--" with the chosen unit.
        assertEquals("45\u2103 ", temperature("echo 45123", false));
        assertEquals("113\u2109 ", temperature("echo 45123", true));
        assertEquals("--\u2103 ", temperature("cat /no/such/thermal/zone", false));
        assertEquals("--\u2109 ", temperature("no-such-command", true));
    }

    @Test
    public void cpuTemperatureReadsOnceATickAfterBeingAttachedAgain() throws Exception {
        // The script appends one line to runs each time it executes, so the line count equals the
        // number of reads.
        File runs = File.createTempFile("runs", ".txt");
        File command = File.createTempFile("temp", ".sh");
        Files.writeString(command.toPath(), "#!/bin/sh\necho run >> " + runs + "\necho 45000\n");
        command.setExecutable(true);
        runs.deleteOnExit();
        command.deleteOnExit();
        settings().edit().putString("pref_temp_path", command.getPath()).apply();
        CpuTemperature view = new CpuTemperature(activity, null);
        shown(view);
        // Replacing the content detaches the view and showing it again reattaches it, which causes
        // a second read. Ten seconds of looper time then add one scheduled read.
        activity.setContentView(new View(activity));
        assertEquals("45\u2103 ", shown(view));

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("two attaches and one tick", 3, Files.readAllLines(runs.toPath()).size());
    }
}
