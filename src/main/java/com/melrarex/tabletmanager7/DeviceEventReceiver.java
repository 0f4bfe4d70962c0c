/*
 * A broadcast receiver that, for kind 0, reads an integer extra keyed by the target's package name
 * plus ".TYPE", finds the entry of command.CommandTable.values(9) whose code equals it, and sets
 * or clears MainActivity.usbPermissionsGranted for codes 5 and 6.
 */
package com.melrarex.tabletmanager7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * What onReceive does depends on kind. Kind 0, the only one, tracks USB permission events for
 * MainActivity; target must be that activity, or the cast throws.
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
                int typeExtra = intent.getIntExtra(pkg + ".TYPE", 0);
                int eventType = 0;
                // A missing extra reads as 0. eventType stays 0 when no candidate's code matches,
                // and a matching candidate whose own value is 0 is also treated as no match.
                for (int candidate : command.CommandTable.values(9)) {
                    if (command.CommandTable.codeOf(candidate) == typeExtra) {
                        eventType = candidate;
                        break;
                    }
                }
                if (eventType != 0) {
                    // codeOf(eventType) equals the extra here, so an extra of 5 sets the flag, 6
                    // clears it, and any other match leaves it unchanged.
                    switch (command.CommandTable.codeOf(eventType)) {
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
        }
    }
}
