// Stand-in for the device manager of the FTDI D2xx library, which no package registry serves.
// A small working replacement written only from its callers (DeviceController): it lists the
// attached USB devices whose vendor/product pair is in supportedIds and opens one of them.
package d2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class D2xxManager {
    /** The manager instance the caller creates once. */
    public static D2xxManager instance;
    /** A flag the caller clears; nothing here reads it. */
    public static boolean c;
    /** Supported vendor/product pairs: the FTDI single and multi-port chips; callers add more. */
    public static final Set<VidPid> supportedIds = new HashSet<>(Arrays.asList(
            new VidPid(1027, 0x6001), new VidPid(1027, 0x6010), new VidPid(1027, 0x6011),
            new VidPid(1027, 0x6014), new VidPid(1027, 0x6015)));
    private static Context appContext;
    private static UsbManager usbManager;

    private final Context context;

    public D2xxManager(Context context) {
        this.context = context;
    }

    /** Stores the context and its UsbManager for the later look-ups. */
    public static void setContext(Context context) {
        appContext = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private static UsbManager usbManager(Context context) {
        if (usbManager == null) {
            setContext(context != null ? context : appContext);
        }
        return usbManager;
    }

    private static List<UsbDevice> supportedDevices(Context context) {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager(context).getDeviceList().values()) {
            if (supportedIds.contains(new VidPid(device.getVendorId(), device.getProductId()))) {
                devices.add(device);
            }
        }
        return devices;
    }

    /** Number of attached supported devices. */
    public int deviceCount(Context context) {
        return supportedDevices(context).size();
    }

    /** Opens the supported device with the given USB serial number; null if there is none. */
    public FtDevice openBySerialNumber(Context context, String serial) {
        for (UsbDevice device : supportedDevices(context)) {
            if (serial != null && serial.equals(device.getSerialNumber())) {
                return open(context, device);
            }
        }
        return null;
    }

    /** Opens the first supported device; null if there is none. */
    public FtDevice openFirst(Context context) {
        List<UsbDevice> devices = supportedDevices(context);
        return devices.isEmpty() ? null : open(context, devices.get(0));
    }

    private static FtDevice open(Context context, UsbDevice device) {
        UsbDeviceConnection connection = usbManager(context).openDevice(device);
        return connection == null ? null : new FtDevice(device, connection);
    }
}
