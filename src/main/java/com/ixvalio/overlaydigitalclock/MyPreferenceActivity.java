/*
 * Puts PrefFragment into the activity's content area.
 */
package com.ixvalio.overlaydigitalclock;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings screen: hosts PrefFragment.
 */
public class MyPreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment. Adding one only when
        // there is no saved state avoids a second copy on top of it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, PrefFragment.newInstance())
                    .commit();
        }
    }
}
