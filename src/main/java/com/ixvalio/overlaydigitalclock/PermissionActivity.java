/*
 * Shows whether the overlay and notification permissions are granted, and sends the user to the
 * matching system settings page for either one that is missing. setButtonStatus dims and disables
 * a button and shows its OK text once its permission is granted. onResume closes the screen when
 * both permissions are granted, so coming back from settings after granting the last one ends it.
 */
package com.ixvalio.overlaydigitalclock;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationManagerCompat;

public class PermissionActivity extends AppCompatActivity {
    private TextView textOkLayer;
    private TextView textOkNotification;
    private Button buttonLayer;
    private Button buttonNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        textOkLayer = findViewById(R.id.text_ok_layer);
        textOkNotification = findViewById(R.id.text_ok_notification);
        buttonLayer = findViewById(R.id.button_layer);
        buttonNotification = findViewById(R.id.button_notification);

        buttonLayer.setOnClickListener(view -> buttonLayerClick());

        buttonNotification.setOnClickListener(view -> buttonNotificationClick());

        setButtonStatus();
    }


    public void buttonLayerClick() {
        // The package: URI opens the draw-over-other-apps page for this app alone rather than the
        // list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    public void buttonNotificationClick() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The action is given as a string. EXTRA_APP_PACKAGE tells the page which app's
        // notification settings to show.
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    private boolean canDrawOverlays() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Checks whether notifications are enabled for the app as a whole, not for any single channel.
     */
    private boolean canNotification() {
        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
        return nmc.areNotificationsEnabled();
    }

    public void setButtonStatus(){
        if (canDrawOverlays()) {
            buttonLayer.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_edit));
            buttonLayer.setAlpha(0.4f);
            buttonLayer.setEnabled(false);
            textOkLayer.setVisibility(View.VISIBLE);
        } else {
            buttonLayer.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_setting));
            textOkLayer.setVisibility(View.INVISIBLE);
        }

        if (canNotification()) {
            buttonNotification.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_edit));
            buttonNotification.setAlpha(0.4f);
            buttonNotification.setEnabled(false);
            textOkNotification.setVisibility(View.VISIBLE);
        } else {
            buttonNotification.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_setting));
            textOkNotification.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // finish() only schedules the close, so setButtonStatus below still runs.
        if (canDrawOverlays() && canNotification()) {
            finish();
        }
        setButtonStatus();
    }
}
