/*
 * Handles button clicks for several dialogs with one class. The actId given at construction picks
 * the behavior, and actTarget is cast to the type that id expects. A mismatched target throws
 * ClassCastException. Id 0 closes a help fragment. Id 1 closes an instruction fragment, and on the
 * positive button it first reports the fragment's requestCode. Id 2 opens the system
 * write-settings screen for this package. Any other id clears a SettingsActivity's configLocation
 * and closes the dialog.
 */
package com.melrarex.tabletmanager7;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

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
                InstructionFragment instructions = ((InstructionFragment) actTarget);
                // Every button dismisses. Only the positive button delivers requestCode, and it
                // does so before the dismissal.
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE -> {
                        instructions.callback.onResult(instructions.requestCode);
                        instructions.dismiss();
                    }
                    case DialogInterface.BUTTON_NEGATIVE -> // DISMISS ONLY / CANCEL
                            instructions.dismiss();
                    default -> instructions.dismiss();
                }
                break;

            case 2:
                // ask for the permission to write system settings
                BackgroundTask task = ((BackgroundTask) actTarget);
                // The activity comes from the task's owner, which must be a MainActivity for this
                // cast to succeed.
                MainActivity activity = (MainActivity) task.owner;
                try {
                    final String packageName = activity.getPackageName();
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The "package:" URI points the write-settings screen at this app's own entry.
                    intent.setData(Uri.parse("package:" + packageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (SecurityException ex) {
                    // Only a SecurityException is caught here; it is logged and the click ends
                    // with no screen opened.
                    MainActivity.logMessage("GUI loop EXCEPTION " + ex.getMessage());
                }
                break;

            default:
                ((SettingsActivity) actTarget).configLocation = 0;
                dialog.dismiss();
                break;
        }
    }
}
