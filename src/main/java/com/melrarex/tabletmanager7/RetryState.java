package com.melrarex.tabletmanager7;

import android.os.SystemClock;

import java.io.Serializable;

/**
 * Retry schedule, ping and check throttles and session timing. All times are whole seconds from
 * nowSeconds(), never wall-clock time.
 */
public final class RetryState implements Serializable {

    public int lastStatus;
    public int errorCount;
    public int retryLimit;
    public long lastAlert;
    public long baseTime;
    public long count;
    public boolean active;
    public long lastEventTime;

    public long sessionStart;
    public long startedAt;
    public int networkRetryCount;
    public int networkResetCount;
    public long lastCheck;
    public long lastPing;

    public int step;
    public long nextTime;

    public final EdgeDetector primaryDetector = new EdgeDetector();
    public final EdgeDetector secondaryDetector = new EdgeDetector();
    public final EdgeDetector tertiaryDetector = new EdgeDetector();
    public final DebounceState debounce = new DebounceState();
    public final SustainTimer clock = new SustainTimer();

    public RetryState() {
        clock.startedAt = 0L;
        clock.lastKey = 0L;
        // init default values
        initialize();
        baseTime = 0L;

        // reset the retry schedule
        tryAttempt(0, true);

        // record "now" as the session start for elapsed-time reporting
        sessionStart = nowSeconds();
        // reset the lastCheck to NOW without checking the result
        markChecked();
    }

    /**
     * Seconds since boot, truncated. This keeps counting through deep sleep and ignores clock
     * changes.
     */
    public static long nowSeconds() {
        return SystemClock.elapsedRealtime() / 1000L;
    }

    /**
     * Copies only timestamps, counters and the schedule. Detectors, debounce, clock, retryLimit
     * and active keep this instance's values.
     */
    public void copyFrom(RetryState other) {
        lastEventTime = other.lastEventTime;
        lastStatus = other.lastStatus;
        errorCount = other.errorCount;
        lastAlert = other.lastAlert;
        baseTime = other.baseTime;
        count = other.count;
        lastCheck = other.lastCheck;
        lastPing = other.lastPing;
        step = other.step;
        nextTime = other.nextTime;
        sessionStart = other.sessionStart;
        startedAt = other.startedAt;
    }

    /**
     * Returns true only when a due attempt advances the schedule. A reset call, or the first call,
     * only arms it and returns false. With mode below 2 the delays after each due attempt are 58,
     * 118, 178, 298, then 478 s for good. With mode 2 or more they are 58, then 118 for good.
     */
    public boolean tryAttempt(int mode, boolean reset) {
        final long now = nowSeconds();

        // reset contract
        if (reset) {
            step = 0;
            nextTime = 0L;
            return false;
        }

        // first call: schedule the next attempt 58 seconds from now
        if (step <= 0) {
            step = 1;
            nextTime = now + 58;
            return false;
        }

        // not ready? no-op
        if (now < nextTime) {
            return false;
        }

        // advance to next step
        step++;

        // compute next delay; it grows with each step up to the last one
        long add;
        if (mode >= 2) {
            switch (step) {
                case 1, 2:
                    add = 58;
                    break;
                default:
                    // Pinning step stops it growing on every later attempt.
                    step = 3;
                    add = 58 + 60;
                    break;
            }
        } else {
            switch (step) {
                case 1, 2:
                    add = 58;
                    break;
                case 3:
                    add = 58 + 60;
                    break;
                case 4:
                    add = 118 + 60;
                    break;
                case 5:
                    add = 178 + 120;
                    break;
                default:
                    step = 6;
                    add = 298 + 180;
                    break;
            }
        }
        // Counted from this call, not from the missed nextTime, so a late caller gets one attempt,
        // not a burst.
        nextTime = now + add;
        return true;
    }

    public long getCount() {
        return count;
    }

    /**
     * Unlike initialize(), this keeps lastStatus, errorCount, count, lastEventTime and
     * sessionStart.
     */
    public void reset() {
        // reset detectors, timers and the retry schedule
        primaryDetector.reset();
        secondaryDetector.reset();
        debounce.shortCount = 0L;
        debounce.longCount = 0L;
        debounce.armed = false;
        tertiaryDetector.reset();
        clock.startedAt = 0L;
        clock.lastKey = 0L;
        baseTime = 0L;
        lastCheck = 0L;
        step = 0;
        nextTime = 0L;
        retryLimit = 10;
        active = false;
        startedAt = nowSeconds();
        markChecked();
        tryAttempt(0, true);
    }

    /**
     * Rounds up: 61 s gives 2 and 60 s gives 1. A startedAt of 0 reads as no session.
     */
    public long elapsedMinutes() {
        if (startedAt > 0L) {
            return ((nowSeconds() - startedAt + 59L) / 60L);
        } else {
            return 0L;
        }
    }

    public void initialize() {
        lastEventTime = 0L;
        primaryDetector.reset();
        debounce.shortCount = 0L;
        debounce.longCount = 0L;
        debounce.armed = false;
        secondaryDetector.reset();
        tertiaryDetector.reset();
        clock.startedAt = 0L;
        clock.lastKey = 0L;
        lastStatus = -1;
        errorCount = 0;
        retryLimit = 10;
        active = false;
        baseTime = 0L;
        count = 0L;
        // store "now" as the session start for elapsed-time reporting
        sessionStart = nowSeconds();
        startedAt = nowSeconds();
        // reset the lastCheck to NOW without checking the result
        markChecked();
        tryAttempt(0, true);
    }

    /**
     * True at most once per interval, with 10 s of slack. Example: with 5 minutes and lastPing
     * 1000, this is false up to now 1290 and true from 1291. A non-positive interval clears
     * lastPing and returns false.
     */
    public boolean throttlePing(int thresholdMinutes) {
        if (thresholdMinutes > 0) {
            long nowSec = nowSeconds();

            if ((lastPing + thresholdMinutes * 60) >= (10L + nowSec)) {
                // the last ping is not stale, do not ping again now
                return false;
            } else {
                // the last ping is stale - remember this one
                lastPing = nowSec;
                return true;
            }
        }
        // no interval - clear the last ping
        lastPing = 0L;
        return false;
    }

    public boolean shouldCheck(int minutes) {
        if (minutes > 0) {
            long nowSec = nowSeconds();
            // Due from lastCheck + minutes*60 - 10, boundary included: 1 minute after lastCheck
            // 100 is due at 150. Non-positive minutes never check and leave lastCheck alone.
            if ((lastCheck + (minutes * 60)) <= (10L + nowSec)) {
                lastCheck = nowSec;
                return true;
            }
        }
        return false;
    }

    public void resetTimers() {
        lastCheck = nowSeconds();
    }

    public void markChecked() {
        // reset the lastCheck to NOW
        lastCheck = nowSeconds();
    }
}
