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
     * Requires value > 0, margin >= 0 and margin <= ceiling.
     *
     * @param value current sample
     * @param ceiling limit
     * @param margin distance below the ceiling
     * @return one of -1 (bad input), 0 (pending), 1 (fire)
     */
    public int evaluate(long value, long ceiling, long margin) {
        if (value > 0L && ceiling >= 0L && margin >= 0L && margin <= ceiling) {
            // Example: ceiling 100 and margin 10 give threshold 90, and values from 90 to 99 change nothing.
            long threshold = ceiling - margin;
            if (value < threshold && armed) {
                // below the margin while armed: count towards firing
                shortCount++;
                if (shortCount >= 5L) {
                    shortCount = 0L;
                    longCount = 0L;
                    armed = false;
                    return 1;
                }
            } else {
                // do not change the shortCount if value >= threshold
                if (value >= ceiling) {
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
