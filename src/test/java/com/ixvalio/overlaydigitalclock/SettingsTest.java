/*
 * Checks the settings screen and the screens it leads to by building each activity with
 * Robolectric and tapping its views. Robolectric only records a started activity and does not
 * launch it. So openSettings first asserts that button6 asked for MyPreferenceActivity, then
 * builds that activity itself to reach its PrefFragment. The other tests build their screens
 * directly. Taps that open dialogs are followed by idle so posted work runs. The policy tests call
 * the page's WebViewClient callbacks directly, passing Link requests.
 */
package com.ixvalio.overlaydigitalclock;

import static com.ixvalio.overlaydigitalclock.TestHost.idle;
import static com.ixvalio.overlaydigitalclock.TestHost.nextStartedActivity;
import static com.ixvalio.overlaydigitalclock.TestHost.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

/** Settings, clock design, description, about and privacy policy screens (jobs 11, 12, 14, 15). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private PrefFragment openSettings() {
        TestHost.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button6).performClick();
        assertEquals(MyPreferenceActivity.class.getName(), nextStartedActivity(main));
        MyPreferenceActivity settingsScreen = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        // The preferences fragment is placed in the activity's content view, so it is looked up by
        // android.R.id.content.
        return (PrefFragment) settingsScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsEntriesOpenTheirScreensAndShare() {
        PrefFragment fragment = openSettings();
        // Map.of iterates in no fixed order, which does no harm: each click's intent is taken off
        // the queue before the next click.
        Map<String, String> screens = Map.of("prefkey_designedit", ClockDesignActivity.class.getName(),
                "prefkey_description", DescriptionActivity.class.getName(),
                "prefkey_about", InfoActivity.class.getName());
        for (Map.Entry<String, String> entry : screens.entrySet()) {
            fragment.findPreference(entry.getKey()).performClick();
            assertEquals(entry.getValue(), nextStartedActivity(fragment.requireActivity()));
        }
        fragment.findPreference("prefkey_share").performClick();
        // The intent is read whole rather than through nextStartedActivity, so its action and text
        // can be checked; an ACTION_SEND action means it was not wrapped in a chooser.
        Intent share = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(fragment.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listSummariesShowTheEntryAndFollowAChange() {
        // Stored before the screen opens, so the first summary comes from the saved value: "1"
        // shows as the entry "1 hour".
        settings().edit().putString("list_key_timer", "1").apply();
        PrefFragment fragment = openSettings();
        ListPreference timer = fragment.findPreference("list_key_timer");
        assertEquals("1 hour", timer.getSummary().toString());
        // Nothing stores this key beforehand, so its summary comes from the list's default value.
        assertEquals("Kept on the screen", fragment.findPreference("pref_key_guidestylep").getSummary().toString());

        // setValue changes the summary at once, without reopening the screen.
        timer.setValue("3");
        assertEquals("3 hours", timer.getSummary().toString());
    }

    @Test
    public void cpuTemperatureSwitchStoresTheFirstCommandThatPrints() throws Exception {
        // The commands' paths are relative to the working directory, which is "/" on a device.
        File zone1 = new File("sys/class/thermal/thermal_zone1/temp");
        zone1.getParentFile().mkdirs();
        // Only zone 1's file is written, so commands for other zones print nothing and zone 1's
        // command is the first one that prints.
        Files.write(zone1.toPath(), "41000\n".getBytes());
        try {
            openSettings().findPreference("checkbox_key_cputemp").performClick();
            assertEquals("cat sys/class/thermal/thermal_zone1/temp", settings().getString("pref_temp_path", ""));
        } finally {
            // The file is removed first, then each parent up to "sys", whose parent is null;
            // File.delete fails on a directory that is not empty, so a directory that already held
            // other files stays.
            zone1.delete();
            for (File dir = zone1.getParentFile(); dir != null; dir = dir.getParentFile()) {
                dir.delete();
            }
        }
    }

    /** Taps a design button and picks one row of the dialog it opens. */
    private static void pick(ClockDesignActivity design, int button, int row) {
        design.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        // Idle lets the chosen row reach the settings and the preview before the caller asserts.
        idle();
    }

    @Test
    public void clockDesignChangesPreviewAndSettingsAtOnceAndResets() {
        settings().edit().putString("list_key_fontsize", "59").apply();
        ClockDesignActivity design = Robolectric.buildActivity(ClockDesignActivity.class).setup().get();
        TextView clock = design.findViewById(R.id.textView_clock);
        // Two taps from 59 end at 60, so the plus button stops at 60.
        design.findViewById(R.id.button_fontsize_plus).performClick();
        design.findViewById(R.id.button_fontsize_plus).performClick();
        assertEquals("60", settings().getString("list_key_fontsize", ""));
        // Robolectric's default screen is mdpi, where 1 sp is 1 px, so 60 sp reads back as 60 px.
        assertEquals(60f, clock.getTextSize(), 0.01);
        ((SeekBar) design.findViewById(R.id.SeekBar)).setProgress(0);
        design.findViewById(R.id.button_fontsize_minus).performClick();
        assertEquals("6", settings().getString("list_key_fontsize", ""));
        ((SeekBar) design.findViewById(R.id.SeekBar)).setProgress(14);
        assertEquals("20 sp", ((TextView) design.findViewById(R.id.textView_fontsize)).getText().toString());

        // Color rows store their position plus one: row 3 stores "4", and background row 7 below
        // stores "8".
        pick(design, R.id.button_watchColor, 3);
        assertEquals("4", settings().getString("list_key_color", ""));
        assertEquals(0xff33b5e5, clock.getCurrentTextColor());
        // Alpha is stored as a percent and applied as a fraction: "50" sets the preview's alpha to
        // 0.5.
        pick(design, R.id.button_textAlpha, 2);
        assertEquals("50", settings().getString("list_key_textalpha", ""));
        assertEquals(0.5f, clock.getAlpha(), 0.001);
        pick(design, R.id.button_watchBackColor, 7);
        assertEquals("8", settings().getString("list_key_backcolor", ""));
        pick(design, R.id.button_watchBackAlpha, 4);
        assertEquals("0", settings().getString("list_key_backalpha", ""));
        // Corner style row 1 stores "1" and also rewrites list_key_corner from the current font
        // size, 20 here, to "17".
        pick(design, R.id.button_watchBackCorner, 1);
        assertEquals("1", settings().getString("list_key_corner2", ""));
        assertEquals("corner follows the font size", "17", settings().getString("list_key_corner", ""));
        pick(design, R.id.button_textPadding, 2);
        assertEquals("10", settings().getString("list_key_padding", ""));
        // Notch rows store their own index, unlike the color lists, and the button's label changes
        // to the chosen entry.
        pick(design, R.id.button_watchBackNotch, 5);
        assertEquals("5", settings().getString("list_key_notch", ""));
        assertEquals("Top right rounded", ((TextView) design.findViewById(R.id.button_watchBackNotch)).getText().toString());

        // Reset writes the defaults back at once and repaints the preview: size 14, color 1,
        // corner 42, notch 0 and white text.
        design.findViewById(R.id.button_reset).performClick();
        assertEquals("14", settings().getString("list_key_fontsize", ""));
        assertEquals("1", settings().getString("list_key_color", ""));
        assertEquals("42", settings().getString("list_key_corner", ""));
        assertEquals("0", settings().getString("list_key_notch", ""));
        assertEquals(Color.WHITE, clock.getCurrentTextColor());
    }

    @Test
    public void descriptionShowsHowToUseAndGoesUp() {
        DescriptionActivity description = Robolectric.buildActivity(DescriptionActivity.class).setup().get();
        // The text is found by position: the content view, then its first child, a ScrollView,
        // then that view's first child.
        ScrollView page = (ScrollView) ((ViewGroup) description.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) page.getChildAt(0)).getText().toString().contains("Tap Start"));
        // The Up button, reported as android.R.id.home, is handled and finishes the activity.
        assertTrue(description.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(description.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndOpensThePrivacyPolicy() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.text_version)).getText().toString());
        info.findViewById(R.id.button_policy).performClick();
        assertEquals(PolicyPageActivity.class.getName(), nextStartedActivity(info));
    }

    private static WebView openPolicy() {
        PolicyPageActivity policy = Robolectric.buildActivity(PolicyPageActivity.class).setup().get();
        // Idle lets posted work run before the WebView's loaded URL is read.
        idle();
        return policy.findViewById(R.id.webview_main);
    }

    @Test
    public void policyPageFollowsTheLocale() {
        assertTrue(shadowOf(openPolicy()).getLastLoadedUrl().endsWith("/privacypolicy/index_en.html"));
        // The default locale is shared by the whole JVM; restoring it in finally keeps Japan from
        // leaking into later tests.
        Locale english = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            // Japanese gets index.html, the page without a language suffix.
            assertTrue(shadowOf(openPolicy()).getLastLoadedUrl().endsWith("/privacypolicy/index.html"));
        } finally {
            Locale.setDefault(english);
        }
    }

    @Test
    public void policyPageShowsItsErrorViewAndSendsLinksToACustomTab() {
        WebView webView = openPolicy();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View root = webView.getRootView();
        // The callbacks are called by hand in the order of a real load: start shows the spinner,
        // the error marks the page as failed, and finish then shows the error view and hides the
        // spinner.
        client.onPageStarted(webView, "page", null);
        assertEquals(View.VISIBLE, root.findViewById(R.id.loading_spinner).getVisibility());
        // Link reports a main-frame request, and the WebResourceError argument is null, so the
        // client must handle a null error.
        client.onReceivedError(webView, new Link(Uri.parse("page")), null);
        client.onPageFinished(webView, "page");
        assertEquals(View.VISIBLE, root.findViewById(R.id.webview_error_page).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.loading_spinner).getVisibility());

        Uri link = Uri.parse("https://example.org/terms");
        // A true return keeps the link out of the WebView; the test reads the intent from the
        // application and takes its non-empty extras as the sign of a Custom Tabs request.
        assertTrue(client.shouldOverrideUrlLoading(webView, new Link(link)));
        Intent tab = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(link, tab.getData());
        assertFalse(tab.getExtras().isEmpty());
    }

    /** A request of the page itself, such as a tapped link, as the WebView reports it. */
    private static final class Link implements WebResourceRequest {
        private final Uri url;

        Link(Uri url) {
            this.url = url;
        }

        /**
         * Fixed answers: a main-frame GET made by a gesture, not a redirect, with no headers.
         */
        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    }
}
