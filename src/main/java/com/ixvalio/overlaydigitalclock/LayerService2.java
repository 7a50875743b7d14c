/*
 * Runs a foreground service that shows a small clock overlay in a system overlay window, with an
 * optional battery-level text and an optional second text field. Each start request posts the
 * notification, then reads position settings from the "pref" store and style settings from the
 * default preferences. It clamps the vertical position, inflates a fresh layout in place of any
 * earlier one, and styles it. The battery receiver shares the batteryText field with
 * onStartCommand, which looks that field up before registering the receiver. On destroy the
 * overlay and receiver are removed, and a flag in the "pref" store decides which of two keys is
 * reset.
 */
package com.ixvalio.overlaydigitalclock;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LayerService2 extends Service {

    /**
     * Views of the current overlay. All of them are replaced on each start request, and view is
     * also what onDestroy removes from the window manager.
     */
    View screen;
    TextView dateText,batteryText,cpuTmpText;
    View view;


    /**
     * Scales by display density and truncates toward zero: 80 dp at density 2.75 gives 220 px.
     */
    public int convertDp2Px(final int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Uses the real display size, which includes the system bar areas, so the clamp in
     * onStartCommand measures against the whole physical screen.
     */
    public int getDeviceHeight(){
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size.y;
    }

    /**
     * Writes the battery percentage into batteryText, so it must only be registered after
     * batteryText has been looked up.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        // Kept between broadcasts, so a broadcast with any other action reuses the last battery
        // values.
        private int scale =0;
        private int level =0;

        @Override
        public void onReceive(Context context, Intent intent) {
            //Check if broadcast has the Battery info available
            if(intent.getAction()!=null){
                if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
                    //Get battery level
                    scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,0);
                    level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                }
            }
            // Integer division truncates: level 57 of scale 100 gives 57, and level 3 of scale 4
            // gives 75.
            int levelPercent = (level*100)/scale;
            String batStatus = Integer.toString(levelPercent)+"% ";
            batteryText.setText(batStatus);


            SharedPreferences sharedPrefForDef = PreferenceManager.getDefaultSharedPreferences(context);
            // Options 1 to 8 use the same palette as the colorId array in onStartCommand. Any
            // other value leaves the text color unchanged.
            int colorNo = Integer.parseInt(sharedPrefForDef.getString("list_key_color","1"));
            switch(colorNo){
                case 1:
                    batteryText.setTextColor(Color.WHITE);
                    break;
                case 2:
                    batteryText.setTextColor(Color.BLACK);
                    break;
                case 3:
                    batteryText.setTextColor(0xff8a8a8a);
                    break;
                case 4:
                    batteryText.setTextColor(0xff33b5e5);
                    break;
                case 5:
                    batteryText.setTextColor(Color.YELLOW);
                    break;
                case 6:
                    batteryText.setTextColor(Color.RED);
                    break;
                case 7:
                    batteryText.setTextColor(0xffff6600);
                    break;
                case 8:
                    batteryText.setTextColor(0xff00d500);
                    break;
            }
            // Read again on every broadcast, so a changed font-size setting reaches the battery
            // text at its next update without restarting the service.
            int textSize = Integer.parseInt(sharedPrefForDef.getString("list_key_fontsize","14"));
            batteryText.setTextSize(textSize);
        }
    };


    @SuppressWarnings("deprecation")
    @SuppressLint("RtlHardcoded,UseCompatLoadingForDrawables")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on every start request. Each run inflates and adds a new view in place of the
        // previous one.
        super.onStartCommand(intent, flags, startId);

        Context context = getApplicationContext();
        String channelId = "channel_id_ov";
        String channelName = context.getString(R.string.app_name);


        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE gives the pending intent the
        // mutability flag that newer Android versions require.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager =
                (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            Notification notification;
            // Posts under channelId, a channel this method does not create.
            notification = new Notification.Builder(context, channelId)
                    .setContentTitle(channelName)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentText(getString(R.string.notifi_message))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();

            // From Android 14 a foreground service type is passed with startForeground, here the
            // special-use type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(1, notification);
            }
        }


        // Style options come from the default preferences, while the saved overlay position lives
        // in the separate "pref" store.
        final SharedPreferences sharedPrefForDef = PreferenceManager.getDefaultSharedPreferences(this);
        String guideStyle = sharedPrefForDef.getString("pref_key_guidestylep","1");
        int guideStyle2 = Integer.parseInt(guideStyle);
        int guideHeight = 0;
        // Guide style 2 shifts the overlay down by 80 dp, which is 220 px at density 2.75.
        if (guideStyle2 == 2){
            guideHeight = convertDp2Px(80);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("pref",MODE_PRIVATE);
        String xpos = sharedPreferences.getString("xpos","30");
        int xpos2 = Integer.parseInt(xpos);
        int ypos = Integer.parseInt(sharedPreferences.getString("ypos","30"));
        // For any guide style but 0, the top of the overlay is kept between 0 and 80 dp above the
        // screen bottom. On a 2400 px screen at density 2.75, a saved 2300 becomes 2400 - 220 =
        // 2180.
        if(guideStyle2 != 0){
            if(ypos<0){
                ypos = 0;
            }
            if(ypos > getDeviceHeight() - convertDp2Px(80)){
                ypos = getDeviceHeight() - convertDp2Px(80);
            }
        }
        // Only the clamped ypos, without the guide offset, is saved back below, so the offset is
        // not added again on the next start.
        int ypos2 = ypos + guideHeight;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = xpos2;
        params.y = ypos2;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touches pass through to the apps below.
        // FLAG_LAYOUT_IN_SCREEN together with the short-edges cutout mode lets the window sit in
        // the cutout area.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // This window type needs the draw-over-other-apps permission. Without it, addView throws
        // and the catch below stops the service.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        params.format = PixelFormat.TRANSLUCENT;

        boolean cpuTempIsShow = sharedPrefForDef.getBoolean("checkbox_key_cputemp",false);
        // Removes the previous overlay before inflating a new one, so repeated start requests do
        // not stack windows.
        if (view != null && view.getParent() != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(view);
        }
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        if (cpuTempIsShow) {
            // Inflated with no parent, because the window manager becomes the view's parent in
            // addView.
            view = layoutInflater.inflate(R.layout.overlay_cpu, null);
            cpuTmpText = view.findViewById(R.id.cputemp_id);
        } else {
            view = layoutInflater.inflate(R.layout.overlay, null);
        }
        dateText = view.findViewById(R.id.date_id);
        screen = view.findViewById(R.id.screen);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            try{
                // On failure stopSelf only requests a stop; the rest of this method still runs on
                // the view.
                wm.addView(view, params);
            } catch (Exception e){
                stopSelf();
            }
        }

        // Indexed by the color option minus one, so option 1 picks index 0. This is the same
        // palette the battery receiver uses.
        int[] colorId ={Color.WHITE,Color.BLACK,0xff8a8a8a,0xff33b5e5,
                Color.YELLOW,Color.RED,0xffff6600,0xff00d500};
        int color = Integer.parseInt(sharedPrefForDef.getString("list_key_color","1"));
        dateText.setTextColor(colorId[color-1]);

        int textSize = Integer.parseInt(sharedPrefForDef.getString("list_key_fontsize","14"));
        dateText.setTextSize(textSize);

        // kk is the 1-to-24 hour field, so five past midnight shows as 24:05 rather than 00:05.
        // The text is set once, here.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("kk:mm", Locale.getDefault());
        Date date = new Date();
        String time = simpleDateFormat.format(date);
        dateText.setText(time);

        // Stored as a percentage: 100 gives alpha 1.0 and 40 gives 0.4.
        int textAlpha = Integer.parseInt(sharedPrefForDef.getString("list_key_textalpha","100"));
        dateText.setAlpha((float) textAlpha/100);

        if (cpuTempIsShow) {
            cpuTmpText.setTextColor(colorId[color - 1]);
            cpuTmpText.setTextSize(textSize);
            // The second text field starts out with the same time text as the clock.
            cpuTmpText.setText(time);
            cpuTmpText.setAlpha((float) textAlpha / 100);
        }

        int colorId2 = Integer.parseInt(sharedPrefForDef.getString("list_key_backcolor","1"));
        String alpha = sharedPrefForDef.getString("list_key_backalpha","128");
        int alpha2 = Integer.parseInt(alpha);
        String cornerRadius = sharedPrefForDef.getString("list_key_corner","42");
        int corner = Integer.parseInt(cornerRadius);
        // alpha2 is the 0 to 255 alpha of the background, so 128 gives about half opacity. Options
        // outside 1 to 8 keep this black default.
        int fillColor = Color.argb(alpha2, 0, 0, 0);
        switch(colorId2){
            case 1:
                fillColor = Color.argb(alpha2, 0, 0, 0);
                break;
            case 2:
                fillColor = Color.argb(alpha2, 255, 255, 255);
                break;
            case 3:
                fillColor = Color.argb(alpha2, 191, 191, 191);
                break;
            case 4:
                fillColor = Color.argb(alpha2, 52, 152, 219);
                break;
            case 5:
                fillColor = Color.argb(alpha2, 46, 204, 113);
                break;
            case 6:
                fillColor = Color.argb(alpha2, 241, 196, 15);
                break;
            case 7:
                fillColor = Color.argb(alpha2, 231, 76, 60);
                break;
            case 8:
                fillColor = Color.argb(alpha2, 142, 68, 173);
                break;
        }
        // Both gradient stops share one color, so the drawable is a flat fill that can still take
        // rounded corners.
        int[] colors ={fillColor,fillColor};
        GradientDrawable gd=new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,colors);

        String notchCorner = sharedPrefForDef.getString("list_key_notch","0");
        int notchCorner2 = Integer.parseInt(notchCorner);
        // Any notch option other than 0 adds 10 px of horizontal padding on each side.
        int[][] notchPadding = {{0,0},{10,10},{10,10},{10,10},{10,10},{10,10},{10,10},{10,10},{10,10}};
        // Each row holds eight radii, an x and y pair for top-left, top-right, bottom-right and
        // bottom-left in turn. Row 1 rounds only the bottom corners and row 2 only the top ones.
        float[][] cornerRadii = {
                {0F,0F,0F,0F,0F,0F,0F,0F},
                {0F,0F,0F,0F,corner,corner,corner,corner},
                {corner,corner,corner,corner,0F,0F,0F,0F},
                {0F,0F,0F,0F,corner,corner,0F,0F},
                {0F,0F,0F,0F,0F,0F,corner,corner},
                {0F,0F,corner,corner,0F,0F,0F,0F},
                {corner,corner,0F,0F,0F,0F,0F,0F},
                {0F,0F,corner,corner,corner,corner,0F,0F},
                {corner,corner,0F,0F,0F,0F,corner,corner}
        };

        // Option 0 rounds all four corners equally. Options 1 to 8 pick a row of cornerRadii.
        if (notchCorner2 != 0 ) {
            gd.setCornerRadii(cornerRadii[notchCorner2]);
        } else {
            gd.setCornerRadius(corner);
        }
        screen.setBackground(gd);

        int padding = Integer.parseInt(sharedPrefForDef.getString("list_key_padding","6"));
        String cornerNo = sharedPrefForDef.getString("list_key_corner2","3");
        int cornerNo2 = Integer.parseInt(cornerNo);
        // Horizontal padding grows with the font size: size 14 with padding 6 gives 20 px per
        // side, or 24 with corner option 3, the largest corner.
        int adjPadding = textSize;
        if (cornerNo2 == 3){
            adjPadding = textSize + 4;
        }

        // With font size 14, padding 6, corner option 3 and notch option 1, each side gets 18 + 6
        // + 10 = 34 px.
        int notchLeft = adjPadding + padding + notchPadding[notchCorner2][0];
        int notchRight = adjPadding + padding + notchPadding[notchCorner2][1];
        screen.setPadding(notchLeft,padding,notchRight,padding);

        // Writes the position back so the clamped y survives to the next start. xpos is saved
        // unchanged, as it was read.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("xpos",xpos);
        editor.putString("ypos",String.valueOf(ypos));
        editor.apply();

        boolean batteryIsShow = sharedPrefForDef.getBoolean("checkbox_key_battery",true);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering and fills the text without waiting for a change.
        batteryText = view.findViewById(R.id.battery_id);
        batteryText.setAlpha((float) textAlpha/100);
        if(batteryIsShow){
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(myReceiver, filter);
        } else {
            batteryText.setVisibility(View.GONE);
        }

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removal errors are swallowed, for example when the view was never added because addView
        // failed.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if(wm != null) {
            if(view != null) {
                try {
                    wm.removeView(view);
                } catch (Exception ignored) {
                }
            }
        }

        // Unregistered whatever the battery setting says now, as it may have changed while the
        // service ran. The catch absorbs unregistering a receiver that was never registered.
        try {
            unregisterReceiver(myReceiver);
        } catch(Exception ignored){
        }

        // When mainflag is true it is cleared and appstart is left alone. Otherwise appstart is
        // set to "0".
        SharedPreferences sharedPreferences = getSharedPreferences("pref",MODE_PRIVATE);
        boolean mainflag = sharedPreferences.getBoolean("mainflag",false);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(mainflag) {
            editor.putBoolean("mainflag",false);
        } else {
            editor.putString("appstart","0");
        }
        editor.apply();
    }
}
