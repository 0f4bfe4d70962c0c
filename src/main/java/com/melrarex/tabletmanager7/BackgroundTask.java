/*
 * Runs one of three long-lived loops on a worker thread, chosen by taskId in run. Id 0 drives the
 * service's monitoring loop, id 1 polls the activity's notification and permission state once a
 * second, and any other id runs a loopback socket server. The owner is cast to LtmService,
 * MainActivity or SocketServerState to match the id, so a mismatched pair fails with a
 * ClassCastException as soon as the loop first touches it. Each loop reads and writes its owner's
 * fields directly. Each ends only through a check on that owner (workerThread, isActive,
 * clientAccept) or, in the service loop, an exception.
 */
package com.melrarex.tabletmanager7;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import logging.Logger;
import command.CommandTable;
import network.ClientWriter;
import serial.Session;
import util.ConfigUtils;

public final class BackgroundTask implements Runnable {

    /**
     * Selects the loop in run: 0, 1, or any other value for the socket server.
     */
    public final int taskId;
    /**
     * Target of the loop; its runtime type must match taskId: LtmService for 0, MainActivity for
     * 1, SocketServerState otherwise.
     */
    public final Object owner;

    public BackgroundTask(int taskId, Object owner) {
        this.taskId = taskId;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 0:
                runServiceLoop();
                break;
            case 1: {
                // Gives this worker thread a Looper once, before the loop. A second prepare on the
                // same thread would throw, so it stays outside the loop.
                Looper.prepare();
                // Local to this run, so the write-settings instructions are shown at most once per
                // run even while the permission stays missing.
                boolean settingsDialogShown = false;
                // Polls once a second and only stops when the activity clears
                // isActive. The flag is checked at the top of each pass, so it can
                // take up to about a second to take effect.
                while (true) {
                    // The owner is cast again on each pass, so isActive is always read from the
                    // activity itself.
                    MainActivity activity = (MainActivity)owner;
                    if (!activity.isActive) {
                        return;
                    }
                    Context context = activity.appContext;
                    // While notifications are disabled, each pass repeats the permission request
                    // on Android 13 and above, the channel creation and the notification post.
                    // This repeats every second until the user enables notifications.
                    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            MainActivity.logMessage("NOTIFICATIONS PERMISSIONS");
                            if (ContextCompat.checkSelfPermission(activity.appContext, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                                MainActivity.logMessage("PERMISSION_GRANTED");
                            } else {
                                // Request code 101 is handed back to the activity's
                                // permission-result callback to identify this request.
                                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 101);
                            }
                        }
                        // The same channel id is given to the channel and to the builder, so the
                        // notification is posted on the channel created here.
                        String channelId = activity.getString(R.string.app_short_name) + " APP";
                        activity.notificationManager = (NotificationManager) activity.getSystemService("notification");
                        try {
                            // Creating a channel whose id already exists does not add a second
                            // one, so repeating this on every pass is harmless; any exception is
                            // swallowed so the post below still runs.
                            NotificationChannel channel = new NotificationChannel(channelId, activity.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH);
                            channel.enableLights(true);
                            channel.setLightColor(Color.RED);
                            channel.enableVibration(false);
                            channel.setShowBadge(true);
                            activity.notificationManager.createNotificationChannel(channel);
                        } catch (Exception ignored) {}
                        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required
                        // for PendingIntents on Android 12 and above.
                        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 1001,
                                new Intent(activity.getApplicationContext(), MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity.getApplicationContext(), channelId);
                        builder.setSmallIcon(R.drawable.icon);
                        builder.setWhen(System.currentTimeMillis());
                        builder.setContentTitle(activity.getString(R.string.app_short_name));
                        builder.setContentText("app running");
                        builder.setChannelId(channelId);
                        builder.setContentIntent(pendingIntent);
                        Notification notification = builder.build();
                        // The fixed id 1001 makes each repost replace the earlier notification
                        // rather than add another.
                        activity.notificationManager.notify(1001, notification);
                    }

                    // Starts empty on each pass and grows by one name per missing permission, in
                    // the order battery, file, settings, usb.
                    String[] missingPermissions = new String[0];
                    // This flag is set by the service loop when forced device settings need write
                    // permission; only then does a missing write-settings grant count here.
                    boolean requestSettings = activity.prefs.getBoolean("request_settings_permissions", false);
                    boolean canWrite = Settings.System.canWrite(activity.appContext);
                    boolean ignoringBatteryOptimizations = activity.powerManager.isIgnoringBatteryOptimizations(activity.packageName);
                    boolean fileAccess = MainActivity.hasStoragePermission(activity.appContext);
                    // USB permission is read from preferences, not from UsbManager, and copied
                    // onto the activity on each pass.
                    activity.usbPermissionsGranted = activity.prefs.getBoolean("lava_usb_permissions_granted", false);
                    // The downloadConfigFound flag (arg1 6) is posted only once battery exemption and file
                    // access are granted, and write-settings too when it was requested. USB
                    // permission is not required for this.
                    if ((!requestSettings || canWrite) && ignoringBatteryOptimizations && fileAccess) {
                        // The Boolean result of refreshFilePaths travels in message.obj for the
                        // handler to read.
                        Boolean downloadConfigFound = activity.refreshFilePaths();
                        Message message = Message.obtain();
                        message.obj = downloadConfigFound;
                        message.arg1 = 6;
                        activity.stateHandler.sendMessage(message);
                    }
                    // && binds tighter than ||, so this reads (requestSettings && !canWrite) ||
                    // !ignoringBatteryOptimizations || !fileAccess || !usbPermissionsGranted, the
                    // same four tests that append names below.
                    if (requestSettings && !canWrite || !ignoringBatteryOptimizations || !fileAccess || !activity.usbPermissionsGranted) {
                        if (!ignoringBatteryOptimizations) {
                            missingPermissions = ConfigUtils.appendElement(missingPermissions, "battery_optimization");
                        }
                        if (!fileAccess) {
                            missingPermissions = ConfigUtils.appendElement(missingPermissions, "file_access");
                        }
                        if (requestSettings && !canWrite) {
                            missingPermissions = ConfigUtils.appendElement(missingPermissions, "system_settings");
                        }
                        if (!activity.usbPermissionsGranted) {
                            missingPermissions = ConfigUtils.appendElement(missingPermissions, "usb_device");
                        }
                        if (missingPermissions.length > 0) {
                            Message message = Message.obtain();
                            message.obj = missingPermissions;
                            // The handler receives the missing names as a String array in obj,
                            // with arg1 taken from CommandTable.codeOf(4).
                            message.arg1 = CommandTable.codeOf(4);
                            activity.stateHandler.sendMessage(message);
                        } else {
                            activity.sendStateMessage(2);
                        }
                        // Show the settings permission instructions only once
                        if (activity.powerManager.isIgnoringBatteryOptimizations(activity.packageName)
                                && MainActivity.hasStoragePermission(activity.appContext) && requestSettings
                                && !Settings.System.canWrite(activity.appContext) && !settingsDialogShown) {
                            InstructionFragment fragment = new InstructionFragment();
                            fragment.positiveListener = new ClickListener(2, this);
                            fragment.title = activity.getString(R.string.write_settings_title);
                            fragment.message = activity.getString(R.string.write_settings_message);
                            try {
                                // A failure to show the dialog is only logged; settingsDialogShown
                                // is still set, so the dialog is not tried again in this run.
                                fragment.show(activity.getSupportFragmentManager(), "Message");
                            } catch (Exception e) {
                                MainActivity.logMessage("EXCEPTION settings change permission " + e.getMessage());
                            }
                            settingsDialogShown = true;
                        }
                    } else {
                        // With every checked permission in place, state 2 is posted again each
                        // second.
                        activity.sendStateMessage(2);
                    }
                    try {
                        // An interrupt is swallowed here, so interrupting the thread does not end
                        // this loop; only isActive does.
                        Thread.sleep(1000L);
                    } catch (Exception ignored) {}
                }
            }
            default: {
                // Logger and state are read once; every later read of listening, serverSocket and
                // clientCount goes through this shared state object.
                SocketServerState state = (SocketServerState)owner;
                Logger log = state.logger;
                // Each pass makes sure a server socket exists, serves accepts until listening
                // drops, then pauses a second before checking again.
                while (state.clientAccept) {
                    // The server is only created when activeCommand appears in allowedCommands.
                    // Otherwise the loop idles once a second.
                    boolean commandAllowed = Arrays.asList(state.allowedCommands).contains(state.activeCommand);
                    if (commandAllowed) {
                        if (state.serverSocket == null) {
                            try {
                                state.serverSocket = new ServerSocket(SocketServerState.SERVER_PORT, 1, InetAddress.getByName("127.0.0.1"));
                                String msg = "Server started on " + "127.0.0.1" + ":" + SocketServerState.SERVER_PORT;
                                Log.e("SocketsManager", msg);
                                Logger.log(log, msg);
                                // listening is set only after the socket is created, so the accept
                                // loop never runs on a null socket from this path.
                                state.listening = true;
                            } catch (UnknownHostException ex) {
                                String msg = "Exc create socket: " + ex.getMessage();
                                Logger.log(log, msg);
                                Log.e("SocketsManager", "UnknownHost " + msg);
                            } catch (IOException ex) {
                                String msg = "Exc create socket: " + ex.getMessage();
                                Logger.log(log, msg);
                                Log.e("SocketsManager", "IO " + msg);
                            } catch (Exception ex) {
                                String msg = "Exc create socket: " + ex.getMessage();
                                Logger.log(log, msg);
                                Log.e("SocketsManager", msg);
                            }
                        }
                    }

                    // Retries socket creation every second until it succeeds and listening is
                    // set.
                    if ((state.serverSocket == null) || (!state.listening)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Logger.log(log, "5096 error e thread " + e.getMessage());
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // Also ends when this thread is interrupted, even while listening is still
                    // true.
                    while ((state.listening) && (!Thread.currentThread().isInterrupted())) {
                        try {
                            Log.e("SocketsManager", "serv 1 " + SocketServerState.SERVER_PORT);
                            // With the 60-second timeout, accept throws SocketTimeoutException
                            // when no client arrives. That exception is caught below and the loop
                            // repeats, which rechecks listening and the interrupt flag at least
                            // once a minute.
                            state.serverSocket.setSoTimeout(60000);
                            Socket incomingClientSocket = state.serverSocket.accept();
                            Log.e("SocketsManager", "serv 2 " + SocketServerState.SERVER_PORT);
                            // For example, clientCount 0 gives 1, and the client is served;
                            // clientCount 1 gives 2, and the socket is closed.
                            int newConnectionCount = state.clientCount + 1;
                            // Only one client is allowed at a time. A second connection is closed
                            // at once and clientCount is left unchanged.
                            if (newConnectionCount > 1) {
                                incomingClientSocket.close();
                                Log.e("SocketsManager", "socket closed " + state.clientCount);
                            } else {
                                state.clientCount = newConnectionCount;
                                // Takes the first slot whose running flag is false and marks it
                                // running before starting its threads.
                                for (ClientSlot slot : state.slots) {
                                    int slotId = slot.slotId;
                                    if (!slot.running) {
                                        slot.running = true;
                                        // The reader and writer share one socket and slot id and
                                        // run on separate threads.
                                        ClientReader reader = new ClientReader(state, incomingClientSocket, slotId);
                                        ClientWriter writer = new ClientWriter(state, incomingClientSocket, slotId);
                                        // The read timeout is set on the client socket before
                                        // either thread starts, so the reader's first read already
                                        // uses it.
                                        incomingClientSocket.setSoTimeout(60000);
                                        Thread readerThread = new Thread(reader);
                                        Thread writerThread = new Thread(writer);

                                        slot.readerThread = readerThread;
                                        slot.readerThread.start();
                                        slot.senderThread = writerThread;
                                        slot.senderThread.start();
                                        String msg = "Client connected " + slotId + " " + SocketServerState.SERVER_PORT;
                                        Log.e("SocketsManager", msg);
                                        Logger.log(log, msg);
                                        break;
                                    }
                                }
                            }
                            // A short pause between accepts; an InterruptedException here falls to
                            // the general catch below and stops the server.
                            Thread.sleep(20);
                            continue;
                        } catch (IOException ex) {
                            // The class is compared exactly, so only a plain
                            // SocketTimeoutException is treated as an idle timeout. Every other
                            // IOException calls stopServer.
                            if (ex.getClass() == SocketTimeoutException.class) {
                                Log.e("SocketsManager", "Timeout exc");
                            } else {
                                String msg = SocketServerState.SERVER_PORT + " Error IO Communicating to Client :" + ex.getMessage();
                                // The accept loop continues afterwards only if listening is still
                                // true.
                                state.stopServer(msg);
                                Logger.log(log, msg);
                            }
                        } catch (Exception ex) {
                            String msg = SocketServerState.SERVER_PORT + " Error Communicating to Client :" + ex.getMessage();
                            state.stopServer(msg);
                            Logger.log(log, msg);
                        }
                    }
                    try {
                        // Pause between outer passes once the accept loop has ended.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.log(log, SocketServerState.SERVER_PORT + " error e thread " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                // The server socket is only closed after clientAccept goes false.
                try {
                    // The socket is closed only if one was created; errors on close are logged and
                    // the stop is still reported.
                    if (state.serverSocket != null) {
                        state.serverSocket.close();
                    }
                } catch (Exception e) {
                    Log.e("SocketsManager", SocketServerState.SERVER_PORT + " Serv cl ex: " + e.getMessage());
                    Logger.log(log, SocketServerState.SERVER_PORT + " Serv cl ex: " + e.getMessage());
                }

                Logger.log(log, ">>>>Server stopped " + SocketServerState.SERVER_PORT);
                Log.e("SocketsManager", "Server stopped " + SocketServerState.SERVER_PORT);
                break;
            }
        }
    }

    /**
     * Each outer pass refreshes the status and the notification, rescans USB, and runs one
     * protection step under the controller lock. It then runs an inner loop of once-a-second
     * housekeeping: 59 passes while a serial device is found, otherwise 1, and 2 on a device
     * conflict, which the break below cuts to 1 when no serial is found. Each outer pass ends by
     * checking the weekly reset timer.
     */
    private void runServiceLoop() {
        try {
            // Startup delay before the first pass; an interrupt during it is ignored.
            Thread.sleep(1531);
        } catch (Exception e) {
        }

        // Holds the start time in milliseconds; besides ending the loop when cleared, it only
        // appears in the "LTM - BPH #" debug line.
        long counter = System.currentTimeMillis();
        boolean fMainLoop = true;
        // The loop ends through the catch at the bottom, which clears both fMainLoop and counter,
        // or once the service no longer holds this thread (releaseResources, a new start).
        while (fMainLoop && (counter != 0) && ((LtmService)this.owner).workerThread == Thread.currentThread()) {
            ((LtmService)this.owner).updateStatusString();
            LtmService service = (LtmService)this.owner;
            try {
                // Rebuilt on every outer pass so the text follows the controller status. Posting
                // with NOTIFICATION_START_ID replaces the earlier notification.
                if (service.userConfig.permit_ltm_icon == 1) {
                    Intent intent = new Intent(service.getApplicationContext(), MainActivity.class);
                    String text = service.getControllerStatusSuffix();
                    String title = service.getText(R.string.app_name) + " v" + service.versionName;
                    PendingIntent contentIntent = PendingIntent.getActivity(service, service.RESET_NOTIFICATION_START_ID, intent, PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(service.getApplicationContext(), "LTM APP");
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setContentTitle(title);
                    builder.setContentText(text);
                    builder.setContentIntent(contentIntent);
                    builder.setChannelId("LTM APP");
                    Notification notification = builder.build();
                    service.notificationManager.notify(service.NOTIFICATION_START_ID, notification);
                }
            } catch (Exception e) {
                LtmService.logError("EXCEPTION: reportNotification " + e.getMessage());
            }
            try {
                ((LtmService)this.owner).prefs.getBoolean("developer_mode", false);

                // A count of one with no usbDevice held is logged as BOARD_NOT_DETECTED, and
                // findUsbDevice is called before the rescan below.
                if (((LtmService)this.owner).deviceCount == 1 && ((LtmService)this.owner).usbDevice == null) {
                    LtmService.logError("BOARD_NOT_DETECTED");
                    LtmService.findUsbDevice((LtmService)this.owner);
                }

                ((LtmService)this.owner).scanUsbDevices(LtmService.VENDOR_IDS, LtmService.PRODUCT_IDS, true);

                // Stays 2 only on the conflict path, where the protection step is skipped for this
                // pass.
                int loopIterations = 2;
                // For example, a deviceCount of 2 logs the conflict and skips everything up to the
                // inner loop.
                if (((LtmService)this.owner).deviceCount >= 2) {
                    LtmService.sendLogMessage((LtmService)this.owner, "LTM - SYSTEM CONFLICT - UNEXPECTED SERIAL DEVICE.");
                }
                else {
                    LtmService ownerRef = ((LtmService)this.owner);
                    if (!ownerRef.storageReadable) {
                        LtmService.logError("!fPermitFileAccess");
                        ownerRef.hasStoragePermission(ownerRef.context);
                    }

                    // The weekly reset below takes the same lock, so its writes to the controller
                    // cannot interleave with the id update and protection step here.
                    synchronized (((LtmService)this.owner).controller) {
                        if (((LtmService)this.owner).serialFound != 0) {
                            ((LtmService)this.owner).logDebug("");
                            ((LtmService)this.owner).logDebug("LTM - BPH #" + counter);
                        }

                        BatteryProtector protector = ((LtmService)this.owner).controller;
                        String serialNumber = ((LtmService)this.owner).uartSerialNumber;
                        int hash = ((LtmService)this.owner).uartHash;
                        // The id is passed to the board controller only for a positive hash.
                        // hardwareCode and serialNumber are copied even when the hash is 0 or
                        // negative.
                        if (hash > 0) {
                            try {
                                protector.boardController.setDeviceId(serialNumber, hash);
                            } catch (Exception ignored) {}
                        }
                        protector.hardwareCode = hash;
                        protector.serialNumber = serialNumber;
                        try {
                            if (((LtmService)this.owner).usbDevice != null) {
                                // Device type 2723 leads to connectUsbDevice instead of a
                                // protection step; nothing runs when usbDevice is null.
                                if (((LtmService)this.owner).controller.boardController.deviceType == 2723) {
                                    LtmService.connectUsbDevice((LtmService)this.owner);
                                }
                                else {
                                    ((LtmService)this.owner).logControllerVersion();
                                    ((LtmService)this.owner).waitingForDevice = ((LtmService)this.owner).controller.runProtection(((LtmService)this.owner).serialFound, ((LtmService)this.owner).waitingForDevice);
                                }
                            }
                        } catch (Exception e) {
                            // A failure in the step closes the USB connection with the exception
                            // message. The loop then goes on, and the next pass starts again from
                            // the scan.
                            LtmService.logError("EXCEPTION MAIN LOOP " + e.getMessage());
                            ((LtmService)this.owner).closeUsbConnection("CLOSED FROM MAIN LOOP " + e.getMessage());
                        }
                    }

                    // For example, a found serial gives 59 inner passes of about a second each. No
                    // serial gives one pass and resets lastActivityTime to 0.
                    if (((LtmService)this.owner).serialFound != 0) {
                        loopIterations = 59;
                    }
                    else {
                        ((LtmService)this.owner).controller.boardController.lastActivityTime = 0;
                        loopIterations = 1;
                    }
                }

                // Rechecks workerThread on every inner pass, so a new start or a release of the
                // thread stops this loop within about a second.
                while ((loopIterations != 0) && fMainLoop && ((LtmService)this.owner).workerThread == Thread.currentThread()) {
                    boolean storageGranted;
                    // Start of this pass, used to keep each pass near one second.
                    long secondTimer = System.currentTimeMillis();

                    if (((LtmService)this.owner).serialOpened) {
                        // While the serial port is open, commands 16 and 17 go out at most every
                        // 10 seconds. uartCheckTime is updated even when the session is inactive,
                        // so the next attempt waits another 10 seconds.
                        if ((((LtmService)this.owner).uartCheckTime + 10000) < System.currentTimeMillis()) {
                            long now = System.currentTimeMillis();
                            ((LtmService)this.owner).uartCheckTime = now;
                            DeviceController boardController = ((LtmService)this.owner).controller.boardController;
                            Session session = boardController.uartConnection;
                            if ((session != null) && (session.active)) {
                                boardController.issueCommandViaUart(16, false);
                                ((LtmService)this.owner).controller.boardController.issueCommandViaUart(17, false);
                            }
                        }
                    }

                    ((LtmService)this.owner).updateStatusString();
                    // Delete files
                    if (((LtmService)this.owner).userConfig.delete_files == 1) {
                        ((LtmService)this.owner).prefsEditor.putInt("delete_files", 0);
                        ((LtmService)this.owner).prefsEditor.apply();
                        ((LtmService)this.owner).userConfig.delete_files = 0;
                        LtmService.logError("Delete files");
                        String response;
                        if (LtmService.clearLogFiles((LtmService)this.owner)) {
                            // Result 0 is sent when clearLogFiles returns true, 1 otherwise. The
                            // reply is CR-terminated and goes to the socket server byte by byte.
                            response = "000 get delete-result 0\r";
                        }
                        else {
                            response = "000 get delete-result 1\r";
                        }

                        byte[] responseBytes = response.getBytes();
                        for (byte responseByte : responseBytes) {
                            ((LtmService)this.owner).socketServer.enqueueBoardCommand(responseByte);
                        }
                    }
                    // Export files
                    else if (((LtmService)this.owner).userConfig.export_files == 1) {
                        LtmService.logError("READY TO EXPORT");
                        storageGranted = ((LtmService)this.owner).hasStoragePermission(((LtmService)this.owner).context);
                        // A separate editor collects this request's preference changes; they are
                        // applied only after the reply bytes are queued.
                        SharedPreferences.Editor exportEditor = ((LtmService)this.owner).prefs.edit();
                        // Stays the reply for unknown codes. For example, exportLogFiles returning
                        // 2 logs the error and still answers export-result 0.
                        String response = "000 get export-result 0\r";
                        ((LtmService)this.owner).userConfig.export_files = 0;
                        exportEditor.putInt("export_files", 0);

                        if (storageGranted) {
                            switch (((LtmService)this.owner).exportLogFiles()) {
                                case 0:
                                    response = "000 get export-result 0\r";
                                    break;
                                case 1:
                                    response = "000 get export-result 1\r";
                                    break;
                                case 3:
                                    response = "000 get export-result 3\r";
                                    // Setting export_files_manually keeps the permit_gui clearing
                                    // step at the end of this pass from running, so the GUI stays
                                    // available.
                                    exportEditor.putBoolean("permit_gui", true);
                                    exportEditor.putBoolean("export_files_manually", true);
                                    break;
                                default:
                                    LtmService.logError("ERROR: unknown export files code");
                                    break;
                            }
                        }
                        else {
                            // Without storage access the reply is export-result 2, and the GUI is
                            // asked to request file permissions through screen update 3.
                            exportEditor.putBoolean("permit_gui", true);
                            exportEditor.putBoolean("request_file_permissions", true);
                            response = "000 get export-result 2\r";
                            ((LtmService)this.owner).sendScreenUpdate(3);
                            LtmService.logError("FILE PERMISSIONS");
                        }

                        byte[] responseBytes = response.getBytes();
                        for (byte responseByte : responseBytes) {
                            ((LtmService)this.owner).socketServer.enqueueBoardCommand(responseByte);
                        }

                        exportEditor.apply();
                    }

                    if (((LtmService)this.owner).userConfig.reset_debug_counters == 1) {
                        ((LtmService)this.owner).userConfig.reset_debug_counters = 0;
                        ((LtmService)this.owner).controller.commErrorCount = 0;
                        ((LtmService)this.owner).uartRemovalCount = 0;

                        // The counters in memory are always reset. The removalPending and
                        // needsReset flags clear only if the preference writes before them do not
                        // throw.
                        try {
                            ((LtmService)this.owner).prefsEditor.putInt("pref_uart_removal_count", 0);
                            ((LtmService)this.owner).prefsEditor.putLong("pref_uart_removal_time", 0);
                            ((LtmService)this.owner).prefsEditor.putInt("reset_debug_counters", 0);
                            ((LtmService)this.owner).prefsEditor.apply();
                            ((LtmService)this.owner).removalPending = false;
                            ((LtmService)this.owner).needsReset = false;
                        }
                        catch (Exception ignored) {}

                        ((LtmService)this.owner).updateStatusString();
                    }

                    // While the stress test is on, every pass rewrites the limits to 85 and 25 and
                    // switches the battery mod off.
                    if (((LtmService)this.owner).userConfig.ltm_stress_test > 0) {
                        ((LtmService)this.owner).prefsEditor.putInt("battery_mod_upper_percent", 85);
                        ((LtmService)this.owner).prefsEditor.putInt("battery_mod_lower_percent", 25);
                        ((LtmService)this.owner).prefsEditor.putBoolean("battery_mod_activated", false);
                        ((LtmService)this.owner).prefsEditor.apply();
                    }

                    boolean configFileExists = false;
                    // If the existence check throws, configFileExists stays false and the file is
                    // regenerated.
                    try {
                        File filesDir = ((LtmService)this.owner).context.getExternalFilesDir(null);
                        File configFile = new File(filesDir, "LTM_CFG.txt");
                        configFileExists = (configFile.exists());
                    }
                    catch (Exception ignore) {}

                    if (!configFileExists) {
                        LtmService.logError("fileGenerated " + ((LtmService)this.owner).writeConfigFile("FILE REGENERATED"));
                    }

                    // Reloads userConfig from preferences on every pass, so changes written above
                    // and by other components take effect within a second.
                    ConfigUtils.loadUserConfig(((LtmService)this.owner).prefs, ((LtmService)this.owner).userConfig);
                    boolean settingsRequested = ((LtmService)this.owner).prefs.getBoolean("request_settings_permissions", false);
                    boolean permitGui = ((LtmService)this.owner).prefs.getBoolean("permit_gui", false);
                    boolean extendedBrightness = false;
                    boolean extendedTimeout = false;
                    // Both times must be non-negative; for example, a value of -1 in either one
                    // leaves extendedBrightness false.
                    if ((((LtmService)this.owner).userConfig.brightness_time_1 >= 0) && (((LtmService)this.owner).userConfig.brightness_time_2 >= 0)) {
                        extendedBrightness = true;
                    }
                    if (((LtmService)this.owner).userConfig.extended_screen_timeout >= 1) {
                        extendedTimeout = true;
                    }

                    // Mode 0, or mode 1 with write permission, clears the request. Mode 1 without
                    // permission requests it only if an extended feature is on. Any other mode, or
                    // mode 1 with neither feature, changes nothing.
                    int forceMode = ((LtmService)this.owner).userConfig.force_device_settings_screen;
                    if ((forceMode == 0) || ((forceMode == 1) && (Settings.System.canWrite(((LtmService)this.owner).context)))) {
                        // Clear the settings permission request
                        if (settingsRequested) {
                            ((LtmService)this.owner).prefsEditor.putBoolean("request_settings_permissions", false);
                            ((LtmService)this.owner).prefsEditor.apply();
                        }
                    }
                    else if ((((LtmService)this.owner).userConfig.force_device_settings_screen == 1) &&
                            (extendedBrightness || extendedTimeout) &&
                            (!Settings.System.canWrite(((LtmService)this.owner).context))) {
                        // Request settings permissions through the GUI
                        if (!settingsRequested || !permitGui) {
                            ((LtmService)this.owner).prefsEditor.putBoolean("request_settings_permissions", true);
                            ((LtmService)this.owner).prefsEditor.putBoolean("permit_gui", true);
                            ((LtmService)this.owner).prefsEditor.apply();
                        }
                    }

                    // Once storage access is granted, any pending file-permission request is
                    // cleared.
                    storageGranted = ((LtmService)this.owner).hasStoragePermission(((LtmService)this.owner).context);
                    if (storageGranted) {
                        ((LtmService)this.owner).prefsEditor.putBoolean("request_file_permissions", false);
                        ((LtmService)this.owner).prefsEditor.apply();
                    }

                    boolean exportFilesManually = ((LtmService)this.owner).prefs.getBoolean("export_files_manually", false);
                    // Read again after the writes above; apply updates the in-memory preferences
                    // at once, so the new values are seen here.
                    settingsRequested = ((LtmService)this.owner).prefs.getBoolean("request_settings_permissions", false);
                    permitGui = ((LtmService)this.owner).prefs.getBoolean("permit_gui", false);
                    // permit_gui is dropped only when storage is granted and nothing still needs
                    // the GUI: no settings request, no download config and no manual export.
                    if (storageGranted && !settingsRequested &&
                            !LtmService.hasDownloadConfig((LtmService)this.owner) &&
                            !exportFilesManually && permitGui) {
                        ((LtmService)this.owner).prefsEditor.putBoolean("permit_gui", false);
                        ((LtmService)this.owner).prefsEditor.apply();
                    }

                    // For example, a pass that took 120 ms sleeps 880 ms. A pass over a second
                    // gives a negative delay, and a clock that went backwards gives one above
                    // 1000; both fall back to 950.
                    long mainLoopDelay = 1000 - (System.currentTimeMillis() - secondTimer);
                    if ((mainLoopDelay < 0) || (mainLoopDelay > 1000)) {
                        mainLoopDelay = 950;
                    }

                    // An interrupt here reaches the outer catch and ends the service loop.
                    Thread.sleep(mainLoopDelay);
                    loopIterations--;
                    // Leaves early once no serial device is found. For example, a conflict pass
                    // that started with 2 stops after one pass when serialFound is 0.
                    if ((((LtmService)this.owner).serialFound == 0) && (loopIterations > 0)) { break; }
                }

                // nextCheckTime is moved a week ahead each time it passes, whether or not a reset
                // is queued.
                if (System.currentTimeMillis() > ((LtmService)this.owner).nextCheckTime) {
                    if (fMainLoop) {
                        // 604800000 ms is seven days and fits in an int.
                        int weekMillis = 604800000;
                        ((LtmService)this.owner).nextCheckTime = System.currentTimeMillis() + weekMillis;
                        // A reset is queued only with an extended screen timeout. The incremented
                        // resetCount becomes the reason, and the time is stored in seconds.
                        if (((LtmService)this.owner).userConfig.extended_screen_timeout >= 1) {
                            BatteryProtector controllerRef = ((LtmService)this.owner).controller;
                            synchronized (controllerRef) {
                                ((LtmService)this.owner).resetCount++;
                                final int resetCount = ((LtmService)this.owner).resetCount;
                                long currentTime = System.currentTimeMillis() / 1000;
                                controllerRef.resetTimestamp = currentTime;
                                controllerRef.resetReason = resetCount;
                                controllerRef.resetPending = true;
                            }

                            LtmService.sendLogMessage((LtmService)this.owner, "");
                            Thread.sleep(1000);
                        }
                    }
                }
            }
            catch (Exception e) {
                fMainLoop = false;
                counter = 0;
                ((LtmService)this.owner).logDebug("LTM - BPH SHUTDOWN");
                LtmService.logError("EXC " + e.getMessage());
            }
        }

        // Logged once, whichever condition ended the loop.
        LtmService.logError("END");
    }

}
