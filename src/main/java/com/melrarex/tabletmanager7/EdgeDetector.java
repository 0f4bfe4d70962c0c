package com.melrarex.tabletmanager7;

import java.io.Serializable;

/**
 * Detects a falling edge: current < threshold AND the two samples before it < threshold
 * after being in a HIGH sustained state. Once it fires, it resets its latch.
 * Requires at least 3 samples before it can trip.
 */
public final class EdgeDetector implements Serializable {
    public long current;
    public long previous;
    public long sampleCount; // counts how many samples have been processed
    public boolean tripped;  // whether we've seen a HIGH sustained event

    public void reset() {
        current = previous = 0L;
        tripped = false;
        sampleCount = 0L;
    }

    /**
     * Process a new reading. Returns:
     * 0 -> no event fired (either not 3 samples yet, or it hasn't gone HIGH -> LOW).
     * 1 -> falling-edge confirmation: the last three samples are below high - low after a sustained HIGH.
     * -1 -> invalid arguments.
     *
     * @param value raw value, must be > 0
     * @param high threshold for the HIGH state (trigger >=)
     * @param low margin below high for the LOW state (trigger < high - low)
     * @return int: -1 0 1
     */
    public int sample(long value, long high, long low) {
        // low <= high keeps lowThreshold non-negative. Any failed check returns -1 without touching
        // state.
        if ((value > 0L) && (high >= 0L) && (low >= 0L) && (low <= high)) {
            int result;
            long lowThreshold = high - low;

            sampleCount++;
            // The first two samples after reset or a fire only fill history. Example: high 100 and
            // low 20 give lowThreshold 80. Three samples at or above 100 latch tripped, then three
            // consecutive samples below 80 return 1.
            if (sampleCount >= 3L) {
                // Look for a sustained HIGH -> LOW pattern
                result = ((value < lowThreshold) && (current < lowThreshold) &&
                        (previous < lowThreshold) && tripped) ? 1 : 0;
                // trigger high
                if ((value >= high) && (current >= high) && (previous >= high)) {
                    tripped = true;
                }
            } else {
                result = 0; // not enough history yet, no trip
            }

            // shift history
            previous = current;
            current = value;

            // fired: clear the latch and restart the sample count
            if ((tripped) && (result == 1)) {
                tripped = false;
                sampleCount = 0L;
            }
            return result;
        }
        return -1;
    }
}
