/*
 * Timer task that logs and then finishes the settings activity when the timer fires.
 */
package com.melrarex.tabletmanager7;

import android.util.Log;

import java.util.TimerTask;

public final class IdleTimerTask extends TimerTask {
    public final SettingsActivity activity;

    public IdleTimerTask(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Log.d("ltm-app", "returning to ltm app");
        // Runs on the Timer's own thread, not the UI thread.
        this.activity.finish();
    }
}
