// Stand-in for the base class of a USB serial driver library that no package registry serves.
// A small working replacement written only from its callers (LtmService, DeviceController,
// BackgroundTask): it opens the data interface of a USB serial device through UsbDeviceConnection,
// writes with bulk transfers and reads through a reader thread.
// The reader queues one-byte UsbRequests; that is the form the test host's USB shadow can serve
// (it completes a request only when all the bytes it asks for have arrived).
package serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public abstract class Session {
    /** True between a successful open() and close(). */
    public boolean active;

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint bulkOut;
    private UsbRequest request;
    private Thread reader;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public Session(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** The interface that carries the data: the first one with a bulk IN and a bulk OUT endpoint. */
    protected UsbInterface dataInterface() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface itf = device.getInterface(i);
            if (endpoint(itf, UsbConstants.USB_DIR_IN) != null && endpoint(itf, UsbConstants.USB_DIR_OUT) != null) {
                return itf;
            }
        }
        return null;
    }

    static UsbEndpoint endpoint(UsbInterface itf, int direction) {
        for (int i = 0; i < itf.getEndpointCount(); i++) {
            UsbEndpoint ep = itf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
                return ep;
            }
        }
        return null;
    }

    /** Opens the port: claims the data interface and starts the reader. */
    public boolean open() {
        UsbInterface itf = dataInterface();
        if (itf == null) {
            return false;
        }
        UsbEndpoint in = endpoint(itf, UsbConstants.USB_DIR_IN);
        UsbEndpoint out = endpoint(itf, UsbConstants.USB_DIR_OUT);
        if (in == null || out == null || !connection.claimInterface(itf, true)) {
            return false;
        }
        UsbRequest req = new UsbRequest();
        if (!req.initialize(connection, in)) {
            connection.releaseInterface(itf);
            return false;
        }
        dataInterface = itf;
        bulkOut = out;
        request = req;
        active = true;
        reader = new Thread(this::readLoop, "serial reader");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private void readLoop() {
        UsbRequest req = request;
        while (active) {
            ByteBuffer b = ByteBuffer.allocate(1);
            if (!req.queue(b, 1) || connection.requestWait() == null) {
                break;
            }
            synchronized (received) {
                received.write(b.get(0));
                received.notifyAll();
            }
        }
    }

    /** Line coding (baud rate, stop bits, parity, data bits); called once after open(). The base has none. */
    public void setLineCoding() {
    }

    /** Control lines (DTR, RTS); called once after open(). The base has none. */
    public void setControlLineState() {
    }

    /** Two more line setup steps called once after open(); their settings were lost with the library. */
    public void c() {
    }

    public void d() {
    }

    /**
     * Waits up to timeoutMs for the first byte, then until about 20 ms pass with no new byte, and
     * copies up to buf.length bytes. Returns the count (0 if none), or -1 when the port is not open.
     */
    public int read(int timeoutMs, byte[] buf) {
        if (!active) {
            return -1;
        }
        synchronized (received) {
            try {
                long deadline = System.currentTimeMillis() + timeoutMs;
                while (received.size() == 0) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return 0;
                    }
                    received.wait(left);
                }
                int size;
                do {
                    size = received.size();
                    received.wait(20);
                } while (received.size() != size && received.size() < buf.length);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] all = received.toByteArray();
            int n = Math.min(all.length, buf.length);
            System.arraycopy(all, 0, buf, 0, n);
            received.reset();
            received.write(all, n, all.length - n);
            return n;
        }
    }

    /** Bulk OUT transfer of the whole buffer; returns the transferred length or -1. */
    public int write(int timeoutMs, byte[] buf) {
        if (bulkOut == null) {
            return -1;
        }
        return connection.bulkTransfer(bulkOut, buf, buf.length, timeoutMs);
    }

    /** Stops the reader and releases the data interface. */
    public void close() {
        active = false;
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
        if (request != null) {
            request.close();
            request = null;
        }
        if (dataInterface != null) {
            connection.releaseInterface(dataInterface);
            dataInterface = null;
        }
        bulkOut = null;
    }
}
