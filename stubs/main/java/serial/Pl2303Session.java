// Stand-in for the PL2303 driver of a USB serial driver library that no package registry serves.
// A small working replacement written only from its callers (LtmService): it has the base
// behaviour of Session (first interface with a bulk IN/OUT pair, bulk transfers, reader thread).
package serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class Pl2303Session extends Session {
    public Pl2303Session(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
