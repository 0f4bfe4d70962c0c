/*
 * Runs the app end to end in Robolectric against a simulated CDC ControllerBoard. It attaches the
 * board, builds MainActivity, takes the service intent that the activity started and starts
 * LtmService with it, then starts the board with that service. It drains the main looper until the
 * service has ticked enough and reports a controller run. Then it prints the status and all
 * notifications and draws the main and settings screens to PNG files. Teardown runs in roughly the
 * reverse order.
 */
package com.melrarex.tabletmanager7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import board.ControllerBoard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app in its host: mvn -B test -Dtest=AppLauncher */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ControllerBoard board = ControllerBoard.cdc();
        board.attach(app);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("MainActivity started the service: " + start);
        // startCommand(0, 1) delivers flags 0 and start id 1, as the host would for a first start.
        ServiceController<LtmService> service = Robolectric.buildService(LtmService.class, start).create().startCommand(0, 1);
        board.start(service.get());

        // The first pass (board poll, versions, charge state) takes about ten seconds; then the
        // inner loop rebuilds the status each second.
        LtmService ltm = service.get();
        long end = System.currentTimeMillis() + 25000;
        // Stops after at most 25 seconds, or once more than 8 ticks have passed and the status
        // reports a controller run. Each pass drains the main looper so that posted handler work
        // runs, then sleeps 100 ms to let the service's threads progress.
        while (System.currentTimeMillis() < end && !(ltm.updateTicks > 8 && ltm.statusString.contains("Controller ran"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        System.out.println("---- LtmService status ----");
        System.out.println(ltm.statusString);
        System.out.println("---- Notifications ----");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // <build dir>/test-classes holds the resource link Robolectric reads; screenshots go beside it.
        File dir = new File(new File(getClass().getResource("/com/android/tools/test_config.properties").toURI())
                .getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(), "screenshots");
        dir.mkdirs();
        screenshot(main.get(), new File(dir, "main.png"));
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Drains posted layout work so the settings view has a size before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(settings.get(), new File(dir, "settings.png"));
        System.out.println("Screenshots: " + dir.getAbsolutePath());

        // The board stops before the service and activities are destroyed, the reverse of the
        // start order.
        board.stop();
        settings.pause().stop().destroy();
        service.destroy();
        main.pause().stop().destroy();
    }

    /**
     * Draws the decor view at its laid-out size. A view that has not been laid out has width or
     * height 0, and createBitmap throws on that.
     */
    private static void screenshot(Activity activity, File file) throws Exception {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
