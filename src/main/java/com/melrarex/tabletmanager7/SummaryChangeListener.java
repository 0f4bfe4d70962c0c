/*
 * A shared listener for any preference: it updates only the summary and always accepts the change.
 */
package com.melrarex.tabletmanager7;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

/**
 * Shows the new value as the summary; a list preference shows the entry of the value.
 */
public final class SummaryChangeListener implements Preference.OnPreferenceChangeListener {

    public SummaryChangeListener() {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            // For example, entry values {"0","1"} with entries {"Off","On"} and a new value of "1"
            // show "On". An unlisted value clears the summary.
            int index = list.findIndexOfValue(newValue.toString());
            preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
        } else {
            preference.setSummary(newValue.toString());
        }
        return true;
    }
}
