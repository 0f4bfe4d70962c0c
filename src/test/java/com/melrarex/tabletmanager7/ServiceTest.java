/*
 * Exercises LtmService under Robolectric against a ControllerBoard that records, in its commands
 * list, every command the service sends it. Each test writes a config file, optionally stores a
 * registered serial in the package's shared preferences, and starts the service through a
 * ServiceController. It then attaches or detaches the board, sends USB and request broadcasts, and
 * polls service fields, the debug log and the status string until the worker thread catches up.
 * Every started controller and worker thread is collected so the @After hook can stop the board,
 * destroy each service and join each worker before the next test runs.
 */
package com.melrarex.tabletmanager7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import board.ControllerBoard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** LtmService with the CDC board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Loaded by every test that reads the debug log; the 80/30 thresholds reappear in the status
     * line checked by the loop test, and CRLF endings plus the start and end markers frame the
     * entries.
     */
    private static final String DEBUG_CFG = "[LTM-START]\r\nbtty-upper-threshold=80\r\nbtty-lower-threshold=30\r\n"
            + "ltm-debug=1\r\nlog-file-rate=1\r\nlog-file-limit=1\r\nbtty-cycle-limit-on-start=2\r\n[LTM-END]\r\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    /**
     * JUnit builds a fresh test instance per test, so each test gets a new board and empty started
     * and workers lists.
     */
    private final ControllerBoard board = ControllerBoard.cdc();
    private final List<ServiceController<LtmService>> started = new ArrayList<>();
    /**
     * Worker threads are captured at start time because shutdown sets service.workerThread to
     * null, after which stopAll could no longer reach the thread to join it.
     */
    private final List<Thread> workers = new ArrayList<>();

    @Before
    public void resetStatics() {
        // These are static, so they outlive a single test; clearing them makes every test begin
        // with the app version unknown.
        DeviceController.appVersion = -1;
        DeviceController.appVersionKnown = false;
    }

    @After
    public void stopAll() throws Exception {
        // The board stops first, then each service is destroyed, then each worker is joined. The
        // 5-second bound keeps a thread that never ends from hanging the whole run.
        board.stop();
        for (ServiceController<LtmService> sc : started) {
            sc.destroy();
        }
        for (Thread worker : workers) {
            worker.join(5000);
        }
    }

    private void config(String text) throws Exception {
        // Written into the app's external files directory, which is where the service looks for
        // LTM_CFG.txt; any earlier file is overwritten.
        Files.write(new File(app.getExternalFilesDir(null), "LTM_CFG.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void registered(String serial) {
        // commit() is synchronous, so the serial is stored before start() runs and the start-up
        // scan can match the board against it.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("pref_ltm_uart_serial_number", serial).commit();
    }

    private LtmService start() {
        // startCommand(0, 1) passes no flags and start id 1; the worker thread already exists when
        // this returns, since it is read just below.
        ServiceController<LtmService> sc = Robolectric.buildService(LtmService.class, new Intent(app, LtmService.class))
                .create().startCommand(0, 1);
        started.add(sc);
        workers.add(sc.get().workerThread);
        return sc.get();
    }

    private LtmService startWithBoard() {
        // The board is attached before the service starts, so the start-up scan already sees it;
        // board.start then needs the running service.
        board.attach(app);
        LtmService service = start();
        board.start(service);
        return service;
    }

    /**
     * Checks the condition, fails once the deadline passes, runs pending main-looper work such as
     * receivers and posted status updates, then sleeps 20 ms. With ms=4000 that allows about 200
     * polls.
     */
    private static void await(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private int count(String command) {
        // The worker thread appends to this list while the test reads it, so the count is taken
        // under the list's own lock; only exact matches are counted.
        synchronized (board.commands) {
            return Collections.frequency(board.commands, command);
        }
    }

    /** Waits for the inner loop's first Iin/Vout read (the second of each): the first pass is over. */
    private void awaitSteadyLoop() throws InterruptedException {
        // The extra 300 ms lets the pass that issued the read finish before the caller inspects
        // state.
        await("loop Iin/Vout read", 15000, () -> count("!2f") >= 2);
        Thread.sleep(300);
    }

    private String debugLog() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "ACME_LTM_LOG.txt");
        // ISO_8859_1 maps every byte to one char, so decoding never fails. A missing file yields
        // "", so a contains() check fails instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
    }

    private void broadcast(String action, UsbDevice device) {
        // Idling right after sending runs the registered receivers before the caller's asserts.
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serviceRequest(int type, String text) {
        String pkg = app.getPackageName();
        // The action and extra names are built from the package name; the tests below send types
        // 4, 7, 8 and 9.
        app.sendBroadcast(new Intent(pkg + ".SERVICE_REQUEST").putExtra(pkg + ".TYPE", type).putExtra(pkg + ".TEXT", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void singleNewBoardIsRegisteredOncePermitted() throws Exception {
        config(DEBUG_CFG);
        // The device is present but not permitted, so the service must count it and ask for
        // permission instead of talking to it.
        shadowOf(usbManager).addOrUpdateUsbDevice(board.device, false);
        LtmService service = start();
        board.start(service);

        assertEquals(1, service.deviceCount);
        assertEquals(0, service.uartHash);
        assertTrue(service.permissionRequested);
        assertFalse(service.prefs.getBoolean("lava_usb_permissions_granted", true));
        assertTrue(debugLog().contains("THE ACME HARDWARE HAS NOT BEEN REGISTERED."));
        await("not registered", 4000, () -> service.statusString.contains("CONTROLLER NOT REGISTERRED"));
        // Nothing may be sent to a board that is not registered.
        assertTrue(board.commands.isEmpty());

        // After attach the board is permitted: the service stores its serial, keeps the device
        // hashCode as uartHash and starts polling with 0x7F.
        board.attach(app);
        await("board polled", 6000, () -> board.commands.contains("0x7F"));
        assertEquals(ControllerBoard.SERIAL, service.prefs.getString("pref_ltm_uart_serial_number", ""));
        assertEquals(ControllerBoard.SERIAL, service.uartSerialNumber);
        assertEquals(board.device.hashCode(), service.uartHash);
        assertEquals(1, service.serialFound);
        assertTrue(service.prefs.getBoolean("lava_usb_permissions_granted", false));
        assertFalse(service.permissionRequested);
        assertTrue(debugLog().contains("LTM - NSU-DEV=" + ControllerBoard.SERIAL + " h=" + board.device.hashCode()));
    }

    @Test
    public void twoBoardsAreReportedAsConflict() throws Exception {
        config(DEBUG_CFG);
        board.attach(app);
        // The second device reports its own serial, so two different boards are visible at once.
        IUsbSerialReader serial = new IUsbSerialReader() {
            @Override
            public String getSerial(String packageName) {
                return "LTMB000002";
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        UsbDevice second = new UsbDevice.Builder("/dev/bus/usb/001/003", 1027, 1004, 0, 0, 0, null, null, "1.00",
                new UsbConfiguration[0], "LTMB000002", false, false, false, false, false).build(serial);
        // Added with permission, so the conflict comes from the device count, not from a missing
        // grant.
        shadowOf(usbManager).addOrUpdateUsbDevice(second, true);
        LtmService service = start();
        board.start(service);

        assertEquals(2, service.deviceCount);
        assertTrue(debugLog().contains("SYSTEM CONFLICT - UNEXPECTED SERIAL DEVICE."));
        await("conflict status", 4000, () -> service.statusString.contains("SYSTEM CONFLICT - UNEXPECTED SERIAL DEVICE."));
        assertTrue(service.statusString.contains("UART: active=2"));
        // Gives the worker time to register a board wrongly before the next lines check that it
        // did not.
        Thread.sleep(1500);
        assertEquals("", service.prefs.getString("pref_ltm_uart_serial_number", ""));
        assertEquals(0, service.serialFound);
        assertFalse(service.prefs.getBoolean("lava_usb_permissions_granted", true));
        assertTrue(board.commands.isEmpty());
    }

    @Test
    public void detachClosesThePortAndAttachReconnects() throws Exception {
        config(DEBUG_CFG);
        registered(ControllerBoard.SERIAL);
        LtmService service = startWithBoard();
        awaitSteadyLoop();

        long before = System.currentTimeMillis();
        // The board is removed from UsbManager before the broadcast, so the receiver already finds
        // deviceCount 0.
        board.detach(app);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, board.device);
        // The detach receiver runs on the main looper during broadcast(), so its effects can be
        // checked at once without await.
        assertEquals(1, service.uartRemovalCount);
        assertEquals(1, service.prefs.getInt("pref_uart_removal_count", 0));
        long removedAt = service.prefs.getLong("pref_uart_removal_time", 0);
        assertTrue(removedAt >= before);
        assertFalse(service.serialOpened);
        assertNull(service.usbConnection);
        assertNull(service.usbDevice);
        assertNull(service.controller.boardController.uartConnection);
        assertEquals(0, service.deviceCount);
        assertTrue(debugLog().contains("BRX - detach, "));
        await("not detected", 4000, () -> service.statusString.contains("CONTROLLER NOT DETECTED"));
        assertTrue(service.statusString.contains("removed=1"));
        // An unchanged command count across 1.2 s shows polling stopped while the board was gone.
        int commands = board.commands.size();
        Thread.sleep(1200);
        assertEquals(commands, board.commands.size());

        board.attach(app);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, board.device);
        assertNotNull(service.usbConnection);
        assertEquals(1, service.serialFound);
        // The connection reopens inside the attach receiver, but the loop is still waiting, so
        // this flag is set until it resumes.
        assertTrue(service.waitingForDevice);
        // Two Iin/Vout reads happened before the detach, so a third one means the loop has run
        // again on the new connection.
        await("reconnected", 15000, () -> count("!2f") >= 3);
        String[] rows = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "LTM_LOG.txt").toPath()),
                StandardCharsets.ISO_8859_1).split("\r\n");
        // The last CSV row of LTM_LOG.txt holds the removal count in column 17 and the removal
        // time in column 18, which must equal the stored removedAt.
        String[] last = rows[rows.length - 1].split(",");
        assertEquals("L4", last[0]);
        assertEquals("1", last[17]);                          // UR
        assertEquals(String.valueOf(removedAt), last[18]);    // URT
        await("status after reattach", 4000, () -> service.statusString.contains("Controller ran @"));

        // The socket's reset-debug-counters, as stored in the package store, is consumed once.
        service.prefs.edit().putInt("reset_debug_counters", 1).commit();
        // The loop sees the flag on a later pass and zeroes the counters; putting 0 back in the
        // flag is what keeps the reset from repeating.
        await("counters reset", 3000, () -> service.statusString.contains("removed=0, drops=0"));
        assertEquals(0, service.prefs.getInt("reset_debug_counters", -1));
        assertEquals(0, service.prefs.getInt("pref_uart_removal_count", -1));
        assertEquals(0, service.uartRemovalCount);
    }

    @Test
    public void shutdownReleasesResources() throws Exception {
        config(DEBUG_CFG);
        registered(ControllerBoard.SERIAL);
        LtmService service = startWithBoard();
        awaitSteadyLoop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());

        // The reference is kept because the receiver clears workerThread, yet the thread still has
        // to be joined.
        Thread loop = service.workerThread;
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // The shutdown receiver runs during idle(), so the field is already null when idle()
        // returns.
        assertNull(service.workerThread);
        loop.join(5000);
        assertFalse(loop.isAlive());
        DeviceController controller = service.controller.boardController;
        assertNull(controller.uartConnection);
        assertFalse(controller.hasDeviceId);
        assertEquals(0, controller.deviceIndex);
        assertEquals("", controller.deviceId);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Neither of the service's receivers may still be registered after shutdown.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertTrue(w.broadcastReceiver != service.usbReceiver && w.broadcastReceiver != service.shutdownReceiver);
        }
        assertTrue(debugLog().contains("usb connection closed: unregisterUart"));
        assertTrue(debugLog().contains("LTM - SYSTEM SHUTDOWN DETECTED (1)"));

        board.detach(app);
        // The board is detached so this second service starts without a device; it is stopped by
        // the app's own shutdown action rather than the system one.
        LtmService second = start();
        app.sendBroadcast(new Intent("com.melrarex.ltm.SHUTDOWN"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(second.workerThread);
        // split drops only trailing empty pieces, so three pieces mean the marker occurs twice,
        // once for each service, with more log text after the second.
        assertEquals(3, debugLog().split("LTM - SYSTEM SHUTDOWN DETECTED \\(1\\)").length);
    }

    @Test
    public void serviceRequestsAnswerWithToastsAndScreenUpdates() throws Exception {
        // No config is written here, so the service runs without the debug settings the other
        // tests load.
        registered(ControllerBoard.SERIAL);
        LtmService service = start();
        String pkg = app.getPackageName();
        await("status", 4000, () -> service.statusString.contains("CONTROLLER NOT DETECTED"));

        // Type 4 toasts the battery line together with the current status.
        serviceRequest(4, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Battery: "));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("CONTROLLER NOT DETECTED"));

        serviceRequest(8, "hello from the test");
        assertEquals("hello from the test", ShadowToast.getTextOfLatestToast());

        // Type 9 shows no toast, so the count stays at the two toasts from types 4 and 8.
        serviceRequest(9, "ignored");
        assertEquals(2, ShadowToast.shownToastCount());

        // Type 7 answers with an UPDATE_SCREEN broadcast whose type is 6 while no board has been
        // permitted, and 5 with empty text once permission is granted.
        serviceRequest(7, null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent reply = sent.get(sent.size() - 1);
        assertEquals(pkg + ".UPDATE_SCREEN", reply.getAction());
        assertEquals(6, reply.getIntExtra(pkg + ".TYPE", -1));

        board.attach(app);
        board.start(service);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, board.device);
        assertTrue(service.permissionsGranted);
        serviceRequest(7, null);
        sent = shadowOf(app).getBroadcastIntents();
        reply = sent.get(sent.size() - 1);
        assertEquals(pkg + ".UPDATE_SCREEN", reply.getAction());
        assertEquals(5, reply.getIntExtra(pkg + ".TYPE", -1));
        assertEquals("", reply.getStringExtra(pkg + ".TEXT"));
    }

    @Test
    public void loopReportsStatusAndReadsIinVoutEveryTenSeconds() throws Exception {
        config(DEBUG_CFG);
        registered(ControllerBoard.SERIAL);
        LtmService service = startWithBoard();
        // The start-up scan already matches the registered board.
        assertEquals(board.device.hashCode(), service.uartHash);
        assertEquals(1, service.serialFound);
        assertTrue(service.permissionsGranted);
        assertEquals(board.device.hashCode(), service.controller.boardController.deviceIndex);
        assertEquals(ControllerBoard.SERIAL, service.controller.boardController.deviceId);
        assertTrue(debugLog().contains("LTM has started."));

        awaitSteadyLoop();
        await("Iin/Vout in status", 3000, () -> service.statusString.contains("In Current=450mA, Vout=5100mV"));
        String status = service.statusString;
        assertTrue(status, status.startsWith("Firmware version: v7.01\nBattery: level="));
        assertTrue(status, status.contains("\nController ran @"));
        assertTrue(status, status.contains("\nUART: active=1, removed=0, drops=0"));
        assertTrue(status, status.contains("\nLog Size: debug="));

        // The new readings become visible only on the next Iin/Vout read.
        board.iinMa = 300;
        board.voutMv = 4900;
        // No extra !3f within 1.5 s shows the read does not repeat on every pass.
        int reads = count("!3f");
        Thread.sleep(1500);
        assertEquals(reads, count("!3f"));
        // Moving the last check time 10 s into the past lets the next pass treat the interval as
        // elapsed without a real 10-second wait.
        service.uartCheckTime -= 10000;
        await("next Iin/Vout read", 3000, () -> service.statusString.contains("In Current=300mA, Vout=4900mV"));
        // Exactly one more of each command: one read per elapsed interval.
        assertEquals(reads + 1, count("!3f"));
        assertEquals(reads + 1, count("!2f"));

        await("thresholds", 8000, () -> service.statusString.contains("\nThresholds: upper=80, lower=30"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(service.NOTIFICATION_START_ID);
        // The title is an app string followed by " v" and the version name.
        assertEquals(service.getText(2131755041) + " v" + service.versionName,
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Posted at the top of the outer pass, before the board first ran.
        assertEquals(service.getString(R.string.usb_uart_status) + ", controller detected",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void restartAlarmIsSetOnTaskRemovedAndOnDestroy() throws Exception {
        LtmService service = start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // A null intent is enough here; the method still schedules the restart.
        service.onTaskRemoved(null);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // Robolectric's clock does not advance on its own, so the trigger time is exactly one
        // second after the current elapsed realtime.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LtmService.class.getName(), restart.getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isServiceIntent());

        // Removed from started so stopAll does not destroy it a second time. The alarm count stays
        // at 1 because setting it again replaces the earlier alarm, as AlarmManager does for an
        // equal PendingIntent.
        started.remove(0).destroy();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertFalse(service.wakeLock.isHeld());
    }
}
