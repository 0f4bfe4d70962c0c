/*
 * Carries the socket server's shared dependencies, which are set directly on the public fields
 * after the no-argument constructor, and routes debug messages through the ltm_debug gate. It also
 * copies the app's three files out, either to a plain directory or to a document folder. The
 * export methods need the three-argument constructor, which is the only place that sets filesDir
 * and resolver.
 */
package logging;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.documentfile.provider.DocumentFile;

import com.melrarex.tabletmanager7.LtmService;
import com.melrarex.tabletmanager7.UserConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import app.util.DebugLog;

/**
 * Two uses: the socket server's dependencies (service, debug log, config, context) with the
 * debug-log gate, and the exporter of the app's three files.
 */
public final class Logger {
    /**
     * Copy order, which is also the order of names in the failure text.
     */
    private static final String[] EXPORT_FILES = { "LTM_CFG.txt", "LTM_LOG.txt", "ACME_LTM_LOG.txt" };

    public LtmService service;
    public DebugLog debugLog;
    public UserConfig config;
    public Context context;

    /**
     * Set only by the three-argument constructor and needed by exportFiles.
     */
    private ContentResolver resolver;
    private File filesDir;
    private SharedPreferences prefs;

    public Logger() {
    }

    public Logger(ContentResolver resolver, File filesDir, SharedPreferences prefs) {
        this.resolver = resolver;
        this.filesDir = filesDir;
        this.prefs = prefs;
    }

    /**
     * Writes to the debug log only when ltm_debug is 1 or more.
     */
    public static void log(Logger deps, String msg) {
        // Every link is null-checked, so a partly set up Logger drops messages silently, just as
        // ltm_debug below 1 does.
        if (deps != null && deps.config != null && deps.config.ltm_debug >= 1 && deps.debugLog != null) {
            deps.debugLog.writeDebugLog(msg);
        }
    }

    /**
     * A new folder name with the local date and time.
     */
    public static String exportFolderName() {
        // "LTM_" followed by 8 date digits, an underscore and 6 time digits.
        return "LTM_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
    }

    /**
     * Alias that returns the same value as exportFolderName.
     */
    public static String newFolderName() {
        return exportFolderName();
    }

    /**
     * Copies the files into dir. Returns "" when all were copied, else the names that failed. A
     * file that does not exist is skipped.
     */
    public String exportTo(File dir) {
        // Failed names are joined by single spaces, for example "LTM_CFG.txt LTM_LOG.txt".
        String failures = "";
        for (String name : EXPORT_FILES) {
            File source = new File(filesDir, name);
            if (!source.exists()) {
                continue;
            }
            // FileOutputStream creates or truncates the target, and try-with-resources closes it
            // even when the copy fails.
            try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                copy(source, out);
            } catch (Exception e) {
                failures = failures.isEmpty() ? name : failures + " " + name;
            }
        }
        return failures;
    }

    /**
     * Same as exportTo, into a document folder.
     */
    public String exportFiles(DocumentFile dir) {
        String failures = "";
        for (String name : EXPORT_FILES) {
            File source = new File(filesDir, name);
            if (!source.exists()) {
                continue;
            }
            try {
                // DocumentFile.createFile returns null on failure; the resulting exception is
                // caught below and recorded as a failure of this file.
                DocumentFile file = dir.createFile("text/plain", name);
                try (OutputStream out = resolver.openOutputStream(file.getUri())) {
                    copy(source, out);
                }
            } catch (Exception e) {
                failures = failures.isEmpty() ? name : failures + " " + name;
            }
        }
        return failures;
    }

    private static void copy(File source, OutputStream out) throws Exception {
        try (InputStream in = new FileInputStream(source)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KiB chunks until read returns -1 at end of file.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Flushes here; closing the output stream is left to the caller.
            out.flush();
        }
    }
}
