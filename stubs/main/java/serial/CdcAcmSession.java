// Stand-in for the CDC-ACM driver of a USB serial driver library that no package registry serves.
// A small working replacement written only from its callers (LtmService): the data interface is
// the class-10 one, the line is set up with the CDC class requests on the class-2 interface.
package serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class CdcAcmSession extends Session {
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int BAUD_RATE = 9600;
    private static final int TIMEOUT_MS = 1000;

    public CdcAcmSession(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    protected UsbInterface dataInterface() {
        UsbInterface itf = classInterface(UsbConstants.USB_CLASS_CDC_DATA);
        return itf != null ? itf : super.dataInterface();
    }

    private UsbInterface classInterface(int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface itf = device.getInterface(i);
            if (itf.getInterfaceClass() == interfaceClass) {
                return itf;
            }
        }
        return null;
    }

    private int controlInterfaceId() {
        UsbInterface itf = classInterface(UsbConstants.USB_CLASS_COMM);
        return itf != null ? itf.getId() : 0;
    }

    /** SET_LINE_CODING: 9600 baud, 1 stop bit, no parity, 8 data bits. */
    @Override
    public void setLineCoding() {
        byte[] coding = {
                (byte) BAUD_RATE, (byte) (BAUD_RATE >> 8), (byte) (BAUD_RATE >> 16), (byte) (BAUD_RATE >> 24),
                0, 0, 8 };
        connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, controlInterfaceId(), coding, coding.length, TIMEOUT_MS);
    }

    /** SET_CONTROL_LINE_STATE: DTR and RTS on. */
    @Override
    public void setControlLineState() {
        connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, 0x03, controlInterfaceId(), null, 0, TIMEOUT_MS);
    }
}
