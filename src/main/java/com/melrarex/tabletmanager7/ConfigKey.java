/*
 * Describes each setting as a row of constants: a wire name, the UserConfig field and preference
 * it maps to, an optional integer range, an optional handler name, and whether it belongs to the
 * config file. A static block collects the file keys once when the class loads, in declaration
 * order. fromName finds any key, including the read-only ones, by wire name. all hands out a fresh
 * copy of the file keys. The three read-only keys carry only a name.
 */
package com.melrarex.tabletmanager7;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of the local socket. The wire name is the config-file key, the field is the
 * public UserConfig field, and the preference is the key and type saveConfigToPrefs writes.
 * Keys with a handler name are checked or converted by that LiomConfigCommandHandler method.
 */
public enum ConfigKey {
    FIRST_FILE_PROP("product-family", "product_family", "general_product_family", String.class, UserConfig.PRODUCT_FAMILY_MIN, UserConfig.PRODUCT_FAMILY_MAX, null, true),
    BTTY_PROTECTION_TYPE("btty-protection-type", "btty_protection_type", "general_battery_protection_type", String.class, UserConfig.BTTY_PROT_TYPE_MIN, UserConfig.BTTY_PROT_TYPE_MAX, null, true),
    BOARD_TYPE("board-type", "board_type", "general_board_type", String.class, UserConfig.BOARD_TYPE_MIN, UserConfig.BOARD_TYPE_MAX, null, true),
    PERMIT_LTM_ICON("permit-ltm-icon", "permit_ltm_icon", "general_permit_ltm_icon", Boolean.class, UserConfig.PERMIT_LTM_ICON_MIN, UserConfig.PERMIT_LTM_ICON_MAX, null, true),
    // stored inverted: battery_mod_activated is value == 0
    INVERTED_SWITCH("no-btty-modulation", "no_btty_modulation", "battery_mod_activated", Boolean.class, 0, 1, "handleNoBatteryModulations", true),
    /**
     * The upper threshold must be at least 20, while the lower one below may go down to 1; both
     * top out at 100.
     */
    UPPER_THRESHOLD("btty-upper-threshold", "upper_threshold_std", "battery_mod_upper_percent", Integer.class, 20, 100, "handleSetUpperThresholdCommand", true),
    LOWER_THRESHOLD("btty-lower-threshold", "lower_threshold_std", "battery_mod_lower_percent", Integer.class, 1, 100, "handleSetLowerThresholdCommand", true),
    // in all() but not counted for the batch; left out of the field dumps
    SKIPPED("btty-cycle-limit", "btty_cycle_limit", "battery_mod_cycle_limit", Integer.class, 0, 9999, "handleSetBatteryCycleLimit", false),
    /**
     * Boolean preferences still carry a 0 to 1 range, because every keyed entry gets an Integer
     * valueType.
     */
    PERMIT_ETHERNET("permit-ethernet", "permit_ethernet", "ethernet_enable", Boolean.class, 0, 1, null, true),
    /**
     * Stored as a string preference even though its range runs from 0 to 2.
     */
    DHCP_RECOVERY("dhcp-recovery", "dhcp_recovery_enabled", "ethernet_dhcp_mode", String.class, 0, 2, null, true),
    WIFI_OVERRIDES_ETHERNET("wifi-overrides-ethernet", "wifi_overrides_ethernet", "ethernet_wifi_overrides", Boolean.class, 0, 1, null, true),
    /**
     * Time keys record no range, so their checking rests entirely on the handler, which all four
     * time keys share.
     */
    FIRST_TIME_SETTING("brightness-level1-time", "brightness_time_1", "brightness_level_one_time", String.class, null, null, "handleTime", true),
    SECOND_TIME_SETTING("brightness-level2-time", "brightness_time_2", "brightness_level_two_time", String.class, null, null, "handleTime", true),
    BRIGHTNESS_LEVEL_1("brightness-level1", "brightness_level_1", "brightness_level_one_value", Integer.class, 0, 100, null, true),
    BRIGHTNESS_LEVEL_2("brightness-level2", "brightness_level_2", "brightness_level_two_value", Integer.class, 0, 100, null, true),
    EXTENDED_SCREEN_TIMEOUT("extended-screen-timeout", "extended_screen_timeout", "brightness_extended_screen_timeout", Boolean.class, 0, 1, null, true),
    HARDWARE_RESET_FREQUENCY("hardware-reset-frequency", "hardware_reset_frequency", "hardware_reset_frequency", Integer.class, UserConfig.HARDWARE_RESET_FREQUENCY_MIN, UserConfig.HARDWARE_RESET_FREQUENCY_MAX, null, true),
    THIRD_TIME_SETTING("hardware-reset-time-1", "hardware_reset_time_1", "hardware_reset_time_one", String.class, null, null, "handleTime", true),
    FOURTH_TIME_SETTING("hardware-reset-time-2", "hardware_reset_time_2", "hardware_reset_time_two", String.class, null, null, "handleTime", true),
    HARDWARE_RESET_ACTION("hardware-reset-action", "hardware_reset_action", "hardware_reset_behavior", String.class, UserConfig.HARDWARE_RESET_ACTION_MIN, UserConfig.HARDWARE_RESET_ACTION_MAX, null, true),
    UPDATE_TIMEOUTS_AUTOMATICALLY("update-timeouts-automatically", "update_timeouts_automatically", "usb_permit_timeouts_auto", Boolean.class, 0, 1, null, true),
    RECOVERY_TIMEOUTS_ENABLED("recovery-timeouts-enabled", "recovery_timeouts_enabled", "usb_permit_recover_timeouts", Boolean.class, 0, 1, null, true),
    LOG_FILE_RATE("log-file-rate", "log_file_rate", "debug_log_file_rate", Integer.class, 0, 1440, null, true),
    LOG_FILE_LIMIT("log-file-limit", "log_file_limit", "debug_log_file_limit", Integer.class, 0, 100, null, true),
    USER_DEBUG("user-debug", "user_debug", "debug_user_debug", String.class, UserConfig.USER_DEBUG_MIN, UserConfig.USER_DEBUG_MAX, null, true),
    ETHERNET_DEBUG("ethernet-debug", "ethernet_debug", "debug_ethernet_debug", String.class, UserConfig.ETHERNET_DEBUG_MIN, UserConfig.ETHERNET_DEBUG_MAX, null, true),
    MODE_OPTION("btty-cycle-limit-on-start", "btty_cycle_limit_on_start", "battery_cycle_limit_on_start", Integer.class, 0, 100, "handleSetBatteryCycleLimitOnStart", true),
    /**
     * From here to RESET_DEBUG_COUNTERS, generatesFile is false, so these keys never appear in
     * all(); their preference keys equal their field names.
     */
    LTM_DEBUG("ltm-debug", "ltm_debug", "ltm_debug", Integer.class, UserConfig.LTM_DEBUG_MIN, UserConfig.LTM_DEBUG_MAX, null, false),
    KEEP_ALIVE_TIMEOUT("keep-alive-timeout", "keep_alive_timeout", "keep_alive_timeout", Integer.class, UserConfig.KEEP_ALIVE_TIMEOUT_MIN, UserConfig.KEEP_ALIVE_TIMEOUT_MAX, null, false),
    POWER_WATCHDOG_TIMEOUT("power-watchdog-timeout", "power_watchdog_timeout", "power_watchdog_timeout", Integer.class, UserConfig.POWER_WATCHDOG_TIMEOUT_MIN, UserConfig.POWER_WATCHDOG_TIMEOUT_MAX, null, false),
    ENCOURAGE_NIGHT_CHARGING("encourage-night-charging", "encourage_night_charging", "encourage_night_charging", Integer.class, 0, 1, null, false),
    PERMIT_FULL_LEVEL("permit-full-level", "permit_full_level", "permit_full_level", Integer.class, 0, 1, null, false),
    SLD_PERMITTED("sld-permitted", "permit_sld", "permit_sld", Integer.class, UserConfig.PERMIT_SLD_MIN, UserConfig.PERMIT_SLD_MAX, null, false),
    LVD_PERMITTED("lvd-permitted", "permit_lvd", "permit_lvd", Integer.class, 0, 1, null, false),
    LVD_THRESHOLD("lvd-threshold", "lvd_threshold", "lvd_threshold", Integer.class, 3000, 4000, null, false),
    LVD_OFFSET("lvd-offset", "lvd_offset", "lvd_offset", Integer.class, 0, 1000, null, false),
    LLD_PERMITTED("lld-permitted", "permit_lld", "permit_lld", Integer.class, 0, 1, null, false),
    LLD_THRESHOLD("lld-threshold", "lld_threshold", "lld_threshold", Integer.class, 1, 99, null, false),
    LLD_OFFSET("lld-offset", "lld_offset", "lld_offset", Integer.class, 0, 99, null, false),
    LTM_STRESS_TEST("ltm-stress-test", "ltm_stress_test", "ltm_stress_test", Integer.class, 0, 60, null, false),
    EXPORT_FILES("export-files", "export_files", "export_files", Integer.class, 0, 1, null, false),
    DELETE_FILES("delete-files", "delete_files", "delete_files", Integer.class, 0, 1, null, false),
    RESET_DEBUG_COUNTERS("reset-debug-counters", "reset_debug_counters", "reset_debug_counters", Integer.class, 0, 1, null, false),
    // read-only
    STATUS_REPORT("status-report"),
    VERSION("version"),
    SETTINGS_CHANGE_PERMISSIONS("settings-change-permissions");

    /**
     * Matched exactly by fromName; if two entries shared a name, the earlier one would win.
     */
    public final String name;
    /**
     * Integer.class for every keyed entry and String.class for the read-only ones, whatever
     * prefType says.
     */
    public final Class<?> valueType;
    /**
     * Null when no range is recorded. In every entry, min and max are either both set or both
     * null.
     */
    public final Integer min;
    public final Integer max;
    /**
     * Null when no handler is named. Several time keys share handleTime.
     */
    public final String handlerName;
    /**
     * Integer.class for every keyed entry, including the handleTime keys whose preference type is
     * String, and null for the read-only ones.
     */
    public final Class<?> handlerArgType;
    public final String fieldName;
    public final String prefKey;
    /**
     * The declared type of the stored preference and the only place that type is kept. For
     * example, INVERTED_SWITCH has a Boolean prefType but an Integer valueType.
     */
    public final Class<?> prefType;
    public final boolean generatesFile;

    /** The keys of the config file; a batch of sets of these rewrites LTM_CFG.txt. */
    private static final ConfigKey[] FILE_KEYS;

    static {
        // Enum constants are created before this block runs, so values() is complete here and
        // returns them in declaration order.
        List<ConfigKey> keys = new ArrayList<>();
        for (ConfigKey key : values()) {
            // SKIPPED is added despite generatesFile being false. That gives 26 flagged keys plus
            // SKIPPED, 27 entries in all, with SKIPPED eighth.
            if (key.generatesFile || key == SKIPPED) {
                keys.add(key);
            }
        }
        FILE_KEYS = keys.toArray(new ConfigKey[0]);
    }

    /**
     * Each keyed entry gets Integer for both valueType and handlerArgType, so prefType alone
     * records the declared type.
     */
    ConfigKey(String name, String fieldName, String prefKey, Class<?> prefType, Integer min, Integer max,
              String handlerName, boolean generatesFile) {
        this.name = name;
        this.valueType = Integer.class;
        this.min = min;
        this.max = max;
        this.handlerName = handlerName;
        this.handlerArgType = Integer.class;
        this.fieldName = fieldName;
        this.prefKey = prefKey;
        this.prefType = prefType;
        this.generatesFile = generatesFile;
    }

    ConfigKey(String name) {
        this.name = name;
        this.valueType = String.class;
        this.min = null;
        this.max = null;
        this.handlerName = null;
        this.handlerArgType = null;
        this.fieldName = null;
        this.prefKey = null;
        this.prefType = null;
        this.generatesFile = false;
    }

    /**
     * The key with this wire name, or null.
     */
    public static ConfigKey fromName(String s) {
        // A linear scan over every constant. A null or unknown name returns null, since equals is
        // called on the non-null stored name.
        for (ConfigKey key : values()) {
            if (key.name.equals(s)) {
                return key;
            }
        }
        return null;
    }

    public static ConfigKey[] all() {
        // Returns a copy so that callers can reorder or overwrite the array without changing what
        // later calls receive.
        return FILE_KEYS.clone();
    }
}
