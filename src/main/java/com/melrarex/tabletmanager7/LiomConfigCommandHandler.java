/*
 * Applies configuration commands to the app's settings. findHandlerMethod resolves a handler for
 * each ConfigKey by reflection. The @Keep handlers check or adjust an incoming value, saveSetting
 * stores a value in SharedPreferences, and writeConfigFile exports the settings to a text file.
 * The public context, prefs and config fields are read directly, so they must be set before the
 * methods that use them. The threshold checks read config's battery thresholds, which
 * handleNoBatteryModulations overwrites, so a check reflects whatever was stored last.
 */
package com.melrarex.tabletmanager7;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import util.ConfigUtils;
import androidx.annotation.Keep;
import app.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LiomConfigCommandHandler {
    public Context context;
    /**
     * Preference store that saveSetting and handleNoBatteryModulations edit; it must be set before
     * either is called.
     */
    public SharedPreferences prefs;
    /**
     * Each saving method replaces this with a fresh editor at its start, so an editor from an
     * earlier call is never reused.
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * In-memory settings: the threshold checks read its battery fields, and
     * handleNoBatteryModulations and writeConfigFile update it.
     */
    public UserConfig config;

    public DebugLog debugLog;

    public int counter = 0;

    public static void logError(String message) {
        Log.e("LiomConfigCommandHandler", message);
    }


    /**
     * Stamps a revision time and two derived switches into the package-named preferences, then
     * writes the ConfigUtils.buildConfigText result to LTM_CFG.txt in the external files
     * directory. It returns false only when opening or writing the file throws IOException.
     */
    public final boolean writeConfigFile() {
        Context context = this.context;
        File ltmConfigDir = context.getExternalFilesDir(null);
        new File(ltmConfigDir, "LTM_CFG.txt");

        {
            SharedPreferences packagePrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = packagePrefs.edit();
            // Date and time are joined by a comma, with seconds included; the same string goes
            // into both config and the preferences.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd,HH:mm:ss"));
            config.ltm_setup_rev = timestamp;
            config.ltm_setup_rev_set = true;

            editor.putString("ltm_setup_rev", timestamp);
            // The file text writes the times and the frequency only while these switches are on.
            editor.putBoolean("brightness_swap_enabled", config.brightness_time_1 != -1 && config.brightness_time_2 != -1);
            editor.putBoolean("hardware_reset_enabled", config.hardware_reset_frequency != 0);
            // apply updates the in-memory preferences at once, before buildConfigText runs below.
            editor.apply();
        }
        String configText = ConfigUtils.buildConfigText(context);
        Log.d("ltm-app", "new config file changes\n" + configText);

        File out = new File(ltmConfigDir, "LTM_CFG.txt");
        // The stream is opened without append, so each write replaces the whole file.
        try (FileOutputStream fout = new FileOutputStream(out)) {
            OutputStreamWriter writer = new OutputStreamWriter(fout);

            writer.append(configText);
            writer.flush();
            writer.close();
            fout.close();
            Log.d("ltm-app", "done writing in generateIni()");
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    // Looks up the handler by reflection; time settings take their value as a String
    public final Method findHandlerMethod(ConfigKey key) {
        Method m;
        Class<?> c = this.getClass();
        try {
            m = c.getMethod(key.handlerName, key == ConfigKey.FIRST_TIME_SETTING || key == ConfigKey.SECOND_TIME_SETTING
                    || key == ConfigKey.THIRD_TIME_SETTING
                    || key == ConfigKey.FOURTH_TIME_SETTING ? String.class : key.handlerArgType);
        } catch (Exception e) {
            logError("EXC: " + e.getMessage());
            m = null;
        }

        return m;
    }

    /**
     * Stores one integer under key.prefKey, converted to the key's prefType. A null value or a
     * null prefKey stores nothing, and a prefType other than Integer, String or Boolean is
     * skipped, but apply still runs in each case.
     */
    public final void saveSetting(ConfigKey key, Integer value) {
        prefsEditor = prefs.edit();

        if (value != null) {
            String xmlSettingName = key.prefKey;
            if (xmlSettingName != null) {
                if (key.prefType == Integer.class) {
                    prefsEditor.putInt(xmlSettingName, value);
                } else {
                    if (key.prefType == String.class) {
                        // Time values arrive as integers such as 930, which formatTime turns into
                        // "9:30".
                        if (key == ConfigKey.FIRST_TIME_SETTING
                                || key == ConfigKey.SECOND_TIME_SETTING
                                || key == ConfigKey.THIRD_TIME_SETTING
                                || key == ConfigKey.FOURTH_TIME_SETTING) {
                            // store time values in H:MM form
                            prefsEditor.putString(xmlSettingName, formatTime("" + value));
                        } else {
                            // Other String settings keep the plain decimal text, so 15 is stored
                            // as "15".
                            prefsEditor.putString(xmlSettingName, "" + value);
                        }
                    } else {
                        if (key.prefType == Boolean.class) {
                            // Only 1 means true; 0, 2 or any other number stores false.
                            boolean xmlSettingValue = (value == 1) ? true : false;
                            // invert on inverse settings
                            if (key == ConfigKey.INVERTED_SWITCH) {
                                // For this key only 0 stores true, so 1 and every other value
                                // store false.
                                xmlSettingValue = value == 0;
                            }
                            prefsEditor.putBoolean(xmlSettingName, xmlSettingValue);
                        }
                    }
                }
            }
        }

        prefsEditor.apply();
    }

    /**
     * Input of 1 or 2 digits is padded to 3 ("30" becomes "0:30"). Other input must have 3 or 4
     * characters; otherwise the result is "-1". A null input is caught and
     * also gives "-1". For example, "0930" becomes "09:30".
     */
    public static String formatTime(String timeString) {
        String result = "-1";
        try {
            // Short digit strings are left-padded to three places, so "5" becomes "005" and then
            // "0:05".
            if (timeString.matches("\\d{1,2}")) timeString = String.format("%03d", Integer.parseInt(timeString));
            if (timeString.length() < 3 || timeString.length() > 4) {
                return result;
            }
            // The last two characters become the minutes and the one before them the hour, so
            // "930" gives "9:" and then "9:30".
            result = timeString.charAt(timeString.length() - 3) + ":";
            result +=
                    timeString.charAt(timeString.length() - 2) + "" +
                            timeString.charAt(timeString.length() - 1);
            if (timeString.length() == 4) {
                // With four characters the leading one is prepended, so "1245" yields "12:45".
                result = timeString.charAt(timeString.length() - 4) + result;
            }
        } catch (Exception e) {
            logError("Failed to format time: " + e.getMessage());
        }
        return result;
    }

    @Keep
    public ResultCode handleNoBatteryModulations(Integer value) {
        ResultCode result = ResultCode.SUCCESS;
        // A value of 1 pins both thresholds to 100; any other value restores the UserConfig
        // defaults.
        int upperVal = value == 1 ? 100 : UserConfig.BTTY_UPPER_THRESHOLD;
        int lowerVal = value == 1 ? 100 : UserConfig.BTTY_LOWER_THRESHOLD;
        try {
            // The in-memory config and the preferences get the same values, so the threshold
            // checks see what was stored.
            config.upper_threshold_std = upperVal;
            config.lower_threshold_std = lowerVal;
            prefsEditor = prefs.edit();
            prefsEditor.putInt("battery_mod_upper_percent", upperVal);
            prefsEditor.putInt("battery_mod_lower_percent", lowerVal);
            prefsEditor.apply();
        } catch (Exception e) {
            result = ResultCode.UNKNOWN_ERROR;
            logError("Exception " + e.getMessage());
        }
        return result;
    }

    @Keep
    public Integer handleSetBatteryCycleLimit(Integer value) {
        // Values at or below the minimum are raised to it, except 0, which is returned unchanged.
        if (value <= UserConfig.BTTY_CYCLE_MIN && value != 0) {
            return UserConfig.BTTY_CYCLE_MIN;
        }
        return value;
    }

    @Keep
    public Integer handleSetBatteryCycleLimitOnStart(Integer value) {
        // 1 is replaced by 2; every other value, 0 included, passes through.
        if (value == 1) {
            return 2;
        }
        return value;
    }

    /**
     * Only checks the value; nothing is stored. While no_btty_modulation is 1, the lower threshold
     * must be 100. Otherwise it must stay below the upper threshold unless the upper is 100: upper
     * 80 rejects lower 80 with RANGE_ERROR and accepts 79.
     */
    @Keep
    public ResultCode handleSetLowerThresholdCommand(Integer value) {
        ResultCode resultCode = ResultCode.SUCCESS;
        if (config.no_btty_modulation==1 && value != 100) {
            resultCode = ResultCode.BAD_VALUE;
        } else if (config.upper_threshold_std != 100 && value >= config.upper_threshold_std) {
            resultCode = ResultCode.RANGE_ERROR;
        }
        // Logged at error level on every call, successes included.
        logError("handleSetLowerThresholdCommand " + value + " " + resultCode);
        return resultCode;
    }


    /**
     * Mirrors the lower-threshold check. With no_btty_modulation at 1, only 100 passes. Otherwise
     * 100 always passes and any other value must exceed lower_threshold_std, so lower 20 rejects
     * upper 20 and accepts 21.
     */
    @Keep
    public ResultCode handleSetUpperThresholdCommand(Integer value) {
        ResultCode resultCode = ResultCode.SUCCESS;
        if (config.no_btty_modulation==1) {
            if (value != 100) {
                resultCode = ResultCode.BAD_VALUE;
            }
        } else if (value != 100 && config.lower_threshold_std >= value) {
            resultCode = ResultCode.RANGE_ERROR;
        }
        logError("handleSetUpperThresholdCommand " + value + " " + resultCode);
        return resultCode;
    }

    /**
     * Takes a String so it matches the parameter type findHandlerMethod uses for the four time
     * keys; ConfigUtils.parseTimeOrNull does the parsing.
     */
    @Keep
    public Integer handleTime(String value) {
        return ConfigUtils.parseTimeOrNull(value);
    }



}
