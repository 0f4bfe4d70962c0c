/*
 * Dialog fragment that edits a NumberPickerPreference. onCreateDialogView builds a centered
 * NumberPicker. onBindDialogView then copies the preference's range and wrap setting and loads the
 * stored value. A positive close passes the picked value through the preference's change listener
 * before persisting it.
 */
package com.melrarex.tabletmanager7;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import androidx.preference.PreferenceManager;

public class NumberPickerDialogFragmentCompat extends PreferenceDialogFragmentCompat  {

  public NumberPicker numberPicker;

  public static NumberPickerDialogFragmentCompat newInstance (String key) {
    NumberPickerDialogFragmentCompat fragment = new NumberPickerDialogFragmentCompat ();
    Bundle bundle = new Bundle (1);
    // PreferenceDialogFragmentCompat looks up its preference by the "key" argument, so the key
    // must be stored under this exact name.
    bundle.putString ("key", key);
    fragment.setArguments (bundle);

    return fragment;
  }

  @Override
  public final void onBindDialogView (View view) {

    super.onBindDialogView (view);

    // numberPicker is set in onCreateDialogView, which runs before this method.
    numberPicker.setMinValue (((NumberPickerPreference) getPreference ()).minValue);
    numberPicker.setMaxValue (((NumberPickerPreference) getPreference ()).maxValue);
    numberPicker.setWrapSelectorWheel (((NumberPickerPreference) getPreference ()).wrapSelectorWheel);

    // reload the stored value before showing it
    NumberPickerPreference preference = (NumberPickerPreference) getPreference ();
    // Reads the default preferences store with -1 as the fallback, then writes back the persisted
    // value, which is that same number when one is stored.
    preference.currentValue = PreferenceManager.getDefaultSharedPreferences (preference.getContext ()).getInt (preference.getKey (), -1);
    preference.persistInt (preference.getPersistedInt (preference.currentValue));
    numberPicker.setValue (preference.currentValue);
  }

  @Override
  protected final View onCreateDialogView (Context context) {

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
                                              ViewGroup.LayoutParams.WRAP_CONTENT,
                                              ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    numberPicker = new NumberPicker (context);
    numberPicker.setLayoutParams (params);

    FrameLayout dialogView = new FrameLayout (context);
    dialogView.addView (numberPicker);

    return dialogView;
  }

  @Override
  public final void onDialogClosed (boolean positiveResult) {
    if (positiveResult) {
      // Clearing focus takes in a value still being typed into the picker's text field before
      // getValue reads it.
      numberPicker.clearFocus();
      int newValue = numberPicker.getValue ();
      // The listener installed by NumberPickerPreference can veto the change, and then nothing is
      // persisted.
      if (((NumberPickerPreference) getPreference ()).callChangeListener (newValue)) {
        ((NumberPickerPreference) getPreference ()).persistInt (newValue);
      }
    }
  }
}
