package com.melrarex.tabletmanager7;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import app.util.TaggedHolder;
import command.CommandTable;

import java.util.List;

/**
 * One class for three registrations. actId 0 handles this app's typed broadcasts, 1 handles USB
 * attach and detach, and any other value handles shutdown.
 */
public final class UsbEventReceiver extends BroadcastReceiver {
    public final LtmService lvdv;
    public final int actId;

    public UsbEventReceiver(LtmService main, int id) {
        actId = id;
        lvdv = main;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (actId) {
            case 0 -> {
                // typed event broadcast

                final String lvdvPackageName = lvdv.getPackageName();
                // The type comes from the extra named by package name + ".TYPE", and is 0 when
                // absent.
                final int eventType = intent.getIntExtra(lvdvPackageName + ".TYPE", 0);
                int matchedPosition = 0;
                // Only types matching a type code from CommandTable.values(9) are handled. 0 marks
                // no match, so a table entry equal to 0 would be ignored.
                for (int position : CommandTable.values(9)) {
                    if (CommandTable.typeCode(position) == eventType) {
                        matchedPosition = position;
                        break;
                    }
                }
                if (matchedPosition != 0) {
                    switch (CommandTable.typeCode(matchedPosition)) {
                        default:
                            break;
                        case 4:
                            // show the service status
                            final String statusText = lvdv.statusString.toString();
                            LtmService.logError("status: " + statusText);
                            Toast.makeText(lvdv.context, statusText, Toast.LENGTH_SHORT).show();
                            break;
                        case 7:
                            // reply according to the permission state
                            if (lvdv.permissionsGranted) {
                                lvdv.sendScreenUpdate(6);
                            } else {
                                lvdv.sendScreenUpdate(7);
                            }
                            break;
                        case 8:
                            // show the text sent along
                            final String text = intent.getStringExtra(lvdvPackageName + ".TEXT");
                            Toast.makeText(lvdv.context, text, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
            case 1 -> {
                try {
                    String productName = "";
                    String deviceName = "";
                    final TaggedHolder logger = lvdv.createLogger(context);
                    final String action = intent.getAction();

                    final UsbDevice device;
                    // From API 33 the device is read through IntentExtras; older releases use the
                    // untyped getParcelableExtra.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = (UsbDevice) UsbIntentExtras.getUsbDevice(intent);
                    } else {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
                    if (device != null) {
                        if (action != null) {
                            final int vendorId = device.getVendorId();
                            final int productId = device.getProductId();
                            final int deviceHash = device.hashCode();
                            final boolean approved;
                            // Only these vendor and product ids are acted on, in any pairing.
                            // Other devices are read and then ignored.
                            if (((vendorId == 2723) || ((vendorId == 1027)))
                                    && ((productId == 1004) || (productId == 24577))) {
                                approved = true;
                            } else {
                                approved = false;
                            }
                            // A name lookup that throws leaves the empty string.
                            try {
                                productName = device.getProductName();
                            } catch (Exception e) {
                            }
                            try {
                                deviceName = device.getDeviceName();
                            } catch (Exception e) {
                            }
                            // 1 means permission is held, 0 not held, and -2 that the check threw.
                            // The serial is read only with permission: it is "" without it and
                            // "??" when reading throws.
                            int permissionState;
                            try {
                                if (lvdv.usbManager.hasPermission(device)) {
                                    permissionState = 1;    // YES
                                } else {
                                    permissionState = 0;    // NO
                                }
                            } catch (Exception e) {
                                permissionState = -2;       // ERROR
                            }
                            String serialNumber;
                            try {
                                if (permissionState == 1) {
                                    serialNumber = device.getSerialNumber();
                                } else {
                                    serialNumber = "";
                                }
                            } catch (Exception e) {
                                serialNumber = "??";
                            }

                            if (approved) {
                                // Set for any action on an approved device, even one that is
                                // neither attach nor detach.
                                lvdv.needsReset = true;

                                String lMsg = "";
                                if (lvdv.userConfig.ltm_debug >= 1) {
                                    lMsg = "v=" + vendorId + ", p=" + productId;
                                    lMsg = lMsg + ", n=" + productName;
                                    lMsg = lMsg + ", d=" + deviceName;
                                    lMsg = lMsg + ", h=" + deviceHash;
                                }

                                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                                    LtmService.logError("ATTACHED");
                                    lMsg = lMsg + ", s=" + serialNumber;
                                    lMsg = lMsg + ", p=" + permissionState;
                                    lvdv.waitingForDevice = true;
                                    // Only vendor 2723 is opened here, and only with permission
                                    // already held. Without permission the device is stored but no
                                    // connection is made.
                                    if (vendorId == 2723) {
                                        try {
                                            lvdv.instance.usbDevice = device;
                                            if (lvdv.usbManager.hasPermission(device)) {
                                                lvdv.usbConnection = lvdv.usbManager.openDevice(device);
                                            }
                                        } catch (Exception e) {
                                            LtmService.logError("EX: " + e.getMessage());
                                        }
                                    }
                                    final int[] attachVendors = {vendorId};
                                    final int[] attachProducts = {productId};
                                    // The rescan is limited to the vendor and product just
                                    // attached.
                                    lvdv.scanUsbDevices(attachVendors, attachProducts, false);

                                    if (lvdv.userConfig.ltm_debug >= 1) {
                                        lMsg = "attach, " + lMsg;
                                        lMsg = lMsg + ", c=" + lvdv.deviceCount;
                                        if (lvdv.userConfig.user_debug >= 1) {
                                            Toast.makeText(context, lMsg, Toast.LENGTH_LONG).show();
                                        }
                                        logger.writeDebugLog("BRX - " + lMsg);

                                        // Writes to controller are made under its lock, as on
                                        // detach.
                                        synchronized (lvdv.controller) {
                                            lvdv.controller.logUsbDevices("BRX - ");
                                        }
                                    }
                                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                                    // The removal is counted before the rescan and published to
                                    // controller after it.
                                    lvdv.permissionRequested = false;
                                    lvdv.removalPending = true;
                                    lvdv.uartRemovalCount++;
                                    final int[] detachVendors = {vendorId};
                                    final int[] detachProducts = {productId};
                                    lvdv.scanUsbDevices(detachVendors, detachProducts, false);

                                    // Wall-clock milliseconds, unlike RetryState's seconds since
                                    // boot.
                                    lvdv.uartRemovalTime = System.currentTimeMillis();
                                    // All three fields are set in one locked block, so a reader
                                    // holding the lock sees count, time and the updated flag
                                    // together.
                                    synchronized (lvdv.controller) {
                                        lvdv.controller.statusCode = lvdv.uartRemovalCount;
                                        lvdv.controller.sutValue = lvdv.uartRemovalTime;
                                        lvdv.controller.sutPending = true;
                                    }
                                    // The connection is closed only after the rescan and the
                                    // published counters.
                                    lvdv.closeUsbConnection("DETACHED");
                                    try {
                                        // Persisted only in developer mode. commit() writes
                                        // synchronously, and any failure is ignored.
                                        if (lvdv.prefs.getBoolean("developer_mode", false) == true) {
                                            lvdv.prefsEditor.putInt("pref_uart_removal_count", lvdv.uartRemovalCount);
                                            lvdv.prefsEditor.putLong("pref_uart_removal_time", lvdv.uartRemovalTime);
                                            lvdv.prefsEditor.commit();
                                        }
                                    } catch (Exception e) {
                                    }

                                    if (lvdv.userConfig.ltm_debug >= 1) {
                                        lMsg = "detach, " + lMsg;
                                        lMsg = lMsg + ", c=" + lvdv.deviceCount;
                                        if (lvdv.userConfig.user_debug >= 1) {
                                            Toast.makeText(context, lMsg, Toast.LENGTH_LONG).show();
                                        }
                                        logger.writeDebugLog("BRX - " + lMsg);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception errEx) {
                    if (lvdv.userConfig.ltm_debug >= 1) {
                        if (lvdv.userConfig.user_debug >= 1) {
                            Toast.makeText(context, "e=" + errEx.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        lvdv.logger.writeDebugLog("BRX - " + "e=" + errEx.getMessage());
                    }
                }
            }
            default -> {
                try {
                    final String action = intent.getAction();
                    // A null action throws here and ends up in the outer catch as err2.
                    int shutdownFlag = (action.equals(Intent.ACTION_SHUTDOWN)) ? 1 : 0;
                    // This app-specific action is handled the same as a system shutdown.
                    if (action.equals("com.melrarex.ltm.SHUTDOWN")) {
                        shutdownFlag = 1;
                    }

                    if (shutdownFlag > 0) {

                        try {
                            // Hides every app task from recents first. A failure there is logged,
                            // and releaseResources() still runs.
                            final ActivityManager activityManager = (ActivityManager) lvdv.getSystemService(Context.ACTIVITY_SERVICE);
                            if (activityManager != null) {
                                final List<ActivityManager.AppTask> taskList = activityManager.getAppTasks();
                                if ((taskList != null)) {
                                    for (int r = 0; r < taskList.size(); r++) {
                                        final ActivityManager.AppTask appTask = taskList.get(r);
                                        appTask.setExcludeFromRecents(true);
                                        if (lvdv.userConfig.ltm_debug >= 1) {
                                            lvdv.logger.writeDebugLog("LTM - REMOVED FROM RECENTS");
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (lvdv.userConfig.ltm_debug >= 1) {
                                lvdv.createLogger(context).writeDebugLog("LTM - Shutdown Receiver, err1 = " + e);
                            }
                        }
                        lvdv.releaseResources();

                        TaggedHolder logger = lvdv.createLogger(context);
                        if (lvdv.userConfig.ltm_debug >= 1) {
                            logger.writeDebugLog("LTM - SYSTEM SHUTDOWN DETECTED (" + shutdownFlag + ")");
                        }
                    } else {
                        if (lvdv.userConfig.ltm_debug >= 1) {
                            lvdv.logger.writeDebugLog("LTM - Shutdown Receiver - " + action);
                        }
                    }
                } catch (Exception errEx) {
                    if (lvdv.userConfig.ltm_debug >= 1) {
                        lvdv.createLogger(context).writeDebugLog("LTM - Shutdown Receiver, err2 = " + errEx);
                    }
                }
            }
        }
    }
}
