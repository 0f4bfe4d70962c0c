package com.melrarex.tabletmanager7;

import androidx.preference.Preference;

import prefs.PreferenceClickHandler;

public final class AboutAppClickListener implements PreferenceClickHandler {
    public final SettingsActivity.AboutPreferenceFragment aboutFragment;

    public AboutAppClickListener(SettingsActivity.AboutPreferenceFragment aboutFragment) {
        this.aboutFragment = aboutFragment;
    }

    /**
     * Each click builds a new InstructionFragment. SettingsActivity.instance must be non-null by
     * then, or this throws.
     */
    @Override
    public final void onPreferenceClick(Preference preference) {
        var fragment = new InstructionFragment();
        fragment.message = aboutFragment.n(2131755242);
        fragment.title = aboutFragment.n(2131755036);
        fragment.T(SettingsActivity.instance.k(), "About LTM");
    }
}
