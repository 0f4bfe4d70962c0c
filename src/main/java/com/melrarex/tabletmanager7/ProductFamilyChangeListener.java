/*
 * Swaps which of two list preferences is on the settings screen according to the chosen product
 * family, then shows the family's entry label as its summary. The change is always accepted.
 */
package com.melrarex.tabletmanager7;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

/**
 * Family "2" shows the battery protection type, any other family the board type.
 */
public final class ProductFamilyChangeListener implements Preference.OnPreferenceChangeListener {
    public final ListPreference family;
    public final PreferenceScreen screen;
    public final ListPreferenceWithHelp boardType;
    public final ListPreferenceWithHelp protection;

    public ProductFamilyChangeListener(ListPreference family, PreferenceScreen screen,
                                       ListPreferenceWithHelp boardType, ListPreferenceWithHelp protection) {
        this.family = family;
        this.screen = screen;
        this.boardType = boardType;
        this.protection = protection;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String value = newValue.toString();
        // Compares the text form, so only the exact value "2" selects the protection type.
        if (value.equals("2")) {
            // Removing first and then adding keeps exactly one of the two preferences on the
            // screen after every change.
            screen.removePreference(boardType);
            screen.addPreference(protection);
        } else {
            screen.removePreference(protection);
            screen.addPreference(boardType);
        }
        // findIndexOfValue gives -1 for a value that is not among the entry values, and the
        // summary is then cleared to null.
        int index = family.findIndexOfValue(value);
        family.setSummary(index >= 0 ? family.getEntries()[index] : null);
        return true;
    }
}
