/*
 * Reads the UsbDevice extra from a USB intent with the typed getParcelableExtra, which exists on
 * Android 13 and above.
 */
package com.melrarex.tabletmanager7;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public abstract class UsbIntentExtras {

    public static Object getUsbDevice(Intent intent) {
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
    }

}
