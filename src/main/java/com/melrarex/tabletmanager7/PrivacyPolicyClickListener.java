/*
 * Opens the privacy policy dialog when its preference is clicked, using SettingsActivity.instance
 * for the fragment manager.
 */
package com.melrarex.tabletmanager7;

import androidx.preference.Preference;

public final class PrivacyPolicyClickListener implements Preference.OnPreferenceClickListener {

    public PrivacyPolicyClickListener() {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        new PrivacyPolicyFragment().show(SettingsActivity.instance.getSupportFragmentManager(), "Privacy Policy");
        // Returning true marks the click as handled.
        return true;
    }
}
