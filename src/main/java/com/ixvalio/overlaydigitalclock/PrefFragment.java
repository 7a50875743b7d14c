/*
 * Hosts the settings screen built from R.xml.pref. Its click handlers open other screens or a
 * share sheet, and list preferences keep a summary that shows their chosen entry. The change
 * listener is registered in onResume and removed in onPause, so summaries update only while the
 * fragment is in the foreground. Clicking the CPU temperature switch probes a list of system files
 * and stores the first command that yields output under pref_temp_path in the default preferences.
 */
package com.ixvalio.overlaydigitalclock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Objects;

public class PrefFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * ARG_PREFERENCE_ROOT makes onCreatePreferences receive "preference_root" as rootKey, so the
     * XML must hold a screen with that key.
     */
    public static PrefFragment newInstance() {
        PrefFragment fragment = new PrefFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PREFERENCE_ROOT, "preference_root");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref, rootKey);

        // requireNonNull fails at creation if a key is missing from the XML. Each handler returns
        // false, so the preference's own click handling still runs.
        Objects.requireNonNull((PreferenceScreen) findPreference("prefkey_designedit")).setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), ClockDesignActivity.class);
            startActivity(intent);
            return false;
        });

        Objects.requireNonNull((PreferenceScreen) findPreference("prefkey_description")).setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), DescriptionActivity.class);
            startActivity(intent);
            return false;
        });

        Objects.requireNonNull((PreferenceScreen) findPreference("prefkey_about")).setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), InfoActivity.class);
            startActivity(intent);
            return false;
        });

        // A plain-text send intent, so the system offers apps that accept shared text.
        Objects.requireNonNull((PreferenceScreen) findPreference("prefkey_share")).setOnPreferenceClickListener(preference -> {
            String text = getString(R.string.share_text);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            startActivity(intent);
            return false;
        });

        Objects.requireNonNull((SwitchPreferenceCompat) findPreference("checkbox_key_cputemp"))
                .setOnPreferenceClickListener(preference -> {
                    // Runs on every click of the switch, whether it is being turned on or off.
                    checkTempFile();    //CPU温度のファイル場所を探す
                    return false;
                });

    }

    /**
     * Called for each changed key. Keys that are not list preferences on this screen fail the
     * instanceof check and are ignored. A null entry, when the stored value matches no option,
     * gives an empty summary.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference preference = getPreferenceScreen().findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            CharSequence entry = listPreference.getEntry();
            listPreference.setSummary(entry == null ? "" : entry);
        }
    }

    //メニュー画面表示の処理
    @Override
    public void onResume() {
        super.onResume();

        // Refreshes these two summaries on every resume, because changes made while paused do not
        // reach the listener.
        ListPreference pref_key_guidestylep = getPreferenceScreen().findPreference("pref_key_guidestylep");
        ListPreference pref_key_timer = getPreferenceScreen().findPreference("list_key_timer");
        CharSequence guideStyle = Objects.requireNonNull(pref_key_guidestylep).getEntry();
        CharSequence timer = Objects.requireNonNull(pref_key_timer).getEntry();
        pref_key_guidestylep.setSummary(guideStyle == null ? "" : guideStyle);
        pref_key_timer.setSummary(timer == null ? "" : timer);
        Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
    }

    //メニュー画面終了の処理
    @Override
    public void onPause() {
        super.onPause();
        Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
    }


    //CPU温度のパスを探す処理
    public void checkTempFile() {
        // Candidates are tried in order. The whole command string, not just the file path, is what
        // gets stored.
        String[] CMDS = new String[]{"cat sys/class/thermal/thermal_zone0/temp",
                "cat sys/class/thermal/thermal_zone1/temp",
                "cat sys/class/thermal/thermal_zone9/temp",
                "cat sys/class/thermal/thermal_zone10/temp",
                "cat sys/class/thermal/thermal_zone11/temp",
                "cat sys/class/hwmon/hwmon0/device/temp1_input",
                "cat sys/class/hwmon/hwmon1/device/temp1_input",
                "cat sys/class/i2c-adapter/i2c-4/4-004c/temperature",
                "cat sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
                "cat sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp",
                "cat sys/devices/system/cpu/cpufreq/cput_attributes/cur_temp",
                "cat sys/devices/virtual/thermal/thermal_zone0/temp",
                "cat sys/devices/virtual/thermal/thermal_zone1/temp",
                "cat sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature",
                "cat sys/devices/platform/omap/omap_temp_sensor.0/temperature",
                "cat sys/devices/platform/tegra_tmon/temp1_input",
                "cat sys/devices/platform/s5p-tmu/temperature",
                "cat sys/devices/platform/s5p-tmu/curr_temp",
                "cat sys/kernel/debug/tegra_thermal/temp_tj"};

        // If no candidate yields a line, pref_temp_path keeps whatever value it had before.
        for (String cmd : CMDS) {
            // Any exception, such as a failing exec, is ignored and the loop moves on to the next
            // command.
            try {
                // Runtime.exec splits the string on whitespace, so cat runs directly with the path
                // as its argument and no shell is involved.
                Process process = Runtime.getRuntime().exec(cmd);
                // The process is waited on before its output is read, and only the first line of
                // that output is used.
                process.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = reader.readLine();
                process.destroy();
                // When a file is missing or unreadable, cat writes only to stderr, so readLine
                // returns null and the next command is tried. The first command that yields a line
                // is saved and ends the loop.
                if (line != null) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(requireActivity());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("pref_temp_path", cmd);
                    editor.apply();
                    break;
                }
            } catch (Exception e) {
                //do nothing
            }
        }

    }

}
