/*
 * Holds a time-of-day setting stored as a colon-separated hour and minute string in the default
 * shared preferences. Each constructor calls loadTime. loadTime reads that string, sets the
 * summary from it, parses hour and minute, and attaches the change listener and the button labels.
 * The public hour, minute and time fields are also read and written by the dialog fragment that
 * edits this preference.
 */
package com.melrarex.tabletmanager7;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

public class TimePickerPreference extends DialogPreference {
    public int hour = 6;
    public int minute = 0;
    public String time;

    public TimePickerPreference(Context context) {
        super(context, null);
        loadTime(context);
    }

    public TimePickerPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadTime(context);
    }

    public TimePickerPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        loadTime(context);
    }

    public TimePickerPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        loadTime(context);
    }

    /**
     * Hours outside 0 to 23 fall back to 0, so "25:10" and "-1" both give 0. A non-numeric part
     * throws NumberFormatException.
     */
    public static int parseHour(String timeString) {
        String[] split = timeString.split(":");
        return (Integer.parseInt(split[0]) < 0 || Integer.parseInt(split[0]) > 23) ? 0 : Integer.parseInt(split[0]);
    }

    /**
     * Any string without exactly one colon, such as "-1", yields minute 0, as does a minute
     * outside 0 to 59.
     */
    public static int parseMinute(String timeString) {
        String[] split = timeString.split(":");
        return (split.length != 2 || Integer.parseInt(split[1]) < 0 || Integer.parseInt(split[1]) > 59) ? 0 : Integer.parseInt(split[1]);
    }

    public final void loadTime(Context context) {
        this.time = PreferenceManager.getDefaultSharedPreferences(context).getString(getKey(), null);
        // A stored "-1" shows "N/A" but still parses below to 0:00. A missing value ends with the
        // "!!:!!" summary.
        if ("-1".equals(this.time)) {
            setSummary("N/A");
        } else {
            setSummary(this.time);
        }
        if (this.time != null) {
            this.hour = parseHour(this.time);
            this.minute = parseMinute(this.time);
        } else {
            setSummary("!!:!!");
        }
        setOnPreferenceChangeListener(new SettingsPickerHandler(3, this));
        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    /**
     * Made public so the dialog fragment, outside the library package, can persist the value.
     */
    @Override
    public boolean persistString(String value) {
        return super.persistString(value);
    }
}
