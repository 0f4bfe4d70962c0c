// Stand-in for the device class of the FTDI D2xx library, which no package registry serves.
// A small working replacement written only from its callers (DeviceController): it claims the
// interface with the bulk endpoints, keeps a UsbRequest writeRequest initialized on bulk OUT for the caller's
// writes, and runs a reader that takes bulk IN packets, drops the two status bytes at the start of
// each packet and queues the rest in receiveQueue. The reader uses bulkTransfer, not requests, because the
// caller's requestWait() loop waits for the completion of its own write request.
package d2xx;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

public class FtDevice {
    private static final int READ_TIMEOUT_MS = 100;

    /** Request initialized on bulk OUT; the caller queues its writes on it. */
    public UsbRequest writeRequest;
    public UsbDeviceConnection connection;
    /** The receive queue. */
    public ReceiveQueue receiveQueue;

    private UsbInterface dataInterface;
    private UsbEndpoint bulkIn;
    private volatile boolean open;

    FtDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.connection = connection;
        for (int n = 0; n < device.getInterfaceCount() && dataInterface == null; n++) {
            UsbInterface itf = device.getInterface(n);
            UsbEndpoint in = endpoint(itf, UsbConstants.USB_DIR_IN);
            UsbEndpoint out = endpoint(itf, UsbConstants.USB_DIR_OUT);
            if (in != null && out != null && connection.claimInterface(itf, true)) {
                UsbRequest request = new UsbRequest();
                if (request.initialize(connection, out)) {
                    dataInterface = itf;
                    bulkIn = in;
                    writeRequest = request;
                } else {
                    connection.releaseInterface(itf);
                }
            }
        }
        if (dataInterface != null) {
            receiveQueue = new ReceiveQueue();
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
            int n = connection.bulkTransfer(bulkIn, packet, packet.length, READ_TIMEOUT_MS);
            if (n > 2) {
                receiveQueue.add(packet, 2, n - 2);
            }
        }
    }

    /** True while the device is open. */
    public boolean isOpen() {
        return open;
    }

    /** Closes the device: stops the reader, releases the interface and the connection. */
    public void close() {
        if (!open) {
            return;
        }
        open = false;
        writeRequest.close();
        connection.releaseInterface(dataInterface);
        connection.close();
    }

    /** Port setup steps called after opening. The board's line settings were lost with the library; the chip's defaults apply. */
    public void j() {
    }

    public void h() {
    }

    /** Purge: bit 1 empties the receive queue; writes complete synchronously, so bit 2 has nothing to drop. */
    public void purge(byte mask) {
        if ((mask & 1) != 0 && receiveQueue != null) {
            receiveQueue.clear();
        }
    }

    /** Takes up to len queued bytes, waiting up to timeoutMs for len to be there; returns the count. */
    public int read(byte[] buf, int len, long timeoutMs) {
        if (receiveQueue == null) {
            return -1;
        }
        return receiveQueue.take(buf, len, timeoutMs);
    }
}
