/*
 * Robolectric tests that start LtmService from a written LTM_CFG.txt and a sticky battery
 * broadcast, some with a simulated CDC or FTDI board. They check the charge and discharge commands
 * the board receives, the first LTM_LOG.txt row, the debug log's header, date stamps and size cap,
 * and file export and delete through the service's socket. setUp clears DeviceController's static
 * app version so each test starts with it unknown. tearDown destroys the service and joins its
 * worker before stopping the board, so no worker outlives its test.
 */
package com.melrarex.tabletmanager7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Environment;

import app.util.DebugLog;
import board.ControllerBoard;
import board.FtdiUsbShadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Battery protection over both boards, the debug log, and export/delete on a socket request. */
@RunWith(RobolectricTestRunner.class)
public class BatteryProtectionTest {

    /**
     * 50 MiB, i.e. 52,428,800 bytes: the debug log size at which a write is dropped.
     */
    private static final long CAP = 50L * 1024 * 1024;
    /**
     * Matches, at a line start, a counter, a comma, an eight-digit date, a dash, a hh:mm:ss time
     * and a comma.
     */
    private static final Pattern DATED = Pattern.compile("^\\d+,\\d{8}-\\d\\d:\\d\\d:\\d\\d,", Pattern.MULTILINE);

    private final Context context = RuntimeEnvironment.getApplication();
    private final File files = context.getExternalFilesDir(null);
    private ServiceController<LtmService> service;
    private ControllerBoard board;

    @Before
    public void setUp() {
        // These are static, so a value left by an earlier test in the same process would otherwise
        // carry over.
        DeviceController.appVersion = -1;
        DeviceController.appVersionKnown = false;
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // The worker is read before destroy so it can still be joined afterwards; the join
            // waits at most 5 seconds.
            Thread worker = service.get().workerThread;
            service.destroy();
            worker.join(5000);
        }
        if (board != null) {
            board.stop();
        }
    }

    /**
     * keys must be whole lines ending in CRLF, since they are spliced between the fixed lines and
     * [LTM-END].
     */
    private void start(String keys, int level) throws Exception {
        Files.write(new File(files, "LTM_CFG.txt").toPath(), ("[LTM-START]\r\nbtty-upper-threshold=80\r\n"
                + "btty-lower-threshold=30\r\nlog-file-limit=2\r\nbtty-cycle-limit-on-start=2\r\n" + keys
                + "[LTM-END]\r\n").getBytes(StandardCharsets.UTF_8));
        // Sticky, so the service gets the level as soon as it registers for the battery broadcast;
        // the voltage is always 4100.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
        // The board is attached before the service is built and started only afterwards, because
        // start takes the service instance.
        if (board != null) {
            board.attach(context);
        }
        service = Robolectric.buildService(LtmService.class, new Intent(context, LtmService.class))
                .create().startCommand(0, 1);
        if (board != null) {
            board.start(service.get());
        }
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(files, name).toPath()), StandardCharsets.UTF_8);
    }

    /** The first LTM_LOG.txt row, once the pass that writes it has ended. */
    private String[] firstRow() throws Exception {
        // Waits up to 5 seconds for the file; if it still does not exist, read throws
        // NoSuchFileException.
        long deadline = System.currentTimeMillis() + 5000;
        while (!new File(files, "LTM_LOG.txt").exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Only rows starting with L count. String.split drops trailing empty fields, so a row that
        // ends in commas gives a shorter array.
        for (String line : read("LTM_LOG.txt").split("\r\n")) {
            if (line.startsWith("L")) {
                return line.split(",");
            }
        }
        return new String[0];
    }

    @Test
    public void cdcBoardDischargesAboveUpperThreshold() throws Exception {
        board = ControllerBoard.cdc();
        start("", 90);

        // Level 90 is above the upper threshold of 80, so the board must get the discharge command
        // within 30 seconds and never "!1P".
        assertTrue(board.awaitCommand("!3P", 30000));
        assertFalse(board.charging);
        assertFalse(board.commands.contains("!1P"));
        String[] row = firstRow();
        assertEquals("L4", row[0]);                         // first pass
        assertEquals("90", row[5]);
        assertEquals("0", row[4]);
    }

    @Test
    @Config(shadows = {FtdiUsbShadows.Request.class, FtdiUsbShadows.Connection.class})
    public void ftdiBoardChargesBelowLowerThresholdFromRestoredState() throws Exception {
        RetryState saved = new RetryState();
        saved.lastStatus = 1;                               // discharge phase of cycle 0
        // Ten seconds into the session, so the restored state reads as a session still under way.
        saved.sessionStart = System.currentTimeMillis() - 10000;
        // Written before the service starts so that its creation finds and restores this state.
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(context.getFilesDir(), "ltm_backup.bin")))) {
            out.writeObject(saved);
        }
        board = ControllerBoard.ftdi();
        start("", 20);

        // Level 20 is below the lower threshold of 30, so the FTDI board must be told to charge.
        assertTrue(board.awaitCommand("!1P", 30000));
        assertTrue(board.charging);
        String[] row = firstRow();
        assertEquals("L4", row[0]);
        assertEquals("20", row[5]);
        RetryState state = service.get().controller.state;
        // lastStatus is written from the service's worker, so the test polls for up to 5 seconds
        // rather than asserting at once.
        long deadline = System.currentTimeMillis() + 5000;
        while (state.lastStatus != 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(2, state.lastStatus);                  // the flip to the charge phase of cycle 1
    }

    @Test
    public void debugLogHeaderDatedLinesAndCap() throws Exception {
        start("ltm-debug=1\r\n", 60);

        String text = read("ACME_LTM_LOG.txt");
        assertTrue(text.startsWith("; ---------------------------------------------------------------\r\n"
                + "; File Title    : ACME LTM LOG vv7.01\r\n;\r\n; Manufacturer  : "));
        // The text expected after the dated prefix keeps its double space before "has" exactly.
        assertTrue(Pattern.compile(DATED.pattern() + "LTM -  has started\r\n", Pattern.MULTILINE).matcher(text).find());

        File dir = new File(files, "cap");
        dir.mkdirs();
        // The wrapper points getExternalFilesDir at the cap folder, so this DebugLog writes apart
        // from the service's own log.
        DebugLog log = new DebugLog(new ContextWrapper(context) {
            @Override
            public File getExternalFilesDir(String type) {
                return dir;
            }
        }, "cap test");
        File file = new File(dir, "ACME_LTM_LOG.txt");
        // setLength grows the file to exactly CAP bytes without writing content.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(CAP);
        }
        log.writeDebugLog("dropped");
        // A file already at CAP takes no write at all, so its length stays CAP.
        assertEquals(CAP, file.length());
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // One byte below CAP the whole entry is written even though it passes CAP, so only a
            // full file blocks writes.
            raf.setLength(CAP - 1);
            log.writeDebugLog("kept\r\nline");
            // Tail length = new length - (CAP - 1), i.e. everything written after the old end.
            byte[] tail = new byte[(int) (raf.length() - CAP + 1)];
            raf.seek(CAP - 1);
            raf.readFully(tail);
            String added = new String(tail, StandardCharsets.UTF_8);
            // The CRLF inside the message is removed ("keptline"), and the entry gets the dated
            // prefix and a closing CRLF.
            assertTrue(added, Pattern.matches(DATED.pattern() + "keptline\r\n$", added));
        }
    }

    /**
     * Reads single bytes as chars until CR, which is dropped, and returns what it has if the
     * stream ends first.
     */
    private static String reply(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\r' && c != -1; c = in.read()) {
            line.append((char) c);
        }
        return line.toString();
    }

    @Test
    public void exportAndDeleteFilesOnSocketRequest() throws Exception {
        // Pre-written logs give the export something to copy and the delete something to remove.
        Files.write(new File(files, "LTM_LOG.txt").toPath(), "L1,made here\r\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "ACME_LTM_LOG.txt").toPath(), "1,debug\r\n".getBytes(StandardCharsets.UTF_8));
        start("", 60);
        SocketServerState server = service.get().socketServer;
        // Waits up to 10 seconds for the service's server socket; the client connects only once it
        // exists.
        for (long deadline = System.currentTimeMillis() + 10000; server.serverSocket == null
                && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(50);                               // the service's own server holds the port
        }
        try (Socket client = new Socket("127.0.0.1", SocketServerState.SERVER_PORT)) {
            client.setSoTimeout(8000);
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();

            out.write("set export-files 1\r".getBytes(StandardCharsets.US_ASCII));
            assertEquals("000 set export-files 1", reply(in));
            assertEquals("000 get export-result 3", reply(in));  // no Download folder: manual export
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            for (long deadline = System.currentTimeMillis() + 2000; !prefs.getBoolean("export_files_manually", false)
                    && System.currentTimeMillis() < deadline; ) {
                Thread.sleep(20);                           // the prefs are applied after the reply
            }
            assertTrue(prefs.getBoolean("export_files_manually", false));
            // The manual export path also sets permit_gui.
            assertTrue(prefs.getBoolean("permit_gui", false));

            // Creating Download makes the next export succeed with result 0.
            File download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            download.mkdirs();
            out.write("set export-files 1\r".getBytes(StandardCharsets.US_ASCII));
            assertEquals("000 set export-files 1", reply(in));
            assertEquals("000 get export-result 0", reply(in));
            File[] folders = download.listFiles();
            // Exactly one folder, named LTM_ followed by eight digits, an underscore and six
            // digits.
            assertEquals(1, folders.length);
            assertTrue(folders[0].getName().matches("LTM_\\d{8}_\\d{6}"));
            // Each exported file must match its source byte for byte.
            for (String name : new String[] {"LTM_CFG.txt", "LTM_LOG.txt", "ACME_LTM_LOG.txt"}) {
                assertArrayEquals(name, Files.readAllBytes(new File(files, name).toPath()),
                        Files.readAllBytes(new File(folders[0], name).toPath()));
            }

            out.write("set delete-files 1\r".getBytes(StandardCharsets.US_ASCII));
            assertEquals("000 set delete-files 1", reply(in));
            assertEquals("000 get delete-result 0", reply(in));
            // Delete removes both logs but keeps the config file.
            assertFalse(new File(files, "LTM_LOG.txt").exists());
            assertFalse(new File(files, "ACME_LTM_LOG.txt").exists());
            assertTrue(new File(files, "LTM_CFG.txt").exists());
        }
    }
}
