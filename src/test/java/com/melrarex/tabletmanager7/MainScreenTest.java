/*
 * Drives MainActivity under Robolectric through the jobs a user sees. These are a headless start
 * that asks a running LtmService for its status, the permission checks, the background button,
 * config import through a document picker, export of the app's files into a picked folder tree,
 * the permission poll and the screen-update broadcast. Two content providers defined here answer
 * the picker results. Picked gives the display name of a picked file, whose content comes from a
 * stream registered on the resolver. Documents creates folders and files under a cache directory
 * for the export. setUp registers both providers and resets shared state, and tearDown ends the
 * activity and the service and waits for BackgroundTask threads to finish.
 */
package com.melrarex.tabletmanager7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs, each from its start through the app's code. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Authority of the Documents provider. TREE is built on it with the root document id "root",
     * and the export picker returns that tree.
     */
    private static final String AUTHORITY = "com.melrarex.tabletmanager7.test.documents";
    /**
     * Authority of the Picked provider. Import picks are content URIs under it whose last path
     * segment is the file name.
     */
    private static final String PICKED = "com.melrarex.tabletmanager7.test.picked";
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    /**
     * Config text with both brightness times and an old setup revision. The import test expects
     * that revision to be replaced, and the export test expects these exact bytes to be copied.
     */
    private static final String CFG = "[LTM-START]\r\nbtty-upper-threshold=75\r\nbtty-lower-threshold=35\r\n"
            + "btty-cycle-limit=120\r\nbrightness-level1-time=6:30\r\nbrightness-level2-time=21:15\r\n"
            + "btty-cycle-limit-on-start=3\r\nltm-setup-rev=2020-01-01,00:00:00\r\n[LTM-END]\r\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private ActivityController<MainActivity> main;
    private ServiceController<LtmService> service;
    private File storageRoot;
    private File documents;

    /** A documents provider over a folder: ids are paths below it, "root" the picked tree; its
     *  files' streams are registered with the resolver (see output). */
    public static final class Documents extends DocumentsProvider {
        /**
         * Folder that document ids are resolved against. setUp sets it right after the provider is
         * created and before any createDocument call.
         */
        File base;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            return new MatrixCursor(projection);
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sort) {
            return new MatrixCursor(projection);
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // Always fails. Document content is reached through the streams registered on the
            // shadow resolver instead, as the note above input explains.
            throw new FileNotFoundException(id);
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            // Ids are paths relative to base, so a file made in the root gets the id "root/name"
            // and lives at base/root/name.
            String id = parentId + "/" + name;
            File file = new File(base, id);
            try {
                // mkdir and createNewFile return false when the entry exists or its parent folder
                // is missing, and that case falls through to the FileNotFoundException. The
                // failed-folder test deletes root to reach this path.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile()) {
                    // Writes to the new document's tree URI are served by a new FileOutputStream
                    // on the file, so export output lands under base.
                    shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(
                            DocumentsContract.buildDocumentUriUsingTree(TREE, id), () -> output(file));
                    return id;
                }
            } catch (IOException ignored) {
            }
            throw new FileNotFoundException(id);
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // Checks for a child by id prefix, which matches the path ids built in createDocument.
            // The slash makes "root/x" a child of "root" while "rootx" is not.
            return id.startsWith(parentId + "/");
        }
    }

    /** A picked document's display name. */
    public static final class Picked extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // The display name is the decoded last path segment, so the encoded "LTM_CFG (1).txt"
            // from importPicked comes back with its space and brackets.
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The static instance outlives an activity, so each test starts with no activity left over
        // from the previous one.
        MainActivity.instance = null;
        // Four levels up from .../Android/data/<package>/files is the storage root, where
        // Download/LTM_CFG.txt is written to enable the import button.
        storageRoot = app.getExternalFilesDir("").getParentFile().getParentFile().getParentFile().getParentFile();
        // Battery optimisation is ignored and notifications are granted by default, so only the
        // tests that change these see them missing.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Base folder of the Documents provider. Its root folder is the tree the export picker
        // returns and the folder the import reads picked files from.
        documents = new File(app.getCacheDir(), "documents");
        new File(documents, "root").mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = Documents.class.getName();
        info.packageName = pkg;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.setupContentProvider(Picked.class, PICKED);
        // Created from the same ProviderInfo, so its authority matches TREE.
        Robolectric.buildContentProvider(Documents.class).create(info).get().base = documents;
        // The package manager learns of the provider and of its filter for the documents provider
        // interface.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(pkg, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    @After
    public void tearDown() throws InterruptedException {
        // Destroying the activity and the service lets their loops end.
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        // the poll and the service threads end within a pass of their own
        long end = System.currentTimeMillis() + 3000;
        // A thread counts as running while any frame of its stack belongs to BackgroundTask. The
        // loop checks every 50 ms and gives up after 3 seconds.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().anyMatch(
                stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals(BackgroundTask.class.getName())))) {
            Thread.sleep(50);
        }
    }

    private SharedPreferences prefs() {
        // The preferences named after the package, where the tests set the app's flags and read
        // back its results.
        return app.getSharedPreferences(pkg, Context.MODE_PRIVATE);
    }

    private MainActivity launch() {
        // setup runs the activity through create, start and resume. Idling afterwards runs what
        // those steps posted to the main looper.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 50 ms for up to 5 seconds and idles the main looper each time, so work posted by
     * background threads reaches the activity. On timeout it fails with the given label.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    private static File write(File file, String text) throws IOException {
        // Creates the parent folders first, so a path such as Download/LTM_CFG.txt under
        // storageRoot can be written in a fresh test.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // Robolectric closes a ParcelFileDescriptor only with java.io opened to it, so the document
    // streams are handed to the resolver directly.
    private static InputStream input(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            // Wrapped unchecked because the resolver's stream suppliers cannot throw IOException.
            // A missing file therefore surfaces as UncheckedIOException when the app opens the
            // stream.
            throw new UncheckedIOException(e);
        }
    }

    private static OutputStream output(File file) {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private InstructionFragment dialog() {
        // Idles first so that a dialog shown by a posted step is in place. The result is null when
        // no fragment has the tag "Message".
        idle();
        return (InstructionFragment) main.get().getSupportFragmentManager().findFragmentByTag("Message");
    }

    private static void click(DialogFragment fragment, int button) {
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
        // Idling after the click lets the next dialog or picker start before the caller looks for
        // it.
        idle();
    }

    /** Import button -> instruction dialog OK -> the picker result with the document named name. */
    private InstructionFragment importPicked(String name) {
        MainActivity activity = main.get();
        click(showImportDialog(activity), AlertDialog.BUTTON_POSITIVE);
        // The OK click is expected to start ACTION_OPEN_DOCUMENT for a result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The name is encoded into the URI, and Picked hands it back as the display name. The
        // stream behind the URI reads documents/root/name, so the read fails when that file is
        // missing.
        Uri document = Uri.parse("content://" + PICKED + "/document/" + Uri.encode(name));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(document, () -> input(new File(documents, "root/" + name)));
        Intent picked = new Intent().setData(document)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Delivering RESULT_OK with read and persistable grant flags runs the activity's result
        // handling. That handling leaves an outcome dialog for dialog() to return.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        return dialog();
    }

    private InstructionFragment showImportDialog(MainActivity activity) {
        Button button = activity.findViewById(R.id.action_import_config);
        // The import button must be enabled before the click; the poll test shows it becoming
        // enabled once the Download config exists.
        assertTrue(button.isEnabled());
        button.performClick();
        InstructionFragment instructions = dialog();
        assertEquals(activity.getString(R.string.instruction_title_two), instructions.title);
        return instructions;
    }

    @Test
    public void headlessStartAsksTheRunningServiceForItsStatus() throws Exception {
        // The service is created without any activity. Its status string starts with "Battery: "
        // once its loop has run.
        service = Robolectric.buildService(LtmService.class).create();
        await("service status", () -> service.get().statusString.startsWith("Battery: "));
        String status = service.get().statusString;

        // Without the permit_gui flag the activity is expected to finish, move its task back and
        // broadcast SERVICE_REQUEST with TYPE 4.
        MainActivity activity = launch();

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        Intent request = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (pkg + ".SERVICE_REQUEST").equals(i.getAction())).findFirst().get();
        assertEquals(4, request.getIntExtra(pkg + ".TYPE", 0));
        // the service's status toast; its loop may have renewed the text meanwhile
        assertTrue(ShadowToast.showedToast(status) || ShadowToast.showedToast(service.get().statusString));
    }

    @Test
    public void grantedStoragePermissionIsNotRequestedAgain() {
        // With permit_gui set, the activity stays open.
        prefs().edit().putBoolean("permit_gui", true).apply();
        MainActivity activity = launch();
        // Battery optimisation is turned back on and storage read is granted. With the SDK set to
        // S_V2, a granted storage result is then expected to request no further permission.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // storage is asked for only below API 33
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test, so finally restores it even if the
        // callback throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backgroundButtonSendsTheTaskBack() {
        prefs().edit().putBoolean("permit_gui", true).apply();
        MainActivity activity = launch();
        assertFalse(activity.isFinishing());

        ((ViewGroup) activity.findViewById(R.id.action_import_config).getParent()).getChildAt(2).performClick();

        // The third child of the import button's parent acts as the background button. Clicking it
        // must move the task back and finish the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importsThePickedConfiguration() throws Exception {
        // a Download config enables the import button and lets the picker result through (configLocation 1)
        write(new File(storageRoot, "Download/LTM_CFG.txt"), CFG);
        // The copy the picker returns, read through the stream registered for documents/root.
        write(new File(documents, "root/LTM_CFG.txt"), CFG);
        MainActivity activity = launch();

        InstructionFragment result = importPicked("LTM_CFG.txt");

        assertEquals(activity.getString(2131755151), result.title);
        assertEquals(activity.getString(2131755126), result.message);
        // The imported values are expected in preferences: the thresholds and cycle limit as ints,
        // the level-one time as written, and the brightness swap flag switched on.
        SharedPreferences prefs = prefs();
        assertEquals(75, prefs.getInt("battery_mod_upper_percent", 0));
        assertEquals(35, prefs.getInt("battery_mod_lower_percent", 0));
        assertEquals(120, prefs.getInt("battery_mod_cycle_limit", 0));
        assertEquals("6:30", prefs.getString("brightness_level_one_time", ""));
        assertTrue(prefs.getBoolean("brightness_swap_enabled", false));
        String rev = prefs.getString("ltm_setup_rev", "");
        // The revision must be a fresh stamp in the same date and time format, not the 2020 one
        // from CFG. The same stamp must also be written into the saved config.
        assertTrue(rev, rev.matches("\\d{4}-\\d\\d-\\d\\d,\\d\\d:\\d\\d:\\d\\d") && !rev.startsWith("2020"));
        assertEquals("content://" + PICKED + "/document/LTM_CFG.txt",
                prefs.getString("lastDownloadUri", ""));
        // The app's own LTM_CFG.txt holds the imported keys with CRLF endings.
        String saved = read(new File(app.getExternalFilesDir(null), "LTM_CFG.txt"));
        assertTrue(saved, saved.contains("btty-upper-threshold=75\r\n") && saved.contains("btty-cycle-limit=120\r\n")
                && saved.contains("brightness-level2-time=21:15\r\n") && saved.contains("ltm-setup-rev=" + rev + "\r\n"));
    }

    @Test
    public void unreadablePickedFileIsReportedAsNotImported() throws Exception {
        write(new File(storageRoot, "Download/LTM_CFG.txt"), CFG);
        write(new File(app.getExternalFilesDir(null), "LTM_CFG.txt"), CFG);
        MainActivity activity = launch();

        // Nothing was written under documents/root, so opening the picked stream fails.
        InstructionFragment result = importPicked("LTM_CFG.txt");  // no such document to read

        assertEquals(activity.getString(2131755150), result.title);
    }

    @Test
    public void wrongFileOffersTheImportAgain() throws Exception {
        write(new File(storageRoot, "Download/LTM_CFG.txt"), CFG);
        // The picked copy has a different name, so it is expected to be refused.
        write(new File(documents, "root/LTM_CFG (1).txt"), CFG);
        File saved = write(new File(app.getExternalFilesDir(null), "LTM_CFG.txt"), "btty-upper-threshold=90\n");
        MainActivity activity = launch();

        InstructionFragment wrong = importPicked("LTM_CFG (1).txt");

        assertEquals(activity.getString(2131755164), wrong.title);
        assertEquals(activity.getString(2131755169), wrong.message);
        // The local config keeps its exact content, so the refused pick wrote nothing.
        assertEquals("btty-upper-threshold=90\n", read(saved));
        // OK on the wrong-file dialog shows the import instructions again, and OK there starts the
        // picker once more.
        click(wrong, AlertDialog.BUTTON_POSITIVE);
        InstructionFragment again = dialog();
        assertEquals(activity.getString(R.string.instruction_title_two), again.title);
        click(again, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    private MainActivity showExportInstructions() throws IOException {
        // Writes the three files an export must copy, sets export_files_manually and permit_gui,
        // and launches. The export instructions must be the dialog that shows.
        File files = app.getExternalFilesDir(null);
        write(new File(files, "LTM_CFG.txt"), CFG);
        write(new File(files, "LTM_LOG.txt"), "log row\r\n");
        write(new File(files, "ACME_LTM_LOG.txt"), "debug line\r\n");
        prefs().edit().putBoolean("permit_gui", true).putBoolean("export_files_manually", true).apply();
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.export_files_instructions_title), dialog().title);
        return activity;
    }

    @Test
    public void exportsFilesIntoANewFolderOfThePickedTree() throws Exception {
        MainActivity activity = showExportInstructions();

        // OK asks for a folder tree. Answering with TREE lets the app create a folder in it
        // through Documents.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TREE));

        assertEquals(activity.getString(2131755119), dialog().message);
        // Exactly one new folder is expected, named LTM_ followed by 8 and then 6 digits. It must
        // hold byte-for-byte copies of the three files, and the request flag must be cleared
        // afterwards.
        File[] folders = new File(documents, "root").listFiles();
        assertEquals(1, folders.length);
        assertTrue(folders[0].getName(), folders[0].getName().matches("LTM_\\d{8}_\\d{6}"));
        assertEquals(CFG, read(new File(folders[0], "LTM_CFG.txt")));
        assertEquals("log row\r\n", read(new File(folders[0], "LTM_LOG.txt")));
        assertEquals("debug line\r\n", read(new File(folders[0], "ACME_LTM_LOG.txt")));
        assertFalse(prefs().getBoolean("export_files_manually", true));
    }

    @Test
    public void failedFolderCreationIsReportedAndClearsTheRequest() throws Exception {
        MainActivity activity = showExportInstructions();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Deleting root after the picker has started makes Documents.createDocument fail, because
        // the new folder has no parent.
        new File(documents, "root").delete();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(TREE));

        // Only the start of the message is compared, so text may follow the failure string.
        assertTrue(dialog().message.startsWith(activity.getString(2131755117)));
        assertFalse(prefs().getBoolean("export_files_manually", true));
    }

    @Test
    public void cancelledExportClearsTheRequest() throws Exception {
        MainActivity activity = showExportInstructions();
        // Cancel on the instructions clears the flag and starts no picker.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("export_files_manually", true));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The first activity is ended before a second one shows the instructions again; tearDown
        // ends the second.
        main.pause().stop().destroy();

        activity = showExportInstructions();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // A cancelled picker with no data gets its own message. It clears the flag and creates
        // nothing in root.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(2131755116), dialog().message);
        assertFalse(prefs().getBoolean("export_files_manually", true));
        assertEquals(0, new File(documents, "root").listFiles().length);
    }

    @Test
    public void permissionPollReportsToTheScreen() throws Exception {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(pkg, false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Battery optimisation and notifications are both off at launch.
        shadowOf(notifications).setNotificationsEnabled(false);
        MainActivity activity = launch();
        Button button = activity.findViewById(R.id.action_import_config);

        // The poll toasts the missing permissions, and the list expected here names only
        // battery_optimization and usb_device.
        await("missing list", () -> "Missing: battery_optimization, usb_device".equals(ShadowToast.getTextOfLatestToast()));
        // Notification 1001 is expected to be posted with the text "app running" while permissions
        // are missing.
        Notification running = shadowOf(notifications).getNotification(1001);
        assertEquals("app running", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(button.isEnabled());

        // Writing the Download config and ignoring battery optimisation are expected to enable
        // import and shorten the list to usb_device.
        write(new File(storageRoot, "Download/LTM_CFG.txt"), CFG);
        shadowOf(power).setIgnoringBatteryOptimizations(pkg, true);
        await("import button", button::isEnabled);
        await("usb only", () -> "Missing: usb_device".equals(ShadowToast.getTextOfLatestToast()));

        // usb_device stays missing, yet no further toast may appear within 1.5 seconds, so an
        // unchanged list is not toasted again.
        int toasts = ShadowToast.shownToastCount();
        Thread.sleep(1500);
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void writeSettingsDialogOpensTheSystemPageOnce() throws Exception {
        // MODE_ERRORED for WRITE_SETTINGS makes Settings.System.canWrite return false, as the next
        // assert confirms.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(app));
        // With request_settings_permissions set, the activity is expected to stay open and show
        // the write-settings dialog.
        prefs().edit().putBoolean("request_settings_permissions", true).apply();
        MainActivity activity = launch();
        assertFalse(activity.isFinishing());

        await("write-settings dialog", () -> dialog() != null);
        InstructionFragment instructions = dialog();
        assertEquals(activity.getString(2131755278), instructions.title);
        assertEquals(activity.getString(2131755279), instructions.message);
        // Clears earlier starts, so the next started activity read is the one the OK click starts.
        shadowOf(activity).clearNextStartedActivities();
        click(instructions, AlertDialog.BUTTON_POSITIVE);

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        assertEquals(Uri.parse("package:" + pkg), page.getData());
        // After 1.5 seconds the dialog must still be gone, so it is shown only once.
        Thread.sleep(1500);
        assertNull(dialog());
    }

    @Test
    public void screenUpdateSetsAndClearsTheUsbFlag() throws Exception {
        prefs().edit().putBoolean("permit_gui", true).apply();
        MainActivity activity = launch();
        activity.usbPermissionsGranted = true;
        // the poll copies the stored flag once a second: start right after a pass
        await("poll pass", () -> !activity.usbPermissionsGranted);

        // TYPE 5 is expected to set the flag, 7 to leave it set and 6 to clear it. Each broadcast
        // is idled through before its check.
        app.sendBroadcast(new Intent(pkg + ".UPDATE_SCREEN").putExtra(pkg + ".TYPE", 5));
        idle();
        assertTrue(activity.usbPermissionsGranted);
        app.sendBroadcast(new Intent(pkg + ".UPDATE_SCREEN").putExtra(pkg + ".TYPE", 7));
        idle();
        assertTrue(activity.usbPermissionsGranted);
        app.sendBroadcast(new Intent(pkg + ".UPDATE_SCREEN").putExtra(pkg + ".TYPE", 6));
        idle();
        assertFalse(activity.usbPermissionsGranted);
    }
}
