package com.ixvalio.overlaydigitalclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** What the device does for the tests: the app's start, permissions, the looper, started components. */
final class TestHost {

    private TestHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own store ("pref"): appstart, positions, slots, flags. */
    static SharedPreferences pref() {
        // Must be the file the app writes, or the tests read an empty store.
        return app().getSharedPreferences("pref", Application.MODE_PRIVATE);
    }

    /** The settings' store. */
    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Drawing over other apps granted; Robolectric has notifications on. */
    static void grantPermissions() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the manifest's providers (WorkManager), as the system does for a new process. */
    static void startProviders() {
        // WorkManager's and androidx.startup's singletons outlive a test; a new process has none.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Fields are set by name; a library rename makes ReflectionHelpers throw here.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        // The authority must be the manifest's: the package name plus ".androidx-startup".
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ixvalio.overlaydigitalclock.androidx-startup");
    }

    static List<WorkInfo> timerWork() throws Exception {
        // get() blocks until WorkManager answers.
        return WorkManager.getInstance(app()).getWorkInfosByTag("onetime_worker").get();
    }

    static void idle() {
        // Runs what is queued on the main looper; posted results are not seen until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String nextStartedActivity(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static String nextStartedService() {
        // Each call takes one intent off the queue, so calls return the services in start order.
        Intent intent = shadowOf(app()).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static String nextStoppedService() {
        Intent intent = shadowOf(app()).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Taps a button of the ad dialog that button1 or button2 opened. */
    static void clickAdDialog(FragmentActivity activity, int buttonId) {
        // The dialog fragment is added by a transaction that has run only after idle.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.requireDialog().findViewById(buttonId).performClick();
        idle();
    }
}
