/*
 * Runs BatteryProtector.runBatteryCycle pass by pass on sticky ACTION_BATTERY_CHANGED broadcasts
 * made here, with a plain DeviceController and no board attached. The tests check the phase kept
 * in RetryState, the LTM_LOG.txt rows, the low-level, low-voltage and sustain detections, the
 * scheduled hardware reset, the network retry timing, the broadcasts and the state backup. setUp
 * builds one UserConfig and wires it into the protector by field, together with a fresh
 * RetryState, a DeviceController and a DebugLog. Each test can therefore change cfg between passes
 * and see the effect on the next pass. Time moves only through ShadowSystemClock.
 */
package com.melrarex.tabletmanager7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import app.util.DebugLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Battery protection rules: BatteryProtector.runBatteryCycle passes on battery input made here, no board attached. */
@RunWith(RobolectricTestRunner.class)
public class RetryStateTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private BatteryProtector protector;
    private UserConfig cfg;

    @Before
    public void setUp() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1000));
        cfg = new UserConfig();
        // Thresholds of 80 and 30 with full level off, a cycle limit of 4, an on-start limit of 2
        // and log_file_limit of 1. Low-level and low-voltage detection stay off unless a test
        // turns them on.
        cfg.upper_threshold_std = 80;
        cfg.lower_threshold_std = 30;
        cfg.permit_full_level = 0;
        cfg.btty_cycle_limit = 4;
        cfg.btty_cycle_limit_on_start = 2;
        cfg.log_file_limit = 1;
        cfg.permit_lld = 0;
        cfg.permit_lvd = 0;
        protector = new BatteryProtector();
        protector.context = context;
        protector.config = cfg;
        protector.state = new RetryState();
        // Phase 0 is where the thresholds test starts following lastStatus.
        protector.state.lastStatus = 0;
        protector.boardController = new DeviceController();
        protector.boardController.context = context;
        protector.debugLog = new DebugLog(context, "test");
    }

    private void pass(int level, int voltage) {
        // Replaces the sticky battery broadcast with the given level and voltage in millivolts,
        // then runs one pass. Every battery test passes the same three pass arguments.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_VOLTAGE, voltage));
        protector.runBatteryCycle(10, false, false);
    }

    private void pass(int level) {
        // 4100 is above the 3700 low-voltage threshold that the detection test sets.
        pass(level, 4100);
    }

    /** The LTM_LOG.txt rows, split into their columns. */
    private List<String[]> rows() throws Exception {
        List<String[]> rows = new ArrayList<>();
        File log = new File(context.getExternalFilesDir(null), "LTM_LOG.txt");
        if (log.exists()) {
            for (String line : new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\r\n")) {
                // Only lines starting with L are data rows; the summary and header lines start
                // with a semicolon.
                if (line.startsWith("L")) {
                    rows.add(line.split(","));
                }
            }
        }
        return rows;
    }

    private String[] lastRow() throws Exception {
        List<String[]> rows = rows();
        // Throws when the log has no row yet.
        return rows.get(rows.size() - 1);
    }

    @Test
    public void thresholdsAndCycleIndex() throws Exception {
        RetryState state = protector.state;
        // 85 is above 80 in phase 0, so the pass is expected to write one row, L2, with the level
        // 85 in column 5.
        pass(85);
        assertEquals(1, state.lastStatus);                  // charging phase at 85 > 80: discharge
        assertEquals("L2", lastRow()[0]);
        assertEquals("85", lastRow()[5]);
        // 50 lies between the thresholds, so the phase stays the same and no row is added.
        pass(50);
        assertEquals(1, state.lastStatus);
        assertEquals(1, rows().size());
        pass(30);
        assertEquals(2, state.lastStatus);                  // 30 <= 30: charge

        state.lastStatus = 4;                               // cycle 2 = the on-start limit: upper 97
        pass(90);
        assertEquals(97, protector.upperThreshold);
        assertEquals(4, state.lastStatus);
        pass(97);
        assertEquals(5, state.lastStatus);
        pass(20);
        assertEquals(0, state.lastStatus);                  // cycle 3 > 2: wraps, one round counted
        assertEquals(1, state.errorCount);

        state.lastStatus = 9;                               // later rounds wrap after btty_cycle_limit
        pass(20);
        assertEquals(0, state.lastStatus);
        assertEquals(2, state.errorCount);

        // Thresholds of 99 and 98 are expected to come out of updateThresholds as 97 and 96.
        cfg.upper_threshold_std = 99;
        cfg.lower_threshold_std = 98;
        protector.updateThresholds();
        assertEquals(97, protector.upperThreshold);
        assertEquals(96, protector.lowerThreshold);
    }

    @Test
    public void lowLevelLowVoltageAndSustainDetection() throws Exception {
        RetryState state = protector.state;
        cfg.permit_lld = 1;
        // With LLD on at 45 and offset 10, 34 counts as low. The first two low samples leave
        // resetCounter at 0 and the third raises it to 1, logged as L9 with 1 in column 15.
        cfg.lld_threshold = 45;
        cfg.lld_offset = 10;
        for (int level : new int[] {50, 50, 50, 34, 34}) {
            pass(level);
            assertEquals(0, protector.resetCounter);
        }
        pass(34);
        assertEquals(1, protector.resetCounter);
        assertEquals(8, state.lastStatus);                  // recovering full charge: 2 x cycle limit
        assertEquals(100, protector.upperThreshold);
        assertEquals("L9", lastRow()[0]);
        assertEquals("1", lastRow()[15]);

        cfg.permit_lld = 0;
        cfg.permit_lvd = 1;
        // With LVD at 3700 mV and offset 100, 3590 counts as low and again trips on the third
        // sample, logged as L10.
        cfg.lvd_threshold = 3700;
        cfg.lvd_offset = 100;
        state.lastStatus = 0;
        for (int v : new int[] {3800, 3800, 3800, 3590, 3590}) {
            pass(60, v);
        }
        assertEquals(0, state.lastStatus);
        pass(60, 3590);
        assertEquals(2, protector.resetCounter);
        assertEquals("L10", lastRow()[0]);
        assertTrue(state.debounce.armed);
        // LVD arms the debounce. Four more low samples leave the phase at 0.
        state.lastStatus = 0;
        for (int i = 0; i < 4; i++) {
            pass(60, 3590);
        }
        assertEquals(0, state.lastStatus);
        pass(60, 3590);                                     // fifth low sample after LVD: LVDR
        assertEquals(8, state.lastStatus);
        assertFalse(state.debounce.armed);
        assertEquals(0, protector.resetCounter);

        cfg.permit_lvd = 0;
        // With SLD on, a level held 61 seconds, and not 60, is expected to set resetCounter to 4
        // and log L11.
        cfg.permit_sld = 1;
        pass(60);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        pass(60);
        assertEquals(0, protector.resetCounter);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        pass(60);
        assertEquals(4, protector.resetCounter);
        assertEquals("L11", lastRow()[0]);
        pass(60);                                           // the sustain clock starts again
        assertEquals(0, protector.resetCounter);
    }

    @Test
    public void scheduledHardwareReset() throws Exception {
        RetryState state = protector.state;
        // With frequency 1 and both reset times off (-1), a reset is due just over 60 minutes
        // after the first pass. It is logged as L8 with 61 in column 14.
        cfg.hardware_reset_frequency = 1;
        cfg.hardware_reset_action = 1;
        cfg.hardware_reset_time_1 = -1;
        cfg.hardware_reset_time_2 = -1;
        pass(60);                                           // stamps the backup time as well
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        assertFalse(protector.isHardwareResetDue());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1).plusSeconds(1));
        pass(60);
        assertEquals("L8", lastRow()[0]);
        assertEquals("61", lastRow()[14]);

        // Reset times are hhmm values built from the current hour. At hour 10, for example, 1300
        // and 1500 are not due, while the window from 800 to 1200 is.
        int hour = Integer.parseInt(new SimpleDateFormat("H").format(new Date()));
        cfg.hardware_reset_time_1 = ((hour + 3) % 24) * 100;
        cfg.hardware_reset_time_2 = ((hour + 5) % 24) * 100;
        assertFalse(protector.isHardwareResetDue());
        cfg.hardware_reset_time_1 = ((hour + 22) % 24) * 100;
        cfg.hardware_reset_time_2 = ((hour + 2) % 24) * 100;
        assertTrue(protector.isHardwareResetDue());

        cfg.hardware_reset_action = 2;                      // resets the state after 2 s
        pass(60);
        // The pass resets the state, so elapsed minutes restart at 0 and no reset is due.
        assertEquals(0, state.elapsedMinutes());
        assertFalse(protector.isHardwareResetDue());
    }

    @Test
    public void ethernetRecoveryTiming() {
        RetryState state = protector.state;
        // With DHCP recovery on, -1 as the first argument marks the link as down. The first retry
        // comes 58 seconds after the schedule is armed, not 57.
        cfg.dhcp_recovery_enabled = 1;
        protector.runBatteryCycle(-1, true, false);         // link down: arms the schedule
        ShadowSystemClock.advanceBy(Duration.ofSeconds(57));
        protector.runBatteryCycle(-1, true, false);
        assertEquals(0, state.networkRetryCount);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        protector.runBatteryCycle(-1, true, false);
        assertEquals(1, state.networkRetryCount);
        protector.runBatteryCycle(10, true, false);         // link up: schedule reset
        ShadowSystemClock.advanceBy(Duration.ofSeconds(58));
        protector.runBatteryCycle(-1, true, false);
        assertEquals(1, state.networkRetryCount);

        // For each flag, a call with true and then one with false start the schedule. The expected
        // gaps in seconds grow to 478 for flag 1 and stop at 118 for flag 2. Each gap is checked
        // one second early, expecting false, and then exactly, expecting true.
        for (int flags : new int[] {1, 2}) {
            state.tryAttempt(flags, true);
            state.tryAttempt(flags, false);
            int[] delays = flags == 1 ? new int[] {58, 58, 118, 178, 298, 478, 478} : new int[] {58, 58, 118, 118};
            for (int delay : delays) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(delay - 1));
                assertFalse(state.tryAttempt(flags, false));
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                assertTrue(state.tryAttempt(flags, false));
            }
        }
    }

    private long heartbeats() {
        // The shadow keeps every broadcast the context has sent, so this counts all heartbeats so
        // far.
        return shadowOf(context).getBroadcastIntents().stream()
                .filter(i -> "com.melrarex.tabletmanager7.action.heartbeat".equals(i.getAction())).count();
    }

    @Test
    public void broadcastsAndStateBackup() throws Exception {
        RetryState state = protector.state;
        cfg.permit_cs_intent = 1;
        // With the charge-state broadcast on and heartbeat at 5, a second heartbeat is absent 290
        // s later and present at 291 s.
        cfg.ltm_heartbeat = 5;
        pass(85);
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // The first pass's discharge decision ends with charge_state followed by heartbeat. They
        // carry BCI 0, then BML 85 and VER 1.
        Intent chargeState = sent.get(sent.size() - 2);
        assertEquals("com.melrarex.tabletmanager7.action.charge_state", chargeState.getAction());
        assertEquals(0L, chargeState.getLongExtra("BCI", -1));
        Intent heartbeat = sent.get(sent.size() - 1);
        assertEquals("com.melrarex.tabletmanager7.action.heartbeat", heartbeat.getAction());
        assertEquals(85, heartbeat.getIntExtra("BML", -1));
        assertEquals(1, heartbeat.getIntExtra("VER", -1));
        pass(70);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(290));
        pass(70);
        assertEquals(1, heartbeats());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        pass(70);
        assertEquals(2, heartbeats());

        state.errorCount = 3;
        // restoreState on a fresh protector is expected to read back the phase, the error count
        // and the start time, and to delete the file.
        protector.backupState(context);
        File backup = new File(context.getFilesDir(), "ltm_backup.bin");
        BatteryProtector restored = new BatteryProtector();
        restored.config = cfg;
        restored.state = new RetryState();
        assertTrue(restored.restoreState(context));
        assertEquals(1, restored.state.lastStatus);
        assertEquals(3, restored.state.errorCount);
        assertEquals(state.startedAt, restored.state.startedAt);
        assertFalse(backup.exists());

        // Three bytes are not a valid backup, so restoreState returns false and lastStatus becomes
        // -1.
        Files.write(backup.toPath(), new byte[] {1, 2, 3});
        assertFalse(restored.restoreState(context));
        assertEquals(-1, restored.state.lastStatus);
    }
}
