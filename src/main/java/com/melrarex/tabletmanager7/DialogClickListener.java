package com.melrarex.tabletmanager7;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Modes 0, 1 and 2 do the same thing and need the owner to be a SettingsPickerHandler whose target
 * is a SettingsActivity. Any other mode needs a PickerResultCallback, whose activity shows the import again. A mismatched owner throws
 * ClassCastException.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final InstructionFragment fragment;
    public final androidx.activity.result.ActivityResultCallback owner;
    public DialogClickListener(androidx.activity.result.ActivityResultCallback owner, InstructionFragment fragment, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                ((SettingsActivity) ((SettingsPickerHandler) this.owner).target).showRecoveryDialog();
                Log.d("ltm-app", "setIni");
                this.fragment.dismiss();
                return;
            }
            case 1: {
                ((SettingsActivity) ((SettingsPickerHandler) this.owner).target).showRecoveryDialog();
                Log.d("ltm-app", "setIni");
                this.fragment.dismiss();
                return;
            }
            case 2: {
                ((SettingsActivity) ((SettingsPickerHandler) this.owner).target).showRecoveryDialog();
                Log.d("ltm-app", "setIni");
                this.fragment.dismiss();
                return;
            }
            // Every mode other than 0 to 2, including negative ones, lands here.
            default: {
                ((PickerResultCallback) this.owner).activity.showInstructionDialog();
                Log.d("ltm-app", "setIni");
                this.fragment.dismiss();
                return;
            }
        }
    }
}
