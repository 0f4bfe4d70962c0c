/*
 * Drives SettingsActivity under Robolectric through its preference screens and dialogs. It checks
 * how the activity loads LTM_CFG.txt into the default shared preferences, how Apply writes it back
 * while keeping lines the activity does not manage, and how it recovers a config from copies
 * elsewhere in shared storage. Tests write files, open the activity, navigate screens by title,
 * click preferences by key, find dialogs by fragment tag and press their buttons, idling the main
 * looper after each step. Then they check preferences, file text, dialog titles and whether the
 * activity is finishing. Static flags on SettingsActivity are cleared before each test and the
 * idle timer is cancelled after it.
 */
package com.melrarex.tabletmanager7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import sun.misc.Unsafe;

/** The settings screens, Apply, preview, defaults, about, help, recovery, back and idle timeout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The config covers several cases at once: a header comment, managed keys, an unmanaged
     * my-note with spaces around "=", and a second Permit-Ethernet that differs only in case.
     * Apply later keeps my-note as "my-note=42" and drops the Permit-Ethernet duplicate.
     */
    private static final String CFG = "; my header\r\n[LTM-START]\r\nproduct-family=1\r\nboard-type=2\r\n"
            + "btty-upper-threshold=80\r\nbtty-lower-threshold=30\r\npermit-ethernet=1\r\n"
            + "brightness-level1-time=7:05\r\nbrightness-level2-time=19:30\r\nbrightness-level1=20\r\n"
            + "hardware-reset-frequency=24\r\nbtty-cycle-limit-on-start=3\r\nmy-note = 42\r\n"
            + "Permit-Ethernet=1\r\n[LTM-END]\r\n";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so stopTimer can reach the timer the activity started.
     */
    private SettingsActivity activity;
    private SharedPreferences prefs;

    /** Names a picked document by the file name in its path. */
    public static class DocProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // The display name is whatever follows the last slash of the decoded path. For
            // ".../Download/LTM_CFG (1).txt" that is "LTM_CFG (1).txt", which is the name the
            // wrong-file test relies on.
            cursor.addRow(new Object[]{new File(uri.getPath()).getName()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Counts every ContentResolver.call into this provider, the route document operations such
         * as a delete take. The LTM.ini test zeroes it and expects it to stay 0.
         */
        static int calls;
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            calls++;
            return null;
        }
    }

    @Before
    public void reset() {
        // These statics outlive a test, so clearing them makes every open() load the config from
        // scratch.
        SettingsActivity.iniLoaded = false;
        SettingsActivity.iniMissing = false;
        SettingsActivity.defaultsApplied = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @After
    public void stopTimer() {
        // The idle Timer runs on its own thread and would otherwise fire into later tests.
        if (activity != null && activity.idleTimer != null) activity.idleTimer.cancel();
    }

    private File cfgFile() {
        return new File(context.getExternalFilesDir(null), "LTM_CFG.txt");
    }

    private static void write(File file, String text) throws Exception {
        // Creates parent folders for nested copies such as Download/ and Contents/.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File storageRoot() {
        // getExternalFilesDir is <root>/Android/data/<package>/files, so four steps up (files,
        // package, data, Android) reach the storage root, where Download, Contents, Old and
        // LTM.ini are placed.
        return context.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().getParentFile();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        // setup() takes the activity through create, start and resume; idling then runs the
        // dialogs and fragment transactions it posted.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
    }

    private Fragment shown() {
        // The fragment currently shown in the settings container, which changes as screens are
        // opened and popped.
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings_activity_linear_layout);
    }

    private PreferenceFragmentCompat screen() {
        return (PreferenceFragmentCompat) shown();
    }

    private void openScreen(String title) {
        // This only works from the root screen: it clicks every root entry whose title matches,
        // then idles so the fragment transaction commits.
        PreferenceScreen root = ((SettingsActivity.RootPreference) shown()).getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            if (title.contentEquals(root.getPreference(i).getTitle())) root.getPreference(i).performClick();
        }
        idle();
    }

    private void click(String key) {
        screen().findPreference(key).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T dialog(String tag) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void press(DialogFragment fragment, int which) {
        Dialog d = fragment.getDialog();
        // The app's dialogs are built with either the androidx or the platform AlertDialog, so
        // both cases are handled.
        View button = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
        idle();
    }

    private static String message(DialogFragment fragment) {
        return ((TextView) fragment.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void pickRow(DialogFragment fragment, int row) {
        ListView list = ((AlertDialog) fragment.getDialog()).getListView();
        // A row view is built from the adapter because performItemClick needs one; the dialog's
        // listener then stores the value and dismisses the dialog.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    @Test
    public void opensWithSavedConfig() throws Exception {
        write(cfgFile(), CFG);
        open();

        assertTrue(shown() instanceof SettingsActivity.RootPreference);
        assertEquals(context.getString(R.string.action_bar_label), activity.getSupportActionBar().getTitle());
        assertEquals("1", prefs.getString("general_product_family", null));
        assertEquals("2", prefs.getString("general_board_type", null));
        assertEquals(80, prefs.getInt("battery_mod_upper_percent", -1));
        assertEquals(30, prefs.getInt("battery_mod_lower_percent", -1));
        assertEquals(3, prefs.getInt("battery_cycle_limit_on_start", -1));
        assertTrue(prefs.getBoolean("brightness_swap_enabled", false));
        assertEquals("7:05", prefs.getString("brightness_level_one_time", null));
        assertEquals("19:30", prefs.getString("brightness_level_two_time", null));
        assertTrue(prefs.getBoolean("hardware_reset_enabled", false));
        // A saved config means no start-up message dialog.
        assertNull(dialog("Message"));
        // Apply stays hidden until something differs from what was loaded.
        assertEquals(View.INVISIBLE, activity.applyButton.getVisibility());
        assertFalse(SettingsActivity.iniMissing);
    }

    @Test
    public void opensWithoutConfigAndApplyWritesTheDefaults() throws Exception {
        open();

        // With no config the activity shows a file-not-found message; its OK stores the defaults
        // (family 2, upper 75, lower 45) and shows Apply.
        InstructionFragment info = dialog("Message");
        assertEquals(context.getString(R.string.title_dialog_ini_file_not_found), info.title);
        assertTrue(info.getDialog().isShowing());
        press(info, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", prefs.getString("general_product_family", null));
        assertEquals(75, prefs.getInt("battery_mod_upper_percent", -1));
        assertEquals(45, prefs.getInt("battery_mod_lower_percent", -1));
        assertTrue(SettingsActivity.iniMissing);
        assertEquals(View.VISIBLE, activity.applyButton.getVisibility());
        // No idle timer is started on this path.
        assertNull(activity.idleTimer);

        // At the root with no saved file, back only explains
        activity.onBackPressed();
        idle();
        InstructionFragment missing = dialog("Message");
        assertEquals(context.getString(R.string.title_dialog_ini_file_missing), missing.title);
        assertFalse(activity.isFinishing());
        press(missing, DialogInterface.BUTTON_POSITIVE);

        activity.applyButton.performClick();
        idle();
        String text = read(cfgFile());
        // The generated file starts with a version header, keeps the start and end markers, and
        // has no trailing CRLF after [LTM-END].
        assertTrue(text, text.startsWith("; Generated by LTM Tablet Manager v7.01\r\n;\r\n"));
        assertTrue(text, text.contains("[LTM-START]\r\nproduct-family=2\r\n"));
        assertTrue(text, text.contains("btty-upper-threshold=75\r\nbtty-lower-threshold=45\r\n"));
        assertTrue(text, text.endsWith(";\r\n[LTM-END]"));
        // Apply clears the missing flag once a file exists.
        assertFalse(SettingsActivity.iniMissing);
    }

    @Test
    public void generalScreenFamilySwitchAndListWithHelp() throws Exception {
        write(cfgFile(), CFG);
        open();
        openScreen("General");

        assertTrue(shown() instanceof SettingsActivity.GeneralPreferenceFragment);
        assertEquals("General", activity.getSupportActionBar().getTitle());
        ListPreference family = screen().findPreference("general_product_family");
        // Family 1 shows the board-type list; picking family 2 swaps it for the protection-type
        // list, and picking family 1 again swaps it back.
        assertEquals("Family 1 (board type)", family.getSummary());
        assertEquals("Type 2", screen().findPreference("general_board_type").getSummary());
        assertNull(screen().findPreference("general_battery_protection_type"));

        click("general_product_family");
        // The plain ListPreference opens under the androidx dialog tag, while the app's own list
        // dialog below uses "PreferenceDialog".
        pickRow(dialog("androidx.preference.PreferenceFragment.DIALOG"), 1);
        assertEquals("2", prefs.getString("general_product_family", null));
        assertEquals("Family 2 (protection type)", family.getSummary());
        assertNull(screen().findPreference("general_board_type"));
        assertNotNull(screen().findPreference("general_battery_protection_type"));
        assertEquals(View.VISIBLE, activity.applyButton.getVisibility());

        click("general_battery_protection_type");
        DialogFragment list = dialog("PreferenceDialog");
        // The protection-type dialog adds a neutral help button labelled with the tablet7 help
        // string.
        assertEquals(context.getString(R.string.label_protection_type_help_label_tablet7),
                ((AlertDialog) list.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        pickRow(list, 1);
        assertEquals("2", prefs.getString("general_battery_protection_type", null));
        assertEquals("Type 2", screen().findPreference("general_battery_protection_type").getSummary());

        click("general_product_family");
        pickRow(dialog("androidx.preference.PreferenceFragment.DIALOG"), 0);
        assertNotNull(screen().findPreference("general_board_type"));
        assertNull(screen().findPreference("general_battery_protection_type"));
    }

    @Test
    public void numberAndTimeDialogsSetValues() throws Exception {
        write(cfgFile(), CFG);
        open();
        openScreen("Battery modulation");
        assertEquals("80", screen().findPreference("battery_mod_upper_percent").getSummary());
        click("battery_mod_upper_percent");
        NumberPickerDialogFragmentCompat upper = dialog("PreferenceDialog");
        assertEquals(80, upper.numberPicker.getValue());
        // The upper picker's lower bound is 20; its value comes from the loaded 80.
        assertEquals(20, upper.numberPicker.getMinValue());
        upper.numberPicker.setValue(85);
        press(upper, DialogInterface.BUTTON_POSITIVE);
        assertEquals(85, prefs.getInt("battery_mod_upper_percent", -1));
        assertEquals("85", screen().findPreference("battery_mod_upper_percent").getSummary());
        // The fragment keeps its own copy of the upper threshold, updated together with the stored
        // value.
        assertEquals(85, ((SettingsActivity.BatteryModPreferenceFragment) screen()).upperThreshold);
        assertEquals(View.VISIBLE, activity.applyButton.getVisibility());
        // Popping the back stack directly skips the back handler, so no discard dialog appears.
        activity.getSupportFragmentManager().popBackStackImmediate();

        openScreen("Screen brightness");
        assertEquals("7:05", screen().findPreference("brightness_level_one_time").getSummary());
        click("brightness_level_one_time");
        TimePickerDialogFragmentCompat time = dialog("PreferenceDialog");
        assertEquals(7, (int) time.timePicker.getHour());
        assertEquals(5, (int) time.timePicker.getMinute());
        time.timePicker.setHour(6);
        time.timePicker.setMinute(45);
        press(time, DialogInterface.BUTTON_POSITIVE);
        // Times are stored and shown as H:MM with no leading zero on the hour, e.g. 6 and 45 give
        // "6:45".
        assertEquals("6:45", prefs.getString("brightness_level_one_time", null));
        assertEquals("6:45", screen().findPreference("brightness_level_one_time").getSummary());

        // Turning the swap off needs no permission. Turning it on with WRITE_SETTINGS denied shows
        // the permission dialog, whose OK opens the system screen for this package.
        click("brightness_swap_enabled");
        assertFalse(prefs.getBoolean("brightness_swap_enabled", true));
        assertNull(dialog("Message"));
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        click("brightness_swap_enabled");
        InstructionFragment permission = dialog("Message");
        assertEquals(context.getString(R.string.write_settings_title), permission.title);
        press(permission, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());

        click("brightness_level_one_value");
        NumberPickerDialogFragmentCompat level = dialog("PreferenceDialog");
        assertEquals(20, level.numberPicker.getValue());
        // With no max or min attributes the preference still needs a usable range, so max must
        // exceed min.
        NumberPickerPreference bare = new NumberPickerPreference(activity);  // no max or min attributes
        assertTrue(bare.maxValue > bare.minValue);
        level.numberPicker.setValue(35);
        // Cancel leaves the stored level at 20 even though the picker moved to 35.
        press(level, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(20, prefs.getInt("brightness_level_one_value", -1));
    }

    @Test
    public void everyScreenOpensAndShowsItsHelp() throws Exception {
        write(cfgFile(), CFG);
        open();
        // Each row holds the screen title, the name of its help string resource, and the
        // class-name prefix of the fragment it opens.
        String[][] screens = {
                {"General", "help_general", "General"}, {"Battery modulation", "help_battery_mod", "BatteryMod"},
                {"Ethernet", "help_ethernet", "Ethernet"}, {"Screen brightness", "help_brightness", "Brightness"},
                {"Hardware reset", "help_hardware_reset", "HardwareReset"},
                {"USB timeouts", "help_usb_timeouts", "USBTimeouts"}, {"Debug", "help_debug", "Debug"},
                {"Defaults", "help_defaults", "Defaults"}, {"About", "help_about", "About"}};
        for (String[] s : screens) {
            openScreen(s[0]);
            PreferenceFragmentCompat f = screen();
            assertEquals(s[2] + "PreferenceFragment", f.getClass().getSimpleName());
            Preference help = null;
            for (int i = 0; i < f.getPreferenceScreen().getPreferenceCount(); i++) {
                String key = f.getPreferenceScreen().getPreference(i).getKey();
                // The help entry is found by its key ending in "_help"; if several matched, the
                // last one would win.
                if (key != null && key.endsWith("_help")) help = f.getPreferenceScreen().getPreference(i);
            }
            help.performClick();
            idle();
            HelpFragment shown = dialog("Help");
            // getIdentifier turns the resource name into an id so each screen's help text can be
            // compared with the dialog message.
            assertEquals(s[0], context.getString(context.getResources().getIdentifier(s[1], "string",
                    context.getPackageName())), message(shown));
            press(shown, DialogInterface.BUTTON_POSITIVE);
            assertNull(dialog("Help"));
            activity.getSupportFragmentManager().popBackStackImmediate();
            assertTrue(shown() instanceof SettingsActivity.RootPreference);
        }
        openScreen("Ethernet");
        assertEquals("On", screen().findPreference("ethernet_dhcp_mode").getSummary());
        activity.getSupportFragmentManager().popBackStackImmediate();
        openScreen("Hardware reset");
        assertEquals("24", screen().findPreference("hardware_reset_frequency").getSummary());
    }

    @Test
    public void applyWritesManagedKeysAndKeepsOtherLines() throws Exception {
        // Unmanaged uph-, vid- and keep-alive lines are inserted before my-note to check that
        // Apply keeps them in their original order.
        write(cfgFile(), CFG.replace("my-note", "uph-package-1=com.example.app\r\nuph-vid-1=1234\r\n"
                + "keep-alive-timeout=9\r\nmy-note"));
        open();
        System.gc(); // the store holds its change listeners weakly
        // Both edits go through the store's listener, which shows Apply.
        prefs.edit().putInt("battery_mod_upper_percent", 85).putBoolean("ethernet_enable", false).commit();
        assertEquals(View.VISIBLE, activity.applyButton.getVisibility());

        activity.applyButton.performClick();
        idle();

        String text = read(cfgFile());
        // The original "; my header" comment is replaced by the generated comment block.
        assertTrue(text, text.startsWith(";\r\n; When product-family=1"));
        // For family 1 the written section also carries btty-protection-type=1 next to board-type.
        assertTrue(text, text.contains("[LTM-START]\r\nproduct-family=1\r\nbtty-protection-type=1\r\nboard-type=2\r\n"));
        assertTrue(text, text.contains("btty-upper-threshold=85\r\nbtty-lower-threshold=30\r\n"));
        assertTrue(text, text.contains("permit-ethernet=0\r\n"));
        assertFalse(text, text.contains("Permit-Ethernet"));
        assertTrue(text, text.contains("brightness-level1-time=7:05\r\nbrightness-level2-time=19:30\r\nbrightness-level1=20\r\n"));
        assertTrue(text, text.contains("hardware-reset-frequency=24\r\n"));
        assertTrue(text, text.contains("btty-cycle-limit-on-start=3\r\n"));
        // A setup timestamp in yyyy-MM-dd,HH:mm:ss form follows the managed keys, then a ";" line,
        // then the kept lines in order with my-note trimmed, and the file ends at [LTM-END].
        assertTrue(text, text.matches("(?s).*ltm-setup-rev=\\d{4}-\\d\\d-\\d\\d,\\d\\d:\\d\\d:\\d\\d\r\n;\r\n"
                + "uph-package-1=com.example.app\r\nuph-vid-1=1234\r\nkeep-alive-timeout=9\r\nmy-note=42\r\n\\[LTM-END]"));
        // The threshold key is written exactly once, so the edited value replaces the loaded one.
        assertEquals(text, 1, text.split("btty-upper-threshold=").length - 1);
        assertEquals(context.getString(R.string.title_dialog_saved), ((InstructionFragment) dialog("Message")).title);
        assertEquals(View.INVISIBLE, activity.applyButton.getVisibility());
        assertFalse(SettingsActivity.defaultsApplied);
    }

    @Test
    public void applyTakesANewerContentsCopyAndSurvivesAnUnpickedRootIni() throws Exception {
        write(cfgFile(), CFG);
        File old = new File(storageRoot(), "Old/LTM_CFG.txt");
        write(old, "btty-upper-threshold=55\r\n");
        File contents = new File(storageRoot(), "Contents/LTM_CFG.txt");
        write(contents, "btty-upper-threshold=65\r\nbtty-cycle-limit-on-start=3\r\n");
        // One hour in the future makes the Contents copy newer than the local file and the Old
        // copy.
        contents.setLastModified(System.currentTimeMillis() + 3600000);
        prefs.edit().putString("lastDownloadUri", document(old, old.getAbsolutePath()).toString())
                .putString("lastContentsUri", document(contents, contents.getAbsolutePath()).toString()).commit();
        open();
        assertNull(dialog("Message"));

        prefs.edit().putInt("battery_mod_upper_percent", 85).commit();
        activity.applyButton.performClick();
        idle();
        // Apply takes the newer Contents copy as-is instead of the edited 85, writing its lines
        // with "\n" endings and no markers.
        assertEquals("btty-upper-threshold=65\nbtty-cycle-limit-on-start=3\n", read(cfgFile()));

        contents.delete();
        // LTM.ini now exists in the root, but it was never picked, so Apply falls back to writing
        // the edited values and still reports saved.
        write(new File(storageRoot(), "LTM.ini"), "btty-upper-threshold=70\r\n");
        prefs.edit().putInt("battery_mod_upper_percent", 90).commit();
        activity.applyButton.performClick();
        idle();
        String text = read(cfgFile());
        assertTrue(text, text.contains("btty-upper-threshold=90\r\n"));
        assertEquals(context.getString(R.string.title_dialog_saved), ((InstructionFragment) dialog("Message")).title);
    }

    @Test
    public void applyKeepsALtmIniThatCouldNotBeCopied() throws Exception {
        write(cfgFile(), CFG);
        open();
        // Both fields are set directly: the file exists, but the document URI points at a path
        // with no file, so the copy cannot be read.
        activity.rootConfigFile = new File(storageRoot(), "LTM.ini");
        write(activity.rootConfigFile, "btty-upper-threshold=70\r\n");
        activity.rootConfigDocumentUri = document(new File(storageRoot(), "Gone/LTM.ini"), "/document/primary%3ALTM.ini");
        DocProvider.calls = 0;
        activity.applyButton.performClick();
        idle();
        assertEquals(0, DocProvider.calls);  // no delete of the LTM.ini that was not copied
    }

    @Test
    public void previewShowsWhatApplyWouldWrite() throws Exception {
        write(cfgFile(), CFG);
        open();
        prefs.edit().putInt("battery_mod_lower_percent", 40).commit();
        // The preview screen builds the text Apply would write, including the unsaved lower=40.
        openScreen("Preview LTM_CFG.txt");

        assertTrue(shown() instanceof SettingsActivity.PreviewIni);
        String preview = ((TextView) shown().getView().findViewById(R.id.file_contents)).getText().toString();
        assertTrue(preview, preview.contains("btty-upper-threshold=80\r\nbtty-lower-threshold=40\r\n"));
        assertTrue(preview, preview.endsWith("my-note=42\r\n[LTM-END]"));
        // Previewing never writes: the file is still byte-for-byte the original CFG.
        assertEquals(CFG, read(cfgFile()));
    }

    @Test
    public void defaultsAfterConfirm() throws Exception {
        write(cfgFile(), CFG);
        open();
        openScreen("Defaults");
        assertEquals(context.getString(R.string.tablet7_device_name), screen().findPreference("set_to_defaults_info").getSummary());

        click("set_to_default");
        InstructionFragment confirm = dialog("Dialog");
        assertEquals(context.getString(R.string.title_dialog_set_defaults), confirm.title);
        // Cancel leaves the loaded values untouched.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(80, prefs.getInt("battery_mod_upper_percent", -1));

        click("set_to_default");
        // Confirming sets the default family 1 with board type 2, thresholds 75/45 and swap off.
        // It marks defaults as applied and shows Apply so they can be saved.
        press(dialog("Dialog"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(75, prefs.getInt("battery_mod_upper_percent", -1));
        assertEquals(45, prefs.getInt("battery_mod_lower_percent", -1));
        assertFalse(prefs.getBoolean("brightness_swap_enabled", true));
        assertEquals("1", prefs.getString("general_product_family", null));
        assertEquals("2", prefs.getString("general_board_type", null));
        InstructionFragment done = dialog("Message");
        assertEquals(context.getString(R.string.label_default_values_set), done.message);
        assertTrue(SettingsActivity.defaultsApplied);
        assertEquals(View.VISIBLE, activity.applyButton.getVisibility());
    }

    @Test
    public void aboutVersionAboutAndPrivacy() throws Exception {
        write(cfgFile(), CFG);
        open();
        openScreen("About");
        assertEquals("7.01", screen().findPreference("general_version_information").getSummary());

        click("about_ltm_app");
        DialogFragment about = dialog("About LTM");
        assertEquals(context.getString(R.string.about_message), message(about));
        press(about, DialogInterface.BUTTON_POSITIVE);

        click("about_privacy_policy");
        DialogFragment privacy = dialog("Privacy Policy");
        assertTrue(privacy.getDialog().isShowing());
        // The expected text is the privacy string rendered from HTML with flag 0, matching what
        // the dialog displays.
        assertEquals(Html.fromHtml(context.getString(R.string.privacy_policy), 0).toString(), message(privacy));
        press(privacy, DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog("Privacy Policy"));
    }

    private Intent picked(File file) {
        // The read grant matches what a real document picker returns with its result.
        return new Intent().setData(document(file, file.getAbsolutePath())).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private Uri document(File file, String path) {
        // The same provider is set up on each call; the path is appended unchanged, so an encoded
        // "%3A" stays encoded in the URI.
        Robolectric.setupContentProvider(DocProvider.class, "docs.test");
        Uri uri = Uri.parse("content://docs.test" + path);
        // a ParcelFileDescriptor's close needs java.io opened on Java 17, so the bytes come straight from the file
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (java.io.FileNotFoundException e) {
                // The supplier cannot throw a checked exception, so a missing file surfaces as an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    @Test
    public void recoveryFromDownloadCopy() throws Exception {
        File download = new File(storageRoot(), "Download/LTM_CFG.txt");
        write(download, "[LTM-START]\r\nbtty-upper-threshold=70\r\nbtty-cycle-limit-on-start=2\r\n[LTM-END]\r\nmy-extra=5\r\n");
        // The copy is a minute old.
        download.setLastModified(System.currentTimeMillis() - 60000);
        open();

        InstructionFragment offer = dialog("Message");
        assertEquals(context.getString(R.string.title_dialog_ini_file), offer.title);
        press(offer, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The offer's OK opens the document picker limited to text/plain.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("text/plain", request.intent.getType());

        Intent result = picked(download);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();

        // A successful recovery finishes the activity, remembers the picked URI as lastDownloadUri
        // and loads its values.
        assertTrue(activity.isFinishing());
        assertEquals(result.getData().toString(), prefs.getString("lastDownloadUri", null));
        assertEquals(70, prefs.getInt("battery_mod_upper_percent", -1));
        String text = read(cfgFile());
        assertTrue(text, text.contains("btty-upper-threshold=70\r\n"));
        // The line found after [LTM-END] in the copy ends up inside the markers of the written
        // file.
        assertTrue(text, text.endsWith("my-extra=5\r\n[LTM-END]"));
    }

    @Test
    public void wronglyNamedRecoveryFileIsRefusedAndOfferedAgain() throws Exception {
        File download = new File(storageRoot(), "Download/LTM_CFG.txt");
        write(download, "btty-upper-threshold=70\r\n");
        // The provider names this document "LTM_CFG (1).txt", which the activity refuses.
        File wrong = new File(storageRoot(), "Download/LTM_CFG (1).txt");
        write(wrong, "btty-upper-threshold=60\r\n");
        open();

        press(dialog("Message"), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked(wrong));
        idle();

        InstructionFragment refused = dialog("Message");
        assertEquals(context.getString(R.string.wrong_file_title), refused.title);
        assertEquals(context.getString(R.string.wrong_file_download), refused.message);
        // A refused pick writes nothing and leaves the activity open.
        assertFalse(cfgFile().exists());
        assertFalse(activity.isFinishing());

        press(refused, DialogInterface.BUTTON_POSITIVE);
        InstructionFragment again = dialog("Message");
        // OK on the refusal shows a new offer dialog, whose OK opens the picker again.
        assertNotSame(refused, again);
        assertEquals(context.getString(R.string.title_dialog_ini_file), again.title);
        press(again, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void rootIniIsOfferedFirstAndCopied() throws Exception {
        File ini = new File(storageRoot(), "LTM.ini");
        write(ini, "[LTM-START]\r\nbtty-upper-threshold=70\r\nbtty-cycle-limit-on-start=3\r\n[LTM-END]\r\nfrom-ini=1\r\n");
        // A Download copy also exists, yet the root LTM.ini is offered first.
        write(new File(storageRoot(), "Download/LTM_CFG.txt"), "btty-upper-threshold=60\r\n");
        open();

        InstructionFragment offer = dialog("Message");
        assertEquals(context.getString(R.string.title_dialog_ini_file_found), offer.title);
        press(offer, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("application/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .setData(document(ini, "/document/primary%3ALTM.ini")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(70, prefs.getInt("battery_mod_upper_percent", -1));
        assertTrue(read(cfgFile()).contains("from-ini=1"));
    }

    @Test
    public void backAndUp() throws Exception {
        write(cfgFile(), CFG);
        open();

        openScreen("Ethernet");
        // Up from an unchanged screen returns straight to the root with no dialog.
        activity.onSupportNavigateUp();
        idle();
        assertTrue(shown() instanceof SettingsActivity.RootPreference);
        assertNull(dialog("Dialog"));

        openScreen("Ethernet");
        click("ethernet_enable");
        assertFalse(prefs.getBoolean("ethernet_enable", true));
        // Back after a change asks to discard. Confirming reverts ethernet_enable to true, returns
        // to the root and hides Apply.
        activity.onBackPressed();
        idle();
        InstructionFragment discard = dialog("Dialog");
        assertEquals(context.getString(R.string.title_dialog_discard_changes), discard.title);
        press(discard, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown() instanceof SettingsActivity.RootPreference);
        assertTrue(prefs.getBoolean("ethernet_enable", false));
        assertEquals(View.INVISIBLE, activity.applyButton.getVisibility());

        // At the root with a saved file, back asks to exit; cancel keeps the activity, and Up at
        // the root shows the same dialog.
        activity.onBackPressed();
        idle();
        InstructionFragment exit = dialog("Dialog");
        assertEquals(context.getString(R.string.title_dialog_exit), exit.title);
        press(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onSupportNavigateUp();
        idle();
        press(dialog("Dialog"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void idleTimeoutFinishes() throws Exception {
        write(cfgFile(), CFG);
        open();
        Timer first = activity.idleTimer;
        assertNotNull(first);

        // A touch restarts the idle timer by creating a new Timer.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotSame(first, activity.idleTimer);
        assertFalse(activity.isFinishing());

        // java.util.Timer waits on the real wall clock: bring its one task's deadline to now
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        // Timer's private fields sit in java.util, which plain reflection may not open under
        // strong encapsulation, so Unsafe reads and writes them by field offset.
        f.setAccessible(true);
        Unsafe u = (Unsafe) f.get(null);
        Object queue = u.getObject(activity.idleTimer, u.objectFieldOffset(Timer.class.getDeclaredField("queue")));
        // Timer's task queue is a heap that starts at index 1, so element [1] is the earliest
        // task, here the only one.
        TimerTask task = ((TimerTask[]) u.getObject(queue, u.objectFieldOffset(queue.getClass().getDeclaredField("queue"))))[1];
        assertTrue(task instanceof IdleTimerTask);
        long delay = task.scheduledExecutionTime() - System.currentTimeMillis();
        // The idle timeout is about five minutes: the remaining delay must fall between 290000 and
        // 300000 ms.
        assertTrue(String.valueOf(delay), delay > 290000 && delay <= 300000);
        // The timer thread waits on the queue's monitor, so the deadline is changed under that
        // lock and notify() wakes it to run the task now.
        synchronized (queue) {
            u.putLong(task, u.objectFieldOffset(TimerTask.class.getDeclaredField("nextExecutionTime")), System.currentTimeMillis());
            queue.notify();
        }
        // The task finishes the activity from the timer thread; this polls for up to 3 seconds of
        // real time.
        long end = System.currentTimeMillis() + 3000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(activity.isFinishing());
    }
}
