/*
 * Shows the privacy policy in an alert dialog whose title and message are HTML string resources
 * rendered as styled text, with one "Okay" button stretched across the dialog.
 */
package com.melrarex.tabletmanager7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class PrivacyPolicyFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Flag 0 selects legacy HTML parsing, and the null listener leaves the button only to
        // dismiss the dialog.
        builder.setMessage(Html.fromHtml(getString(R.string.privacy_policy), 0)).setTitle(Html.fromHtml(getString(R.string.title_privacy_policy), 0)).setPositiveButton("Okay", null);
        AlertDialog dialog = builder.create();
        // The dialog must be shown first because an AlertDialog builds its buttons during show, so
        // getButton returns null before that.
        dialog.show();
        // Stretch the positive button across the whole dialog width
        View positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The cast assumes the button's parent is a LinearLayout and throws ClassCastException
        // otherwise.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        positiveButton.setLayoutParams(layoutParams);
        TextView textView = dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
        return dialog;
    }
}
