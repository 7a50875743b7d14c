/* Stand-in for the AdMob mediation adapter, which no registry here serves: only the class that keys network extras. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
