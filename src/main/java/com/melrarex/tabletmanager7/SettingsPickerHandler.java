/*
 * Serves as three different listeners for settings, and target's type depends on the role. As a
 * picker callback it checks the file picked for SettingsActivity's configLocation 1, 2 or 3. It
 * then persists the URI grant, loads and saves the configuration and closes the activity, or it
 * shows a wrong-file dialog. As a preference change listener it mirrors the new value into the
 * summary of a NumberPickerPreference for kind 0 or a TimePickerPreference otherwise. As a click
 * listener it opens a HelpFragment with target as its source string.
 */
package com.melrarex.tabletmanager7;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class SettingsPickerHandler implements Preference.OnPreferenceChangeListener, androidx.activity.result.ActivityResultCallback, Preference.OnPreferenceClickListener {
    /**
     * Only onPreferenceChange reads kind.
     */
    public final int kind;
    /**
     * A SettingsActivity for picker results, the preference itself for change events, or a String
     * for clicks; a mismatch throws ClassCastException at the cast.
     */
    public final Object target;

    public SettingsPickerHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Copies the picked config into LTM_CFG.txt. When that fails, nothing is loaded or saved and
     * settings stay open with the failure shown.
     */
    private static boolean copied(SettingsActivity settingsActivity) {
        if (settingsActivity.copyConfigToFile(settingsActivity.configFile.getAbsolutePath())) {
            return true;
        }
        // Callers set suppressMessage before copying; a failure resets it to false.
        settingsActivity.suppressMessage = false;
        InstructionFragment failed = new InstructionFragment();
        failed.title = settingsActivity.getString(R.string.import_failed_title);
        failed.message = settingsActivity.getString(R.string.import_read_error);
        failed.show(settingsActivity.getSupportFragmentManager(), "Message");
        return false;
    }

    @Override
    public void onActivityResult(Object pickerResult) {
        ActivityResult picked = (ActivityResult) pickerResult;
        // Only RESULT_OK is handled. The permission log at the end runs either way.
        if (picked.getResultCode() == Activity.RESULT_OK) {
            SettingsActivity settingsActivity = (SettingsActivity) this.target;
            int configLocation = settingsActivity.configLocation;
            Intent pickedIntent = picked.getData();
            // configLocation chooses which URI field is filled, how the pick is checked and which
            // DialogClickListener mode (0, 1 or 2) a wrong file gets; any other value does
            // nothing.
            if (configLocation == 1) {
                Uri uri = settingsActivity.lastDownloadUri = pickedIntent.getData();
                ContentResolver resolver = SettingsActivity.instance.getContentResolver();
                String name = null;
                Cursor cursor = null;
                try {
                    try {
                        // A failed query, or a null or empty cursor, leaves name null, which
                        // counts as the wrong file.
                        cursor = resolver.query(uri, new String[]{"_display_name"}, null, null, null);
                        if (cursor.moveToFirst() && !cursor.isNull(0)) {
                            name = cursor.getString(0);
                        }
                    } catch (Exception e) {
                        Log.w("DocumentFile", "Failed query: " + e);
                    }
                } finally {
                    util.ConfigUtils.closeQuietly(cursor);
                }
                if (name != null && name.equals("LTM_CFG.txt")) {
                    // keep only the read/write grant flags
                    int flags = pickedIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Intent flags 0x43 keep only 0x3, the read and write modes that
                    // takePersistableUriPermission accepts.
                    settingsActivity.getContentResolver().takePersistableUriPermission(settingsActivity.lastDownloadUri, flags);
                    // This path stores the URI in the default preferences, a different file from
                    // the package-named one that MainActivity's import uses.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.instance).edit();
                    editor.putString("lastDownloadUri", settingsActivity.lastDownloadUri.toString());
                    editor.apply();
                    settingsActivity.suppressMessage = true;
                    // A failed copy returns here, so nothing is loaded or saved and the permission
                    // log at the end is skipped.
                    if (!copied(settingsActivity)) return;
                    // The order is copy, loadConfig, saveConfig, then finish, so settings close
                    // only after a successful copy.
                    settingsActivity.loadConfig();
                    settingsActivity.saveConfig();
                    settingsActivity.finish();
                } else {
                    InstructionFragment wrongFileFragment = new InstructionFragment();
                    wrongFileFragment.positiveListener = new DialogClickListener(this, wrongFileFragment, 0);
                    wrongFileFragment.message = settingsActivity.getString(R.string.wrong_file_download);
                    wrongFileFragment.title = settingsActivity.getString(R.string.wrong_file_title);
                    wrongFileFragment.show(settingsActivity.getSupportFragmentManager(), "Message");
                }
            } else if (configLocation == 2) {
                // Here the check is a substring of the URI path rather than the display name: a
                // path ending in Contents/LTM_CFG.txt passes, one ending in Download/LTM_CFG.txt
                // does not.
                if ((settingsActivity.lastContentsUri = pickedIntent.getData()).getPath().contains("Contents/LTM_CFG.txt")) {
                    int flags = pickedIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    settingsActivity.getContentResolver().takePersistableUriPermission(settingsActivity.lastContentsUri, flags);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.instance).edit();
                    editor.putString("lastContentsUri", settingsActivity.lastContentsUri.toString());
                    // commit writes synchronously, where the configLocation 1 branch uses apply.
                    editor.commit();
                    settingsActivity.suppressMessage = true;
                    if (!copied(settingsActivity)) return;
                    settingsActivity.loadConfig();
                    settingsActivity.saveConfig();
                    settingsActivity.finish();
                } else {
                    InstructionFragment wrongFileFragment = new InstructionFragment();
                    wrongFileFragment.positiveListener = new DialogClickListener(this, wrongFileFragment, 1);
                    wrongFileFragment.message = settingsActivity.getString(R.string.wrong_file_contents);
                    wrongFileFragment.title = settingsActivity.getString(R.string.wrong_file_title);
                    wrongFileFragment.show(settingsActivity.getSupportFragmentManager(), "Message");
                }
            } else if (configLocation == 3) {
                // The path must contain primary:LTM.ini. The URI is kept in rootConfigDocumentUri
                // but is not written to preferences.
                if ((settingsActivity.rootConfigDocumentUri = pickedIntent.getData()).getPath().contains("primary:LTM.ini")) {
                    int flags = pickedIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    settingsActivity.getContentResolver().takePersistableUriPermission(settingsActivity.rootConfigDocumentUri, flags);
                    try {
                        InputStream inputStream = settingsActivity.getContentResolver().openInputStream(settingsActivity.rootConfigDocumentUri);
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        String content = "";
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            } else {
                                content = content + line + "\n";
                            }
                        }
                        bufferedReader.close();
                    } catch (Exception ignored) {
                        boolean iniMissing = SettingsActivity.iniMissing;
                    }
                    // Unlike the other two branches there is no copy step, and saveConfig runs
                    // before loadConfig.
                    settingsActivity.suppressMessage = true;
                    settingsActivity.saveConfig();
                    settingsActivity.loadConfig();
                    settingsActivity.finish();
                } else {
                    InstructionFragment wrongFileFragment = new InstructionFragment();
                    wrongFileFragment.positiveListener = new DialogClickListener(this, wrongFileFragment, 2);
                    wrongFileFragment.message = settingsActivity.getString(R.string.wrong_file_root);
                    wrongFileFragment.title = settingsActivity.getString(R.string.wrong_file_title);
                    wrongFileFragment.show(settingsActivity.getSupportFragmentManager(), "Message");
                }
            }
        }
        boolean iniMissing = SettingsActivity.iniMissing;
        // Runs for every result code, including cancellation, and uses SettingsActivity.instance.
        Log.d("ltm-app", "permissions after using picker: " + SettingsActivity.instance.getContentResolver().getPersistedUriPermissions());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (this.kind) {
            case 0:
                ((NumberPickerPreference) this.target).setSummary(newValue.toString());
                return true;
            default:
                ((TimePickerPreference) this.target).setSummary(newValue.toString());
                return true;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        // target must be a String here, passed to HelpFragment under the key source.
        args.putString("source", (String) this.target);
        fragment.setArguments(args);
        fragment.show(SettingsActivity.instance.getSupportFragmentManager(), "Help");
        // Returning true marks the click as handled.
        return true;
    }
}
