/*
 * Handles the results of pickers launched from MainActivity, working through that activity's
 * public fields. Mode 0 imports a picked file named LTM_CFG.txt. It persists the URI grant, copies
 * the text into configFile, reloads userConfig through LtmConfigFile, saves it to preferences,
 * stamps a setup revision, writes a regenerated LTM_CFG.txt into the app's external files
 * directory and reports the outcome in InstructionFragment dialogs. Any other mode exports files
 * through logging.Logger into a new subfolder of a picked directory and reports that. Shared state
 * lives in MainActivity fields such as configLocation, lastDownloadUri, suppressMessage,
 * userConfig and prefsEditor.
 */
package com.melrarex.tabletmanager7;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class PickerResultCallback implements androidx.activity.result.ActivityResultCallback {
    /**
     * 0 selects the config import; any other value selects the folder export.
     */
    public final int mode;
    public final MainActivity activity;

    public PickerResultCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object pickerResult) {
        switch (this.mode) {
            case 0: {
                // The result must be an ActivityResult, or the cast throws ClassCastException.
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) pickerResult;
                MainActivity mainActivity = this.activity;
                // Only a RESULT_OK result with configLocation 1 does any work. Every other
                // result falls through to the permission log at the end.
                if (result.getResultCode() == Activity.RESULT_OK && mainActivity.configLocation == 1) {
                    Intent pickedData = result.getData();
                    if (pickedData != null) {
                        mainActivity.lastDownloadUri = pickedData.getData();
                        MainActivity.logMessage("downloadFileUri new uri: " + mainActivity.lastDownloadUri.getPath());
                        Uri pickedUri = mainActivity.lastDownloadUri;
                        if (pickedUri != null) {
                            ContentResolver resolver = MainActivity.instance.getContentResolver();
                            String name = null;
                            Cursor cursor = null;
                            try {
                                try {
                                    // Only the display-name column is requested. If the query
                                    // throws, or its cursor is null or empty, name stays null and
                                    // the pick is treated as the wrong file.
                                    cursor = resolver.query(pickedUri, new String[]{"_display_name"}, null, null, null);
                                    if (cursor.moveToFirst()) {
                                        if (!cursor.isNull(0)) {
                                            name = cursor.getString(0);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w("DocumentFile", "Failed query: " + e);
                                }
                            } finally {
                                util.ConfigUtils.closeQuietly(cursor);
                            }
                            // The match is exact and case-sensitive, so a name such as "LTM_CFG
                            // (1).txt" or "ltm_cfg.txt" goes to the wrong-file dialog below.
                            if (name != null && name.equals("LTM_CFG.txt")) {
                                // keep only the read/write grant flags
                                int flags = pickedData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // takePersistableUriPermission accepts only the read and write
                                // modes: intent flags 0x43 (read 0x1, write 0x2, persistable 0x40)
                                // leave 0x3. The persisted grant lets the URI saved below be
                                // opened again after a restart.
                                mainActivity.getContentResolver().takePersistableUriPermission(mainActivity.lastDownloadUri, flags);
                                Context context = mainActivity.appContext;
                                // The URI string goes to the preferences file named after the
                                // package, not the default preferences file that
                                // SettingsPickerHandler writes.
                                SharedPreferences.Editor uriEditor = context.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE).edit();
                                uriEditor.putString("lastDownloadUri", mainActivity.lastDownloadUri.toString());
                                uriEditor.apply();
                                // With suppressMessage set, the success dialog inside the write
                                // block below is skipped, so the final imported or failed dialog
                                // is the only outcome message.
                                mainActivity.suppressMessage = true;
                                String configPath = mainActivity.configFile.getAbsolutePath();
                                Log.d("ltm-app", "configLocation = " + mainActivity.configLocation);
                                Uri sourceUri = mainActivity.lastDownloadUri;
                                Log.d("ltm-app", "copying from " + sourceUri.toString() + " to " + configPath);
                                // A read or write failure here marks the import as failed. configFile
                                // then keeps its previous contents, and the import continues from
                                // it.
                                boolean copied = true;
                                try {
                                    InputStream inputStream = mainActivity.getContentResolver().openInputStream(sourceUri);
                                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                                    String content = "";
                                    while (true) {
                                        String line = bufferedReader.readLine();
                                        if (line == null) {
                                            break;
                                        } else {
                                            // readLine drops each line terminator and a newline is
                                            // appended back, so "a\r\nb" becomes "a\nb\n": CRLF
                                            // turns into LF and a last line without a newline
                                            // gains one.
                                            content = content + line + "\n";
                                        }
                                    }
                                    bufferedReader.close();
                                    inputStream.close();
                                    // configFile is opened for writing only after the whole source
                                    // has been read, and FileWriter replaces its previous
                                    // contents.
                                    FileWriter fileWriter = new FileWriter(configPath);
                                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                                    MainActivity.logMessage("output0\n\n" + content);
                                    bufferedWriter.write(content);
                                    bufferedWriter.close();
                                    Log.d("ltm-app", "copied info: " + content);
                                } catch (Exception e) {
                                    MainActivity.logMessage("EXCEPTION import copy " + e.getMessage());
                                    copied = false;
                                }
                                // Resetting configLocation to 0 means a later result no longer passes the
                                // configLocation == 1 check above.
                                mainActivity.configLocation = 0;
                                Context headerContext = mainActivity.appContext;
                                SharedPreferences.Editor headerEditor = headerContext.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE).edit();
                                Context applicationContext = mainActivity.getApplicationContext();
                                LtmConfigFile ltmConfig = new LtmConfigFile(applicationContext);
                                // userConfig then takes a copy_from of whatever readConfig leaves
                                // in ltmConfig.config.
                                ltmConfig.readConfig();
                                mainActivity.userConfig.copy_from(ltmConfig.config);
                                MainActivity.logMessage("CFG power-watchdog-timeout " + mainActivity.userConfig.power_watchdog_timeout);
                                // imported starts from the copy result and can only be lowered by
                                // the read-back below or by saveConfigToPrefs.
                                boolean imported = copied;
                                File savedConfig = mainActivity.configFile;
                                // configFile is read back only to log it. What matters is how the
                                // read ends: a missing file falls to the defaults branch, any
                                // other read error shows a read-error dialog, and both mark the
                                // import as failed.
                                try {
                                    FileInputStream fileInputStream = new FileInputStream(savedConfig);
                                    InputStreamReader fileReader = new InputStreamReader(fileInputStream);
                                    BufferedReader savedReader = new BufferedReader(fileReader);
                                    StringBuilder savedContent = new StringBuilder();
                                    while (true) {
                                        String line = savedReader.readLine();
                                        if (line == null) {
                                            break;
                                        }
                                        savedContent.append(line);
                                        savedContent.append("\n");
                                    }
                                    Log.d("ltm-app", "current saved file\n" + savedContent);
                                    savedReader.close();
                                    fileInputStream.close();
                                    Log.d("ltm-app", "loadIni: done reading file");
                                } catch (FileNotFoundException notFound) {
                                    // no saved file yet: store a header and a default configuration
                                    String lineSeparator = "\r" + System.getProperty("line.separator");
                                    String versionSuffix = "";
                                    try {
                                        // If the package info can't be found, the header carries
                                        // no version suffix.
                                        versionSuffix = " v" + mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
                                    } catch (PackageManager.NameNotFoundException ignored) {
                                    }
                                    try {
                                        headerEditor.putString("header", "; Generated by " + mainActivity.getString(R.string.app_name) + versionSuffix + lineSeparator);
                                    } catch (Exception ignored) {
                                    }
                                    headerEditor.apply();
                                    SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
                                    // These settings are stored as strings and parsed. Missing
                                    // keys give board type 1, battery protection type 1 and
                                    // product family 2.
                                    int boardType = Integer.parseInt(preferences.getString("general_board_type", Integer.toString(1)));
                                    int batteryProtectionType = Integer.parseInt(preferences.getString("general_battery_protection_type", Integer.toString(1)));
                                    int productFamily = Integer.parseInt(preferences.getString("general_product_family", Integer.toString(2)));
                                    mainActivity.getApplicationContext();
                                    UserConfig defaultConfig = new UserConfig();
                                    // userConfig is reset to a fresh UserConfig, and only the
                                    // three board settings are laid over it before it is saved.
                                    mainActivity.userConfig.copy_from(defaultConfig);
                                    UserConfig userConfig = mainActivity.userConfig;
                                    userConfig.board_type = boardType;
                                    userConfig.btty_protection_type = batteryProtectionType;
                                    userConfig.product_family = productFamily;
                                    mainActivity.saveConfigToPrefs(userConfig);
                                    // Defaults were saved, yet the final dialog still reports the
                                    // import as failed.
                                    imported = false;
                                } catch (Exception e) {
                                    MainActivity.logMessage("EXCEPTION load ini" + e.getMessage());
                                    InstructionFragment loadErrorFragment = new InstructionFragment();
                                    loadErrorFragment.message = mainActivity.getString(R.string.import_read_error) + e.getMessage();
                                    loadErrorFragment.title = mainActivity.getString(R.string.import_read_error);
                                    loadErrorFragment.show(mainActivity.getSupportFragmentManager(), "Message");
                                    imported = false;
                                }
                                // The loaded configuration is saved only when the copy and the
                                // read-back both succeeded, and the import result then becomes
                                // saveConfigToPrefs's return value.
                                if (imported) {
                                    imported = mainActivity.saveConfigToPrefs(mainActivity.userConfig);
                                }
                                File outputFile = new File(mainActivity.getExternalFilesDir(null), "LTM_CFG.txt");
                                SharedPreferences.Editor revisionEditor = mainActivity.appContext.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE).edit();
                                // The revision is stamped with the current local time on every
                                // pass through here, whether or not the import succeeded, and is
                                // stored before buildConfigText runs.
                                mainActivity.userConfig.ltm_setup_rev = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd,HH:mm:ss"));
                                mainActivity.userConfig.ltm_setup_rev_set = true;
                                revisionEditor.putString("ltm_setup_rev", mainActivity.userConfig.ltm_setup_rev);
                                revisionEditor.apply();
                                String configText = util.ConfigUtils.buildConfigText(mainActivity.appContext);
                                MainActivity.logMessage("outputData");
                                MainActivity.logMessage(configText);
                                Log.d("ltm-app", "new config file changes\n" + configText);
                                try {
                                    // FileOutputStream replaces any existing LTM_CFG.txt in the
                                    // external files directory.
                                    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                                    outputStreamWriter.append(configText);
                                    outputStreamWriter.flush();
                                    outputStreamWriter.close();
                                    fileOutputStream.close();
                                    Log.d("ltm-app", "done writing in generateIni()");
                                    // Debug log lines are written only while ltm_debug is above 0.
                                    if (mainActivity.userConfig.ltm_debug > 0) {
                                        mainActivity.logger.writeDebugLog("FILE IMPORTED");
                                    }
                                    // Each key's value is read by reflection from the public
                                    // UserConfig field it names. Keys with no field name and
                                    // ConfigKey.SKIPPED are passed over, and a field that can't be
                                    // read is silently skipped. For fieldName
                                    // power_watchdog_timeout the log line is that name, a space
                                    // and the field's value.
                                    for (ConfigKey configKey : ConfigKey.all()) {
                                        String fieldName = configKey.fieldName;
                                        if (fieldName != null && configKey != ConfigKey.SKIPPED) {
                                            try {
                                                String fieldValue = "" + mainActivity.userConfig.getClass().getField(fieldName).get(mainActivity.userConfig);
                                                if (mainActivity.userConfig.ltm_debug > 0) {
                                                    mainActivity.logger.writeDebugLog(fieldName + " " + fieldValue);
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                    // configLocation is 0 by now through the reset above, so
                                    // suppressMessage decides, and it was set earlier on this
                                    // path.
                                    if (mainActivity.configLocation == 0 && !mainActivity.suppressMessage) {
                                        InstructionFragment successFragment = new InstructionFragment();
                                        successFragment.message = mainActivity.getString(R.string.import_done);
                                        successFragment.title = mainActivity.getString(R.string.import_done_title);
                                        successFragment.show(mainActivity.getSupportFragmentManager(), "Message");
                                    }
                                } catch (IOException e) {
                                    // A write failure shows its own dialog, and the imported or
                                    // failed dialog below still follows it.
                                    InstructionFragment saveErrorFragment = new InstructionFragment();
                                    saveErrorFragment.message = mainActivity.getString(R.string.import_write_error) + e.getMessage();
                                    saveErrorFragment.title = mainActivity.getString(R.string.import_write_error_title);
                                    saveErrorFragment.show(mainActivity.getSupportFragmentManager(), "Message");
                                }
                                // imported is true only if the copy, the read-back and
                                // saveConfigToPrefs all succeeded.
                                if (imported) {
                                    InstructionFragment importedFragment = new InstructionFragment();
                                    importedFragment.message = mainActivity.getString(R.string.import_done);
                                    importedFragment.title = mainActivity.getString(R.string.import_done_title);
                                    importedFragment.show(mainActivity.getSupportFragmentManager(), "Message");
                                } else {
                                    InstructionFragment failedFragment = new InstructionFragment();
                                    failedFragment.message = mainActivity.getString(R.string.import_failed);
                                    failedFragment.title = mainActivity.getString(R.string.import_failed_title);
                                    failedFragment.show(mainActivity.getSupportFragmentManager(), "Message");
                                }
                            } else {
                                InstructionFragment wrongFileFragment = new InstructionFragment();
                                // The dialog's positive button is wired to a DialogClickListener
                                // holding this callback and mode 3.
                                wrongFileFragment.positiveListener = new DialogClickListener(this, wrongFileFragment, 3);
                                wrongFileFragment.message = mainActivity.getString(R.string.wrong_file_download);
                                wrongFileFragment.title = mainActivity.getString(R.string.wrong_file_title);
                                wrongFileFragment.show(mainActivity.getSupportFragmentManager(), "Message");
                            }
                        }
                    }
                }
                // Runs for every mode-0 result, including cancelled picks and wrong files.
                Log.d("ltm-app", "permissions after using picker: " + mainActivity.appContext.getContentResolver().getPersistedUriPermissions());
                break;
            }
            // A new logging.Logger replaces fileExporter on every result, including a cancelled
            // one.
            default: {
                // The result must be an ActivityResult here as well.
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) pickerResult;
                MainActivity mainActivity = this.activity;
                ContentResolver contentResolver = mainActivity.getContentResolver();
                File externalFilesDir = mainActivity.getExternalFilesDir(null);
                SharedPreferences sharedPreferences = mainActivity.prefs;
                mainActivity.fileExporter = new logging.Logger(contentResolver, externalFilesDir, sharedPreferences);
                Intent data = result.getData();
                // A cancelled picker or a missing intent counts as cancellation:
                // export_files_manually is cleared and only the cancelled dialog is shown.
                if (result.getResultCode() != Activity.RESULT_OK || data == null) {
                    mainActivity.prefsEditor.putBoolean("export_files_manually", false);
                    mainActivity.prefsEditor.apply();
                    InstructionFragment instructionFragment = new InstructionFragment();
                    instructionFragment.message = mainActivity.getString(R.string.export_cancelled);
                    instructionFragment.title = mainActivity.getString(R.string.export_title);
                    instructionFragment.show(mainActivity.getSupportFragmentManager(), "Message");
                    break;
                } else {
                    Uri treeUri = data.getData();
                    try {
                        Context context = mainActivity.appContext;
                        // getTreeDocumentId throws IllegalArgumentException for a URI that isn't a
                        // tree URI, which the catch below turns into the failure dialog.
                        String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
                        // The parent is the picked document itself when the URI also names a
                        // document, otherwise the root of the picked tree.
                        Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                                DocumentsContract.isDocumentUri(context, treeUri) ? DocumentsContract.getDocumentId(treeUri) : treeDocumentId);
                        String folderName = logging.Logger.newFolderName();
                        Uri createdUri = null;
                        try {
                            // The directory MIME type makes createDocument create a subfolder. On
                            // failure createdUri stays null, the null URI makes the calls below
                            // throw, and the catch at the end shows the failure message and
                            // clears export_files_manually.
                            createdUri = DocumentsContract.createDocument(context.getContentResolver(), parentUri, "vnd.android.document/directory", folderName);
                        } catch (Exception ignored) {
                        }
                        Uri folderUri = null;
                        if (createdUri != null) {
                            // fromTreeUri wraps the new folder so its URI can be resolved the same
                            // way as the picked tree.
                            folderUri = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, createdUri).getUri();
                        }
                        Context folderContext = mainActivity.appContext;
                        // The same tree-or-document resolution as above is repeated for the new
                        // folder, which then becomes the export destination.
                        String folderTreeDocumentId = DocumentsContract.getTreeDocumentId(folderUri);
                        Uri folderDocumentUri = DocumentsContract.buildDocumentUriUsingTree(folderUri,
                                DocumentsContract.isDocumentUri(folderContext, folderUri) ? DocumentsContract.getDocumentId(folderUri) : folderTreeDocumentId);
                        // An empty string from exportFiles counts as success; any other text is
                        // appended to the failure message.
                        String exportError = mainActivity.fileExporter.exportFiles(androidx.documentfile.provider.DocumentFile.fromTreeUri(folderContext, folderDocumentUri));
                        InstructionFragment resultFragment = new InstructionFragment();
                        if (exportError.equals("")) {
                            resultFragment.message = mainActivity.getString(R.string.export_done);
                            resultFragment.title = mainActivity.getString(R.string.export_title);
                            resultFragment.show(mainActivity.getSupportFragmentManager(), "Message");
                        } else {
                            resultFragment.message = mainActivity.getString(R.string.export_failed) + exportError;
                            resultFragment.title = mainActivity.getString(R.string.export_title);
                            resultFragment.show(mainActivity.getSupportFragmentManager(), "Message");
                            // executePendingTransactions runs the dialog's pending fragment
                            // transaction at once instead of waiting for the next cycle.
                            mainActivity.getSupportFragmentManager().executePendingTransactions();
                        }
                        // The flag is cleared here, or in the catch when the export threw.
                        mainActivity.prefsEditor.putBoolean("export_files_manually", false);
                        mainActivity.prefsEditor.apply();
                        break;
                    } catch (Exception e) {
                        // Any exception from the URI handling or the export ends here.
                        MainActivity.logMessage("EXCEPTION " + e.getMessage());
                        InstructionFragment failedFragment = new InstructionFragment();
                        failedFragment.message = mainActivity.getString(R.string.export_failed) + e.getMessage();
                        failedFragment.title = mainActivity.getString(R.string.export_title);
                        failedFragment.show(mainActivity.getSupportFragmentManager(), "Message");
                        mainActivity.prefsEditor.putBoolean("export_files_manually", false);
                        mainActivity.prefsEditor.apply();
                        break;
                    }
                }
            }
        }
    }
}
