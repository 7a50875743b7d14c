/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network; see StandInAds. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static InitializationStatus status;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final InitializationStatus done = new InitializationStatus() {
        };
        status = done;
        // Reports completion at once; the real SDK first starts its adapters.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(done));
    }

    /** Null until initialize has been called. */
    public static InitializationStatus getInitializationStatus() {
        return status;
    }
}
