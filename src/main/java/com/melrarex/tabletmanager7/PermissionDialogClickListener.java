/*
 * Handles a button on a MainActivity dialog according to its action code. Code 0 starts the choice
 * of an export folder. Any other code cancels manual export by clearing export_files_manually.
 */
package com.melrarex.tabletmanager7;

import android.content.DialogInterface;
import android.content.Intent;

public final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public PermissionDialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(this.action) {
            // Opens the system folder picker through exportFolderLauncher.
            case 0:
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                activity.exportFolderLauncher.launch(intent);
                break;
            default:
                // With the flag cleared, the service loop can drop permit_gui again once nothing
                // else needs the GUI.
                activity.prefsEditor.putBoolean("export_files_manually", false);
                activity.prefsEditor.apply();
                break;
        }
    }
}
