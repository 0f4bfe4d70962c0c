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

                final String lvdvPkgNme = lvdv.getPackageName();
                // The type comes from the extra named by package name + ".TYPE", and is 0 when
                // absent.
                final int iEventType = intent.getIntExtra(lvdvPkgNme + ".TYPE", 0);
                int cmdRecieved = 0;
                // Only types matching a type code from CommandTable.values(9) are handled. 0 marks
                // no match, so a table entry equal to 0 would be ignored.
                for (int cmdPrcsd : CommandTable.values(9)) {
                    if (CommandTable.typeCode(cmdPrcsd) == iEventType) {
                        cmdRecieved = cmdPrcsd;
                        break;
                    }
                }
                if (cmdRecieved != 0) {
                    switch (CommandTable.typeCode(cmdRecieved)) {
                        default:
                            break;
                        case 4:
                            // show the service status
                            final String uptSTR = lvdv.statusString.toString();
                            LtmService.logError("status: " + uptSTR);
                            Toast.makeText(lvdv.context, uptSTR, Toast.LENGTH_SHORT).show();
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
                            final String newTXT = intent.getStringExtra(lvdvPkgNme + ".TEXT");
                            Toast.makeText(lvdv.context, newTXT, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
            case 1 -> {
                try {
                    String uPrdNme = "";
                    String uDvcNme = "";
                    final TaggedHolder target = lvdv.createLogger(context);
                    final String action = intent.getAction();

                    final UsbDevice device;
                    // From API 33 the device is read through IntentExtras; older releases use the
                    // untyped getParcelableExtra.
                    if (Build.VERSION.SDK_INT >= 33) {
                        device = (UsbDevice) UsbIntentExtras.getUsbDevice(intent);
                    } else {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
                    if (device != null) {
                        if (action != null) {
                            final int uVndIds = device.getVendorId();
                            final int uPrdIds = device.getProductId();
                            final int hashCd = device.hashCode();
                            final boolean APPROVED;
                            // Only these vendor and product ids are acted on, in any pairing.
                            // Other devices are read and then ignored.
                            if (((uVndIds == 2723) || ((uVndIds == 1027)))
                                    && ((uPrdIds == 1004) || (uPrdIds == 24577))) {
                                APPROVED = true;
                            } else {
                                APPROVED = false;
                            }
                            // A name lookup that throws leaves the empty string.
                            try {
                                uPrdNme = device.getProductName();
                            } catch (Exception uHex2) {
                            }
                            try {
                                uDvcNme = device.getDeviceName();
                            } catch (Exception uHex3) {
                            }
                            // 1 means permission is held, 0 not held, and -2 that the check threw.
                            // The serial is read only with permission: it is "" without it and
                            // "??" when reading throws.
                            int uSencho;
                            try {
                                if (lvdv.usbManager.hasPermission(device)) {
                                    uSencho = 1;    // YES
                                } else {
                                    uSencho = 0;    // NO
                                }
                            } catch (Exception uHex1) {
                                uSencho = -2;       // ERROR
                            }
                            String uSerNum;
                            try {
                                if (uSencho == 1) {
                                    uSerNum = device.getSerialNumber();
                                } else {
                                    uSerNum = "";
                                }
                            } catch (Exception uHex1) {
                                uSerNum = "??";
                            }

                            if (APPROVED) {
                                // Set for any action on an approved device, even one that is
                                // neither attach nor detach.
                                lvdv.needsReset = true;

                                String lMsg = "";
                                if (lvdv.userConfig.ltm_debug >= 1) {
                                    lMsg = "v=" + uVndIds + ", p=" + uPrdIds;
                                    lMsg = lMsg + ", n=" + uPrdNme;
                                    lMsg = lMsg + ", d=" + uDvcNme;
                                    lMsg = lMsg + ", h=" + hashCd;
                                }

                                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                                    LtmService.logError("ATTACHED");
                                    lMsg = lMsg + ", s=" + uSerNum;
                                    lMsg = lMsg + ", p=" + uSencho;
                                    lvdv.waitingForDevice = true;
                                    // Only vendor 2723 is opened here, and only with permission
                                    // already held. Without permission the device is stored but no
                                    // connection is made.
                                    if (uVndIds == 2723) {
                                        try {
                                            lvdv.instance.usbDevice = device;
                                            if (lvdv.usbManager.hasPermission(device)) {
                                                lvdv.usbConnection = lvdv.usbManager.openDevice(device);
                                            }
                                        } catch (Exception exex) {
                                            LtmService.logError("EX: " + exex.getMessage());
                                        }
                                    }
                                    final int[] attachVendors = {uVndIds};
                                    final int[] atachProduct = {uPrdIds};
                                    // The rescan is limited to the vendor and product just
                                    // attached.
                                    lvdv.scanUsbDevices(attachVendors, atachProduct, false);

                                    if (lvdv.userConfig.ltm_debug >= 1) {
                                        lMsg = "attach, " + lMsg;
                                        lMsg = lMsg + ", c=" + lvdv.deviceCount;
                                        if (lvdv.userConfig.user_debug >= 1) {
                                            Toast.makeText(context, lMsg, Toast.LENGTH_LONG).show();
                                        }
                                        target.writeDebugLog("BRX - " + lMsg);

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
                                    final int[] detachVendors = {uVndIds};
                                    final int[] detachProduct = {uPrdIds};
                                    lvdv.scanUsbDevices(detachVendors, detachProduct, false);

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
                                    } catch (Exception uHex0) {
                                    }

                                    if (lvdv.userConfig.ltm_debug >= 1) {
                                        lMsg = "detach, " + lMsg;
                                        lMsg = lMsg + ", c=" + lvdv.deviceCount;
                                        if (lvdv.userConfig.user_debug >= 1) {
                                            Toast.makeText(context, lMsg, Toast.LENGTH_LONG).show();
                                        }
                                        target.writeDebugLog("BRX - " + lMsg);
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
                            final ActivityManager actvityManager = (ActivityManager) lvdv.getSystemService(Context.ACTIVITY_SERVICE);
                            if (actvityManager != null) {
                                final List<ActivityManager.AppTask> taskList = actvityManager.getAppTasks();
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
                        } catch (Exception r) {
                            if (lvdv.userConfig.ltm_debug >= 1) {
                                lvdv.createLogger(context).writeDebugLog("LTM - Shutdown Receiver, err1 = " + r);
                            }
                        }
                        lvdv.releaseResources();

                        TaggedHolder target = lvdv.createLogger(context);
                        if (lvdv.userConfig.ltm_debug >= 1) {
                            target.writeDebugLog("LTM - SYSTEM SHUTDOWN DETECTED (" + shutdownFlag + ")");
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
