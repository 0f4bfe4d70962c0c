/*
 * Routes messages on the given looper to one of two behaviours fixed at construction. Kind 1 casts
 * owner to a Context and toasts non-empty String payloads. Any other kind casts owner to
 * MainActivity and switches on arg1 to log, to toast a list of missing requirements, or to enable
 * or disable the activity's actionButton. lastMissing holds the last list seen, so repeats of the
 * same list stay silent.
 */
package ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.melrarex.tabletmanager7.MainActivity;

import java.util.Arrays;

/**
 * Kind 1 (the service) shows a String message as a toast; an empty one shows nothing. Kind 2
 * (the main screen) receives the state messages: arg1 is CommandTable.codeOf of the state, or a
 * raw 6 with a Boolean that sets the import button.
 */
public final class StateHandler extends Handler {
    private final Object owner;
    private final int kind;
    /**
     * Starts null, so the first non-null list always counts as a change; an empty list is
     * remembered but shows no toast.
     */
    private String[] lastMissing;

    public StateHandler(Object owner, Looper looper, int kind) {
        super(looper);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void handleMessage(Message msg) {
        if (kind == 1) {
            if (msg.obj instanceof String && !((String) msg.obj).isEmpty()) {
                Toast.makeText((Context) owner, (String) msg.obj, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Every kind other than 1 reaches this cast, so owner must be a MainActivity or it throws
        // ClassCastException.
        MainActivity activity = (MainActivity) owner;
        Button button = activity.actionButton;
        switch (msg.arg1) {
            case 1:
                // every requirement is met
                Log.d("StateHandler", "startup requirements met");
                break;
            case 3:
                // the missing requirements; shown again only when the list changes
                String[] missing = (String[]) msg.obj;
                // For example, receiving {A, B} twice toasts once; a following {} replaces
                // lastMissing silently, so a later {A, B} toasts again.
                if (!Arrays.equals(missing, lastMissing)) {
                    lastMissing = missing;
                    if (missing.length > 0) {
                        Toast.makeText(activity, "Missing: " + String.join(", ", missing),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 4:
                // Download config present
                if (button != null) {
                    button.setEnabled(true);
                }
                break;
            case 5:
                // no Download config
                if (button != null) {
                    button.setEnabled(false);
                }
                break;
            case 6:
                // A payload that is not a Boolean leaves the button unchanged.
                if (button != null && msg.obj instanceof Boolean) {
                    button.setEnabled((Boolean) msg.obj);
                }
                break;
            default:
                break;
        }
    }
}
