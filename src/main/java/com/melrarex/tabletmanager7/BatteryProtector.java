/*
 * Runs a battery-protection controller that keeps the battery moving between an upper and a lower
 * charge level, and asks a board controller to charge, discharge, reset hardware or reset the
 * network. runProtection is the entry point. On the first pass it restores the persisted
 * RetryState, then calls runBatteryCycle, which reads the battery, updates thresholds, manages
 * screen settings, runs the voltage and level detectors, decides the charge direction, broadcasts
 * intents and sends queued board requests through pollRequests. Most methods share the cycle index
 * state.lastStatus: an even value means a charging phase, an odd value a discharging phase, and
 * half the value is the cycle number. runBatteryCycle ends by serializing the state so a restart
 * can resume it. User messages raised during a pass are buffered and delivered together at the end
 * of runProtection.
 */
package com.melrarex.tabletmanager7;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import text.StringUtil;
import ui.StateHandler;
import app.util.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * All readings, thresholds and flags are public mutable fields that callers and these methods read
 * and write directly, and none of the shown methods is synchronized.
 */
public final class BatteryProtector {

    /**
     * Only written to the debug log by runProtection, together with hardwareCode.
     */
    public String serialNumber;
    public int hardwareCode = 0;

    /**
     * Target of writeDebugLog and logUsbDevices; writeDebugLog tolerates null, and logUsbDevices
     * swallows any exception.
     */
    public DebugLog debugLog;

    /**
     * Appears in the log file header and as the "APK" extra of the heartbeat intent.
     */
    public String apkVersion;

    /**
     * Collects requests through its request methods and pending flags; nothing reaches the board
     * until pollRequests runs near the end of runBatteryCycle.
     */
    public DeviceController boardController;

    /**
     * Receives one Message per user text, with the text in obj, whenever messages are not being
     * buffered.
     */
    public StateHandler uiHandler;

    public Context context;
    /**
     * The retry and cycle state that survives restarts: backupState serializes it and restoreState
     * copies a stored copy back into this same object.
     */
    public RetryState state;
    /**
     * Mostly read, but runBatteryCycle and startRecoveringFullCharge change
     * permit_recovering_full_level, and runProtection may clear dhcp_recovery_enabled.
     */
    public UserConfig config;
    public UsbManager usbManager;
    /**
     * Mirror of state.count, which grows by one on each enabled runProtection call and is written
     * to logs and the heartbeat.
     */
    public long passCount;
    /**
     * Holds the previous pass's ethernet state, so runBatteryCycle can tell a new connection or a
     * loss from an unchanged one.
     */
    public boolean ethernetConnected;
    public boolean wifiConnected;

    /**
     * Filled by readBatteryStatus each cycle; the fallback values there (level 1, voltage -1) are
     * used when the battery broadcast is missing.
     */
    public long batteryLevel;
    public long batteryHealth;
    /**
     * Integer.MIN_VALUE stands for an unknown current, as set by readBatteryCurrent.
     */
    public long batteryCurrent;
    public long batteryTemperature;
    public long batteryVoltage;

    /**
     * Percent thresholds set by updateThresholds and startRecoveringFullCharge; updateThresholds
     * always forces lowerThreshold below upperThreshold.
     */
    public int upperThreshold;
    public int lowerThreshold;
    /**
     * Copied from config at the start of every runProtection call and passed with each charge or
     * discharge request.
     */
    public int protectionType;
    public int uartRemovalCount;

    public long uartRemovalTime;
    /**
     * Cleared at the start of each cycle, then increased by the detectors that fire in it: 1 for
     * low level, 2 for low or critical low voltage, 4 for sustain level. It is written to the log
     * as the LMD column.
     */
    public int resetCounter;
    /**
     * Set to -1 by runProtection when the backup is more than 30 seconds old, and to -2 by
     * restoreState when permit_cs_intent is at least 2. A nonzero value forces a charge-state
     * intent and is sent as "REC", then cleared.
     */
    public int chargeStateEvent;
    public int resetReason;
    public long resetTimestamp;
    /**
     * 0 means no valid schedule, 1 inside the brightness window, 2 outside it, -2 that
     * adjustScreenBrightness threw, and -3 that the settings step of runBatteryCycle threw. It is
     * not cleared between passes.
     */
    public int brightnessResult;
    /**
     * Minutes left in the brightness window, or -1 outside it, with the same -2 and -3 error
     * values as brightnessResult.
     */
    public int brightnessDelta;
    /**
     * Nonzero means runBatteryCycle writes a log entry with this value as its ID; each later step
     * overwrites an earlier value, so the last event in the pass wins.
     */
    public int logReason;

    /**
     * Limits the "skipped" debug message to one in every 61 disabled calls of runProtection.
     */
    public int skipCountdown;

    /**
     * Set on every runProtection call and on the first pass; cleared only when pollRequests
     * succeeds, so board configuration is resent each pass until one delivery works.
     */
    public boolean configUpdatePending;

    /**
     * Grows once for each failed pollRequests and is never reset here.
     */
    public long commErrorCount;
    /**
     * When set, the next log entry writes resetReason and resetTimestamp in its last two columns
     * and clears the flag; otherwise it writes zeros.
     */
    public boolean resetPending;
    public boolean uartRemovalUpdated;

    /**
     * While true, writeUserToast appends to bufferedMessages instead of posting; runProtection
     * turns it off and flushes the buffer at the end of each call.
     */
    public boolean messagesBuffered;
    public int bufferedMessageCount;
    public String bufferedMessages;


    /**
     * Writes at error level under tag "BPH"; much of the routine tracing in this class goes
     * through it too.
     */
    public static void logError(String message) {
        Log.e("BPH", message);
    }

    /**
     * Converts epoch milliseconds to local "yyyy/MM/dd-HH:mm:ss" text, returning an empty string
     * if formatting throws.
     */
    public static String formatDateTime(long tod) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
            return sdf.format(new Date(tod));
        }
        catch (Exception e) {
        }
        return "";
    }

    /**
     * Same as formatDateTime but time of day only; runProtection uses it for the last board
     * activity time.
     */
    public static String formatTime(long tod) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            return sdf.format(new Date(tod));
        }
        catch (Exception e) {
        }
        return "";
    }


    // ----------------------------
    // CREATE THE LOG FILE HEADER |
    // ----------------------------

    public void writeLogHeader(FileWriter fw) {
        // Every header line starts with ";" and ends with CRLF, like the data rows writeLogEntry
        // appends after it. Any exception is swallowed, so a failed write leaves a partial header
        // without an error.
        try {
            fw.write("; -----------------------------------------------------------------" + "\r\n");
            fw.write("; Nimbus Tablet Manager (LTM) - Copyright Nimbus Devices Ltd. 2022" + "\r\n");
            fw.write("; -----------------------------------------------------------------" + "\r\n");
            fw.write("; Log File Title  : NIMBUS LTM APP LOG" + "\r\n");
            fw.write(";" + "\r\n");
            fw.write("; APK Name      : " + context.getString(R.string.app_name) + "\r\n");
            fw.write("; APK Version   : " + apkVersion + "\r\n");
            fw.write(";" + "\r\n");
            fw.write("; Manufacturer  : " + Build.MANUFACTURER + "\r\n");
            fw.write("; Model         : " + Build.MODEL + "\r\n");
            fw.write("; Product       : " + Build.PRODUCT + "\r\n");
            fw.write("; Android       : " + Build.VERSION.RELEASE + "\r\n");
            fw.write("; Build Number  : " + Build.DISPLAY + "\r\n");

            int api = Build.VERSION.SDK_INT;

            fw.write("; Security Patch: " + Build.VERSION.SECURITY_PATCH + "\r\n");
            fw.write("; SDK Number    : " + api + "\r\n");

            String serialNumber = null;
            try {
                // Reads a system property through reflection on the SystemProperties class, with
                // "unknown" as the default; any failure leaves null.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class);
                serialNumber = (String) (get.invoke(c, "ril.serialnumber", "unknown"));
            }
            catch (Exception e) {
            }
            // Null and values shorter than five characters become empty, so the serial line is
            // written only for values of five or more characters.
            if (serialNumber == null || serialNumber.length() < 5)
                serialNumber = "";
            if (serialNumber.length() > 1)
                fw.write("; Serial Number : " + serialNumber + "\r\n");

            String macAddress = NetworkInfo.getMacAddress();
            // The MAC line is written only when the returned text is at least 10 characters long.
            if (macAddress.length() >= 10)
                fw.write("; MAC Address   : " + macAddress + "\r\n");

            fw.write("; -----------------------------------------------------------------" + "\r\n");
        }
        catch (Exception e) {
        }
    }


    // -------------------
    // WRITE A LOG ENTRY |
    // -------------------

    public void writeLogEntry(int reason) {

        // Appends one CSV row to LTM_LOG.txt in the app's external files directory, preceded by a
        // header and configuration block when the file is empty or reason is 0. Only I/O
        // exceptions are caught here; runBatteryCycle wraps the call for anything else.
        RetryState retryState = state;
        UserConfig cfg = config;
        FileWriter fw = null;

        try {
            File file = context.getExternalFilesDir(null);
            file = new File(file, "LTM_LOG.txt");

            long filesize = 0L;
            if (file.exists()) {
                filesize = file.length();
            }

            // The limit counts megabytes of 1,000,000 bytes. With log_file_limit 2, nothing more
            // is written once the file passes 2,000,000 bytes, and 0 turns logging off. The size
            // is checked before writing, so the last row may end slightly past the limit.
            if (cfg.log_file_limit == 0 || filesize > (cfg.log_file_limit * 1000000))
                return;

            // Append mode keeps all earlier rows.
            fw = new FileWriter(file, true);

            // Reason 0 forces the header and configuration block even into a file that already has
            // rows.
            if (filesize == 0 || reason == 0) {

                writeLogHeader(fw);

                fw.write("; Initial configuration:" + "\r\n");

                UserConfig defaultConfig = new UserConfig(); // default
                // Each settings line gets the "; " prefix so it reads as a comment, like the
                // header.
                LtmConfigFile.writeGeneralSettings(fw, "; ", cfg);
                LtmConfigFile.writeBatterySettings(fw, "; ", cfg);
                LtmConfigFile.writeUphSettings(fw, "; ", cfg);
                LtmConfigFile.writeDebugSettings(fw, "; ", cfg);

                fw.write("; -----------------------------------------------------------------" + "\r\n");
                // Column names in the same order as the values written below; adding a column
                // means changing both lists.
                fw.write(
                        "; " +
                                "ID" + "," +
                                "DT" + "," +
                                "UT" + "," +
                                "AC" + "," +
                                "BCI" + "," +
                                "BL" + "," +
                                "HLTH" + "," +
                                "BI" + "," +
                                "BV" + "," +
                                "BinI" + "," +
                                "Vin" + "," +
                                "BT" + "," +
                                "NR" + "," +
                                "BN" + "," +
                                "SUT" + "," +
                                "LMD" + "," +
                                "FT" + "," +
                                "UR" + "," +
                                "URT" + "," +
                                "SWC" + "," +
                                "SWT" +
                        "\r\n");
            }

            // -1 marks board input current or voltage as unavailable, either because no board
            // controller is set or because it holds no value yet.
            int iin = -1;
            DeviceController board = boardController;
            if (board != null) {
                Integer i = board.iinValue;
                if (i != null) {
                    iin = i;
                }
            }
            int vin = -1;
            if (board != null) {
                Integer i = board.voutValue;
                if (i != null) {
                    vin = i;
                }
            }

            // The cycle number is half the cycle index: lastStatus 7 is cycle 3, in its
            // discharging phase.
            long cycleNumber = retryState.lastStatus / 2;
            // Date and uptime are written in whole seconds.
            long now = System.currentTimeMillis() / 1000;
            long uptime = SystemClock.elapsedRealtime() / 1000;

            // The row ID is "L" plus the reason, for example "L1" for a periodic entry or "L9"
            // after a low-level detection.
            fw.write("L" + reason + ",");
            fw.write(now + ",");                     // date
            fw.write(uptime + ",");                  // uptime
            fw.write(passCount + ",");               // pass count
            fw.write(cycleNumber + ",");                     // battery cycle counter
            fw.write(batteryLevel + ",");            // level
            fw.write(batteryHealth + ",");           // health
            fw.write(batteryCurrent + ",");          // current
            fw.write(batteryVoltage + ",");          // voltage
            fw.write(iin + ",");                     // brd Iin
            fw.write(vin + ",");                     // brd Vin
            fw.write(batteryTemperature + ",");      // temperature
            fw.write(retryState.networkResetCount + ","); // network resets
            fw.write(brightnessResult + ",");        // brightness mode
            fw.write(retryState.elapsedMinutes() + ","); // sut
            fw.write(resetCounter + ",");            // reset counter
            fw.write(protectionType + ",");          // protection type
            fw.write(uartRemovalCount + ",");              // uart removals

            // The uart removal time is written once. Its pending flag is cleared after the value is
            // written, and later entries write 0.
            if (uartRemovalUpdated) {
                fw.write(uartRemovalTime + ",");
                uartRemovalUpdated = false;
            }
            else {
                fw.write("0" + ",");
            }

            // The reset columns come last, and the final value has no trailing comma before the
            // CRLF.
            if (resetPending) {
                fw.write(resetReason + ",");       // reset reason
                fw.write(resetTimestamp + "");     // reset event time
                resetPending = false;
            }
            else {
                fw.write("0" + ",");            // reset reason
                fw.write("0" + "");             // reset event time
            }

            fw.write("\r\n");

            // The writer is closed here on success; the catch blocks close it again only when an
            // exception left it open.
            fw.flush();
            fw.close();

            if (cfg.ltm_debug != 0) {
                logDebug("LTM - WRITE LOG, src=" + reason + " limit=" + cfg.log_file_limit);
            }
        }
        catch (FileNotFoundException e) {
            // Both catch blocks only print and close; a row may be left half written, and the
            // method returns normally.
            e.printStackTrace();
            if (fw != null) {
                try {
                    fw.close();
                }
                catch (IOException e2) {
                    e2.printStackTrace();
                    logDebug("LTM - log write e2=" + e2);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            if (fw != null) {
                try {
                    fw.close();
                }
                catch (IOException e2) {
                    e2.printStackTrace();
                    logDebug("LTM - log write e3=" + e2);
                }
            }
        }

    }


    /**
     * Passes straight to writeUserToast, so the same buffering applies.
     */
    public void showUserMessage(String msg) {

        writeUserToast(msg);

    }

    public void writeUserToast(final String msg) {

        // While a pass is running, texts collect in bufferedMessages and runProtection sends them
        // as one message. Otherwise each text is posted at once to uiHandler in a pooled Message.
        Log.d("LTM", "writeUserToast: " + msg);

        if (messagesBuffered) {
            // The first text is combined with the empty buffer through StringUtil.join; each later
            // text is appended after a newline.
            if (bufferedMessageCount < 1) {
                bufferedMessages = StringUtil.join(new StringBuilder(), bufferedMessages, msg);
            }
            else {
                bufferedMessages = bufferedMessages + "\n" + msg;
            }
            ++bufferedMessageCount;
        }
        else {
            Message message = Message.obtain();
            message.obj = msg;
            uiHandler.sendMessage(message);
        }
    }


    // ADJUST SCREEN BRIGHTNESS

    public void adjustScreenBrightness() {

        // Picks brightness_level_1 inside the window from brightness_time_1 up to
        // brightness_time_2 and brightness_level_2 outside it, then writes the system brightness
        // only if it differs. Needs WRITE_SETTINGS, which runBatteryCycle checks before calling.
        UserConfig cfg = config;

        try {

            int t1 = cfg.brightness_time_1;
            int t2 = cfg.brightness_time_2;
            int l1 = cfg.brightness_level_1;
            int l2 = cfg.brightness_level_2;

            logError("AdjustScreenBrightness 2 --  " + t1 + " " + l2);

            // "Hmm" gives the hour without a leading zero and two-digit minutes, so 9:05 becomes
            // "905" and parses to 905, matching the HHmm integers in the configuration.
            SimpleDateFormat sdf = new SimpleDateFormat("Hmm", Locale.getDefault());

            String timeText = sdf.format(Calendar.getInstance().getTime());
            int now = Integer.parseInt(timeText);

            // convert HHmm to minutes of the day
            int minuteOfDay;

            // Clamping keeps minuteOfDay within 0..1439; for example 1745 gives 17*60+45 = 1065.
            if (now < 0) {
                minuteOfDay = 0;
            }
            else if (now >= 2400) {
                minuteOfDay = 1439;
            }
            else {
                minuteOfDay = (now / 100) * 60 + (now % 100);
            }

            // t2 is converted the same way, so 600 gives 360 minutes.
            int endMinute;
            if (t2 < 0) {
                endMinute = 0;
            }
            else if (t2 >= 2400) {
                endMinute = 1439;
            }
            else {
                endMinute = (t2 / 100) * 60 + (t2 % 100);
            }

            // minutesLeft holds the minutes left until t2 while inside the window, and -1 otherwise.
            // Example with t1 2200 and t2 600 at 2330: 1440 - 1410 + 360 = 390.
            int minutesLeft = -1;
            int entry;

            // A negative time turns the schedule off (entry 0, no write). Equal times make an
            // empty window, so the outside level always applies.
            if (t1 < 0 || t2 < 0) {
                logError("brightness 1");
                entry = 0;
            }
            else if (t1 == t2) {
                logError("brightness 2");
                entry = 2;
            }
            else {

                logError("brightness 3");

                if (t1 > t2) { // range crosses midnight

                    logError("brightness 31");

                    // For a window that crosses midnight, the inside part is now >= t1 or now <
                    // t2; the 2200 to 600 window covers 2330 and 430 but not 1200.
                    if (now >= t1) {
                        minutesLeft = 1440-minuteOfDay+endMinute;
                        if (cfg.ltm_debug > 1)
                            logDebug("LTM - MR(A) t1=" +t1 + " t2=" +t2 + " mod=" +minuteOfDay + " mr=" +minutesLeft);
                        entry = 1;
                    }
                    else if (now >= t2) {
                        entry = 2;
                    }
                    else {
                        // The morning part of a window that crosses midnight: with t2 600 at 430,
                        // 360 - 270 leaves 90 minutes.
                        minutesLeft = endMinute-minuteOfDay;
                        if (cfg.ltm_debug > 1)
                            logDebug("LTM - MR(B) t1=" +t1 + " t2=" +t2 + " mod=" +minuteOfDay + " mr=" +minutesLeft);
                        entry = 1;
                    }
                }
                else { // range not crossing midnight
                    logError("brightness 32 " + now + " " + t2 + " " + t1);

                    // Without a midnight crossing, inside means t1 <= now < t2. With t1 800 and t2
                    // 1800 at 1200, the result is 1080 - 720 = 360 minutes left.
                    if (now >= t2) {
                        logError("brightness code 12");
                        entry = 2;
                    }
                    else if (now < t1) {
                        logError("brightness code 32");
                        entry = 2;
                    }
                    else {
                        logError("brightness code 21");
                        minutesLeft = endMinute-minuteOfDay;
                        if (cfg.ltm_debug > 1)
                            logDebug("LTM - MR(C) t1=" +t1 + " t2=" +t2 + " mod=" +minuteOfDay + " mr=" +minutesLeft);
                        entry = 1;
                    }
                }
            }

            // Entry 0 keeps -1, which skips the write below.
            int brightnessLevel = -1;
            switch (entry) {
                case 1: brightnessLevel = l1; break;
                case 2: brightnessLevel = l2; break;
                default: break;
            }

            logError("brightness_percentage " + brightnessLevel);

            int brightnessPercentage = getScreenBrightnessPercent();

            // A level of -1 from getScreenBrightnessPercent, meaning the setting was missing, also
            // counts as different. The percent is scaled to 0..255 with rounding: 50 gives
            // (12750+50)/100 = 128, and getScreenBrightnessPercent reads 128 back as 50, so a
            // settled value is not rewritten on every pass.
            if (brightnessLevel >= 0 && brightnessPercentage != brightnessLevel) {
                int brightnessSetting = ((brightnessLevel*255)+50)/100;
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightnessSetting);
                if (cfg.ltm_debug > 1)
                    logDebug("LTM - TOD=" +now + " L1=" +t1 + " L2=" +t2 + " N=" +entry + " V=" +brightnessLevel);
                else if (cfg.user_debug >= 1)
                    writeUserToast("LTM - brightness update");
            }
            else if (cfg.ltm_debug > 1) {
                logDebug("LTM - TOD=" +now + " L1=" +t1 + " L2=" +t2 + " N=" +entry + " V=" +brightnessLevel + " NC");
            }

            // Stored only after a run with no exception; the catch stores -2 in both instead.
            brightnessDelta = minutesLeft;
            brightnessResult = entry;
        }
        catch (Exception e) {
            logDebug("LTM - error ADJ-BRT - " + e.toString());
            brightnessResult = -2;
            brightnessDelta = -2;
        }
    }

    public boolean hasBrightnessSchedule() {

        // True even when both times are equal, which adjustScreenBrightness treats as always
        // outside the window.
        return config.brightness_time_1 >= 0 && config.brightness_time_2 >= 0;
    }

    public boolean isHardwareResetDue() {

        // A reset is due when the session uptime, in whole hours, reaches hardware_reset_frequency
        // and the current time is inside the reset window, or when no valid window is configured.
        // With frequency 24, 1450 elapsed minutes gives 24 hours and is due, while 1430 gives 23
        // and is not. A frequency of 0 or less, or zero elapsed minutes, never resets, and an
        // exception returns false.
        UserConfig cfg = config;
        boolean reset = false;

        try {
            // hr - hardware reset

            int frequencyHours = cfg.hardware_reset_frequency; // hours
            long sut = state.elapsedMinutes(); // minutes
            if (frequencyHours > 0 && sut != 0) {

                long sutHours = sut / 60;

                int windowStart = cfg.hardware_reset_time_1;
                int windowEnd = cfg.hardware_reset_time_2;

                SimpleDateFormat sdf = new SimpleDateFormat("Hmm", Locale.getDefault());
                String timeText = sdf.format(Calendar.getInstance().getTime());
                int tod = Integer.parseInt(timeText);

                int periodDue = sutHours >= frequencyHours ? 1 : 0; // periodDue - reset period due?

                // TOD factor
                int windowState;
                // windowState is 0 without a valid window (either time negative, or both equal), 1 inside
                // the window and 2 outside it. Times are HHmm numbers from the "Hmm" format, so
                // 2:15 is 215. A window from 2300 to 300 contains 2350 and 215 but not 1200. The
                // end time is exclusive.
                if (windowStart >= 0 && windowEnd >= 0 && windowStart != windowEnd) {
                    windowState = 2;
                    if (windowStart > windowEnd) { // window crosses midnight
                        if (tod >= windowStart || tod < windowEnd)
                            windowState = 1;
                    }
                    else if (tod < windowEnd && tod >= windowStart) {
                        windowState = 1;
                    }
                }
                else {
                    windowState = 0;
                }

                // Outside a valid window (state 2), a due reset waits for a later pass that falls
                // inside it.
                if ((windowState == 0 || windowState == 1) && periodDue == 1) {
                    reset = true;
                }

                // Logged on every pass while the period is due, even when the window still holds
                // the reset back.
                if (cfg.ltm_debug >= 11 || periodDue == 1) {
                    logDebug("LTM - HR, rr=" + reset + " rp=" + periodDue + " aw=" + windowState + " rf=" +frequencyHours + " sut=" +sut + " tod=" +tod + " t1=" +windowStart + " t2=" +windowEnd);
                }
            }
        }
        catch (Exception e) {
            logDebug("LTM - error HR");
        }

        return reset;
    }

    /**
     * Converts the 0..255 setting to a rounded percent, so 255 gives 100 and 128 gives 50. It
     * returns -1 when the setting does not exist, so the initial 100 is never returned.
     */
    public int getScreenBrightnessPercent() {

        int setting = 100;

        try {
            setting = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (Settings.SettingNotFoundException e) {
            return -1;
        }

        return (int) (setting / 255.0f * 100.0f + 0.5f);
    }

    /**
     * Returns true if the app can write system settings or the permission check passes. Otherwise
     * it may store two preference flags, shows a toast and returns false. The required argument
     * only chooses between the brightness and screen-timeout wording. Since runBatteryCycle calls
     * this on every pass, the toast repeats each pass while permission is missing. The status
     * codes go only to the debug log.
     */
    public boolean ensureWriteSettingsPermission(Context context, boolean required) {
        int status = -1;
        boolean allowed = true;
        if (Settings.System.canWrite(context)) {
            status = 201;
        }
        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            logError("SETTINGS PERMISSIONS GRANTED");
            status = 202;
        }
        else {
            if (config.force_device_settings_screen == 1) {

                // Only when force_device_settings_screen is 1: sets two flags in the private
                // preferences file named after the package.
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("permit_gui", true);
                editor.putBoolean("request_settings_permissions", true);
                editor.apply();

                logError("REQUESTING ACTION_MANAGE_WRITE_SETTINGS");
            }

            CharSequence appName = context.getText(R.string.app_name);
            if (required) {
                writeUserToast("\"" + appName + "\" MUST BE ALLOWED TO CHANGE SYSTEM SETTINGS,\nAS SCREEN BRIGHTNESS MANAGEMENT IS ENABLED.");
            }
            else {
                writeUserToast("\"" + appName + "\" MUST BE ALLOWED TO CHANGE SYSTEM SETTINGS,\nAS SCREEN TIMEOUT DISABLE IS CONFIGURED.");
            }

            status = -100;
            allowed = false;
        }

        if (!allowed) {
            logDebug("LTM - get permission - " + Manifest.permission.WRITE_SETTINGS + " s=" + status);
        }

        return allowed;
    }

    public String getStatusString() {
        // evaluated first, as it may clamp the cycle index
        String charging = "; isCharging " + isCharging();

        // The same text goes to the Android log on every pass and to the debug file when debugging
        // is on.
        String disp = "BPH";

        disp += " >> BL " + batteryLevel;
        disp += "; cycle " + state.lastStatus;

        disp += "; UpTh " + upperThreshold;
        disp += "; LoTh " + lowerThreshold;

        disp += charging;
        disp += "; PFL: " + config.permit_full_level;
        disp += "; PRFL: " + config.permit_recovering_full_level;

        return disp;
    }

    public long readBatteryCurrent() {

        // Reads the current from the power-supply file first and asks BatteryManager only when
        // that file is missing or reading it throws. Integer.MIN_VALUE stands for unknown
        // throughout.
        long current = Integer.MIN_VALUE; // NAN

        boolean useSys = false;
        try {
            File currentFile = new File("/sys/class/power_supply/battery/current_now");
            if (currentFile.exists()) {
                current = SysFileReader.readLong(currentFile);
                useSys = true;
            }
            else {
                current = Integer.MIN_VALUE; // NAN
            }
        }
        catch (Exception e) {
            current = Integer.MIN_VALUE; // NAN
        }

        if (!useSys)  {
            current = Integer.MIN_VALUE; // NAN
            try {
                android.os.BatteryManager batteryManager = (android.os.BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
                current = batteryManager.getLongProperty(android.os.BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            }
            catch (Exception e) {
            }
        }

        String model = Build.MODEL;

        // This one model is always reported as unknown, whatever source gave a value.
        if ("SM-T360".equals(model))  {
            current = Integer.MIN_VALUE; // NAN
        }

        // For one manufacturer and three listed models the value is divided by 1000, so 1,250,000
        // becomes 1250, with integer division truncating toward zero. One model of that
        // manufacturer also has its sign inverted. All other devices return the raw reading.
        if (current != Integer.MIN_VALUE) { // valid

            String manufacturer = Build.MANUFACTURER;
            if ("LENOVO".equals(manufacturer)) {
                current = current/1000;
                if ("Lenovo TB-8504F".equals(model)) {
                    current = current*(-1L); // reports the opposite sign
                }
            }
            else if (model.equals("SM-T220")) {
                current = current/1000;
            }
            else if (model.equals("SM-T227U")) {
                current = current/1000;
            }
            else if (model.equals("SM-X200")) {
                current = current/1000;
            }
        }

        return current;
    }

    public int getDeviceType() {
        return boardController.deviceType;
    }


    // --------------------------
    //| PROTECTION CYCLE SUPPORT |
    // --------------------------

    public void runBatteryCycle(int ethernetStatus, boolean ethernetMessaging, boolean firstPass) {

        // One protection pass with a fixed order of steps: counters, ethernet messages and
        // thresholds, battery read, screen settings, low-level and low-voltage detection, the
        // charge decision, network recovery, critical voltage, sustain level, scheduled reset, log
        // entry, intents, board configuration, pollRequests, index advance and backup. The
        // detectors run before the decision because startRecoveringFullCharge changes the index
        // and thresholds that the decision reads. The index advances only after the log and
        // intents, so they report the index from before the flip.
        Context ctx = context;
        RetryState retryState = state;

        // logReason 0 means no log entry this pass unless some later step sets a reason.
        logReason = 0;
        passCount = 0;
        resetCounter = 0; // reset counter - accumulate and send to intent

        // Buffering stays on for the whole pass; runProtection delivers the collected texts at its
        // end.
        messagesBuffered = true;

        try {

            // A failure here leaves passCount at 0 for this pass.
            passCount = retryState.getCount();
        }
        catch (Exception e) {
            logDebug("LTM - error 1 =" + e);
        }

        UserConfig cfg = config;

        try {

            int firstConnect = 0;

            if (firstPass) {

                // A negative index, such as the -1 that restart_btty_on_attach sets, becomes 0:
                // cycle 0 in its charging phase.
                if (retryState.lastStatus < 0)
                    retryState.lastStatus = 0;

                retryState.tryAttempt(cfg.dhcp_recovery_enabled, true);

                // A status below 7 counts as no ethernet. runProtection passes 10, or -1 when
                // there is no IP address.
                if (ethernetStatus < 7) {
                    ethernetConnected = false;
                }
                else {
                    ethernetConnected = true;
                    firstConnect = 1;
                }

                configUpdatePending = true;
            }


            // ethernet_debug sets how much is reported. At 1, only a loss after being connected
            // and a new connection are shown; at 2, every pass without ethernet is shown too; at
            // 3, a continuing connection is also shown, with its IP address when ltm_debug is on.
            if (ethernetStatus < 7) { // ethernet not available
                if (ethernetMessaging) {
                    if (ethernetConnected && cfg.ethernet_debug >= 1) {
                        showUserMessage("LTM - ethernet not connected");
                    }
                    else if (cfg.ethernet_debug >= 2) {
                        showUserMessage("LTM - ethernet not connected");
                    }
                }
                ethernetConnected = false;
            }
            else if (ethernetMessaging) {
                if (ethernetConnected && firstConnect != 1) {
                    if (cfg.ethernet_debug >= 3 && cfg.ltm_debug != 0) {
                        String ipAddress = NetworkInfo.getIpAddress();
                        showUserMessage("LTM - ethernet status = " + ethernetStatus + ", ip = " + ipAddress);
                    }
                    else if (cfg.ethernet_debug >= 3) {
                        showUserMessage("LTM - ethernet remains connected");
                    }
                }
                else if (cfg.ethernet_debug >= 1) {
                    showUserMessage("LTM - ethernet connected");
                }
                ethernetConnected = true;
            }

            // energy thresholds
            updateThresholds();

        }
        catch (Exception e) {
            logDebug("LTM - error 2 =" + e);
        }

        // Runs after the thresholds are chosen; every later step uses these new readings.
        readBatteryStatus();

        try {

            // Both the brightness schedule and the extended timeout need WRITE_SETTINGS. Without
            // it neither runs, and brightnessResult keeps its value from the previous pass.
            boolean brightnessScheduled = hasBrightnessSchedule();
            boolean extendedTimeout = cfg.extended_screen_timeout >= 1;
            if (brightnessScheduled || extendedTimeout) {
                if (ensureWriteSettingsPermission(ctx, brightnessScheduled)) {
                    if (brightnessScheduled) {
                        adjustScreenBrightness(); // sets brightnessResult
                    }
                    if (extendedTimeout) {
                        // The screen-off timeout is set to Integer.MAX_VALUE only when it differs,
                        // so a settled device is not written on every pass; failures are ignored.
                        int max = Integer.MAX_VALUE;

                        try {
                            int timeout = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                            if (timeout != max) {
                                Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, max);
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            brightnessResult = -3;
            brightnessDelta = -3;
            logDebug("LTM - error 4 =" + e);
        }


        // low level detect

        if (cfg.permit_lld != 0) {

            // When the low-level detector returns 1, this resets the detector, adds 1 to
            // resetCounter, switches to recovering full charge, requests a hardware reset and sets
            // log reason 9.
            int lld = retryState.tertiaryDetector.sample(batteryLevel, cfg.lld_threshold, cfg.lld_offset);

            if (cfg.ltm_debug != 0 && lld != 0)
                logDebug("LTM - LLD = " + lld + " lvl=" + batteryLevel);
            if (lld == 1) {
                retryState.tertiaryDetector.reset();
                resetCounter += 1;
                startRecoveringFullCharge();
                boardController.requestHardwareReset();
                if (cfg.ltm_debug > 10)
                    logDebug("LTM - lld bci update = " + retryState.lastStatus);
                logReason = 9;
            }
        }


        // low voltage detect

        if (cfg.permit_lvd != 0) {

            // Detection runs only above 3500. At or below it, every pass goes straight to
            // recovering full charge without a reset, which also covers the -1 fallback voltage
            // from readBatteryStatus.
            if (batteryVoltage > 3500) {

                // Both the debounce and the primary detector are sampled on every pass. A debounce
                // result of 1 wins and requests a hardware reset. A primary result of 1 alone
                // starts recovering full charge, arms the debounce, adds 2 and sets log reason 10,
                // but does not reset.
                int lvdrb = retryState.debounce.evaluate(batteryVoltage, cfg.lvd_threshold, cfg.lvd_offset);
                int lvdb = retryState.primaryDetector.sample(batteryVoltage, cfg.lvd_threshold, cfg.lvd_offset);

                if (lvdb != 0) {
                    logError("LTM - LVD = " + lvdb + " bv=" + batteryVoltage);
                    if (cfg.ltm_debug != 0)
                        logDebug("LTM - LVD = " + lvdb + " bv=" + batteryVoltage);
                }
                if (lvdrb != 0) {
                    logError("LTM - LVDR = " + lvdrb + " bv=" + batteryVoltage);
                    if (cfg.ltm_debug != 0)
                        logDebug("LTM - LVDR = " + lvdrb + " bv=" + batteryVoltage);
                }

                if (lvdrb == 1) {
                    startRecoveringFullCharge();
                    boardController.requestHardwareReset();
                    if (cfg.ltm_debug > 10)
                        logDebug("LTM - lvdr bci update = " + retryState.lastStatus);

                }
                else if (lvdb == 1) {
                    retryState.primaryDetector.reset();
                    resetCounter += 2;
                    startRecoveringFullCharge();
                    retryState.debounce.arm();
                    logReason = 10;
                    if (cfg.ltm_debug > 10)
                        logDebug("LTM - lvd bci update = " + retryState.lastStatus);
                }
            }
            else {
                startRecoveringFullCharge();
            }
        }

        // charge / discharge decision

        int sustainCheck = 0; // stays 0 in full charge mode
        // phaseFlip 1 advances the cycle index after pollRequests and forces a charge-state
        // intent. action is only a numeric code for debug and stress-test messages.
        int phaseFlip = 0;
        int action = 0;

        String decisionText = "";

        try {

            // sustainCheck also enables sustain-level detection further down.
            if (upperThreshold != 100 || lowerThreshold != 100) { // not set for full charge
                sustainCheck = 1;
                // On the first pass the current phase is kept unless the level already lies beyond
                // that phase's threshold. Only in that case is phaseFlip set, so the index flips.
                if (firstPass) {
                    // On the first pass in a charging phase with upper 80: a level of 85 requests
                    // discharge and flips into a discharging phase, while a level of 60 keeps
                    // charging with no flip.
                    if (isCharging() == true) {
                        if (batteryLevel >= upperThreshold) {
                            boardController.requestDischarge(protectionType);
                            cfg.permit_recovering_full_level = 0;
                            if (cfg.ltm_debug != 0)
                                decisionText = "1ST SCH(OVERRIDE)";
                            action = 20;
                            phaseFlip = 1;
                        }
                        else {
                            boardController.requestCharge(protectionType);
                            if (cfg.ltm_debug != 0)
                                decisionText = "1ST CH";
                            action = 20;
                        }
                    }
                    else {
                        if (batteryLevel <= lowerThreshold) {
                            boardController.requestCharge(protectionType);
                            if (cfg.ltm_debug != 0)
                                decisionText = "1ST CH(OVERRIDE)";
                            action = 10;
                            phaseFlip = 1;
                        }
                        else {
                            boardController.requestDischarge(protectionType);
                            if (cfg.ltm_debug != 0)
                                decisionText = "1ST SCH";
                            action = 10;
                        }
                    }
                    logReason = 4;
                    retryState.resetTimers();
                }
                else if (cfg.ltm_stress_test >= 1) {
                    // A stress test overrides normal mode. A level at or beyond a threshold forces
                    // the direction; between the thresholds the direction alternates on passCount.
                    logError("STRESS TEST " + cfg.ltm_stress_test);

                    if (batteryLevel <= lowerThreshold) {
                        logError("CHARGE, low th");
                        boardController.requestCharge(protectionType);
                        logReason = 40; // stress
                        action = 42;
                    }
                    else if (batteryLevel >= upperThreshold) {
                        logError("DISCHARGE, upper th");
                        boardController.requestDischarge(protectionType);
                        cfg.permit_recovering_full_level = 0;
                        logReason = 40; // stress
                        action = 41;
                    }
                    else {
                        // With ltm_stress_test 3 the period is 6: passes whose remainder is 0 to 2
                        // charge and those with 3 to 5 discharge.
                        long period = 2*cfg.ltm_stress_test;
                        long rem1 = passCount%period;
                        long rem2 = rem1%(period/2L);

                        logError("stress: " + (rem1<(period/2)) + " " + rem1 + " " + (period/2));

                        if (rem1 < period/2) {
                            logError("str test charging ");

                            boardController.requestCharge(protectionType);

                            logReason = 40; // stress
                            action = 44;
                        }
                        else {
                            logError("str test discharging ");

                            boardController.requestDischarge(protectionType);

                            logReason = 40; // stress
                            action = 43;
                        }
                    }

                    // phaseFlip marks a flip only when the requested direction differs from the phase
                    // recorded in the cycle index.
                    if (boardController.dischargePending == true && isCharging() == true) {
                        phaseFlip = 1;
                    }
                    if (boardController.chargePending == true && isCharging() == false) {
                        phaseFlip = 1;
                    }
                    if (cfg.ltm_debug != 0) {
                        decisionText = boardController.dischargePending ? "DISCH" : "";
                        if (boardController.chargePending)
                            decisionText = "CHRG";
                    }
                }
                else { // normal mode

                    // In normal mode a charging phase continues until the level reaches the upper
                    // threshold, and a discharging phase until it falls to the lower one. Each
                    // crossing flips the phase and sets log reason 2.
                    if (isCharging() == true) {

                        int holdCharge = 0; // false
                        // While recovering full charge (active) at 100%, charging is held for up
                        // to retryLimit passes, decreasing it each time. With the 10 that
                        // updateThresholds sets, the phase flips on the eleventh pass at 100%.
                        if (batteryLevel >= 100 && retryState.active && retryState.retryLimit > 0) {
                            writeDebugLog("LTM - DHOC=" + retryState.retryLimit);
                            retryState.retryLimit--;
                            holdCharge = 1; // true
                            action = 24; // DHOC
                        }

                        if (batteryLevel >= upperThreshold && holdCharge == 0) {
                            logReason = 2;
                            phaseFlip = 1;
                            boardController.requestDischarge(protectionType);
                            cfg.permit_recovering_full_level = 0;
                            logError("End of charging, start discharging the battery");
                            action = 21;
                        }
                        else { // keep charging
                            boardController.requestCharge(protectionType);
                            if (action != 24)
                                action = 22; // CHRG
                        }
                        if (cfg.ltm_debug != 0)
                            decisionText = "CHRG";
                        else
                            decisionText = "";
                    }
                    else {
                        if (batteryLevel <= lowerThreshold) {
                            logReason = 2;
                            boardController.requestCharge(protectionType);
                            action = 11;
                            phaseFlip = 1;
                        }
                        else {
                            boardController.requestDischarge(protectionType);
                            action = 12;
                        }
                        if (cfg.ltm_debug != 0)
                            decisionText = "DISCH";
                    }
                }
            }
            else { // full charge
                // Full-charge branch: charge is requested on every pass and the phase never flips.
                if (firstPass) {
                    boardController.requestCharge(protectionType);
                    logReason = 4;
                    retryState.resetTimers();
                    action = 30;
                }
                else {
                    boardController.requestCharge(protectionType);
                    action = 32;
                }
                if (cfg.ltm_debug != 0)
                    decisionText = "CHRG";
            }

            if (cfg.ltm_debug != 0) {
                logDebug("LTM - " + decisionText + "[" + action + "] SUT=" + retryState.elapsedMinutes() +
                        "\n    AC=" + passCount + " BFC=" + retryState.errorCount + " LVL=" + batteryLevel +
                        "\n    V=" + batteryVoltage + " I=" + batteryCurrent + " T=" + batteryTemperature);
            }
            else if (cfg.ltm_stress_test >= 1) {
                // With debugging off, stress-test progress is still shown to the user on each
                // pass.
                showUserMessage("LTM - " + decisionText + "[" + action + "]AC=" + passCount +
                    " LVL=" + batteryLevel + " ST=" + cfg.ltm_stress_test + "\n");
            }
        }
        catch (Exception e) {
            logDebug("LTM - error 5 =" + e);
        }


        try {

            int dhcpRecovery = cfg.dhcp_recovery_enabled;
            // dhcp_recovery_enabled 0 turns ethernet messaging and recovery off for this pass and
            // clears the retry count.
            if (dhcpRecovery == 0) { // setting overrides auto check
                retryState.networkRetryCount = 0;
                ethernetMessaging = false;
            }

            if (ethernetMessaging) {
                if (ethernetStatus < 7) {
                    // While ethernet is down, each attempt that tryAttempt allows counts a network
                    // reset and a retry and queues a board network reset.
                    if (retryState.tryAttempt(dhcpRecovery, false)) {
                        retryState.networkResetCount++;
                        retryState.networkRetryCount++;
                        if (cfg.user_debug >= 1) {
                            showUserMessage("LTM - RESET ETHERNET");
                        }
                        writeDebugLog("LTM - RESET ETHERNET (" + retryState.networkRetryCount + ")");
                        boardController.requestNetworkReset();
                    }
                }
                else {
                    retryState.tryAttempt(dhcpRecovery, true);
                }
            }
            else {
                retryState.networkRetryCount = 0;
                retryState.tryAttempt(dhcpRecovery, true);
            }
        }
        catch (Exception e) {
            logDebug("LTM - error 7 =" + e);
        }

        // critical low voltage detect, with the offset scaled up by 25%

        if (cfg.permit_lvd != 0 && batteryVoltage > 3000) {

            // The cast truncates: an offset of 200 becomes 250 and 201 becomes 251. Detection runs
            // only above 3000.
            long scaledOffset = (long)(cfg.lvd_offset*1.25);

            int clvd = retryState.secondaryDetector.sample(batteryVoltage, cfg.lvd_threshold, scaledOffset);
            if (clvd != 0) {
                logError("LTM - CLVD = " + clvd + " bv=" + batteryVoltage);
                if (cfg.ltm_debug != 0)
                    logDebug("LTM - CLVD = " + clvd + " bv=" + batteryVoltage);
            }
            // A critical detection clears both voltage detectors and disarms the debounce, adds 2,
            // requests a hardware reset and sets log reason 10. Unlike the low-voltage path, it
            // does not start recovering full charge.
            if (clvd == 1) {

                retryState.primaryDetector.reset();
                retryState.secondaryDetector.reset();
                retryState.debounce.shortCount = 0;
                retryState.debounce.longCount = 0;
                retryState.debounce.armed = false;

                resetCounter += 2;
                boardController.requestHardwareReset();
                logReason = 10;
            }
        }


        // sustain level detect

        int permitSld = cfg.permit_sld;
        // Sustain-level detection runs only when thresholds are in use (sustainCheck). A result of
        // 1 clears the detection clock, adds 4, requests a hardware reset and sets log reason 11.
        if (permitSld != 0 && sustainCheck == 1) {

            int sldr = retryState.clock.checkElapsed(batteryLevel, permitSld);
            long t = retryState.clock.getElapsed();
            if (cfg.ltm_debug != 0 && sldr != 0)
                logDebug("LTM - SLD = " + sldr + " lvl=" + batteryLevel + " t=" + t);
            if (sldr == 1) {

                retryState.clock.startedAt = 0;
                retryState.clock.lastKey = 0;
                resetCounter += 4;
                boardController.requestHardwareReset();
                logReason = 11;
            }
        }


        int restart = 0;
        try {
            // Scheduled reset actions: 1 resets the hardware, 2 only restarts, 3 does both, and
            // any other value does nothing. Actions 2 and others clear hardwareResetPending, which
            // also drops a reset that a detector queued earlier in this pass.
            if (isHardwareResetDue()) {
                logReason = 8; // hrr
                retryState.resetTimers();

                int resetAction = cfg.hardware_reset_action;
                if (resetAction == 1) {
                    boardController.requestHardwareReset();
                }
                else if (resetAction == 2) {
                    restart = 1;
                    boardController.hardwareResetPending = false;
                }
                else if (resetAction == 3) {
                    restart = 1;
                    boardController.requestHardwareReset();
                }
                else {
                    boardController.hardwareResetPending = false;
                }

                if (cfg.ltm_debug != 0)
                    logDebug("LTM - HR, action=" + cfg.hardware_reset_action);
            }
        }
        catch (Exception e) {
            logDebug("LTM - error 8");
        }

        try {

            // A periodic entry (reason 1) is used only when nothing else set a reason. After a
            // write the network reset count is cleared, so the NR column counts resets since the
            // previous row.
            if (retryState.shouldCheck(cfg.log_file_rate) && logReason == 0) {
                logReason = 1;
            }
            if (logReason != 0 && cfg.log_file_limit != 0) {
                try {
                    writeLogEntry(logReason);
                }
                catch (Exception e) {
                    logDebug("LTM - error 8a =" + e);
                }
                retryState.networkResetCount = 0;
                retryState.resetTimers();
            }
        }
        catch (Exception e) {
            logDebug("LTM - error 9 =" + e);
        }


        try { // CSI
            // The charge-state intent is sent when chargeStateEvent is nonzero or the phase
            // flipped. CHS is 1 for a requested discharge, 2 for a requested charge, and 0
            // otherwise or without a flip. FLAG_INCLUDE_STOPPED_PACKAGES lets stopped apps receive
            // it.
            if (cfg.permit_cs_intent >= 1) {
                int sendIntent = 0;
                if (chargeStateEvent != 0)
                    sendIntent = 1;

                int chargeState;
                if (phaseFlip == 1) {
                    chargeState = 1;
                    if (!boardController.dischargePending) {
                        if (boardController.chargePending)
                            chargeState = 2;
                        else
                            chargeState = 0;
                    }
                    sendIntent = 1;
                }
                else {
                    chargeState = 0;
                }

                if (sendIntent != 0) {

                    long timestamp = System.currentTimeMillis() / 1000;

                    Intent intent = new Intent();
                    intent.setAction("com.melrarex.tabletmanager7.action.charge_state");
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    intent.putExtra("REC", chargeStateEvent);
                    intent.putExtra("CHS", chargeState);
                    intent.putExtra("BCI", (long) retryState.lastStatus);
                    intent.putExtra("BFCC", (long) retryState.errorCount);
                    intent.putExtra("TIME", timestamp);

                    ctx.sendBroadcast(intent);

                    if (cfg.ltm_debug != 0) {
                        logDebug("LTM - CSI sent: re=" + chargeStateEvent + " cs=" + chargeState + " t=" + timestamp);
                    }
                }
                // Cleared after each pass while the intent is enabled, and in the catch as well,
                // so each event is sent at most once.
                chargeStateEvent = 0;
            }
        }
        catch (Exception e) {
            chargeStateEvent = 0;
            logDebug("LTM - error 10a =" + e);
        }


        try { // HBI

            // The heartbeat is rate-limited by throttlePing with ltm_heartbeat. Current, level and
            // voltage are narrowed to int, and LBD is always false.
            if (retryState.throttlePing(cfg.ltm_heartbeat)) {

                long timestamp = System.currentTimeMillis()/1000;

                Intent intent = new Intent();
                intent.setAction("com.melrarex.tabletmanager7.action.heartbeat");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                intent.putExtra("VER", 1);

                intent.putExtra("BCI", (long)retryState.lastStatus);
                intent.putExtra("BFCC", (long)retryState.errorCount);
                intent.putExtra("AC", passCount);
                intent.putExtra("BIC", (int)batteryCurrent);
                intent.putExtra("BML", (int)batteryLevel);
                intent.putExtra("BMV", (int)batteryVoltage);
                intent.putExtra("EC", ethernetConnected);
                intent.putExtra("WE", wifiConnected);
                intent.putExtra("TIME", timestamp);
                intent.putExtra("APK", apkVersion);

                intent.putExtra("LBD", false);

                ctx.sendBroadcast(intent);

                if (cfg.ltm_debug != 0) {
                    logDebug("LTM - HBI sent");
                }
            }

        }
        catch (Exception e) {
            logDebug("LTM - error 10b =" + e);
        }

        // board configuration updates

        if (configUpdatePending) {
            // The enhanced reset control and power watchdog action are sent only when the
            // configuration marks them as set. With automatic timeouts, both timeouts are 0 when
            // recovery timeouts are off and 7 and 5 when on.
            if (cfg.enhanced_reset_control_set) {
                boardController.setErc(cfg.enhanced_reset_control);
            }
            if (cfg.power_watchdog_action_set) {
                boardController.requestPowerWatchdogAction(cfg.power_watchdog_action);
            }

            if (cfg.update_timeouts_automatically != 0) {
                if (cfg.recovery_timeouts_enabled == 0) {
                    boardController.powerWatchdogTimeout = 0;
                    boardController.powerWatchdogTimeoutPending = true;
                    boardController.keepAliveTimeout = 0;
                    boardController.keepAliveTimeoutPending = true;
                }
                else {
                    boardController.powerWatchdogTimeout = 7;
                    boardController.powerWatchdogTimeoutPending = true;
                    boardController.keepAliveTimeout = 5;
                    boardController.keepAliveTimeoutPending = true;
                }
            }

            if (cfg.ltm_debug != 0)
                logDebug("LTM - brd cfg update - req");
        }

        logError(">>SENDING COMMANDS");
        int deviceType = boardController.getDeviceType();
        // Input current and output voltage are requested only for device type 2723; they appear in
        // the BinI and Vin columns of later log rows.
        if (deviceType == 2723) {
            boardController.requestIin();
            boardController.requestVout();
        }


        // Sends everything queued this pass. A failure counts a communication error and leaves
        // configUpdatePending set, so the configuration is sent again next pass.
        boolean requestStatus = boardController.pollRequests();

        if (requestStatus != true) {
            commErrorCount++;
        }
        if (requestStatus == true && configUpdatePending) {
            configUpdatePending = false;
            if (cfg.ltm_debug != 0)
                logDebug("LTM - brd cfg update - done");
        }


        // With no_btty_modulation 1 the index and error count go back to zero on each flip.
        // Otherwise the index grows, and when the cycle number passes the limit it wraps to 0 and
        // errorCount grows. For example, with limit 3, index 7 becomes 8, 8/2 = 4 > 3, so it
        // becomes 0. Until the first wrap, btty_cycle_limit_on_start applies when it is set.
        if (phaseFlip == 1) {
            try {
                if (cfg.no_btty_modulation == 1) {
                    retryState.lastStatus = 0;
                    retryState.errorCount = 0;
                }
                else {
                    retryState.lastStatus++;

                    if (cfg.btty_cycle_limit_on_start != 0 && retryState.errorCount == 0
                            && retryState.lastStatus / 2 > cfg.btty_cycle_limit_on_start) {
                        retryState.lastStatus = 0;
                        ++retryState.errorCount;
                    }
                    else if (retryState.lastStatus / 2 > cfg.btty_cycle_limit) {
                        retryState.lastStatus = 0;
                        ++retryState.errorCount;
                    }
                }

                if (cfg.ltm_debug > 10) {
                    logDebug("LTM - bci update = " + retryState.lastStatus);
                }
            }
            catch (Exception e) {
                logDebug("LTM - error 12 =" + e);
            }
        }

        if (cfg.user_debug >= 2) {
            if (isCharging() == true) {
                writeUserToast("LTM - charging - " + batteryLevel + "%");
            }
            else {
                writeUserToast("LTM - discharging - " + batteryLevel + "%");
            }
        }

        // restart delay
        // keep this last
        if (restart == 1) {
            try {
                // Blocks the calling thread for two seconds before resetting the retry state; if
                // that fails, only the start time is set to now.
                Thread.sleep(2000); // two seconds
                retryState.reset();
            }
            catch (Exception e) {
                retryState.startedAt = RetryState.nowSeconds();
                logDebug("LTM - error 13 =" + e);
            }
        }

        // Saved after every change this pass, including the index advance, so a restart resumes
        // from the new state.
        backupState(ctx);

        if (cfg.ltm_debug != 0)
            writeDebugLog(getStatusString());
        logError(getStatusString());
    }

    public boolean isCharging() {
        // Reports the phase recorded in the cycle index, not the device's real charging status: 4
        // means charging and 5 means not. A negative index is set to 0 as a side effect.
        if (state.lastStatus < 0)
            state.lastStatus = 0;
        return (state.lastStatus % 2) != 1;
    }

    public boolean isIinValid() {
        return boardController.iinValid == true;
    }

    public boolean isVoutValid() {
        return boardController.voutValid == true;
    }

    public String getFirmwareVersion() {

        // Formats the board firmware number as major.minor: 123 gives "v1.23" and 107 gives
        // "v1.07". An unknown value, or one of 0 or less, gives "???".
        int appver = -1;
        if (DeviceController.appVersionKnown) {
            appver = DeviceController.appVersion;
        }

        String version = "???";
        if (appver > 0)
            version = "v" + (appver/100) + "." + String.format("%02d", (appver%100));
        return version;
    }

    public void logUsbDevices(String prefix) {

        // Writes one debug line per attached USB device with vendor and product IDs, serial, hash
        // and permission state; any exception ends the listing silently.
        try {
            int deviceNumber = 0;
            for (UsbDevice device : usbManager.getDeviceList().values()) {

                deviceNumber++;
                int vendorId = device.getVendorId();
                int productId = device.getProductId();
                int hash = device.hashCode();
                // permissionState is -2 when the permission check throws, otherwise 1 or 0. The serial is read
                // only with permission, and stays "??" if reading throws.
                int permissionState = -2;
                // permissionState is -2 if the check throws, otherwise 1 or 0; the serial is read
                // only with permission and stays "??" if reading throws.
                try {
                    if (usbManager.hasPermission(device))
                        permissionState = 1;
                    else
                        permissionState = 0;
                }
                catch (Exception e2) {
                }
                String serial = "??";
                try {
                    if (permissionState == 1) {
                        serial = device.getSerialNumber();
                    }
                    else {
                        serial = "";
                    }
                }
                catch (Exception e3) {
                }
                String line = prefix + "USB #" + deviceNumber + " v:p=" + vendorId + ":" + productId + ", s=" + serial + ", h=" + hash + ", P=" + permissionState;
                debugLog.writeDebugLog(line);
            }
        }
        catch (Exception e) {
        }
    }


    public void startRecoveringFullCharge() {
        // Moves the index to btty_cycle_limit*2, an even value whose cycle number equals the
        // limit, so the next decision sees a charging phase. With limit 5 the index becomes 10.
        // Setting permit_recovering_full_level keeps updateThresholds at 100 until a discharge
        // request clears it.
        UserConfig cfg = config;
        state.lastStatus = cfg.btty_cycle_limit*2;
        upperThreshold = 100;
        state.active = true;
        cfg.permit_recovering_full_level = 1;

        logError("recoveringFullCharging, charging: " + (isCharging()));
    }

    // ---------------------
    // LOAD/SAVE APP STATE
    // ---------------------

    public boolean restoreState(Context context) {

        // Loads the serialized RetryState from ltm_backup.bin in internal storage into the
        // existing state object, then deletes the file so a backup is used only once. It returns
        // true only after a restore. On any failure the state is reinitialized and the file is
        // left in place, so the next first pass tries again. The restored sessionStart still holds
        // the backup time, which runProtection uses to measure how old the backup is.
        UserConfig cfg = config;
        RetryState state = this.state;
        boolean status = false;

        try {
            File file = new File(context.getFilesDir(), "/ltm_backup.bin");

            if (file.exists()) {
                RetryState restored;
                try (FileInputStream fis = new FileInputStream(file);
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    restored = (RetryState)ois.readObject();
                    ois.close();
                }
                state.copyFrom(restored);

                state.resetTimers();
                state.tryAttempt(cfg.dhcp_recovery_enabled, true);
                state.throttlePing(0);

                if (cfg.ltm_debug >= 10) {
                    writeDebugLog("LTM - APP STATE RESTORE, T=" + state.sessionStart / 1000 + "." + state.sessionStart % 1000);
                }
                status = true;

                if (cfg.permit_cs_intent >= 2) {
                    chargeStateEvent = -2;
                }

                file.delete();
            }
        }

        catch (Exception e) {
            if (cfg.ltm_debug >= 10) {
                logDebug("LTM - APP STATE RESTORE - ERR=" + e);
            }
            state.initialize();
        }

        return status;
    }

    public boolean runProtection(int enabled, boolean firstPass) {

        UserConfig cfg = config;
        // Clearing every board pending flag at the start means pollRequests sends only what this
        // call requests.
        protectionType = cfg.btty_protection_type;
        configUpdatePending = true;
        messagesBuffered = true;
        bufferedMessageCount = 0;
        bufferedMessages = "";

        int ltm_debug = cfg.ltm_debug;
        DeviceController brd = boardController;
        brd.debugLevel = ltm_debug;
        brd.chargePending = false;
        brd.dischargePending = false;
        brd.networkResetPending = false;
        brd.hardwareResetPending = false;
        brd.ethernetDisablePending = false;
        brd.ethernetEnablePending = false;
        brd.powerWatchdogTimeoutPending = false;
        brd.powerWatchdogActionPending = false;
        brd.keepAliveTimeoutPending = false;
        brd.ercPending = false;
        brd.iinPending = false;
        brd.voutPending = false;

        // The return value is false once a cycle has run, and otherwise the firstPass passed in,
        // so the caller keeps passing true until a cycle actually runs.
        if (enabled != 0) {
            skipCountdown = 0;
            if (ltm_debug >= 1) {
                writeDebugLog("");
            }

            int runCycle;
            try {
                if (cfg.ltm_debug >= 1 && cfg.ltm_debug_toast >= 1) {
                    writeDebugLog("LTM - BPH run [fp=" + firstPass + "]");
                }
                if (cfg.ltm_debug >= 1) {
                    writeDebugLog("LTM - sn=" + serialNumber + " hc=" + hardwareCode);
                }
                runCycle = 1;
            }
            catch (Exception e) {
                // The try only writes debug lines; if it throws, DHCP recovery is turned off and
                // the cycle is skipped.
                cfg.dhcp_recovery_enabled = 0;
                logDebug("LTM - error 1a=" + e);
                runCycle = 0;
            }

            Context ctx = context;
            RetryState retryState = state;

            if (firstPass) {
                try {
                    if (cfg.user_debug >= 1) {
                        writeUserToast("LTM - controller running");
                    }
                    boolean notRestored = !restoreState(ctx);
                    if (cfg.ltm_debug >= 10) {
                        logDebug("LTM - APP STATE RESTORE, status = " + notRestored);
                    }

                    // seconds since the last state backup, rounded up
                    long backupTime = retryState.sessionStart;
                    long delta = System.currentTimeMillis() - backupTime;
                    long sign;
                    if (delta < 0L) {
                        sign = -1L;
                        delta *= -1L;
                    }
                    else {
                        sign = 1L;
                    }
                    // A delta of 1500 ms gives (1500+999)/1000 = 2 seconds; -1500 ms gives -2.
                    long essb = (delta + 999L) / 1000L * sign;

                    retryState.sessionStart = 0L;
                    if (cfg.ltm_debug >= 10) {
                        logDebug("LTM - ESSB=" + essb);
                    }
                    // A backup older than 30 seconds marks charge-state event -1, replacing the -2
                    // that restoreState may set. At 480 seconds or more, with a negative age, or
                    // with no backup time, the state is reinitialized, so only a restart within
                    // 479 seconds resumes the cycle.
                    if (essb > 30L) {
                        chargeStateEvent = -1;
                    }
                    if (essb >= 480L) {
                        retryState.initialize();
                        if (cfg.ltm_debug >= 10) {
                            logDebug("LTM - ASR, T=" + essb);
                        }
                    }
                    else if (essb < 0L) {
                        retryState.initialize();
                        if (cfg.ltm_debug >= 10) {
                            logDebug("LTM - ASR, t=" + essb);
                        }
                    }
                    else if (backupTime == 0L) {
                        retryState.initialize();
                        if (cfg.ltm_debug >= 10) {
                            logDebug("LTM - ASR, tob=" + backupTime / 1000L);
                        }
                    }
                    // When the session uptime is not positive, the start time is reset to now.
                    if (retryState.elapsedMinutes() <= 0L) {
                        long sut = retryState.elapsedMinutes();
                        if (cfg.ltm_debug >= 10) {
                            logDebug("LTM - ASR, sut <= 0 (" + sut + ")");
                        }
                        retryState.startedAt = RetryState.nowSeconds();
                    }
                    if (cfg.restart_pass_count_on_attach != 0) {
                        retryState.count = 0L;
                        if (cfg.ltm_debug >= 10) {
                            logDebug("LTM -  PASS # RESET");
                        }
                    }
                    if (cfg.restart_btty_on_attach != 0) {
                        retryState.lastStatus = -1;
                        retryState.errorCount = 0;
                        if (cfg.ltm_debug >= 10) {
                            logDebug("LTM -  BCI RESET");
                        }
                    }
                }
                catch (Exception e) {
                    logDebug("LTM - error 1e=" + e);
                }
            }

            try {
                // The stored pass counter grows once per enabled call and is mirrored into
                // passCount.
                passCount = retryState.count += 1L;

                try {
                    int status;
                    String ipAddress;
                    boolean ethernetEnabled;

                    // status stays 10 unless the IP address is empty, in which case it becomes -1
                    // below; runBatteryCycle treats anything under 7 as no ethernet.
                    if (cfg.user_debug < 3 && cfg.ltm_debug == 0) {
                        status = 10;
                    }
                    else {
                        String msg = "LTM - ";
                        if (brd.lastActivityTime != 0L) {
                            msg = "LTM - Ran @" + formatTime(brd.lastActivityTime) + ", ";
                        }
                        msg = msg + "Pass #" + passCount;
                        status = 10;
                        if (cfg.ltm_debug > 10) {
                            msg = msg + ", bci=" + retryState.lastStatus + ", sut=" + retryState.elapsedMinutes();
                        }
                        writeUserToast(msg);
                    }

                    String interfaceInfo = NetworkInfo.getInterfaceInfo();
                    ipAddress = NetworkInfo.getIpAddress();

                    boolean wifiEnabled = false;
                    try {
                        wifiEnabled = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
                    }
                    catch (Exception e) {
                    }

                    // If Wi-Fi is on and overrides ethernet, ethernet is disabled (when permitted)
                    // and treated as off. Otherwise permit_ethernet alone enables or disables it.
                    // Ethernet treated as off also turns off ethernet messaging and recovery in
                    // runBatteryCycle.
                    if (wifiEnabled && cfg.wifi_overrides_ethernet == 1) {
                        wifiConnected = true;
                        if (cfg.ltm_debug >= 1) {
                            logDebug("LTM - entry msg #1, " + interfaceInfo);
                        }
                        if (cfg.permit_ethernet == 1) {
                            brd.ethernetDisablePending = true;
                        }
                        ethernetEnabled = false;
                    }
                    else {
                        wifiConnected = false;
                        ethernetEnabled = cfg.permit_ethernet == 1;
                        if (!ethernetEnabled) {
                            brd.ethernetDisablePending = true;
                            if (cfg.ltm_debug >= 1) {
                                logDebug("LTM - entry msg #10");
                            }
                        }
                        else {
                            brd.ethernetEnablePending = true;
                            if (cfg.ltm_debug >= 1) {
                                logDebug("LTM - entry msg #12, pe=" + ethernetEnabled);
                            }
                        }
                    }

                    try {
                        if (ipAddress.length() == 0) {
                            status = -1;
                        }
                        if (ethernetEnabled) {
                            if (cfg.user_debug >= 3) {
                                String msg = "LTM - ip address=".concat(ipAddress);
                                writeUserToast(cfg.dhcp_recovery_enabled != 0 ? msg + " (nrr=" + retryState.networkRetryCount + ")" : msg);
                            }
                            if (cfg.ltm_debug >= 1) {
                                logDebug("LTM - ethernet status = " + status + ", ip = " + ipAddress);
                            }
                        }
                        if (runCycle != 0) {
                            runBatteryCycle(status, ethernetEnabled, firstPass);
                            // Stays true if runBatteryCycle throws, so the next call repeats the
                            // first-pass setup.
                            firstPass = false;
                        }
                    }
                    catch (Exception e) {
                        logDebug("LTM - error 2=" + e);
                    }
                }
                catch (Exception e) {
                    logDebug("LTM - error 3=" + e);
                }
            }
            catch (Exception e) {
                logDebug("LTM - error 4=" + e);
            }
        }
        else if (ltm_debug >= 1) {
            // Logs "skipped" once, then stays silent for the next 60 disabled calls.
            if (skipCountdown == 0) {
                writeDebugLog("");
                writeDebugLog("LTM - BPH skipped");
                skipCountdown = 60;
            }
            else {
                skipCountdown--;
            }
        }

        try {
            // Buffering must be off before the flush so the combined text goes straight to
            // uiHandler and is not appended to the buffer again.
            messagesBuffered = false;
            if (bufferedMessageCount > 0) {
                writeUserToast(bufferedMessages);
            }
            bufferedMessageCount = 0;
            bufferedMessages = "";
        }
        catch (Exception e) {
        }
        return firstPass;
    }

    public void backupState(Context context) {

        // Stamps sessionStart with the current time in milliseconds and overwrites ltm_backup.bin
        // with the whole state; runProtection later reads that stamp to judge the backup's age.
        // Errors are logged only at debug level 10.
        UserConfig cfg = config;
        RetryState state = this.state;

        try {
            File file = new File(context.getFilesDir(), "/ltm_backup.bin");

            state.sessionStart = System.currentTimeMillis();

            if (cfg.ltm_debug >= 10) {
                writeDebugLog("LTM - APP STATE BACKUP, T=" + state.sessionStart / 1000 + "." + state.sessionStart % 1000);
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(state);
                oos.flush();
                oos.close();
            }
        }
        catch (Exception e) {
            if (cfg.ltm_debug >= 10) {
                writeDebugLog("LTM - APP STATE BACKUP - ERR=" + e);
            }
        }
    }


    // THRESHOLD UPDATE

    public void updateThresholds() {

        // Chooses thresholds from the cycle number lastStatus/2. H1 is the on-start limit cycle
        // before any wrap, H2 is the cycle equal to btty_cycle_limit, and H3 covers every other
        // cycle. In H1 and H2 the upper threshold is 97 unless a full level is permitted, in which
        // case it is 100 and the state is marked active. H3 clears active, refills retryLimit to
        // 10 and caps the upper threshold at 97 without full-level permission. The lower threshold
        // is always kept below the upper one: a configured 98 with an upper of 97 becomes 96.
        UserConfig cfg = config;

        if (cfg.btty_cycle_limit_on_start != 0 && state.errorCount == 0 && state.lastStatus/2 == cfg.btty_cycle_limit_on_start) {
            if (cfg.permit_full_level == 0) {
                upperThreshold = 97; // maximum charge level
            }
            else {
                upperThreshold = 100;
                state.active = true;
            }
            lowerThreshold = cfg.lower_threshold_std;
            if (lowerThreshold >= upperThreshold)
                lowerThreshold = (upperThreshold-1);

            if (cfg.ltm_debug != 0)
                logDebug("LTM - H1, CI#=" + (state.lastStatus / 2) + "." + (state.lastStatus % 2) +
                        "\n BCL-OS=" + cfg.btty_cycle_limit_on_start + " UT=" + upperThreshold +
                        " LT=" + lowerThreshold);
        }
        else if (state.lastStatus/2 == cfg.btty_cycle_limit) {
            if (cfg.permit_full_level == 0 && cfg.permit_recovering_full_level == 0) { // PRFL
                upperThreshold = 97; // maximum charge level
            }
            else {
                upperThreshold = 100;
                state.active = true;
            }
            lowerThreshold = cfg.lower_threshold_std;
            if (lowerThreshold >= upperThreshold)
                lowerThreshold = (upperThreshold-1);

            if (cfg.ltm_debug != 0)
                logDebug("LTM - H2, CI#=" + (state.lastStatus / 2) + "." + (state.lastStatus % 2) +
                        "\n BCL=" + cfg.btty_cycle_limit + " UT=" + upperThreshold +
                        " LT=" + lowerThreshold);
        }
        else {
            state.active = false;
            state.retryLimit = 10;
            upperThreshold = cfg.upper_threshold_std;
            lowerThreshold = cfg.lower_threshold_std;
            if (cfg.permit_full_level == 0 && upperThreshold > 97) {
                upperThreshold = 97; // maximum charge level
                logError("MAXIMUM_CHARGE_LEVEL 3");
            }
            if (lowerThreshold >= upperThreshold)
                lowerThreshold = (upperThreshold-1);
            if (cfg.ltm_debug != 0)
                logDebug("LTM - H3, CI#=" + (state.lastStatus / 2) + "." + (state.lastStatus % 2) +
                        "\n BCL=" + cfg.btty_cycle_limit + " UT=" + upperThreshold + " LT=" + lowerThreshold);
        }
    }



    // ------------------------
    //| GENERAL PURPOSE LOGIC |
    // ------------------------

    public long getLogFileSize() {

        // Returns the log file size in bytes, or 0 when the file is missing or the lookup throws.
        try {
            String filename;
            File file;
            file = context.getExternalFilesDir(null);
            filename = "LTM_LOG.txt";
            file = new File(file, filename);
            if (file.exists()) {
                return file.length();
            }
        }
        catch (Exception e) {
        }

        return 0L;
    }

    public void readBatteryStatus() {

        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
            // without staying registered; missing extras read as 0.
            Intent batteryStatus = context.getApplicationContext().getApplicationContext().registerReceiver(null, ifilter);

            if (batteryStatus != null) {

                batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                batteryHealth = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                batteryTemperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                batteryVoltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            }
            else {
                // Fallback values: level 1, health 1, temperature and voltage -1. Current is still
                // read separately.
                batteryLevel = 1;
                batteryHealth = 1;
                batteryTemperature = -1;
                batteryVoltage = -1;
            }

            batteryCurrent = readBatteryCurrent();
        }
        catch (Exception e) {
            batteryCurrent = Integer.MIN_VALUE;

            batteryLevel = 1;

            batteryHealth = 1;
            batteryTemperature = -1;
            batteryVoltage = -1;
            logDebug("LTM - error 3 =" + e);
        }
    }

    public void writeDebugLog(String msg) {
        // Writes only at ltm_debug 10 or higher; a missing debugLog is reported to the Android log
        // instead.
        if (config.ltm_debug >= 10) {
            if (debugLog != null) {
                debugLog.writeDebugLog(msg);
            }
            else {
                Log.d("LTM", "writeDbgLog() - dbgLog is NULL");
            }
        }
    }

    public void logDebug(String msg) {
        // Silent below ltm_debug 1. user_debug 2 or more also shows the text as a toast, which is
        // buffered during a pass, and the debug file is written only at ltm_debug 10 or more.
        if (config.ltm_debug >= 1) {
            if (config.user_debug >= 2)
                writeUserToast(msg);
            if (config.ltm_debug >= 10)
                writeDebugLog(msg);
        }
    }
}
