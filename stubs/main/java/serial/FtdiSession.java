// Stand-in for the FTDI driver of a USB serial driver library that no package registry serves.
// A small working replacement written only from its callers (LtmService): it has the base
// behaviour of Session (first interface with a bulk IN/OUT pair, bulk transfers, reader thread).
package serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class FtdiSession extends Session {
    public FtdiSession(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
