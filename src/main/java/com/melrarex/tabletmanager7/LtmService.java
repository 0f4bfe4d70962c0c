/*
 * Runs a persistent Android foreground service that finds a USB serial adapter from fixed vendor
 * and product id tables, opens a serial session to a battery controller board through
 * BatteryProtector and DeviceController, and turns their readings into status text. onCreate sets
 * things up in a fixed order: it checks the Download copy of LTM_CFG.txt, reads the config into
 * userConfig, mirrors it into SharedPreferences and reloads it, builds the protector and board
 * controller, scans USB, then starts the BackgroundTask thread, the socket server, a wake lock,
 * the foreground notification and the receivers. The public fields are the state these parts
 * share: scanUsbDevices sets deviceCount, serialFound and uartHash; findUsbDevice and
 * connectUsbDevice set usbDevice, usbConnection and the board's serial driver; closeUsbConnection
 * clears them; updateStatusString reads them into statusString. onDestroy and onTaskRemoved each
 * schedule a restart one second later.
 */
package com.melrarex.tabletmanager7;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import app.util.DebugLog;
import command.CommandTable;
import text.StringUtil;
import util.ConfigUtils;
import logging.Logger;
import androidx.core.content.ContextCompat;
import ui.StateHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The public fields are plain, unsynchronized state. workerThread runs a BackgroundTask that is
 * handed this service, and the only locks taken in this class are in scanUsbDevices and
 * clearLogFiles.
 */
public class LtmService extends Service {

    /**
     * Vendor and product ids are tested separately. A device matches when its vendor id is
     * anywhere in VENDOR_IDS and its product id is anywhere in PRODUCT_IDS. With two entries in
     * each table, four pairs match, for example vendor 1027 with product 1004 as well as vendor
     * 1027 with product 24577.
     */
    public static final int[] VENDOR_IDS = { 2723, 1027 } ;
    public static final int[] PRODUCT_IDS = { 1004, 24577 } ;

    /**
     * Filled from the package info in onCreate, or set to empty text when that lookup throws.
     * createLogger concatenates it into its title, so calling createLogger before onCreate puts
     * the text null there. The protector also receives it as apkVersion.
     */
    public String versionName;
    public Logger exporter;
    /**
     * Built in onCreate before the first USB scan. scanUsbDevices, connectUsbDevice,
     * closeUsbConnection and updateStatusString reach it and its boardController directly, so none
     * of them may run before onCreate has assigned it.
     */
    public BatteryProtector controller;
    /**
     * Holds the thread running BackgroundTask. onCreate interrupts and drops any earlier thread
     * before it starts a new one, and releaseResources interrupts and drops it on shutdown.
     */
    public Thread workerThread;
    /**
     * Created in onCreate and used to read LTM_CFG.txt there. checkDownloadUpdate also uses its
     * context to locate the app's external files directory.
     */
    public LtmConfigFile configReader;

    /**
     * Points at the SharedPreferences file named after the package. saveConfigToPrefs and
     * writeConfigFile open that same file through their own editors. scanUsbDevices writes through
     * prefsEditor with commit, which is synchronous, while the other writers use apply.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Four parent steps above getExternalFilesDir(""), computed in onCreate. The Download and
     * Contents config paths below are built by appending to it.
     */
    public File storageRoot;
    public File downloadConfigFile;
    public Uri downloadConfigUri;
    public Uri contentsConfigUri;

    public UsbManager usbManager;
    /**
     * Set by findUsbDevice when a matching adapter is seen and cleared by closeUsbConnection.
     * usbConnection is opened once by connectUsbDevice and reused on later calls until
     * closeUsbConnection closes it and sets it to null.
     */
    public UsbDevice usbDevice;
    public UsbDeviceConnection usbConnection;

    public Context context;
    public LtmService instance;
    public DebugLog logger;
    public UserConfig userConfig;
    /**
     * Created in onCreate on the looper of the thread running it. sendLogMessage posts text to it,
     * and the protector receives the same handler as uiHandler.
     */
    public StateHandler handler;
    /**
     * Built in onCreate around a Logger that carries this service, the debug log, userConfig and
     * the application context. onDestroy stops it before releasing the other resources.
     */
    public SocketServerState socketServer;
    public NotificationManager notificationManager;
    /**
     * hashCode of the matched adapter from the last scanUsbDevices. It stays 0 when no permitted
     * device carried the stored serial and none was registered in that scan. onCreate passes it to
     * setDeviceId only when it is positive.
     */
    public int uartHash;
    public int resetCount;

    /**
     * Replaced as a whole by each updateStatusString call, and set to empty text when building it
     * throws.
     */
    public String statusString = "";

    /**
     * Serves as the id of both notification channels created in onCreate, and also as the visible
     * name of the second one.
     */
    public final String channelId = "LTM APP";
    /**
     * A partial wake lock taken without a timeout in onCreate and released only in onDestroy, so
     * the CPU stays awake for the whole life of the service.
     */
    public PowerManager.WakeLock wakeLock = null;

    public final int NOTIFICATION_START_ID = 1;
    /**
     * Id passed to startForeground for the notification that keeps the service in the foreground.
     */
    public final int RESET_NOTIFICATION_START_ID = 1001;

    public int startMode = 0;

    /**
     * Set in onCreate to twelve hours ahead: 720 minutes × 60 × 1000 gives 43,200,000 ms, added to
     * the current wall-clock time.
     */
    public long nextCheckTime = 0;

    /**
     * Serial of the registered adapter, loaded from pref_ltm_uart_serial_number. A value of five
     * characters or fewer counts as not registered in both scanUsbDevices and updateStatusString.
     */
    public String uartSerialNumber = "";
    /**
     * 1 when the last scan saw a permitted device whose serial equals uartSerialNumber, or
     * registered a new one; otherwise 0. connectUsbDevice passes it to runProtection.
     */
    public int serialFound = 0;
    /**
     * Number of vendor and product matches in the last scan, counted whether permission was
     * granted or not. Two or more is reported as a conflict, and updateStatusString treats the
     * controller as present only when the count is exactly 1.
     */
    public int deviceCount = 0;
    /**
     * Loaded from preferences in onCreate and shown in the developer lines of the status text. A
     * count above zero at startup sets removalPending and needsReset.
     */
    public int uartRemovalCount = 0;
    public long uartRemovalTime = 0;

    /**
     * Set by onCreate and findUsbDevice, then cleared by the next updateStatusString call.
     * removalPending is cleared in the same step, but only while needsReset is also set.
     */
    public boolean needsReset = false;
    public boolean removalPending = false;
    /**
     * Remembers whether the last updateStatusString call saw a controller. The connect and
     * disconnect debug lines are written only when this flips. It starts false, so no disconnect
     * line appears before a first connection.
     */
    public boolean statusLogged = false;
    public boolean storageReadable = false;
    /**
     * Passed into runProtection by connectUsbDevice and replaced by what that call returns.
     * onCreate and findUsbDevice set it back to true.
     */
    public boolean waitingForDevice = true;
    public final int configUpdateState = 0;
    /**
     * Counts updateStatusString calls. The threshold lines appear only once it is above 5.
     */
    public int updateTicks = 0;

    List<String> alertSerialNumbers = new ArrayList<String>();
    List<String> alertMacAddress		= new ArrayList<String>();
    List<String> alertIpAddress 		= new ArrayList<String>();
    List<String> serverPackage = new ArrayList<String>();
    List<String> serverAlerts = new ArrayList<String>();

    /**
     * Limits permission prompts to one. It is set when a request is sent and cleared by
     * scanUsbDevices as soon as any matching device turns out to be permitted.
     */
    public boolean permissionRequested = false;
    /**
     * True only when the last scan both found the registered serial and saw the last matching
     * device as permitted. The same value is mirrored into preferences.
     */
    public boolean permissionsGranted = false;

    public long uartCheckTime = 0;
    /**
     * True once the board's driver has been opened and configured. A new driver or
     * closeUsbConnection sets it back to false, so the next connectUsbDevice opens the port again.
     */
    public boolean serialOpened = false;

    // Broadcast receiver for UART serial port connection / disconnection.
    public final UsbEventReceiver usbReceiver = new UsbEventReceiver (this, 1);

    // Broadcast receiver for shutdown requests.
    public final UsbEventReceiver shutdownReceiver = new UsbEventReceiver (this, 2);

    // Broadcast receiver for SERVICE_REQUEST.
    public final UsbEventReceiver serviceRequestReceiver = new UsbEventReceiver (this, 0);

    /**
     * Writes to logcat at error level under the tag LtmService. The class also sends ordinary
     * progress messages through it, so the error level alone does not mean something failed.
     */
    public static void logError(String error) {
        Log.e("LtmService", error);
    }

    /**
     * Builds a DebugLog whose title ends with versionName. versionName is only filled in onCreate,
     * so calling this earlier gives a title ending in null.
     */
    public final DebugLog createLogger(Context context) {
        return new DebugLog(context, "ACME LTM LOG - LTM v" + versionName);
    }

    /**
     * Stores the result in storageReadable as well as returning it. The check passes when
     * READ_EXTERNAL_STORAGE is granted, and on API 33 and later the result is true whatever that
     * check says. An exception leaves the field at false.
     */
    public final boolean hasStoragePermission(Context context) {
        try {
            storageReadable = false;
            int sdk = Build.VERSION.SDK_INT;
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                storageReadable = true;
            }
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                storageReadable = true;
            }
        } catch (Exception e) {
        }
        return storageReadable;
    }

    /**
     * The release steps sit in four separate try blocks, so an exception in one group does not
     * stop the serial close or the notification cleanup that follow. It is called from onDestroy
     * after the socket server has stopped.
     */
    public final void releaseResources() {

        try {
            unregisterReceiver(usbReceiver);
            unregisterReceiver(shutdownReceiver);
            unregisterReceiver(serviceRequestReceiver);
        } catch (Exception e) {
        }
        try {
            if (workerThread != null) {
                workerThread.interrupt();
                workerThread = null;
            }
        } catch (Exception e) {
        }
        try {
            // The board's identity is cleared before the serial is closed. With deviceIndex back
            // at 0, updateStatusString and getControllerStatusSuffix report no controller.
            DeviceController board = controller.boardController;
            board.hasDeviceId = false;
            board.deviceIndex = 0;
            board.deviceId = "";
            board.closeSerial("unregisterUart");
        } catch (Exception e) {
        }
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
        }
    }

    /**
     * Writes only when ltm_debug is at least 1. It needs userConfig and logger to exist, and
     * onCreate creates both before its first call.
     */
    public final void logDebug(String text) {
        if (userConfig.ltm_debug >= 1) {
            logger.writeDebugLog(text);
        }
    }

    /**
     * Makes sure a local LTM_CFG.txt exists, then sets permit_gui in preferences when the copy in
     * the shared Download folder is newer than the local one. Each step's exceptions are caught,
     * and any other failure is only logged.
     */
    public final void checkDownloadUpdate() {
        try {
            boolean has_config = false;
            try {
                File path = configReader.context.getExternalFilesDir(null);
                has_config = new File(path, "LTM_CFG.txt").exists();
            } catch (Exception e) {
            }
            // A missing local file is generated first, which gives it a fresh modification time.
            // Only a Download copy changed after that moment can then count as newer below.
            if (has_config == false) {
                boolean generated = writeConfigFile("FILE GENERATED");
                logError("fileGenerated " + generated);
            }
            if (hasDownloadConfig(this) == true) {
                long localTime = 0;
                long downloadTime = 0;
                try {
                    // Four parent steps climb from the app's external files directory to the
                    // storage root. If any step yields null, the exception is caught and downloadTime
                    // stays 0, so no update is flagged.
                    File root = configReader.context.getExternalFilesDir(null).getParentFile().getParentFile()
                            .getParentFile().getParentFile();
                    downloadTime = new File(root, "/Download/LTM_CFG.txt").lastModified();
                } catch (Exception e) {
                }
                try {
                    File path = configReader.context.getExternalFilesDir(null);
                    localTime = new File(path, "LTM_CFG.txt").lastModified();
                } catch (Exception e) {
                }

                // File.lastModified returns 0 for a missing file, so a failed lookup cannot flag
                // an update. For example, a Download copy stamped 1,000 ms after the local copy
                // sets permit_gui, while equal stamps do not.
                if (downloadTime > localTime) {
                    // This method only ever sets the flag to true and never clears it.
                    prefsEditor.putBoolean("permit_gui", true);
                    prefsEditor.apply();
                    Log.d("ltm-app", "download file has an update");
                }
            }
        }
        catch (Exception e) {
            Log.d("ltm-app", "loadUpdate: " + e);
        }
    }

    /**
     * Returns 0 when the exporter reports no failures, 3 when the folder is missing and 1
     * otherwise. An empty failure list means every file was exported.
     */
    public final int exportLogFiles() {
        boolean success = true;
        try {
            ContentResolver resolver = getContentResolver();
            File filesDir = getExternalFilesDir(null);
            // A new Logger is built on every export from the content resolver, the app's external
            // files directory and the shared preferences.
            exporter = new Logger(resolver, filesDir, prefs);
            // The target is a folder named by Logger.exportFolderName() inside the Downloads
            // directory of shared external storage.
            String downloads = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + Environment.DIRECTORY_DOWNLOADS;
            String downloadsPath = new File(downloads).toString();
            File directory = new File(downloadsPath + "/" + Logger.exportFolderName());
            // mkdir returns false when the folder already exists, so its result only goes to the
            // log. The exists() check below decides whether to go on.
            logError("dirCreated " + directory.mkdir() + " " + directory.exists());
            if (!directory.exists()) return 3;
            String failures = exporter.exportTo(directory);
            if (failures.equals("")) {
                logError("export success");
                success = true;
            } else {
                logError("export fails");
                success = false;
            }
            logError("list: ".concat(failures));
        } catch (Exception e) {
            logError("File export EXCEPTION " + e.getMessage());
            success = false;
        }
        return success ? 0 : 1;
    }

    /**
     * Stamps a new setup revision, writes the full configuration text to LTM_CFG.txt in the app's
     * external files directory and, when ltm_debug is above 0, logs the caller and every
     * configured field. It returns false only when opening or writing the file throws an
     * IOException.
     */
    public final boolean writeConfigFile(String caller) {
        boolean generated = true;

        File path = getExternalFilesDir(null);
        File file = new File(path, "LTM_CFG.txt");

        String packageName = getPackageName();
        SharedPreferences.Editor editor = getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();

        LocalDateTime now = LocalDateTime.now();
        // The pattern joins the date and a 24-hour time with a comma. For example, a moment of
        // 14:05:09 gives the date, then a comma, then 14:05:09.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd,HH:mm:ss");

        String formatted_now = now.format(formatter);
        // The revision is set on userConfig and saved to preferences before the text is built, so
        // the written file carries the new stamp. The new revision also stays in place if the
        // write below fails.
        userConfig.ltm_setup_rev = formatted_now;
        userConfig.ltm_setup_rev_set = true;
        editor.putString("ltm_setup_rev", userConfig.ltm_setup_rev);
        editor.apply();

        // The text is built from the context field, which onCreate assigns, so this method must
        // not run before onCreate.
        String output = ConfigUtils.buildConfigText(context);

        logError("output: " + output);

        Log.d("ltm-app", "new config file changes\n" + output);

        try (FileOutputStream stream = new FileOutputStream(file)) {
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.append(output);
            writer.flush();
            writer.close();
            stream.close();
            Log.d("ltm-app", "done writing in generateIni()");
        } catch (IOException e) {
            generated = false;
        }

        if (generated) {
            if (userConfig.ltm_debug > 0) {
                logger.writeDebugLog(caller);
            }

            // Reflection looks up each key's fieldName as a public field of UserConfig and logs
            // its value. A name with no matching public field throws and is skipped by the empty
            // catch. SKIPPED and null names are never looked up.
            for (ConfigKey key : ConfigKey.all()) {
                String keyName = key.fieldName;
                if (keyName != null && key != ConfigKey.SKIPPED) {
                    try {
                        Field field = userConfig.getClass().getField(keyName);
                        String value = "" + field.get(userConfig);
                        if (userConfig.ltm_debug > 0) {
                            logger.writeDebugLog(keyName + " " + value);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return generated;
    }

    /**
     * Copies a UserConfig into the preference keys used by the settings screens, turning 0 or
     * non-zero ints into booleans, HHMM ints into H:MM text and numeric choices into strings. Any
     * exception stops the copy, and the changes already made are then never applied.
     */
    public final void saveConfigToPrefs(UserConfig config) {
        try {
            String packageName = getPackageName();
            // Opens the same package-named preferences as the prefs field, through locals that
            // shadow the fields. It needs the context field set by onCreate.
            SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            // Numeric choices are stored as decimal strings here, while thresholds, limits and
            // timeouts further down use putInt. Readers must use the matching getter type for each
            // key.
            prefsEditor.putString("general_product_family", Integer.toString(config.product_family));
            prefsEditor.putString("general_board_type", Integer.toString(config.board_type));
            prefsEditor.putString("general_battery_protection_type", Integer.toString(config.btty_protection_type));
            if (config.permit_ltm_icon == 0) {
                prefsEditor.putBoolean("general_permit_ltm_icon", false);
            } else {
                prefsEditor.putBoolean("general_permit_ltm_icon", true);
            }

            // The sense is inverted here: no_btty_modulation 0 means modulation is on, so
            // battery_mod_activated becomes true, and any other value stores false.
            if (config.no_btty_modulation == 0) {
                prefsEditor.putBoolean("battery_mod_activated", true);
            } else {
                prefsEditor.putBoolean("battery_mod_activated", false);
            }

            prefsEditor.putInt("battery_mod_upper_percent", config.upper_threshold_std);
            prefsEditor.putInt("battery_mod_lower_percent", config.lower_threshold_std);
            prefsEditor.putInt("battery_mod_cycle_limit", config.btty_cycle_limit);
            prefsEditor.putInt("battery_cycle_limit_on_start", config.btty_cycle_limit_on_start);

            if (config.permit_ethernet == 0) {
                prefsEditor.putBoolean("ethernet_enable", false);
            } else {
                prefsEditor.putBoolean("ethernet_enable", true);
            }

            prefsEditor.putString("ethernet_dhcp_mode", Integer.toString(config.dhcp_recovery_enabled));
            if (config.wifi_overrides_ethernet == 0) {
                prefsEditor.putBoolean("ethernet_wifi_overrides", false);
            } else {
                prefsEditor.putBoolean("ethernet_wifi_overrides", true);
            }

            // Brightness times are HHMM integers, with -1 meaning unset. For example, 730 gives
            // 730 / 100 = 7 and 730 % 100 = 30, stored as 7:30. 1805 gives 18:05, and 2000 gives
            // 20:00 because minutes are padded to two digits.
            int time1 = config.brightness_time_1;
            int time2 = config.brightness_time_2;
            boolean time_valid = false;
            int hours = 0;
            if (time1 == -1 || time2 == -1) {
                time_valid = false;
            } else {
                time_valid = true;
            }
            // Brightness swapping is enabled only when both times are set. If either time is -1,
            // both are still stored, and the unset one is stored as the text -1.
            if (time_valid) {
                int minutes = 0;
                prefsEditor.putBoolean("brightness_swap_enabled", true);
                hours = time1 / 100;
                minutes = (time1 % 100);
                prefsEditor.putString("brightness_level_one_time", (hours) + ":" + String.format("%02d", minutes));

                hours = time2 / 100;
                minutes = (time2 % 100);
                prefsEditor.putString("brightness_level_two_time", (hours) + ":" + String.format("%02d", minutes));
            } else {
                int minutes = 0;
                prefsEditor.putBoolean("brightness_swap_enabled", false);
                if (time1 == -1) {
                    minutes = -1;
                    prefsEditor.putString("brightness_level_one_time", Integer.toString(minutes));
                } else {
                    hours = time1 / 100;
                    minutes = (time1 % 100);
                    prefsEditor.putString("brightness_level_one_time", (hours) + ":" + String.format("%02d", minutes));
                }
                if (time2 == -1) {
                    minutes = -1;
                    prefsEditor.putString("brightness_level_two_time", Integer.toString(minutes));
                } else {
                    hours = time2 / 100;
                    minutes = (time2 % 100);
                    prefsEditor.putString("brightness_level_two_time", (hours) + ":" + String.format("%02d", minutes));
                }
            }

            prefsEditor.putInt("brightness_level_one_value", config.brightness_level_1);
            prefsEditor.putInt("brightness_level_two_value", config.brightness_level_2);

            if (config.extended_screen_timeout == 0) {
                prefsEditor.putBoolean("brightness_extended_screen_timeout", false);
            } else {
                prefsEditor.putBoolean("brightness_extended_screen_timeout", true);
            }

            prefsEditor.putInt("keep_alive_timeout", config.keep_alive_timeout);
            prefsEditor.putInt("power_watchdog_timeout", config.power_watchdog_timeout);
            prefsEditor.putInt("encourage_night_charging", config.encourage_night_charging);

            int frequency = config.hardware_reset_frequency;
            time1 = config.hardware_reset_time_1;
            time2 = config.hardware_reset_time_2;
            // Frequency 0 turns hardware reset off but still formats both times here, with -1 kept
            // as text. Any other frequency hands the formatting to LtmConfigFile.formatTimeOfDay.
            // The frequency itself is stored in both cases.
            if (frequency == 0) {
                prefsEditor.putBoolean("hardware_reset_enabled", false);
                if (time1 == -1) {
                    prefsEditor.putString("hardware_reset_time_one", Integer.toString(-1));
                } else {
                    hours = time1 / 100;
                    int minutes = (time1 % 100);
                    prefsEditor.putString("hardware_reset_time_one", Integer.toString(hours) + ":" + String.format("%02d", minutes));
                }
                if (time2 == -1) {
                    prefsEditor.putString("hardware_reset_time_two", Integer.toString(-1));
                } else {
                    hours = time2 / 100;
                    int minutes = (time2 % 100);
                    prefsEditor.putString("hardware_reset_time_two", Integer.toString(hours) + ":" + String.format("%02d", minutes));
                }
            } else {
                prefsEditor.putBoolean("hardware_reset_enabled", true);
                prefsEditor.putString("hardware_reset_time_one", LtmConfigFile.formatTimeOfDay(time1));
                prefsEditor.putString("hardware_reset_time_two", LtmConfigFile.formatTimeOfDay(time2));
            }
            prefsEditor.putInt("hardware_reset_frequency", frequency);

            int reset_behavior = config.hardware_reset_action;
            // Behaviors above 1 are clamped. For example, an action of 3 is stored as 1, while 0,
            // 1 and negative values are stored unchanged.
            if (reset_behavior > 1) {
                prefsEditor.putString("hardware_reset_behavior", Integer.toString(1));
            } else {
                prefsEditor.putString("hardware_reset_behavior", Integer.toString(reset_behavior));
            }

            if (config.update_timeouts_automatically == 0) {
                prefsEditor.putBoolean("usb_permit_timeouts_auto", false);
            } else {
                prefsEditor.putBoolean("usb_permit_timeouts_auto", true);
            }
            if (config.recovery_timeouts_enabled == 0) {
                prefsEditor.putBoolean("usb_permit_recover_timeouts", false);
            } else {
                prefsEditor.putBoolean("usb_permit_recover_timeouts", true);
            }
            // Extended support counts as on only for the exact value 5. Any other value, 1
            // included, stores false.
            if (config.uph_extended_support == 5) {
                prefsEditor.putBoolean("usb_enable_extended_support", true);
            } else {
                prefsEditor.putBoolean("usb_enable_extended_support", false);
            }

            // Each of the five device slots is enabled when its package name is neither null nor
            // empty. Its package, vid and pid are stored whether or not the slot is enabled.
            String device_package = config.uph_package_1;
            if (device_package == null || device_package.equals("")) {
                prefsEditor.putBoolean("usb_device_one_enabled", false);
            } else {
                prefsEditor.putBoolean("usb_device_one_enabled", true);
            }

            prefsEditor.putString("usb_device_one_package_manual", device_package);
            prefsEditor.putString("usb_device_one_vid", Integer.toString(config.uph_vid_1));
            prefsEditor.putString("usb_device_one_pid", Integer.toString(config.uph_pid_1));

            device_package = config.uph_package_2;
            if (device_package != null && device_package.equals("") == false) {
                prefsEditor.putBoolean("usb_device_two_enabled", true);
            } else {
                prefsEditor.putBoolean("usb_device_two_enabled", false);
            }

            prefsEditor.putString("usb_device_two_package_manual", device_package);
            prefsEditor.putString("usb_device_two_vid", Integer.toString(config.uph_vid_2));
            prefsEditor.putString("usb_device_two_pid", Integer.toString(config.uph_pid_2));

            device_package = config.uph_package_3;
            if (device_package != null && device_package.equals("") == false) {
                prefsEditor.putBoolean("usb_device_three_enabled", true);
            } else {
                prefsEditor.putBoolean("usb_device_three_enabled", false);
            }

            prefsEditor.putString("usb_device_three_package_manual", device_package);
            prefsEditor.putString("usb_device_three_vid", Integer.toString(config.uph_vid_3));
            prefsEditor.putString("usb_device_three_pid", Integer.toString(config.uph_pid_3));

            device_package = config.uph_package_4;
            if (device_package != null && device_package.equals("") == false) {
                prefsEditor.putBoolean("usb_device_four_enabled", true);
            } else {
                prefsEditor.putBoolean("usb_device_four_enabled", false);
            }

            prefsEditor.putString("usb_device_four_package_manual", device_package);
            prefsEditor.putString("usb_device_four_vid", Integer.toString(config.uph_vid_4));
            prefsEditor.putString("usb_device_four_pid", Integer.toString(config.uph_pid_4));

            device_package = config.uph_package_5;
            if (device_package != null && device_package.equals("") == false) {
                prefsEditor.putBoolean("usb_device_five_enabled", true);
            } else {
                prefsEditor.putBoolean("usb_device_five_enabled", false);
            }

            prefsEditor.putString("usb_device_five_package_manual", device_package);
            prefsEditor.putString("usb_device_five_vid", Integer.toString(config.uph_vid_5));
            prefsEditor.putString("usb_device_five_pid", Integer.toString(config.uph_pid_5));

            prefsEditor.putInt("debug_log_file_rate", config.log_file_rate);
            prefsEditor.putInt("debug_log_file_limit", config.log_file_limit);
            prefsEditor.putString("debug_user_debug", Integer.toString(config.user_debug));
            prefsEditor.putString("debug_ethernet_debug", Integer.toString(config.ethernet_debug));
            prefsEditor.putString("ltm_setup_rev", config.ltm_setup_rev);
            prefsEditor.putInt("ltm_debug", config.ltm_debug);

            prefsEditor.putInt("permit_sld", config.permit_sld);
            prefsEditor.putInt("permit_lvd", config.permit_lvd);
            prefsEditor.putInt("lvd_threshold", config.lvd_threshold);
            prefsEditor.putInt("lvd_offset", config.lvd_offset);
            prefsEditor.putInt("permit_lld", config.permit_lld);
            prefsEditor.putInt("lld_threshold", config.lld_threshold);
            prefsEditor.putInt("lld_offset", config.lld_offset);
            prefsEditor.putInt("permit_full_level", config.permit_full_level);

            prefsEditor.putInt("ltm_stress_test", config.ltm_stress_test);

            prefsEditor.putString("configuration", config.configuration_msg);

            // apply writes to disk in the background. The exception text is logged under the label
            // getCommonPref.
            prefsEditor.apply();

        } catch (Exception e) {
            logError("EXCEPTION getCommonPref - " + e.getMessage());
        }
    }

    /**
     * Acts only while the firmware version is the placeholder ???. It asks the board to read its
     * version and then logs both the read result and the version string. A D2xxException is
     * written to the protector's debug log and shows up as the result -999.
     */
    public final void logControllerVersion() {
        String version = controller.getFirmwareVersion();
        if (version.equals("???")) {
            BatteryProtector protector = controller;
            int result;
            try {
                result = protector.boardController.readVersion();
            } catch (d2xx.D2xxException e) {
                protector.writeDebugLog("acmedeviceinfo() failed: " + e);
                result = -999;
            }
            logError("result " + result + ", version " + controller.getFirmwareVersion());
        }
    }

    /**
     * Builds the text after the usb_uart_status string. For example, with a registered board, at
     * least one matching device, a nonzero last activity time, charging, and a reading of 350 mA,
     * the suffix is " @" plus the formatted time, then ", charging 350 mA". A board that has never
     * run gives ", controller detected".
     */
    public final String getControllerStatusSuffix() {
        String status;
        if (controller != null) {
            DeviceController board = controller.boardController;
            if (board.deviceIndex > 0 && deviceCount >= 1) {
                if (board.lastActivityTime != 0L) {
                    String ranAt = " @" + BatteryProtector.formatTime(controller.boardController.lastActivityTime);
                    if (controller.isCharging()) {
                        status = StringUtil.concat(ranAt, ", charging");
                    } else {
                        status = StringUtil.concat(ranAt, ", discharging");
                    }
                    long current_mA = controller.readBatteryCurrent();
                    // Integer.MIN_VALUE is the no-reading value that onCreate gives batteryCurrent
                    // at startup. Readings outside ±2500 mA are left out as well, so 2600 adds
                    // nothing while -2500 is shown.
                    if (current_mA != Integer.MIN_VALUE && current_mA <= 2500L && current_mA >= -2500L) {
                        status = status + " " + current_mA + " mA";
                    }
                } else {
                    status = ", controller detected";
                }
            } else {
                status = ", no controller";
            }
        } else {
            status = ", no controller";
        }
        return getText(R.string.usb_uart_status) + status;
    }

    /**
     * Looks for the first attached device that passes the vendor and product tables. It stores
     * that device in usbDevice, raises needsReset and waitingForDevice, and returns. When nothing
     * matches, the fields are left unchanged. Unlike scanUsbDevices, it neither counts devices nor
     * checks serials.
     */
    public static void findUsbDevice(LtmService service) {
        try {
            Iterator<UsbDevice> iterator = service.usbManager.getDeviceList().values().iterator();
            while (iterator.hasNext()) {
                UsbDevice a_device = iterator.next();

                int vendorId = a_device.getVendorId();
                int productId = a_device.getProductId();

                boolean has_permission = false;
                try {
                    has_permission = service.usbManager.hasPermission(a_device);
                } catch (Exception e) {
                }

                try {
                    if (has_permission == true) {
                        a_device.getSerialNumber();
                    }
                } catch (Exception e) {
                }
                boolean found_vendor = false;
                boolean found_product = false;
                for (int vid : VENDOR_IDS) {
                    if (vid == vendorId) {
                        found_vendor = true;
                    }
                }
                if (found_vendor == true) {
                    for (int pid : PRODUCT_IDS) {
                        if (pid == productId) {
                            found_product = true;
                        }
                    }
                    if (found_product == true) {
                        logError("device detected");
                        service.usbDevice = a_device;
                        service.needsReset = true;
                        service.waitingForDevice = true;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            logError("Exception " + e.getMessage());
        }
    }

    /**
     * Mirrors the text to logcat, then posts it to the handler as a Message whose obj is the text.
     * Any failure, for example calling it before onCreate has created the handler, is swallowed.
     */
    public static void sendLogMessage(LtmService service, String text) {
        try  {
            Log.d("LTM", text);

            Message msg = Message.obtain();
            msg.obj = text;
            service.handler.sendMessage(msg);
        } catch (Exception e) {
        }
    }

    /**
     * One step of the connection state machine, meant to be called repeatedly. It opens the USB
     * connection once permission exists, chooses and stores a serial driver on the board, opens
     * and configures the port once, and after that runs runProtection on every call. It needs
     * usbDevice set, as findUsbDevice does.
     */
    public static void connectUsbDevice(LtmService service) {
        // While permission is missing, a single request is sent to the system. Its broadcast
        // action is the package name plus .USB_PERMISSION. permissionRequested stops a second
        // prompt until scanUsbDevices sees a permitted device and clears the flag.
        if (service.usbConnection == null && service.usbManager.hasPermission(service.usbDevice)) {
            service.usbConnection = service.usbManager.openDevice(service.usbDevice);
        } else if (!service.usbManager.hasPermission(service.usbDevice) && !service.permissionRequested) {
            service.permissionRequested = true;
            Intent intent = new Intent(service.getPackageName() + ".USB_PERMISSION");
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(service.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            service.usbManager.requestPermission(service.usbDevice, usbPermissionIntent);
        }
        UsbDeviceConnection connection = service.usbConnection;
        if (connection != null) {
            // A driver is chosen only when the board has none. A driver kept from an earlier call
            // is reused without checking the ids again.
            if (service.controller.boardController.uartConnection == null) {
                serial.Session driver;
                UsbDevice usbDevice = service.usbDevice;
                int vid = usbDevice.getVendorId();
                int pid = usbDevice.getProductId();
                // The id tables are searched with Arrays.binarySearch, so each must stay sorted
                // ascending. An unsorted table can miss a key that is present.
                long serial_key = SysFileReader.key(vid, pid);

                // Pick the serial driver that matches the device's vendor and product id.
                boolean ftdi_device = Arrays.binarySearch(deviceids.FtdiIds.KEYS, serial_key) >= 0;
                // A device with vendor 1240 and product 10 that is missing from the table still
                // gets serial.FtdiSession, but only when one of its interfaces has vendor-specific
                // class and subclass with protocol 0.
                if (!ftdi_device && usbDevice.getVendorId() == 1240 && usbDevice.getProductId() == 10) {
                    int interfaceCount = usbDevice.getInterfaceCount();
                    for (int i = 0; i < interfaceCount; i++) {
                        UsbInterface usbInterface = usbDevice.getInterface(i);
                        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                                && usbInterface.getInterfaceSubclass() == UsbConstants.USB_SUBCLASS_VENDOR_SPEC
                                && usbInterface.getInterfaceProtocol() == 0) {
                            ftdi_device = true;
                            break;
                        }
                    }
                }
                if (ftdi_device) {
                    driver = new serial.FtdiSession(usbDevice, connection);
                } else if (Arrays.binarySearch(deviceids.Cp210xIds.KEYS, serial_key) >= 0) {
                    driver = new serial.Cp210xSession(usbDevice, connection);
                } else if (Arrays.binarySearch(deviceids.Pl2303Ids.KEYS, serial_key) >= 0) {
                    driver = new serial.Pl2303Session(usbDevice, connection);
                } else if (Arrays.binarySearch(deviceids.Ch34xIds.KEYS, serial_key) >= 0) {
                    // This branch builds a serial.Cp210xSession through its connection-only
                    // constructor and binds the device's first interface as portInterface before
                    // using it as the driver.
                    serial.Cp210xSession serialDevice = new serial.Cp210xSession(connection);
                    serialDevice.i = false;
                    serialDevice.j = false;
                    serialDevice.g = false;
                    serialDevice.h = false;
                    serialDevice.portInterface = usbDevice.getInterface(0);
                    driver = serialDevice;
                } else {
                    // This is the fallback: the first interface of class 10 gets the serial.CdcAcmSession
                    // driver. With no such interface the driver stays null.
                    int interfaceCount = usbDevice.getInterfaceCount();
                    driver = null;
                    for (int i = 0; i <= interfaceCount - 1; i++) {
                        UsbInterface usbInterface = usbDevice.getInterface(i);
                        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                            driver = new serial.CdcAcmSession(usbDevice, connection);
                            break;
                        }
                    }
                }
                // The driver may be null here, and then the next call tries the selection again.
                // serialOpened is cleared so that a new driver is always opened and configured
                // below.
                service.controller.boardController.uartConnection = driver;
                service.serialOpened = false;
                if (driver != null) {
                    String out = "serial created " + service.serialOpened;
                    logError(out);
                    if (service.userConfig.ltm_debug >= 1) {
                        service.logger.writeDebugLog(out);
                    }
                }
            }
            boolean port_opened = false;
            if (service.controller.boardController.uartConnection != null) {
                if (service.serialOpened == false) {
                    logError("about to open device");
                    // The port is opened and configured once per connection. serialOpened stays
                    // true until closeUsbConnection or a new driver clears it, so later calls go straight to
                    // polling.
                    port_opened = service.controller.boardController.uartConnection.open();
                    if (port_opened == true) {
                        DeviceController board = service.controller.boardController;
                        board.uartConnection.setLineCoding();
                        board.uartConnection.setControlLineState();
                        board.uartConnection.d();
                        board.uartConnection.c();
                        service.serialOpened = true;
                        String msg = "Serial Opened";
                        logError(msg);
                        if (service.userConfig.ltm_debug >= 1) {
                            service.logger.writeDebugLog(msg);
                        }
                    }
                }
                // runProtection receives serialFound and the current waitingForDevice, and its
                // return value replaces waitingForDevice. Once the port is open, this runs on
                // every call and the firmware version is logged first.
                if (service.serialOpened == true) {
                    service.logControllerVersion();
                    service.waitingForDevice = service.controller.runProtection(service.serialFound, service.waitingForDevice);
                    return;
                }
            }
            return;
        }
        // This point is reached only when no UsbDeviceConnection exists yet, for example while
        // permission is still pending.
        String msg = "USB CONNECTION IS NULL";
        logError(msg);
        if (service.userConfig.ltm_debug >= 1) {
            service.logger.writeDebugLog(msg);
        }
    }

    /**
     * Deletes LTM_LOG.txt from the controller's files directory while holding the controller's
     * monitor, then deletes the service logger's own file. It returns false only when the
     * controller or logger cannot be reached, and true even if either delete fails.
     */
    public static boolean clearLogFiles(LtmService service) {
        DebugLog logger;
        try {
            synchronized (service.controller) {
                try {
                    File path = service.controller.context.getExternalFilesDir(null);
                    File file = new File(path, "LTM_LOG.txt");
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {

                }
            }
            logger = service.logger;
        } catch (Exception e) {
            return false;
        }
        try {
            File path = logger.context.getExternalFilesDir(null);
            File file = new File(path, "/" + logger.fileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * The Download path comes from four parent steps above the app's external files directory. For
     * a directory such as /storage/emulated/0/Android/data/<package>/files, the steps end at
     * /storage/emulated/0, and the file checked is /storage/emulated/0/Download/LTM_CFG.txt.
     */
    public static boolean hasDownloadConfig(LtmService service) {
        File path = service.getExternalFilesDir("");
        Uri configUri = Uri.parse(path.getParentFile().getParentFile().getParentFile().getParentFile() + "/Download/LTM_CFG.txt");

        File configFile = new File(configUri.toString());
        return configFile.exists();
    }

    /**
     * Tears a connection down in order. serialOpened is cleared first, then the board closes its
     * serial driver, and only then is the UsbDeviceConnection under that driver closed and
     * usbDevice dropped, so the next findUsbDevice and connectUsbDevice start from scratch.
     */
    public final void closeUsbConnection(String message) {
        logError(message);
        if (userConfig.ltm_debug >= 1) {
            logger.writeDebugLog("usb connection closed: " + message);
        }
        try {
            serialOpened = false;
            controller.boardController.closeSerial("LtmService");
            UsbDeviceConnection connection = usbConnection;
            if (connection != null) {
                connection.close();
                usbConnection = null;
            }
            usbDevice = null;
        } catch (Exception e) {
            logError("EXCEPTION " + e);
        }
        // The static firmware version on DeviceController is reset after the try block, so it is
        // reset even when closing throws.
        DeviceController.appVersion = -1;
        DeviceController.appVersionKnown = false;
    }

    /**
     * The order of the steps below matters. Preferences, logger and userConfig must exist before
     * logDebug, the config must be loaded before the protector takes userConfig, and the protector
     * must exist before scanUsbDevices writes to its board controller.
     */
    @Override
    public final void onCreate() {

        logError("onCreate");

        String packageName = getPackageName();
        context = getApplicationContext();
        prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // developer_mode is forced to true on every start, so updateStatusString always adds the
        // developer lines such as the pass count and UART counters.
        prefsEditor.putBoolean("developer_mode", true);
        prefsEditor.apply();

        instance = this;

        String logTitle = "ACME LTM LOG v".concat("v7.01");
        logger = new DebugLog(context, logTitle);
        userConfig = new UserConfig();

        logDebug("onCreate");

        configReader = new LtmConfigFile(context);
        try {
            // The Download check runs before readConfig because it may first generate a missing
            // local LTM_CFG.txt through writeConfigFile, which needs the context, logger and
            // userConfig set above.
            checkDownloadUpdate();

            // A successful read replaces userConfig with the file's values and mirrors them into
            // preferences. The logcat lines show the same four fields before and after the copy.
            if (configReader.readConfig()) {
                userConfig.copy_from(configReader.config);
                logError("" + configReader.config.no_btty_modulation + " no_btty_modulation");
                logError("" + configReader.config.upper_threshold_std + " upper_threshold_std");
                logError("" + configReader.config.lower_threshold_std + " lower_threshold_std");
                logError("" + configReader.config.ltm_debug + " ltm_debug");

                logError("-----------------");
                logError("" + userConfig.no_btty_modulation + " no_btty_modulation");
                logError("" + userConfig.upper_threshold_std + " upper_threshold_std");
                logError("" + userConfig.lower_threshold_std + " lower_threshold_std");
                logError("" + userConfig.ltm_debug + " ltm_debug");

                saveConfigToPrefs(userConfig);
            }
        } catch (Exception e) {
            Log.e("LTM", "EXCEPTION readConfig, e=" + e.getMessage());
        }

        // Preferences are loaded back into userConfig afterwards, so preferences win in the end.
        // When readConfig fails or throws, the values saved by an earlier run still apply.
        ConfigUtils.loadUserConfig(prefs, userConfig);
        usbManager = (UsbManager) getSystemService(USB_SERVICE);

        waitingForDevice = true;
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            versionName = "";
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            String channelName = getString(R.string.channel_name);
            // A low-importance channel with lights and a badge but no vibration. Errors are
            // ignored, so the service still starts without it.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            String description = getString(R.string.channel_description);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(true);

            notificationManager.createNotificationChannel(mChannel);
        } catch (Exception e) {

        }

        hasStoragePermission(context);

        Looper loop = Looper.myLooper();
        // onCreate runs on the main thread, so this handler delivers messages on the main looper.
        handler = new StateHandler(this, loop, 1);

        if (userConfig.ltm_debug >= 12) {
            logger.writeDebugLog("LTM-LC onCreate");
        }

        String dataUri = prefs.getString("lastDownloadUri", "");
        String contentUri = prefs.getString("lastContentsUri", "");

        Uri dataPath = Uri.parse(dataUri);
        Uri contentPath = Uri.parse(contentUri);

        // The same four parent steps as hasDownloadConfig lead from the app's files directory to
        // the root of shared storage.
        storageRoot = getExternalFilesDir("").getParentFile().getParentFile().getParentFile().getParentFile();

        downloadConfigUri = Uri.parse(storageRoot + "/Download/LTM_CFG.txt");
        contentsConfigUri = Uri.parse(storageRoot + "/Contents/LTM_CFG.txt");

        downloadConfigFile = new File(downloadConfigUri.toString());
        File backupFile = new File(contentsConfigUri.toString());

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, since newer Android
        // releases require an explicit export flag when registering receivers at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, usbFilter);
        }

        // register a broadcast receiver to listen for shutdown messages
        IntentFilter shutdownFilter = new IntentFilter();
        shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
        shutdownFilter.addAction("com.melrarex.ltm.SHUTDOWN");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(shutdownReceiver, shutdownFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(shutdownReceiver, shutdownFilter);
        }

        // The registered serial must be loaded before scanUsbDevices, which compares each
        // permitted device's serial against it.
        uartSerialNumber = prefs.getString("pref_ltm_uart_serial_number", "");

        // Set up the battery protector and its board controller.
        BatteryProtector protector = new BatteryProtector();
        protector.upperThreshold = 100;
        protector.lowerThreshold = 100;
        // Integer.MIN_VALUE marks the current as unread, and -1 marks the other readings as
        // unread. The status builders above check for exactly these values.
        protector.batteryCurrent = Integer.MIN_VALUE;
        protector.batteryHealth = -1L;
        protector.batteryLevel = -1L;
        protector.batteryTemperature = -1L;
        protector.batteryVoltage = -1L;
        protector.brightnessDelta = -1;
        protector.configUpdatePending = false;
        protector.resetPending = false;
        protector.uartRemovalCount = 0;
        protector.bufferedMessages = "";
        protector.brightnessResult = 0;
        protector.apkVersion = "";
        protector.commErrorCount = 0L;
        protector.hardwareCode = 0;
        protector.serialNumber = "";
        Log.d("LTM", "BPH create");
        protector.context = context;
        protector.apkVersion = versionName;
        protector.uiHandler = handler;
        protector.usbManager = (UsbManager) context.getSystemService(USB_SERVICE);
        protector.debugLog = new DebugLog(context, "ACME LTM LOG");

        // Default board state. deviceIndex 0 means no registered device, and iinValue copies
        // voutValue, so both readings start at -1 and are marked invalid.
        DeviceController board = new DeviceController();
        board.chargePending = false;
        board.dischargePending = false;
        board.ethernetDisablePending = false;
        board.ethernetEnablePending = false;
        board.networkResetPending = false;
        board.hardwareResetPending = false;
        board.powerWatchdogTimeoutPending = false;
        board.powerWatchdogActionPending = false;
        board.keepAliveTimeoutPending = false;
        board.ercPending = false;
        board.iinPending = false;
        board.voutPending = false;
        board.requestMode = 2;
        board.requestParam = 1;
        board.powerWatchdogTimeout = 7;
        board.powerWatchdogAction = 1;
        board.keepAliveTimeout = 5;
        board.ercValue = 2;
        board.debugLevel = 0;
        board.hasDeviceId = false;
        board.deviceId = "";
        board.deviceIndex = 0;
        board.voutValue = -1;
        board.voutValid = false;
        board.iinValue = board.voutValue;
        board.iinValid = false;
        board.lastActivityTime = 0L;
        board.deviceType = -1;
        board.d2xxManager = null;
        board.context = context;
        board.debugLogWriter = new DebugLog(context, "ACME LTM LOG");
        protector.boardController = board;
        protector.state = new RetryState();
        // The protector receives the same UserConfig object as the service, not a copy, so later
        // edits to userConfig also reach it.
        protector.config = userConfig;
        try {
            protector.state = new RetryState();
        } catch (Exception e) {
        }
        controller = protector;

        // With add_accept false, this first scan only counts devices and matches the stored
        // serial. It never registers a new serial, and it may send one permission request.
        scanUsbDevices(VENDOR_IDS, PRODUCT_IDS, false);

        if (userConfig.ltm_debug >= 1) {
            logger.writeDebugLog("LTM - acme uart s/n=" + uartSerialNumber + " hash=" + uartHash);
        }

        String serial = uartSerialNumber;
        int hash = uartHash;
        // Hash values of zero or below, including 0 for an unmatched serial, skip device
        // registration on the board.
        if (hash > 0) {
            try {
                protector.boardController.setDeviceId(serial, hash);
            } catch (Exception e) {
            }
        }
        protector.hardwareCode = hash;
        protector.serialNumber = serial;

        if (userConfig.ltm_debug >= 11) {
            controller.logUsbDevices("LTM - ");
        }

        if (userConfig.ltm_debug >= 1) {
            logger.writeDebugLog("LTM -  has started");
        }

        // Two or more matching devices are reported as a conflict. One device with no hash means
        // its serial did not match the stored one or it lacked permission.
        if (deviceCount >= 2) {
            logDebug("SYSTEM CONFLICT - UNEXPECTED SERIAL DEVICE.");
        } else if (deviceCount == 1 && uartHash == 0) {
            logDebug("THE ACME HARDWARE HAS NOT BEEN REGISTERED.");
        } else {
            logDebug("LTM has started.");
        }

        // Interrupting first avoids two BackgroundTask threads if onCreate runs again on a service
        // instance that already has one.
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        logDebug("LTM - BPH START");
        BackgroundTask task = new BackgroundTask(0, this);
        workerThread = new Thread(task);
        workerThread.start();

        try {
            // A removal count left over from the previous run makes the next updateStatusString
            // handle the pending flags.
            uartRemovalCount = prefs.getInt("pref_uart_removal_count", 0);
            uartRemovalTime = prefs.getLong("pref_uart_removal_time", 0);
            if (uartRemovalCount > 0) {
                removalPending = true;
                needsReset = true;
            }

            boolean has_controller = false;
            if (controller.boardController.deviceIndex > 0) {
                has_controller = true;
            }
            // A board already registered by setDeviceId while at least one adapter is attached
            // also raises needsReset.
            if (has_controller && deviceCount >= 1) {
                needsReset = true;
            }
        } catch (Exception e) {
        }

        nextCheckTime = System.currentTimeMillis() + (720 * 60L * 1000L);

        // This Logger serves only as a bundle of dependencies for the socket server: the service,
        // debug log, config and application context.
        Logger deps = new Logger();
        deps.service = this;
        deps.debugLog = logger;
        deps.config = userConfig;
        deps.context = getApplicationContext();
        socketServer = new SocketServerState(deps);

        PowerManager powerService = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerService.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "TestService::lock");
        wakeLock.acquire();

        Notification notification;

        // A second channel with the same id. The foreground notification below is posted to it.
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(this, channelId)
                .setContentText(getString(R.string.app_name) + " service is running")
                .setContentTitle("Service enabled")
                .setOngoing(false)
                .setSmallIcon(R.drawable.icon);
        notification = builder.build();

        // The service must call startForeground soon after being started as a foreground service.
        // Here that happens on every onCreate with id 1001.
        startForeground(RESET_NOTIFICATION_START_ID, notification);

        // react to various events in service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The SERVICE_REQUEST receiver is registered last, once the controller, handler and
            // socket server it may reach already exist.
            registerReceiver(serviceRequestReceiver, new IntentFilter(getPackageName() + ".SERVICE_REQUEST"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(serviceRequestReceiver, new IntentFilter(getPackageName() + ".SERVICE_REQUEST"));
        }
    }

    @Override
    public final void onDestroy() {
        // Cleanup order: release the wake lock, stop the socket server, release receivers, the
        // thread, serial and notifications, and finally schedule a restart.
        super.onDestroy();

        logError("onDestroy");
        logDebug("onDestroy");

        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                logError("Service stopped: " + e.getMessage());
            }
        }

        // clientAccept is cleared before stopServer is called. No null check is made, so this
        // assumes onCreate reached the point where socketServer is set.
        SocketServerState server = socketServer;
        server.clientAccept = false;
        server.stopServer("Server destroyed");

        releaseResources();

        Context context = getApplicationContext();
        Intent restartService = new Intent(context, LtmService.class);
        // Request code 1 and an equal intent give the same PendingIntent as in onTaskRemoved, so
        // the later of the two set calls replaces the earlier alarm instead of adding a second
        // one.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartService, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An ELAPSED_REALTIME alarm does not wake a sleeping device, and the system may deliver
        // set alarms late, so the one-second restart is a lower bound.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. Other code talks to the service through
        // broadcasts and the socket server.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed. The start
        // intent itself is ignored.
        return START_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Called when the user removes the app's task. It schedules the same one-second restart as
        // onDestroy.
        logError("onTaskRemoved");

        Context context = getApplicationContext();
        Intent restartService = new Intent(context, LtmService.class);
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartService, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
    }

    /**
     * Walks every attached USB device, counts those passing the given id tables, reads serials
     * only from permitted ones, and asks permission for the first unpermitted match. It then
     * publishes deviceCount, serialFound, uartHash and the permission flag, and registers a new
     * serial when add_accept allows it.
     */
    public final void scanUsbDevices(int[] vendor_ids, int[] product_ids, boolean add_accept) {
        String device_serial = "";
        synchronized (uartSerialNumber) {
            int device_count = 0;
            int serial_found = 0;
            int hashcode = 0;
            int hashcode_found = 0;
            boolean last_permitted = false;
            try {
                Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
                while (iterator.hasNext()) {
                    UsbDevice a_device = iterator.next();

                    int vendorId = a_device.getVendorId();
                    int productId = a_device.getProductId();

                    // 1 means permitted and 0 means not. -2 marks a hasPermission call that threw;
                    // it takes the request branch below just like 0.
                    int has_permission;
                    try {
                        has_permission = usbManager.hasPermission(a_device) ? 1 : 0;
                    } catch (Exception e) {
                        has_permission = -2;
                    }

                    String serial;
                    try {
                        // Reading a serial without permission can throw, so only permitted devices
                        // give a serial, and every other case leaves it empty.
                        serial = has_permission == 1 ? a_device.getSerialNumber() : "";
                    } catch (Exception e) {
                        serial = "";
                    }
                    boolean found_vendor = false;
                    for (int vid : vendor_ids) {
                        if (vid == vendorId) {
                            found_vendor = true;
                            break;
                        }
                    }
                    if (found_vendor == false) {
                        continue;
                    }
                    boolean found_product = false;
                    for (int pid : product_ids) {
                        if (pid == productId) {
                            found_product = true;
                            break;
                        }
                    }
                    if (found_product == false) {
                        continue;
                    }
                    // Counted before the permission check, so unpermitted adapters still raise
                    // deviceCount and can trigger the conflict message.
                    device_count++;
                    if (has_permission == 1) {
                        // Seeing any permitted match allows a later permission request for another
                        // device.
                        permissionRequested = false;
                        try {
                            hashcode = a_device.hashCode();
                            // The board's deviceType is set to the vendor id of each permitted
                            // match. updateStatusString compares the type with 2723, the first
                            // entry in VENDOR_IDS.
                            controller.boardController.deviceType = vendorId;
                            device_serial = serial;
                            // Only a stored serial longer than five characters can match. For
                            // example, a stored value of four characters never matches, even when
                            // it equals the device's serial.
                            if (uartSerialNumber.length() > 5 && uartSerialNumber.equals(device_serial)) {
                                hashcode_found = hashcode;
                                serial_found = 1;
                            }
                            // Each matching device overwrites last_permitted, so it reflects the
                            // last matching device. With one permitted device and one unpermitted
                            // device after it, last_permitted ends up false.
                            last_permitted = true;
                        } catch (Exception e) {
                            device_serial = serial;
                            last_permitted = true;
                            break;
                        }
                    } else {
                        try {
                            // permissionRequested is set even when no request is sent, so at most
                            // one prompt goes out per scan and across scans, until a permitted
                            // device clears it.
                            if (permissionRequested == false) {
                                Intent intent = new Intent(getPackageName() + ".USB_PERMISSION");
                                PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
                                usbManager.requestPermission(a_device, usbPermissionIntent);
                            }
                            permissionRequested = true;
                            last_permitted = false;
                        } catch (Exception e) {
                            last_permitted = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }

            // A new serial is registered only when none matched, exactly one adapter is attached,
            // the caller allows it and that adapter gave a serial longer than five characters. In
            // that case the hash is the adapter's own hashCode, and serialFound becomes 1.
            if (serial_found == 0 && device_count == 1 && add_accept == true && device_serial.length() > 5) {
                prefsEditor.putString("pref_ltm_uart_serial_number", device_serial);
                prefsEditor.commit();
                uartSerialNumber = device_serial;
                if (userConfig.ltm_debug >= 1) {
                    logger.writeDebugLog("LTM - NSU-DEV=" + device_serial + " h=" + hashcode);
                }
                serial_found = 1;
            } else {
                // When no serial was matched or registered, hashcode_found is still 0, so uartHash
                // becomes 0 and the board is treated as unregistered.
                hashcode = hashcode_found;
            }
            deviceCount = device_count;
            serialFound = serial_found;
            uartHash = hashcode;
            if (serial_found == 1 && last_permitted == true) {
                permissionsGranted = true;
                prefsEditor.putBoolean("lava_usb_permissions_granted", true);
            } else {
                permissionsGranted = false;
                prefsEditor.putBoolean("lava_usb_permissions_granted", false);
            }
            // commit writes synchronously, so the permission flag is on disk before the method
            // returns.
            prefsEditor.commit();
        }
    }


    /**
     * Rebuilds statusString line by line: firmware, battery level and current, input current and
     * output voltage for type 2723, brightness, screen timeout, controller state, network resets,
     * UART counters, thresholds, log sizes, MAC and IP. Any exception leaves statusString empty
     * rather than partial. Each call counts up updateTicks.
     */
    public final void updateStatusString() {
        try {
            updateTicks++;
            // Clears the reset and removal flags set by onCreate and findUsbDevice, so the block
            // runs once per raise.
            if (needsReset == true) {
                needsReset = false;
                if (removalPending == true) {
                    removalPending = false;
                    try {
                        BatteryProtector.formatDateTime(uartRemovalTime);
                    } catch (Exception e) {
                    }
                }
            }
            boolean has_controller = false;
            // The controller counts as present only for a registered board and exactly one
            // adapter. With two adapters the conflict line is shown instead.
            if (controller.boardController.deviceIndex > 0 && deviceCount == 1) {
                has_controller = true;
            }
            String status = "";
            if (has_controller == true) {
                String fw = controller.getFirmwareVersion();
                status = "Firmware version: ";
                if (fw.equals("???")) {
                    status += "Unknown";
                } else {
                    status += fw;
                }
                status += "\n";
            }

            status += "Battery: ";
            controller.readBatteryStatus();
            if (controller.batteryLevel >= 0) {
                controller.readBatteryStatus();
                status += "level=" + controller.batteryLevel + "%";
            }
            long current_mA = controller.readBatteryCurrent();
            // Integer.MIN_VALUE leaves out the whole current field. Example: 1200 shows
            // current=1200 mA, while 3000 shows current=n/a.
            if (current_mA != Integer.MIN_VALUE) {
                status += ", current=";
                if (current_mA <= 2500L && current_mA >= -2500L) {
                    current_mA = controller.readBatteryCurrent();
                    status += current_mA + " mA";
                } else {
                    status += "n/a";
                }
            }

            // The extra readings are shown only for device type 2723. A boxed value that is null
            // shows as -1 while its valid flag is set.
            if (has_controller == true && controller != null && controller.getDeviceType() == 2723) {
                if (controller.isIinValid()) {
                    int val = -1;
                    if (controller.boardController != null) {
                        int result = -1;
                        if (controller.boardController.iinValue != null) {
                            result = controller.boardController.iinValue;
                        }
                        val = result;
                    }
                    status += "\nIn Current=" + val + "mA";
                } else {
                    status += "\nIn Current=" + "Unknown";
                }
                if (controller.isVoutValid()) {
                    int val = -1;
                    if (controller.boardController != null) {
                        int result = -1;
                        if (controller.boardController.voutValue != null) {
                            result = controller.boardController.voutValue;
                        }
                        val = result;
                    }
                    status += ", Vout=" + val + "mV";
                } else {
                    status += ", Vout=" + "Unknown";
                }
            }

            int display_brightness = controller.getScreenBrightnessPercent();
            // A negative brightness leaves out the brightness line. The pass count then goes on a
            // line of its own.
            if (display_brightness >= 0) {
                status += "\nDisplay Brightness=" + display_brightness + "%";
                if (has_controller == true && prefs.getBoolean("developer_mode", false)) {
                    long pass_count = 0;
                    try {
                        pass_count = controller.state.count;
                    } catch (Exception e) {
                    }
                    status += ", Pass #" + pass_count;
                }
            } else if (has_controller == true && prefs.getBoolean("developer_mode", false)) {
                long pass_count = 0;
                try {
                    pass_count = controller.state.count;
                } catch (Exception e) {
                }
                status += "\nPass #" + pass_count;
            }
            // When the system write permission is granted, every status update writes
            // Integer.MAX_VALUE into SCREEN_OFF_TIMEOUT and then shows the value read back.
            // Without the permission, a notice is shown instead.
            if (userConfig.extended_screen_timeout >= 1) {
                boolean can_change = Settings.System.canWrite(context);
                if (can_change == true) {
                    status += "\nScreen timeout = ";
                    try {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
                        int current_timeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);

                        // The value is split into days, hours, minutes and seconds, and the
                        // largest nonzero unit is shown with the next one as hundredths. Example:
                        // 2,147,483,647 ms is 24 days and 20 hours, and 20 × 100 / 24 = 83 gives
                        // 24.83 days. 5,400,000 ms gives 1.50 hours.
                        int ms = current_timeout;
                        TimeUnit timeunit = TimeUnit.MILLISECONDS;
                        long days = timeunit.toDays(ms);
                        ms -= TimeUnit.DAYS.toMillis(days);
                        long time_hours = timeunit.toHours(ms);
                        ms -= TimeUnit.HOURS.toMillis(time_hours);
                        long time_minutes = timeunit.toMinutes(ms);
                        ms -= TimeUnit.MINUTES.toMillis(time_minutes);
                        long time_seconds = timeunit.toSeconds(ms);

                        if (days > 0) {
                            status += String.format("%d.%02d days", days, ((time_hours * 100) / 24));
                        } else if (time_hours > 0) {
                            status += String.format("%d.%02d hours", time_hours, ((time_minutes * 100) / 60));
                        } else if (time_minutes > 0) {
                            status += String.format("%d.%02d minutes", time_minutes, ((time_seconds * 100) / 60));
                        } else {
                            status += time_seconds + " seconds";
                        }
                    } catch (Exception e) {

                    }
                } else {
                    status += "\nChanging system settings permissions not granted";
                }
            }

            status += "\n";
            // The branches go in priority order: conflict, then present controller, then no
            // adapter, then unregistered serial, then unknown. The no-adapter and unknown cases
            // also reset lastActivityTime, so the next detection shows Controller detected until
            // the board runs again.
            if (deviceCount >= 2) {
                status += "SYSTEM CONFLICT - UNEXPECTED SERIAL DEVICE.";
            } else if (has_controller == true) {
                if (controller.boardController.lastActivityTime != 0) {
                    status += "Controller ran @";
                    status += BatteryProtector.formatTime(controller.boardController.lastActivityTime);

                    if (controller.isCharging()) {
                        status += ", charging phase";
                    } else {
                        status += ", discharge phase";
                    }

                } else {
                    status += "Controller detected";
                }
            } else if (deviceCount == 0) {
                controller.boardController.lastActivityTime = 0;
                status += "CONTROLLER NOT DETECTED";
            } else if (!(uartSerialNumber.length() > 5)) {
                status += "CONTROLLER NOT REGISTERRED";
                logError("acme_uart_serial_number " + uartSerialNumber);
            } else {
                controller.boardController.lastActivityTime = 0;
                status += "CONTROLLER STATUS UNKNOWN";
            }

            boolean has_developer_mode = prefs.getBoolean("developer_mode", false);
            // Network reset requests are shown only with developer mode on, user_debug at least 3,
            // ethernet permitted and DHCP recovery on, and only after at least one request.
            if (has_developer_mode && userConfig.user_debug >= 3) {
                if (userConfig.permit_ethernet >= 1 && userConfig.dhcp_recovery_enabled != 0) {
                    long saved_resets = -1;
                    try {
                        saved_resets = controller.state.networkRetryCount;
                    } catch (Exception e) {
                    }
                    if (saved_resets >= 1) {
                        long resets = -1;
                        try {
                            resets = controller.state.networkRetryCount;
                        } catch (Exception e) {
                        }
                        status += "\nNetwork Reset Requests=" + resets;
                    }
                }
            }

            if (has_controller == true) {
                // Logged only on the change from absent to present, and the reverse change is
                // logged in the else branch.
                if (statusLogged == false && userConfig.ltm_debug >= 1) {
                    logger.writeDebugLog("LTM - acme uart added - lud=" + (controller.boardController.deviceIndex > 0) + " ua=" + deviceCount);
                }
                statusLogged = true;
                if (has_developer_mode) {
                    status += "\nUART: active=" + deviceCount;
                    status += ", removed=" + uartRemovalCount;
                    status += ", drops=" + controller.commErrorCount;
                }
            } else {
                if (statusLogged == true && userConfig.ltm_debug >= 1) {
                    logger.writeDebugLog("LTM - ACME controller is not connected., lud=" + (controller.boardController.deviceIndex > 0) + ", ua=" + deviceCount);
                }
                if (has_developer_mode) {
                    status += "\nUART: active=" + deviceCount;
                    status += ", removed=" + uartRemovalCount;
                    status += ", drops=" + controller.commErrorCount;
                }
                statusLogged = false;
            }
            // Thresholds appear only from the sixth call onward. They also need at least one
            // device, because hide_thresholds is set when deviceCount is 0.
            if (updateTicks > 5) {
                boolean hide_thresholds;
                if (deviceCount != 0) {
                    if (configUpdateState <= 0 || userConfig.ltm_setup_rev.equals(controller.config.ltm_setup_rev)) {
                        hide_thresholds = false;
                    } else {
                        status += "\nCONFIGURATION UPDATE IN-PROGRESS";
                        hide_thresholds = true;
                    }
                } else {
                    hide_thresholds = true;
                }
                if (hide_thresholds == false) {
                    status += "\n";
                    status += "Thresholds: upper=" + controller.config.upper_threshold_std;
                    status += ", lower=" + controller.config.lower_threshold_std;
                    if (controller.config.ltm_stress_test != 0) {
                        status += ", stress=" + controller.config.ltm_stress_test;
                    }
                }
            }

            long ltm_file_size = logger.getLogFileSize();
            long tab_file_size = controller.getLogFileSize();
            // Each log size is shown only when it is positive. With both files empty or missing,
            // the Log Size line is left out.
            if (ltm_file_size > 0 || tab_file_size > 0) {
                status += "\nLog Size:";
                if (tab_file_size > 0) {
                    status += " debug=" + tab_file_size;
                }
                if (ltm_file_size > 0) {
                    status += " ltm=" + ltm_file_size;
                }
            }

            if (NetworkInfo.macAddress().equals("") == false) {
                status += "\n";
                status += "MAC Address= " + NetworkInfo.macAddress();
            }
            // The IP line is labelled eth0 whatever interface NetworkInfo.ipAddress reports on.
            String ip = NetworkInfo.ipAddress();
            if (ip.equals("") == false) {
                status += "\n";
                status += "IP Address=" + ip + " " + "(eth0)";
            }

            statusString = status;
        } catch (Exception e) {
            logError("EXCEPTION updateLTMStatusString - " + e.getMessage());
            statusString = "";
        }
    }

    /**
     * Broadcasts the package-scoped UPDATE_SCREEN action with the code that CommandTable.codeOf
     * maps from type and an empty text extra. Both extra keys are prefixed with the package name,
     * so receivers must use the same prefix.
     */
    public final void sendScreenUpdate(int type) {
        Intent intent = new Intent();
        intent.setAction(getPackageName() + ".UPDATE_SCREEN");
        Bundle extras = new Bundle();
        extras.putInt(getPackageName() + ".TYPE", CommandTable.codeOf(type));
        extras.putString(getPackageName() + ".TEXT", "");
        intent.putExtras(extras);
        sendBroadcast(intent);
    }
}
