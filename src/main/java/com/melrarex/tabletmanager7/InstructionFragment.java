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
    public int styleFlags;
    public boolean hasNegative;

    public InstructionFragment() {
        super();
        this.hasNegative = false;
        this.styleFlags = 0;
        this.positiveText = "Okay";
        this.negativeText = "Cancel";
        this.message = "";
        this.title = "";
        ClickListener answerWrap = new ClickListener(1, this);
        this.positiveListener = answerWrap;
        this.negativeListener = answerWrap;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        this.callback = (ResultCallback) this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.requireContext());
        builder.setMessage(this.message);
        builder.setTitle(this.title);
        builder.setPositiveButton(this.positiveText, this.positiveListener);
        if (this.hasNegative) {
            builder.setNegativeButton(this.negativeText, this.negativeListener);
        }

        String dismissAction = "null";
        String line = "dismiss action " + dismissAction;
        Log.e("IF", line);
        AlertDialog dialog = builder.create();
        dialog.show();
        View ok = dialog.getButton(-1);
        View cancel = dialog.getButton(-2);
        if (this.hasNegative) {
            // Both buttons share the row with equal weight.
            float LAYOUT_WEIGHT = 50.0f;
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2, LAYOUT_WEIGHT);
            params.setMargins(0, 0, 0, 0);
            ok.setLayoutParams(params);
            cancel.setLayoutParams(params);
            ok.invalidate();
            cancel.invalidate();
        }
        else {
            LinearLayout.LayoutParams par = (LinearLayout.LayoutParams)ok.getLayoutParams();
            par.width = -1;
            ok.setLayoutParams(par);
            ok.invalidate();
        }
        return dialog;
    }
}
