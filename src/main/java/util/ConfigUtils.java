/*
 * Static helpers around UserConfig and the app's preferences. loadUserConfig copies each
 * preference into its config field, using the field's current value as the default so an absent
 * key keeps it. It goes through three readers that turn numbers held as strings, boolean switches
 * and time-of-day strings into int fields. The other helpers parse nullable numbers and times,
 * append to an array, turn bytes into text, close a cursor, and build config text from the
 * package-named preference store through SettingsActivity.buildIniContent.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.melrarex.tabletmanager7.LtmConfigFile;
import com.melrarex.tabletmanager7.SettingsActivity;
import com.melrarex.tabletmanager7.UserConfig;

import java.util.Arrays;

public final class ConfigUtils {

    /**
     * Private, so the class is used only through its static methods.
     */
    private ConfigUtils() {
    }

    /**
     * Reads the preferences written by saveConfigToPrefs back into the config, with the same keys
     * and getter types. A missing key, or a number that does not parse, leaves the field as it is.
     */
    public static void loadUserConfig(SharedPreferences p, UserConfig c) {
        c.product_family = readIntString(p, "general_product_family", c.product_family);
        c.board_type = readIntString(p, "general_board_type", c.board_type);
        c.btty_protection_type = readIntString(p, "general_battery_protection_type", c.btty_protection_type);
        c.permit_ltm_icon = readFlag(p, "general_permit_ltm_icon", c.permit_ltm_icon);

        // Inverted: modulation activated means no_btty_modulation 0.
        c.no_btty_modulation = p.getBoolean("battery_mod_activated", c.no_btty_modulation == 0) ? 0 : 1;
        // SharedPreferences.getInt throws ClassCastException if the key holds a value of another
        // type, so these keys must be stored as ints.
        c.upper_threshold_std = p.getInt("battery_mod_upper_percent", c.upper_threshold_std);
        c.lower_threshold_std = p.getInt("battery_mod_lower_percent", c.lower_threshold_std);
        c.btty_cycle_limit = p.getInt("battery_mod_cycle_limit", c.btty_cycle_limit);
        c.btty_cycle_limit_on_start = p.getInt("battery_cycle_limit_on_start", c.btty_cycle_limit_on_start);

        c.permit_ethernet = readFlag(p, "ethernet_enable", c.permit_ethernet);
        c.dhcp_recovery_enabled = readIntString(p, "ethernet_dhcp_mode", c.dhcp_recovery_enabled);
        c.wifi_overrides_ethernet = readFlag(p, "ethernet_wifi_overrides", c.wifi_overrides_ethernet);

        c.brightness_time_1 = readTime(p, "brightness_level_one_time", c.brightness_time_1);
        c.brightness_time_2 = readTime(p, "brightness_level_two_time", c.brightness_time_2);
        c.brightness_level_1 = p.getInt("brightness_level_one_value", c.brightness_level_1);
        c.brightness_level_2 = p.getInt("brightness_level_two_value", c.brightness_level_2);
        c.extended_screen_timeout = readFlag(p, "brightness_extended_screen_timeout", c.extended_screen_timeout);

        c.keep_alive_timeout = p.getInt("keep_alive_timeout", c.keep_alive_timeout);
        c.power_watchdog_timeout = p.getInt("power_watchdog_timeout", c.power_watchdog_timeout);
        c.encourage_night_charging = p.getInt("encourage_night_charging", c.encourage_night_charging);

        c.hardware_reset_time_1 = readTime(p, "hardware_reset_time_one", c.hardware_reset_time_1);
        c.hardware_reset_time_2 = readTime(p, "hardware_reset_time_two", c.hardware_reset_time_2);
        c.hardware_reset_frequency = p.getInt("hardware_reset_frequency", c.hardware_reset_frequency);
        c.hardware_reset_action = readIntString(p, "hardware_reset_behavior", c.hardware_reset_action);

        c.update_timeouts_automatically = readFlag(p, "usb_permit_timeouts_auto", c.update_timeouts_automatically);
        c.recovery_timeouts_enabled = readFlag(p, "usb_permit_recover_timeouts", c.recovery_timeouts_enabled);
        // Extended support is stored as on only for the value 5, so off clears only a 5.
        if (p.getBoolean("usb_enable_extended_support", c.uph_extended_support == 5)) {
            c.uph_extended_support = 5;
        } else if (c.uph_extended_support == 5) {
            c.uph_extended_support = 0;
        }

        // The current value is the default, so an absent key keeps it, including a null one.
        c.uph_package_1 = p.getString("usb_device_one_package_manual", c.uph_package_1);
        c.uph_vid_1 = readIntString(p, "usb_device_one_vid", c.uph_vid_1);
        c.uph_pid_1 = readIntString(p, "usb_device_one_pid", c.uph_pid_1);
        c.uph_package_2 = p.getString("usb_device_two_package_manual", c.uph_package_2);
        c.uph_vid_2 = readIntString(p, "usb_device_two_vid", c.uph_vid_2);
        c.uph_pid_2 = readIntString(p, "usb_device_two_pid", c.uph_pid_2);
        c.uph_package_3 = p.getString("usb_device_three_package_manual", c.uph_package_3);
        c.uph_vid_3 = readIntString(p, "usb_device_three_vid", c.uph_vid_3);
        c.uph_pid_3 = readIntString(p, "usb_device_three_pid", c.uph_pid_3);
        c.uph_package_4 = p.getString("usb_device_four_package_manual", c.uph_package_4);
        c.uph_vid_4 = readIntString(p, "usb_device_four_vid", c.uph_vid_4);
        c.uph_pid_4 = readIntString(p, "usb_device_four_pid", c.uph_pid_4);
        c.uph_package_5 = p.getString("usb_device_five_package_manual", c.uph_package_5);
        c.uph_vid_5 = readIntString(p, "usb_device_five_vid", c.uph_vid_5);
        c.uph_pid_5 = readIntString(p, "usb_device_five_pid", c.uph_pid_5);

        c.log_file_rate = p.getInt("debug_log_file_rate", c.log_file_rate);
        c.log_file_limit = p.getInt("debug_log_file_limit", c.log_file_limit);
        c.user_debug = readIntString(p, "debug_user_debug", c.user_debug);
        c.ethernet_debug = readIntString(p, "debug_ethernet_debug", c.ethernet_debug);
        c.ltm_setup_rev = p.getString("ltm_setup_rev", c.ltm_setup_rev);
        c.ltm_debug = p.getInt("ltm_debug", c.ltm_debug);

        c.permit_sld = p.getInt("permit_sld", c.permit_sld);
        c.permit_lvd = p.getInt("permit_lvd", c.permit_lvd);
        c.lvd_threshold = p.getInt("lvd_threshold", c.lvd_threshold);
        c.lvd_offset = p.getInt("lvd_offset", c.lvd_offset);
        c.permit_lld = p.getInt("permit_lld", c.permit_lld);
        c.lld_threshold = p.getInt("lld_threshold", c.lld_threshold);
        c.lld_offset = p.getInt("lld_offset", c.lld_offset);
        c.permit_full_level = p.getInt("permit_full_level", c.permit_full_level);

        c.ltm_stress_test = p.getInt("ltm_stress_test", c.ltm_stress_test);
        c.configuration_msg = p.getString("configuration", c.configuration_msg);

        // Set over the socket only.
        c.export_files = p.getInt("export_files", c.export_files);
        c.delete_files = p.getInt("delete_files", c.delete_files);
        c.reset_debug_counters = p.getInt("reset_debug_counters", c.reset_debug_counters);
    }

    /**
     * Numbers under these keys are stored as strings: "12" gives 12, while an absent key (null) or
     * "abc" keeps current, since parseIntOrNull returns null for both.
     */
    private static int readIntString(SharedPreferences p, String key, int current) {
        Integer v = parseIntOrNull(p.getString(key, null));
        return v != null ? v : current;
    }

    /**
     * Switches are stored as booleans; true maps to 1 and false to 0. Because the default is
     * current != 0, an absent key still turns any nonzero field, such as 3, into 1.
     */
    private static int readFlag(SharedPreferences p, String key, int current) {
        return p.getBoolean(key, current != 0) ? 1 : 0;
    }

    /**
     * Only an absent key keeps current; a present string always goes to parseTimeOfDay, so a
     * string that does not parse does not fall back.
     */
    private static int readTime(SharedPreferences p, String key, int current) {
        String s = p.getString(key, null);
        return s != null ? LtmConfigFile.parseTimeOfDay(s) : current;
    }

    /**
     * Builds a new array one slot longer with e last, leaving a unchanged; {"x"} plus "y" gives
     * {"x", "y"}. A null a throws NullPointerException.
     */
    public static String[] appendElement(String[] a, String e) {
        String[] out = Arrays.copyOf(a, a.length + 1);
        out[a.length] = e;
        return out;
    }

    /**
     * The number, or null when the text is null or does not parse.
     */
    public static Integer parseIntOrNull(String s) {
        try {
            // Integer.valueOf also throws NumberFormatException for null, so null lands here as
            // well. A sign is accepted but spaces are not, so "-4" gives -4 and " 5" gives null.
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The first n bytes as text; n is clamped to the buffer.
     */
    public static String bytesToText(int n, byte[] b) {
        // Clamps n into 0..b.length: n 10 with 4 bytes reads 4, and n -3 reads none, giving "".
        // The bytes are decoded with the platform default charset.
        int len = Math.max(0, Math.min(n, b.length));
        return new String(b, 0, len);
    }

    public static String describeByte(byte b) {
        // The signed byte is sign-extended before the narrowing to char, so -1 becomes U+FFFF, not
        // U+00FF.
        return String.valueOf((char) b);
    }

    /**
     * "H" or "H:MM" as H*100+M; null for anything else.
     */
    public static Integer parseTimeOrNull(String s) {
        // Following the format above, "7:05" gives 705 and "7" gives 700.
        int t = LtmConfigFile.parseTimeOfDay(s);
        return t == -1 ? null : t;
    }

    public static void closeQuietly(Cursor c) {
        // A null cursor is accepted and ignored.
        if (c != null) {
            c.close();
        }
    }

    /**
     * The LTM_CFG.txt text built from the package-named store that the import, the socket and
     * the service write.
     */
    public static String buildConfigText(Context ctx) {
        // The store is opened on every call; it is the same package-named store the tests read
        // with getSharedPreferences(getPackageName(), MODE_PRIVATE).
        return SettingsActivity.buildIniContent(ctx,
                ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE));
    }
}
