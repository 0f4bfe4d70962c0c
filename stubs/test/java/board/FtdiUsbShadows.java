// Part of the test host for the controller board stand-in, not outside code: the small piece of
// USB host behaviour that Robolectric's own USB shadows lack for the vendor-1027 board, which the
// app reaches through the d2xx stand-in. Register both on the tests that use that board:
//   @Config(shadows = {FtdiUsbShadows.Request.class, FtdiUsbShadows.Connection.class})
// With them:
// - a UsbRequest initialized on a bulk OUT endpoint sends what is queued on it to the connection's
//   outgoing stream, completes once the device side has taken those bytes, and is what
//   requestWait() returns;
// - on such a connection every writeIncomingData(packet) is one USB packet, which a bulkTransfer
//   on the IN endpoint returns (up to its length), or -1 when none arrives within its timeout.
// Everything else (the vendor-2723 board's path) stays Robolectric's own behaviour.
package board;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class FtdiUsbShadows {
    private static final long DELIVERY_TIMEOUT_MS = 1000;
    private static volatile UsbDeviceConnection lastOutConnection;

    private FtdiUsbShadows() {
    }

    /** The connection on which a request was last initialized on a bulk OUT endpoint, or null. */
    public static UsbDeviceConnection lastOutConnection() {
        return lastOutConnection;
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        private UsbDeviceConnection connection;
        private UsbEndpoint endpoint;

        @Implementation
        @Override
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
            boolean ok = super.initialize(connection, endpoint);
            if (ok && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                ((Connection) Shadow.extract(connection)).packetMode = true;
                lastOutConnection = connection;
            }
            return ok;
        }

        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer, int length) {
            if (endpoint == null || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
                return super.queue(buffer, length);
            }
            byte[] data = new byte[length];
            buffer.get(data);
            if (connection.bulkTransfer(endpoint, data, length, 0) < 0) {
                return false;
            }
            InputStream pending = ((ShadowUsbDeviceConnection) Shadow.extract(connection)).getOutgoingDataStream();
            // Unlike Android's UsbRequest.queue, which returns at once and leaves completion to
            // requestWait(), this stub blocks the caller, polling every 2 ms until the device side
            // has drained the outgoing stream, and still returns true when the 1000 ms deadline
            // passes with bytes unread.
            long deadline = System.currentTimeMillis() + DELIVERY_TIMEOUT_MS;
            try {
                while (pending.available() > 0 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(2);
                }
            } catch (IOException | InterruptedException e) {
                return false;
            }
            return true;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private volatile boolean packetMode;
        private final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            byte[] packet;
            try {
                packet = timeout > 0 ? packets.poll(timeout, TimeUnit.MILLISECONDS) : packets.take();
            } catch (InterruptedException e) {
                return -1;
            }
            if (packet == null) {
                return -1;
            }
            int n = Math.min(packet.length, length);
            System.arraycopy(packet, 0, buffer, 0, n);
            return n;
        }

        @Override
        public void writeIncomingData(byte[] data) {
            if (packetMode) {
                packets.add(data.clone());
            } else {
                super.writeIncomingData(data);
            }
        }
    }
}
