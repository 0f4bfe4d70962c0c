package com.melrarex.tabletmanager7;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import support.PreferenceStore;

/**
 * Preference edited through NumberPickerDialogFragmentCompat; currentValue mirrors the stored int.
 */
public class NumberPickerPreference extends DialogPreference {

	public int         currentValue;
	public int         maxValue;
	public int         minValue;
	public boolean     wrapSelectorWheel = true;

	public NumberPickerPreference (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super (context, attrs, defStyleAttr, defStyleRes);
		initAttributes (context, attrs, defStyleAttr, defStyleRes);
	}

	public NumberPickerPreference (Context context, AttributeSet attrs, int defStyleAttr) {
		super (context, attrs, defStyleAttr);
		initAttributes (context, attrs, defStyleAttr, 0);
	}

	public NumberPickerPreference (Context context, AttributeSet attrs) {
		super (context, attrs);
		initAttributes (context, attrs, 0, 0);
	}

	public NumberPickerPreference (Context context) {
		super (context, null);
		initAttributes (context, null, 0, 0);
	}

	public final void initAttributes (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

		TypedArray attributes = context.obtainStyledAttributes (attrs, Styleables.NUMBER_PICKER_PREFERENCE, defStyleAttr, defStyleRes);
		// Indexes 0, 1 and 2 must follow the attribute order in
		// Styleables.NUMBER_PICKER_PREFERENCE: max, min, wrap.
		maxValue = attributes.getInteger (0, 30);
		minValue = attributes.getInteger (1, 100);
		wrapSelectorWheel = attributes.getBoolean (2, false);
		// A TypedArray must be recycled once its values are read.
		attributes.recycle ();

		SharedPreferences sp = context.getSharedPreferences (PreferenceStore.getDefaultPreferencesName (context), Context.MODE_PRIVATE);
		// -1 when nothing has been stored yet.
		currentValue = sp.getInt (n, -1);

		t (-1);
		y (Integer.toString (currentValue));

		this.g = new SettingsPickerHandler (0, this);
		S_3 = "Set";
		this.T = "Cancel";
	}

	@Override
	public final void t (Object _v) {
		v (f (currentValue));
	}
}
