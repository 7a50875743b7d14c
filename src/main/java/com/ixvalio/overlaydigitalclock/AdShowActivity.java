/*
 * Shows one interstitial ad and finishes itself when the ad is dismissed, fails to show or fails
 * to load, so the screen does not stay open without an ad. Before loading, it reads the timer
 * setting from the default shared preferences. When that setting is positive, it enqueues a
 * one-time workerOneTime request, delayed by that many hours and tagged "onetime_worker".
 */
package com.ixvalio.overlaydigitalclock;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.TimeUnit;

/**
 * The ad screen: shows one full-screen ad and closes when it is closed or fails. With a timer of
 * N hours set, it also enqueues the work that stops the clock after N hours.
 */
public class AdShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list preference stores its value as a string, and the default "0" means no timer. A
        // non-numeric value would make parseInt throw here, before any ad is loaded.
        int timerCount = Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(this).getString("list_key_timer", "0"));
        // Only a positive number of hours enqueues work. For "2" the worker runs no sooner than
        // two hours from now; "0" or a negative value skips it.
        if (0 < timerCount) {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(workerOneTime.class)
                    .setInitialDelay(timerCount, TimeUnit.HOURS)
                    .addTag("onetime_worker")
                    .build();
            WorkManager.getInstance(getApplicationContext()).enqueue(request);
        }

        // The request comes from PersonalizedAdManager, so the user's stored personalization
        // choice applies to this load.
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id),
                new PersonalizedAdManager(this).getAdRequest(), new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The callback is set before show() so that both dismissal and a failure
                        // to show end the activity.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                finish();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                finish();
                            }
                        });
                        interstitialAd.show(AdShowActivity.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // With no loaded ad there is nothing to show, so the screen closes at
                        // once.
                        finish();
                    }
                });
    }
}
