/*
 * Builds AdMob ad requests that follow a stored personalization choice, and records that choice.
 * The save methods write a boolean under "pref_admob_personalized" in the default shared
 * preferences, and getAdRequest reads it back.
 */
package com.ixvalio.overlaydigitalclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

class PersonalizedAdManager {
    
    private Context context;

    PersonalizedAdManager(Context context) {
        this.context = context;
    }

    AdRequest getAdRequest() {
        // An unset key counts as personalized, so the plain request is built until
        // saveNonPersonalized has run.
        boolean personalized = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_admob_personalized", true);
        AdRequest request;
        if (personalized) {
            // 如果用户选择个性化广告，则直接做广告请求
            request = new AdRequest.Builder().build();
        } else {
            // 为 AdMobAdapter 传入一个网络 extras，请求非个性化广告
            Bundle extras = new Bundle();
            // "npa" = non-personalized ads 非个性化广告
            extras.putString("npa", "1");
            // The non-personalized request differs only by the "npa" extras bundle attached for
            // the AdMob adapter.
            request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        return request;
    }
    
    void savePersonalized() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("pref_admob_personalized", true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later getAdRequest already sees the new value.
        editor.apply();
    }

    void saveNonPersonalized() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("pref_admob_personalized", false);
        editor.apply();
    }
}
