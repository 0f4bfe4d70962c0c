/*
 * Accepts every change to the hardware reset preference it listens on and adds no side effect of
 * its own.
 */
package com.melrarex.tabletmanager7;

import androidx.preference.Preference;

public final class HardwareResetToggleListener implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.HardwareResetPreferenceFragment fragment;

    public HardwareResetToggleListener(SettingsActivity.HardwareResetPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the preference store the new value.
        return true;
    }
}
