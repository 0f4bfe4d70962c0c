/*
 * Writes LTM_CFG.txt into the app's external files directory and checks what
 * LtmConfigFile.readConfig makes of it: accepted values, defaults for values out of range,
 * corrections between keys, the line it adds to the file, and round trips through the write
 * helpers and UserConfig.copy_from. Every test overwrites the same file through write, so each
 * test sees only the text it wrote itself. The last test runs the whole service against a
 * controller board to check the configuration summary at the top of LTM_LOG.txt. It then stops the
 * board and the service and waits for the worker thread to end.
 */
package com.melrarex.tabletmanager7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import board.ControllerBoard;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** LtmConfigFile.readConfig on files written here, and the config summary in LTM_LOG.txt. */
@RunWith(RobolectricTestRunner.class)
public class LtmConfigFileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Always the same path, LTM_CFG.txt in the external files directory, which is the file
     * LtmConfigFile reads. The text is written as UTF-8 exactly as given, so each test chooses
     * CRLF or LF line endings itself.
     */
    private File write(String text) throws Exception {
        File file = new File(context.getExternalFilesDir(null), "LTM_CFG.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readsKeysWithRangesAndDefaults() throws Exception {
        // CRLF lines between the start and end markers. The line starting with a semicolon holds a
        // second upper threshold, and the expected 80 shows that this line is skipped. The time
        // 7:05 is expected back as the number 705, that is hours times 100 plus minutes.
        write("[LTM-START]\r\nbtty-upper-threshold=80\r\nbtty-lower-threshold=30\r\n"
                + "btty-cycle-limit=3\r\nbrightness-level1-time=7:05\r\nltm-debug=4\r\n"
                + "; btty-upper-threshold=99\r\nbtty-cycle-limit-on-start=1\r\n[LTM-END]\r\n");
        LtmConfigFile file = new LtmConfigFile(context);

        // readConfig returns true when the file was found and read.
        assertTrue(file.readConfig());
        assertEquals(80, file.config.upper_threshold_std);
        assertEquals(30, file.config.lower_threshold_std);
        assertEquals(50, file.config.btty_cycle_limit);          // 3 is out of 4..9999: default
        assertEquals(705, file.config.brightness_time_1);
        assertEquals(15, file.config.ltm_debug);                 // any positive value becomes 15
        assertEquals(2, file.config.btty_cycle_limit_on_start);  // 1 is not allowed
    }

    @Test
    public void consistencyChecks() throws Exception {
        // One instance reads three files in turn, so each group of asserts checks readConfig
        // against the text just written. Every text carries btty-cycle-limit-on-start, so
        // readConfig has no line to add to the file.
        LtmConfigFile file = new LtmConfigFile(context);

        // The lower threshold is above the upper one, so the two are expected to swap to 60 and
        // 40. The lld threshold of 45 is then above the new lower threshold and is expected to end
        // at 40.
        write("btty-upper-threshold=40\nbtty-lower-threshold=60\nlld-threshold=45\nbtty-cycle-limit-on-start=3\n");
        file.readConfig();
        assertEquals(60, file.config.upper_threshold_std);
        assertEquals(40, file.config.lower_threshold_std);
        assertEquals(40, file.config.lld_threshold);

        // Equal thresholds of 50 are expected to switch modulation off: no_btty_modulation becomes
        // 1, both thresholds become 100 and the cycle limit becomes 0.
        write("btty-upper-threshold=50\nbtty-lower-threshold=50\nbtty-cycle-limit-on-start=3\n");
        file.readConfig();
        assertEquals(1, file.config.no_btty_modulation);
        assertEquals(100, file.config.upper_threshold_std);
        assertEquals(100, file.config.lower_threshold_std);
        assertEquals(0, file.config.btty_cycle_limit);

        // With no-btty-modulation set in the file, the missing lower threshold is expected as 100
        // and the on-start limit of 3 is expected as 0.
        write("no-btty-modulation=1\nbtty-upper-threshold=70\nbtty-cycle-limit-on-start=3\n");
        file.readConfig();
        assertEquals(100, file.config.lower_threshold_std);
        assertEquals(0, file.config.btty_cycle_limit_on_start);
    }

    @Test
    public void missingCycleLimitOnStartIsWrittenBeforeTheEndMarker() throws Exception {
        // The on-start key is missing, so readConfig is expected to add
        // btty-cycle-limit-on-start=2 just above [LTM-END]. The line after the marker is kept, and
        // every line ending is rewritten as CRLF, as the exact expected text shows.
        File cfg = write("[LTM-START]\nbtty-upper-threshold=70\n[LTM-END]\nmy-note=1\n");

        assertTrue(new LtmConfigFile(context).readConfig());
        assertEquals("[LTM-START]\r\nbtty-upper-threshold=70\r\nbtty-cycle-limit-on-start=2\r\n[LTM-END]\r\nmy-note=1\r\n",
                new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void writtenSettingsReadBackAndCopiesKeepEveryValue() throws Exception {
        // Times are read as hhmm numbers, 7:05 as 705 and 23:59 as 2359. The uph keys fill the
        // package and vid fields of slot 3.
        File cfg = write("brightness-level1-time=7:05\r\nhardware-reset-frequency=24\r\nhardware-reset-time-1=23:59\r\n"
                + "uph-extended-support=5\r\nuph-package-3=com.example.three\r\nuph-vid-3=1234\r\nbtty-cycle-limit-on-start=3\r\n");
        LtmConfigFile file = new LtmConfigFile(context);
        file.readConfig();
        // FileWriter truncates the config file, so afterwards the file holds only what the two
        // write helpers produce from file.config. Reading it again checks that they write keys and
        // formats that readConfig accepts.
        try (FileWriter out = new FileWriter(cfg)) {
            LtmConfigFile.writeBatterySettings(out, "", file.config);
            LtmConfigFile.writeUphSettings(out, "", file.config);
        }
        // A fresh instance, so every value comes from the rewritten file alone.
        LtmConfigFile again = new LtmConfigFile(context);
        again.readConfig();
        assertEquals(705, again.config.brightness_time_1);
        assertEquals(2359, again.config.hardware_reset_time_1);
        assertEquals("com.example.three", again.config.uph_package_3);
        assertEquals(1234, again.config.uph_vid_3);

        // These two fields are set by hand rather than read from the file, to check that copy_from
        // carries them into a new UserConfig as well.
        file.config.keep_alive_rate_set = true;
        file.config.permit_recovering_full_level = 1;
        UserConfig copy = new UserConfig();
        copy.copy_from(file.config);
        assertTrue(copy.keep_alive_rate_set);
        assertEquals(1, copy.permit_recovering_full_level);
    }

    @Test
    public void missingFileGivesDefaultsAndNotReady() {
        // Removes any file left by an earlier test; delete only returns false when there is
        // nothing to remove.
        new File(context.getExternalFilesDir(null), "LTM_CFG.txt").delete();
        LtmConfigFile file = new LtmConfigFile(context);

        // Without a file, readConfig returns false and the config keeps its defaults of 75 and 45
        // for the thresholds.
        assertFalse(file.readConfig());
        assertEquals(75, file.config.upper_threshold_std);
        assertEquals(45, file.config.lower_threshold_std);
    }

    @Test
    public void logHeaderSummarisesTheConfig() throws Exception {
        write("[LTM-START]\r\nproduct-family=2\r\nbtty-protection-type=2\r\nbtty-upper-threshold=80\r\n"
                + "btty-lower-threshold=30\r\nno-btty-modulation=0\r\npermit-ethernet=1\r\ndhcp-recovery=2\r\n"
                + "wifi-overrides-ethernet=1\r\nhardware-reset-frequency=0\r\nlog-file-rate=10\r\n"
                + "update-timeouts-automatically=0\r\nlog-file-limit=5\r\nuser-debug=2\r\nbtty-cycle-limit-on-start=3\r\n[LTM-END]\r\n");
        File log = new File(context.getExternalFilesDir(null), "LTM_LOG.txt");
        // The board the service runs against is attached to the context before the service is
        // built, and it is started with the created service.
        ControllerBoard board = ControllerBoard.cdc();
        board.attach(context);
        ServiceController<LtmService> service = Robolectric.buildService(LtmService.class,
                new Intent(context, LtmService.class)).create().startCommand(0, 1);
        board.start(service.get());
        String text = "";
        try {
            long end = System.currentTimeMillis() + 10000;
            // The summary is complete once the column line "; ID,DT," appears. The loop polls
            // every 100 ms for up to 10 seconds and reads nothing while the log file does not
            // exist yet.
            while (!text.contains("; ID,DT,") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
            }
        } finally {
            board.stop();
            Thread worker = service.get().workerThread;
            service.destroy();
            worker.join(5000);
            assertFalse(worker.isAlive());
        }

        int start = text.indexOf("; Initial configuration:\r\n");
        assertTrue(text, start >= 0);
        // The summary runs from the "; Initial configuration:" line up to the column header line.
        String summary = text.substring(start, text.indexOf("; ID,DT,"));
        for (String line : new String[] {"product-family=2", "btty-protection-type=2", "btty-upper-threshold=80",
                "btty-lower-threshold=30", "btty-cycle-limit-on-start=3", "no-btty-modulation=0", "permit-ethernet=1",
                "wifi-overrides-ethernet=1", "dhcp-recovery=2", "update-timeouts-automatically= 0",
                "log-file-rate=10", "log-file-limit=5", "user-debug=2"}) {
            // Each entry must be a whole line, with "; " before it and CRLF after it, so a longer
            // key or value cannot match. update-timeouts-automatically is expected with a space
            // after the equals sign.
            assertTrue(line + " in\n" + summary, summary.contains("\r\n; " + line + "\r\n"));
        }
        // These keys must stay out of the summary even though hardware-reset-frequency was set in
        // the file.
        assertFalse(summary, summary.contains("board-type="));
        assertFalse(summary, summary.contains("hardware-reset-"));
        assertFalse(summary, summary.contains("ltm-debug="));
    }
}
