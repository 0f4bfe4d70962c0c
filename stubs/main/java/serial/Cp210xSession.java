// Stand-in for the CP210x driver of a USB serial driver library that no package registry serves;
// LtmService also picks it, through the second constructor, for the devices of the CH34x id table.
// A small working replacement written only from its callers (LtmService): the base behaviour of
// Session; when portInterface is set, it is the interface that open() claims. g, h, i, j are flags
// the caller sets; nothing reads them here.
package serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class Cp210xSession extends Session {
    public boolean g;
    public boolean h;
    public boolean i;
    public boolean j;
    public UsbInterface portInterface;

    public Cp210xSession(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    public Cp210xSession(UsbDeviceConnection connection) {
        super(null, connection);
    }

    @Override
    protected UsbInterface dataInterface() {
        return portInterface != null ? portInterface : super.dataInterface();
    }
}
