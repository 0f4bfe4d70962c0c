/*
 * Edits a TimePickerPreference through a dialog that holds a single TimePicker. The library
 * creates the picker view, then binds it. Binding re-reads the stored string and parses it into
 * the preference's hour and minute before it sets the picker. On a positive close, the picked
 * values go back into the preference as hour:minute text. That text is persisted only if the
 * preference's change listener accepts it.
 */
package com.melrarex.tabletmanager7;

import android.content.Context;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

public class TimePickerDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    public TimePicker timePicker;

    @Override
    public final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        TimePickerPreference preference = (TimePickerPreference) getPreference();
        String time = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), null);
        preference.time = time;
        // With nothing stored, the picker keeps the preference's current hour and minute, which
        // start at 6 and 0.
        if (time != null) {
            preference.hour = TimePickerPreference.parseHour(time);
            preference.minute = TimePickerPreference.parseMinute(preference.time);
        }
        this.timePicker.setHour(((TimePickerPreference) getPreference()).hour);
        this.timePicker.setMinute(((TimePickerPreference) getPreference()).minute);
    }

    @Override
    protected final View onCreateDialogView(Context context) {
        this.timePicker = new TimePicker(context);
        return this.timePicker;
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            ((TimePickerPreference) getPreference()).hour = this.timePicker.getHour();
            ((TimePickerPreference) getPreference()).minute = this.timePicker.getMinute();
            // Only the minute is zero-padded, so 9 hours and 5 minutes give hour text "9" and
            // minute text "05".
            String paddedMinute = String.format("%02d", ((TimePickerPreference) getPreference()).minute);
            String timeText = text.StringUtil.join(Integer.toString(((TimePickerPreference) getPreference()).hour), ":", paddedMinute);
            // The hour and minute fields are already updated even when the listener rejects the
            // text and nothing is persisted.
            if (((TimePickerPreference) getPreference()).callChangeListener(timeText)) {
                ((TimePickerPreference) getPreference()).persistString(timeText);
            }
        }
    }
}
