/*
 * Loads the settings file LTM_CFG.txt from the app's external files directory into the shared
 * UserConfig held here, and writes UserConfig values back out as key=value lines. readConfig first
 * restores defaults, then applies each recognised line in file order through parseIntInRange and
 * parseTimeOfDay, which fall back to a default on bad input instead of throwing. If
 * btty-cycle-limit-on-start was absent, readConfig rewrites the file with that key added, then
 * forces the battery, LLD and LVD values into a consistent order. The four static write methods
 * each emit one section to a caller-owned FileWriter in the key=value form the reader parses,
 * mostly only for values whose flag is on. configReady reports whether the last read parsed an
 * existing file without error.
 */
package com.melrarex.tabletmanager7;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class LtmConfigFile{
	
	/**
	 * True only after readConfig has found the file and read it without an exception; readConfig
	 * clears it at the start and resetConfig clears it, so a missing file or a failed read leaves
	 * it false.
	 */
	public boolean configReady=false;
	
	/**
	 * One instance for the object's lifetime: readConfig and resetConfig update its fields in
	 * place, so code holding this reference sees each reload without fetching it again.
	 */
	public final UserConfig config = new UserConfig();
	
	/**
	 * Used here only to locate the external files directory that holds LTM_CFG.txt.
	 */
	public final Context context;
	
	/**
	 * Stores the context only; nothing is read until readConfig is called, so config keeps what
	 * UserConfig's constructor gave it until then.
	 */
	public LtmConfigFile(Context context){
	
		this.context = context;
	}
	
	/**
	 * Parses option as a decimal integer and returns it if lower <= value <= upper, otherwise
	 * defaultValue; note that upper comes before lower in the parameters. Out-of-range input is
	 * replaced, not clamped: parseIntInRange(1, 0, 1, "2") gives 1, and parseIntInRange(9999, 4,
	 * 50, "3") gives 50. The default need not lie inside the range, which callers use as a marker:
	 * parseIntInRange(65535, 1, 0, "abc") gives 0.
	 */
	public static int parseIntInRange(final int upper, final int lower, final int defaultValue, final String option){
	
		int returnValue = defaultValue;
		
		try{//failure will result in return of defaultValue
			
			// Integer.valueOf throws NumberFormatException for text that is not an integer, for
			// null and for values beyond int range, and the empty catch turns each of these into
			// the default.
			returnValue = Integer.valueOf(option);
			
			if(returnValue > upper || returnValue < lower){
			
				returnValue = defaultValue;
			}
		}
		catch(Exception e){}
		
		return returnValue;
	}
	
	/**
	 * Converts a time written as H, HH, H:MM or HH:MM into the integer hours*100+minutes, for
	 * example "7" to 700 and "17:30" to 1730. Hours must be 0 to 23 and minutes 0 to 59, so
	 * "24:00" and "7:60" both give -1.
	 */
	public static int parseTimeOfDay(final String timeString){
	
		// -1 is both the failure result and what an unset time holds; a null timeString throws
		// inside the try and also ends here as -1.
		int returnTime = -1;
		
		try{
			if(timeString.indexOf(":") == -1){//integer value - that is hours (with min as 00)
			
				int hours = Integer.valueOf(timeString);
				
				if(hours >= 0 && hours <= 23){
				
					returnTime = hours*100;
				}
			}
			else{//string contains a colon

				// Exactly one colon is accepted: "7:05:00" splits into three parts and stays -1.
				// Minutes are parsed as a number, so "7:5" also gives 705.
				String[] separated = timeString.split(":");
				
				if(separated.length == 2){
				
					int hours = Integer.valueOf(separated[0]);
					int min = Integer.valueOf(separated[1]);
					
					if(hours >= 0 && hours <= 23 && min >= 0 && min <= 59){
					
						returnTime = hours*100 + min;
					}
				}
			}
		}
		catch(Exception e){}
		
		return returnTime;
	}
	
	/**
	 * The inverse of parseTimeOfDay: 705 gives "7:05", and -1 (unset) stays "-1".
	 */
	public static String formatTimeOfDay(final int time){
	
		// A negative time is written as its plain number, so an unset -1 is saved as "-1";
		// parseTimeOfDay reads that back as hours -1, which fails the 0 to 23 check and yields -1
		// again, keeping the round trip stable.
		return time < 0 ? Integer.toString(time) : time / 100 + ":" + String.format("%02d", time % 100);
	}
	
	
	/**
	 * Writes the general section as indent + key=value + CRLF lines to a writer the caller opens
	 * and closes. Optional keys appear only when their flag is on, and the model-specific key
	 * follows product_family: board-type for family 1, btty-protection-type for family 2, neither
	 * otherwise. Any write exception ends the section silently, so lines after a failure are
	 * missing and the caller is not told.
	 */
	public static void writeGeneralSettings(final FileWriter output, final String indent, final UserConfig config){
	
		//GENERAL SETTINGS
		try{
			if(config.configuration_msg_set){
				output.write(indent + "configuration=" + config.configuration_msg + "\r\n");
			}
			output.write(indent + "product-family=" + config.product_family + "\r\n");
			if(config.product_family == 1){
				output.write(indent + "board-type=" + config.board_type + "\r\n");
			}
			if(config.product_family == 2){
				output.write(indent + "btty-protection-type=" + config.btty_protection_type + "\r\n");
			}
			if(config.ltm_inhibit_set){
				output.write(indent + "ltm-inhibit=" + config.ltm_inhibit + "\r\n");
			}
			// auto_permission_set is an int flag, which readConfig sets to 1; any non-zero value
			// counts as set.
			if(config.auto_permission_set != 0){
				output.write(indent + "auto-permission=" + config.auto_permission + "\r\n");
			}			
			
			if(config.mode_button_config_set){
				output.write(indent + "mode-button=" + config.mode_button_config + "\r\n");
			}
			
			if(config.docking_mode_set){
				output.write(indent + "cradle-mode=" + config.docking_mode + "\r\n");
			}
			
			if(config.enhanced_reset_control_set){
				output.write(indent + "erc=" + config.enhanced_reset_control + "\r\n");
			}
		}
		catch(Exception e){}		
	}	
	
	/**
	 * Writes the battery, network, brightness, reset and LLD/LVD keys. Thresholds, both cycle
	 * limits, permit-ethernet, keep-alive-rate, the two timeout switches, brightness and the lld,
	 * lvd and sld keys are written every time, while the rest follow their flags or non-zero
	 * tests; an exception stops the section without notice.
	 */
	public static void writeBatterySettings(final FileWriter output, final String indent, final UserConfig config){
	
		//BATTERY SETTINGS
		try{
			// For a config loaded by readConfig these are the values after its plausibility pass,
			// so with no_btty_modulation at 1 both are written as 100.
			output.write(indent + "btty-upper-threshold=" + config.upper_threshold_std + "\r\n");
			output.write(indent + "btty-lower-threshold=" + config.lower_threshold_std + "\r\n");		
			if(config.permit_full_level_set){
				output.write(indent + "permit-full-level=" + config.permit_full_level + "\r\n");
			}							
			output.write(indent + "btty-cycle-limit-on-start=" + config.btty_cycle_limit_on_start + "\r\n");
			
			output.write(indent + "btty-cycle-limit=" + config.btty_cycle_limit + "\r\n");
			
			if(config.check_btty_current_set){
				output.write(indent + "check-btty-current=" + config.check_btty_current + "\r\n");
			}
			
			if(config.no_btty_modulation_set){
				output.write(indent + "no-btty-modulation=" + config.no_btty_modulation + "\r\n");
			}

			if(config.restart_btty_on_attach_set){
				output.write(indent + "restart-btty-on-attach=" + config.restart_btty_on_attach + "\r\n");
			}
			if(config.restart_pass_count_on_attach_set){
				output.write(indent + "restart-pass-count-on-attach=" + config.restart_pass_count_on_attach + "\r\n");
			}
			output.write(indent + "permit-ethernet=" + config.permit_ethernet + "\r\n");
			// The Wi-Fi override and DHCP recovery keys are written only when permit_ethernet is
			// 1; with 0, a later reload leaves both at their defaults.
			if(config.permit_ethernet == 1){
				output.write(indent + "wifi-overrides-ethernet=" + config.wifi_overrides_ethernet + "\r\n");
				output.write(indent + "dhcp-recovery=" + config.dhcp_recovery_enabled + "\r\n");
			}			
			output.write(indent + "keep-alive-rate=" + config.keep_alive_rate + "\r\n");
			
			if(config.power_watchdog_action_set){
				output.write(indent + "power-watchdog-action=" + config.power_watchdog_action + "\r\n");
			}

			// The space after the equals sign does not matter on reload because readConfig strips
			// all whitespace before splitting the line.
			output.write(indent + "update-timeouts-automatically= " + config.update_timeouts_automatically + "\r\n");
			output.write(indent + "recovery-timeouts-enabled=" + config.recovery_timeouts_enabled + "\r\n");
					
			// Times go through formatTimeOfDay so that parseTimeOfDay can read them back, for
			// example 1730 is written as "17:30".
			output.write(indent + "brightness-level1-time=" + formatTimeOfDay(config.brightness_time_1) + "\r\n");
			output.write(indent + "brightness-level2-time=" + formatTimeOfDay(config.brightness_time_2) + "\r\n");
			output.write(indent + "brightness-level1=" + config.brightness_level_1 + "\r\n");
			output.write(indent + "brightness-level2=" + config.brightness_level_2 + "\r\n");
			if(config.extended_screen_timeout != 0){
			
				output.write(indent + "extended-screen-timeout=" + config.extended_screen_timeout + "\r\n");
			}			
			
			if(config.permit_ltm_icon_set){
			
				output.write(indent + "permit-ltm-icon=" + config.permit_ltm_icon + "\r\n");
			}

			// The reset times and action are written only alongside a positive frequency; with
			// frequency 0 or less none of these four keys is saved.
			if(config.hardware_reset_frequency > 0){
			
				output.write(indent + "hardware-reset-frequency=" + config.hardware_reset_frequency + "\r\n");
				output.write(indent + "hardware-reset-time-1=" + formatTimeOfDay(config.hardware_reset_time_1) + "\r\n");
				output.write(indent + "hardware-reset-time-2=" + formatTimeOfDay(config.hardware_reset_time_2) + "\r\n");
				output.write(indent + "hardware-reset-action=" + config.hardware_reset_action + "\r\n");
			}
			
			output.write(indent + "lld-permitted=" + config.permit_lld + "\r\n");
			output.write(indent + "lld-threshold=" + config.lld_threshold + "\r\n");
			output.write(indent + "lld-offset=" + config.lld_offset + "\r\n");

			output.write(indent + "lvd-permitted=" + config.permit_lvd + "\r\n");
			output.write(indent + "lvd-threshold=" + config.lvd_threshold + "\r\n");
			output.write(indent + "lvd-offset=" + config.lvd_offset + "\r\n");
			
			output.write(indent + "sld-permitted=" + config.permit_sld + "\r\n");
			
			if(config.force_device_settings_screen_set){
				output.write(indent + "force-device-settings-screen=" + config.force_device_settings_screen + "\r\n");
			}
		}
		catch(Exception e){}
	}	
	
	/**
	 * Writes the UART name, the numbered package entries with their vid and pid, and access-level.
	 * A vid or pid line is written only inside its package's block, so an id whose package is
	 * unset is not saved.
	 */
	public static void writeUphSettings(final FileWriter output, final String indent, final UserConfig config){
	
		//UPH SETTINGS
		try{
			
			if(config.uart_product_name_set){
			
				output.write(indent + "uart-product-name=" + config.uart_product_name + "\r\n");
			}
			
			if(config.uph_package_1_set){
			
				output.write(indent + "uph-package-1=" + config.uph_package_1 + "\r\n");
						
				if(config.uph_vid_1_set){
			
					output.write(indent + "uph-vid-1=" + config.uph_vid_1 + "\r\n");
				}
				if(config.uph_pid_1_set){
			
					output.write(indent + "uph-pid-1=" + config.uph_pid_1 + "\r\n");
				}
			}
			
			if(config.uph_package_2_set){
			
				output.write(indent + "uph-package-2=" + config.uph_package_2 + "\r\n");
						
				if(config.uph_vid_2_set){
			
					output.write(indent + "uph-vid-2=" + config.uph_vid_2 + "\r\n");
				}
				if(config.uph_pid_2_set){
			
					output.write(indent + "uph-pid-2=" + config.uph_pid_2 + "\r\n");
				}
			}
			
			// Any other value, including others from 0 to 99 that the reader accepts, leaves out
			// packages 3 to 5 and the uph-extended-support key itself.
			if(config.uph_extended_support == 5){
				// The reader takes packages 3 to 5 only after this line.
				output.write(indent + "uph-extended-support=" + config.uph_extended_support + "\r\n");
			
				if(config.uph_package_3_set){
			
					output.write(indent + "uph-package-3=" + config.uph_package_3 + "\r\n");
						
					if(config.uph_vid_3_set){
			
						output.write(indent + "uph-vid-3=" + config.uph_vid_3 + "\r\n");
					}
					if(config.uph_pid_3_set){
			
						output.write(indent + "uph-pid-3=" + config.uph_pid_3 + "\r\n");
					}
				}

				if(config.uph_package_4_set){
			
					output.write(indent + "uph-package-4=" + config.uph_package_4 + "\r\n");
						
					if(config.uph_vid_4_set){
			
						output.write(indent + "uph-vid-4=" + config.uph_vid_4 + "\r\n");
					}
					if(config.uph_pid_4_set){
			
						output.write(indent + "uph-pid-4=" + config.uph_pid_4 + "\r\n");
					}
				}

				if(config.uph_package_5_set){
			
					output.write(indent + "uph-package-5=" + config.uph_package_5 + "\r\n");
						
					if(config.uph_vid_5_set){
			
						output.write(indent + "uph-vid-5=" + config.uph_vid_5 + "\r\n");
					}
					if(config.uph_pid_5_set){
			
						output.write(indent + "uph-pid-5=" + config.uph_pid_5 + "\r\n");
					}
				}
				
			}
			
			// Zero is not written, so a reload keeps whatever setDefaults gives access_level.
			if(config.access_level != 0){
			
				output.write(indent + "access-level=" + config.access_level + "\r\n");
			}
		}
		catch(Exception e){}
	}


	/**
	 * Writes the logging and debug keys; log-file-rate, log-file-limit and user-debug are always
	 * written and the rest depend on flags or non-zero values.
	 */
	public static void writeDebugSettings(final FileWriter output, final String indent, final UserConfig config){
	
		//DEBUG SETTINGS
		try{
					
			if(config.permit_cs_intent_set){
				output.write(indent + "permit-cs-intent=" + config.permit_cs_intent + "\r\n");
			}
			
			output.write(indent + "log-file-rate=" + config.log_file_rate + "\r\n");
			
			output.write(indent + "log-file-limit=" + config.log_file_limit + "\r\n");			
			
			output.write(indent + "user-debug=" + config.user_debug + "\r\n");
			
			// Written when the file set it or the value is at least 1, so a non-zero level is kept
			// even when it did not come from a parsed line.
			if(config.ethernet_debug_set || config.ethernet_debug >=1){
			
				
				output.write(indent + "ethernet-debug=" + config.ethernet_debug + "\r\n");
			}
			
			// ltm-debug-toast is saved only together with a non-zero ltm-debug, so with ltm-debug
			// 0 a reload restores the toast default.
			if(config.ltm_debug != 0){
				
				output.write(indent + "ltm-debug=" + config.ltm_debug + "\r\n");
				output.write(indent + "ltm-debug-toast=" + config.ltm_debug_toast + "\r\n");
			}

			if(config.ini_file_echo != 0){
			
				output.write(indent + "ini-file-echo=" + config.ini_file_echo + "\r\n");
			}
						
			if(config.ltm_heartbeat != 0){
			
				output.write(indent + "ltm-heartbeat=" + config.ltm_heartbeat + "\r\n");
			}

			if(config.permit_wake_lock_set){
			
				output.write(indent + "permit-wake-lock=" + config.permit_wake_lock + "\r\n");
			}
			
			if(config.ltm_stress_test_set){
			
				output.write(indent + "ltm-stress-test=" + config.ltm_stress_test + "\r\n");
			}
			
			// The alt keys are written from the raw strings readConfig stored, which already have
			// their whitespace stripped.
			if(config.alt_key_1_set){
			
				output.write(indent + "alt-key-1=" + config.alt_key_1_str + "\r\n");
			}
			if(config.alt_key_2_set){
			
				output.write(indent + "alt-key-2=" + config.alt_key_2_str + "\r\n");
			}

			
			if(config.ltm_setup_rev_set){
				output.write(indent + "ltm-setup-rev=" + config.ltm_setup_rev + "\r\n");
			}
		}
		catch(Exception e){}
	}		
	
	/**
	 * Rebuilds config from LTM_CFG.txt and returns configReady. Defaults are restored first, so
	 * keys missing from the file keep default values and a missing file returns false with
	 * defaults only. Lines are applied in order, so for most keys the last line wins, while the
	 * name, package, vid, pid and alt-key keys are taken only while their flag is still false. The
	 * plausibility checks at the end run in every case, including a missing file or a failed read.
	 */
	public final boolean readConfig(){


        InputStream inputStream = null;
		BufferedReader reader = null;
		
		//update the configuration class 'config' - not internal local class or static class variables
		
		try{
			// Cleared before anything else so that a read that throws or finds no file never
			// reports true.
			configReady = false;
			
			File externalDir = context.getExternalFilesDir(null);
			
			
								
			config.setDefaults();					

			File configFileActive = new File(externalDir, "LTM_CFG.txt");
			
			Log.e("ConfigFile","configFileActive " + configFileActive.exists());
			
			if(configFileActive.exists()){
			
				inputStream = new FileInputStream(configFileActive);
				
				reader = new BufferedReader(new InputStreamReader(inputStream));
			
				
				String line = reader.readLine();
				
				// sawCfgEnd switches to 1 at the first line that is exactly [LTM-END], with no
				// surrounding spaces, and never switches back, so linesBeforeEnd stops growing
				// there; with no marker it ends up as the total line count.
				int sawCfgEnd = 0;
				//number of lines before the [LTM-END] marker
				int linesBeforeEnd = 0;
				
				while(line != null){
				
					if(line.equals("[LTM-END]")){
					
						sawCfgEnd = 1;
					}
					
					if(sawCfgEnd == 0){
					
						linesBeforeEnd++;
					}					
					
					//put stripped line into "check string" - strip white space
					String strip = line.replaceAll("\\s+","");

					// Whitespace is removed everywhere, not just at the ends, so "configuration =
					// Front desk" is stored as "Frontdesk". A line is processed only if it has an
					// equals sign and its first non-blank character is not ';' or '['. Lines after
					// [LTM-END] are still parsed; the marker only affects where the rewrite below
					// inserts a key.
					if(!strip.startsWith(";") && !strip.startsWith("[") && strip.length() >= 1 && strip.indexOf("=") != -1){
						Log.d("tag", "sawLine");
						
						// A line that does not split into exactly two parts leaves paramName
						// matching no key and is ignored: "erc=" yields one part because
						// String.split drops trailing empty strings, and "a=b=c" yields three.
						String[] separated = strip.split("=");
						String paramName = "", option = "";
						if(separated.length == 2){//parsing into two values using "=" as delimiter
							
							paramName = separated[0];									
							option = separated[1];
						}
						

						// Key names are matched without regard to case, so "LTM-DEBUG=1" is
						// handled the same as "ltm-debug=1".
						if("ltm-debug".equalsIgnoreCase(paramName)){
							
							config.ltm_debug = parseIntInRange(UserConfig.LTM_DEBUG_MAX, UserConfig.LTM_DEBUG_MIN, UserConfig.LTM_DEBUG_DEF, option);
						
							// Any positive value that survives the range check is stored as 15.
							if(config.ltm_debug > 0){
							
								config.ltm_debug = 15;
							}
							
						}
						else if("ltm-debug-toast".equalsIgnoreCase(paramName)){
						
							config.ltm_debug_toast = parseIntInRange(1, 0, 1, option);
						}
						
						else if("user-debug".equalsIgnoreCase(paramName)){
													
							config.user_debug = parseIntInRange(UserConfig.USER_DEBUG_MAX, UserConfig.USER_DEBUG_MIN, UserConfig.USER_DEBUG_DEF, option);							
						}
						
						else if("ethernet-debug".equalsIgnoreCase(paramName)){
							
							config.ethernet_debug = parseIntInRange(UserConfig.ETHERNET_DEBUG_MAX, UserConfig.ETHERNET_DEBUG_MIN, UserConfig.ETHERNET_DEBUG_DEF, option);
							config.ethernet_debug_set = true;
						}
						
						else if("ltm-heartbeat".equalsIgnoreCase(paramName)){
														
							config.ltm_heartbeat = parseIntInRange(UserConfig.LTM_HEARTBEAT_MAX, UserConfig.LTM_HEARTBEAT_MIN, UserConfig.LTM_HEARTBEAT_DEF, option);							
						}
						
						else if("ini-file-echo".equalsIgnoreCase(paramName)){
														
							config.ini_file_echo = parseIntInRange(1, 0, 0, option);							
						}
						
						else if("wifi-overrides-ethernet".equalsIgnoreCase(paramName)){
														
							config.wifi_overrides_ethernet = parseIntInRange(1, 0, 1, option);							
						}
						
						else if("permit-ethernet".equalsIgnoreCase(paramName)){
														
							config.permit_ethernet = parseIntInRange(1, 0, 1, option);							
						}
						
						else if("keep-alive-rate".equalsIgnoreCase(paramName)){
													
							config.keep_alive_rate = parseIntInRange(UserConfig.KEEP_ALIVE_RATE_MAX, UserConfig.KEEP_ALIVE_RATE_MIN, UserConfig.KEEP_ALIVE_RATE_DEF, option);							
						}
						
						else if("btty-protection-type".equalsIgnoreCase(paramName)){
						
							config.btty_protection_type = parseIntInRange(UserConfig.BTTY_PROT_TYPE_MAX, UserConfig.BTTY_PROT_TYPE_MIN, UserConfig.BTTY_PROT_TYPE_DEF, option);
						}
						
						
						else if("ignore-btty-current".equalsIgnoreCase(paramName)){//old name of check-btty-current
														
							config.check_btty_current = parseIntInRange(1, 0, 1, option);	
							config.check_btty_current_set = true;
						}
						
						else if("check-btty-current".equalsIgnoreCase(paramName)){
														
							config.check_btty_current = parseIntInRange(1, 0, 1, option);
							config.check_btty_current_set = true;						
						}
						
						else if("log-file-rate".equalsIgnoreCase(paramName)){
														
							config.log_file_rate = parseIntInRange(1440, 0, 0, option);						
						}
						
						else if("log-file-limit".equalsIgnoreCase(paramName)){
														
							config.log_file_limit = parseIntInRange(100, 0, 0, option);							
						}
						
						else if("uph-log-limit".equalsIgnoreCase(paramName)){
														
							config.uph_log_limit = parseIntInRange(5, 0, 0, option);							
						}
						
						else if("btty-cycle-limit".equalsIgnoreCase(paramName)){
														
							config.btty_cycle_limit = parseIntInRange(9999, 4, 50, option);							
						}
						
						else if("btty-cycle-limit-on-start".equalsIgnoreCase(paramName)){
														
							// Range 0 to 100 with default 2, and then 1 becomes 2, so "1" and
							// "500" both end up as 2 while "0" stays 0.
							config.btty_cycle_limit_on_start = parseIntInRange(100, 0, 2, option);
							if(config.btty_cycle_limit_on_start == 1){//value of 1 NOT allowed
							
								config.btty_cycle_limit_on_start = 2;
							}
							
							// This flag decides, after the loop, whether the file is rewritten
							// with this key added.
							config.btty_cycle_limit_on_start_set = true;							
						}
						
						else if("btty-upper-threshold".equalsIgnoreCase(paramName)){
														
							// Upper accepts 20 to 100 and lower 1 to 100; out-of-range text falls
							// back to the UserConfig defaults, not to the nearest limit. Their
							// relative order is only sorted out after the loop.
							int upperThreshold = parseIntInRange(100, 20, UserConfig.BTTY_UPPER_THRESHOLD, option);	
							
							Log.e("ConfigFile","upper threshold is " + upperThreshold);
							
							
							config.upper_threshold_std = upperThreshold;
							config.upper_threshold_std_set = true;							
						}
						
						else if("btty-lower-threshold".equalsIgnoreCase(paramName)){
														
							int lowerThreshold = parseIntInRange(100, 1, UserConfig.BTTY_LOWER_THRESHOLD, option);						
							
							Log.e("ConfigFile","lower threshold is " + lowerThreshold);
							
							config.lower_threshold_std = lowerThreshold;
							config.lower_threshold_std_set = true;							
						}
						
						else if("permit-full-level".equalsIgnoreCase(paramName)){
						
							config.permit_full_level = parseIntInRange(1, 0, 0, option);
							config.permit_full_level_set = true;
						}
												
						else if("extended-screen-timeout".equalsIgnoreCase(paramName)){
														
							config.extended_screen_timeout = parseIntInRange(1, 0, 0, option);								
						}
						
						else if("brightness-level1".equalsIgnoreCase(paramName)){
														
							config.brightness_level_1 = parseIntInRange(100, 0, UserConfig.BRIGHTNESS_LEVEL_1, option);							
						}
						
						else if("brightness-level2".equalsIgnoreCase(paramName)){
														
							config.brightness_level_2 = parseIntInRange(100, 0, UserConfig.BRIGHTNESS_LEVEL_2, option);								
						}
						
						else if("brightness-level1-time".equalsIgnoreCase(paramName)){

							config.brightness_time_1 = parseTimeOfDay(option);							
						}
						
						else if("brightness-level2-time".equalsIgnoreCase(paramName)){
					
							config.brightness_time_2 = parseTimeOfDay(option);								
						}
						
						else if("hardware-reset-frequency".equalsIgnoreCase(paramName)){
														
							config.hardware_reset_frequency = parseIntInRange(UserConfig.HARDWARE_RESET_FREQUENCY_MAX, UserConfig.HARDWARE_RESET_FREQUENCY_MIN, UserConfig.HARDWARE_RESET_FREQUENCY_DEF, option);							
						}
						
						else if("hardware-reset-time-1".equalsIgnoreCase(paramName)){
						
							config.hardware_reset_time_1 = parseTimeOfDay(option);							
						}
						
						else if("hardware-reset-time-2".equalsIgnoreCase(paramName)){
						
							config.hardware_reset_time_2 = parseTimeOfDay(option);								
						}
						
						else if("no-btty-modulation".equalsIgnoreCase(paramName)){
														
							int noModulation = parseIntInRange(1, 0, 0, option);
							Log.e("ConfigFile","no bat mod " + noModulation + " " + option);
							config.no_btty_modulation = noModulation;
							config.no_btty_modulation_set = true;							
						}
						
						else if("board-type".equalsIgnoreCase(paramName)){
							
							config.board_type = parseIntInRange(UserConfig.BOARD_TYPE_MAX, UserConfig.BOARD_TYPE_MIN, UserConfig.BOARD_TYPE_DEF, option);
							config.board_type_set = true;
						}
						
						else if("btty-protection-type".equalsIgnoreCase(paramName)){
							
							config.btty_protection_type = parseIntInRange(UserConfig.BTTY_PROT_TYPE_MAX, UserConfig.BTTY_PROT_TYPE_MIN, UserConfig.BTTY_PROT_TYPE_DEF, option);
							config.btty_protection_type_set = true;
						}
						
						else if("product-family".equalsIgnoreCase(paramName)){
							
							config.product_family = parseIntInRange(UserConfig.PRODUCT_FAMILY_MAX, UserConfig.PRODUCT_FAMILY_MIN, UserConfig.PRODUCT_FAMILY_DEF, option);
							config.product_family_set = true;
						}					
						
						else if("auto-permission".equalsIgnoreCase(paramName)){

							// Accepts 0 to 9 with default 1; the flag is an int set to 1, which
							// the writer tests as non-zero.
							config.auto_permission = parseIntInRange(9, 0, 1, option);
							config.auto_permission_set = 1;
						}
						else if("configuration".equalsIgnoreCase(paramName)){
							
							config.configuration_msg_set = true;
							// The option is stored as it stands after whitespace stripping, with
							// no range or length check.
							config.configuration_msg = option;
						}
						
						else if("dhcp-recovery".equalsIgnoreCase(paramName)){
														
							config.dhcp_recovery_enabled = parseIntInRange(2, 0, 1, option);							
						}
						
						else if("hardware-reset-action".equalsIgnoreCase(paramName)){
														
							config.hardware_reset_action = parseIntInRange(UserConfig.HARDWARE_RESET_ACTION_MAX, UserConfig.HARDWARE_RESET_ACTION_MIN, UserConfig.HARDWARE_RESET_ACTION_DEF, option);					
						}
						
						else if("erc".equalsIgnoreCase(paramName)){//enhanced reset control
							
							config.enhanced_reset_control = parseIntInRange(UserConfig.ERC_MAX, UserConfig.ERC_MIN, UserConfig.ERC_DEF, option);
							config.enhanced_reset_control_set = true;
						}						
						else if("mode-button".equalsIgnoreCase(paramName)){
							
							config.mode_button_config = parseIntInRange(UserConfig.MODE_BUTTON_MAX, UserConfig.MODE_BUTTON_MIN, UserConfig.MODE_BUTTON_DEF, option);
							
							config.mode_button_config_set = true;
						}
						else if("power-watchdog-action".equalsIgnoreCase(paramName)){
							
							//controls whether to take action or not
							config.power_watchdog_action = parseIntInRange(UserConfig.POWER_WATCHDOG_ACTION_MAX, UserConfig.POWER_WATCHDOG_ACTION_MIN, UserConfig.POWER_WATCHDOG_ACTION_DEF, option);
							
							config.power_watchdog_action_set = true;
						}
									
						else if("update-timeouts-automatically".equalsIgnoreCase(paramName)){
														
							config.update_timeouts_automatically = parseIntInRange(1, 0, 1, option);
							config.update_timeouts_automatically_set = true;							
						}
						
						else if("recovery-timeouts-enabled".equalsIgnoreCase(paramName)){
														
							config.recovery_timeouts_enabled = parseIntInRange(1, 0, 1, option);
							
							config.recovery_timeouts_enabled_set = true;							
						}
						
						else if("restart-btty-on-attach".equalsIgnoreCase(paramName)){
														
							config.restart_btty_on_attach = parseIntInRange(1, 0, 0, option);
							
							config.restart_btty_on_attach_set = true;							
						}
						
						else if("restart-pass-count-on-attach".equalsIgnoreCase(paramName)){
														
							config.restart_pass_count_on_attach = parseIntInRange(1, 0, 0, option);
							
							config.restart_pass_count_on_attach_set = true;							
						}
						
						else if("lld-permitted".equalsIgnoreCase(paramName)){
														
							config.permit_lld = parseIntInRange(1, 0, UserConfig.PERMIT_LLD_DEF, option);
							config.permit_lld_set = true;							
						}
						
						else if("lld-threshold".equalsIgnoreCase(paramName)){
														
							config.lld_threshold = parseIntInRange(99, 1, UserConfig.LLD_THRESHOLD_DEF, option);
							config.lld_threshold_set = true;							
						}
						
						else if("lld-offset".equalsIgnoreCase(paramName)){
							
							config.lld_offset = parseIntInRange(99,0, UserConfig.LLD_OFFSET_DEF, option);							
						}
						
						else if("lvd-permitted".equalsIgnoreCase(paramName)){
														
							config.permit_lvd = parseIntInRange(1, 0, UserConfig.PERMIT_LVD_DEF, option);
							config.permit_lvd_set = true;							
						}
						
						else if("lvd-threshold".equalsIgnoreCase(paramName)){
														
							config.lvd_threshold = parseIntInRange(4000, 3000, UserConfig.LVD_THRESHOLD_DEF, option);
							config.lvd_threshold_set = true;							
						}
						
						else if("lvd-offset".equalsIgnoreCase(paramName)){
														
							config.lvd_offset = parseIntInRange(1000,0, UserConfig.LVD_OFFSET_DEF, option);							
						}
																
						else if("sld-permitted".equalsIgnoreCase(paramName)){
														
							// After the range check any value of 9 or less is forced to 0, so only
							// values of 10 or more are stored as non-zero.
							int sld = parseIntInRange(UserConfig.PERMIT_SLD_MAX, UserConfig.PERMIT_SLD_MIN, UserConfig.PERMIT_SLD_DEF, option);
							
							if(sld <= 9){
							
								sld = 0;
							}
							
							config.permit_sld = sld;
							config.permit_sld_set = true;							
						}
						
						
						else if("uart-product-name".equalsIgnoreCase(paramName)){
														
							// Taken only while the flag is false, so the first name long enough to
							// pass the length check wins; a too-short name leaves the flag clear
							// and a later line can still supply one.
							if(!(config.uart_product_name_set)){
							
								if(option.length() >= UserConfig.MIN_UART_PRODUCT_NAME){//MUST be at least 5 characters long
							
									config.uart_product_name_set = true;
									config.uart_product_name = option;
								}
							}
						}

						else if("uph-extended-support".equalsIgnoreCase(paramName)){
														
							// Lines are applied in file order, so the package 3 to 5 keys below
							// count only if they come after a line setting this to 5; a
							// uph-package-3 line placed above it is dropped. writeUphSettings
							// emits them in that order.
							config.uph_extended_support = parseIntInRange(99,0,0,option);
						}
						
						else if("access-level".equalsIgnoreCase(paramName)){
														
							config.access_level = parseIntInRange(99,0,0,option);
						}
						else if("uph-debug".equalsIgnoreCase(paramName)){
														
							config.uph_debug = parseIntInRange(5,0,1,option);							
						}

						else if("uph-package-1".equalsIgnoreCase(paramName)){
														
							if(!(config.uph_package_1_set)){
							
								if(option.length() >= UserConfig.MIN_PACKAGE_NAME_LEN){//MUST be at least 5 characters long
							
									config.uph_package_1_set = true;
									config.uph_package_1 = option;
								}
							}
						}

						else if("uph-vid-1".equalsIgnoreCase(paramName)){
														
							if(!(config.uph_vid_1_set)){
							
								int vid = parseIntInRange(65535, 1, 0 ,option);
							
								config.uph_vid_1_set = true;
								config.uph_vid_1 = vid;
							}
						}

						else if("uph-pid-1".equalsIgnoreCase(paramName)){
														
							if(!(config.uph_pid_1_set)){
							
								int pid = parseIntInRange(65535, 1, 0 ,option);
							
								config.uph_pid_1_set = true;
								config.uph_pid_1 = pid;
							}
						}						
						
						else if("uph-package-2".equalsIgnoreCase(paramName)){
														
							if(!(config.uph_package_2_set)){
							
								if(option.length() >= UserConfig.MIN_PACKAGE_NAME_LEN){//MUST be at least 5 characters long
							
									config.uph_package_2_set = true;
									config.uph_package_2 = option;
								}
							}
						}

						else if("uph-vid-2".equalsIgnoreCase(paramName)){
														
							if(!(config.uph_vid_2_set)){
							
								// 0 means the text was not an id from 1 to 65535; then the flag
								// stays false, so a later uph-vid-2 line can still be accepted.
								int vid = parseIntInRange(65535, 1, 0 ,option);
							
								if(vid > 0){
								
									config.uph_vid_2_set = true;
									config.uph_vid_2 = vid;
								}
							}
						}

						else if("uph-pid-2".equalsIgnoreCase(paramName)){
														
							if(!(config.uph_pid_2_set)){
							
								int pid = parseIntInRange(65535, 1, 0 ,option);
							
								config.uph_pid_2_set = true;
								config.uph_pid_2 = pid;
							}
						}						
									
						else if("uph-package-3".equalsIgnoreCase(paramName)){
														
							if(config.uph_extended_support == 5){//we need to see the extended value (that this package is allowed) before accepting
								if(!(config.uph_package_3_set)){
								
									if(option.length() >= UserConfig.MIN_PACKAGE_NAME_LEN){//MUST be at least 5 characters long
								
										config.uph_package_3_set = true;
										config.uph_package_3 = option;
									}
								}
							}
						}

						else if("uph-vid-3".equalsIgnoreCase(paramName)){
														
							if(config.uph_extended_support == 5){//we need to see the extended value (that this package is allowed) before accepting
								if(!(config.uph_vid_3_set)){
								
									int vid = parseIntInRange(65535, 1, 0 ,option);
									if(vid > 0){
										config.uph_vid_3_set = true;
										config.uph_vid_3 = vid;
									}
								}
							}
						}

						else if("uph-pid-3".equalsIgnoreCase(paramName)){
														
							if(config.uph_extended_support == 5){//we need to see the extended value (that this package is allowed) before accepting
								if(!(config.uph_pid_3_set)){
								
									int pid = parseIntInRange(65535, 1, 0 ,option);
								
									config.uph_pid_3_set = true;
									config.uph_pid_3 = pid;
								}
							}
						}
						else if("uph-package-4".equalsIgnoreCase(paramName)){
														
							if(config.uph_extended_support == 5){//we need to see the extended value (that this package is allowed) before accepting
								if(!(config.uph_package_4_set)){
								
									if(option.length() >= UserConfig.MIN_PACKAGE_NAME_LEN){//MUST be at least 5 characters long
								
										config.uph_package_4_set = true;
										config.uph_package_4 = option;
									}
								}
							}
						}

						else if("uph-vid-4".equalsIgnoreCase(paramName)){
														
							if(config.uph_extended_support == 5){//we need to see the extended value (that this package is allowed) before accepting
								if(!(config.uph_vid_4_set)){
								
									int vid = parseIntInRange(65535, 1, 0 ,option);
									if(vid > 0){
										config.uph_vid_4_set = true;
										config.uph_vid_4 = vid;
									}
								}
							}
						}

						else if("uph-pid-4".equalsIgnoreCase(paramName)){
														
							if(config.uph_extended_support == 5){//we need to see the extended value (that this package is allowed) before accepting
								if(!(config.uph_pid_4_set)){
								
									int pid = parseIntInRange(65535, 1, 0 ,option);
								
									config.uph_pid_4_set = true;
									config.uph_pid_4 = pid;
								}
							}
						}
						
						else if("uph-package-5".equalsIgnoreCase(paramName)){
														
							if(config.uph_extended_support == 5){//we need to see the extended value (that this package is allowed) before accepting
								if(!(config.uph_package_5_set)){
								
									if(option.length() >= UserConfig.MIN_PACKAGE_NAME_LEN){//MUST be at least 5 characters long
								
										config.uph_package_5_set = true;
										config.uph_package_5 = option;
									}
								}
							}
						}

						else if("uph-vid-5".equalsIgnoreCase(paramName)){
														
							if(config.uph_extended_support == 5){//we need to see the extended value (that this package is allowed) before accepting
								if(!(config.uph_vid_5_set)){
								
									int vid = parseIntInRange(65535, 1, 0 ,option);
									if(vid > 0){
										config.uph_vid_5_set = true;
										config.uph_vid_5 = vid;
									}
								}
							}
						}

						else if("uph-pid-5".equalsIgnoreCase(paramName)){
														
							if(config.uph_extended_support == 5){//we need to see the extended value (that this package is allowed) before accepting
								if(!(config.uph_pid_5_set)){
								
									int pid = parseIntInRange(65535, 1, 0 ,option);
								
									config.uph_pid_5_set = true;
									config.uph_pid_5 = pid;
								}
							}
						}
						
										
						else if("permit-ltm-icon".equalsIgnoreCase(paramName)){
														
							config.permit_ltm_icon = parseIntInRange(UserConfig.PERMIT_LTM_ICON_MAX, UserConfig.PERMIT_LTM_ICON_MIN, UserConfig.PERMIT_LTM_ICON_DEF, option);
							
							config.permit_ltm_icon_set = true;							
						}
						
						else if("alt-key-1".equalsIgnoreCase(paramName)){
																					
							// Any text is accepted with no length check, and only the first
							// alt-key-1 line is kept.
							if(!(config.alt_key_1_set)){
										
								config.alt_key_1_set = true;
								config.alt_key_1_str = option;								
							}								
						}
						
						else if("alt-key-2".equalsIgnoreCase(paramName)){
														
							if(!(config.alt_key_2_set)){
										
								config.alt_key_2_set = true;
								config.alt_key_2_str = option;								
							}								
						}												
						
						else if("permit-wake-lock".equalsIgnoreCase(paramName)){
														
							config.permit_wake_lock = parseIntInRange(1, 0, 1, option);								
							config.permit_wake_lock_set = true;							
						}
						
						else if("ltm-stress-test".equalsIgnoreCase(paramName)){
														
							config.ltm_stress_test = parseIntInRange(60, 0, 0, option);								
							config.ltm_stress_test_set = true;							
						}					
						
						else if("force-device-settings-screen".equalsIgnoreCase(paramName)){
														
							config.force_device_settings_screen = parseIntInRange(1, 0, 1, option);								
							config.force_device_settings_screen_set = true;							
						}					
						
						else if("ltm-inhibit".equalsIgnoreCase(paramName)){
														
							config.ltm_inhibit = parseIntInRange(1, 0, 0, option);								
							config.ltm_inhibit_set = true;							
						}
						
						
						
						else if("permit-cs-intent".equalsIgnoreCase(paramName)){
														
							config.permit_cs_intent = parseIntInRange(2, 0, 0, option);								
							config.permit_cs_intent_set = true;							
						}
						
						else if("ltm-setup-rev".equalsIgnoreCase(paramName)){
													
							config.ltm_setup_rev = option;
							config.ltm_setup_rev_set = true;
						}
						
					//begin preperation for the next line in the config file	
					}
					// Read at the end of the loop body so that skipped and unrecognised lines also
					// advance the loop.
					line = reader.readLine();
				}
				
                //Close input stream and reader
                reader.close();
				inputStream.close();
								
				// When the file never set btty-cycle-limit-on-start, it is rewritten with that key
				// inserted. The copy takes the first linesBeforeEnd lines, adds the key line, then
				// the rest: "a=1" followed by "[LTM-END]" becomes "a=1",
				// "btty-cycle-limit-on-start=<value>", "[LTM-END]". Without a marker the key goes
				// at the end. The next read finds the key, so the rewrite happens only once.
				if(!config.btty_cycle_limit_on_start_set){//btty-cycle-limit-on-start is not configured
					
					String totalConfig = "";
					
					// The file is reopened because the first pass has already read its stream to
					// the end and closed it.
					inputStream = new FileInputStream(configFileActive);
				
					reader = new BufferedReader(new InputStreamReader(inputStream));
					
					
					int x = 0;
					
					while(x < linesBeforeEnd){
					
						totalConfig += (reader.readLine() + "\r\n");
						
						x++;
					}
					
					if(!config.btty_cycle_limit_on_start_set){//This is not configured
						
						Log.d("monkey","cycle lim");
						
						// This runs before the plausibility checks, so the saved value is the one
						// left by setDefaults even if no_btty_modulation later forces the
						// in-memory value to 0.
						totalConfig += "btty-cycle-limit-on-start=" + config.btty_cycle_limit_on_start + "\r\n";
					}
					
					line = reader.readLine();
					
					while(line != null){//continue building totalConfig
						
						// Every copied line gets CRLF, so the rewritten file uses CRLF throughout,
						// whatever line endings it had before.
						totalConfig =  totalConfig + line + "\r\n";													
						
						line = reader.readLine();
					}
					
					Log.d("monkey",totalConfig);
										
					//Close bufferedReader and input stream
					reader.close();
					inputStream.close();
					
					// A write failure is only logged; configReady still becomes true because the
					// settings in memory were already read.
					try(FileOutputStream outFile = new FileOutputStream(configFileActive)){
						
						outFile.write(totalConfig.getBytes());
						outFile.close();
					}
					catch(IOException e){
						
						Log.e("Exception", "File write failed: " + e.toString());
                    }					
				}
				
				configReady = true;
                
				// Taken after any rewrite, so the stored time is that of the file as it now
				// stands; File.lastModified returns 0 when the file cannot be found.
				long lastModificationTime = 0;
				try{
					
					File configFile = new File(context.getExternalFilesDir(null), "LTM_CFG.txt");					
					lastModificationTime = configFile.lastModified();
				}
				catch(Exception e){}
				
				config.ini_last_modification_time = lastModificationTime;
			}
		}
		catch(Exception e){
			
			// Any exception from opening or reading the file lands here, and resetConfig then
			// discards partly applied values by restoring defaults and clearing configReady.
			Log.e("ConfigFile","EXCEPTION readConfig: " + e.getMessage());
			
			this.resetConfig();
		}
		finally{
			
			// On the normal path these streams are already closed, and closing them a second time
			// does nothing; this matters only when an exception skipped the earlier close calls.
			try{
				if(reader != null){
					
					reader.close();
				}
			}
			catch(IOException e) {}
			try{
				if(inputStream != null){
					
					inputStream.close();
				}
			}
			catch(IOException e) {}
		}
		
		//CONFIGURATION PARAMETER PLAUSIBILITY CHECKS. FINISH CHANGING "RAW" PARAMETERS HERE.
		
		int upperThreshold = config.upper_threshold_std;
		int lowerThreshold = config.lower_threshold_std;
		
		// The checks run in this order and this test uses the thresholds as read, before any swap.
		// Equal thresholds, say both 80, turn modulation off; the block below then sets both to
		// 100 and both cycle limits to 0.
		if(upperThreshold == lowerThreshold){//check that the upper threshold is not equal to the lower threshold - essentially non-modulation
		
			config.no_btty_modulation = 1;	
		}
		// Reversed thresholds are swapped rather than rejected: upper 30 and lower 80 become upper
		// 80 and lower 30.
		if(upperThreshold < lowerThreshold){
				
			//swap the values
			config.upper_threshold_std = lowerThreshold;
			config.lower_threshold_std = upperThreshold;
		}				
		if(config.no_btty_modulation == 1){
		
			config.upper_threshold_std = 100;
			config.lower_threshold_std = 100;
			config.btty_cycle_limit_on_start = 0;//disable cycle limit
			config.btty_cycle_limit = 0;//disable cycle limit
		}
		
		// After this point lld_threshold_set is always true, so it no longer tells whether the
		// file set the value.
		if(!config.lld_threshold_set){
		
			//User did not configure LLD - so default to using the value of the lower threshold
			config.lld_threshold = config.lower_threshold_std;
			config.lld_threshold_set = true;
		}
		
		// The LLD threshold is capped at the lower battery threshold: lld 50 with lower 30 gives
		// 30, and with modulation off the cap is 100.
		if(config.lld_threshold > config.lower_threshold_std){//take the lesser of the two values
			
			config.lld_threshold = config.lower_threshold_std;
		}
		
		//If the offset value is higher than the threshold value - does not make sense so set it to the threshold value
		if(config.lld_offset > config.lld_threshold){
		
			// For example lld_threshold 30 with lld_offset 40 leaves the offset at 30; this runs
			// after the cap above, so it compares against the final threshold.
			config.lld_offset = config.lld_threshold;
		}		
		
		//If the offset value is higher than the threshold value - does not make sense so set it to the threshold value
		if(config.lvd_offset > config.lvd_threshold){
		
			config.lvd_offset = config.lvd_threshold;
		}
		// True only when the file existed and was read without an exception; the checks above
		// never change it.
		return configReady;
		
	}
	
	
	/**
	 * Clears configReady and restores defaults in the shared config; readConfig calls it when
	 * reading fails.
	 */
	public final void resetConfig(){
	
		configReady = false;
		this.config.setDefaults();
	}
}
