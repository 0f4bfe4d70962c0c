/*
 * Reacts to system and app broadcasts through one receiver class whose actId, fixed at
 * construction, selects a branch. Id 0 matches an int type extra against CommandTable codes and
 * shows status, replies with a screen update, or toasts a text. Id 1 handles USB attach and detach
 * for a few vendor and product ids. It updates flags and counters on the LtmService, rescans
 * devices, and writes removal data into the controller while holding the controller's lock. Any
 * other id reacts to shutdown actions by hiding the app's tasks from recents and releasing service
 * resources. All shared state lives on the service, and debug output appears only when
 * userConfig.ltm_debug is at least 1.
 */
package com.melrarex.tabletmanager7;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import app.util.DebugLog;
import command.CommandTable;

import java.util.List;

public final class UsbEventReceiver extends BroadcastReceiver {
    /**
     * Every branch reads and writes its state through this service; the receiver keeps nothing of
     * its own besides the branch id.
     */
    public final LtmService service;
    public final int actId;

    public UsbEventReceiver(LtmService main, int id) {
        actId = id;
        service = main;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (actId) {
            case 0 -> {
                // typed event broadcast

                final String packageName = service.getPackageName();
                // The extra key is this package's name followed by ".TYPE"; a broadcast without it
                // yields 0.
                final int eventType = intent.getIntExtra(packageName + ".TYPE", 0);
                // A position of 0 stands for "no match", so when the scan below finds nothing the
                // broadcast is ignored.
                int matchedPosition = 0;
                // The scan takes the first position from CommandTable.values(9) whose code equals
                // eventType and stops there.
                for (int position : CommandTable.values(9)) {
                    if (CommandTable.codeOf(position) == eventType) {
                        matchedPosition = position;
                        break;
                    }
                }
                if (matchedPosition != 0) {
                    // The code looked up again here equals eventType, so only types 4, 7 and 8 do
                    // anything; other matched codes fall to the empty default.
                    switch (CommandTable.codeOf(matchedPosition)) {
                        default:
                            break;
                        case 4:
                            // show the service status
                            final String statusText = service.statusString.toString();
                            LtmService.logError("status: " + statusText);
                            Toast.makeText(service.context, statusText, Toast.LENGTH_SHORT).show();
                            break;
                        case 7:
                            // reply according to the permission state
                            if (service.permissionsGranted) {
                                // The reply is screen update 6 when permissions are granted and 7
                                // otherwise.
                                service.sendScreenUpdate(6);
                            } else {
                                service.sendScreenUpdate(7);
                            }
                            break;
                        case 8:
                            // show the text sent along
                            final String text = intent.getStringExtra(packageName + ".TEXT");
                            Toast.makeText(service.context, text, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
            case 1 -> {
                try {
                    String productName = "";
                    String deviceName = "";
                    // A new logger is built from the broadcast's context for each USB event.
                    final DebugLog logger = service.createLogger(context);
                    final String action = intent.getAction();

                    final UsbDevice device;
                    // From API 33 on, the device is read through UsbIntentExtras; older releases
                    // use the untyped getParcelableExtra.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = (UsbDevice) UsbIntentExtras.getUsbDevice(intent);
                    } else {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
                    // With no device or no action in the intent, the branch does nothing.
                    if (device != null) {
                        if (action != null) {
                            final int vendorId = device.getVendorId();
                            final int productId = device.getProductId();
                            final int deviceHash = device.hashCode();
                            final boolean approved;
                            // Approval needs both a listed vendor and a listed product. For
                            // example, vendor 1027 with product 24577 is approved, but vendor 1027
                            // with product 1 is not. Devices that are not approved only have their
                            // details read.
                            if (((vendorId == 2723) || ((vendorId == 1027)))
                                    && ((productId == 1004) || (productId == 24577))) {
                                approved = true;
                            } else {
                                approved = false;
                            }
                            // Each name lookup has its own try, so a failure leaves that name
                            // empty and the rest of the handling continues.
                            try {
                                productName = device.getProductName();
                            } catch (Exception e) {
                            }
                            try {
                                deviceName = device.getDeviceName();
                            } catch (Exception e) {
                            }
                            int permissionState;
                            // A value of -2 records that the permission query itself threw, as
                            // distinct from a plain refusal.
                            try {
                                if (service.usbManager.hasPermission(device)) {
                                    permissionState = 1;    // YES
                                } else {
                                    permissionState = 0;    // NO
                                }
                            } catch (Exception e) {
                                permissionState = -2;       // ERROR
                            }
                            String serialNumber;
                            // The serial is read only when permission is held. Without permission
                            // it stays empty, and it becomes "??" if the read throws.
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
                                // This flag is set for any action on an approved device, before
                                // attach and detach are told apart.
                                service.needsReset = true;

                                String lMsg = "";
                                // The detail string is filled only when debugging is on; later
                                // appends still run on the empty string but are used only inside
                                // debug blocks.
                                if (service.userConfig.ltm_debug >= 1) {
                                    lMsg = "v=" + vendorId + ", p=" + productId;
                                    lMsg = lMsg + ", n=" + productName;
                                    lMsg = lMsg + ", d=" + deviceName;
                                    lMsg = lMsg + ", h=" + deviceHash;
                                }

                                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                                    LtmService.logError("ATTACHED");
                                    lMsg = lMsg + ", s=" + serialNumber;
                                    lMsg = lMsg + ", p=" + permissionState;
                                    // This flag on the service is set on every attach of an
                                    // approved device.
                                    service.waitingForDevice = true;
                                    // Only vendor 2723 is stored on service.instance, and its
                                    // connection is opened only if permission is already held. Any
                                    // error is logged and the attach handling continues.
                                    if (vendorId == 2723) {
                                        try {
                                            service.instance.usbDevice = device;
                                            if (service.usbManager.hasPermission(device)) {
                                                service.usbConnection = service.usbManager.openDevice(device);
                                            }
                                        } catch (Exception e) {
                                            LtmService.logError("EX: " + e.getMessage());
                                        }
                                    }
                                    final int[] attachVendors = {vendorId};
                                    final int[] attachProducts = {productId};
                                    // The rescan is given one-element arrays holding just this
                                    // device's vendor and product ids.
                                    service.scanUsbDevices(attachVendors, attachProducts, false);

                                    if (service.userConfig.ltm_debug >= 1) {
                                        lMsg = "attach, " + lMsg;
                                        // The device count is read after the rescan, so it
                                        // reflects this attach.
                                        lMsg = lMsg + ", c=" + service.deviceCount;
                                        if (service.userConfig.user_debug >= 1) {
                                            Toast.makeText(context, lMsg, Toast.LENGTH_LONG).show();
                                        }
                                        logger.writeDebugLog("BRX - " + lMsg);

                                        // Listing the devices takes the controller's lock, the
                                        // same lock used to update removal data on detach.
                                        synchronized (service.controller) {
                                            service.controller.logUsbDevices("BRX - ");
                                        }
                                    }
                                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                                    // On detach, the permission-request flag is cleared, a removal
                                    // is marked pending, and the removal counter is incremented.
                                    service.permissionRequested = false;
                                    service.removalPending = true;
                                    service.uartRemovalCount++;
                                    final int[] detachVendors = {vendorId};
                                    final int[] detachProducts = {productId};
                                    service.scanUsbDevices(detachVendors, detachProducts, false);

                                    // The removal time is wall-clock milliseconds, unlike the
                                    // elapsed-time clocks used elsewhere.
                                    service.uartRemovalTime = System.currentTimeMillis();
                                    // The count, the time and the updated flag are written
                                    // together under the controller's lock, so a reader holding
                                    // the same lock sees them as one consistent set.
                                    synchronized (service.controller) {
                                        service.controller.uartRemovalCount = service.uartRemovalCount;
                                        service.controller.uartRemovalTime = service.uartRemovalTime;
                                        service.controller.uartRemovalUpdated = true;
                                    }
                                    // The connection is closed only after the rescan and the
                                    // bookkeeping.
                                    service.closeUsbConnection("DETACHED");
                                    try {
                                        // The removal data is saved only in developer mode; commit
                                        // writes synchronously, and any failure is ignored.
                                        if (service.prefs.getBoolean("developer_mode", false) == true) {
                                            service.prefsEditor.putInt("pref_uart_removal_count", service.uartRemovalCount);
                                            service.prefsEditor.putLong("pref_uart_removal_time", service.uartRemovalTime);
                                            service.prefsEditor.commit();
                                        }
                                    } catch (Exception e) {
                                    }

                                    if (service.userConfig.ltm_debug >= 1) {
                                        lMsg = "detach, " + lMsg;
                                        lMsg = lMsg + ", c=" + service.deviceCount;
                                        if (service.userConfig.user_debug >= 1) {
                                            Toast.makeText(context, lMsg, Toast.LENGTH_LONG).show();
                                        }
                                        logger.writeDebugLog("BRX - " + lMsg);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception errEx) {
                    // Any exception in the USB branch ends here. It is reported through
                    // service.logger and only when debugging is on; user_debug additionally shows
                    // it as a toast.
                    if (service.userConfig.ltm_debug >= 1) {
                        if (service.userConfig.user_debug >= 1) {
                            Toast.makeText(context, "e=" + errEx.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        service.logger.writeDebugLog("BRX - " + "e=" + errEx.getMessage());
                    }
                }
            }
            default -> {
                try {
                    final String action = intent.getAction();
                    // The system shutdown action and the app's own shutdown action both set the
                    // flag; any other action is only logged.
                    int shutdownFlag = (action.equals(Intent.ACTION_SHUTDOWN)) ? 1 : 0;
                    if (action.equals("com.melrarex.ltm.SHUTDOWN")) {
                        shutdownFlag = 1;
                    }

                    if (shutdownFlag > 0) {

                        try {
                            // Every task of this app is excluded from recents, with one debug line
                            // per task.
                            final ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
                            if (activityManager != null) {
                                final List<ActivityManager.AppTask> taskList = activityManager.getAppTasks();
                                if ((taskList != null)) {
                                    for (int r = 0; r < taskList.size(); r++) {
                                        final ActivityManager.AppTask appTask = taskList.get(r);
                                        appTask.setExcludeFromRecents(true);
                                        if (service.userConfig.ltm_debug >= 1) {
                                            service.logger.writeDebugLog("LTM - REMOVED FROM RECENTS");
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (service.userConfig.ltm_debug >= 1) {
                                service.createLogger(context).writeDebugLog("LTM - Shutdown Receiver, err1 = " + e);
                            }
                        }
                        // Resources are released even when the recents step failed, because that
                        // failure is caught just above.
                        service.releaseResources();

                        // After the release, the shutdown message goes through a logger built from
                        // the broadcast's context rather than service.logger.
                        DebugLog logger = service.createLogger(context);
                        if (service.userConfig.ltm_debug >= 1) {
                            logger.writeDebugLog("LTM - SYSTEM SHUTDOWN DETECTED (" + shutdownFlag + ")");
                        }
                    } else {
                        if (service.userConfig.ltm_debug >= 1) {
                            service.logger.writeDebugLog("LTM - Shutdown Receiver - " + action);
                        }
                    }
                } catch (Exception errEx) {
                    // Failures outside the recents step, including those from releaseResources,
                    // are reported here with the "err2" tag.
                    if (service.userConfig.ltm_debug >= 1) {
                        service.createLogger(context).writeDebugLog("LTM - Shutdown Receiver, err2 = " + errEx);
                    }
                }
            }
        }
    }
}
