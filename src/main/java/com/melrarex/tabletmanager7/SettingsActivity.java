/*
 * Lets the user edit a device configuration kept as an ini-style text file, LTM_CFG.txt, in the
 * app's external files directory, through a set of preference screens. Data flows from the file
 * into a UserConfig via LtmConfigFile in loadConfig, from there into SharedPreferences through
 * writeConfigToPrefs, and back into ini text through buildIniContent, which saveConfig writes to
 * disk. Dialogs report the user's choice through onResult with a request code, and the field
 * configLocation records which external copy a recovery should read from. Static flags and the
 * static instance are shared with the nested fragments and outlive a single activity instance
 * within the process.
 */
package com.melrarex.tabletmanager7;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Hosts one preference fragment at a time in R.id.settings_activity_linear_layout: the root screen
 * at start, and sub screens pushed on the back stack by onPreferenceStartFragment. It implements
 * ResultCallback so that dialogs can reach onResult.
 */
public class SettingsActivity extends AppCompatActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, ResultCallback {

    /**
     * One listener object serves every preference that shows its value as a summary.
     * GeneralPreferenceFragment also calls it directly, so each summary is filled in before the
     * user changes anything.
     */
    public static final SummaryChangeListener summaryProvider = new SummaryChangeListener();

    /**
     * Set true after the first loadConfig in onCreate. While it is false, a missing LTM_CFG.txt is
     * announced with a dialog; once it is true, later reloads stay quiet.
     */
    public static boolean iniLoaded = false;
    /**
     * Set true by loadConfig when LTM_CFG.txt cannot be opened. Cleared by a successful
     * copyConfigToFile or saveConfig. While true, the apply button stays visible and leaving the
     * root screen shows the missing-file message instead of the exit prompt.
     */
    public static boolean iniMissing = false;
    /**
     * True while the preferences hold defaults rather than file values. Set by applyDefaults, and
     * by onCreate when the file is missing. Cleared by a completed loadConfig. With a sub screen
     * open, it makes going back ask before discarding.
     */
    public static boolean defaultsApplied = false;

    /**
     * Assigned in onCreate before super.onCreate, so the static fragments that read it (action bar
     * title, ini preview) always find the current activity.
     */
    public static SettingsActivity instance;
    /**
     * Read only by saveConfig, where true skips the "saved" dialog after a successful write.
     */
    public boolean suppressMessage = false;
    /**
     * 0 means no external copy is pending, 1 the Download copy, 2 the Contents copy, 3 the root
     * LTM.ini. It selects the dialog texts, the picker Uri and the copy source, and
     * copyConfigToFile sets it back to 0. onStop finishes the activity only while it is 0.
     */
    public int configLocation = 0;
    /**
     * Cached in onCreate before super.onCreate. Every sub screen transaction and back-stack pop
     * goes through it.
     */
    public FragmentManager fragmentManager;
    /**
     * Shown and enabled only while the configuration file is missing. loadConfig hides it again
     * once the file has been read.
     */
    public Button applyButton;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. A listener
     * that nothing else referenced could be collected and stop receiving changes.
     */
    public PrefsChangeListener prefsListener;
    /**
     * The in-memory configuration. loadConfig fills it from the file, applyDefaults resets it, and
     * saveConfig stamps ltm_setup_rev on it before writing.
     */
    public final UserConfig config = new UserConfig();
    /**
     * The working copy that every read and write in this class targets. Its existence also gates
     * the idle timer and the root-file recovery in onCreate.
     */
    public File configFile;
    /**
     * Parsed in onCreate from the preference "lastDownloadUri". An unset key gives an empty Uri.
     * copyConfigToFile reads from it for location 1 and for any unrecognised location.
     */
    public Uri lastDownloadUri;
    /**
     * Parsed from "lastContentsUri". copyConfigToFile uses it as the source for location 2.
     */
    public Uri lastContentsUri;
    /**
     * This and the next two Uris are parsed from plain file paths without a scheme, so toString
     * returns the path unchanged. onCreate turns them into the File fields below.
     */
    public Uri downloadConfigUri;
    public Uri contentsConfigUri;
    public Uri rootConfigUri;
    /**
     * Copy source for location 3. saveConfig also deletes this document once the copy succeeds.
     */
    public Uri rootConfigDocumentUri;
    /**
     * Used only for exists and lastModified checks. The actual copies go through the Uri fields
     * and the ContentResolver.
     */
    public File downloadConfigFile;
    public File contentsConfigFile;
    public File rootConfigFile;
    /**
     * Four directories above the app's external files directory, which is the top of shared
     * storage under the usual <root>/Android/data/<package>/files layout.
     */
    public File storageRoot;

    // restarted on every touch; fires after 5 minutes without interaction
    public Timer idleTimer = null;

    /**
     * Registered while the field initialises, that is before the activity starts, which
     * registerForActivityResult requires. The picker result goes to SettingsPickerHandler in mode
     * 1 together with this activity.
     */
    public final ActivityResultLauncher<Intent> documentPicker =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new SettingsPickerHandler(1, this));

    /**
     * Every sub screen calls this for its help preference, passing its own id, so a single handler
     * class in mode 2 serves every screen's help entry.
     */
    public static void setHelpListener(Preference pref, String fragmentID) {
        pref.setOnPreferenceClickListener(new SettingsPickerHandler(2, fragmentID));
    }

    // ini keys that are not copied over from the existing config file
    // (buildIniContent writes each of them itself)
    public static ArrayList<String> getManagedKeys() {
        // Returns a new list on each call. buildIniContent lowercases the key of each existing
        // line before checking it against this list, and drops every line whose key matches,
        // because it has already written those keys itself.
        ArrayList<String> tmpList = new ArrayList<>();

        tmpList.add("product-family".toLowerCase());
        tmpList.add("board-type".toLowerCase());
        tmpList.add("btty-protection-type".toLowerCase());
        tmpList.add("permit-ltm-icon".toLowerCase());

        tmpList.add("no-btty-modulation".toLowerCase());
        tmpList.add("btty-upper-threshold".toLowerCase());
        tmpList.add("btty-lower-threshold".toLowerCase());
        tmpList.add("btty-cycle-limit".toLowerCase());
        tmpList.add("btty-cycle-limit-on-start".toLowerCase());

        tmpList.add("update-timeouts-automatically".toLowerCase());
        tmpList.add("recovery-timeouts-enabled".toLowerCase());

        tmpList.add("permit-ethernet".toLowerCase());
        tmpList.add("dhcp-recovery".toLowerCase());
        tmpList.add("wifi-overrides-ethernet".toLowerCase());

        tmpList.add("brightness-level1-time".toLowerCase());
        tmpList.add("brightness-level2-time".toLowerCase());
        tmpList.add("brightness-level1".toLowerCase());
        tmpList.add("brightness-level2".toLowerCase());
        tmpList.add("extended-screen-timeout".toLowerCase());

        tmpList.add("hardware-reset-frequency".toLowerCase());
        tmpList.add("hardware-reset-time-1".toLowerCase());
        tmpList.add("hardware-reset-time-2".toLowerCase());
        tmpList.add("hardware-reset-action".toLowerCase());

        tmpList.add("log-file-rate".toLowerCase());
        tmpList.add("log-file-limit".toLowerCase());
        tmpList.add("user-debug".toLowerCase());
        tmpList.add("ethernet-debug".toLowerCase());

        tmpList.add("btty-cycle-limit-on-start".toLowerCase());

        // Written by buildIniContent from the timestamp that saveConfig stores, so an old value in
        // the file is never carried over.
        tmpList.add("ltm-setup-rev".toLowerCase());
        return tmpList;
    }

    //main view
    public static class RootPreference extends PreferenceFragmentCompat {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Loads the top-level screen. Entries that name a fragment are routed to the
            // activity's onPreferenceStartFragment.
            setPreferencesFromResource(R.xml.root_preferences_tablet7, rootKey);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rv = super.onCreateView(inflater, container, savedInstanceState);
            // Resets the title each time the root view is created, for example after popping back
            // from a sub screen whose title onPreferenceStartFragment had set. This relies on
            // instance already being assigned.
            instance.getSupportActionBar()
                    .setTitle(getString(R.string.action_bar_label));

            // All three insets are 0 dp, so 0 px. They undo the 60 dp right and 10 dp top/bottom
            // padding that the sub screens put on the same shared container.
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            int top_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            // The padding goes on the container rather than on this fragment's view, so it stays
            // in force until the next fragment's onCreateView changes it.
            container.setPadding(left, top_bottom, right, top_bottom);
            return rv;
        }
    }

    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Both list preferences are cast to ListPreferenceWithHelp, so the XML must declare
            // them with that type.
            setPreferencesFromResource(R.xml.general_preferences_tablet7, rootKey);

            ListPreferenceWithHelp boardType = (ListPreferenceWithHelp)
                    findPreference("general_board_type");
            // The help link and label are set here in code, which lets the same preference class
            // carry text specific to the tablet.
            boardType.helpUrl = getString(R.string.label_board_type_help_url_tablet7);
            boardType.helpLabel = getString(R.string.label_board_type_help_label_tablet7);
            boardType.setOnPreferenceChangeListener(summaryProvider);
            // Reads the stored value, or "" when it is unset, and passes it to the listener so the
            // summary matches the saved value when the screen opens.
            String v = PreferenceManager.getDefaultSharedPreferences(boardType.getContext())
                    .getString(boardType.getKey(), "");
            summaryProvider.onPreferenceChange(boardType, v);

            ListPreferenceWithHelp protection = (ListPreferenceWithHelp)
                    findPreference("general_battery_protection_type");
            protection.helpUrl = getString(R.string.label_protection_type_help_url_tablet7);
            protection.helpLabel = getString(R.string.label_protection_type_help_label_tablet7);
            protection.setOnPreferenceChangeListener(summaryProvider);
            v = PreferenceManager.getDefaultSharedPreferences(protection.getContext())
                    .getString(protection.getKey(), "");
            summaryProvider.onPreferenceChange(protection, v);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireContext());
            PreferenceScreen screen = getPreferenceScreen();
            ListPreference family = (ListPreference) findPreference("general_product_family");
            // Shows the label of the current entry. getEntry returns null when the stored value is
            // not one of the entry values.
            family.setSummary(family.getEntry());
            // The family decides which protection setting is shown. For "2", board type is removed
            // and battery protection stays. For "1", an unset value or anything else, protection
            // is removed and board type stays. This matches the header text that buildIniContent
            // writes.
            v = pref.getString(family.getKey(), "");
            if (v.equals("2")) {
                screen.removePreference(boardType);
            } else {
                screen.removePreference(protection);
            }
            // The listener receives the screen and both preferences, because one of the two has
            // already been removed and may need to be added back when the family changes.
            family.setOnPreferenceChangeListener(new ProductFamilyChangeListener(family, screen,
                    boardType, protection));

            setHelpListener(findPreference("general_help"), "general");
        }

        @Override
        public final void onDisplayPreferenceDialog(Preference pref) {
            // Only ListPreferenceWithHelp gets the custom dialog. Every other dialog preference
            // falls through to the library default.
            ListPreferenceDialogFragmentCompat out;
            if (pref instanceof ListPreferenceWithHelp) {
                ListPreference list = (ListPreference) findPreference(pref.getKey());
                // The dialog class keeps entries and values in static fields, so they are set from
                // this preference immediately before the dialog is created. Another list dialog
                // opened later overwrites them.
                ListPreferenceDialogFragmentCompat.entries = list.getEntries();
                ListPreferenceDialogFragmentCompat.entryValues = list.getEntryValues();
                out = new ListPreferenceDialogFragmentCompat();
                Bundle arg = new Bundle(1);
                // Passes only the key. The dialog finds its preference again through the target
                // fragment set below.
                arg.putString("key", pref.getKey());
                out.setArguments(arg);
            } else {
                out = null;
            }
            if (out != null) {
                // The target fragment is how the library's preference dialogs find the
                // DialogPreference that launched them. Without it, the dialog could not read or
                // save the value.
                out.setTargetFragment(this, 0);
                out.show(getParentFragmentManager(), "PreferenceDialog");
            } else {
                super.onDisplayPreferenceDialog(pref);
            }
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Sub screens get 0 dp left, 60 dp right and 10 dp top and bottom. At a density of 2.0
            // that is 0, 120 and 20 px; the cast truncates fractional pixels.
            View rv = super.onCreateView(inflater, container, savedInstanceState);
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, getResources().getDisplayMetrics());
            int top_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            container.setPadding(left, top_bottom, right, top_bottom);
            return rv;
        }
    }

    public static class BatteryModPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Loaded in onCreatePreferences and exposed to the threshold and toggle listeners, which
         * receive this fragment.
         */
        public SharedPreferences prefs;
        public int upperThreshold;
        public int lowerThreshold;

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.battery_mod_preferences_tablet7, rootKey);
            prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            // -1 stands for "never stored". A saved threshold is a percentage, which can never be
            // -1.
            upperThreshold = prefs.getInt("battery_mod_upper_percent", -1);
            lowerThreshold = prefs.getInt("battery_mod_lower_percent", -1);
            SwitchPreferenceCompat modActivated = (SwitchPreferenceCompat)
                    findPreference("battery_mod_activated");
            // The toggle listener gets the fragment, and each threshold listener also gets the
            // switch and its own preference, so a change can be checked against both the switch
            // state and the other threshold.
            modActivated.setOnPreferenceChangeListener(new BatteryModToggleListener(this));
            Preference modUpper = findPreference("battery_mod_upper_percent");
            modUpper.setOnPreferenceChangeListener(new UpperThresholdChangeListener(this, modActivated, modUpper));
            Preference modLower = findPreference("battery_mod_lower_percent");
            modLower.setOnPreferenceChangeListener(new LowerThresholdChangeListener(this, modActivated, modLower));
            setHelpListener(findPreference("battery_mod_help"), "battery_mod");
        }

        @Override
        public final void onDisplayPreferenceDialog(Preference pref) {
            // Number pickers are built through the dialog's newInstance factory with the
            // preference key. Anything else goes to the library default.
            NumberPickerDialogFragmentCompat out;
            if (pref instanceof NumberPickerPreference) {
                out = NumberPickerDialogFragmentCompat.newInstance(pref.getKey());
            } else {
                out = null;
            }
            if (out != null) {
                // Without a target fragment, the number picker dialog could not reach its
                // preference.
                out.setTargetFragment(this, 0);
                out.show(getParentFragmentManager(), "PreferenceDialog");
            } else {
                super.onDisplayPreferenceDialog(pref);
            }
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rv = super.onCreateView(inflater, container, savedInstanceState);
            // Same insets as the other sub screens, since they share one container: 0 dp left, 60
            // dp right, 10 dp top and bottom.
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, getResources().getDisplayMetrics());
            int top_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            container.setPadding(left, top_bottom, right, top_bottom);
            return rv;
        }
    }

    //ethernet preferences
    public static class EthernetPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Holds no dialog override, so every dialog preference here uses the library default.
            setPreferencesFromResource(R.xml.ethernet_preferences_tablet7, rootKey);
            setHelpListener(findPreference("ethernet_help"), "ethernet");
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rv = super.onCreateView(inflater, container, savedInstanceState);
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, getResources().getDisplayMetrics());
            int top_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            container.setPadding(left, top_bottom, right, top_bottom);
            return rv;
        }
    }

    public static class BrightnessPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.brightness_preferences_tablet7, rootKey);
            Preference enableTimes = findPreference("brightness_swap_enabled");
            // Listens to the brightness schedule switch. The enabled state also decides whether
            // buildIniContent writes the stored times or -1 for both.
            enableTimes.setOnPreferenceChangeListener(new BrightnessToggleListener(this));
            setHelpListener(findPreference("brightness_help"), "brightness");
        }

        @Override
        public final void onDisplayPreferenceDialog(Preference pref) {
            PreferenceDialogFragmentCompat out;
            if (pref instanceof NumberPickerPreference) {
                out = NumberPickerDialogFragmentCompat.newInstance(pref.getKey());
            } else if (pref instanceof TimePickerPreference) {
                String key = pref.getKey();
                // The time picker has no factory here, so the key argument is set by hand, using
                // the same "key" name the list dialog uses.
                TimePickerDialogFragmentCompat timePicker = new TimePickerDialogFragmentCompat();
                Bundle arg = new Bundle(1);
                arg.putString("key", key);
                timePicker.setArguments(arg);
                out = timePicker;
            } else {
                out = null;
            }
            if (out != null) {
                // Both picker types depend on the target fragment to find the preference they
                // edit.
                out.setTargetFragment(this, 0);
                out.show(getParentFragmentManager(), "PreferenceDialog");
            } else {
                super.onDisplayPreferenceDialog(pref);
            }
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rv = super.onCreateView(inflater, container, savedInstanceState);
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, getResources().getDisplayMetrics());
            int top_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            container.setPadding(left, top_bottom, right, top_bottom);
            return rv;
        }
    }


    public static class HardwareResetPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The reset switch matters to buildIniContent, which writes frequency 0 whenever it is
            // off, whatever frequency is stored.
            setPreferencesFromResource(R.xml.hardware_reset_preferences_tablet7, rootKey);
            Preference enableHardwareReset = findPreference("hardware_reset_enabled");
            enableHardwareReset.setOnPreferenceChangeListener(new HardwareResetToggleListener(this));
            setHelpListener(findPreference("hardware_reset_help"), "hardware_reset");
        }

        @Override
        public final void onDisplayPreferenceDialog(Preference pref) {
            PreferenceDialogFragmentCompat out;
            // Same dispatch as the brightness screen, because both screens mix number and time
            // pickers.
            if (pref instanceof NumberPickerPreference) {
                out = NumberPickerDialogFragmentCompat.newInstance(pref.getKey());
            } else if (pref instanceof TimePickerPreference) {
                String key = pref.getKey();
                TimePickerDialogFragmentCompat timePicker = new TimePickerDialogFragmentCompat();
                Bundle arg = new Bundle(1);
                arg.putString("key", key);
                timePicker.setArguments(arg);
                out = timePicker;
            } else {
                out = null;
            }
            if (out != null) {
                out.setTargetFragment(this, 0);
                out.show(getParentFragmentManager(), "PreferenceDialog");
            } else {
                super.onDisplayPreferenceDialog(pref);
            }
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rv = super.onCreateView(inflater, container, savedInstanceState);
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, getResources().getDisplayMetrics());
            int top_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            container.setPadding(left, top_bottom, right, top_bottom);
            return rv;
        }
    }

    public static class USBTimeoutsPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Holds only switches and text fields, so no dialog override is needed.
            setPreferencesFromResource(R.xml.usb_timeouts_preferences_tablet7, rootKey);
            setHelpListener(findPreference("usb_timeouts_help"), "usb_timeouts");
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rv = super.onCreateView(inflater, container, savedInstanceState);
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, getResources().getDisplayMetrics());
            int top_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            container.setPadding(left, top_bottom, right, top_bottom);
            return rv;
        }
    }

    public static class DebugPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The log rate and limit use number pickers. Every other preference uses the library
            // default dialog.
            setPreferencesFromResource(R.xml.debug_preferences_tablet7, rootKey);
            setHelpListener(findPreference("debug_help"), "debug");
        }

        @Override
        public final void onDisplayPreferenceDialog(Preference pref) {
            NumberPickerDialogFragmentCompat out;
            if (pref instanceof NumberPickerPreference) {
                out = NumberPickerDialogFragmentCompat.newInstance(pref.getKey());
            } else {
                out = null;
            }
            if (out != null) {
                out.setTargetFragment(this, 0);
                out.show(getParentFragmentManager(), "PreferenceDialog");
            } else {
                super.onDisplayPreferenceDialog(pref);
            }
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rv = super.onCreateView(inflater, container, savedInstanceState);
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, getResources().getDisplayMetrics());
            int top_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            container.setPadding(left, top_bottom, right, top_bottom);
            return rv;
        }
    }

    public static class DefaultsPreferenceFragment extends PreferenceFragmentCompat {

        //fragment for setting default parameters
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // This screen has no dialog of its own. Resetting goes through the click listener,
            // which leads to onResult request 202.
            setPreferencesFromResource(R.xml.defaults_preferences_tablet7, rootKey);
            Preference defaults = findPreference("set_to_defaults_info");
            // If the device name string cannot be loaded, the summary stays as the XML defines it.
            try {
                String deviceName = getString(R.string.tablet7_device_name);
                defaults.setSummary(deviceName);
            } catch (Exception ignored) { }

            Preference apply = findPreference("set_to_default");
            // The listener receives the fragment and, through the dialog chain, ends in onResult
            // with request 202, which calls applyDefaults.
            apply.setOnPreferenceClickListener(new SetDefaultsClickListener(this));
            setHelpListener(findPreference("defaults_help"), "defaults");
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rv = super.onCreateView(inflater, container, savedInstanceState);
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, getResources().getDisplayMetrics());
            int top_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            container.setPadding(left, top_bottom, right, top_bottom);
            return rv;
        }
    }

    /**
     * A plain fragment rather than a preference screen. It shows the exact text saveConfig would
     * write, built from the current preferences plus the unmanaged lines of the existing
     * LTM_CFG.txt, and writes nothing itself.
     */
    public static class PreviewIni extends Fragment {
        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            View rootView = inflater.inflate(R.layout.file_contents, container, false);

            // Gives the text 15 dp on the left and right and 10 dp top and bottom, again on the
            // shared container.
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    15, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    15, getResources().getDisplayMetrics());
            int top_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            container.setPadding(left, top_bottom, right, top_bottom);

            TextView iniPreview = rootView.findViewById(R.id.file_contents);
            // The name packageName + "_preferences" is the file that
            // PreferenceManager.getDefaultSharedPreferences also opens, so this sees the values
            // the preference screens edit. On a read failure, buildIniContent shows its error
            // dialog through instance.
            iniPreview.setText(buildIniContent(instance, instance.getSharedPreferences(instance.getPackageName() + "_preferences", MODE_PRIVATE)));

            return rootView;
        }
    }

    public static class AboutPreferenceFragment extends PreferenceFragmentCompat {

        //fragment for information about the app
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Shows the package versionName as the summary. If the package lookup fails, the XML
            // summary is left in place.
            setPreferencesFromResource(R.xml.about_preferences_tablet7, rootKey);

            Preference version = findPreference("general_version_information");
            try {
                String versionName = requireContext().getPackageManager().
                        getPackageInfo(requireContext().getPackageName(), 0).
                        versionName;
                version.setSummary(versionName);
            } catch (PackageManager.NameNotFoundException ex) {
                if (iniMissing) {
                } else {
                }
            }

            Preference about = findPreference("about_ltm_app");
            // The about-app listener gets this fragment, which it can use as a Context or host.
            // The privacy listener needs no reference.
            about.setOnPreferenceClickListener(new AboutAppClickListener(this));
            Preference privacy = findPreference("about_privacy_policy");
            privacy.setOnPreferenceClickListener(new PrivacyPolicyClickListener());
            setHelpListener(findPreference("about_help"), "about");
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rv = super.onCreateView(inflater, container, savedInstanceState);
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, getResources().getDisplayMetrics());
            int top_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            container.setPadding(left, top_bottom, right, top_bottom);
            return rv;
        }
    }

    // any touch restarts the idle timer
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event passes through here, including each move of a drag, so the five-minute
        // window is measured from the most recent touch of any kind.
        Log.d("ltm-app", "dispatchTouchEvent: restarting timer");
        // A cancelled Timer cannot be scheduled again, and scheduleIdleTimeout does nothing while
        // idleTimer is non-null. Cancelling and clearing the field first is what lets a fresh
        // timer start.
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        scheduleIdleTimeout();
        // Restarting the timer never consumes the event; normal dispatch continues.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final boolean onPreferenceStartFragment(PreferenceFragmentCompat caller,
                           Preference subscreen) {
        // Creates the fragment class named in the preference's fragment attribute through the
        // manager's factory, the same path the framework uses when it restores fragments.
        FragmentFactory factory =
                getSupportFragmentManager().getFragmentFactory();
        final Fragment fragment = factory
                .instantiate(getClassLoader(), subscreen.getFragment());
        // Replaces whatever is in the shared container and adds the step to the back stack.
        // onSupportNavigateUp uses the stack depth, 0 at the root, to tell the root screen from a
        // sub screen.
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.settings_activity_linear_layout, fragment).addToBackStack(null).commit();
        CharSequence title = subscreen.getTitle();
        // Override title
        if (getSupportActionBar() != null) {
            // Shows the sub screen's title. RootPreference puts the app title back when the root
            // view is recreated.
            getSupportActionBar().setTitle(title);
        }
        // Returning true tells the preference library the navigation is handled, so it does not
        // start its own fragment transaction.
        return true;
    }

    @Override
    public final void onResult(int requestCode) {
        if (requestCode == 201) {
            Intent selectConfigFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            if (configLocation == 1) {
                selectConfigFile.setData(downloadConfigUri);
            } else if (configLocation == 2) {
                selectConfigFile.setData(contentsConfigUri);
            } else if (configLocation == 3) {
                selectConfigFile.setData(rootConfigUri);
            }
            selectConfigFile.addCategory(Intent.CATEGORY_OPENABLE);
            // Asks for a persistable grant, so that access to the picked document can be kept
            // beyond this activity's lifetime.
            selectConfigFile.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            if (rootConfigFile.exists()){
                selectConfigFile.setType("application/*");
            } else {
                selectConfigFile.setType("text/plain");
            }
            // The result comes back to SettingsPickerHandler in mode 1, registered on the
            // documentPicker field.
            documentPicker.launch(selectConfigFile);
        } else if (requestCode == 202) {
            //set preferences to defaults
            applyDefaults();
            // 202 resets the preferences to defaults (keeping family, board and protection type),
            // then confirms with a message dialog that has no request code of its own.
            InstructionFragment defaultsSet = new InstructionFragment();
            defaultsSet.title = getString(R.string.label_dialog_warning_caps);
            defaultsSet.message = getString(R.string.label_default_values_set);
            defaultsSet.show(getSupportFragmentManager(), "Message");
        } else if (requestCode == 203) {
            // 203 is the confirmed exit from the root screen.
            finish();
        } else if (requestCode == 204) {
            // 204 discards changes made over defaults: reloading from the file replaces them and
            // clears defaultsApplied, and only then is the sub screen popped.
            loadConfig();
            // pop the current sub screen
            fragmentManager.popBackStack();
        } else if (requestCode == 205) {
            // 205 reloads the configuration first only on versions below Android 12 (API 31). On
            // every version it then opens the system page where this package can be granted
            // permission to modify system settings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // below Android 12 the config is reloaded first
                loadConfig();
            }

            Intent permissionIntent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + instance.getPackageName())
            );
            // NEW_TASK lets the system settings page start outside this activity's task.
            permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(permissionIntent);
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // 0 means the root screen is showing, because every sub screen was pushed with
        // addToBackStack.
        int stackSize = fragmentManager.getBackStackEntryCount();

        //display warning to save before exiting
        if (stackSize == 0) {
            // With the file missing, the root screen shows only an information message without a
            // request code, so leaving goes through no exit confirmation.
            if (iniMissing) {
                InstructionFragment missingConfigFile = new InstructionFragment();
                missingConfigFile.title = getString(R.string.title_dialog_ini_file_missing);
                missingConfigFile.message = getString(R.string.label_message_missing_ini_file);
                missingConfigFile.show(getSupportFragmentManager(), "Message");
            } else {
                // Otherwise the user is asked to confirm leaving. Request 203 makes the positive
                // button finish the activity.
                InstructionFragment exitConfig = new InstructionFragment();
                exitConfig.positiveText = "Continue";
                exitConfig.hasNegative = true;
                exitConfig.title = getString(R.string.title_dialog_exit);
                exitConfig.message = getString(R.string.label_recommend_save_ini);
                exitConfig.requestCode = 203;
                exitConfig.show(getSupportFragmentManager(), "Dialog");
            }
        } else {
            // On a sub screen with defaults in place, request 204 reloads the file before popping,
            // so the defaults are discarded. The dialog reuses the missing-file message text.
            if (defaultsApplied) {
                InstructionFragment discardChanges = new InstructionFragment();
                discardChanges.positiveText = "Continue";
                discardChanges.hasNegative = true;
                discardChanges.title = getString(R.string.title_dialog_discard_changes);
                discardChanges.message = getString(R.string.label_message_missing_ini_file);
                discardChanges.requestCode = 204;
                discardChanges.show(getSupportFragmentManager(), "Dialog");
            } else {
                // Without defaults applied, going back simply returns to the previous screen.
                fragmentManager.popBackStack();
            }
        }

        // The superclass result is returned after the custom handling, so both paths above run
        // before it.
        return super.onSupportNavigateUp();
    }

    @Override
    public final void onBackPressed() {
        // Routes the hardware back key through the same logic as the toolbar's up arrow, so both
        // show the same dialogs and pops.
        onSupportNavigateUp();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The working-copy path and the static instance are set before super.onCreate. Fragment
        // code that runs during or after the superclass setup reads both.
        configFile = new File(getExternalFilesDir(null), "LTM_CFG.txt");
        instance = this;
        fragmentManager = getSupportFragmentManager();
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar and button lookups below, or findViewById
        // returns null.
        setContentView(R.layout.settings_activity_tablet7);

        LayoutInflater layoutInflater = this.getLayoutInflater();
        View rootView = layoutInflater.inflate(R.layout.fragment_about_app_tablet7,
                (ViewGroup) this.findViewById(android.R.id.content));

        // The toolbar only becomes the support action bar below. Until then, getSupportActionBar
        // returns no bar for the fragments to title.
        Toolbar toolbar = this.findViewById(R.id.settings_toolbar);
        // install the toolbar as the support action bar
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow, whose clicks arrive in onSupportNavigateUp.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        applyButton = findViewById(R.id.reset_button);
        // iniMissing is static, so a missing file found by an earlier instance in this process
        // already shows the button and marks the preferences as defaults here, before loadConfig
        // runs.
        if (iniMissing) {
            applyButton.setEnabled(true);
            applyButton.setVisibility(View.VISIBLE);
            defaultsApplied = true;
        }

        ApplyButtonListener applyListener = new ApplyButtonListener(this);
        // The listener gets this activity, giving it access to saveConfig and the config state.
        applyButton.setOnClickListener(applyListener);
        // Starts on the root screen without a back-stack entry, so its stack depth stays 0.
        fragmentManager.beginTransaction().replace(R.id.settings_activity_linear_layout, new RootPreference()).commit();

        Intent intent = new Intent(this, SettingsActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Keeps the display on while this activity is in the foreground. The idle timer is what
        // limits how long it stays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences savedConfig = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //Get the last updated script file, location.
        String lastDownload = savedConfig.getString("lastDownloadUri", "");
        // An unset key yields "", which Uri.parse turns into an empty Uri. Below, the empty string
        // means "no location remembered".
        String lastContents = savedConfig.getString("lastContentsUri", "");
        lastDownloadUri   = Uri.parse(lastDownload);
        lastContentsUri   = Uri.parse(lastContents);

        // Climbs four directories, from .../Android/data/<package>/files to the shared storage
        // root, so the fixed paths below are absolute paths on shared storage.
        storageRoot = getExternalFilesDir("").
                getParentFile().
                getParentFile().
                getParentFile().
                getParentFile();
        // The three candidate external copies: Download/LTM_CFG.txt, Contents/LTM_CFG.txt and the
        // root LTM.ini.
        downloadConfigUri = Uri.parse(storageRoot + "/Download/LTM_CFG.txt");
        contentsConfigUri = Uri.parse(storageRoot + "/Contents/LTM_CFG.txt");
        rootConfigUri     = Uri.parse(storageRoot + "/LTM.ini");

        downloadConfigFile = new File(downloadConfigUri.toString());
        contentsConfigFile = new File(contentsConfigUri.toString());
        rootConfigFile     = new File(rootConfigUri.toString());
        Log.d("ltm-app", "what's in downloadFileUri: " + lastDownloadUri.getPath());

        // Only the first matching case starts a recovery. A root LTM.ini wins, but only when no
        // working copy exists yet. Next comes a Download copy when no download location is
        // remembered, then a Contents copy under the same rule. If none matches, configLocation
        // stays 0 and no dialog appears.
        if (rootConfigFile.exists() && !configFile.exists()) {
            Log.d("ltm-app", "root ini file exists");
            configLocation = 3;
            showRecoveryDialog();
        } else if (lastDownload.equals("") && downloadConfigFile.exists()) {
            //try to pull configuration from download location if there's no known configuration location
            Log.d("ltm-app", "download config file exists");
            configLocation = 1;
            showRecoveryDialog();
        } else if (lastContents.equals("") && contentsConfigFile.exists()) {
            //try to pull configuration from content location if there's no known configuration location
            Log.d("ltm-app", "content config file exists");
            configLocation = 2;
            showRecoveryDialog();
        }

        // react to preference changes
        prefsListener = new PrefsChangeListener(this);
        // The listener is registered before loadConfig, so the preference writes that loadConfig
        // triggers reach it.
        SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        pref.registerOnSharedPreferenceChangeListener(prefsListener);

        // Loads and mirrors the file into the preferences. On a missing file, loadConfig returns
        // early without setting iniLoaded, which the next line covers.
        loadConfig();
        iniLoaded = true;
        Log.d("ltm-app", "ini loaded");

        // Arms the idle timer only if the working copy already exists.
        scheduleIdleTimeout();

        ContentResolver resolver = getContentResolver();
        // Logs the URI grants persisted so far, for example from earlier document picks.
        Log.d("ltm-app", "permissions at start: " + resolver.getPersistedUriPermissions());
    }

    /**
     * Starts a one-shot timer only when none is pending and LTM_CFG.txt exists, so the idle
     * timeout stays off until a configuration file is present. The task runs on the Timer's own
     * background thread.
     */
    public final void scheduleIdleTimeout() {
        try {
            if (idleTimer == null && configFile.exists()) {
                // Schedule a task to be executed after 5 minutes (300000 milliseconds)
                idleTimer = new Timer();
                IdleTimerTask returnToAppTask = new IdleTimerTask(this);
                idleTimer.schedule(returnToAppTask, 300000);
            }
        } catch (Exception ignored) {
            Log.d("ltm-app", "timer start error");
        }
    }

    public final void showRecoveryDialog() {
        Log.e("Settings Activity", "setIni");
        // Texts follow configLocation. Only the root LTM.ini case (3) gets a negative-button
        // listener, ClickListener in mode 3.
        InstructionFragment alert = new InstructionFragment();
        if (configLocation == 3) {
            alert.negativeListener = new ClickListener(3, this);
            alert.message = getString(R.string.label_message_ini_file_found);
            alert.title = getString(R.string.title_dialog_ini_file_found);
        } else if (configLocation == 1) {
            alert.message = getString(R.string.label_message_ini_file_switched);
            alert.title = getString(R.string.title_dialog_ini_file);
        } else if (configLocation == 2) {
            alert.message = getString(R.string.label_message_ini_file_switched);
            alert.title = getString(R.string.title_dialog_ini_file_recovery);
        }
        // Every variant uses request 201, so confirming leads to onResult, which opens the
        // document picker.
        alert.requestCode = 201;
        alert.show(getSupportFragmentManager(), "Message");
    }

    public final boolean copyConfigToFile(String destinationPath) {
        InputStream inputStream;
        Uri configSource;
        Log.d("ltm-app", "configLocation = " + this.configLocation);
        // The configLocation field, not the destination path, picks the
        // source: 3 means the root document, 2 means contents, and anything else means download.
        if (this.configLocation == 3) {
            // The root source is the document Uri, so the copy, and the later delete in
            // saveConfig, go through the document provider rather than the plain path.
            configSource = rootConfigDocumentUri;
        } else if (this.configLocation == 2) {
            configSource = lastContentsUri;
        } else {
            configSource = lastDownloadUri;
        }
        Log.d("ltm-app", "copying from " + configSource + " to " + destinationPath);
        // Reads the whole source into memory first, so the destination is opened only after the
        // read has succeeded.
        String receiveString = "";
        StringBuilder stringBuilder = new StringBuilder();
        boolean copied = false;
        try {
            ContentResolver resolver = getContentResolver();
            // Opening goes through the ContentResolver, so the source Uri must be readable with
            // the grants this app holds. A refused open is caught below.
            inputStream = resolver.openInputStream(configSource);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream));
            // readLine strips each line ending, and "\n" is appended in its place, so "\r\n" line
            // ends in the source become "\n" in the copy.
            while ((receiveString = reader.readLine()) != null) {
                stringBuilder.append(receiveString).append("\n");
            }
            reader.close();
            inputStream.close();

            // FileWriter truncates the destination. A failure before this point leaves the old
            // file untouched.
            FileWriter fw = new FileWriter(destinationPath);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(stringBuilder.toString());
            bw.close();
            Log.d("ltm-app", "copied info: " + stringBuilder);
            // A successful copy means a configuration file exists again.
            iniMissing = false;
            copied = true;
        } catch (Exception ex) {
            // The copy failed: LTM_CFG.txt keeps its contents and iniMissing its value.
            Log.e("ltm-app", "copy config: " + ex);
        }
        // Reset whatever the outcome. After any copy branch in saveConfig, its later
        // configLocation == 0 test therefore passes.
        this.configLocation = 0;
        return copied;
    }

    public final void saveConfig() {
        // getExternalFilesDir(null) is the same directory configFile points into, so savedFile and
        // configFile name the same file.
        File filesDir = getExternalFilesDir(null);
        SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editPref = pref.edit();

        DateTimeFormatter dtf =
                DateTimeFormatter.ofPattern("yyyy-MM-dd,HH:mm:ss");
        // The revision stamp is the current local date and time, with a comma between date and
        // time.
        String setupRev = LocalDateTime.now().format(dtf);
        config.ltm_setup_rev = setupRev;
        config.ltm_setup_rev_set = true;
        editPref.putString("ltm_setup_rev", setupRev);
        // commit writes synchronously, so the stamp is stored before buildIniContent reads it from
        // the same preferences.
        editPref.commit();

        String iniContent = buildIniContent(this, pref);
        Log.d("ltm-app", "new config file changes\n" + iniContent);

        // The ini text was already built above from the old LTM_CFG.txt, because opening this
        // output stream truncates that same file. Building it after opening the stream would lose
        // every unmanaged line that should be carried over.
        File savedFile = new File(filesDir, "LTM_CFG.txt");
        try {
            // Opening the stream truncates LTM_CFG.txt, which is why the ini text was built before
            // this line.
            FileOutputStream out = new FileOutputStream(savedFile);
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.append(iniContent);
            writer.flush();
            writer.close();
            out.close();
            // From here on the file holds the new text. The branches below can replace it with an
            // external copy.
            Log.d("ltm-app", "done writing in generateIni()");
            // When an external copy is newer than the file just written, it replaces that file.
            // Each branch sets the configLocation field copyConfigToFile picks its source from,
            // and copyConfigToFile resets that field to 0.
            if (downloadConfigFile.exists() && downloadConfigFile.lastModified() > savedFile.lastModified()) {
                // This branch leaves configLocation as it is. At 0 or 1, copyConfigToFile reads
                // from lastDownloadUri. lastModified returns 0 for a missing file, but exists is
                // checked first.
                copyConfigToFile(configFile.getAbsolutePath());
            } else if (contentsConfigFile.exists() && contentsConfigFile.lastModified() > savedFile.lastModified()) {
                // A Contents copy is considered only when the Download copy did not win. It also
                // needs a newer timestamp than the file just written.
                configLocation = 2;
                copyConfigToFile(configFile.getAbsolutePath());
            } else if (rootConfigFile.exists()) {
                // Unlike the other two cases, LTM.ini is copied whenever it exists, with no
                // timestamp comparison.
                configLocation = 3;
                // LTM.ini is deleted only once it was copied.
                boolean copied = copyConfigToFile(configFile.getAbsolutePath());
                try {
                    try {
                        // The delete goes through the document provider using the document Uri.
                        // Any failure is swallowed, so a failed delete still logs the copy result.
                        if (copied) DocumentsContract.deleteDocument(getContentResolver(), rootConfigDocumentUri);
                    } catch (Exception ignored) {
                    }
                    Log.d("ltm-app", "root ini file deleted: " + copied);
                } catch (Exception ignored) {
                }
            }
        } catch (IOException ex) {
            // On a write failure, the error text is appended to the dialog title. The early return
            // leaves iniMissing unchanged and skips the "saved" message.
            InstructionFragment alert = new InstructionFragment();
            alert.title = getString(R.string.title_dialog_writing_ini_file) + ex.getMessage();
            alert.message = getString(R.string.label_message_ltm_config_writing_error);
            alert.show(getSupportFragmentManager(), "Message");
            return;
        }

        // Since copyConfigToFile resets configLocation, this is normally 0 here. suppressMessage
        // is then the only way to skip the confirmation.
        if (configLocation == 0 && !suppressMessage) {
            InstructionFragment saved = new InstructionFragment();
            saved.title = getString(R.string.title_dialog_saved);
            saved.message = getString(R.string.label_message_ltm_config_ready);
            saved.show(getSupportFragmentManager(), "Message");
        }

        // Reached only after a successful write, whether or not an external copy replaced it
        // afterwards.
        iniMissing = false;
    }

    public final void writeConfigToPrefs(UserConfig parameters) {
        // Same preference file as getSharedPreferences(packageName + "_preferences"), so the
        // screens and buildIniContent see these values.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editPref = pref.edit();

        // List-backed preferences store their values as strings, so numeric fields are converted
        // with String.valueOf.
        editPref.putString("general_product_family",
                String.valueOf(parameters.product_family));
        editPref.putString("general_board_type",
                String.valueOf(parameters.board_type));
        editPref.putString("general_battery_protection_type",
                String.valueOf(parameters.btty_protection_type));
        // Flags map 0 to false and any other value, negative ones included, to true.
        // buildIniContent writes 1 for true.
        if (parameters.permit_ltm_icon == 0) {
            editPref.putBoolean("general_permit_ltm_icon", false);
        } else {
            editPref.putBoolean("general_permit_ltm_icon", true);
        }

        // The ini flag is negated: no-btty-modulation=0 means modulation is active.
        // buildIniContent writes the reverse mapping.
        if (parameters.no_btty_modulation == 0) {
            editPref.putBoolean("battery_mod_activated", true);
        } else {
            editPref.putBoolean("battery_mod_activated", false);
        }
        // Number-picker preferences store plain ints. The battery values are written unchanged.
        editPref.putInt("battery_mod_upper_percent",
                parameters.upper_threshold_std);
        editPref.putInt("battery_mod_lower_percent",
                parameters.lower_threshold_std);
        editPref.putInt("battery_mod_cycle_limit",
                parameters.btty_cycle_limit);
        editPref.putInt("battery_cycle_limit_on_start",
                parameters.btty_cycle_limit_on_start);

        if (parameters.permit_ethernet == 0) {
            editPref.putBoolean("ethernet_enable", false);
        } else {
            editPref.putBoolean("ethernet_enable", true);
        }
        editPref.putString("ethernet_dhcp_mode",
                String.valueOf(parameters.dhcp_recovery_enabled));
        if (parameters.wifi_overrides_ethernet == 0) {
            editPref.putBoolean("ethernet_wifi_overrides", false);
        } else {
            editPref.putBoolean("ethernet_wifi_overrides", true);
        }

        // brightness pref work
        int levelOneTime = parameters.brightness_time_1;
        // Times are encoded as HHMM integers, and -1 means unset. For example, 730 becomes "7:30",
        // 1305 becomes "13:05" and 5 becomes "0:05". Hours are not zero-padded, minutes always
        // have two digits.
        int levelTwoTime = parameters.brightness_time_2;

        // If either time is -1, the schedule switch is turned off, but any time that is set is
        // still stored formatted. With 800 and -1, the switch is off and the times are "8:00" and
        // "-1", so turning the switch back on shows the remaining time.
        if (levelOneTime == -1 || levelTwoTime == -1) {
            editPref.putBoolean("brightness_swap_enabled",
                    false);
            if (levelOneTime == -1) {
                editPref.putString("brightness_level_one_time",
                        Integer.toString(-1));
            } else {
                editPref.putString("brightness_level_one_time",
                        (Integer.toString(levelOneTime / 100) + ":" + String.format("%02d",
                                (levelOneTime % 100))));
            }
            if (levelTwoTime == -1) {
                editPref.putString("brightness_level_two_time",
                        Integer.toString(-1));
            } else {
                editPref.putString("brightness_level_two_time",
                        (Integer.toString(levelTwoTime / 100) + ":" + String.format("%02d",
                                (levelTwoTime % 100))));
            }
        } else {
            editPref.putBoolean("brightness_swap_enabled",
                    true);
            editPref.putString("brightness_level_one_time",
                    (Integer.toString(levelOneTime / 100) + ":" + String.format("%02d",
                            (levelOneTime % 100))));
            editPref.putString("brightness_level_two_time",
                    (Integer.toString(levelTwoTime / 100) + ":" + String.format("%02d",
                            (levelTwoTime % 100))));
        }
        // The two brightness levels are stored whether or not the schedule is enabled.
        editPref.putInt("brightness_level_one_value", parameters.brightness_level_1);

        editPref.putInt("brightness_level_two_value",
                parameters.brightness_level_2);
        if (parameters.extended_screen_timeout == 0) {
            editPref.putBoolean("brightness_extended_screen_timeout",
                    false);
        } else {
            editPref.putBoolean("brightness_extended_screen_timeout",
                    true);
        }

        // The three timeout and charging values are stored as plain ints for their number pickers.
        editPref.putInt("keep_alive_timeout",
                parameters.keep_alive_timeout);
        editPref.putInt("power_watchdog_timeout",
                parameters.power_watchdog_timeout);
        editPref.putInt("encourage_night_charging",
                parameters.encourage_night_charging);

        // hw rst work
        int resetFrequency = parameters.hardware_reset_frequency;
        // Frequency 0 means reset disabled. In that case the times are formatted here exactly like
        // the brightness times. Otherwise LtmConfigFile.formatTimeOfDay produces them.
        int resetTimeOne = parameters.hardware_reset_time_1;
        int resetTimeTwo = parameters.hardware_reset_time_2;
        if (resetFrequency == 0) {
            editPref.putBoolean("hardware_reset_enabled", false);
            if (resetTimeOne == -1) {
                editPref.putString("hardware_reset_time_one",
                        Integer.toString(-1));
            } else {
                editPref.putString("hardware_reset_time_one",
                        (Integer.toString(resetTimeOne / 100) + ":" + String.format("%02d",
                                (resetTimeOne % 100))));
            }
            if (resetTimeTwo == -1) {
                editPref.putString("hardware_reset_time_two",
                        Integer.toString(-1));
            } else {
                editPref.putString("hardware_reset_time_two",
                        (Integer.toString(resetTimeTwo / 100) + ":" + String.format("%02d",
                                (resetTimeTwo % 100))));
            }
        } else {
            editPref.putBoolean("hardware_reset_enabled", true);
            editPref.putString("hardware_reset_time_one",
                    LtmConfigFile.formatTimeOfDay(resetTimeOne));
            editPref.putString("hardware_reset_time_two",
                    LtmConfigFile.formatTimeOfDay(resetTimeTwo));
        }
        // The frequency is stored even when it is 0. buildIniContent writes 0 whenever the switch
        // is off, whatever value is stored.
        editPref.putInt("hardware_reset_frequency", resetFrequency);
        // actions above 1 are stored as 1
        int resetAction = parameters.hardware_reset_action;
        // Any action greater than 1 is stored as "1". For example, 3 becomes "1", 0 stays "0", and
        // a negative value such as -1 stays "-1".
        if (resetAction > 1) {
            editPref.putString("hardware_reset_behavior",
                    Integer.toString(1));
        } else {
            editPref.putString("hardware_reset_behavior",
                    Integer.toString(resetAction));
        }

        // The two USB timeout switches follow the usual 0 → false, otherwise → true mapping.
        if (parameters.update_timeouts_automatically == 0) {
            editPref.putBoolean("usb_permit_timeouts_auto", false);
        } else {
            editPref.putBoolean("usb_permit_timeouts_auto", true);
        }

        if (parameters.recovery_timeouts_enabled == 0) {
            editPref.putBoolean("usb_permit_recover_timeouts", false);
        } else {
            editPref.putBoolean("usb_permit_recover_timeouts", true);
        }

        // Only the exact value 5 turns extended support on. Any other value, 4 or 6 for example,
        // leaves it off.
        if (parameters.uph_extended_support == 5) {
            editPref.putBoolean("usb_enable_extended_support", true);
        } else {
            editPref.putBoolean("usb_enable_extended_support", false);
        }

        String packageName = parameters.uph_package_1;
        // A device slot counts as enabled when its package name is neither null nor empty. The
        // name itself is stored either way.
        if (packageName == null || packageName.equals("")) {
            editPref.putBoolean("usb_device_one_enabled", false);
        } else {
            editPref.putBoolean("usb_device_one_enabled", true);
        }
        editPref.putString("usb_device_one_package_manual", packageName);
        // Vendor and product ids are stored as decimal strings for the text-field preferences.
        editPref.putString("usb_device_one_vid",
                Integer.toString(parameters.uph_vid_1));
        editPref.putString("usb_device_one_pid",
                Integer.toString(parameters.uph_pid_1));

        // Slots two to five repeat the slot-one mapping with their own keys and fields.
        packageName = parameters.uph_package_2;
        if (packageName == null || packageName.equals("")) {
            editPref.putBoolean("usb_device_two_enabled", false);
        } else {
            editPref.putBoolean("usb_device_two_enabled", true);
        }
        editPref.putString("usb_device_two_package_manual", packageName);
        editPref.putString("usb_device_two_vid", Integer.toString(parameters.uph_vid_2));
        editPref.putString("usb_device_two_pid", Integer.toString(parameters.uph_pid_2));

        packageName = parameters.uph_package_3;
        if (packageName == null || packageName.equals("")) {
            editPref.putBoolean("usb_device_three_enabled", false);
        } else {
            editPref.putBoolean("usb_device_three_enabled", true);
        }
        editPref.putString("usb_device_three_package_manual", packageName);
        editPref.putString("usb_device_three_vid", Integer.toString(parameters.uph_vid_3));
        editPref.putString("usb_device_three_pid", Integer.toString(parameters.uph_pid_3));

        packageName = parameters.uph_package_4;
        if (packageName == null || packageName.equals("")) {
            editPref.putBoolean("usb_device_four_enabled", false);
        } else {
            editPref.putBoolean("usb_device_four_enabled", true);
        }
        editPref.putString("usb_device_four_package_manual", packageName);
        editPref.putString("usb_device_four_vid", Integer.toString(parameters.uph_vid_4));
        editPref.putString("usb_device_four_pid", Integer.toString(parameters.uph_pid_4));

        packageName = parameters.uph_package_5;
        if (packageName == null || packageName.equals("")) {
            editPref.putBoolean("usb_device_five_enabled", false);
        } else {
            editPref.putBoolean("usb_device_five_enabled", true);
        }
        editPref.putString("usb_device_five_package_manual", packageName);
        editPref.putString("usb_device_five_vid", Integer.toString(parameters.uph_vid_5));
        editPref.putString("usb_device_five_pid", Integer.toString(parameters.uph_pid_5));

        // The log settings are ints for number pickers, while the two debug levels are strings for
        // list preferences.
        editPref.putInt("debug_log_file_rate", parameters.log_file_rate);
        editPref.putInt("debug_log_file_limit", parameters.log_file_limit);
        editPref.putString("debug_user_debug",
                Integer.toString(parameters.user_debug));
        editPref.putString("debug_ethernet_debug",
                Integer.toString(parameters.ethernet_debug));
        editPref.putString("ltm_setup_rev", parameters.ltm_setup_rev);
        editPref.putString("configuration", parameters.configuration_msg);
        // apply updates the in-memory values at once and writes to disk in the background, so
        // reads right after this call already see the new values.
        editPref.apply();
    }

    /**
     * Static so that PreviewIni can build the text through the shared instance. Output order: the
     * header and comment lines, [LTM-START], every managed key in a fixed order with built-in
     * defaults for unset preferences, then the unmanaged lines of the existing LTM_CFG.txt, and
     * finally [LTM-END] with no line break after it.
     */
    public static String buildIniContent(Context ctx, SharedPreferences pref) {
        // build the new config file
        String configText = "";
        // Holds the int values read below, one at a time, before each is appended.
        int number;
        // add a section containing LTM specific data
        // convert to \r\n/newline
        String separator = "\r" + System.getProperty("line.separator");

        // The stored header already ends with the separator, so "; Generated by ..." is followed
        // by a line holding just ";". When no header is stored, the text starts with that ";" line
        // alone.
        String value = pref.getString("header", "");
        configText = configText + value + ";" + separator;
        configText = configText + "; When product-family=1 is used,"
                + " board-type defines the protection type." + separator;
        configText = configText + "; When product-family=2 is used,"
                + " btty-protection-type defines the protection type." + separator;
        configText = configText + ";" + separator;
        configText = configText + "[LTM-START]" + separator;
        // Defaults for unset keys: family "2", protection "1", board "1". Both type keys are
        // always written, whichever one the family uses.
        value = pref.getString("general_product_family", "2");
        configText = configText + "product-family=" + value + separator;
        value = pref.getString("general_battery_protection_type", "1");
        configText = configText + "btty-protection-type=" + value + separator;
        value = pref.getString("general_board_type", "1");
        configText = configText + "board-type=" + value + separator;
        // An unset icon preference counts as true, giving permit-ltm-icon=1.
        boolean show = pref.getBoolean("general_permit_ltm_icon", true);
        if (!show) {
            configText = configText + "permit-ltm-icon=0" + separator;
        } else {
            configText = configText + "permit-ltm-icon=1" + separator;
        }
        configText = configText + ";" + separator;

        // The switch maps inversely onto the ini flag: on (also the default) gives
        // no-btty-modulation=0, off gives 1.
        boolean enable = pref.getBoolean("battery_mod_activated", true);
        if (enable) {
            configText = configText + "no-btty-modulation=0" + separator;
        } else {
            configText = configText + "no-btty-modulation=1" + separator;
        }
        // Defaults for unset values are 75 for the upper threshold, 45 for the lower one and 50
        // for the cycle limit.
        number = pref.getInt("battery_mod_upper_percent", 75);
        configText = configText + "btty-upper-threshold=" + number + separator;
        number = pref.getInt("battery_mod_lower_percent", 45);
        configText = configText + "btty-lower-threshold=" + number + separator;
        number = pref.getInt("battery_mod_cycle_limit", 50);
        configText = configText + "btty-cycle-limit=" + number + separator;
        configText = configText + ";" + separator;

        // Ethernet is allowed by default, and DHCP recovery defaults to "1". Wi-Fi overriding
        // Ethernet defaults to off.
        enable = pref.getBoolean("ethernet_enable", true);
        if (enable) {
            configText = configText + "permit-ethernet=1" + separator;
        } else {
            configText = configText + "permit-ethernet=0" + separator;
        }
        value = pref.getString("ethernet_dhcp_mode", "1");
        configText = configText + "dhcp-recovery=" + value + separator;
        enable = pref.getBoolean("ethernet_wifi_overrides", false);
        if (!enable) {
            configText = configText + "wifi-overrides-ethernet=0" + separator;
        } else {
            configText = configText + "wifi-overrides-ethernet=1" + separator;
        }
        configText = configText + ";" + separator;

        // With the schedule off, both times are written as -1, whatever time strings are stored.
        // Stored times are therefore not emitted until the switch is turned on.
        enable = pref.getBoolean("brightness_swap_enabled", false);
        if (enable) {
            value = pref.getString("brightness_level_one_time", "-1");
            configText = configText + "brightness-level1-time=" + value + separator;
            value = pref.getString("brightness_level_two_time", "-1");
            configText = configText + "brightness-level2-time=" + value + separator;
        } else {
            configText = configText + "brightness-level1-time=-1" + separator;
            configText = configText + "brightness-level2-time=-1" + separator;
        }
        // The brightness levels are written whether or not the schedule is on. Defaults are 15 and
        // 85.
        number = pref.getInt("brightness_level_one_value", 15);
        configText = configText + "brightness-level1=" + number + separator;
        number = pref.getInt("brightness_level_two_value", 85);
        configText = configText + "brightness-level2=" + number + separator;
        configText = configText + ";" + separator;

        enable = pref.getBoolean("brightness_extended_screen_timeout", false);
        if (!enable) {
            configText = configText + "extended-screen-timeout=0" + separator;
        } else {
            configText = configText + "extended-screen-timeout=1" + separator;
        }
        configText = configText + ";" + separator;

        // With reset off, the frequency is always 0. With reset on, the stored int is used, also
        // defaulting to 0.
        enable = pref.getBoolean("hardware_reset_enabled", false);
        if (!enable) {
            configText = configText + "hardware-reset-frequency=0" + separator;
        } else {
            number = pref.getInt("hardware_reset_frequency", 0);
            configText = configText + "hardware-reset-frequency=" + number + separator;
        }
        // The reset times and action are written from the preferences even while reset is off,
        // unlike the brightness times.
        value = pref.getString("hardware_reset_time_one", "-1");
        configText = configText + "hardware-reset-time-1=" + value + separator;
        value = pref.getString("hardware_reset_time_two", "-1");
        configText = configText + "hardware-reset-time-2=" + value + separator;
        value = pref.getString("hardware_reset_behavior", "1");
        configText = configText + "hardware-reset-action=" + value + separator;
        configText = configText + ";" + separator;

        enable = pref.getBoolean("usb_permit_timeouts_auto", false);
        if (!enable) {
            configText = configText + "update-timeouts-automatically=0" + separator;
        } else {
            configText = configText + "update-timeouts-automatically=1" + separator;
        }
        enable = pref.getBoolean("usb_permit_recover_timeouts", false);
        if (!enable) {
            configText = configText + "recovery-timeouts-enabled=0" + separator;
        } else {
            configText = configText + "recovery-timeouts-enabled=1" + separator;
        }
        configText = configText + ";" + separator;

        // Both log values default to 0 when unset.
        number = pref.getInt("debug_log_file_rate", 0);
        configText = configText + "log-file-rate=" + number + separator;
        number = pref.getInt("debug_log_file_limit", 0);
        configText = configText + "log-file-limit=" + number + separator;
        configText = configText + ";" + separator;

        // Both debug levels default to "1" when unset.
        value = pref.getString("debug_user_debug", "1");
        configText = configText + "user-debug=" + value + separator;
        value = pref.getString("debug_ethernet_debug", "1");
        configText = configText + "ethernet-debug=" + value + separator;
        configText = configText + ";" + separator;

        // Written after the debug block, with a default of 2 when unset.
        number = pref.getInt("battery_cycle_limit_on_start", 2);
        configText = configText + "btty-cycle-limit-on-start=" + number + separator;
        configText = configText + ";" + separator;

        // Empty until saveConfig has stamped a revision, giving "ltm-setup-rev=".
        value = pref.getString("ltm_setup_rev", "");
        configText = configText + "ltm-setup-rev=" + value + separator;
        Log.d("ltm-app", "ltm_setup_rev: " + pref.getString("ltm_setup_rev", "nothing"));
        configText = configText + ";" + separator;

        // The same working copy as configFile, resolved from the passed Context, so the method
        // works without an activity instance.
        File configFile = new File(ctx.getExternalFilesDir(null), "LTM_CFG.txt");
        if (configFile.exists()) {
            // copy any lines whose keys are not in the managed keys list
            try {
                FileInputStream inputStream = new FileInputStream(configFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                // Any lines appended before a read failure stay in the text, and [LTM-END] is
                // still added afterwards.
                while ((line = reader.readLine()) != null) {
                    // get rid of all whitespace
                    line = line.replaceAll("\\s", "");
                    // skip the line if it's commented, a SECTION title, shorter than 1 letter, or is malformed
                    if (line.startsWith(";") || line.startsWith("[") || line.length() < 1 || line.indexOf("=") == -1) {
                        continue;
                    }
                    // Only the text before the first "=" is compared, after lowercasing.
                    // "Board-Type=3" matches "board-type" and is dropped, because that key was
                    // written above. "custom-key=5" is kept.
                    String[] splitLine = line.split("=");
                    if (getManagedKeys().contains(splitLine[0].toLowerCase())) {
                        continue;
                    } else {
                        configText = configText + line + separator;
                    }
                }

                reader.close();
                inputStream.close();
            } catch (Exception ex) {
                // Read errors become a dialog when the caller is this activity. Any other context
                // only logs them, since it has no fragment manager to show a dialog with.
                InstructionFragment alert = new InstructionFragment();
                alert.title = ctx.getString(R.string.title_dialog_reading_ini_file) + ex
                .getMessage();
                alert.message = ctx.getString(R.string.label_message_read_existing_ini_file_failure);
                if (ctx instanceof SettingsActivity) {
                    alert.show(((SettingsActivity) ctx).getSupportFragmentManager(), "Message");
                } else {
                    Log.e("ltm-app", "read LTM_CFG.txt: " + ex);
                }
            }
        }
        // The end marker has no separator after it, so the file ends without a line break.
        configText = configText + "[LTM-END]";
        return configText;
    }

    public final void loadConfig() {
        // The editor is used only on the missing-file path, to store the header.
        SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editPref = pref.edit();
        LtmConfigFile ltmConfigFile = new LtmConfigFile(getApplicationContext());
        Log.e("Settings Activity", "1");
        // The values come from LtmConfigFile. The file read below serves only to log the contents
        // and to detect a missing file.
        ltmConfigFile.readConfig();

        // Copies the values into the field that writeConfigToPrefs, applyDefaults and saveConfig
        // share, rather than keeping the reader's object.
        this.config.copy_from(ltmConfigFile.config);

        try {
            // Throws FileNotFoundException when LTM_CFG.txt is absent, which sends control to the
            // defaults path below.
            FileInputStream inputStream = new FileInputStream(configFile);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream));
            String receiveString;
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = reader.readLine()) != null) {
                stringBuilder.append(receiveString).append("\n");
            }
            Log.d("ltm-app", "current saved file\n" + stringBuilder);
            reader.close();
            inputStream.close();

            Log.d("ltm-app", "loadIni: done reading file");
        } catch (FileNotFoundException ex) {
            // Builds the header that buildIniContent later places at the top of the file. Without
            // a version it reads "; Generated by <app name>".
            String separator = "\r" + System.getProperty("line.separator");
            String versionSuffix = "";
            try {
                versionSuffix = " v" + getPackageManager().
                        getPackageInfo(getPackageName(), 0).
                        versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            try {
                String header = "; Generated by " + getString(R.string.app_name) + versionSuffix + separator;
                editPref.putString("header", header);
            } catch (Exception ignored) {
            }
            // commit is synchronous, so the header is stored before any later save builds its
            // text.
            editPref.commit();

            // The not-found dialog appears only on the first load in the process, and only when no
            // recovery dialog is pending. Calls from onResult 204 or 205 stay quiet.
            if (!iniLoaded && configLocation == 0) {
                InstructionFragment missingConfigFile = new InstructionFragment();
                missingConfigFile.title = getString(R.string.title_dialog_ini_file_not_found);
                missingConfigFile.message = getString(R.string.label_message_default_values_set);
                missingConfigFile.show(getSupportFragmentManager(), "Message");
            }

            // applyDefaults writes the preferences and sets defaultsApplied. The early return then
            // skips writing the file values and leaves defaultsApplied true.
            applyDefaults();
            iniMissing = true;

            return;
        } catch (Exception ex) {
            // Any other read error is reported, but control continues below, so the values already
            // loaded through LtmConfigFile are still written to the preferences.
            InstructionFragment alert = new InstructionFragment();
            alert.title = getString(R.string.title_dialog_reading_ini_file) + ex
                    .getMessage();
            alert.message = getString(R.string.title_dialog_reading_ini_file);
            alert.show(getSupportFragmentManager(), "Message");
        }

        // Mirrors the loaded configuration into the preferences, which notifies prefsListener for
        // each changed key.
        writeConfigToPrefs(this.config);
        // The button is hidden only when the file is not marked missing, so a static iniMissing
        // left by an earlier failure keeps it visible.
        if (!iniMissing) {
            applyButton.setEnabled(false);
            applyButton.setVisibility(View.INVISIBLE);
        }
        // Set only after file values have replaced any defaults, which lets onSupportNavigateUp
        // pop sub screens without asking.
        defaultsApplied = false;
        iniLoaded = true;
    }

    public final void applyDefaults() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The three type settings survive a reset: they are read from the preferences, falling
        // back to the UserConfig defaults when unset. For example, a stored family "2" is still 2
        // afterwards, while every other field takes its default.
        int boardType = Integer.valueOf(
                prefs.getString("general_board_type",
                        Integer.toString(UserConfig.BOARD_TYPE_DEF)));
        int protectionType = Integer.valueOf(
                prefs.getString("general_battery_protection_type",
                        Integer.toString(UserConfig.BTTY_PROTECTION_TYPE_DEF)));
        int productFamily = Integer.valueOf(
                prefs.getString("general_product_family",
                        Integer.toString(UserConfig.PRODUCT_FAMILY_DEF)));
        Context targetContext = getApplicationContext();
        UserConfig defaults = new UserConfig();
        // Reuses the shared config object, so a later saveConfig writes the defaults.
        this.config.copy_from(defaults);
        this.config.board_type = boardType;
        this.config.btty_protection_type = protectionType;
        this.config.product_family = productFamily;
        // The defaults reach the preferences, and from there the screens and buildIniContent, only
        // through this call.
        writeConfigToPrefs(this.config);
        // With this set, going back from a sub screen asks before the defaults are discarded.
        defaultsApplied = true;
    }

    @Override
    public final void onStop() {
        // Cancels the idle timer so it cannot fire while the activity is not visible.
        // dispatchTouchEvent starts a new one on the next touch.
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        // The activity finishes whenever it stops, unless a recovery copy is pending. For example,
        // while the document picker started by request 201 is in front, configLocation is 1 to 3
        // and the activity stays alive to receive the picked document.
        if (configLocation == 0) {
            finish();
        }
        super.onStop();
    }
}
