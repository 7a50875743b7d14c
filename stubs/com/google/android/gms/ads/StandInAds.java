/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network; see StandInAds. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * What every stand-in ad load does: it reports back on the main looper with a blank ad, or with a
 * NO_FILL error when a test asked for that.
 */
public final class StandInAds {

    private static boolean failNextLoad;

    private StandInAds() {
    }

    /** For tests: the next ad load of any kind fails with {@link AdRequest#ERROR_CODE_NO_FILL}. */
    public static void failNextLoadWithNoFill() {
        failNextLoad = true;
    }

    public static void load(Runnable loaded, Consumer<LoadAdError> failed) {
        final boolean fail = failNextLoad;
        failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail) {
                failed.accept(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL));
            } else {
                loaded.run();
            }
        });
    }
}
