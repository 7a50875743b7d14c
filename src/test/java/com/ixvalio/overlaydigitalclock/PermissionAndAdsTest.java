/*
 * Covers PermissionActivity's two setting buttons, MainActivity's reward button and its restore,
 * and the offline and no-fill paths of the reward and of the start dialog. It also covers starting
 * the mobile ads SDK and PersonalizedAdManager's request extras. Permission and network state are
 * set through Robolectric shadows before the action they affect. Ad outcomes are checked after
 * idle(), except in the cancel test, which clicks cancel before idling.
 */
package com.ixvalio.overlaydigitalclock;

import static com.ixvalio.overlaydigitalclock.TestHost.idle;
import static com.ixvalio.overlaydigitalclock.TestHost.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.StandInAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The permission screen, the reward, consent and ad requests (jobs 2, 13 and 16). */
@RunWith(RobolectricTestRunner.class)
public class PermissionAndAdsTest {

    @Test
    public void permissionScreenLeadsToTheOverlaySettingAndClosesOnceGranted() {
        // With overlay drawing off and notifications on, only the overlay button is active. The
        // notification button is dimmed to alpha 0.4 and its OK mark is shown.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity screen = controller.get();
        Button layer = screen.findViewById(R.id.button_layer);
        Button notification = screen.findViewById(R.id.button_notification);
        assertTrue(layer.isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.text_ok_layer).getVisibility());
        assertFalse("notifications are on", notification.isEnabled());
        assertEquals(0.4f, notification.getAlpha(), 0.001);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_ok_notification).getVisibility());

        // The overlay button opens the system overlay permission screen for this package, given as
        // a package: data URI.
        layer.performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.ixvalio.overlaydigitalclock", settings.getDataString());

        // Each resume rechecks the permission: while it is still denied the screen stays open, and
        // once it is granted the screen closes.
        controller.pause().resume();
        assertFalse(screen.isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void permissionScreenLeadsToTheNotificationSetting() {
        ShadowSettings.setCanDrawOverlays(true);
        // With overlays allowed but notifications off, the overlay button is disabled. The
        // notification button opens the app notification settings with the package name as an
        // extra.
        shadowOf(TestHost.app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertFalse(screen.findViewById(R.id.button_layer).isEnabled());
        screen.findViewById(R.id.button_notification).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("com.ixvalio.overlaydigitalclock", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    private static MainActivity openMain() {
        TestHost.grantPermissions();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the color of MainActivity's root background; 0 means fully transparent.
     */
    private static int background(MainActivity main) {
        return ((ColorDrawable) main.findViewById(R.id.screen).getBackground()).getColor();
    }

    @Test
    public void rewardTurnsTheMainScreenSeeThroughUntilRestored() {
        MainActivity main = openMain();
        // Pressing reward shows the loading view and disables the button until the load resolves.
        main.findViewById(R.id.button_reward).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_layout).getVisibility());
        assertFalse(main.findViewById(R.id.button_reward).isEnabled());
        idle();

        // After the reward, "is_rewarded" is stored and the background becomes transparent. A
        // newly opened MainActivity reads the flag and starts transparent too.
        assertTrue(pref().getBoolean("is_rewarded", false));
        assertEquals(0, background(main));
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_reward).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_reward_restore).getVisibility());
        assertEquals("a restart keeps the look", 0, background(openMain()));

        // Restore asks for confirmation. Its positive button clears the flag, restores
        // R.color.main_background and shows the reward button again.
        main.findViewById(R.id.button_reward_restore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(pref().getBoolean("is_rewarded", true));
        assertEquals(main.getColor(R.color.main_background), background(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_reward).getVisibility());
    }

    @Test
    public void offlineRewardShowsTheErrorAndLoadsNothing() {
        MainActivity main = openMain();
        // With no active network, the reward shows the error toast without loading anything, so
        // the flag stays unset.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        main.findViewById(R.id.button_reward).performClick();
        idle();
        assertEquals(main.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());
        assertFalse(pref().getBoolean("is_rewarded", false));
    }

    @Test
    public void cancelWhileLoadingHidesTheLoadingViewAndShowsNoAd() {
        MainActivity main = openMain();
        main.findViewById(R.id.button_reward).performClick();
        // Cancelling before the looper runs hides the loading view and re-enables the button, and
        // no reward is granted when the looper runs afterwards.
        main.findViewById(R.id.button_cancel).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());
        assertTrue(main.findViewById(R.id.button_reward).isEnabled());
        idle();
        assertFalse(pref().getBoolean("is_rewarded", false));
    }

    @Test
    public void noFillTellsAdsArePreparingAndGivesTheButtonBackAfterThreeSeconds() {
        MainActivity main = openMain();
        // A no-fill failure keeps the button disabled and the loading view visible for three
        // seconds. It then shows the preparing-ads toast and restores both.
        StandInAds.failNextLoadWithNoFill();
        main.findViewById(R.id.button_reward).performClick();
        idle();
        assertFalse(main.findViewById(R.id.button_reward).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_layout).getVisibility());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(main.getString(R.string.toast_preparingads), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());
        assertTrue(main.findViewById(R.id.button_reward).isEnabled());
    }

    @Test
    public void offlineAdDialogStartsTheClockWithItsOwnButton() {
        MainActivity main = openMain();
        shadowOf(main.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        // Offline, the start dialog hides its ad area, and its positive button still starts the
        // clock.
        main.findViewById(R.id.button1).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(View.GONE, dialog.requireDialog().findViewById(R.id.ad_layout).getVisibility());
        ((android.app.AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", pref().getString("appstart", "0"));
    }

    @Test
    public void consentLetsTheMainScreenStartTheAdsSdk() {
        // Clearing the SDK's static status means the later check depends on this MainActivity
        // start initializing the SDK after consent.
        ReflectionHelpers.setStaticField(MobileAds.class, "status", null);
        openMain();
        idle();
        assertNotNull(MobileAds.getInitializationStatus());
    }

    @Test
    public void adRequestIsPersonalisedUntilTheUserSaysNo() {
        // With nothing saved, the request carries no extras for the adapter. Saving
        // non-personalized adds "npa" set to "1", and saving personalized removes the extras
        // again.
        PersonalizedAdManager manager = new PersonalizedAdManager(TestHost.app());
        assertNull(manager.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        manager.saveNonPersonalized();
        assertEquals("1", manager.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        manager.savePersonalized();
        assertNull(manager.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
