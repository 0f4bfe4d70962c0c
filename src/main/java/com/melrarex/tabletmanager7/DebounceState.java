package com.melrarex.tabletmanager7;

import java.io.Serializable;

/**
 * Once arm() is called, this fires after five samples below the margin. Three samples at or above
 * the ceiling disarm it first. Neither count needs consecutive samples.
 */
public final class DebounceState implements Serializable {
    public long shortCount;
    public long longCount;
    public boolean armed;

    public void arm() {
        armed = true;
    }

    /**
     * Debounces near the ceiling.
     * Requires sec > 0, th >= 0 and th <= day.
     *
     * @param sec current value
     * @param day ceiling
     * @param th margin below the ceiling
     * @return one of -1 (bad input), 0 (pending), 1 (fire)
     */
    public int evaluate(long sec, long day, long th) {
        if (sec > 0L && day >= 0L && th >= 0L && th <= day) {
            // Example: day 100 and th 10 give realth 90, and values from 90 to 99 change nothing.
            long realth = day - th;
            if (sec < realth && armed) {
                // below the margin while armed: count towards firing
                shortCount++;
                if (shortCount >= 5L) {
                    shortCount = 0L;
                    longCount = 0L;
                    armed = false;
                    return 1;
                }
            } else {
                // do not change the shortCount if sec >= realth
                if (sec >= day) {
                    // at or above the ceiling: count towards disarming
                    longCount++;
                    if (longCount >= 3L) {
                        shortCount = 0L;
                        longCount = 0L;
                        armed = false;
                    }
                }
            }
            return 0;
        }
        return -1;
    }
}
