/*
 * Robolectric tests of startup. They cover MainActivity's setup, the battery-optimization request
 * and the service start it issues. For a started LtmService they check the foreground
 * notification, the preferences written from LTM_CFG.txt, the receivers, the wake lock, the worker
 * and the socket server. They also check how a missing local config is regenerated and when a
 * Download copy sets permit_gui. Every service built through deliver is tracked, so stopAll can
 * destroy it and join its worker before tearing down the activity and draining the main looper.
 */
package com.melrarex.tabletmanager7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Launch with the screen, and the service start. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each service started through deliver, kept so stopAll can destroy it and join its worker.
     */
    private final List<ServiceController<LtmService>> services = new ArrayList<>();
    private ActivityController<MainActivity> main;

    @After
    public void stopAll() throws Exception {
        stopServices();
        if (main != null) {
            main.pause().stop().destroy();
        }
        // Runs callbacks still posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void stopServices() throws InterruptedException {
        for (ServiceController<LtmService> sc : services) {
            // Taken before destroy so the thread can still be joined; the join waits at most 5
            // seconds.
            Thread worker = sc.get().workerThread;
            sc.destroy();
            worker.join(5000);
        }
        services.clear();
    }

    /** The host delivering a start: create, then onStartCommand. */
    private LtmService deliver(Intent intent) {
        ServiceController<LtmService> sc = Robolectric.buildService(LtmService.class, intent).create().startCommand(0, 1);
        services.add(sc);
        return sc.get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private File localConfig() {
        // The local config in the app's external files folder.
        return new File(app.getExternalFilesDir(null), "LTM_CFG.txt");
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing parent folders so paths such as Download/ can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void launchShowsTheScreenChecksRequirementsAndStartsTheService() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();

        assertEquals("LTM v7.01", activity.getTitle().toString());
        Button importButton = activity.findViewById(R.id.action_import_config);
        assertSame(importButton, activity.actionButton);
        ViewGroup layout = (ViewGroup) importButton.getParent();
        // The third child of the import button's parent layout must be the background button.
        assertEquals("Run in background", ((Button) layout.getChildAt(2)).getText().toString());

        // getNextStartedActivity removes the intent from the queue, so the first start must be the
        // battery-optimization request for this package.
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LtmService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void serviceStartReadsTheConfigAndStartsItsParts() throws Exception {
        write(localConfig(), "[LTM-START]\r\nbtty-upper-threshold=80\r\nbtty-lower-threshold=30\r\nbtty-cycle-limit=60\r\n"
                + "permit-ltm-icon=0\r\nbtty-cycle-limit-on-start=3\r\n[LTM-END]\r\n");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Starts the service with the same intent the activity issued.
        LtmService service = deliver(shadowOf(app).getNextStartedService());

        assertEquals(service.RESET_NOTIFICATION_START_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Service enabled", foreground.extras.getString(Notification.EXTRA_TITLE));

        SharedPreferences prefs = prefs();
        assertEquals(80, prefs.getInt("battery_mod_upper_percent", -1));
        assertEquals(30, prefs.getInt("battery_mod_lower_percent", -1));
        assertEquals(60, prefs.getInt("battery_mod_cycle_limit", -1));
        assertEquals(3, prefs.getInt("battery_cycle_limit_on_start", -1));
        // The default true means an absent key would fail, so the config's 0 must really be stored
        // as false.
        assertFalse(prefs.getBoolean("general_permit_ltm_icon", true));

        // Includes the package-specific SERVICE_REQUEST action, built from the running package
        // name.
        for (String action : new String[] {UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED,
                Intent.ACTION_SHUTDOWN, "com.melrarex.ltm.SHUTDOWN", app.getPackageName() + ".SERVICE_REQUEST"}) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(service.workerThread.isAlive());

        long end = System.currentTimeMillis() + 5000;
        // Retries every 50 ms until 5 seconds pass; an IOException means the server is not
        // listening yet.
        while (true) {
            try (Socket client = new Socket("127.0.0.1", SocketServerState.SERVER_PORT)) {
                while (service.socketServer.slots[0].senderThread == null && System.currentTimeMillis() < end) {
                    Thread.sleep(10);   // the server hands the client to its reader and writer threads
                }
                assertNotNull(service.socketServer.slots[0].senderThread);
                break;
            } catch (IOException e) {
                assertTrue("socket server not listening", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void missingConfigIsGeneratedAndOnlyANewerDownloadCopyAsksForTheScreen() throws Exception {
        // Four getParentFile calls climb from the app's external files folder to the storage root
        // that holds Download.
        File root = app.getExternalFilesDir("").getParentFile().getParentFile().getParentFile().getParentFile();
        File download = new File(root, "Download/LTM_CFG.txt");
        write(download, "[LTM-START]\r\nbtty-upper-threshold=90\r\n[LTM-END]\r\n");
        // A minute in the future, so the Download copy is newer than the local file generated
        // next.
        download.setLastModified(System.currentTimeMillis() + 60000);
        localConfig().delete();

        deliver(new Intent(app, LtmService.class));
        String generated = new String(Files.readAllBytes(localConfig().toPath()), StandardCharsets.UTF_8);
        assertTrue(generated, generated.contains("[LTM-START]") && generated.contains("ltm-setup-rev="));
        // The value is 75, not the Download copy's 90, so the newer copy is not imported; it only
        // sets permit_gui.
        assertEquals(75, prefs().getInt("battery_mod_upper_percent", -1));
        assertTrue(prefs().getBoolean("permit_gui", false));

        // The running service is stopped so the next deliver repeats the startup check.
        stopServices();
        // commit writes synchronously, so the cleared flag is stored before the next start.
        prefs().edit().putBoolean("permit_gui", false).commit();
        // The Download copy is now older than the local config, so permit_gui must stay false.
        download.setLastModified(localConfig().lastModified() - 60000);
        deliver(new Intent(app, LtmService.class));
        assertFalse(prefs().getBoolean("permit_gui", true));
    }
}
