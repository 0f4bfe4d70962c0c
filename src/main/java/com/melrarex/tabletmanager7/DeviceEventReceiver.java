package com.melrarex.tabletmanager7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

/**
 * What onReceive does depends on kind. Kind 0 tracks USB permission events for MainActivity, kind
 * 2 forwards to a files.BroadcastHandler, and any other kind except 1 handles USB attach and
 * detach for a z0.d_2 manager. target must match the kind, or the cast throws.
 */
public final class DeviceEventReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public DeviceEventReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                String pkg = mainActivity.getPackageName();
                // The extra key is the package name plus ".TYPE". A missing extra reads as 0.
                int typeExtra = intent.getIntExtra(pkg + ".TYPE", 0);
                int eventType = 0;
                for (int candidate : codes.EventTypes.all(9)) {
                    if (codes.EventTypes.value(candidate) == typeExtra) {
                        eventType = candidate;
                        break;
                    }
                }
                // If no candidate matched, eventType stays 0 and the broadcast is ignored. Value 5
                // sets the flag, 6 clears it, and anything else leaves it unchanged.
                if (eventType != 0) {
                    switch (codes.EventTypes.value(eventType)) {
                        case 5:
                            mainActivity.usbPermissionsGranted = true;
                            return;
                        case 6:
                            mainActivity.usbPermissionsGranted = false;
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            case 1:
                ((androidx.fragment.app.f_2) this.target).h();
                return;
            case 2:
                if (intent != null) {
                    ((files.BroadcastHandler) this.target).onBroadcast(intent);
                }
                return;
            default: {
                String action = intent.getAction();
                if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                    z0.d_2 manager = (z0.d_2) this.target;
                    // manager.b(device) is called until it returns null, and each entry returned
                    // is removed from manager.a while holding that list's lock.
                    for (z0.e_2 attached = manager.b(device); attached != null; attached = manager.b(device)) {
                        attached.a();
                        synchronized (manager.a) {
                            manager.a.remove(attached);
                        }
                    }
                    return;
                }
                if (!"android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                    return;
                }
                UsbDevice device2 = (UsbDevice) intent.getParcelableExtra("device");
                z0.d_2 manager = (z0.d_2) this.target;
                if (z0.d_2.c(device2)) {
                    int interfaceCount = device2.getInterfaceCount();
                    // Permission is checked again after the request because requestPermission
                    // answers asynchronously. An interface is added only once permission is
                    // already held.
                    for (int i = 0; i < interfaceCount; i++) {
                        if (!z0.d_2.h.hasPermission(device2)) {
                            z0.d_2.h.requestPermission(device2, z0.d_2.e);
                        }
                        if (z0.d_2.h.hasPermission(device2)) {
                            synchronized (manager.a) {
                                z0.e_2 opened = manager.b(device2);
                                if (opened == null) {
                                    opened = new z0.e_2(z0.d_2.d, z0.d_2.h, device2, device2.getInterface(i));
                                } else {
                                    Context context = z0.d_2.d;
                                    // waits for other users of the existing device before it is re-added
                                    synchronized (opened) {
                                        z0.e_2 locked = opened;
                                    }
                                    // An existing entry is removed and added again rather than
                                    // replaced, so no duplicate appears in manager.a.
                                    manager.a.remove(opened);
                                }
                                manager.a.add(opened);
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
