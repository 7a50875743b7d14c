/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network; see StandInAds. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code) {
        super(code);
    }
}
