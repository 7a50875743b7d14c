/*
 * Robolectric tests that drive MainActivity's start and stop buttons through the ad dialog. They
 * check the stored "appstart" flag, which overlay service was started or stopped, the timer work's
 * state, and the overlay's window parameters and views. Each test grants permissions and starts
 * providers first. Stored values are written through pref() and settings() before a screen or
 * service is built, because those read them on creation. Started and stopped services are read one
 * at a time until null, so a record that has been read is not returned again.
 */
package com.ixvalio.overlaydigitalclock;

import static com.ixvalio.overlaydigitalclock.TestHost.clickAdDialog;
import static com.ixvalio.overlaydigitalclock.TestHost.grantPermissions;
import static com.ixvalio.overlaydigitalclock.TestHost.idle;
import static com.ixvalio.overlaydigitalclock.TestHost.nextStartedActivity;
import static com.ixvalio.overlaydigitalclock.TestHost.nextStartedService;
import static com.ixvalio.overlaydigitalclock.TestHost.nextStoppedService;
import static com.ixvalio.overlaydigitalclock.TestHost.pref;
import static com.ixvalio.overlaydigitalclock.TestHost.settings;
import static com.ixvalio.overlaydigitalclock.TestHost.timerWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.work.WorkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Start, stop, move, the fixed overlay and the timer (jobs 3 to 7). */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    /**
     * Kept so that tests can move the MainActivity built by openMain through pause and resume
     * afterwards.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        grantPermissions();
        TestHost.startProviders();
    }

    private MainActivity openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /**
     * Sets the timer hours and starts the clock, then checks that with a timer the start goes
     * through AdShowActivity. Building that activity runs its onCreate, which enqueues the timer
     * work, and after idle() its ad callbacks have finished it.
     */
    private MainActivity startClockWithTimer(String hours) {
        settings().edit().putString("list_key_timer", hours).apply();
        MainActivity activity = openMain();
        activity.findViewById(R.id.button1).performClick();
        clickAdDialog(activity, R.id.dialog_button_start);
        assertEquals(AdShowActivity.class.getName(), nextStartedActivity(activity));
        AdShowActivity ad = Robolectric.buildActivity(AdShowActivity.class).setup().get();
        idle();
        assertTrue("the ad screen closes after its ad", ad.isFinishing());
        return activity;
    }

    @Test
    public void startWithoutTimerStartsTheMovingOverlay() {
        MainActivity activity = openMain();
        activity.findViewById(R.id.button1).performClick();
        clickAdDialog(activity, R.id.dialog_button_start);

        // With no timer, "appstart" becomes "1" and LayerService starts directly, with no ad
        // screen.
        assertEquals("1", pref().getString("appstart", "0"));
        assertEquals(LayerService.class.getName(), nextStartedService());
        assertNull(nextStartedActivity(activity));
    }

    @Test
    public void startWithTimerEnqueuesTheStopAndTheOverlayComesUpOnResume() throws Exception {
        startClockWithTimer("2");

        assertEquals(1, timerWork().size());
        assertEquals(WorkInfo.State.ENQUEUED, timerWork().get(0).getState());
        assertEquals("1", pref().getString("appstart", "0"));
        // With a timer the overlay does not start at once. On resume, MainActivity stops
        // LayerService2 and starts the movable LayerService.
        assertNull(nextStartedService());
        main.pause().resume();
        assertEquals(LayerService2.class.getName(), nextStoppedService());
        assertEquals(LayerService.class.getName(), nextStartedService());
    }

    @Test
    public void timerStopsTheClockAfterItsHours() throws Exception {
        startClockWithTimer("2");

        // Drains the stop records left by the start, so that only those caused by the timer are
        // compared at the end.
        stoppedServices();
        // At 119 minutes the two-hour delay has not passed, so the work is still enqueued and the
        // clock is still on.
        ShadowLooper.idleMainLooper(119, TimeUnit.MINUTES);
        assertEquals(WorkInfo.State.ENQUEUED, timerWork().get(0).getState());
        assertEquals("1", pref().getString("appstart", "0"));

        // Two more minutes pass the delay. Because the worker may finish on another thread, the
        // loop polls up to 500 times, 20 ms apart (about ten seconds), until its state is
        // finished.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        for (int i = 0; i < 500 && !timerWork().get(0).getState().isFinished(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertEquals(WorkInfo.State.SUCCEEDED, timerWork().get(0).getState());
        // After the worker succeeds, "appstart" is back to "0" and both overlays were stopped,
        // LayerService first.
        assertEquals("0", pref().getString("appstart", "1"));
        assertEquals(Arrays.asList(LayerService.class.getName(), LayerService2.class.getName()), stoppedServices());
    }

    @Test
    public void stopStopsTheOverlayAndShowsTheAdScreen() {
        // The clock is stored as running before MainActivity opens.
        pref().edit().putString("appstart", "1").apply();
        MainActivity activity = openMain();
        activity.findViewById(R.id.button2).performClick();
        clickAdDialog(activity, R.id.dialog_button_start);

        assertEquals("0", pref().getString("appstart", "1"));
        assertTrue(stoppedServices().contains(LayerService.class.getName()));
        assertEquals(AdShowActivity.class.getName(), nextStartedActivity(activity));
    }

    @Test
    public void stopCancelsThePendingTimer() throws Exception {
        MainActivity activity = startClockWithTimer("1");
        activity.findViewById(R.id.button2).performClick();
        clickAdDialog(activity, R.id.dialog_button_start);

        // Stopping cancels the enqueued timer work. Because the ad was already shown when the
        // clock started with a timer, no ad screen follows the stop.
        assertEquals(WorkInfo.State.CANCELLED, timerWork().get(0).getState());
        assertEquals("0", pref().getString("appstart", "1"));
        assertNull("with a timer the ad was shown on start", nextStartedActivity(activity));
    }

    @Test
    public void dragMovesTheOverlayAndStoresWhereItWasDropped() {
        // Stored y is 40 with guide style 2, so LayerService2 places the clock at 40 + 80 = 120.
        // The movable overlay must also have FLAG_NOT_TOUCHABLE cleared.
        pref().edit().putString("xpos", "30").putString("ypos", "40").apply();
        settings().edit().putString("pref_key_guidestylep", "2").apply();
        ServiceController<LayerService> controller = Robolectric.buildService(LayerService.class).create().startCommand(0, 1);
        View overlay = controller.get().view;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(40 + 80, params.y);

        long now = SystemClock.uptimeMillis();
        // Dragging from raw (50, 60) to (70, 160) moves x to 30 + 20 = 50 and y to 120 + 100 =
        // 220. These events carry no offset, so the raw coordinates equal the ones given.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 70, 160, 0));
        assertEquals(50, params.x);
        assertEquals(220, params.y);
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 70, 160, 0));

        // On release, y is stored without the 80 offset: 220 - 80 = 140. LayerService2 adds the
        // offset back exactly once when it next places the clock.
        assertEquals("50", pref().getString("xpos", ""));
        assertEquals("the guide offset is not stored", "140", pref().getString("ypos", ""));
    }

    @Test
    public void movingOverlayRunsOnceAndComesBackAfterADialog() {
        // With "appstart" set, opening MainActivity starts LayerService. Once the service has run
        // and set "ls1_on", serviceChange_move does not start it a second time.
        pref().edit().putString("appstart", "1").apply();
        MainActivity activity = openMain();
        assertEquals(LayerService.class.getName(), nextStartedService());
        ServiceController<LayerService> overlay = Robolectric.buildService(LayerService.class).create().startCommand(0, 1);
        assertTrue(pref().getBoolean("ls1_on", false));

        activity.serviceChange_move();
        assertNull("not started twice", nextStartedService());

        // button5 starts LayerService2. Destroying LayerService clears "ls1_on" but leaves
        // "appstart" at "1", so the next serviceChange_move starts the movable overlay again.
        activity.findViewById(R.id.button5).performClick();
        assertEquals(LayerService2.class.getName(), nextStartedService());
        overlay.destroy();
        assertFalse(pref().getBoolean("ls1_on", true));
        assertEquals("swapping overlays keeps the clock on", "1", pref().getString("appstart", "0"));

        activity.serviceChange_move();
        assertEquals(LayerService.class.getName(), nextStartedService());
    }

    @Test
    public void homeFixesTheClockStyledFromTheSettings() {
        pref().edit().putString("appstart", "1").putString("xpos", "25").putString("ypos", "35").apply();
        // The asserts below pin these choices. Color "4" gives 0xff33b5e5 and text alpha 50 gives
        // 0.5. Background "2" with alpha 192 gives white at 192. Corner 12 lands in radii index 4
        // while index 0 stays 0. Left padding is 20 + 10 + 10 and top padding is 10.
        settings().edit().putString("list_key_color", "4").putString("list_key_fontsize", "20")
                .putString("list_key_textalpha", "50").putString("list_key_backcolor", "2")
                .putString("list_key_backalpha", "192").putString("list_key_corner", "12")
                .putString("list_key_notch", "1").putString("list_key_padding", "10")
                .putString("list_key_corner2", "2").putBoolean("checkbox_key_cputemp", true).apply();
        // A sticky battery broadcast at level 57 of scale 100 is expected to show as "57% " in the
        // overlay's battery text.
        TestHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        openMain();
        // Closing system dialogs, as the home key does, and then pausing makes MainActivity switch
        // to the fixed LayerService2.
        TestHost.app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        main.pause();
        assertEquals(LayerService2.class.getName(), lastStartedService());

        View overlay = Robolectric.buildService(LayerService2.class).create().startCommand(0, 1).get().view;
        idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The fixed overlay keeps FLAG_NOT_TOUCHABLE, so touches pass through it, and it sits at
        // the stored x and y.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(25, params.x);
        assertEquals(35, params.y);

        TextView time = overlay.findViewById(R.id.date_id);
        assertEquals(0xff33b5e5, time.getCurrentTextColor());
        assertEquals(20f, time.getTextSize(), 0.01);
        assertEquals(0.5f, time.getAlpha(), 0.001);
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals("57% ", ((TextView) overlay.findViewById(R.id.battery_id)).getText().toString());
        assertTrue(((TextView) overlay.findViewById(R.id.cputemp_id)).getText().toString().endsWith("\u2103 "));

        GradientDrawable background = (GradientDrawable) overlay.findViewById(R.id.screen).getBackground();
        assertEquals(Color.argb(192, 255, 255, 255), background.getColors()[0]);
        assertEquals(12f, background.getCornerRadii()[4], 0.01);
        assertEquals(0f, background.getCornerRadii()[0], 0.01);
        View screen = overlay.findViewById(R.id.screen);
        assertEquals(20 + 10 + 10, screen.getPaddingLeft());
        assertEquals(10, screen.getPaddingTop());
    }

    @Test
    public void aSecondStartReplacesTheOverlay() {
        // Starting the same service a second time detaches the first view and attaches a new one,
        // so a repeated start leaves one overlay.
        ServiceController<LayerService2> service = Robolectric.buildService(LayerService2.class).create().startCommand(0, 1);
        View first = service.get().view;
        idle();
        service.startCommand(0, 2);
        idle();
        assertFalse("the first overlay is removed", first.isAttachedToWindow());
        assertTrue(service.get().view.isAttachedToWindow());
    }

    @Test
    public void backKeyAlsoLeavesTheFixedClock() {
        pref().edit().putString("appstart", "1").apply();
        MainActivity activity = openMain();
        // Back finishes MainActivity, and its pause then starts LayerService2, just as home does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        main.pause();
        assertEquals(LayerService2.class.getName(), lastStartedService());
    }

    @Test
    public void fixedClockIsKeptOnScreenAndOffsetByTheGuideStyle() {
        // Reading the rows: style 0 uses the stored -50 as is. Style 1 clamps y to 0 and to the
        // screen height minus 80, and stores the clamped value back. Style 2 places the clock 80
        // lower but stores 100 unchanged.
        String[][] cases = {
                // guide style, stored y, placed y, y stored back
                {"0", "-50", "-50", "-50"},
                {"1", "-50", "0", "0"},
                {"1", "1000", String.valueOf(deviceHeight() - 80), String.valueOf(deviceHeight() - 80)},
                {"2", "100", "180", "100"},
        };
        for (String[] c : cases) {
            settings().edit().putString("pref_key_guidestylep", c[0]).apply();
            pref().edit().putString("ypos", c[1]).apply();
            View overlay = Robolectric.buildService(LayerService2.class).create().startCommand(0, 1).get().view;
            assertEquals("style " + c[0] + " y " + c[1], Integer.parseInt(c[2]),
                    ((WindowManager.LayoutParams) overlay.getLayoutParams()).y);
            assertEquals(c[3], pref().getString("ypos", ""));
        }
    }

    private static int deviceHeight() {
        return TestHost.app().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Drains the started-service records and returns the last one, or null if nothing was started.
     */
    private static String lastStartedService() {
        String last = null;
        for (String next = nextStartedService(); next != null; next = nextStartedService()) {
            last = next;
        }
        return last;
    }

    /**
     * Drains the stopped-service records in the order they occurred.
     */
    private static List<String> stoppedServices() {
        List<String> stopped = new ArrayList<>();
        for (String next = nextStoppedService(); next != null; next = nextStoppedService()) {
            stopped.add(next);
        }
        return stopped;
    }
}
