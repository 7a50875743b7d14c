/*
 * Fills the about screen with the installed version name and opens PolicyPageActivity when the
 * policy button is tapped.
 */
package com.ixvalio.overlaydigitalclock;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The about screen: the app's name and version, and the way to the privacy policy.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        String version;
        // If the lookup of the app's own package throws, the version is shown as empty instead of
        // crashing the screen.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        TextView versionText = findViewById(R.id.text_version);
        // The version name is passed as the format argument of the R.string.version resource.
        versionText.setText(getString(R.string.version, version));

        findViewById(R.id.button_policy).setOnClickListener(
                view -> startActivity(new Intent(this, PolicyPageActivity.class)));
    }
}
