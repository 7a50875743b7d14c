/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network; see StandInAds. */
package com.google.android.gms.ads.nativead;

/** A blank native ad. */
public class NativeAd {
    /**
     * Only the listener remains; the real NativeAd exposes assets.
     */
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
