// Stand-in for the controller board, a USB device (not a library): a plain test-host stand-in
// written from what DeviceController sends and reads. It builds the UsbDevice the app looks for,
// adds it to Robolectric's UsbManager and, on one long-lived thread, reads the commands the app
// writes to the open connection and answers the ones that take a reply. The answers are computed
// from the state below; write-only commands get no reply bytes and only change the recorded state.
//
// Use:  ControllerBoard board = ControllerBoard.cdc();   // vendor 2723, or ControllerBoard.ftdi()
//       board.attach(context);                           // before the service starts (or send
//                                                        // ACTION_USB_DEVICE_ATTACHED with board.device)
//       board.start(service);                            // the LtmService whose connection it serves
//       board.iinMa = 450; board.voutMv = 5100;          // readings answered to !3f / !2f
//       board.awaitCommand("!1P", 30000); board.commands; board.charging; ...; board.stop();
// The ftdi() board needs FtdiUsbShadows registered on the test (see there); it follows the
// connections the d2xx stand-in opens, so start(null) is enough for it.
package board;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.melrarex.tabletmanager7.LtmService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ControllerBoard {
    public static final String SERIAL = "LTMB000001";
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    public final UsbDevice device;
    public final boolean ftdi;

    // State the answers are computed from; tests may set it.
    /** Answer to the 0x7F poll: 0x06 (also 0x07, 0x08, 0x09, '$') means alive. */
    public volatile int stateByte = 0x06;
    /** Input current in mA (!3f) and output voltage in mV (!2f). */
    public volatile int iinMa = 450;
    public volatile int voutMv = 5100;
    /** Versions of parts 0..2 (!0v!1v!2v); part 0 is the firmware, 701 = v7.01. */
    public final int[] versions = {701, 100, 100};

    // Recorded state.
    /** Every command received, in order: "0x7F" for the poll, otherwise the token, e.g. "!1P". */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /** Last P command ("!1P" ... "!6P"); charging: true after !1P/!5P, false after !2P/!3P/!4P/!6P. */
    public volatile String lastPowerCommand;
    public volatile Boolean charging;
    /** true after !1E, false after !2E. */
    public volatile Boolean ethernetOn;
    /** !1R and !100R counts. */
    public final AtomicInteger networkResets = new AtomicInteger();
    public final AtomicInteger hardwareResets = new AtomicInteger();
    /** !k,vC settings: 1 watchdog timeout, 2 watchdog action, 3 keep-alive timeout, 6 ERC. */
    public final Map<Integer, Integer> settings = new ConcurrentHashMap<>();

    private volatile boolean running;
    private Thread thread;
    private LtmService service;

    /** The vendor-2723 board (CDC-ACM: class 2 control and class 10 data interface). */
    public static ControllerBoard cdc() {
        return new ControllerBoard(2723, 24577, SERIAL);
    }

    /** The vendor-1027 board (one vendor-specific interface, reached through d2xx). */
    public static ControllerBoard ftdi() {
        return new ControllerBoard(1027, 1004, SERIAL);
    }

    public ControllerBoard(int vendorId, int productId, String serial) {
        ftdi = vendorId == 1027;
        UsbInterface[] interfaces;
        if (ftdi) {
            interfaces = new UsbInterface[] {dataInterface(0, 0xFF)};
        } else {
            interfaces = new UsbInterface[] {
                    new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1),
                    dataInterface(1, UsbConstants.USB_CLASS_CDC_DATA)};
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        IUsbSerialReader serialReader = new IUsbSerialReader() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        device = new UsbDevice.Builder(DEVICE_NAME, vendorId, productId, ftdi ? 0 : UsbConstants.USB_CLASS_COMM, 0, 0,
                null, null, "1.00", new UsbConfiguration[] {configuration}, serial,
                false, false, false, false, false).build(serialReader);
    }

    private static UsbInterface dataInterface(int id, int interfaceClass) {
        UsbInterface itf = new UsbInterface(id, 0, null, interfaceClass, 0, 0);
        itf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        return itf;
    }

    /** Adds the device, with permission, to the context's UsbManager. */
    public void attach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    public void detach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    }

    /** Starts the board's thread; it serves service's connection once service.serialOpened is true. */
    public synchronized void start(LtmService service) {
        this.service = service;
        running = true;
        thread = new Thread(this::run, "controller board");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() throws InterruptedException {
        running = false;
        if (thread != null) {
            thread.join(1000);
            thread = null;
        }
    }

    /** Waits until command has been received; true if it was. */
    public boolean awaitCommand(String command, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!commands.contains(command)) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    private UsbDeviceConnection currentConnection() {
        if (ftdi) {
            return FtdiUsbShadows.lastOutConnection();
        }
        return service != null && service.serialOpened ? service.usbConnection : null;
    }

    private void run() {
        UsbDeviceConnection connection = null;
        InputStream in = null;
        StringBuilder token = null;
        while (running) {
            try {
                UsbDeviceConnection now = currentConnection();
                if (now != connection || in == null) {
                    // First use, or the app opened the device again: new pipes.
                    connection = now;
                    in = now == null ? null : shadowOf(now).getOutgoingDataStream();
                    token = null;
                }
                if (in == null || in.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                int b = in.read();
                if (token == null) {
                    if (b == 0x7F) {
                        commands.add("0x7F");
                        reply(connection, String.valueOf((char) stateByte));
                    } else if (b == '!') {
                        token = new StringBuilder("!");
                    }
                } else {
                    token.append((char) b);
                    if (Character.isLetter(b)) {
                        String command = token.toString();
                        token = null;
                        commands.add(command);
                        reply(connection, answer(command));
                    }
                }
            } catch (IOException e) {
                in = null;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The reply to one command, or null for the write-only ones (whose effect is recorded). */
    private String answer(String command) {
        char letter = command.charAt(command.length() - 1);
        String[] args = command.substring(1, command.length() - 1).split(",");
        int n;
        int value;
        try {
            n = Integer.parseInt(args[0]);
            value = args.length == 2 ? Integer.parseInt(args[1]) : 0;
        } catch (NumberFormatException e) {
            return null;
        }
        switch (letter) {
            case 'v':
                return n < versions.length ? String.format("@%d,0,%03dV\r\n", n + 1, versions[n]) : null;
            case 'c':
                return "@" + n + "," + (n == 5 && Boolean.TRUE.equals(charging) ? 1 : 0) + "C\r\n";
            case 'f':
                return n == 3 ? "@" + iinMa + "F\r\n" : n == 2 ? "@" + voutMv + "F\r\n" : null;
            case 'P':
                lastPowerCommand = command;
                charging = n == 1 || n == 5;
                return null;
            case 'E':
                ethernetOn = n == 1;
                return null;
            case 'R':
                if (n == 1) {
                    networkResets.incrementAndGet();
                } else if (n == 100) {
                    hardwareResets.incrementAndGet();
                }
                return null;
            case 'C':
                if (args.length == 2) {
                    settings.put(n, value);
                }
                return null;
            default:
                return null;
        }
    }

    private void reply(UsbDeviceConnection connection, String text) {
        if (text == null) {
            return;
        }
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        try {
            if (!ftdi) {
                shadowOf(connection).writeIncomingData(data);
                return;
            }
            // Each USB packet of the FTDI chip starts with its two status bytes (modem, line).
            for (int off = 0; off < data.length; off += 62) {
                int n = Math.min(62, data.length - off);
                byte[] packet = new byte[n + 2];
                packet[0] = 0x01;
                packet[1] = 0x60;
                System.arraycopy(data, off, packet, 2, n);
                shadowOf(connection).writeIncomingData(packet);
            }
        } catch (IllegalStateException e) {
            // The app closed the port in between: nothing listens for the reply.
        }
    }
}
