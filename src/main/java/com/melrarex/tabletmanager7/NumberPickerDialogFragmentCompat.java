package com.melrarex.tabletmanager7;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import support.PreferenceStore;

/**
 * Dialog for NumberPickerPreference that shows a single centred NumberPicker.
 */
public class NumberPickerDialogFragmentCompat extends PreferenceDialogFragmentCompat  {

  public NumberPicker numberPicker;

  public static NumberPickerDialogFragmentCompat newInstance (String key) {
    NumberPickerDialogFragmentCompat fragment = new NumberPickerDialogFragmentCompat ();
    Bundle bundle = new Bundle (1);
    bundle.putString ("key", key);
    fragment.M (bundle);

    return fragment;
  }

  @Override
  public final void V (View view) {

    super.V (view);

    numberPicker.setMinValue (((NumberPickerPreference) U ()).minValue);
    numberPicker.setMaxValue (((NumberPickerPreference) U ()).maxValue);
    numberPicker.setWrapSelectorWheel (((NumberPickerPreference) U ()).wrapSelectorWheel);

    // reload the stored value before showing it
    NumberPickerPreference preference = (NumberPickerPreference) U ();
    // The value is re-read from the default preferences each time the dialog binds, -1 when
    // absent. NumberPicker.setValue clamps or wraps a value outside min..max.
    preference.currentValue = PreferenceStore.getDefaultPreferences (preference.c).getInt (preference.n, -1);
    preference.v (preference.f (preference.currentValue));
    numberPicker.setValue (preference.currentValue);
  }

  @Override
  public final View W () {

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
                                              ViewGroup.LayoutParams.WRAP_CONTENT,
                                              ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    // numberPicker is created only here; the other overrides use it after this has run.
    numberPicker = new NumberPicker (j ());
    numberPicker.setLayoutParams (params);

    FrameLayout dialogView = new FrameLayout (j ());
    dialogView.addView (numberPicker);

    return dialogView;
  }

  @Override
  public final void X (boolean positiveResult) {
    if (positiveResult) {
      // Clearing focus commits any number typed into the picker's text field before getValue reads
      // it.
      numberPicker.clearFocus();
      int newValue = numberPicker.getValue ();
      if (((NumberPickerPreference) U ()).a (newValue)) {
        ((NumberPickerPreference) U ()).v (newValue);
      }
    }
  }
}
