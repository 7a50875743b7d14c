/*
 * Drives the save and load dialogs of MainActivity with Robolectric and checks what they read from
 * and write to the "pref" and settings stores. openSlots taps a button, idles the looper and takes
 * the latest alert dialog's list. names reads the slot titles from that list's adapter. rename
 * goes through the long-press name dialog and then reads the list that reopens. setUp drops the
 * first service started during launch, so each test's nextStartedService reports only what its own
 * taps started.
 */
package com.ixvalio.overlaydigitalclock;

import static com.ixvalio.overlaydigitalclock.TestHost.grantPermissions;
import static com.ixvalio.overlaydigitalclock.TestHost.idle;
import static com.ixvalio.overlaydigitalclock.TestHost.nextStartedService;
import static com.ixvalio.overlaydigitalclock.TestHost.pref;
import static com.ixvalio.overlaydigitalclock.TestHost.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Saving, loading and renaming position slots (jobs 8 to 10). */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        grantPermissions();
        pref().edit().putString("appstart", "1").apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards the launch's service so the first check in a test sees a service started by
        // that test.
        nextStartedService();
    }

    /** Opens the save (button4) or load (button5) dialog and returns its list of slots. */
    private ListView openSlots(int button) {
        activity.findViewById(button).performClick();
        idle();
        return slots();
    }

    private static ListView slots() {
        // The dialog's content view is the slot list itself; the cast fails if the latest dialog
        // is a different one, such as the name dialog.
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a SaveLoadListItem, and only its title is collected, so tests
            // compare the visible names in order.
            names.add(((SaveLoadListItem) list.getAdapter().getItem(i)).getTitle());
        }
        return names;
    }

    @Test
    public void saveStoresPositionAndLookInTheTappedSlot() {
        // Position lives in "pref" and the look lives in the settings store; a save copies both
        // into keys that carry the slot's prefix.
        pref().edit().putString("xpos", "111").putString("ypos", "222").apply();
        settings().edit().putString("list_key_color", "3").putString("list_key_fontsize", "22")
                .putBoolean("checkbox_key_seconds", true).apply();
        ListView list = openSlots(R.id.button4);
        assertEquals(LayerService2.class.getName(), nextStartedService());
        assertEquals("two slots without the upgrade", List.of("Slot 1", "Slot 2"), names(list));

        // Position 1 is the second row, "Slot 2", whose keys start with save1_, so slots are
        // numbered from 0 in the store.
        list.performItemClick(null, 1, 1);
        idle();

        assertEquals("111", pref().getString("save1_xpos", ""));
        assertEquals("222", pref().getString("save1_ypos", ""));
        assertEquals("3", pref().getString("save1_color", ""));
        assertEquals("22", pref().getString("save1_fontsize", ""));
        assertEquals(true, pref().getBoolean("save1_seconds", false));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("the moving overlay comes back", LayerService.class.getName(), nextStartedService());
    }

    @Test
    public void loadWritesTheSlotBackAndAnEmptySlotGivesTheDefaults() {
        // Slot keys drop the settings' list_key_ and checkbox_key_ prefixes: save1_backcolor goes
        // back to list_key_backcolor.
        pref().edit().putString("save1_xpos", "70").putString("save1_ypos", "80")
                .putString("save1_backcolor", "5").putBoolean("save1_battery", false).apply();
        // No idle follows the tap, so the load must write both stores within the click for these
        // asserts to pass.
        openSlots(R.id.button5).performItemClick(null, 1, 1);
        assertEquals("70", pref().getString("xpos", ""));
        assertEquals("80", pref().getString("ypos", ""));
        assertEquals("5", settings().getString("list_key_backcolor", ""));
        assertFalse(settings().getBoolean("checkbox_key_battery", true));

        // Slot 0 has no saved keys, so every value falls back to its default: 30 for both
        // coordinates, background 1, font size 14 and battery on.
        openSlots(R.id.button5).performItemClick(null, 0, 0);
        assertEquals("30", pref().getString("xpos", ""));
        assertEquals("30", pref().getString("ypos", ""));
        assertEquals("1", settings().getString("list_key_backcolor", ""));
        assertEquals("14", settings().getString("list_key_fontsize", ""));
        assertEquals(true, settings().getBoolean("checkbox_key_battery", false));
    }

    /** Long-presses a slot, types the name and taps OK; returns the names of the reopened dialog. */
    private List<String> rename(int button, int position, String name) {
        ListView list = openSlots(button);
        // The long press is sent through the list to open the name dialog; with only two rows, the
        // child index is the slot position.
        list.showContextMenuForChild(list.getChildAt(position));
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The text field has no id to look up, so the dialog's view tree is searched for the first
        // EditText.
        findEditText(nameDialog.getWindow().getDecorView()).setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // slots() reads the latest dialog again, which after OK is the reopened slot list, not the
        // list opened above.
        return names(slots());
    }

    /**
     * Depth-first search that returns the first EditText it finds, or null when the tree holds
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void longPressRenamesTheSlotAndReopensTheSameDialog() {
        // The second rename is done from the load dialog, yet it still lists "Home screen": both
        // dialogs show the same stored names, and dialogType records which dialog to reopen.
        assertEquals(List.of("Home screen", "Slot 2"), rename(R.id.button4, 0, "Home screen"));
        assertEquals("save", pref().getString("dialogType", ""));
        assertEquals(List.of("Home screen", "Games"), rename(R.id.button5, 1, "Games"));
        assertEquals("load", pref().getString("dialogType", ""));
    }

    @Test
    public void emptyNameIsIgnored() {
        assertEquals(List.of("Slot 1", "Slot 2"), rename(R.id.button4, 0, ""));
    }

    @Test
    public void slotsStayTappableAfterBackingOutOfRename() {
        ListView list = openSlots(R.id.button4);
        list.showContextMenuForChild(list.getChildAt(0));
        // Cancelling the name dialog must leave the first list still answering taps.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        list.performItemClick(null, 1, 1);
        // This test sets no xpos, and the expected "30" is the same value an empty slot loads as
        // its default.
        assertEquals("30", pref().getString("save1_xpos", ""));
    }
}
