package com.melrarex.tabletmanager7;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceDialogFragmentCompat;

import common.AlertParams;
import dialog.DialogHolder;
import prefs.PreferenceStore;

public class ListPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    /**
     * These arrays are static, so all instances share them. entries and entryValues must list the
     * same items in the same order.
     */
    static public CharSequence[] entries;

    static public CharSequence[] entryValues;

    public int selectedIndex;

    @Override
    public final void Y(DialogHolder builder) {
        ListPreferenceWithHelp preference = (ListPreferenceWithHelp) U();
        String key = preference.n;
        SharedPreferences sp = PreferenceStore.getPreferences(preference.c);
        String value = sp.getString(key, null);
        int clickedDialogEntryIndex = -1;
        if (value != null
                && entryValues != null) {
            // The search runs from the end, so for duplicate values the last index wins. With no
            // stored value or no match, the index stays -1 and no row is checked.
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (TextUtils.equals(entryValues[i].toString(), value)) {
                    clickedDialogEntryIndex = i;
                    break;
                }
            }
        }
        selectedIndex = clickedDialogEntryIndex;

        // With no positive button, the selection is applied in X, which acts only on a
        // non-positive result.
        Object holder = builder.params;

        ((AlertParams) holder).neutralText
                = ((ListPreferenceWithHelp) U()).helpLabel;
        ((AlertParams) holder).neutralListener = this;

        ((AlertParams) holder).items = entries;
        ((AlertParams) builder.params).itemsListener = this;
        ((AlertParams) builder.params).checkedItem = clickedDialogEntryIndex;
        ((AlertParams) builder.params).singleChoice = true;
        ((AlertParams) holder).positiveText = null;
        ((AlertParams) holder).positiveListener = null;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        r0 = which;
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                SettingsActivity.instance.onHelpRequested();
                Intent dialogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        ((ListPreferenceWithHelp) U()).helpUrl));
                j().startActivity(dialogIntent);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            case 0:
            // Only the first three rows update selectedIndex.
            case 1:
            case 2:
                selectedIndex = which;
                break;
        }
        // Help and cancel reach this call with the index found when the dialog opened.
        P(false, false);
    }

    @Override
    public final void X(boolean positiveResult) {
        // Apply the selected entry when the dialog closes without a positive result and the change is accepted
        if (!positiveResult && selectedIndex >= 0 &&
                ((ListPreferenceWithHelp) U()).a(entryValues[selectedIndex])) {
            ListPreferenceWithHelp preference = (ListPreferenceWithHelp) U();
            // This cast assumes entryValues holds Strings.
            String val = (String) entryValues[selectedIndex];
            preference.w(val);
        }
    }
}
