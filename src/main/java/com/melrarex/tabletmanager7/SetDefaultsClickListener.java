/*
 * Builds a confirmation dialog for resetting the settings to defaults and shows it through
 * SettingsActivity.instance. The click itself changes nothing.
 */
package com.melrarex.tabletmanager7;

import androidx.preference.Preference;

/**
 * Asks before the defaults are set; Continue delivers 202 to the activity.
 */
public final class SetDefaultsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.DefaultsPreferenceFragment fragment;

    public SetDefaultsClickListener(SettingsActivity.DefaultsPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        InstructionFragment confirm = new InstructionFragment();
        confirm.title = fragment.getString(R.string.title_dialog_set_defaults);
        confirm.message = fragment.getString(R.string.label_message_set_defaults);
        // Replaces the dialog's default positive label.
        confirm.positiveText = "Continue";
        confirm.hasNegative = true;
        // The code the activity uses to recognise this confirmation when Continue is pressed.
        confirm.requestCode = 202;
        confirm.show(SettingsActivity.instance.getSupportFragmentManager(), "Dialog");
        // Returning true marks the click as handled.
        return true;
    }
}
