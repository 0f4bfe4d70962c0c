// Stand-in for the PL2303 driver of a USB serial driver library that no package registry serves.
// A small working replacement written only from its callers (LtmService): it has the base
// behaviour of h_2 (first interface with a bulk IN/OUT pair, bulk transfers, reader thread).
package y0;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class e_2 extends h_2 {
    public e_2(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
