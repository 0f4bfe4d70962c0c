/*
 * Handles a click on the about preference by building an InstructionFragment whose title and
 * message come from the about fragment's string resources, then showing it as a dialog.
 */
package com.melrarex.tabletmanager7;

import androidx.preference.Preference;


public final class AboutAppClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.AboutPreferenceFragment aboutFragment;

    public AboutAppClickListener(SettingsActivity.AboutPreferenceFragment aboutFragment) {
        this.aboutFragment = aboutFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        var fragment = new InstructionFragment();
        fragment.message = aboutFragment.getString(R.string.about_message);
        fragment.title = aboutFragment.getString(R.string.about_title);
        // Goes through the static SettingsActivity.instance, so that field must be set before any
        // click, or this line throws.
        fragment.show(SettingsActivity.instance.getSupportFragmentManager(), "About LTM");
        // Returning true tells the preference the click was handled.
        return true;
    }
}
