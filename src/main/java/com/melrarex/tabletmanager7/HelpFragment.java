/*
 * Builds an alert dialog whose message is a string resource picked from the fragment's arguments.
 * Missing arguments, a missing source or an unknown source all fall back to the general help, and
 * the Okay button is wired to ClickListener with code 0.
 */
package com.melrarex.tabletmanager7;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * The help of one settings screen, chosen by the "source" argument.
 */
public class HelpFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are absent when the fragment is shown without setArguments, so null is handled
        // before reading.
        Bundle args = getArguments();
        String source = args != null ? args.getString("source") : null;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.help_title)
                .setMessage(helpText(source))
                .setPositiveButton("Okay", new ClickListener(0, this))
                .create();
    }

    /**
     * The match is case-sensitive. For example, "ethernet" gives help_ethernet, but "Ethernet"
     * falls through to help_general.
     */
    private static int helpText(String source) {
        // Needed because a switch on a null String throws NullPointerException.
        if (source == null) {
            return R.string.help_general;
        }
        switch (source) {
            case "battery_mod":
                return R.string.help_battery_mod;
            case "ethernet":
                return R.string.help_ethernet;
            case "brightness":
                return R.string.help_brightness;
            case "hardware_reset":
                return R.string.help_hardware_reset;
            case "usb_timeouts":
                return R.string.help_usb_timeouts;
            case "debug":
                return R.string.help_debug;
            case "defaults":
                return R.string.help_defaults;
            case "about":
                return R.string.help_about;
            default:
                return R.string.help_general;
        }
    }
}
