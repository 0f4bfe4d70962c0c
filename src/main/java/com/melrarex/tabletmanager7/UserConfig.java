/*
 * Holds one complete set of app configuration values as plain fields, most of them paired with a
 * boolean flag, together with the constants that supply their defaults. The constructor runs
 * setDefaults, so a new instance starts from the DEF constants and literals, with every paired
 * flag false except uart_detection_forced_set and uart_authentication_set, which start true.
 * copy_from overwrites this instance with another's contents one field at a time.
 * disable_btty_modulation overwrites the battery thresholds and cycle limits in place, and a later
 * setDefaults puts them back.
 */
package com.melrarex.tabletmanager7;

import androidx.annotation.Keep;

/**
 * The androidx Keep annotation stops code shrinking from removing or renaming this class.
 */
@Keep
public class UserConfig
{

  /**
   * Any field that setDefaults does not assign keeps its Java default: null for uart_product_name,
   * uart_serial_number and the five uph_package strings, and 0 for the uph_vid and uph_pid ints.
   */
  public UserConfig() { setDefaults(); }

  /**
   * Each assignment is independent, so their order does not matter, and passing this instance
   * itself changes nothing. A null orig throws NullPointerException on the first line, before any
   * field changes. String fields end up shared with orig; String is immutable, so reassigning one
   * side later leaves the other untouched. export_files, delete_files and reset_debug_counters are
   * not copied and keep this object's own values. A new field must be added here, in setDefaults
   * and in the declarations, or copies will silently drop it.
   */
  public void copy_from ( UserConfig orig )
  {
    ini_last_modification_time  = orig.ini_last_modification_time ;
    configuration_msg           = orig.configuration_msg          ;
    configuration_msg_set       = orig.configuration_msg_set      ;
    ltm_setup_rev               = orig.ltm_setup_rev             ;
    ltm_setup_rev_set           = orig.ltm_setup_rev_set         ;
    access_level                = orig.access_level               ;
    access_level_set            = orig.access_level_set           ;
    uph_debug                   = orig.uph_debug                  ;

    alt_key_1_str               = orig.alt_key_1_str              ;
    alt_key_1_set               = orig.alt_key_1_set              ;
    alt_key_2_str               = orig.alt_key_2_str              ;
    alt_key_2_set               = orig.alt_key_2_set              ;
    permit_wake_lock            = orig.permit_wake_lock           ;
    permit_wake_lock_set        = orig.permit_wake_lock_set       ;
    ltm_stress_test             = orig.ltm_stress_test            ;
    ltm_stress_test_set         = orig.ltm_stress_test_set        ;

    // Flag and value are copied in the reverse order from their neighbours; since the assignments
    // are independent, the result is the same.
    force_device_settings_screen_set = orig.force_device_settings_screen_set ;
    force_device_settings_screen     = orig.force_device_settings_screen     ;

    board_type                  = orig.board_type                 ;
    board_type_set              = orig.board_type_set             ;
    btty_protection_type        = orig.btty_protection_type       ;
    btty_protection_type_set    = orig.btty_protection_type_set   ;
    ltm_inhibit                 = orig.ltm_inhibit                ;
    ltm_inhibit_set             = orig.ltm_inhibit_set            ;
    product_family              = orig.product_family             ;
    product_family_set          = orig.product_family_set         ;
    auto_permission             = orig.auto_permission            ;
    auto_permission_set         = orig.auto_permission_set        ;
    // uph_extended_support has no paired flag, so only its value travels.
    uph_extended_support        = orig.uph_extended_support       ;
    mode_button_config          = orig.mode_button_config         ;
    mode_button_config_set      = orig.mode_button_config_set     ;
    enhanced_reset_control      = orig.enhanced_reset_control     ;
    enhanced_reset_control_set  = orig.enhanced_reset_control_set ;

    upper_threshold_std         = orig.upper_threshold_std        ;
    lower_threshold_std         = orig.lower_threshold_std        ;
    upper_threshold_std_set     = orig.upper_threshold_std_set    ;
    lower_threshold_std_set     = orig.lower_threshold_std_set    ;
    permit_full_level           = orig.permit_full_level          ;
    permit_full_level_set       = orig.permit_full_level_set      ;
    // permit_recovering_full_level and btty_cycle_limit have no flags of their own, unlike
    // btty_cycle_limit_on_start just above.
    permit_recovering_full_level= orig.permit_recovering_full_level;
    btty_cycle_limit_on_start   = orig.btty_cycle_limit_on_start  ;
    btty_cycle_limit_on_start_set     = orig.btty_cycle_limit_on_start_set;
    btty_cycle_limit            = orig.btty_cycle_limit           ;
    check_btty_current          = orig.check_btty_current         ;
    check_btty_current_set      = orig.check_btty_current_set     ;
    no_btty_modulation          = orig.no_btty_modulation         ;
    no_btty_modulation_set      = orig.no_btty_modulation_set     ;
    // permit_btty_modulation_set is a flag with no value field behind it, so it is copied on its
    // own.
    permit_btty_modulation_set  = orig.permit_btty_modulation_set ;
    restart_btty_on_attach      = orig.restart_btty_on_attach     ;
    restart_btty_on_attach_set  = orig.restart_btty_on_attach_set ;
    restart_pass_count_on_attach     = orig.restart_pass_count_on_attach  ;
    restart_pass_count_on_attach_set = orig.restart_pass_count_on_attach_set;

    dhcp_recovery_enabled       = orig.dhcp_recovery_enabled      ;
    keep_alive_rate             = orig.keep_alive_rate            ;
    keep_alive_rate_set         = orig.keep_alive_rate_set        ;
    keep_alive_timeout          = orig.keep_alive_timeout         ;
    keep_alive_timeout_set      = orig.keep_alive_timeout_set     ;
    power_watchdog_timeout      = orig.power_watchdog_timeout     ;
    power_watchdog_timeout_set  = orig.power_watchdog_timeout_set ;
    power_watchdog_action       = orig.power_watchdog_action      ;
    power_watchdog_action_set   = orig.power_watchdog_action_set  ;
    recovery_timeouts_enabled   = orig.recovery_timeouts_enabled  ;
    recovery_timeouts_enabled_set    = orig.recovery_timeouts_enabled_set   ;
    update_timeouts_automatically     = orig.update_timeouts_automatically    ;
    update_timeouts_automatically_set = orig.update_timeouts_automatically_set;
    extended_screen_timeout     = orig.extended_screen_timeout    ;
    encourage_night_charging    = orig.encourage_night_charging   ;

    brightness_time_1           = orig.brightness_time_1          ;
    brightness_time_2           = orig.brightness_time_2          ;
    brightness_level_1          = orig.brightness_level_1         ;
    brightness_level_2          = orig.brightness_level_2         ;

    hardware_reset_frequency    = orig.hardware_reset_frequency   ;
    hardware_reset_time_1       = orig.hardware_reset_time_1      ;
    hardware_reset_time_2       = orig.hardware_reset_time_2      ;
    hardware_reset_action       = orig.hardware_reset_action      ;

    wifi_overrides_ethernet     = orig.wifi_overrides_ethernet    ;
    permit_ethernet             = orig.permit_ethernet            ;

    log_file_rate               = orig.log_file_rate              ;
    log_file_limit              = orig.log_file_limit             ;
    uph_log_limit               = orig.uph_log_limit              ;
    permit_cs_intent            = orig.permit_cs_intent           ;
    permit_cs_intent_set        = orig.permit_cs_intent_set       ;

    user_debug                  = orig.user_debug                 ;
    ethernet_debug              = orig.ethernet_debug             ;
    ethernet_debug_set          = orig.ethernet_debug_set         ;
    expect_ini_file             = orig.expect_ini_file            ;
    uart_detection_forced       = orig.uart_detection_forced      ;
    uart_detection_forced_set   = orig.uart_detection_forced_set  ;

    ltm_debug                   = orig.ltm_debug                  ;
    ltm_debug_toast             = orig.ltm_debug_toast            ;
    ini_file_echo               = orig.ini_file_echo              ;
    ltm_heartbeat               = orig.ltm_heartbeat              ;
    ltm_heartbeat_set           = orig.ltm_heartbeat_set          ;

    permit_lld_set              = orig.permit_lld_set             ;
    permit_lld                  = orig.permit_lld                 ;
    lld_threshold_set           = orig.lld_threshold_set          ;
    lld_threshold               = orig.lld_threshold              ;
    lld_offset                  = orig.lld_offset                 ;

    permit_lvd_set              = orig.permit_lvd_set             ;
    permit_lvd                  = orig.permit_lvd                 ;
    lvd_threshold               = orig.lvd_threshold              ;
    lvd_threshold_set           = orig.lvd_threshold_set          ;
    lvd_offset                  = orig.lvd_offset                 ;

    permit_sld_set              = orig.permit_sld_set             ;
    permit_sld                  = orig.permit_sld                 ;

    docking_mode_set            = orig.docking_mode_set           ;
    docking_mode                = orig.docking_mode               ;

    permit_ltm_icon             = orig.permit_ltm_icon            ;
    permit_ltm_icon_set         = orig.permit_ltm_icon_set        ;

    // The uart product name and serial strings are copied even though setDefaults never assigns
    // them, so a copy can carry values set after construction.
    uart_product_name           = orig.uart_product_name          ;
    uart_product_name_set       = orig.uart_product_name_set      ;
    uart_serial_number          = orig.uart_serial_number         ;
    uart_serial_number_set      = orig.uart_serial_number_set     ;
    uart_authentication         = orig.uart_authentication        ;
    uart_authentication_set     = orig.uart_authentication_set    ;

    // Each of the five uph slots copies its three flags first and then its package, vid and pid
    // values.
    uph_package_1_set           = orig.uph_package_1_set          ;
    uph_vid_1_set               = orig.uph_vid_1_set              ;
    uph_pid_1_set               = orig.uph_pid_1_set              ;
    uph_package_1               = orig.uph_package_1              ;
    uph_vid_1                   = orig.uph_vid_1                  ;
    uph_pid_1                   = orig.uph_pid_1                  ;

    uph_package_2_set           = orig.uph_package_2_set          ;
    uph_vid_2_set               = orig.uph_vid_2_set              ;
    uph_pid_2_set               = orig.uph_pid_2_set              ;
    uph_package_2               = orig.uph_package_2              ;
    uph_vid_2                   = orig.uph_vid_2                  ;
    uph_pid_2                   = orig.uph_pid_2                  ;

    uph_package_3_set           = orig.uph_package_3_set          ;
    uph_vid_3_set               = orig.uph_vid_3_set              ;
    uph_pid_3_set               = orig.uph_pid_3_set              ;
    uph_package_3               = orig.uph_package_3              ;
    uph_vid_3                   = orig.uph_vid_3                  ;
    uph_pid_3                   = orig.uph_pid_3                  ;

    uph_package_4_set           = orig.uph_package_4_set          ;
    uph_vid_4_set               = orig.uph_vid_4_set              ;
    uph_pid_4_set               = orig.uph_pid_4_set              ;
    uph_package_4               = orig.uph_package_4              ;
    uph_vid_4                   = orig.uph_vid_4                  ;
    uph_pid_4                   = orig.uph_pid_4                  ;

    uph_package_5_set           = orig.uph_package_5_set          ;
    uph_vid_5_set               = orig.uph_vid_5_set              ;
    uph_pid_5_set               = orig.uph_pid_5_set              ;
    uph_package_5               = orig.uph_package_5              ;
    uph_vid_5                   = orig.uph_vid_5                  ;
    uph_pid_5                   = orig.uph_pid_5                  ;
  };

  // pins both thresholds at 100 and clears the cycle limits
  public void disable_btty_modulation()
  {
    // None of the _set flags are touched, so no_btty_modulation_set and the threshold flags keep
    // whatever they held. As a worked case, a fresh instance goes from 75/45 thresholds, cycle
    // limit 50 and limit on start 2 to 100/100, 0 and 0. Calling setDefaults afterwards restores
    // 0, 75, 45, 50 and 2.
    no_btty_modulation          = 1;

    upper_threshold_std         = 100;
    lower_threshold_std         = 100;

    btty_cycle_limit_on_start   = 0;
    btty_cycle_limit            = 0;
  }







  /**
   * Each field gets its default value and, where it has one, a cleared flag. The method can reset
   * an instance that is already in use as well as a new one. The uart product name, uart serial
   * number and uph package/vid/pid values are never assigned here, only their flags, so on an old
   * instance those values survive the reset.
   */
  public void setDefaults()
  {
    ini_last_modification_time  = 0;
    configuration_msg           = "";
    configuration_msg_set       = false;
    ltm_setup_rev               = "";
    ltm_setup_rev_set           = false;
    access_level                = 0;
    access_level_set            = false;
    uph_debug                   = 1;
    alt_key_1_str               = "";
    alt_key_1_set               = false;
    alt_key_2_str               = "";
    alt_key_2_set               = false;
    permit_wake_lock            = 0;
    permit_wake_lock_set        = false;
    ltm_stress_test             = 0;
    ltm_stress_test_set         = false;

    force_device_settings_screen_set = false;
    // force_device_settings_screen defaults to 1 while its flag starts false.
    force_device_settings_screen     = 1;

    board_type                  = BOARD_TYPE_DEF;
    board_type_set              = false;
    btty_protection_type        = BTTY_PROTECTION_TYPE_DEF;
    btty_protection_type_set    = false;
    ltm_inhibit                 = 0;
    ltm_inhibit_set             = false;
    product_family              = PRODUCT_FAMILY_DEF;
    product_family_set          = false;
    auto_permission             = 1;
    // auto_permission_set is an int rather than a boolean, so it is cleared with 0.
    auto_permission_set         = 0;
    uph_extended_support        = 0;
    mode_button_config          = MODE_BUTTON_DEF;
    mode_button_config_set      = false;
    enhanced_reset_control      = ERC_DEF;
    enhanced_reset_control_set  = false;

    permit_full_level_set       = false;
    permit_full_level           = 1;
    permit_recovering_full_level= 0;
    // These literals equal BTTY_UPPER_THRESHOLD and BTTY_LOWER_THRESHOLD but do not read them, so
    // editing those constants does not change these defaults.
    upper_threshold_std         = 75;
    lower_threshold_std         = 45;
    upper_threshold_std_set     = false;
    lower_threshold_std_set     = false;
    // The literal 50 matches BTTY_CYCLE_LIMIT and the 1 below matches CHECK_BTTY_CURRENT, but both
    // are written out rather than referenced.
    btty_cycle_limit            = 50;
    check_btty_current          = 1;
    check_btty_current_set      = false;
    no_btty_modulation          = 0;
    no_btty_modulation_set      = false;
    permit_btty_modulation_set  = false;
    restart_btty_on_attach      = 0;
    restart_btty_on_attach_set  = false;
    restart_pass_count_on_attach     = 0;
    restart_pass_count_on_attach_set = false;

    dhcp_recovery_enabled       = 1;
    keep_alive_rate             = KEEP_ALIVE_RATE_DEF;
    keep_alive_rate_set         = false;
    keep_alive_timeout          = KEEP_ALIVE_TIMEOUT_DEF;
    keep_alive_timeout_set      = false;
    power_watchdog_timeout      = POWER_WATCHDOG_TIMEOUT_DEF;
    power_watchdog_timeout_set  = false;
    power_watchdog_action       = POWER_WATCHDOG_ACTION_DEF;
    power_watchdog_action_set   = false;
    recovery_timeouts_enabled   = 1;
    recovery_timeouts_enabled_set    = false;
    update_timeouts_automatically     = 1;
    update_timeouts_automatically_set = false;
    extended_screen_timeout     = 0;
    encourage_night_charging    = 0;

    // These three are reset here but left alone by copy_from.
    export_files                = 0;
    delete_files                = 0;
    reset_debug_counters        = 0;
    brightness_level_1          = BRIGHTNESS_LEVEL_DEF_1;
    brightness_level_2          = BRIGHTNESS_LEVEL_DEF_2;
    // Both brightness times and both hardware reset times default to TIME_DEF, which is -1, and
    // not to the "H:MM" strings declared further down.
    brightness_time_1           = BRIGHTNESS_LEVEL_TIME_DEF_1;
    brightness_time_2           = BRIGHTNESS_LEVEL_TIME_DEF_2;
    hardware_reset_frequency    = HARDWARE_RESET_FREQUENCY_DEF;
    hardware_reset_time_1       = HARDWARE_RESET_TIME_DEF_1;
    hardware_reset_time_2       = HARDWARE_RESET_TIME_DEF_2;
    hardware_reset_action       = HARDWARE_RESET_ACTION_DEF;

    wifi_overrides_ethernet     = DHCP_RECOVERY_ENABLED_DEF;
    permit_ethernet             = ETHERNET_DEBUG_DEF;
    log_file_rate               = LOG_FILE_RATE;
    log_file_limit              = LOG_FILE_LIMIT;
    uph_log_limit               = APH_LOG_LIMIT;
    permit_cs_intent            = 0;
    permit_cs_intent_set        = false;

    user_debug                  = USER_DEBUG_DEF;
    ethernet_debug              = ETHERNET_DEBUG_DEF;
    ethernet_debug_set          = false;
    ltm_debug                   = LTM_DEBUG_DEF;
    ltm_debug_toast             = 1;
    ini_file_echo               = INI_FILE_ECHO_DEF;
    ltm_heartbeat               = LTM_HEARTBEAT_DEF;
    ltm_heartbeat_set           = false;

    // expect_ini_file defaults to 1 through EXPECT_INI_FILE.
    expect_ini_file             = EXPECT_INI_FILE;

    permit_lld_set              = false;
    permit_lld                  = PERMIT_LLD_DEF;
    lld_threshold_set           = false;
    lld_threshold               = LLD_THRESHOLD_DEF;
    lld_offset                  = LLD_OFFSET_DEF;

    permit_lvd_set              = false;
    permit_lvd                  = PERMIT_LVD_DEF;
    lvd_threshold               = LVD_THRESHOLD_DEF;
    lvd_threshold_set           = false;
    lvd_offset                  = LVD_OFFSET_DEF;

    permit_sld_set              = false;
    permit_sld                  = PERMIT_SLD_DEF;

    docking_mode_set            = false;
    docking_mode                = DOCKING_MODE_DEF;

    permit_ltm_icon             = PERMIT_LTM_ICON_DEF;
    permit_ltm_icon_set         = false;

    // These two uart flags start true, unlike every other paired flag in this method.
    uart_detection_forced       = 1;
    uart_detection_forced_set   = true;
    // Only the flags are cleared here; the name and serial strings are left as they are.
    uart_product_name_set       = false;
    uart_serial_number_set      = false;
    uart_authentication         = UART_AUTHENTICATION_DEF;
    uart_authentication_set     = true;

    // For all five uph slots, only the flags are cleared and the package, vid and pid values are
    // left as they stand.
    uph_package_1_set           = false;
    uph_vid_1_set               = false;
    uph_pid_1_set               = false;

    uph_package_2_set           = false;
    uph_vid_2_set               = false;
    uph_pid_2_set               = false;

    uph_package_3_set           = false;
    uph_vid_3_set               = false;
    uph_pid_3_set               = false;

    uph_package_4_set           = false;
    uph_vid_4_set               = false;
    uph_pid_4_set               = false;

    uph_package_5_set           = false;
    uph_vid_5_set               = false;
    uph_pid_5_set               = false;

    // Last assignment in the method; it takes the limit on start of 2 from
    // BTTY_CYCLE_LIMIT_ON_START.
    btty_cycle_limit_on_start   = BTTY_CYCLE_LIMIT_ON_START;
    btty_cycle_limit_on_start_set= false;
  }

  long ini_last_modification_time;  /**< the last time the ini file was modified  */
  /**
   * Package-visible fields, marked public only where shown, are read and written directly by other
   * code; there are no accessors.
   */
  public String configuration_msg;
  boolean configuration_msg_set;
  public String ltm_setup_rev;
  boolean ltm_setup_rev_set;

  /**
   * access_level is 0 after setDefaults.
   */
  int access_level;
  boolean access_level_set;

  int uph_debug;

  String alt_key_1_str;
  boolean alt_key_1_set;
  String alt_key_2_str;
  boolean alt_key_2_set;
  int permit_wake_lock;
  boolean permit_wake_lock_set;
  public int ltm_stress_test;
  boolean ltm_stress_test_set;

  /**
   * Each _set boolean in this block is paired with the value next to it: setDefaults clears it and
   * copy_from copies it along with that value.
   */
  boolean force_device_settings_screen_set;
  int force_device_settings_screen;

  /**
   * board_type defaults to 1, inside the 1 to 3 pair given by BOARD_TYPE_MIN and BOARD_TYPE_MAX.
   */
  public int board_type;
  boolean board_type_set;
  public int btty_protection_type;
  boolean btty_protection_type_set;
  int ltm_inhibit;
  boolean ltm_inhibit_set;
  public int product_family;
  boolean product_family_set;
  /**
   * The auto_permission pair uses an int flag, so code that tests it compares numbers rather than
   * reading a boolean.
   */
  int auto_permission;
  int auto_permission_set;
  public int uph_extended_support;
  int mode_button_config;
  boolean mode_button_config_set;
  int enhanced_reset_control;
  boolean enhanced_reset_control_set;

  public int permit_full_level;
  boolean permit_full_level_set;
  public int permit_recovering_full_level;
  /**
   * The defaults are 75 and 45, and disable_btty_modulation sets both to 100.
   */
  public int upper_threshold_std;
  public int lower_threshold_std;
  boolean upper_threshold_std_set;
  boolean lower_threshold_std_set;
  int check_btty_current;
  boolean check_btty_current_set;
  /**
   * btty_cycle_limit has no flag; it defaults to 50 and is zeroed by disable_btty_modulation.
   */
  public int btty_cycle_limit;
  public int btty_cycle_limit_on_start;
  boolean btty_cycle_limit_on_start_set;
  public int no_btty_modulation;
  boolean no_btty_modulation_set;
  /**
   * Flag with no value field of its own; it is cleared by setDefaults and copied by copy_from.
   */
  boolean permit_btty_modulation_set;
  int restart_btty_on_attach;
  boolean restart_btty_on_attach_set;
  int restart_pass_count_on_attach;
  boolean restart_pass_count_on_attach_set;

  /**
   * dhcp_recovery_enabled defaults to 1 and, like several ints below, has no paired flag.
   */
  public int dhcp_recovery_enabled;
  public int keep_alive_rate;
  boolean keep_alive_rate_set;
  public int keep_alive_timeout;
  boolean keep_alive_timeout_set;

  public int power_watchdog_timeout;
  boolean power_watchdog_timeout_set;
  public int power_watchdog_action;
  boolean power_watchdog_action_set;

  public int recovery_timeouts_enabled;
  boolean recovery_timeouts_enabled_set;
  public int update_timeouts_automatically;
  boolean update_timeouts_automatically_set;

  /**
   * The fields from here through reset_debug_counters carry no flags.
   */
  public int extended_screen_timeout;
  public int encourage_night_charging;
  /**
   * These three are reset to 0 by setDefaults but skipped by copy_from.
   */
  public int export_files;
  public int delete_files;
  public int reset_debug_counters;

  /**
   * The brightness levels default to 0 and the brightness times to -1.
   */
  public int brightness_level_1;
  public int brightness_level_2;
  public int brightness_time_1;
  public int brightness_time_2;

  /**
   * hardware_reset_frequency defaults to HARDWARE_RESET_FREQUENCY_DEF, which is 0, not
   * HARDWARE_RESET_FREQUENCY; the two reset times default to -1 and the action to 1.
   */
  public int hardware_reset_frequency;
  public int hardware_reset_time_1;
  public int hardware_reset_time_2;
  public int hardware_reset_action;

  public int wifi_overrides_ethernet;
  public int permit_ethernet;
  public int log_file_rate;
  public int log_file_limit;
  int uph_log_limit;
  int permit_cs_intent;
  boolean permit_cs_intent_set;

  public int user_debug;
  public int ethernet_debug;
  boolean ethernet_debug_set;
  public int ltm_debug;
  int ltm_debug_toast;
  int ini_file_echo;
  int ltm_heartbeat;
  boolean ltm_heartbeat_set;

  /**
   * Neither expect_ini_file nor ini_file_echo has a flag; their defaults come from EXPECT_INI_FILE
   * (1) and INI_FILE_ECHO_DEF (0).
   */
  int expect_ini_file;
  int uart_detection_forced;
  boolean uart_detection_forced_set;

  /**
   * The lld group defaults to permit 1, threshold 45 and offset 10; only the permit and threshold
   * have flags.
   */
  boolean permit_lld_set;
  public int permit_lld;
  boolean lld_threshold_set;
  public int lld_threshold;              /**< user setting for LLD */
  public int lld_offset;
  /**
   * The lvd group defaults to permit 1, threshold 3700 and offset 100, and again the offset has no
   * flag.
   */
  boolean permit_lvd_set;
  public int permit_lvd;
  public int lvd_threshold;              /**< user setting for LVD */
  boolean lvd_threshold_set;
  public int lvd_offset;
  /**
   * permit_sld defaults to 0, within the 0 to 360 given by PERMIT_SLD_MIN and PERMIT_SLD_MAX.
   */
  boolean permit_sld_set;
  public int permit_sld;

  boolean docking_mode_set;
  int docking_mode;               /**< 0 off | 1 with battery-module | 2 without battery-module */

  /**
   * permit_ltm_icon defaults to 1, matching PERMIT_LTM_ICON_MAX.
   */
  public int permit_ltm_icon;
  boolean permit_ltm_icon_set;

  /**
   * The uart strings are null on a new instance until something outside setDefaults assigns them.
   */
  String uart_product_name;
  boolean uart_product_name_set;
  String uart_serial_number;
  boolean uart_serial_number_set;
  int uart_authentication;
  boolean uart_authentication_set;

  /**
   * There are five parallel uph slots, each holding a package string and vid and pid ints with one
   * flag apiece; setDefaults clears only the flags.
   */
  boolean uph_package_1_set;
  boolean uph_vid_1_set;
  boolean uph_pid_1_set;
  public String uph_package_1;
  public int uph_vid_1;
  public int uph_pid_1;

  boolean uph_package_2_set;
  boolean uph_vid_2_set;
  boolean uph_pid_2_set;
  public String uph_package_2;
  public int uph_vid_2;
  public int uph_pid_2;

  boolean uph_package_3_set;
  boolean uph_vid_3_set;
  boolean uph_pid_3_set;
  public String uph_package_3;
  public int uph_vid_3;
  public int uph_pid_3;

  boolean uph_package_4_set;
  boolean uph_vid_4_set;
  boolean uph_pid_4_set;
  public String uph_package_4;
  public int uph_vid_4;
  public int uph_pid_4;

  boolean uph_package_5_set;
  boolean uph_vid_5_set;
  boolean uph_pid_5_set;
  public String uph_package_5;
  public int uph_vid_5;
  public int uph_pid_5;



  /**
   * All three log constants are 0 and feed log_file_rate, log_file_limit and uph_log_limit in
   * setDefaults.
   */
  static final int     LOG_FILE_RATE             = 0;
  static final int     LOG_FILE_LIMIT            = 0;
  static final int     APH_LOG_LIMIT             = 0;

  /**
   * MIN, DEF and MAX triples; setDefaults reads only the DEF member of each triple it uses.
   */
  static final int     BOARD_TYPE_MIN            = 1;
  static final int     BOARD_TYPE_DEF            = 1;
  static final int     BOARD_TYPE_MAX            = 3;

  /**
   * BTTY_PROTECTION_TYPE_DEF and BTTY_PROT_TYPE_DEF are both 1, and setDefaults uses the first.
   */
  static final int     BTTY_PROTECTION_TYPE_DEF  = 1;
  static final int     BTTY_PROT_TYPE_MIN        = 1;
  static final int     BTTY_PROT_TYPE_DEF        = 1;
  static final int     BTTY_PROT_TYPE_MAX        = 2;

  /**
   * The default of 2 equals PRODUCT_FAMILY_MAX, and both family values have named constants below.
   */
  static final int     PRODUCT_FAMILY_MIN        = 1;
  static final int     PRODUCT_FAMILY_DEF        = 2;
  static final int     PRODUCT_FAMILY_MAX        = 2;
  static final int     PRODUCT_FAMILY_simulcharge= 1;
  static final int     PRODUCT_FAMILY_lavasync   = 2;

  /**
   * Mode button and ERC defaults both sit at their MAX of 2, and ERC_MIN is 0 rather than 1.
   */
  static final int     MODE_BUTTON_MIN           = 1;
  static final int     MODE_BUTTON_DEF           = 2;
  static final int     MODE_BUTTON_MAX           = 2;

  static final int     ERC_MIN                   = 0;
  static final int     ERC_DEF                   = 2;
  static final int     ERC_MAX                   = 2;

  /**
   * BTTY_CYCLE_MIN and BTTY_CYCLE_MAX are not consulted by any method in this class.
   */
  static final int     BTTY_CYCLE_MIN            = 4;
  static final int     BTTY_CYCLE_MAX            = 10000;

  /**
   * BTTY_CYCLE_LIMIT matches the literal 50 in setDefaults without being referenced there.
   */
  static final int     BTTY_CYCLE_LIMIT          = 50;

  /**
   * BTTY_CYCLE_LIMIT_ON_START is the one constant that setDefaults actually reads for a cycle
   * limit.
   */
  static final int     BTTY_CYCLE_LIMIT_ON_START = 2;

  static final int     CHECK_BTTY_CURRENT        = 1;

  /**
   * Keep-alive rate defaults to 2 and timeout to 5, each within 0 to 60.
   */
  static final int     KEEP_ALIVE_RATE_MIN       = 0;
  static final int     KEEP_ALIVE_RATE_DEF       = 2;
  static final int     KEEP_ALIVE_RATE_MAX       = 60;
  static final int     KEEP_ALIVE_TIMEOUT_MIN    = 0;
  static final int     KEEP_ALIVE_TIMEOUT_DEF    = 5;
  static final int     KEEP_ALIVE_TIMEOUT_MAX    = 60;

  /**
   * DHCP_RECOVERY_ENABLED_DEF is 1; setDefaults assigns it to wifi_overrides_ethernet.
   */
  static final int     DHCP_RECOVERY_ENABLED_DEF = 1;

  /**
   * These thresholds are 20, 45 and 75; the last two equal the literals in setDefaults.
   */
  static final int     BTTY_MIN_THRESHOLD        = 20;
  static final int     BTTY_LOWER_THRESHOLD      = 45;
  static final int     BTTY_UPPER_THRESHOLD      = 75;

  /**
   * Watchdog timeout defaults to 7 within 0 to 60, and action defaults to 1 within 0 to 1.
   */
  static final int     POWER_WATCHDOG_TIMEOUT_MIN=  0;
  static final int     POWER_WATCHDOG_TIMEOUT_DEF=  7;
  static final int     POWER_WATCHDOG_TIMEOUT_MAX= 60;
  static final int     POWER_WATCHDOG_ACTION_MIN =  0;
  static final int     POWER_WATCHDOG_ACTION_DEF =  1;
  static final int     POWER_WATCHDOG_ACTION_MAX =  1;

  /**
   * setDefaults takes the DEF of 0, not HARDWARE_RESET_FREQUENCY of 240.
   */
  static final int     HARDWARE_RESET_FREQUENCY_MIN =  0;
  static final int     HARDWARE_RESET_FREQUENCY_DEF =  0;
  static final int     HARDWARE_RESET_FREQUENCY_MAX =  5000;
  static final int     HARDWARE_RESET_FREQUENCY     = 240;

  /**
   * Hardware reset action defaults to 1 within 0 to 3.
   */
  static final int     HARDWARE_RESET_ACTION_MIN    =  0;
  static final int     HARDWARE_RESET_ACTION_DEF    =  1;
  static final int     HARDWARE_RESET_ACTION_MAX    =  3;

  /**
   * ETHERNET_DEBUG_DEF is 1 and sets both ethernet_debug and permit_ethernet in setDefaults.
   */
  static final int     ETHERNET_DEBUG_MIN        = 0;
  static final int     ETHERNET_DEBUG_DEF        = 1;
  static final int     ETHERNET_DEBUG_MAX        = 3;

  static final int     EXPECT_INI_FILE           = 1;
  /**
   * Public so that code outside the package can read these two fixed names.
   */
  public  static final String  UART_LAVA_NAME    = "FT232R-LAVARBM";
  public  static final String  UART_USER_FILTER  = "FT232R-USER";

  /**
   * uart_authentication defaults to 0 within 0 to 2, and its flag starts true.
   */
  static final int     UART_AUTHENTICATION_MIN   = 0;
  static final int     UART_AUTHENTICATION_DEF   = 0;
  static final int     UART_AUTHENTICATION_MAX   = 2;


  static final int     MIN_PACKAGE_NAME_LEN      = 5;      //constant for the input validations
  /**
   * Minimum lengths are 5 for a uart product name and 8 for a uart serial number.
   */
  static final int     MIN_UART_PRODUCT_NAME     = 5;
  static final int     MIN_UART_SERIAL_NUMBER    = 8;

  static final int     USE_DEVELOPMENT_OVERRIDES = 0;


  /**
   * Public title and file name strings for the debug log.
   */
  public static final String  DBG_LOG_TITLE  = "LAVA LTM LOG";
  public static final String  DBG_LOG_FILE   = "LAVA_LTM_LOG.txt";


  /**
   * Defaults for the lld and lvd fields, used directly by setDefaults.
   */
  static final int     LLD_THRESHOLD_DEF = 45;
  static final int     LLD_OFFSET_DEF    = 10;
  static final int     LVD_THRESHOLD_DEF = 3700;
  static final int     LVD_OFFSET_DEF    = 100;
  static final int     PERMIT_LLD_DEF    = 1;
  static final int     PERMIT_LVD_DEF    = 1;
  static final int     PERMIT_SLD_MIN    = 0;
  static final int     PERMIT_SLD_DEF    = 0;
  static final int     PERMIT_SLD_MAX    = 360;

  /**
   * DOCKING_MODE_DEF equals DOCKING_MODE_OFF, so a new instance starts with docking off.
   */
  static final int     DOCKING_MODE_OFF     = 0;
  static final int     DOCKING_MODE_WITH_BM = 1;
  static final int     DOCKING_MODE_NO_BM   = 2;
  static final int     DOCKING_MODE_DEF     = 0;


  /**
   * The icon permission range is 0 to 1, with a default of 1.
   */
  static final int     PERMIT_LTM_ICON_MIN = 0;
  static final int     PERMIT_LTM_ICON_DEF = 1;
  static final int     PERMIT_LTM_ICON_MAX = 1;

  /**
   * ltm_debug defaults to 0 within 0 to 10000, and user_debug defaults to 1 within 0 to 3.
   */
  static final int     LTM_DEBUG_MIN      = 0;
  static final int     LTM_DEBUG_DEF      = 0;
  static final int     LTM_DEBUG_MAX      = 10000;

  static final int     USER_DEBUG_MIN     = 0;
  static final int     USER_DEBUG_DEF     = 1;
  static final int     USER_DEBUG_MAX     = 3;
  static final int     INI_FILE_ECHO_DEF  = 0;
  /**
   * ltm_heartbeat defaults to 0 within 0 to 1440.
   */
  static final int     LTM_HEARTBEAT_MIN  = 0;
  static final int     LTM_HEARTBEAT_DEF  = 0;
  static final int     LTM_HEARTBEAT_MAX  = 1440;

  /**
   * Public name and tag strings.
   */
  public static final String  ID_NAME  = "LTM APP";
  public static final String  ID_TAG   = "LTM-APP";

  /**
   * These string times and int levels are not read by setDefaults, which uses TIME_DEF and the 0
   * levels instead.
   */
  static final String  BRIGHTNESS_LEVEL_TIME_1   = "1:00";
  static final String  BRIGHTNESS_LEVEL_TIME_2   = "6:00";
  static final int BRIGHTNESS_LEVEL_1 = 15;
  static final int BRIGHTNESS_LEVEL_2 = 85;

  static final String  HARDWARE_RESET_TIME_1   = "1:00";
  static final String  HARDWARE_RESET_TIME_2   = "2:00";

  /**
   * TIME_DEF of -1 feeds all six time defaults below, so a time still at -1 after setDefaults has
   * not been given a real value.
   */
  static final int  TIME_DEF   = -1;
  static final int  BRIGHTNESS_LEVEL_DEF_1   = 0;
  static final int  BRIGHTNESS_LEVEL_DEF_2   = 0;
  static final int  BRIGHTNESS_LEVEL_TIME_DEF   = TIME_DEF;
  static final int  BRIGHTNESS_LEVEL_TIME_DEF_1 = TIME_DEF;
  static final int  BRIGHTNESS_LEVEL_TIME_DEF_2 = TIME_DEF;
  static final int  HARDWARE_RESET_TIME_DEF   = TIME_DEF;
  static final int  HARDWARE_RESET_TIME_DEF_1 = TIME_DEF;
  static final int  HARDWARE_RESET_TIME_DEF_2 = TIME_DEF;
}
