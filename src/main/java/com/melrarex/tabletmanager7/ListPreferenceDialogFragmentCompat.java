/*
 * Shows a ListPreferenceWithHelp as a single-choice dialog with a neutral button that opens the
 * preference's help URL. onPrepareDialogBuilder preselects the item that matches the stored value,
 * onClick records a tapped item in selectedIndex and dismisses the dialog, and onDialogClosed
 * writes the recorded entry value to the preference. Labels and values come from the static
 * entries and entryValues arrays, which every instance shares and which must be filled in matching
 * order before the dialog is shown.
 */
package com.melrarex.tabletmanager7;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceDialogFragmentCompat;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

public class ListPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    /**
     * Labels shown in the list; being static, every open dialog uses the same set.
     */
    static public CharSequence[] entries;

    /**
     * Values stored on selection, index-aligned with entries, so choosing entries[i] stores
     * entryValues[i].
     */
    static public CharSequence[] entryValues;

    /**
     * Index into entryValues of the pending choice; -1 means nothing is written on close.
     */
    public int selectedIndex;

    @Override
    protected final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ListPreferenceWithHelp preference = (ListPreferenceWithHelp) getPreference();
        String key = preference.getKey();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        String value = sp.getString(key, null);
        int clickedDialogEntryIndex = -1;
        if (value != null
                && entryValues != null) {
            // The search runs from the end, so if a value appears twice the later index is
            // preselected; no match leaves -1, and no item is checked.
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (TextUtils.equals(entryValues[i].toString(), value)) {
                    clickedDialogEntryIndex = i;
                    break;
                }
            }
        }
        selectedIndex = clickedDialogEntryIndex;

        // With no positive button, the selection is applied in onDialogClosed, which acts only on a
        // non-positive result.
        builder.setNeutralButton(((ListPreferenceWithHelp) getPreference()).helpLabel, this);
        builder.setSingleChoiceItems(entries, clickedDialogEntryIndex, this);
        builder.setPositiveButton(null, null);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        switch (which) {
            // The help URL opens through ACTION_VIEW in whichever app handles it.
            case DialogInterface.BUTTON_NEUTRAL:
                Intent dialogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        ((ListPreferenceWithHelp) getPreference()).helpUrl));
                requireContext().startActivity(dialogIntent);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            // Only list positions 0 to 2 are recorded; a tap at a later position keeps the earlier
            // selectedIndex.
            case 0:
            case 1:
            case 2:
                selectedIndex = which;
                break;
        }
        // Every click closes the dialog, so one tap on an item both selects it and commits it
        // through onDialogClosed.
        dismiss();
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        // Apply the selected entry when the dialog closes without a positive result and the change is accepted
        if (!positiveResult && selectedIndex >= 0 &&
                ((ListPreferenceWithHelp) getPreference()).callChangeListener(entryValues[selectedIndex])) {
            ListPreferenceWithHelp preference = (ListPreferenceWithHelp) getPreference();
            // The cast requires entryValues to hold Strings; setValue then stores the value
            // through the preference.
            String newValue = (String) entryValues[selectedIndex];
            preference.setValue(newValue);
        }
    }
}
