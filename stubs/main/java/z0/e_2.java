// Stand-in for the device class of the FTDI D2xx library, which no package registry serves.
// A small working replacement written only from its callers (DeviceController): it claims the
// interface with the bulk endpoints, keeps a UsbRequest f initialized on bulk OUT for the caller's
// writes, and runs a reader that takes bulk IN packets, drops the two status bytes at the start of
// each packet and queues the rest in l. The reader uses bulkTransfer, not requests, because the
// caller's requestWait() loop waits for the completion of its own write request.
package z0;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

public class e_2 {
    private static final int READ_TIMEOUT_MS = 100;

    /** Request initialized on bulk OUT; the caller queues its writes on it. */
    public UsbRequest f;
    public UsbDeviceConnection g;
    /** The receive queue. */
    public k_2 l;

    private UsbInterface dataInterface;
    private UsbEndpoint bulkIn;
    private volatile boolean open;

    e_2(UsbDevice device, UsbDeviceConnection connection) {
        g = connection;
        for (int n = 0; n < device.getInterfaceCount() && dataInterface == null; n++) {
            UsbInterface itf = device.getInterface(n);
            UsbEndpoint in = endpoint(itf, UsbConstants.USB_DIR_IN);
            UsbEndpoint out = endpoint(itf, UsbConstants.USB_DIR_OUT);
            if (in != null && out != null && connection.claimInterface(itf, true)) {
                UsbRequest request = new UsbRequest();
                if (request.initialize(connection, out)) {
                    dataInterface = itf;
                    bulkIn = in;
                    f = request;
                } else {
                    connection.releaseInterface(itf);
                }
            }
        }
        if (dataInterface != null) {
            l = new k_2();
            open = true;
            Thread reader = new Thread(this::readLoop, "d2xx reader");
            reader.setDaemon(true);
            reader.start();
        }
    }

    private static UsbEndpoint endpoint(UsbInterface itf, int direction) {
        for (int i = 0; i < itf.getEndpointCount(); i++) {
            UsbEndpoint ep = itf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
                return ep;
            }
        }
        return null;
    }

    private void readLoop() {
        byte[] packet = new byte[bulkIn.getMaxPacketSize()];
        while (open) {
            int n = g.bulkTransfer(bulkIn, packet, packet.length, READ_TIMEOUT_MS);
            if (n > 2) {
                l.add(packet, 2, n - 2);
            }
        }
    }

    /** True while the device is open. */
    public boolean d() {
        return open;
    }

    /** Closes the device: stops the reader, releases the interface and the connection. */
    public void a() {
        if (!open) {
            return;
        }
        open = false;
        f.close();
        g.releaseInterface(dataInterface);
        g.close();
    }

    /** Baud rate setup. The board's line settings were lost with the library; the chip's defaults apply. */
    public void j() {
    }

    /** Data format setup; as for j(), the chip's defaults apply. */
    public void h() {
    }

    /** Purge: bit 1 empties the receive queue; writes complete synchronously, so bit 2 has nothing to drop. */
    public void e(byte mask) {
        if ((mask & 1) != 0 && l != null) {
            l.clear();
        }
    }

    /** Takes up to len queued bytes, waiting up to timeoutMs for len to be there; returns the count. */
    public int g(byte[] buf, int len, long timeoutMs) {
        if (l == null) {
            return -1;
        }
        return l.take(buf, len, timeoutMs);
    }
}
