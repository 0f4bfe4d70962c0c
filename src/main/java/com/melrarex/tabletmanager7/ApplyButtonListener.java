/*
 * Saves the configuration when the apply button is clicked, then disables and hides the button and
 * clears defaultsApplied, undoing what PrefsChangeListener sets.
 */
package com.melrarex.tabletmanager7;

import android.view.View;

public final class ApplyButtonListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public ApplyButtonListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The save runs before the button is hidden.
        this.activity.saveConfig();
        this.activity.applyButton.setEnabled(false);
        this.activity.applyButton.setVisibility(View.INVISIBLE);
        SettingsActivity.defaultsApplied = false;
    }
}
