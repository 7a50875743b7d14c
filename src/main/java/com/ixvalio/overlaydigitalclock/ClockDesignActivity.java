/*
 * Previews and edits the overlay clock's appearance: font size, text and background color, their
 * transparency, padding, corner rounding and a notch shape that rounds only chosen corners. Each
 * value is loaded from the default SharedPreferences in setStartState and changed by the seek bar,
 * the plus/minus buttons or a choice dialog. It then goes to a set* method that refreshes the
 * matching button label and ends in commonProcessing. commonProcessing rebuilds the preview's
 * background drawable, padding and alpha from the shared fields and writes every value back at
 * once, so changes persist as soon as they are made. setFontSize has to run before the others
 * because it derives the corner radii and extra side padding they rely on.
 */
package com.ixvalio.overlaydigitalclock;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;

public class ClockDesignActivity extends AppCompatActivity
{
    private LinearLayout layout_clock;
    private TextView text_clock, text_battery, text_fontSize;
    private Button button_watchColor, button_watchBackColor, button_watchBackAlpha, button_watchBackCorner,
            button_textPadding, button_watchBackNotch, button_textAlpha;
    /**
     * Fields ending in _num hold list positions, used as the checked row in each dialog and to
     * pick the button label; fontColor_num, watchBackColor and notch_num also index the color and
     * corner tables. watchBackAlpha, textAlpha, textPadding and watchBackCorner hold the raw
     * values that saveSettings writes, while corner1 to corner3 and paddingAdjust are recomputed
     * from fontSize.
     */
    private int fontSize, fontColor_num, watchBackColor, watchBackAlpha, watchBackCorner, alpha_num, corner_num, textPadding,
            padding_num, paddingAdjust, corner1, corner2, corner3, notch_num, textAlpha, textAlpha_num;
    private SeekBar seekBar;
    /**
     * Equals textAlpha divided by 100, in the 0 to 1 range View.setAlpha takes; commonProcessing
     * reads only this field, so it has to be refreshed whenever textAlpha changes.
     */
    private float textAlphaFloat;
  /**
   * Red, green and blue components per background choice, indexed by watchBackColor and combined
   * with watchBackAlpha in commonProcessing; the rows must cover every entry the background dialog
   * offers.
   */
  private final int[][] RGB_Color = {
    /*0*/  {0, 0, 0,},
    /*1*/  {255, 255, 255},
    /*2*/  {191, 191, 191},
    /*3*/  {52, 152, 219},
    /*4*/  {46, 204, 113},
    /*5*/  {241, 196, 15},
    /*6*/  {231, 76, 60},
    /*7*/  {142, 68, 173}};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clockdesign);

        if (getSupportActionBar() != null) {
            // The up arrow enabled here is handled in onOptionsItemSelected, which closes the
            // screen.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        layout_clock = findViewById(R.id.layout_clock);

        text_clock = findViewById(R.id.textView_clock);
        text_battery = findViewById(R.id.textView_battery);
        text_fontSize = findViewById(R.id.textView_fontsize);

        seekBar = findViewById(R.id.SeekBar);

        button_watchColor = findViewById(R.id.button_watchColor);
        button_watchBackColor = findViewById(R.id.button_watchBackColor);
        button_watchBackAlpha = findViewById(R.id.button_watchBackAlpha);

        button_textPadding = findViewById(R.id.button_textPadding);
        button_watchBackCorner = findViewById(R.id.button_watchBackCorner);
        button_watchBackNotch = findViewById(R.id.button_watchBackNotch);

        button_textAlpha = findViewById(R.id.button_textAlpha);

        // Runs before the seek bar listener is attached, so the setProgress call inside
        // setFontSize during loading does not come back through onProgressChanged.
        setStartState();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 stands for 6 sp, the same offset setFontSize subtracts when it moves
                // the bar; when setFontSize then sets the bar to the value it already has, the bar
                // does not notify again, which ends the round trip.
                fontSize = seekBar.getProgress() + 6;
                setFontSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.button_fontsize_minus).setOnClickListener(v -> button_fontsize_minus());
        findViewById(R.id.button_fontsize_plus).setOnClickListener(v -> button_fontsize_plus());
        button_watchColor.setOnClickListener(v -> button_watchColor());
        button_watchBackColor.setOnClickListener(v -> button_watchBackColor());
        button_watchBackAlpha.setOnClickListener(v -> button_watchBackAlpha());
        button_textPadding.setOnClickListener(v -> button_textPadding());
        button_watchBackCorner.setOnClickListener(v -> button_watchBackCorner());
        button_watchBackNotch.setOnClickListener(v -> button_watchBackNotch());
        button_textAlpha.setOnClickListener(v -> button_textAlpha());
        findViewById(R.id.button_reset).setOnClickListener(v -> button_reset());
    }

    /**
     * Reads every stored value, turns the raw ones into dialog positions, builds sample preview
     * text from the display checkboxes and then applies each setter; button_reset also reloads
     * through here after saving defaults. The fallback defaults below are the same values
     * button_reset writes.
     */
    public void setStartState() {
        final SharedPreferences pref_data = PreferenceManager.getDefaultSharedPreferences(this);
        // List preferences keep numbers as strings, hence the parsing; a stored value that is not
        // a number makes parseInt throw.
        fontSize = Integer.parseInt(pref_data.getString("list_key_fontsize", "14"));
        // Stored colors count from 1 and arrays from 0: a stored 1 becomes index 0, and
        // saveSettings adds the 1 back.
        fontColor_num = Integer.parseInt(pref_data.getString("list_key_color", "1")) - 1;
        textAlpha = Integer.parseInt(pref_data.getString("list_key_textalpha", "100"));
        textAlphaFloat = textAlpha / 100.0f;
        // Maps the stored percentage to its dialog position in reverse order, for example 100 to 0
        // and 10 to 4; a value not listed leaves textAlpha_num as it was.
        switch(textAlpha) {
            case 10:
                textAlpha_num = 4;
                break;
            case 25:
                textAlpha_num = 3;
                break;
            case 50:
                textAlpha_num = 2;
                break;
            case 75:
                textAlpha_num = 1;
                break;
            case 100:
                textAlpha_num = 0;
                break;

        }
        watchBackColor = Integer.parseInt(pref_data.getString("list_key_backcolor", "1")) - 1;
        watchBackAlpha = Integer.parseInt(pref_data.getString("list_key_backalpha", "128"));
        // Same reverse mapping for the background alpha byte that Color.argb takes: 255 to 0, 128
        // to 2, and 0, fully transparent, to 4.
        switch(watchBackAlpha) {
            case 0:
                alpha_num = 4;
                break;
            case 64:
                alpha_num = 3;
                break;
            case 128:
                alpha_num = 2;
                break;
            case 192:
                alpha_num = 1;
                break;
            case 255:
                alpha_num = 0;
                break;

        }
        // This stored radius is replaced in setFontSize by the radius corner_num picks at the
        // current font size, so corner_num is what decides the shape.
        watchBackCorner = Integer.parseInt(pref_data.getString("list_key_corner", "42"));
        corner_num = Integer.parseInt(pref_data.getString("list_key_corner2", "3"));
        textPadding = Integer.parseInt(pref_data.getString("list_key_padding", "6"));
        // Padding values 0, 6 and 10 map to positions 0, 1 and 2; other values leave padding_num
        // as it was.
        switch(textPadding) {
            case 0:
                padding_num = 0;
                break;
            case 6:
                padding_num = 1;
                break;
            case 10:
                padding_num = 2;
                break;

        }
        notch_num = Integer.parseInt(pref_data.getString("list_key_notch", "0"));
        // These display flags only shape the sample text and the battery view here; saveSettings
        // does not write them.
        boolean battery = pref_data.getBoolean("checkbox_key_battery", true);
        boolean format = pref_data.getBoolean("checkbox_key_format", true);
        boolean seconds = pref_data.getBoolean("checkbox_key_seconds", false);
        boolean date = pref_data.getBoolean("checkbox_key_date", false);
        boolean cpu = pref_data.getBoolean("checkbox_key_cputemp", false);
        boolean tempf = pref_data.getBoolean("checkbox_key_tempf", false);

        // The preview shows fixed sample readings, not live ones; the temperature unit sign
        // follows tempf.
        String cpuin = cpu ? (tempf ? "76\u2109 " : "24\u2103 ") : "";
        String ampmin = format ? "" : " AM";
        String sec = seconds ? ":56 " : "";

        String updatedDate = "";
        if (date) {
            // Formats one fixed sample moment in the device's numeric date style; the two replace
            // calls strip the year with its slash whether the format puts it last or first,
            // leaving month and day.
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            cal.set(2018, 11, 31, 12, 0, 0);
            updatedDate = (DateUtils.formatDateTime( this, cal.getTime().getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE ) + " ")
                    .replace("/2018", "").replace("2018/", "");
        }
       // With cpu and seconds on and date, tempf and format off, this gives "24℃ 12:34:56  AM".
       String textout = cpuin + updatedDate + "12:34" + sec + ampmin;

        if (battery) {
            text_battery.setVisibility(View.VISIBLE);
        } else {
            text_battery.setVisibility(View.GONE);
        }
        text_clock.setText(textout);

        // setFontSize goes first because it fills corner1 to corner3, watchBackCorner and
        // paddingAdjust, which every later commonProcessing call uses; since each setter ends in
        // commonProcessing, loading also writes all values back to preferences eight times.
        setFontSize();
        setFontColor();
        setTextAlpha();
        setBackColor();
        setBackAlpha();
        setBackCorner();
        setTextPadding();
        setNotch();
    }

    /**
     * Keeps fontSize between 6 and 60 sp; at a limit the click does nothing.
     */
    public void button_fontsize_minus() {
        if (fontSize > 6) {
            --fontSize;
            setFontSize();
        }
    }

    public void button_fontsize_plus() {
        if (fontSize < 60) {
            ++fontSize;
            setFontSize();
        }
    }

    /**
     * Shows the text colors as a list with an icon per row; the clicked position is stored as
     * fontColor_num as is, so the row order must match both R.array.list_entries_color and the
     * color array in setFontColor.
     */
    public void button_watchColor() {
            // カスタムAdapter生成
            Resources resource = getResources();
            String[] list_entries_fontcolor = resource.getStringArray(R.array.list_entries_color);
            // Reads eight labels, so the string array must hold at least eight entries.
            final Item[] items = {new Item(list_entries_fontcolor[0], R.drawable.dialog_icon_white),
                    new Item(list_entries_fontcolor[1], R.drawable.dialog_icon_black),
                    new Item(list_entries_fontcolor[2], R.drawable.dialog_icon_gray),
                    new Item(list_entries_fontcolor[3], R.drawable.dialog_icon_blue),
                    new Item(list_entries_fontcolor[4], R.drawable.dialog_icon_yellow),
                    new Item(list_entries_fontcolor[5], R.drawable.dialog_icon_red),
                    new Item(list_entries_fontcolor[6], R.drawable.dialog_icon_orange),
                    new Item(list_entries_fontcolor[7], R.drawable.dialog_icon_green)};

            // The adapter subclass only adds each row's icon; the label text comes from
            // Item.toString.
            ArrayAdapter<Item> adapter =
                    new ArrayAdapter<Item>(
                            this,
                            android.R.layout.simple_list_item_1,
                            android.R.id.text1,
                            items) {
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView textView = view.findViewById(android.R.id.text1);

                            //put the image on the text view
                            textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

                            //add margin between image and text (support various screen densities)
                            float scale = getResources().getDisplayMetrics().density;
                            // Converts 10 dp to pixels, rounding to nearest: at density 2.625 that
                            // is 26.25 + 0.5 = 26.75, cast to 26.
                            int dpAsPixels = (int) (10 * scale + 0.5f);
                            textView.setCompoundDrawablePadding(dpAsPixels);

                            return view;
                        }
                    };
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.list_title_color))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setAdapter(adapter, (dialog, item) -> {
                        // item is the clicked row's position; a list dialog closes on click, and
                        // setFontColor repaints and saves.
                        fontColor_num = item;
                        setFontColor();
                    })
                    .create()
                    .show();
    }

    /**
     * Same icon list dialog as button_watchColor, for the background; the clicked position indexes
     * RGB_Color in commonProcessing and R.array.list_entries_backcolor for the label.
     */
    public void button_watchBackColor() {
            // カスタムAdapter生成
            Resources resource = getResources();
            String[] resources_entries_backcolor = resource.getStringArray(R.array.list_entries_backcolor);
            final Item[] items = {new Item(resources_entries_backcolor[0], R.drawable.dialog_icon_black),
                    new Item(resources_entries_backcolor[1], R.drawable.dialog_icon_white),
                    new Item(resources_entries_backcolor[2], R.drawable.dialog_icon_gray),
                    new Item(resources_entries_backcolor[3], R.drawable.dialog_icon_blue),
                    new Item(resources_entries_backcolor[4], R.drawable.dialog_icon_green),
                    new Item(resources_entries_backcolor[5], R.drawable.dialog_icon_yellow),
                    new Item(resources_entries_backcolor[6], R.drawable.dialog_icon_red),
                    new Item(resources_entries_backcolor[7], R.drawable.dialog_icon_purple)};

            ArrayAdapter<Item> adapter =
                    new ArrayAdapter<Item>(
                            this,
                            android.R.layout.simple_list_item_1,
                            android.R.id.text1,
                            items) {
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView textView = view.findViewById(android.R.id.text1);

                            //put the image on the text view
                            textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

                            //add margin between image and text (support various screen densities)
                            float scale = getResources().getDisplayMetrics().density;
                            int dpAsPixels = (int) (10 * scale + 0.5f);
                            textView.setCompoundDrawablePadding(dpAsPixels);

                            return view;
                        }
                    };
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.list_title_backcolor))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setAdapter(adapter, (dialog, item) -> {
                        watchBackColor = item;
                        setBackColor();
                    })
                    .create()
                    .show();
    }

    /**
     * List row for the color dialogs: toString gives the label ArrayAdapter puts into text1, and
     * icon is a drawable resource id drawn to its left.
     */
    public static class Item {
        public final String text;
        public final int icon;
        Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Single-choice dialog for corner rounding, opened with the current corner_num checked.
     */
    public void button_watchBackCorner() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.list_title_corner));

        Resources resource = getResources();
        String[] resources_entries_corner = resource.getStringArray(R.array.list_entries_corner);

        // Radii as computed by the last setFontSize call; position 0 gives square corners.
        int[] cornerSizeList = {0, corner1, corner2, corner3};

        ad.setSingleChoiceItems(resources_entries_corner, corner_num, (dialog, item) -> {
            watchBackCorner = cornerSizeList[item];
            corner_num = item;
            setBackCorner();
            // The largest corner takes extra side padding, which setTextPadding works out.
            setTextPadding();
            dialog.dismiss();
        });
        ad.setNegativeButton(getString(R.string.cancel), null);
        ad.create().show();
    }

    /**
     * Single-choice dialog for text transparency; labels and entry values are parallel arrays read
     * at the same position.
     */
    public void button_textAlpha() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.list_title_textalpha));

        Resources resource = getResources();
        String[] resources_entries_textalpha = resource.getStringArray(R.array.list_entries_textalpha);
        String[] resources_entryvalues_textalpha = resource.getStringArray(R.array.list_entryvalues_textalpha);

        ad.setSingleChoiceItems(resources_entries_textalpha, textAlpha_num, (dialog, item) -> { //0スタート
            textAlpha = Integer.parseInt(resources_entryvalues_textalpha[item]);
            textAlpha_num = item;
            // A value of 75, for example, gives 0.75, which commonProcessing applies to both text
            // views.
            textAlphaFloat = textAlpha / 100.0f;
            setTextAlpha();
            dialog.dismiss();
        });
        ad.setNegativeButton(getString(R.string.cancel), null);
        ad.create().show();
    }

    public void button_watchBackAlpha() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.list_title_backalpha));

        Resources resource = getResources();
        String[] resources_entries_backalpha = resource.getStringArray(R.array.list_entries_backalpha);
        String[] resources_entryvalues_backalpha = resource.getStringArray(R.array.list_entryvalues_backalpha);

        ad.setSingleChoiceItems(resources_entries_backalpha, alpha_num, (dialog, item) -> { //0スタート
            // The entry value is the alpha byte, 0 to 255, that commonProcessing passes to
            // Color.argb.
            watchBackAlpha = Integer.parseInt(resources_entryvalues_backalpha[item]);
            alpha_num = item;
            setBackAlpha();
            dialog.dismiss();
        });
        ad.setNegativeButton(getString(R.string.cancel), null);
        ad.create().show();
    }

    public void button_textPadding() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.list_title_padding));

        Resources resource = getResources();
        String[] resources_entries_padding = resource.getStringArray(R.array.list_entries_padding);
        String[] resources_entryvalues_padding = resource.getStringArray(R.array.list_entryvalues_padding);

        ad.setSingleChoiceItems(resources_entries_padding, padding_num, (dialog, item) -> { //0スタート
            // The entry value is a pixel count, as View.setPadding takes it, added on all four
            // sides in commonProcessing.
            textPadding = Integer.parseInt(resources_entryvalues_padding[item]);
            padding_num = item;
            setTextPadding();
            dialog.dismiss();
        });
        ad.setNegativeButton(getString(R.string.cancel), null);
        ad.create().show();
    }

    public void button_watchBackNotch() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.list_title_notch));

        Resources resource = getResources();
        String[] resources_entries_notch = resource.getStringArray(R.array.list_entries_notch);

        ad.setSingleChoiceItems(resources_entries_notch, notch_num, (dialog, item) -> {
            // The position picks a row of standardNotch and of cornerInset in commonProcessing.
            notch_num = item;
            setNotch();
            dialog.dismiss();
        });
        ad.setNegativeButton(getString(R.string.cancel), null);
        ad.create().show();
    }

    /**
     * Sets the stored values to their defaults, lets commonProcessing save them, then calls
     * setStartState so dialog positions, labels and textAlphaFloat are derived again from what was
     * saved. Display checkboxes are left as they are.
     */
    public void button_reset() {
        fontSize = 14;
        fontColor_num = 0;
        textAlpha = 100;
        watchBackColor = 0;
        watchBackAlpha = 128;
        watchBackCorner = 42;
        corner_num = 3;
        textPadding = 6;
        notch_num = 0;
        commonProcessing();
        setStartState();
    }

    /**
     * Writes all nine appearance values as strings, matching how setStartState parses them; apply
     * stores them in the background without blocking the caller.
     */
    public void saveSettings() {
        final SharedPreferences pref_data = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref_data.edit();
        editor.putString("list_key_fontsize", String.valueOf(fontSize));
        editor.putString("list_key_color", String.valueOf(fontColor_num + 1));
        editor.putString("list_key_backcolor", String.valueOf(watchBackColor + 1));
        editor.putString("list_key_textalpha", String.valueOf(textAlpha));
        editor.putString("list_key_backalpha", String.valueOf(watchBackAlpha));
        editor.putString("list_key_corner", String.valueOf(watchBackCorner));
        editor.putString("list_key_corner2", String.valueOf(corner_num));
        editor.putString("list_key_padding", String.valueOf(textPadding));
        editor.putString("list_key_notch", String.valueOf(notch_num));
        editor.apply();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the size to both text views, the size label and the seek bar, then rescales the
     * corner radii and side padding that depend on it.
     */
    public void setFontSize() {
        text_clock.setTextSize(fontSize);
        text_battery.setTextSize(fontSize);
        text_fontSize.setText(fontSize + " sp");
        seekBar.setProgress(fontSize - 6);

        // scale of rounded corner
        corner1 = (int) (fontSize * 0.85);
        corner2 = (int) (fontSize * 1.14);
        corner3 = fontSize * 3;
        // At 14 sp, corner1 to corner3 come out as 11, 15 and 42, the last matching the default
        // stored radius.
        int[] cornerSizeList = {0, corner1, corner2, corner3};
        // corner_num 0 keeps square corners and 3 picks the widest rounding.
        watchBackCorner = cornerSizeList[corner_num];

        //textview paddingの調整
        paddingAdjust = fontSize;
        // At 14 sp paddingAdjust is 14, or 18 when the widest rounding is chosen.
        if (corner_num == 3) {
            paddingAdjust = fontSize + 4;
        }

        commonProcessing();
    }

    public void setFontColor() {
        Resources resource = getResources();
        String[] resources_entries_fontcolor = resource.getStringArray(R.array.list_entries_color);

        // Order must match R.array.list_entries_color, since fontColor_num indexes both.
        int[] fontColor = {Color.WHITE, Color.BLACK, 0xff8a8a8a, 0xff33b5e5, Color.YELLOW, Color.RED, 0xffff6600, 0xff00d500};
        text_clock.setTextColor(fontColor[fontColor_num]);
        text_battery.setTextColor(fontColor[fontColor_num]);

        button_watchColor.setText(resources_entries_fontcolor[fontColor_num]);

        commonProcessing();
    }

    public void setTextAlpha() {
        Resources resource = getResources();
        String[] resources_entries_textalpha = resource.getStringArray(R.array.list_entries_textalpha);

        button_textAlpha.setText(resources_entries_textalpha[textAlpha_num]);

        commonProcessing();
    }

    public void setBackColor() {
        Resources resource = getResources();
        String[] resources_entries_backcolor = resource.getStringArray(R.array.list_entries_backcolor);

        button_watchBackColor.setText(resources_entries_backcolor[watchBackColor]);

        commonProcessing();
    }

    public void setBackAlpha() {
        Resources resource = getResources();
        String[] resources_entries_backalpha = resource.getStringArray(R.array.list_entries_backalpha);

        button_watchBackAlpha.setText(resources_entries_backalpha[alpha_num]);

        commonProcessing();
    }

    public void setBackCorner() {
        Resources resource = getResources();
        String[] resources_entries_corner = resource.getStringArray(R.array.list_entries_corner);

        button_watchBackCorner.setText(resources_entries_corner[corner_num]);

        commonProcessing();
    }

    /**
     * Recomputes paddingAdjust the same way setFontSize does, because corner_num may have changed
     * since that ran.
     */
    public void setTextPadding() {
        //textview paddingの調整
        paddingAdjust = fontSize;
        if (corner_num == 3) {
            paddingAdjust = fontSize + 4;
        }

        Resources resource = getResources();
        String[] resources_entries_padding = resource.getStringArray(R.array.list_entries_padding);

        button_textPadding.setText(resources_entries_padding[padding_num]);

        commonProcessing();
    }

    public void setNotch() {
        Resources resource = getResources();
        String[] resources_entries_notch = resource.getStringArray(R.array.list_entries_notch);

        button_watchBackNotch.setText(resources_entries_notch[notch_num]);

        commonProcessing();
    }

    /**
     * Rebuilds the whole preview from the current fields and saves them; every setter and
     * button_reset end here, so the fields must already agree with each other before the call.
     */
    public void commonProcessing() {
        // layout_clockのsetBackground
        // Both gradient stops have the same color, so the drawable is really a single solid fill.
        int watchBackColor_argb = Color.argb(watchBackAlpha, RGB_Color[watchBackColor][0], RGB_Color[watchBackColor][1], RGB_Color[watchBackColor][2]);
        int[] stdBackColor = { watchBackColor_argb, watchBackColor_argb };
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, stdBackColor);
        // Rows are indexed by notch_num; each holds eight radii as x, y pairs for top-left,
        // top-right, bottom-right and bottom-left, the order GradientDrawable.setCornerRadii
        // expects. Row 0 is all zero because notch 0 takes the setCornerRadius path instead.
        float[][] standardNotch = { {0, 0, 0, 0, 0, 0, 0, 0},
                /* bottom right and bottom left */
                {0, 0, 0, 0, watchBackCorner, watchBackCorner, watchBackCorner, watchBackCorner},
                /* top left and top right */
                {watchBackCorner, watchBackCorner, watchBackCorner, watchBackCorner, 0, 0, 0, 0},
                /* bottom right */
                { 0, 0, 0, 0, watchBackCorner, watchBackCorner, 0, 0 },
                /* bottom left */
                { 0, 0, 0, 0, 0, 0, watchBackCorner, watchBackCorner },
                /* top right */
                { 0, 0, watchBackCorner, watchBackCorner, 0, 0, 0, 0 },
                /* top left */
                { watchBackCorner, watchBackCorner, 0, 0, 0, 0, 0, 0 },
                /* top right and bottom right */
                { 0, 0, watchBackCorner, watchBackCorner, watchBackCorner, watchBackCorner, 0, 0 },
                /* top left and bottom left */
                { watchBackCorner, watchBackCorner, 0, 0, 0, 0, watchBackCorner, watchBackCorner }};

        // Extra side pixels per notch row; every shape other than 0 adds 10 on each side.
        int[][] cornerInset = { {0, 0},//{left, right}
                {10, 10}, {10, 10}, {10, 10}, {10, 10}, {10, 10}, {10, 10}, {10, 10}, {10, 10}};
        if(notch_num == 0) {
            gd.setCornerRadius(watchBackCorner);
        } else {
            gd.setCornerRadii(standardNotch[notch_num]);
        }
        layout_clock.setBackground(gd);


        // With defaults at 14 sp, 6 + 18 + 0 gives 24 px left and right and 6 top and bottom; any
        // notch shape raises the sides to 34.
        layout_clock.setPadding(textPadding + paddingAdjust + cornerInset[notch_num][0], textPadding,
                textPadding + paddingAdjust + cornerInset[notch_num][1], textPadding);

        text_clock.setAlpha(textAlphaFloat);
        text_battery.setAlpha(textAlphaFloat);

        // Saving on every change means there is no separate save step; leaving the screen keeps
        // what the preview last showed.
        saveSettings();
    }
}
