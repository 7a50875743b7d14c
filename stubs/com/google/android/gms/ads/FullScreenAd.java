/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network; see StandInAds. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** A loaded blank full-screen ad: showing it reports shown, impression and dismissed at once. */
public abstract class FullScreenAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows the ad on the main looper; whileShown runs between its impression and its dismissal. */
    protected void present(Runnable whileShown) {
        // Dismissed at once; the real SDK waits for the user.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            whileShown.run();
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
