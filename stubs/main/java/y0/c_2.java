// Stand-in for a driver of a USB serial driver library that no package registry serves (the one
// LtmService picks for the x0.b and x0.a_2 id tables). A small working replacement written only
// from its callers (LtmService): the base behaviour of h_2; when k is set, it is the interface
// that f() opens. g, h, i, j are flags the caller sets; nothing reads them here.
package y0;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class c_2 extends h_2 {
    public boolean g;
    public boolean h;
    public boolean i;
    public boolean j;
    public UsbInterface k;

    public c_2(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    public c_2(UsbDeviceConnection connection) {
        super(null, connection);
    }

    @Override
    protected UsbInterface dataInterface() {
        return k != null ? k : super.dataInterface();
    }
}
