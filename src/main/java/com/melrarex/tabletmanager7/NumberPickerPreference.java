/*
 * Integer setting edited through a dialog, holding its range, wrap mode and current value. Each
 * constructor ends in initAttributes. It reads the XML attributes, loads the stored value, writes
 * it back, shows it as the summary and installs SettingsPickerHandler as the change listener.
 * NumberPickerDialogFragmentCompat uses these fields to drive the picker.
 */
package com.melrarex.tabletmanager7;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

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

		TypedArray attributes = context.obtainStyledAttributes (attrs, R.styleable.NumberPickerPreference, defStyleAttr, defStyleRes);
		// Defaults when the XML omits them: maximum 100, minimum 30, and no wrapping, which
		// overrides the field's true initializer.
		maxValue = attributes.getInteger (R.styleable.NumberPickerPreference_maxValue, 100);
		minValue = attributes.getInteger (R.styleable.NumberPickerPreference_minValue, 30);
		wrapSelectorWheel = attributes.getBoolean (R.styleable.NumberPickerPreference_wrapSelectorWheel, false);
		attributes.recycle ();

		// This file name is the one the default preferences store uses, so it matches the dialog
		// fragment's read. An unset key yields -1.
		SharedPreferences sp = context.getSharedPreferences (context.getPackageName () + "_preferences", Context.MODE_PRIVATE);
		currentValue = sp.getInt (getKey (), -1);

		onSetInitialValue (-1);
		// With nothing stored, the summary reads "-1".
		setSummary (Integer.toString (currentValue));

		setOnPreferenceChangeListener (new SettingsPickerHandler (0, this));
		setPositiveButtonText ("Set");
		setNegativeButtonText ("Cancel");
	}

	@Override
	public final void onSetInitialValue (Object defaultValue) {
		// getPersistedInt falls back to currentValue when nothing is stored, so a missing value is
		// written as currentValue.
		persistInt (getPersistedInt (currentValue));
	}

	@Override
	public boolean persistInt (int value) {
		return super.persistInt (value);
	}

	@Override
	public int getPersistedInt (int defaultReturnValue) {
		return super.getPersistedInt (defaultReturnValue);
	}
}
