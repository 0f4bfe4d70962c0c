/*
 * Tracks how long the same key has been reported without change, in whole seconds of uptime from
 * SystemClock.elapsedRealtime.
 */
package com.melrarex.tabletmanager7;

import android.os.SystemClock;

import java.io.Serializable;

public final class SustainTimer implements Serializable {
    public long lastKey;
    public long elapsed;
    public long startedAt;

    /**
     * Returns 1 once one key has lasted longer than minutes; a new key restarts timing, and
     * minutes 0 returns 0. Example: minutes 2 gives 120 s, so a key first seen at 10 s returns 1
     * from 131 s.
     */
    public final int checkElapsed(long key, long minutes) {
        if (minutes != 0L) {
            long limit = minutes * 60L;
            long now = SystemClock.elapsedRealtime();
            now /= 1000L;
            // A stored start later than current uptime restarts timing for this key.
            if (now < this.startedAt) {
                lastKey = key;
                startedAt = now;
                elapsed = 0L;
            }
            else {
                if (lastKey == key) {
                    elapsed = now - this.startedAt;
                } else {
                    lastKey = key;
                    startedAt = now;
                    elapsed = 0L;
                }
            }
            if (elapsed > limit) {
                return 1;
            }
        }
        return 0;
    }

    public final long getElapsed() {
        return this.elapsed;
    }
}
