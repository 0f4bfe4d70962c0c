/*
 * Static helpers for reading single numbers from sysfs files and for packing two ids into one
 * sortable long.
 */
package com.melrarex.tabletmanager7;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class SysFileReader {

    private SysFileReader() {
    }

    /**
     * The key of a vendor/product pair in the sorted device id tables.
     */
    public static long key(int vid, int pid) {
        // The vid goes into the high 32 bits, and the pid is masked so a negative pid cannot
        // sign-extend over it; for example, vid 1 and pid 2 give 4294967298.
        return ((long) vid << 32) | (pid & 0xFFFFFFFFL);
    }

    /**
     * The number on the first line of a sysfs file. Throws when the file cannot be read or the
     * line is not a number.
     */
    public static long readLong(File f) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
            String line = reader.readLine();
            if (line == null) {
                throw new IOException("empty file " + f);
            }
            // trim removes surrounding spaces; readLine has already dropped the line break. For
            // example, "42\n" gives 42.
            return Long.parseLong(line.trim());
        }
    }
}
