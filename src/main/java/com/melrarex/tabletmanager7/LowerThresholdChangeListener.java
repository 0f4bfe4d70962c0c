/*
 * Mirrors a new lower threshold into the preference summary and the fragment's lowerThreshold
 * field, then accepts the change.
 */
package com.melrarex.tabletmanager7;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

/**
 * Shows the new lower threshold as the summary and keeps it in the fragment.
 */
public final class LowerThresholdChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.BatteryModPreferenceFragment fragment;
    public final SwitchPreferenceCompat modActivated;
    public final Preference pref;

    public LowerThresholdChangeListener(SettingsActivity.BatteryModPreferenceFragment fragment,
                                        SwitchPreferenceCompat modActivated, Preference pref) {
        this.fragment = fragment;
        this.modActivated = modActivated;
        this.pref = pref;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The summary is set before parsing, so it already shows the new text if the parse below
        // throws.
        pref.setSummary(newValue.toString());
        // Expects whole-number text such as "25". Text like "12.5" makes parseInt throw
        // NumberFormatException.
        fragment.lowerThreshold = Integer.parseInt(newValue.toString());
        return true;
    }
}
