/*
 * Reacts to any shared preference change by enabling and showing the settings activity's apply
 * button and setting the static defaultsApplied flag; ApplyButtonListener reverses all three on
 * save.
 */
package com.melrarex.tabletmanager7;

import android.content.SharedPreferences;
import android.view.View;

public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SettingsActivity activity;
    public PrefsChangeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The key and preferences are ignored, so every change, to any key, reveals the button.
        this.activity.applyButton.setEnabled(true);
        this.activity.applyButton.setVisibility(View.VISIBLE);
        SettingsActivity.defaultsApplied = true;
    }
}
