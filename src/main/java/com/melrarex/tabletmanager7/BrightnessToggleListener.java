/*
 * Lets the brightness schedule switch change freely, and when the switch is turned on while the
 * app cannot write system settings, it also raises an instruction dialog through the activity's
 * fragment manager.
 */
package com.melrarex.tabletmanager7;

import android.provider.Settings;

import androidx.preference.Preference;

/**
 * Switching the brightness schedule on without the write-settings permission shows the
 * instructions; their OK (205) opens the system page.
 */
public final class BrightnessToggleListener implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.BrightnessPreferenceFragment fragment;

    public BrightnessToggleListener(SettingsActivity.BrightnessPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only a change to on triggers the check. Turning off, or turning on with the permission
        // already granted, shows nothing.
        if (Boolean.TRUE.equals(newValue) && !Settings.System.canWrite(fragment.requireContext())) {
            InstructionFragment instructions = new InstructionFragment();
            instructions.title = fragment.getString(R.string.write_settings_title);
            instructions.message = fragment.getString(R.string.write_settings_message);
            instructions.hasNegative = true;
            instructions.requestCode = 205;
            // Relies on SettingsActivity.instance being set, and uses the activity's fragment
            // manager rather than the fragment's.
            instructions.show(SettingsActivity.instance.getSupportFragmentManager(), "Message");
        }
        // The switch turns on even without the permission; the dialog only explains how to grant
        // it.
        return true;
    }
}
