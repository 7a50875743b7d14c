/*
 * launch builds each activity. Robolectric never launches a started activity, so the loop reads
 * each started intent from Robolectric's record and passes it back to launch until a MainActivity
 * is returned. The window is drawn only after the main looper idles, so posted UI work has run
 * first.
 */
package com.ixvalio.overlaydigitalclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does, with Robolectric as the device: the manifest's
 * providers, then RoutingActivity and whatever it starts, up to the main screen. Writes
 * target/main-screen.png and prints the screen's visible texts. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // This must come first: it runs the androidx.startup initializers, WorkManager among them,
        // before any activity needs them.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ixvalio.overlaydigitalclock.androidx-startup");
        // The user has granted drawing over other apps; notifications are on.
        ShadowSettings.setCanDrawOverlays(true);

        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The package's launcher intent is passed to RoutingActivity, so it starts with the same
        // action and categories it gets on a device.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Activity activity = launch(RoutingActivity.class, intent);
        // An activity that finished in onCreate still counts here: the intent it started is taken
        // from it the same way.
        while (!(activity instanceof MainActivity)) {
            intent = shadowOf(activity).getNextStartedActivity();
            activity = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        }
        shadowOf(activity.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size; at xhdpi, 2 px per dp, the 360 dp wide screen is
        // 720 px wide. NATIVE graphics mode makes the drawing real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the target folder must already
        // exist or FileOutputStream throws.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to " + png.getAbsolutePath());
        printTexts(screen);
    }

    /** As the system does: an activity that finishes in onCreate is destroyed, never shown. */
    private static Activity launch(Class<? extends Activity> activityClass, Intent intent) {
        // create runs only onCreate, so an activity that finishes there is caught before it is
        // started or shown.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            // visible attaches the window, which gives the decor view a size to draw at.
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
