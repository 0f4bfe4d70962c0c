/*
 * Robolectric tests that start LtmService against a seeded config file, open one TCP client on the
 * service's loopback socket server and drive its line protocol. Setup writes CFG, starts the
 * service, waits until the server socket is bound and the service loop has produced a status
 * string, then connects. Teardown destroys the service while that client is still connected and
 * requires the worker thread to end. Each test sends request lines through ask and checks the
 * replies against UserConfig, SharedPreferences, the config file and the debug log.
 */
package com.melrarex.tabletmanager7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The local socket of the running service, 127.0.0.1:5096. */
@RunWith(RobolectricTestRunner.class)
public class SocketServerTest {

    /**
     * Keys are wrapped in start and end markers with CRLF line ends. The upper threshold of 80 is
     * the baseline for the rejection test, and the unrecognised my-note line must survive a
     * rewrite of the file.
     */
    private static final String CFG = "[LTM-START]\r\nbtty-upper-threshold=80\r\nbtty-lower-threshold=30\r\n"
            + "btty-cycle-limit-on-start=2\r\nmy-note=1\r\n[LTM-END]\r\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<LtmService> controller;
    private LtmService service;
    private Socket client;
    private Thread worker;
    private File cfgFile;

    @Before
    public void startService() throws Exception {
        // The file is written before the service is built, so the service reads these values when
        // it starts.
        cfgFile = new File(context.getExternalFilesDir(null), "LTM_CFG.txt");
        Files.write(cfgFile.toPath(), CFG.getBytes(StandardCharsets.UTF_8));
        controller = Robolectric.buildService(LtmService.class, new Intent(context, LtmService.class))
                .create().startCommand(0, 1);
        service = controller.get();
        worker = service.workerThread;
        // Bound, and the service loop past its first pass.
        long end = System.currentTimeMillis() + 5000;
        // Both conditions are polled every 20 ms for up to 5 s. A bound socket alone does not
        // prove the loop has run, and the status-report test compares the reply with statusString.
        while ((service.socketServer.serverSocket == null || service.statusString.isEmpty())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull("server not bound", service.socketServer.serverSocket);
        assertFalse(service.statusString.isEmpty());
        client = connect();
    }

    @After
    public void stopService() throws Exception {
        // Stopped with the client still connected, then the client leaves.
        controller.destroy();
        // Destroying the service must close the server socket and clear the field even while a
        // client is connected.
        assertNull(service.socketServer.serverSocket);
        if (client != null) {
            client.close();
        }
        // The join is bounded to 3 s, so a worker that never exits fails the next assert instead
        // of blocking the run.
        worker.join(3000);
        assertFalse(worker.isAlive());
    }

    private static Socket connect() throws Exception {
        Socket s = new Socket(InetAddress.getByName("127.0.0.1"), SocketServerState.SERVER_PORT);
        // With a 4 s read timeout, a reply that never arrives makes the read throw instead of
        // hanging the test.
        s.setSoTimeout(4000);
        return s;
    }

    /** Sends one line and reads the reply up to its terminator. */
    private String ask(String line, char end) throws Exception {
        // A request is the line plus a single LF, sent as ASCII.
        client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        client.getOutputStream().flush();
        InputStream in = client.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int b;
        // Bytes are read one at a time so the loop stops exactly at the terminator and leaves the
        // next reply unread. If the stream closes first, the partial text is returned and the
        // equality check fails.
        while ((b = in.read()) != -1) {
            reply.write(b);
            if (b == end) {
                break;
            }
        }
        return reply.toString("US-ASCII");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private String cfgText() throws Exception {
        return new String(Files.readAllBytes(cfgFile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void clientTestsGetsAndSetsProperties() throws Exception {
        // Replies to get and set end in CR, while the test reply and error replies end in LF, so
        // each call names the terminator it expects.
        assertEquals("000 test ltm\n", ask("test ltm", '\n'));
        assertEquals("000 get btty-upper-threshold 80\r", ask("get btty-upper-threshold", '\r'));
        assertEquals("000 get version v7.01\r", ask("get version", '\r'));

        String report = ask("get status-report", '\r');
        assertEquals("000 get status-report " + service.statusString + "\r", report);

        assertEquals("000 set btty-lower-threshold 35\r", ask("set btty-lower-threshold 35", '\r'));
        // A successful set takes effect at once in both UserConfig and the stored preferences.
        assertEquals(35, service.userConfig.lower_threshold_std);
        assertEquals(35, prefs().getInt("battery_mod_lower_percent", -1));

        // A time is sent as h:mm and kept as hours times 100 plus minutes, so 0:30 becomes 30. The
        // preference keeps the text form.
        assertEquals("000 set brightness-level1-time 0:30\r", ask("set brightness-level1-time 0:30", '\r'));
        assertEquals(30, service.userConfig.brightness_time_1);
        assertEquals("0:30", prefs().getString("brightness_level_one_time", null));

        // The service loop reloads the prefs into UserConfig every second; the set values stay.
        Thread.sleep(2200);
        assertEquals("000 get btty-lower-threshold 35\r", ask("get btty-lower-threshold", '\r'));
        assertEquals("000 get brightness-level1-time 0:30\r", ask("get brightness-level1-time", '\r'));
    }

    @Test
    public void rejectedValuesAndNamesLeaveTheConfig() throws Exception {
        // Code 002 marks a parsable value the rules refuse, such as 101 for a percentage. Code 001
        // marks a value that cannot be parsed, which includes a time with 75 minutes.
        assertEquals("002 set btty-upper-threshold 101\r", ask("set btty-upper-threshold 101", '\r'));
        assertEquals("001 set btty-upper-threshold abc\r", ask("set btty-upper-threshold abc", '\r'));
        // The lower threshold must stay below the upper one (80 from the file).
        assertEquals("002 set btty-lower-threshold 80\r", ask("set btty-lower-threshold 80", '\r'));
        assertEquals("001 set hardware-reset-time-1 9:75\r", ask("set hardware-reset-time-1 9:75", '\r'));
        // None of the refused sets changed the stored thresholds.
        assertEquals(80, service.userConfig.upper_threshold_std);
        assertEquals(30, service.userConfig.lower_threshold_std);
        assertEquals(80, prefs().getInt("battery_mod_upper_percent", -1));

        // An unknown key gives 201, a set without a value gives 302 and an unknown verb gives 200.
        // Each echoes the request and ends in LF.
        assertEquals("201 set no-such-key 1\n", ask("set no-such-key 1", '\n'));
        assertEquals("201 get no-such-key\n", ask("get no-such-key", '\n'));
        assertEquals("302 set btty-upper-threshold\n", ask("set btty-upper-threshold", '\n'));
        assertEquals("200 put version\n", ask("put version", '\n'));

        // The cycle-limit handler raises 1..4 to 4.
        assertEquals("000 set btty-cycle-limit 3\r", ask("set btty-cycle-limit 3", '\r'));
        assertEquals(4, service.userConfig.btty_cycle_limit);
        assertEquals(4, prefs().getInt("battery_mod_cycle_limit", -1));
    }

    @Test
    public void secondClientIsRefused() throws Exception {
        assertEquals("000 test ltm\n", ask("test ltm", '\n'));
        // The operating system accepts the second connection, but the server closes it without a
        // reply, so the first read returns -1. The first client must keep working afterwards.
        try (Socket second = connect()) {
            assertEquals(-1, second.getInputStream().read());
        }
        assertEquals("000 test ltm\n", ask("test ltm", '\n'));
    }

    @Test
    public void settingEveryFilePropertyRewritesTheConfigFile() throws Exception {
        String[] batch = {
                "product-family 1", "btty-protection-type 2", "board-type 3", "permit-ltm-icon 0",
                "no-btty-modulation 0", "btty-upper-threshold 85", "btty-lower-threshold 40", "btty-cycle-limit 50",
                "permit-ethernet 1", "dhcp-recovery 2", "wifi-overrides-ethernet 1",
                "brightness-level1-time 7:05", "brightness-level2-time 19:30", "brightness-level1 60",
                "brightness-level2 20", "extended-screen-timeout 0", "hardware-reset-frequency 24",
                "hardware-reset-time-1 2:15", "hardware-reset-time-2 3:45", "hardware-reset-action 1",
                "update-timeouts-automatically 1", "recovery-timeouts-enabled 1", "log-file-rate 10",
                "log-file-limit 5", "user-debug 1", "ethernet-debug 0", "btty-cycle-limit-on-start 3"};
        // Debug mode is turned on first so that the file update is also written to the debug log
        // checked below.
        assertEquals("000 set ltm-debug 1\r", ask("set ltm-debug 1", '\r'));
        for (int i = 0; i < batch.length; i++) {
            if (i == batch.length - 1) {
                // Just before the last set, the file still matches CFG byte for byte, so none of
                // the earlier sets rewrote it.
                assertEquals(CFG, cfgText());
            }
            assertEquals("000 set " + batch[i] + "\r", ask("set " + batch[i], '\r'));
        }

        String text = cfgText();
        // The rewritten file opens with a line starting with a semicolon.
        assertTrue(text, text.startsWith(";"));
        for (String line : new String[] {"product-family=1", "board-type=3", "btty-upper-threshold=85",
                "btty-lower-threshold=40", "permit-ethernet=1", "dhcp-recovery=2", "wifi-overrides-ethernet=1",
                "brightness-level1-time=7:05", "brightness-level2-time=19:30", "brightness-level1=60",
                "hardware-reset-frequency=24", "hardware-reset-time-1=2:15", "hardware-reset-time-2=3:45",
                "log-file-rate=10", "log-file-limit=5", "btty-cycle-limit-on-start=3",
                "ltm-setup-rev=" + service.userConfig.ltm_setup_rev, "my-note=1"}) {
            // Each expected line is bracketed by CRLF so it matches a whole line. Without this,
            // brightness-level1=60 could match as a prefix of a longer key.
            assertTrue(line + " in\n" + text, text.contains("\r\n" + line + "\r\n"));
        }
        assertEquals(85, service.userConfig.upper_threshold_std);
        // 7:05 is stored as 7 * 100 + 5 = 705.
        assertEquals(705, service.userConfig.brightness_time_1);
        // With ltm-debug set, the new values are also dumped to the debug log.
        String log = new String(Files.readAllBytes(new File(context.getExternalFilesDir(null), "ACME_LTM_LOG.txt")
                .toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains(",FILE UPDATED FROM LTM CONFIG\r\n"));
        assertTrue(log, log.contains(",upper_threshold_std 85\r\n"));
        // The cycle limit of 50 sent in the batch does not appear in the logged dump.
        assertFalse(log, log.contains(",btty_cycle_limit "));
    }
}
