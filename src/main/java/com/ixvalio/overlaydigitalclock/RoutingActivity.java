/*
 * Routes app startup: shows the splash screen, opens MainActivity, then finishes itself.
 */
package com.ixvalio.overlaydigitalclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

public class RoutingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // Always true, so the splash stays up until this activity is gone and MainActivity takes
        // over.
        splashScreen.setKeepOnScreenCondition(() -> true);
        startActivity(new Intent(RoutingActivity.this, MainActivity.class));
        finish();
    }
}
