/*
 * Runs the main screen: it sets up preferences, logging and the storage paths where a config file
 * may be found. It then either shows the permission flow or moves itself to the background and
 * broadcasts a service request. configLocation chooses where the system document picker opens when
 * onResult gets request code 201, and picker results come back through PickerResultCallback. UI
 * progress goes through messages posted to stateHandler, whose arg1 is translated by
 * CommandTable.codeOf. saveConfigToPrefs copies a UserConfig into the package-named preferences.
 * The static instance field is set in onCreate, and requestStoragePermission needs it set before
 * it runs.
 */
package com.melrarex.tabletmanager7;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import androidx.core.app.ActivityCompat;
import command.CommandTable;
import app.util.DebugLog;
import logging.Logger;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import ui.StateHandler;
import util.ConfigUtils;

/**
 * Implements ResultCallback so that dialog results arrive in onResult as plain integer request
 * codes; codes other than 201 and 206 are ignored there.
 */
public class MainActivity extends AppCompatActivity implements ResultCallback
{
  /**
   * Static handle set in onCreate and read by the static requestStoragePermission, which passes it
   * to ActivityCompat. It is null until onCreate has run.
   */
  public static MainActivity instance = null;

  public UserConfig         userConfig;
  public File               externalRootDir;
  public File               iniFile;
  public Uri                iniUri;
  public Context            appContext;
  /**
   * Chooses the picker start location in onResult: 1 is the Download config, 2 the Contents
   * config, 3 LTM.ini. With 0, the starting value, no initial URI is set. refreshFilePaths sets it
   * to 1 when the Download config exists.
   */
  public int                configLocation              = 0;
  public File               downloadConfigFile;
  public File               configFile;
  public Uri                lastDownloadUri;
  public Uri                downloadConfigUri;
  public Uri                contentsConfigUri;
  public DebugLog       logger;
  public Logger             fileExporter;
  public NotificationManager notificationManager;
  public String             packageName;
  public PowerManager       powerManager;
  public DeviceEventReceiver updateReceiver;
  public boolean            suppressMessage     = false;
  public SharedPreferences  prefs;
  public SharedPreferences.Editor prefsEditor;
  /**
   * Keeps onResume from opening the export instruction dialog a second time; onResult clears it
   * when request code 206 arrives.
   */
  public boolean            exportDialogShown = false;
  public InstructionFragment instructionFragment = null;
  /**
   * Built during construction, so Looper.myLooper() is the main looper and queued state messages
   * are handled on the UI thread.
   */
  public final StateHandler stateHandler = new StateHandler (this, Looper.myLooper (), 2);
  public boolean            isActive = true;
  public Button             actionButton = null;
  /**
   * Loaded in onCreate from the package-named preferences, with false when the key is absent.
   */
  public boolean            usbPermissionsGranted = false;

  @Override // ResultCallback
  public final void onResult (final int requestCode) {
    // 201 is the request code showInstructionDialog gives its fragment. This branch opens the
    // system picker at the location chosen by configLocation.
    if (requestCode == 201) {
      Intent intent = new Intent (Intent.ACTION_OPEN_DOCUMENT);
      // Optionally, specify a URI for the file that should appear in the
      // system file picker when it loads.
      if (configLocation == 1) {
        intent.setData (downloadConfigUri);     // global
      } else if (configLocation == 2) {
        intent.setData (contentsConfigUri);     // global

      } else if (configLocation == 3) {
        intent.setData (iniUri);                // global
      }

      intent.addCategory (Intent.CATEGORY_OPENABLE);
      // Asks the picker to grant a persistable permission, so PickerResultCallback can keep access
      // to the picked document.
      intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
      // The type filter depends only on whether LTM.ini exists, whatever configLocation selected.
      if (iniFile.exists ()) {
        intent.setType ("application/*");
      } else {
        intent.setType ("text/plain");
      }
      // The result is delivered to the PickerResultCallback built with 0 in the filePickerLauncher
      // initializer.
      filePickerLauncher.launch (intent);

    } else if (requestCode == 206) {
      // Clearing export_files_manually keeps onResume from opening the export dialog again.
      // Resetting exportDialogShown lets the dialog reappear if the flag is set later.
      logMessage ("CANCEL_FILE_EXPORT");
      // handle file cancel:
      prefsEditor.putBoolean ("export_files_manually", false);
      prefsEditor.apply ();
      exportDialogShown = false;
    }
  }

  /**
   * Click handler taking the clicked View. It sends the whole task to the back and then finishes
   * this activity.
   */
  public void backgroundMode (View v)
  {
    setTheme (R.style.Theme_App_Main);
    moveTaskToBack (true);
    finish ();
  }

  /**
   * Click handler that opens the instruction dialog. The dialog's request code 201 makes onResult
   * launch the file picker.
   */
  public void importConfig (View v) {
    showInstructionDialog ();
  }
// --------------------------------------------------------------------------------------------------------
//  Activity
// ---------
  @Override
  public final void onCreate (Bundle savedInstanceState)  // Called when the activity is first created. This is
  {                                                    // where you should do all of your normal static set up:
                                                       //  - create views
                                                       //  - bind data to lists
                                                       //  - etc

    super.onCreate (savedInstanceState);
    // logMessage is static, so it can be used here before any field is set up.
    logMessage ("onCreate MainActivity");

    //-----------------------------------

    String version = null;
    try {
      version = "v7.01";
    }
    catch (Exception ignored) {}

    setTitle (getString (R.string.app_name_version) + " " + version);

    appContext = getApplicationContext ();  // store application context
    // Must be set before checkStartupRequirements, which can reach the static
    // requestStoragePermission that reads instance.
    instance = this;

    //-----------------------------------

    userConfig = new UserConfig ();

    // The same store is read again as appSP below and written by saveConfigToPrefs. prefsEditor is
    // the one editor that onResult and refreshFilePaths share, so both need onCreate to have
    // reached this line.
    prefs = appContext.getSharedPreferences (getPackageName (), Context.MODE_PRIVATE);
    prefsEditor = prefs.edit ();

    String installedVersion = "";
    try {
      PackageManager manager = getPackageManager ();
      PackageInfo info = manager.getPackageInfo (getPackageName (), 0);
      // If the lookup throws, installedVersion stays empty and the log header simply ends in "v".
      installedVersion =  info.versionName;
    } catch (Exception ignored) {}
    logger = new DebugLog (appContext, "ACME LTM LOG - LTM v" + installedVersion);

    //-----------------------

    ConfigUtils.loadUserConfig (prefs, userConfig);   // load user configuration

    // App-specific external directory, in contrast to the shared-storage paths built below.
    configFile = new File (getExternalFilesDir (null), "LTM_CFG.txt");

    //-----------------------------------

    new UserConfig ();
    // Walks up four parents from the app's external files directory. For example,
    // /storage/emulated/0/Android/data/<package>/files becomes /storage/emulated/0, the shared
    // storage root.
    File filesDir = getExternalFilesDir ("");
    File rootDir = filesDir.getParentFile ();
    rootDir = rootDir.getParentFile ();
    rootDir = rootDir.getParentFile ();
    rootDir = rootDir.getParentFile ();
    externalRootDir = rootDir;
    // Uri.parse on a bare path gives a URI with no scheme, and its toString returns the same path,
    // which is why new File(iniUri.toString()) points at the real file.
    contentsConfigUri = Uri.parse (externalRootDir + "/Contents/LTM_CFG.txt");
    iniUri = Uri.parse (externalRootDir + "/LTM.ini"); // /storage/emulated/0/LTM.ini
    iniFile = new File (iniUri.toString());

    //-----------------------------------

    String downloadUriString = prefs.getString ("lastDownloadUri", "");
    String contentsUriString = prefs.getString ("lastContentsUri", "");
    // Read from the package-named store. refreshFilePaths below overwrites it with the value from
    // the default preferences store.
    lastDownloadUri = Uri.parse (downloadUriString);
    Uri.parse (contentsUriString);

    //-----------------------------------

    filesDir = getExternalFilesDir ("");
    rootDir = filesDir.getParentFile ();
    rootDir = rootDir.getParentFile ();
    rootDir = rootDir.getParentFile ();
    rootDir = rootDir.getParentFile ();
    externalRootDir = rootDir;
    downloadConfigUri = Uri.parse (externalRootDir + "/Download/LTM_CFG.txt");
    contentsConfigUri = Uri.parse (externalRootDir + "/Contents/LTM_CFG.txt");
    downloadConfigFile = new File (downloadConfigUri.toString ());
    new File (contentsConfigUri.toString ());

    // Recomputes all paths and may write permit_gui through prefsEditor. apply updates the
    // in-memory store at once, so finding Download/LTM_CFG.txt makes the permit_gui read below
    // return true. Its state message 5 or 6 is handled only after onCreate returns.
    refreshFilePaths ();

    //-----------------------------------

    packageName = getPackageName ();
    // Used by the battery-optimization checks here, in onRequestPermissionsResult and in
    // checkStartupRequirements.
    powerManager = (PowerManager) getSystemService (Context.POWER_SERVICE);

    //-----------------------------------

    usbPermissionsGranted = prefs.getBoolean ("lava_usb_permissions_granted", false);

    //-----------------------------------

    new Thread (new BackgroundTask (1, this)).start ();

    //-----------------------------------

    updateReceiver = new DeviceEventReceiver (0, this);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The flag-taking overload exists from API 33. RECEIVER_NOT_EXPORTED stops other apps from
      // delivering the UPDATE_SCREEN action. onDestroy unregisters this receiver.
      registerReceiver (updateReceiver, new IntentFilter (getPackageName () + ".UPDATE_SCREEN"), RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver (updateReceiver, new IntentFilter (getPackageName () + ".UPDATE_SCREEN"));
    }

    //-----------------------------------

    SharedPreferences appSP = appContext.getSharedPreferences (getPackageName (), Context.MODE_PRIVATE);
    // appSP names the same file as prefs, so it sees the permit_gui value refreshFilePaths just
    // applied.
    boolean permit_gui = appSP.getBoolean ("permit_gui", false);
    boolean request_settings_permissions = appSP.getBoolean ("request_settings_permissions", false);

    // With permit_gui set, the GUI and the permission checks are shown even when every requirement
    // is already met.
    if (permit_gui) {
      logMessage ("mainTest");
      setTheme (R.style.AppTheme);
      checkStartupRequirements ();
    } else {
      // The write-settings test reduces to: not requested, or canWrite. For example, if
      // request_settings_permissions is false, only the battery exemption and storage permission
      // matter.
      if (powerManager.isIgnoringBatteryOptimizations (packageName) &&
          hasStoragePermission (appContext) &&
          (!request_settings_permissions || (request_settings_permissions && Settings.System.canWrite (appContext)))) {

        moveTaskToBack (true);            // run in background without showing the GUI
        // finish only schedules destruction. onCreate still runs to the end, so the layout is set
        // and the foreground service is started on this path too.
        finish ();

        Intent intent = new Intent ();
        intent.setAction (getPackageName () + ".SERVICE_REQUEST");
        Bundle bundle = new Bundle ();
        // The broadcast carries type 4 and an empty text under package-prefixed extra keys.
        bundle.putInt (getPackageName () + ".TYPE", 4);
        bundle.putString (getPackageName () + ".TEXT", "");
        intent.putExtras (bundle);
        sendBroadcast (intent);

      } else {
        logMessage ("mainTest: show permission dialogs");
        setTheme (R.style.AppTheme);
        checkStartupRequirements ();
      }
    }

    //-----------------------------------

    logMessage ("setup activity layout");
    setContentView (R.layout.activity_main);
    actionButton = findViewById (R.id.action_import_config);

    // Reached on every branch above, so each onCreate asks LtmService to run in the foreground.
    startForegroundService (new Intent (appContext, LtmService.class));
  }

  @Override
  public final void onDestroy () {
    super.onDestroy ();
    // Cleared before the log call, so code that checks isActive sees the activity as gone from
    // here on.
    isActive = false;
    if (updateReceiver != null) {
      unregisterReceiver(updateReceiver);
    }
    logMessage ("onDestroy");
  }

  @Override
  public final void onPause () {
    super.onPause ();
    logMessage ("onPause");
  }

  @Override
  public final void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {

    super.onRequestPermissionsResult (requestCode, permissions, grantResults);

    // Repeats the three requirement checks of onCreate's background branch. If all of them pass,
    // state message 2 is queued.
    SharedPreferences sp = prefs;
    boolean request_settings_permissions = sp.getBoolean ("request_settings_permissions", false);
    boolean full_startup_requirements = true;
    if (request_settings_permissions && !Settings.System.canWrite (appContext))
      full_startup_requirements = false;
    if (!powerManager.isIgnoringBatteryOptimizations (packageName))
      full_startup_requirements = false;
    if (!hasStoragePermission (appContext))
      full_startup_requirements = false;

    if (full_startup_requirements) {
      sendStateMessage (2);

    } else {
      try {
        for (String permission : permissions) {
          // A storage permission that is granted by now is not requested again.
          if (permission.equals (Manifest.permission.READ_EXTERNAL_STORAGE) && !hasStoragePermission (appContext)) {
            // The rationale flag is true after a plain denial, so the storage request is shown
            // again in that case.
            if (shouldShowRequestPermissionRationale (permission)) {
              requestStoragePermission ();
            } else {
              try {
                if (ContextCompat.checkSelfPermission (this, permission) == PackageManager.PERMISSION_GRANTED) {
                  requestStoragePermission ();
                }
              }
              catch (Exception e) {
                logMessage ("EXCEPTION onRequestPermissionsResult " + e.getMessage ());
              }
            }
          }
        }
      }
      catch (Exception e) {
        logMessage ("EXCEPTION onRequestPermissionsResult 1 " + e.getMessage ());
      }
    }
  }


  @Override
  public final void onRestart () {
    super.onRestart ();
    logMessage ("onRestart");
  }

  @Override
  public final void onResume () {           // called after onStart() when activity comes to front
    super.onResume ();
    logMessage ("onResume");
    // Read from the package-named store, the same one onResult clears on request code 206.
    boolean exportFilesManually = prefs.getBoolean ("export_files_manually", false);
    logMessage ("exportDialogRequested " + exportDialogShown + " " + exportFilesManually);

    if (!exportDialogShown) {
      if (exportFilesManually) {
        exportDialogShown = true;
        logMessage ("RUN LAUNCHER");
        if (instructionFragment != null) {
          // Dismisses any earlier dialog before a new one replaces it in the instructionFragment
          // field.
          instructionFragment.dismiss ();
        }
        instructionFragment = new InstructionFragment ();
        instructionFragment.positiveListener = new PermissionDialogClickListener (this, 0);     // CLOSE
        instructionFragment.hasNegative = true;
        instructionFragment.negativeListener = new PermissionDialogClickListener (this, 1);     // CANCEL
        instructionFragment.message = getString (R.string.export_files_instructions);
        instructionFragment.title = getString (R.string.export_files_instructions_title);
        instructionFragment.show (getSupportFragmentManager (), "Message");
      } else {
        logMessage ("not displayed 2");
      }
    } else {
      logMessage ("not displayed 1");
    }
  }

  @Override
  public final void onStop () {
    super.onStop ();
    logMessage ("onStop");
  }

  // --------------------------------------------------------------------------------------------------------

  // registered in this order: export folder result first, file picker result second
  public final androidx.activity.result.ActivityResultLauncher<Intent> exportFolderLauncher = registerForActivityResult (
                  new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult (),
                  new PickerResultCallback (this, 1));

  /**
   * A field initializer runs during construction, before the activity starts, as
   * registerForActivityResult requires. Its callback is built with 0, where the export folder
   * launcher uses 1.
   */
  public final androidx.activity.result.ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult (
                  new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult (),
                  new PickerResultCallback (this, 0));

  // --------------------------------------------------------------------------------------------------------


  public final boolean refreshFilePaths() {

    // Reads from PreferenceManager.getDefaultSharedPreferences, not the package-named prefs used in
    // onCreate. lastDownloadUri must be present in this store to be picked up here.
    SharedPreferences appSharedPreferences = PreferenceManager.getDefaultSharedPreferences (getApplicationContext ());

    // Both values come from the default preferences store with "" as fallback; Uri.parse("") gives
    // an empty URI, not null.
    String downloadUriString = appSharedPreferences.getString ("lastDownloadUri", "");
    String contentsUriString = appSharedPreferences.getString ("lastContentsUri", "");
    lastDownloadUri = Uri.parse (downloadUriString);
    Uri.parse (contentsUriString);

    //-----------------------------------

    File filesDir = getExternalFilesDir ("");
    // Same four-parent walk as in onCreate, so every path is rebuilt from the shared storage root.
    File rootDir = filesDir.getParentFile ();
    rootDir = rootDir.getParentFile ();
    rootDir = rootDir.getParentFile ();
    rootDir = rootDir.getParentFile ();
    externalRootDir = rootDir;
    downloadConfigUri = Uri.parse (externalRootDir + "/Download/LTM_CFG.txt");
    contentsConfigUri = Uri.parse (externalRootDir + "/Contents/LTM_CFG.txt");
    iniUri = Uri.parse (externalRootDir + "/LTM.ini"); // /storage/emulated/0/LTM.ini

    //-----------------------------------

    downloadConfigFile = new File (downloadConfigUri.toString ());
    new File (contentsConfigUri.toString ());
    // Unlike onCreate, this also resets iniFile from the newly built iniUri.
    iniFile = new File (iniUri.toString());

    // Returns true only when the Download config file exists. In that case it also persists
    // permit_gui, switches to the app theme and sets configLocation 1 so the picker opens in Download.
    // Otherwise state message 6 is sent and configLocation is left unchanged.
    if (downloadConfigFile.exists()) {
      // Needs prefsEditor from onCreate, so this method must not run before that assignment.
      prefsEditor.putBoolean ("permit_gui", true);
      prefsEditor.apply ();
      setTheme (R.style.AppTheme);
      configLocation = 1;

      sendStateMessage (5);
      return true;
    } else {
      sendStateMessage (6);
    }

    //-----------------------------------

    return false;
  }

  /**
   * The parameter is unrelated to configLocation and leaves it unchanged. It is translated by
   * CommandTable.codeOf before being queued, and obj is always an empty string.
   */
  public final void sendStateMessage (int state) {
    // Message.obtain reuses a pooled message. The send only queues it, so when called on the main
    // thread it is handled after the current callback returns.
    Message msg = Message.obtain ();
    msg.obj = "";
    msg.arg1 = CommandTable.codeOf (state);
    stateHandler.sendMessage (msg);
  }
// --------------------------------------------------------------------------------------------------------
//  Message mConfig util
// ---------------------

  // save update configuration data to shared preferences:
  public final boolean saveConfigToPrefs(UserConfig config) {
    try {
      // Writes to the same package-named file that prefs refers to, through a separate editor.
      SharedPreferences sharedPreferences = appContext.getSharedPreferences (getPackageName (), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit ();

      editor.putString ("general_product_family", Integer.toString (config.product_family));

      editor.putString ("general_board_type", Integer.toString (config.board_type));
      editor.putString ("general_battery_protection_type", Integer.toString (config.btty_protection_type));
      // Integer flags become booleans with 0 as false and any other value as true.
      if (config.permit_ltm_icon == 0) editor.putBoolean ("general_permit_ltm_icon", false);
      else editor.putBoolean ("general_permit_ltm_icon", true);

      // Inverted mapping: a no_btty_modulation of 0 is saved as battery_mod_activated true.
      if (config.no_btty_modulation == 0) editor.putBoolean ("battery_mod_activated", true);
      else editor.putBoolean ("battery_mod_activated", false);
      editor.putInt ("battery_mod_upper_percent", config.upper_threshold_std);
      editor.putInt ("battery_mod_lower_percent", config.lower_threshold_std);
      editor.putInt ("battery_mod_cycle_limit", config.btty_cycle_limit);
      editor.putInt ("battery_cycle_limit_on_start", config.btty_cycle_limit_on_start);

      if (config.permit_ethernet == 0) editor.putBoolean ("ethernet_enable", false);
      else editor.putBoolean ("ethernet_enable", true);

      editor.putString ("ethernet_dhcp_mode", Integer.toString (config.dhcp_recovery_enabled));

      if (config.wifi_overrides_ethernet == 0) editor.putBoolean ("ethernet_wifi_overrides", false);
      else editor.putBoolean ("ethernet_wifi_overrides", true);
      int brightnessTime1 = config.brightness_time_1;
      int brightnessTime2 = config.brightness_time_2;
      // Times are HHMM integers split by division and remainder. For example, 730 is saved as
      // "7:30" and 1805 as "18:05"; the hour is not zero-padded. The swap is enabled only when
      // both times are set, and -1 means unset.
      if (brightnessTime1 != -1 && brightnessTime2 != -1) {
        editor.putBoolean ("brightness_swap_enabled", true);
        editor.putString ("brightness_level_one_time", brightnessTime1 / 100 + ":" + String.format ("%02d", (brightnessTime1 % 100)));
        editor.putString ("brightness_level_two_time", brightnessTime2 / 100 + ":" + String.format ("%02d", (brightnessTime2 % 100)));
      } else {
        editor.putBoolean ("brightness_swap_enabled", false);
        // An unset time is saved as the string "-1", not as an empty or missing value.
        if (brightnessTime1 == -1 ) editor.putString ("brightness_level_one_time", Integer.toString (-1));
        else editor.putString ("brightness_level_one_time", brightnessTime1 / 100 + ":" + String.format ("%02d", (brightnessTime1 % 100)));
        if (brightnessTime2 == -1) editor.putString ("brightness_level_two_time", Integer.toString (-1));
        else editor.putString ("brightness_level_two_time", brightnessTime2 / 100 + ":" + String.format ("%02d", (brightnessTime2 % 100)));
      }

      editor.putInt ("brightness_level_one_value", config.brightness_level_1);
      editor.putInt ("brightness_level_two_value", config.brightness_level_2);

      if (config.extended_screen_timeout == 0)
        editor.putBoolean ("brightness_extended_screen_timeout", false);
      else
        editor.putBoolean ("brightness_extended_screen_timeout", true);

      editor.putInt ("keep_alive_timeout", config.keep_alive_timeout);
      editor.putInt ("power_watchdog_timeout", config.power_watchdog_timeout);

      editor.putInt ("encourage_night_charging", config.encourage_night_charging);

        int resetFrequency = config.hardware_reset_frequency;
        int resetTime1 = config.hardware_reset_time_1;
        int resetTime2 = config.hardware_reset_time_2;

      // Frequency 0 disables the reset, but the times are still saved. When the reset is enabled,
      // an unset time (-1) is saved as "-1" as well.
      if (resetFrequency == 0) {
        editor.putBoolean ("hardware_reset_enabled", false);

        if (resetTime1 == -1)
          editor.putString ("hardware_reset_time_one", Integer.toString (-1));
        else
          editor.putString ("hardware_reset_time_one", Integer.toString (resetTime1 / 100) + ":" + String.format ("%02d", (resetTime1 % 100)));

        if (resetTime2 == -1)
          editor.putString ("hardware_reset_time_two", Integer.toString (-1));
        else
          editor.putString ("hardware_reset_time_two", Integer.toString (resetTime2 / 100) + ":" + String.format ("%02d", (resetTime2 % 100)));

      } else {
        editor.putBoolean ("hardware_reset_enabled", true);
        editor.putString ("hardware_reset_time_one", LtmConfigFile.formatTimeOfDay (resetTime1));
        editor.putString ("hardware_reset_time_two", LtmConfigFile.formatTimeOfDay (resetTime2));
      }

      editor.putInt ("hardware_reset_frequency", resetFrequency);

        int resetAction = config.hardware_reset_action;

      // Actions above 1 are clamped to 1, so 3 is saved as "1". Values of 1 or less, negatives
      // included, are saved as they are.
      if (resetAction > 1) {
        editor.putString ("hardware_reset_behavior", Integer.toString (1));
      } else {
        editor.putString ("hardware_reset_behavior", Integer.toString (resetAction));
      }

        // USB
      if (config.update_timeouts_automatically == 0) editor.putBoolean ("usb_permit_timeouts_auto", false);
      else editor.putBoolean ("usb_permit_timeouts_auto", true);
      if (config.recovery_timeouts_enabled == 0) editor.putBoolean ("usb_permit_recover_timeouts", false);
      else editor.putBoolean ("usb_permit_recover_timeouts", true);

      // Enabled only when the value is exactly 5; any other value saves false.
      if (config.uph_extended_support == 5) editor.putBoolean ("usb_enable_extended_support", true);
      else editor.putBoolean ("usb_enable_extended_support", false);

      // UPH 1:

      String uphPackage1 = config.uph_package_1;
      // A null or empty package disables the slot. The package is still written, and putString
      // with null removes the key.
      if (uphPackage1 == null || uphPackage1.equals ("")) editor.putBoolean ("usb_device_one_enabled", false);
      else editor.putBoolean ("usb_device_one_enabled", true);
      editor.putString ("usb_device_one_package_manual", uphPackage1);
      editor.putString ("usb_device_one_vid", Integer.toString (config.uph_vid_1));
      editor.putString ("usb_device_one_pid", Integer.toString (config.uph_pid_1));

      // UPH 2:
      String uphPackage2 = config.uph_package_2;
      if (uphPackage2 == null || uphPackage2.equals ("")) editor.putBoolean ("usb_device_two_enabled", false);
      else editor.putBoolean ("usb_device_two_enabled", true);
      editor.putString ("usb_device_two_package_manual", uphPackage2);
      editor.putString ("usb_device_two_vid", Integer.toString (config.uph_vid_2));
      editor.putString ("usb_device_two_pid", Integer.toString (config.uph_pid_2));
      // UPH 3:
      String uphPackage3 = config.uph_package_3;
      if (uphPackage3 == null || uphPackage3.equals ("")) editor.putBoolean ("usb_device_three_enabled", false);
      else editor.putBoolean ("usb_device_three_enabled", true);
      editor.putString ("usb_device_three_package_manual", uphPackage3);
      editor.putString ("usb_device_three_vid", Integer.toString (config.uph_vid_3));
      editor.putString ("usb_device_three_pid", Integer.toString (config.uph_pid_3));
      // UPH 4:
      String uphPackage4 = config.uph_package_4;
      if (uphPackage4 == null || uphPackage4.equals ("")) editor.putBoolean ("usb_device_four_enabled", false);
      else editor.putBoolean ("usb_device_four_enabled", true);
      editor.putString ("usb_device_four_package_manual", uphPackage4);
      editor.putString ("usb_device_four_vid", Integer.toString (config.uph_vid_4));
      editor.putString ("usb_device_four_pid", Integer.toString (config.uph_pid_4));
      // UPH 5:
      String uphPackage5 = config.uph_package_5;
      if (uphPackage5 == null || uphPackage5.equals ("")) editor.putBoolean ("usb_device_five_enabled", false);
      else editor.putBoolean ("usb_device_five_enabled", true);
      editor.putString ("usb_device_five_package_manual", uphPackage5);
      editor.putString ("usb_device_five_vid", Integer.toString (config.uph_vid_5));
      editor.putString ("usb_device_five_pid", Integer.toString (config.uph_pid_5));


      editor.putInt ("debug_log_file_rate", config.log_file_rate);
      editor.putInt ("debug_log_file_limit", config.log_file_limit);
      editor.putString ("debug_user_debug", Integer.toString (config.user_debug));

      editor.putString ("debug_ethernet_debug", Integer.toString (config.ethernet_debug));

      editor.putString ("ltm_setup_rev", config.ltm_setup_rev);
      editor.putInt ("ltm_debug", config.ltm_debug);
      editor.putInt ("permit_sld", config.permit_sld);
      editor.putInt ("permit_lvd", config.permit_lvd);
      editor.putInt ("lvd_threshold", config.lvd_threshold);
      editor.putInt ("lvd_offset", config.lvd_offset);
      editor.putInt ("permit_lld", config.permit_lld);
      editor.putInt ("lld_threshold", config.lld_threshold);
      editor.putInt ("lld_offset", config.lld_offset);
      editor.putInt ("permit_full_level", config.permit_full_level);
      editor.putInt ("ltm_stress_test", config.ltm_stress_test);
      editor.putString ("configuration", config.configuration_msg);

      // apply queues the disk write, so true means the edits were accepted, not that they are
      // already on disk.
      editor.apply ();
      return true;       // configuration succeeded

    } catch (Exception e) {
      // An exception in any step above skips apply, so none of this call's edits are kept and
      // false is returned.
      logMessage ("EXCEPTION getCommonPref - " + e.getMessage ());
      return false;       // configuration failed
    }
  }

  public static void requestStoragePermission () {     // external storage

    // Requested only up to API 32. hasStoragePermission treats API 33 and later as granted, so the
    // two stay consistent. The request code is 200, and the answer comes to
    // onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
      ActivityCompat.requestPermissions (
                              instance,
                              new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                              200);
    } else {
      logMessage ("permissions not required");
    }
  }

  public static boolean hasStoragePermission (Context c) {

    boolean granted = false;
    try {
      // If checkSelfPermission throws, granted stays false. On API 33 and later the result is
      // overridden to true below.
      granted = ContextCompat.checkSelfPermission (c, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    } catch (Exception e) {
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      granted = true;   // granted by default

    return granted;
  }

  public static void logMessage (String s) {
    String TAG = "MainActivity";
    // Every message goes out at error level under one tag, whatever its severity.
    Log.e (TAG, s);
  }

// --------------------------------------------------------------------------------------------------------
//  Config support
// ---------------
  public final void checkStartupRequirements() {

    // Starts empty, so when nothing is missing the state message carries an empty array.
    String[] missingPermissions = new String[0];

    // battery optimizations:

    if (!powerManager.isIgnoringBatteryOptimizations (packageName)) {
      logMessage ("battery");
      Intent intent = new Intent();
      intent.setAction (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      intent.setData (Uri.parse ("package:" + packageName));
      // Opens the system dialog without waiting for it. The storage request below may be started
      // right after it.
      startActivity (intent);

      missingPermissions = ConfigUtils.appendElement (missingPermissions, "battery_optimization");
    }

    // file access:

    if (!hasStoragePermission (appContext)) {
      logMessage ("file access");
      requestStoragePermission ();

      missingPermissions = ConfigUtils.appendElement (missingPermissions, "file_access");
    }

    // Queued after both requests have been started, not after the user answers them.
    Message msg = Message.obtain ();
    msg.obj = missingPermissions;
    msg.arg1 = CommandTable.codeOf (4);
    stateHandler.sendMessage (msg);
  }

// ---------------------------------------------------------------------------------------------------------------------
//  Instruction Dialog
// ---------------------

  public final void showInstructionDialog() {

    InstructionFragment frag = new InstructionFragment ();
    // Title and message are set only when configLocation is 1; otherwise the fragment keeps its defaults.
    if(configLocation == 1) {
      frag.title = getString (R.string.instruction_title_two);
      frag.message = getString (R.string.instruction_message_one);
    }
    // The code onResult answers by launching the file picker.
    frag.requestCode = 201;
    frag.show (getSupportFragmentManager (), "Message");
  }
}
