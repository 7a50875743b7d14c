/*
 * Checks the launch path. RoutingActivity forwards to MainActivity and finishes. MainActivity
 * opens PermissionActivity while overlay drawing is not allowed, and opens nothing once it is
 * allowed.
 */
package com.ixvalio.overlaydigitalclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherLeadsToMainScreenAndAsksForMissingPermission() {
        ActivityController<RoutingActivity> routing = Robolectric.buildActivity(RoutingActivity.class).setup();
        Intent next = shadowOf(routing.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(routing.get().isFinishing());

        ShadowSettings.setCanDrawOverlays(false);
        // Reuses the intent that RoutingActivity sent, so MainActivity starts the same way the
        // launcher route starts it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenOpensNoPermissionScreenOnceBothAreGranted() {
        // Overlay drawing is allowed and nothing disables notifications here, so MainActivity
        // starts no other activity.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
