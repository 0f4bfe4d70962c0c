/*
 * Shows a one- or two-button alert dialog whose texts, listeners and button count come from public
 * fields set before the fragment is shown. onCreateDialog builds the AlertDialog, shows it so its
 * buttons exist, then resizes the buttons: two buttons split the row equally, and a lone positive
 * button spans the full width.
 */
package com.melrarex.tabletmanager7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

public class InstructionFragment extends DialogFragment {
    public String message; public String title;
    public String positiveText; public final String negativeText;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public ResultCallback callback;
    public int requestCode;
    /**
     * False by default, so only the positive button is added unless a caller sets it to true.
     */
    public boolean hasNegative;

    public InstructionFragment() {
        super();
        this.hasNegative = false;
        this.requestCode = 0;
        this.positiveText = "Okay";
        this.negativeText = "Cancel";
        this.message = "";
        this.title = "";
        // One listener object serves both buttons.
        ClickListener buttonListener = new ClickListener(1, this);
        this.positiveListener = buttonListener;
        this.negativeListener = buttonListener;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity must implement ResultCallback, otherwise this cast throws.
        this.callback = (ResultCallback) this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.requireContext());
        builder.setMessage(this.message);
        builder.setTitle(this.title);
        builder.setPositiveButton(this.positiveText, this.positiveListener);
        if (this.hasNegative) {
            builder.setNegativeButton(this.negativeText, this.negativeListener);
        }

        String dismissAction = "null";
        Log.e("IF", "dismiss action " + dismissAction);
        AlertDialog dialog = builder.create();
        // An AlertDialog creates its buttons only once shown; calling getButton before show
        // returns null and the layout changes below would fail.
        dialog.show();
        View positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        View negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (this.hasNegative) {
            // Both buttons share the row with equal weight.
            float buttonWeight = 50.0f;
            // The weight applies to both buttons in the button bar, so with the same value each
            // takes half the row.
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, buttonWeight);
            params.setMargins(0, 0, 0, 0);
            positiveButton.setLayoutParams(params);
            negativeButton.setLayoutParams(params);
            positiveButton.invalidate();
            negativeButton.invalidate();
        }
        else {
            // The cast relies on the button bar being a LinearLayout, so its buttons carry
            // LinearLayout.LayoutParams.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            positiveButton.setLayoutParams(layoutParams);
            positiveButton.invalidate();
        }
        return dialog;
    }
}
