/*
 * Appends one line per call to a log file in the app's external files directory, and writes a
 * block of device details first whenever the file is empty or absent. The constructor fixes the
 * file name and title. getLogFileSize and writeDebugLog each resolve the file again from the
 * stored context, so the context must stay usable for the object's whole lifetime. Writes stop
 * once the file reaches the size limit, and I/O failures go only to the system log.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The debug log: dated lines appended to a file in the app's external files directory, with a
 * header of device details when the file is new.
 */
public final class DebugLog {
	/**
	 * The bare file name, joined under the external files directory on every use.
	 */
	public String fileName;
	/**
	 * Printed on the "File Title" header line. It is never null after construction.
	 */
	public String title;
	/**
	 * writeDebugLog catches only I/O exceptions, so any other failure reaching through this
	 * context, such as a null context, propagates to the caller.
	 */
	public Context context;

	/**
	 * Sets up debug logging to a file in the app's external files directory.
	 *
	 * @param context Context
	 * @param logTitle title written into the log header
	 */
	public DebugLog(Context context, String logTitle) {
		// A null title becomes empty. The file is resolved under the context's external files
		// directory on every use.
		fileName = "ACME_LTM_LOG.txt";
		title = "";
		this.context = context;

		if (logTitle == null) title = "";
		else title = logTitle;
	}

	/**
	 * Gets log file length.
	 *
	 * @return long
	 */
	public long getLogFileSize() {
		// Any exception reports 0, the same as an absent or empty file.
		try {
			final File extRoot = context.getExternalFilesDir(null);
			// The leading slash does not make the path absolute here, because File(parent, child)
			// places the child under a non-null parent.
			final File fileToLog = new File(extRoot, "/" + fileName);
			// length() is 0 for a missing file, so a log that was never written reports 0 without
			// an exists check.
			return fileToLog.length();

		} catch (Exception ignore) {
		}
		return 0;
	}

	/**
	 * Writes debug logs to file.
	 *
	 * @param message String
	 */
	public void writeDebugLog(String message) {
		// Declared outside the try so both catch blocks can close a writer that opened but then
		// failed mid-write.
		FileWriter fwriter = null;
		try {
			int iSdkNumber = android.os.Build.VERSION.SDK_INT;
			// Taken before the file is opened: a 17-character local timestamp made of 8 date
			// digits, a dash, then hours, minutes and seconds.
			String szDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss"));
			File extRoot = context.getExternalFilesDir(null);
			File fileToLog = new File(extRoot, "/" + fileName);
			// Stays 0 when the file is missing, and that 0 is what triggers the header below.
			long szFsize = 0;
			if (fileToLog.exists()) szFsize = fileToLog.length();

			// The limit is 50 * 1024 * 1024 = 52,428,800 bytes. Once the file reaches it, every
			// later message is dropped.
			if (szFsize >= (50 * 1024 * 1024)) {
				//
				// If file is bigger than 50MB, then do nothing.
				//
				return;

			} else {
				// Append mode keeps earlier entries and creates the file if it does not exist.
				fwriter = new FileWriter(fileToLog, true);

				// Only a write into an empty or new file gets the header, so each file carries it
				// once unless it is emptied.
				if (szFsize == 0) {
					//
					// If it has no data yet, write some log header data.
					//
					fwriter.write("; ---------------------------------------------------------------" + "\r\n");
					// Every header line starts with a semicolon and ends with CRLF, which sets the
					// header apart from the comma-separated entries.
					fwriter.write("; " + "File Title    : " + title + "\r\n");
					fwriter.write(";" + "\r\n");
					fwriter.write("; " + "Manufacturer  : " + Build.MANUFACTURER + "\r\n");
					fwriter.write("; " + "Model         : " + Build.MODEL + "\r\n");
					fwriter.write("; " + "Product       : " + Build.PRODUCT + "\r\n");
					fwriter.write("; " + "Android       : " + Build.VERSION.RELEASE + "\r\n");
					fwriter.write("; " + "Build Number  : " + Build.DISPLAY + "\r\n");
					fwriter.write("; " + "Security Patch: " + Build.VERSION.SECURITY_PATCH + "\r\n");
					fwriter.write("; " + "SDK Number    : " + iSdkNumber + "\r\n");
					fwriter.write("; ---------------------------------------------------------------" + "\r\n");
				}

				// Line breaks are stripped so each entry stays on one line as epoch seconds,
				// yyyyMMdd-HH:mm:ss, then the message. An empty message still writes a blank line.
				if (message.length() > 0) {
					// The parameter is reassigned, so the logcat line below shows the stripped
					// text.
					message = message.replace("\n", "").replace("\r", "");
					// Integer division of milliseconds gives whole seconds; for example 5,999 ms
					// is written as 5.
					fwriter.write((System.currentTimeMillis() / 1000) + ",");
					fwriter.write(szDate + ",");
					fwriter.write(message);
				}

				// Written even for an empty message, so every call adds exactly one line.
				fwriter.write("\r\n");
				fwriter.flush();
				fwriter.close();
				// Mirrors the entry to logcat under the tag LTM, only after the file has been
				// closed.
				Log.d("LTM", "DebugLog -> " + message);
			}
		} catch (FileNotFoundException e) {
			// An unwritable or missing directory surfaces here. It is only logged, and the call
			// returns normally.
			Log.d("LTM", "DebugLog e=" + e.getMessage());
			// Errors on close are swallowed so that logging itself never throws an I/O error.
			if (fwriter != null) {
				try {
					fwriter.close();
				} catch (IOException ioe) {
				}
			}
		} catch (IOException e) {
			Log.d("LTM", "DebugLog e=" + e.getMessage());
			if (fwriter != null) {
				try {
					fwriter.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

}
