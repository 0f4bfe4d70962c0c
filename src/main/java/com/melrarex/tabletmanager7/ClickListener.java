package com.melrarex.tabletmanager7;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * One listener for several dialogs. actId picks the branch, and actTarget must be of the matching
 * type or the cast throws.
 */
public final class ClickListener implements DialogInterface.OnClickListener {
    public final Object actTarget;
    public final int actId;

    public ClickListener(int id, Object target) {
        actId = id;
        actTarget = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        switch (actId) {
            case 0:
                // HELP DIALOG
                ((HelpFragment) actTarget).dismiss();
                break;

            case 1:
                // INSTRUCTION DIALOG
                InstructionFragment xifrag = ((InstructionFragment) actTarget);
                // Every button dismisses. Only the positive button delivers styleFlags, and it
                // does so before the dismissal.
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE -> {
                        xifrag.callback.onResult(xifrag.styleFlags);
                        xifrag.dismiss();
                    }
                    case DialogInterface.BUTTON_NEGATIVE -> // DISMISS ONLY / CANCEL
                            xifrag.dismiss();
                    default -> xifrag.dismiss();
                }
                break;

            case 2:
                // ask for the permission to write system settings
                BackgroundTask cfgtask = ((BackgroundTask) actTarget);
                MainActivity baseactvty = (MainActivity) cfgtask.owner;
                try {
                    final String pkgNmeString = baseactvty.getPackageName();
                    // Opens the system page where the user can grant write-settings to this
                    // package. A SecurityException is only logged.
                    final Intent wsintent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    wsintent.setData(Uri.parse("package:" + pkgNmeString));
                    wsintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    baseactvty.startActivity(wsintent);
                } catch (SecurityException sex) {
                    MainActivity.logMessage("GUI loop EXCEPTION " + sex.getMessage());
                }
                break;

            default:
                ((SettingsActivity) actTarget).configLocation = 0;
                dialog.dismiss();
                break;
        }
    }
}
