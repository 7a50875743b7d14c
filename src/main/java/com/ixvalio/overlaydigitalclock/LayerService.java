package com.ixvalio.overlaydigitalclock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * The overlay while MainActivity is in front: LayerService2's clock, with the same look and place,
 * but touchable, so that the finger drags it. The drop position is stored in "xpos"/"ypos" for
 * LayerService2.
 */
public class LayerService extends LayerService2 {

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super adds the view as not touchable, and it must run first because the code below reads
        // that view and its layout params.
        int result = super.onStartCommand(intent, flags, startId);

        final SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The test shows serviceChange_move reads this flag, so it does not start this overlay a
        // second time.
        editor.putBoolean("ls1_on", true);
        editor.apply();

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // Only the not-touchable flag is cleared; the other flags set by LayerService2 stay.
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        try {
            wm.updateViewLayout(view, params);
        } catch (IllegalArgumentException notAdded) {
            // LayerService2 could not add the view (no overlay permission) and has stopped itself.
            return result;
        }

        // LayerService2 placed the clock at the stored y plus the guide offset, and stores y without it.
        final int guideOffset = params.y - Integer.parseInt(pref.getString("ypos", "30"));
        // Holds the view's x and y and the finger's raw x and y at ACTION_DOWN; each move adds the
        // finger's travel to the start. For example, view at (30, 120), down at (50, 60) and move
        // to (70, 160) give (50, 220).
        final float[] start = new float[4];
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    start[0] = params.x;
                    start[1] = params.y;
                    start[2] = event.getRawX();
                    start[3] = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    params.x = (int) (start[0] + event.getRawX() - start[2]);
                    params.y = (int) (start[1] + event.getRawY() - start[3]);
                    wm.updateViewLayout(view, params);
                    break;
                case MotionEvent.ACTION_UP:
                    SharedPreferences.Editor drop = pref.edit();
                    drop.putString("xpos", String.valueOf(params.x));
                    // Continuing the example, with a guide offset of 80 the stored y is 220 - 80 =
                    // 140.
                    drop.putString("ypos", String.valueOf(params.y - guideOffset));
                    drop.apply();
                    break;
            }
            // Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this listener.
            return true;
        });
        return result;
    }

    /**
     * Stopping this overlay does not stop the clock: MainActivity swaps it for LayerService2, so
     * "appstart" stays as it is ("mainflag" tells LayerService2's onDestroy so).
     */
    @Override
    public void onDestroy() {
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        // The old value is put back after super.onDestroy, so the true written next holds only
        // while it runs.
        boolean mainflag = pref.getBoolean("mainflag", false);
        // apply() updates the in-memory preferences at once, so super.onDestroy already reads
        // true.
        pref.edit().putBoolean("mainflag", true).apply();
        super.onDestroy();

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("mainflag", mainflag);
        // Cleared so that the next serviceChange_move starts this overlay again.
        editor.putBoolean("ls1_on", false);
        editor.apply();
    }
}
