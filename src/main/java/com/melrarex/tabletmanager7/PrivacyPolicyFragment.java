package com.melrarex.tabletmanager7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class PrivacyPolicyFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(Html.fromHtml(getString(R.string.privacy_policy), 0)).setTitle(Html.fromHtml(getString(R.string.title_privacy_policy), 0)).setPositiveButton("Okay", null);
        AlertDialog iRestrictionsDialog = builder.create();
        // Buttons exist only once the dialog is shown; getButton before this returns null, so the
        // width change below would fail.
        iRestrictionsDialog.show();
        // Stretch the positive button across the whole dialog width
        View positiveTextView = iRestrictionsDialog.getButton(-1);
        // The cast assumes the button sits in a LinearLayout, or this throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveTextView.getLayoutParams();
        layoutParams.width = -1;
        positiveTextView.setLayoutParams(layoutParams);
        TextView textView = (TextView) iRestrictionsDialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
        return iRestrictionsDialog;
    }
}
