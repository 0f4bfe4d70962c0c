package com.melrarex.tabletmanager7;

import android.content.Context;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import text.StringUtil;
import holder.ReadResult;
import app.util.DebugLog;
import serial.Session;
import util.ConfigUtils;
import d2xx.D2xxManager;
import d2xx.FtDevice;
import d2xx.VidPid;
import d2xx.ReceiveQueue;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class DeviceController {
  public static int appVersion;
  public static boolean appVersionKnown;
  public long lastActivityTime;
  public int debugLevel;
  public Context context;
  public D2xxManager d2xxManager;
  public int deviceType;
  public boolean hasDeviceId;
  public int deviceIndex;
  public String deviceId;
  public Session uartConnection;
  public boolean chargePending;
  public boolean dischargePending;
  public boolean ethernetDisablePending;
  public boolean ethernetEnablePending;
  public boolean networkResetPending;
  public boolean hardwareResetPending;
  public boolean powerWatchdogTimeoutPending;
  public boolean powerWatchdogActionPending;
  public boolean keepAliveTimeoutPending;
  public boolean ercPending;
  public boolean iinPending;
  public boolean voutPending;
  public Integer iinValue;
  public Integer voutValue;
  public boolean iinValid;
  public boolean voutValid;
  public DebugLog debugLogWriter;
  public int requestMode;
  public int requestParam;
  public int powerWatchdogTimeout;
  public int powerWatchdogAction;
  public int keepAliveTimeout;
  public int ercValue;

  public static int unsignedByte(byte value) {
    int v = value;
    return v < 0 ? v + 256 : v;
  }

  public static int digitValue(int codePoint) {
    if (codePoint < 0x30 || codePoint > 0x39) return -1;
    return codePoint - 0x30;
  }

  public static int parseThreeDigits(int a, int b, int c) {
    int da = digitValue(a);
    int db = digitValue(b);
    int dc = digitValue(c);
    if (da < 0 || db < 0 || dc < 0) return -1;
    return da * 100 + db * 10 + dc;
  }

  public static void logError(String message) {
    Log.e("FTDI_Cmds", message);
  }

  public final void closeSerial(String reason) {
    logError("FTDI close serial " + reason);
    deviceType = -1;
    voutValue = -1;
    iinValue = -1;
    iinValid = false;
    voutValid = false;
    if (this.uartConnection != null) {
      this.uartConnection.close();
      logError(reason);
      if (this.debugLevel != 0) {
        String message = StringUtil.concat("usb connection closed: ", reason);
        this.debugLogWriter.writeDebugLog(message);
      }
    }
    this.uartConnection = null;
    this.d2xxManager = null;
  }

  public final void logDebug(String message) {
    try {
      if (this.debugLevel >= 3) {
        this.writeDbgLog(message);
      }
    } catch (Exception e) {
    }
  }

  public final int readVersion() {
    int result = -100;
    FtDevice ftDevice = null;

    try {
      if (this.isD2xxDevice() && this.d2xxManager == null) {
        return -1;
      }
      if (this.getDeviceType() == 2723 && this.uartConnection == null) {
        return -1;
      }
      if (this.isD2xxDevice()) {
        ftDevice = this.openUart();
        if (ftDevice == null) {
          result = -3;
        } else if (!ftDevice.isOpen()) {
          result = -4;
        }
      }

      if (!this.isD2xxDevice() || ftDevice == null || !ftDevice.isOpen()) {
        if (this.getDeviceType() != 2723 || this.uartConnection == null) {
          return result;
        }
      }

      char[] asciiChars = new char[64];
      byte[] idQuery = new byte[] { (byte) 0x7F };
      this.writeBytes(idQuery, ftDevice);
      Thread.sleep(250L);

      ReadResult response = this.readResponse(ftDevice, null);
      int readLen = response.count;
      byte[] readBuf = (byte[]) response.data;

      if (readLen > 0) {
        if (readBuf[0] == 'y') {
          result = 121;
        } else if (readBuf[0] == '\u0006') {
          result = 6;
        } else if (readBuf[0] == '\u0007') {
          result = 7;
        } else if (readBuf[0] == '\b') {
          result = 8;
        } else if (readBuf[0] == '\t') {
          result = 9;
        } else if (readBuf[0] == '$') {
          result = 36;
        } else {
          result = 0;
        }
      } else {
        result = -5;
      }

      if (result != 6 && result != 7 && result != 8 && result != 9 && result != 36) {
        if (result == 121) {
          // Device answered from its loader: ask for the loader version instead
          try {
            this.writeBytes(new byte[] { 0, -1 }, ftDevice);
            response = this.readResponse(ftDevice, 200L);
            readLen = response.count;
            readBuf = (byte[]) response.data;

            if (readLen == 9 && unsignedByte(readBuf[0]) == 121 && unsignedByte(readBuf[2]) == 85 && unsignedByte(readBuf[3]) == 170) {
              byte fwMajor = readBuf[6];
              byte fwMinor = readBuf[7];
              byte statusLow = readBuf[4];
              byte statusHigh = readBuf[5];
              appVersion = 0;
            }
          } catch (Exception e) {
            this.writeDbgLog("CMD - READ VER: requesting loader version");
            result = -30;
          }
        } else {
          result = -99;
        }
      } else {
        this.writeBytes("!0v!1v!2v".getBytes(), ftDevice);
        Thread.sleep(250L);

        response = this.readResponse(ftDevice, null);
        readLen = response.count;
        readBuf = (byte[]) response.data;
        int index;
        String hexDump = "";

        String fullVersionResponse;
        if (readLen >= 34) {
          if (readBuf[0] == '@') {
            fullVersionResponse = ConfigUtils.bytesToText(readLen, readBuf);
            fullVersionResponse = fullVersionResponse.substring(1);
            String[] partsByAt = fullVersionResponse.split("@");
            logError("fullVersionResponse " + fullVersionResponse);
            if (partsByAt.length == 3) {
              for (index = 0; index < partsByAt.length; ++index) {
                String s = partsByAt[index];
                if (s.length() > 8 && s.charAt(s.length() - 3) == 'V' && s.charAt(s.length() - 2) == '\r' && s.charAt(s.length() - 1) == '\n') {
                  s = s.replace("V", "").replace("\r", "").replace("\n", "");
                  String[] parts = s.split(",");
                  if (parts.length == 3) {
                    Integer p1 = ConfigUtils.parseIntOrNull(parts[0]);
                    Integer p2 = ConfigUtils.parseIntOrNull(parts[1]);
                    Integer p3 = ConfigUtils.parseIntOrNull(parts[2]);
                    if (p1 != null && p2 != null && p3 != null && index == 0) {
                      appVersion = p3;
                      appVersionKnown = true;
                      logError("app_version " + appVersion);
                    }
                  }
                }
              }
            }
          }
        } else if (readLen == 33) {
          if (readBuf[0] == '@' && readBuf[2] == ',' && readBuf[4] == ',' && readBuf[8] == 'V' && readBuf[11] == '@' && readBuf[13] == ',' && readBuf[15] == ',' && readBuf[19] == 'V' && readBuf[22] == '@' && readBuf[24] == ',' && readBuf[26] == ',' && readBuf[30] == 'V') {
            index = readBuf[1];
            int device0Mfg = readBuf[3];
            int device0MajorVersion = parseThreeDigits(readBuf[5], readBuf[6], readBuf[7]);
            int device0MinorVersion = readBuf[12];
            int device0CurrentVINLimit = readBuf[14];
            int device0CurrentVINLimitDvid = readBuf[16];
            int revC = readBuf[17];
            int revB = readBuf[18];
            int revA = readBuf[23];
            int device1Mfg = readBuf[25];
            int device1MajorVersion = readBuf[27];
            int device1MinorVersion = readBuf[28];
            int device1CurrentVINLimit = readBuf[29];
            appVersion = device0MajorVersion;
            appVersionKnown = true;
          }
        } else if (readLen == 31) {
          if (readBuf[0] == '@' && readBuf[2] == ',' && readBuf[4] == ',' && readBuf[8] == 'V' && readBuf[11] == '@' && readBuf[13] == ',' && readBuf[15] == ',' && readBuf[17] == 'V' && readBuf[20] == '@' && readBuf[22] == ',' && readBuf[24] == ',' && readBuf[28] == 'V') {
            index = readBuf[1];
            int device0Mfg = readBuf[3];
            int device0MajorVersion = parseThreeDigits(readBuf[5], readBuf[6], readBuf[7]);
            int device0MinorVersion = readBuf[12];
            int device0CurrentVINLimit = readBuf[14];
            int device0CurrentVINLimitDvid = readBuf[16];
            int revC = readBuf[21];
            int revB = readBuf[23];
            int revA = readBuf[25];
            int device1Mfg = readBuf[26];
            int device1MajorVersion = readBuf[27];
            appVersion = device0MajorVersion;
            appVersionKnown = true;
          }
        } else if (readLen == 22) {
          if (readBuf[0] == '@' && readBuf[2] == ',' && readBuf[4] == ',' && readBuf[8] == 'V' && readBuf[11] == '@' && readBuf[13] == ',' && readBuf[15] == ',' && readBuf[19] == 'V') {
            index = readBuf[1];
            int device0Mfg = readBuf[3];
            int device0MajorVersion = parseThreeDigits(readBuf[5], readBuf[6], readBuf[7]);
            int device0MinorVersion = readBuf[12];
            int device0CurrentVINLimit = readBuf[14];
            int device0CurrentVINLimitDvid = readBuf[16];
            int revC = readBuf[17];
            int revB = readBuf[18];
            appVersion = device0MajorVersion;
            appVersionKnown = true;
          }
        } else if (readLen == 20) {
          if (readBuf[0] == '@' && readBuf[2] == ',' && readBuf[4] == ',' && readBuf[8] == 'V' && readBuf[11] == '@' && readBuf[13] == ',' && readBuf[15] == ',' && readBuf[17] == 'V') {
            index = readBuf[1];
            int device0Mfg = readBuf[3];
            int device0MajorVersion = parseThreeDigits(readBuf[5], readBuf[6], readBuf[7]);
            appVersion = device0MajorVersion;
            appVersionKnown = true;
            int device0MinorVersion = readBuf[12];
            int device0CurrentVINLimit = readBuf[14];
            int device0CurrentVINLimitDvid = readBuf[16];
          }
        } else {
          result = -10;
        }

        this.writeBytes("!1c!3c!2c".getBytes(), ftDevice);
        Thread.sleep(250L);

        response = this.readResponse(ftDevice, null);
        readLen = response.count;
        readBuf = (byte[]) response.data;
        if (readLen == 21) {
          String channelHexDump = "";

          for (int c = 0; c < readLen; ++c) {
            asciiChars[c] = (char) readBuf[c];
            channelHexDump = channelHexDump + String.format(" %02X", readBuf[c]);
          }

          if (readBuf[0] == '@' && readBuf[2] == ',' && readBuf[4] == 'C' && readBuf[7] == '@' && readBuf[9] == ',' && readBuf[11] == 'C' && readBuf[14] == '@' && readBuf[16] == ',' && readBuf[18] == 'C') {
            byte firstChannel = readBuf[3];
            byte secondChannel = readBuf[10];
          }
        } else {
          result = -20;
        }

        this.writeBytes("!5c".getBytes(), ftDevice);
        Thread.sleep(250L);
        try {
          response = this.readResponse(ftDevice, null);
          readLen = response.count;
          readBuf = (byte[]) response.data;
          if (readLen == 7) {
            for (index = 0; index < readLen; ++index) {
              asciiChars[index] = (char) readBuf[index];
              hexDump = hexDump + String.format(" %02X", readBuf[index]);
            }

            if (readBuf[0] == '@' && readBuf[2] == ',') {
              byte chargeState = readBuf[4];
            }
          }
        } catch (Exception e) {
          logError(">>>exception: " + e.getMessage());
        }
      }

      if (ftDevice != null && ftDevice.isOpen()) {
        ftDevice.close();
      }
    } catch (Exception e) {
      try {
        logError("CMD - READ VER: error 6 : " + e.getMessage());
        this.writeDbgLog("CMD - READ VER: error 6 : " + e.getMessage());
        if (ftDevice != null) {
          ftDevice.close();
        }

        this.closeSerial("getHubDeviceInformation");
        result = -6;
      } catch (Exception closeError) {
        logError("CMD - READ VER: error 7 : " + closeError.getMessage());
        this.writeDbgLog("CMD - READ VER: error 7 : " + closeError.getMessage());
        result = -7;
      }
    }

    return result;
  }

  public final int getDeviceType() {
    return this.deviceType;
  }

  public final boolean isD2xxDevice() {
    return this.deviceType == 1027;
  }

  public final int issueCommandViaUart(int cmd, boolean logCommand) {
    int result = 0;
    FtDevice ftDevice = null;

    try {
      if (this.debugLevel != 0 && logCommand) {
        if (this.hasDeviceId) {
          this.logDebug("CMD - cmd=" + cmd + " [" + this.deviceId + "]");
        } else {
          this.logDebug("CMD - cmd=" + cmd + " [0]");
        }
      }

      if (this.getDeviceType() == 2723 && this.uartConnection == null || this.isD2xxDevice() && this.d2xxManager == null) {
        this.logDebug("CMD - uart e1");
        return 1;
      }

      if (this.isD2xxDevice() && this.d2xxManager != null) {
        synchronized (this.d2xxManager) {
          if (this.d2xxManager.deviceCount(this.context) <= 0) {
            this.logDebug("CMD - uart e2");
            result = 2;
          } else {
            if (this.hasDeviceId) {
              ftDevice = this.d2xxManager.openBySerialNumber(this.context, this.deviceId);
            } else {
              ftDevice = this.d2xxManager.openFirst(this.context);
            }

            if (ftDevice == null) {
              this.logDebug("CMD - uart e3");
              result = 3;
            } else if (!ftDevice.isOpen()) {
              this.logDebug("CMD - uart e4");
              result = 4;
            }
          }

          if (ftDevice != null && ftDevice.isOpen()) {
            ftDevice.j();
            ftDevice.h();
            ftDevice.purge((byte) 3);
          }
        }
      }

      switch (cmd) {
        case 1:
          this.writeBytes("!1P".getBytes(), ftDevice);
          this.logError("CMD_CHARGE_82K_MODE !1P");
          if (this.debugLevel != 0) {
            this.logDebug("CMD - c=ch (bp=1)");
          }
          break;
        case 2:
          this.writeBytes("!2P".getBytes(), ftDevice);
          this.logError("CMD_DISCHARGE_OTG_WITH_PWR !2P");
          if (this.debugLevel != 0) {
            this.logDebug("CMD - c=sch (bp=1/OWP)");
          }
          break;
        case 3:
          this.writeBytes("!3P".getBytes(), ftDevice);
          this.logError("CMD_DISCHARGE_82K_NO_PWR !3P");
          if (this.debugLevel != 0) {
            this.logDebug("CMD - c=sch (bp=1/SNP)");
          }
          break;
        case 4:
          this.writeBytes("!4P".getBytes(), ftDevice);
          this.logError("CMD_DISCHARGE_OTG_NO_PWR !4P");
          if (this.debugLevel != 0) {
            this.logDebug("CMD - c=sch (bp=1/ONP)");
          }
          break;
        case 5:
          this.writeBytes("!5P".getBytes(), ftDevice);
          this.logError("CMD_CHARGING_PT2 !5P");
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=ch (bp=2)");
          }
          break;
        case 6:
          this.writeBytes("!6P".getBytes(), ftDevice);
          this.logError("CMD_DISCHARGING_PT2 !6P");
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=sch (bp=2)");
          }
          break;
        case 7:
          this.writeBytes("!U".getBytes(), ftDevice);
          this.logError("CMD_KEEP_ALIVE");
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=ka");
          }
          break;
        case 8:
          this.logError("CMD_ETHERNET_DISABLE");
          this.writeBytes("!2E".getBytes(), ftDevice);
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=de");
          }
          break;
        case 9:
          this.logError("CMD_ETHERNET_ENABLE");
          this.writeBytes("!1E".getBytes(), ftDevice);
          Thread.sleep(5L);
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=ee");
          }
          break;
        case 10:
          this.logError("CMD_RESET_NETWORK");
          this.writeBytes("!1R".getBytes(), ftDevice);
          Thread.sleep(5L);
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=nr");
          }
          break;
        case 11:
          this.logError("CMD_HARDWARE_RESET");
          this.writeBytes("!100R".getBytes(), ftDevice);
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=hr");
          }
          break;
        case 12:
          this.logError("CMD_POWER_WATCHDOG_TIMEOUT " + this.powerWatchdogTimeout);
          String powerWatchdogTimeoutCommand = "!1," + String.valueOf(this.powerWatchdogTimeout) + "C";
          this.writeBytes(powerWatchdogTimeoutCommand.getBytes(Charset.forName("UTF-8")), ftDevice);
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=pwt (" + powerWatchdogTimeoutCommand + ")");
          }
          break;
        case 13:
          this.logError("CMD_POWER_WATCHDOG_ACTION");
          String powerWatchdogActionCommand = "!2," + String.valueOf(this.powerWatchdogAction) + "C";
          this.writeBytes(powerWatchdogActionCommand.getBytes(Charset.forName("UTF-8")), ftDevice);
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=pwa (" + powerWatchdogActionCommand + ")");
          }
          break;
        case 14:
          this.logError("CMD_KEEP_ALIVE_TIMEOUT_SET " + this.keepAliveTimeout);
          String keepAliveTimeoutCommand = "!3," + String.valueOf(this.keepAliveTimeout) + "C";
          this.writeBytes(keepAliveTimeoutCommand.getBytes(Charset.forName("UTF-8")), ftDevice);
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=kat (" + keepAliveTimeoutCommand + ")");
          }
          break;
        case 15:
          this.logError("CMD_ERC_SET");
          String ercCommand = "!6," + String.valueOf(this.ercValue) + "C";
          this.writeBytes(ercCommand.getBytes(Charset.forName("UTF-8")), ftDevice);
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=erc (" + ercCommand + ")");
          }
          break;
        case 16:
          this.writeBytes("!3f".getBytes(), ftDevice);
          Thread.sleep(200L);
          ReadResult response = this.readResponse(ftDevice, null);
          int readLen = response.count;
          byte[] readBuf = (byte[]) response.data;
          this.iinValid = false;
          if (readLen > 0) {
            String responseText = ConfigUtils.bytesToText(readLen, readBuf);
            if (responseText.length() > 2) {
              responseText = responseText.replace("@", "");
              responseText = responseText.replace("F", "");
              responseText = responseText.replace("\r", "");
              responseText = responseText.replace("\n", "");
              this.iinValue = ConfigUtils.parseIntOrNull(responseText);
              if (this.iinValue == null) {
                this.iinValue = -1;
              } else {
                this.iinValid = true;
              }
            }
          }

          if (this.debugLevel != 0) {
            this.logDebug("CMD - c=iin");
          }
          break;
        case 17:
          this.writeBytes("!2f".getBytes(), ftDevice);
          Thread.sleep(200L);
          response = this.readResponse(ftDevice, null);
          readLen = response.count;
          readBuf = (byte[]) response.data;
          this.voutValid = false;
          this.voutValue = -1;
          if (readLen > 0) {
            String responseText = ConfigUtils.bytesToText(readLen, readBuf);
            if (responseText.length() > 2) {
              responseText = responseText.replace("@", "");
              responseText = responseText.replace("F", "");
              responseText = responseText.replace("\r", "");
              responseText = responseText.replace("\n", "");
              this.voutValue = ConfigUtils.parseIntOrNull(responseText);
              if (this.voutValue == null) {
                this.voutValue = -1;
              } else {
                this.voutValid = true;
              }
            }
          }

          if (this.debugLevel != 0) {
            this.logDebug("CMD - c=vout");
          }
          break;
        default:
          if (this.debugLevel > 1) {
            this.logDebug("CMD - c=???");
          }

          result = 5;
      }

      if (ftDevice != null && ftDevice.isOpen()) {
        ftDevice.close();
      }
    } catch (Exception e) {
      logError("FTDI EXCEPTION: cmd - " + cmd + " " + e.getMessage());
      this.logDebug("CMD - uart e7");
      if (ftDevice != null) {
        try {
          if (ftDevice.isOpen()) {
            ftDevice.close();
          }
        } catch (Exception closeError) {
          logError("failed close ftDev " + closeError.getMessage());
        }
      }

      this.closeSerial("ERROR issueCommandViaUart: " + e.getMessage());
      result = 7;
    }

    return result;
  }

  public final FtDevice openUart() {
    FtDevice ftDevice;
    synchronized (this.d2xxManager) {
      if (this.d2xxManager.deviceCount(this.context) <= 0) {
        this.logDebug("CMD - open uart e1");
        return null;
      }

      if (this.hasDeviceId) {
        ftDevice = this.d2xxManager.openBySerialNumber(this.context, this.deviceId);
      } else {
        ftDevice = this.d2xxManager.openFirst(this.context);
      }

      if (ftDevice == null) {
        this.logDebug("CMD - open uart e2");
      } else if (!ftDevice.isOpen()) {
        this.logDebug("CMD - open uart e3");
      } else {
        ftDevice.j();
        ftDevice.h();
        ftDevice.purge((byte) 3);
      }
    }

    return ftDevice;
  }

  // Reads at most 64 bytes of what the device has queued; the count is negative when the device is unusable.
  public final ReadResult readResponse(FtDevice ftDevice, Long timeoutMs) {
    int readCapacity = 64;
    byte[] readBuf = new byte[64];
    int readCount = 0;

    try {
      if (!this.isD2xxDevice() || ftDevice == null || !ftDevice.isOpen()) {
        if (this.getDeviceType() == 2723) {
          Session connection = this.uartConnection;
          if (connection != null) {
            readCount = connection.read(1000, readBuf);
          }
        }
      } else {
        if (!ftDevice.isOpen()) {
          readCount = -1;
        } else {
          ReceiveQueue receiveQueue = ftDevice.receiveQueue;
          if (receiveQueue == null) {
            readCount = -2;
          } else {
            synchronized (receiveQueue.lock) {
              readCount = receiveQueue.queued;
            }
          }
        }

        if (readCount <= 64) {
          readCapacity = readCount;
        }
        readCount = readCapacity;
        if (readCapacity > 0) {
          if (timeoutMs == null) {
            ftDevice.read(readBuf, readCapacity, 5000);
          } else {
            ftDevice.read(readBuf, readCapacity, timeoutMs);
          }
        }
      }
    } catch (Exception e) {
      logError("EXCEPTION " + e);
      this.logDebug("error reading response: " + e.getMessage());
    }

    ReadResult result = new ReadResult();
    result.count = readCount;
    result.data = readBuf;
    return result;
  }

  public final void setDeviceId(String deviceId, int deviceIndex) {
    if (this.deviceType == 1027 && deviceIndex > 0 && this.d2xxManager == null) {
      try {
        Context context = this.context;
        D2xxManager manager;
        synchronized (D2xxManager.class) {
          if (D2xxManager.instance == null) {
            D2xxManager.instance = new D2xxManager(context);
          }
          if (context != null) {
            D2xxManager.setContext(context);
          }
          manager = D2xxManager.instance;
        }
        this.d2xxManager = manager;
        VidPid vidPid = new VidPid(1027, 1004);
        if (D2xxManager.supportedIds.contains(vidPid)) {
          Log.i("D2xx::", "Existing vid:1027  pid:1004");
        } else if (!D2xxManager.supportedIds.add(vidPid)) {
          Log.d("D2xx::", "Failed to add VID/PID combination to list.");
        }

        D2xxManager.c = false;
      } catch (Exception e) {
        this.d2xxManager = null;
        logError("ERROR " + e.getMessage());
      }
    }

    this.hasDeviceId = true;
    this.deviceIndex = deviceIndex;
    this.deviceId = deviceId;
  }

  public final void setErc(int erc) {
    this.ercPending = true;
    this.ercValue = erc;
  }

  public final void requestCharge(int bypass) {
    this.requestMode = 0;
    this.requestParam = bypass;
    this.chargePending = true;
  }

  public final void requestDischarge(int bypass) {
    this.requestMode = 0;
    this.requestParam = bypass;
    this.dischargePending = true;
  }

  public final void requestIin() {
    this.iinPending = true;
  }

  public final void requestVout() {
    this.voutPending = true;
  }

  public final void requestHardwareReset() {
    this.hardwareResetPending = true;
  }

  public final void requestPowerWatchdogAction(int action) {
    this.powerWatchdogAction = action;
    this.powerWatchdogActionPending = true;
  }

  public final void requestNetworkReset() {
    this.networkResetPending = true;
  }

  public final boolean pollRequests() {
    FtDevice ftDevice = null;
    int id = -100;
    if (this.hasDeviceId) {
      String deviceLabel = this.deviceId;

      try {
        if (this.getDeviceType() == 2723 && this.uartConnection == null) {
          id = -1;
        } else if (this.getDeviceType() == 1027 && this.d2xxManager == null) {
          id = -1;
        } else {
          if (this.getDeviceType() == 1027) {
            if (this.d2xxManager.deviceCount(this.context) <= 0) {
              id = -2;
            } else {
              synchronized (this.d2xxManager) {
                ftDevice = this.d2xxManager.openBySerialNumber(this.context, deviceLabel);
              }
              if (ftDevice == null) {
                id = -3;
              }
            }
          }

          if (this.getDeviceType() == 1027 && ftDevice != null && ftDevice.isOpen() || this.getDeviceType() == 2723 && this.uartConnection != null) {
            id = -5;
          }

          byte[] idQuery = new byte[] { (byte) 0x7F };
          if (this.getDeviceType() == 1027 && ftDevice != null && ftDevice.isOpen()) {
            ftDevice.j();
            ftDevice.h();
            ftDevice.purge((byte) 3);
          }

          this.writeBytes(idQuery, ftDevice);
          Thread.sleep(250L);
          ReadResult response = this.readResponse(ftDevice, null);
          int readLen = response.count;
          byte[] readBuf = (byte[]) response.data;
          if (readLen > 0) {
            id = readBuf[0];
            if (id != 121 && id != 6 && id != 7 && id != 8 && id != 9 && id != 36) {
              id = 0;
            }
          }

          if (ftDevice != null && ftDevice.isOpen()) {
            ftDevice.close();
          }
        }
      } catch (Exception e) {
        logError("EXCEPTION getHubDeviceId " + e.getMessage());

        try {
          this.closeSerial("getHubDeviceId");
          if (ftDevice != null && ftDevice.isOpen()) {
            ftDevice.close();
          }

          this.logDebug("CMDERR e7 = " + e.toString());
          id = -7;
        } catch (Exception closeError) {
          this.logDebug("CMDERR e8 = " + e.toString());
          id = -8;
        }
      }

      if (this.debugLevel >= 2) {
        this.writeDbgLog("CMD - id[" + deviceLabel + "]=" + id);
      }
    } else {
      String deviceLabel = "0";

      try {
        if (this.getDeviceType() == 2723 && this.uartConnection == null || this.getDeviceType() == 1027 && this.d2xxManager == null) {
          id = -1;
        } else if (this.getDeviceType() == 1027) {
          if (this.d2xxManager.deviceCount(this.context) <= 0) {
            id = -2;
          } else {
            ftDevice = this.d2xxManager.openFirst(this.context);
            if (ftDevice == null) {
              id = -3;
            } else {
              ftDevice.j();
              ftDevice.h();
              Thread.sleep(250L);
              ftDevice.purge((byte) 3);
            }
          }
        }

        if (this.getDeviceType() == 2723 && this.uartConnection != null || this.getDeviceType() == 1027 && ftDevice != null && ftDevice.isOpen()) {
          byte[] idQuery = new byte[] { (byte) 0x7F };
          this.writeBytes(idQuery, ftDevice);
          Thread.sleep(250L);
          ReadResult response = this.readResponse(ftDevice, null);
          int readLen = response.count;
          byte[] readBuf = (byte[]) response.data;
          if (readLen > 0) {
            id = readBuf[0];
            if (id != 121 && id != 6 && id != 7 && id != 8 && id != 9 && id != 36) {
              id = 0;
            }
          } else {
            id = -5;
          }

          if (ftDevice != null && ftDevice.isOpen()) {
            ftDevice.close();
          }
        }
      } catch (Exception e) {
        try {
          this.closeSerial("getHubDeviceIdByIndex");
          if (ftDevice != null && ftDevice.isOpen()) {
            ftDevice.close();
          }

          this.logDebug("CMDERR e7 = " + e.toString());
          id = -7;
        } catch (Exception closeError) {
          this.logDebug("CMDERR e8 = " + e.toString());
          id = -8;
        }
      }

      if (this.debugLevel >= 2) {
        this.writeDbgLog("CMD - id[" + deviceLabel + "]=" + id);
      }
    }

    boolean isAvailable = true;
    switch (id) {
      case 6:
      case 7:
      case 8:
      case 9:
      case 36:
        this.lastActivityTime = System.currentTimeMillis();
        break;
      default:
        this.chargePending = false;
        this.dischargePending = false;
        this.ethernetDisablePending = false;
        this.ethernetEnablePending = false;
        this.networkResetPending = false;
        this.hardwareResetPending = false;
        this.powerWatchdogTimeoutPending = false;
        this.powerWatchdogActionPending = false;
        this.keepAliveTimeoutPending = false;
        this.ercPending = false;
        this.iinPending = false;
        this.voutPending = false;
        logError("clearAllRequests");
        return false;
    }

    if (this.powerWatchdogTimeoutPending) {
      this.powerWatchdogTimeoutPending = false;
      this.issueCommandViaUart(12, true);
    }

    if (this.powerWatchdogActionPending) {
      this.powerWatchdogActionPending = false;
      this.issueCommandViaUart(13, true);
    }

    if (this.keepAliveTimeoutPending) {
      this.keepAliveTimeoutPending = false;
      this.issueCommandViaUart(14, true);
    }

    if (this.ercPending) {
      this.ercPending = false;
      this.issueCommandViaUart(15, true);
    }

    if (this.iinPending) {
      this.iinPending = false;
      this.issueCommandViaUart(16, true);
    }

    if (this.voutPending) {
      this.voutPending = false;
      this.issueCommandViaUart(17, true);
    }

    if (this.hardwareResetPending) {
      logError("HARDWARE RESET COMMAND");
      this.hardwareResetPending = false;
      this.issueCommandViaUart(11, true);
    } else {
      if (this.ethernetEnablePending) {
        this.ethernetEnablePending = false;
        this.issueCommandViaUart(9, true);
      } else if (this.ethernetDisablePending) {
        this.ethernetDisablePending = false;
        this.issueCommandViaUart(8, true);
      }

      if (this.networkResetPending) {
        this.networkResetPending = false;
        this.issueCommandViaUart(10, true);
      }

      if (this.chargePending) {
        this.chargePending = false;
        if (this.requestMode == 1) {
          this.issueCommandViaUart(1, true);
        } else if (this.requestParam == 2) {
          this.issueCommandViaUart(5, true);
        } else {
          this.issueCommandViaUart(1, true);
        }
      } else if (this.dischargePending) {
        this.dischargePending = false;
        if (this.requestMode == 1) {
          switch (this.requestParam) {
            case 1:
              this.issueCommandViaUart(3, true);
              break;
            case 3:
              this.issueCommandViaUart(4, true);
              break;
            default:
              this.issueCommandViaUart(2, true);
          }
        } else if (this.requestParam == 2) {
          this.issueCommandViaUart(6, true);
        } else {
          this.issueCommandViaUart(3, true);
        }
      }
    }

    return isAvailable;
  }

  public final void writeBytes(byte[] writeBuf, FtDevice ftDevice) {
    if (this.deviceType == 2723) {
      this.uartConnection.write(1000, writeBuf);
    } else {
      if (ftDevice == null) {
        return;
      }

      ftDevice.purge((byte) 1);
      int writeLen = writeBuf.length;
      if (ftDevice.isOpen() && writeLen >= 0) {
        UsbRequest request = ftDevice.writeRequest;
        request.setClientData(ftDevice);
        if (writeLen == 0) {
          request.queue(ByteBuffer.wrap(new byte[1]), writeLen);
        } else {
          request.queue(ByteBuffer.wrap(writeBuf), writeLen);
        }

        // Wait until the request queued for this device has completed
        while (true) {
          request = ftDevice.connection.requestWait();
          if (request == null) {
            Log.e("FTDI_Device::", "UsbConnection.requestWait() == null");
            return;
          }

          if (request.getClientData() == ftDevice) {
            break;
          }
        }
      }
    }
  }

  public final void writeDbgLog(String message) {
    try {
      if (this.debugLevel >= 10) {
        DebugLog logWriter = this.debugLogWriter;

        if (logWriter == null) {
          Log.d("CMD", "writeDbgLog() - dbgLog is NULL");
        } else {
          Log.d("CMD", message);
          logWriter.writeDebugLog(message);
        }
      }

    } catch (Exception e) {
    }
  }
}
