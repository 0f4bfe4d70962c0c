/*
 * Reads interface details through java.net.NetworkInterface, preferring eth0, and turns every
 * failure into an empty string or a short text, so callers never see an exception. The MAC lookup
 * falls back to other interfaces, the IP lookup does not, and getInterfaceInfo builds its text on
 * the IP lookup.
 */
package com.melrarex.tabletmanager7;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Addresses of the ethernet interface eth0, "" when there is none.
 */
public final class NetworkInfo {

    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private NetworkInfo() {
    }

    /**
     * The MAC of eth0, else of the first interface that is up and not loopback, as
     * aa:bb:cc:dd:ee:ff.
     */
    public static String getMacAddress() {
        try {
            byte[] mac = null;
            // getByName returns null when no such interface exists. That case, and a null hardware
            // address, both fall through to the scan below.
            NetworkInterface eth = NetworkInterface.getByName("eth0");
            if (eth != null) {
                mac = eth.getHardwareAddress();
            }
            if (mac == null) {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // The first interface in enumeration order that is up, not loopback, and has a
                    // hardware address wins.
                    if (ni.isUp() && !ni.isLoopback() && ni.getHardwareAddress() != null) {
                        mac = ni.getHardwareAddress();
                        break;
                    }
                }
            }
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // %02x formats a byte as its unsigned value in two lowercase hex digits; for example,
            // the bytes 0, 26 and -1 become "00:1a:ff".
            for (byte b : mac) {
                // Puts a colon before every byte except the first.
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Alias that returns the same value as getMacAddress.
     */
    public static String macAddress() {
        return getMacAddress();
    }

    /**
     * The IPv4 address of eth0 as text.
     */
    public static String getIpAddress() {
        try {
            NetworkInterface eth = NetworkInterface.getByName("eth0");
            if (eth == null) {
                return "";
            }
            // Returns the first IPv4 address in enumeration order. An eth0 that has only IPv6
            // addresses yields "".
            for (InetAddress address : Collections.list(eth.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static String ipAddress() {
        return getIpAddress();
    }

    /**
     * A short description of eth0 for the debug log.
     */
    public static String getInterfaceInfo() {
        try {
            NetworkInterface eth = NetworkInterface.getByName("eth0");
            if (eth == null) {
                return "eth0 none";
            }
            // An eth0 that is down still reports its IPv4 address if it has one, or ip= with
            // nothing after it.
            return "eth0 up=" + eth.isUp() + " ip=" + getIpAddress();
        } catch (Exception e) {
            // A null exception message shows as "eth0 null" through string concatenation.
            return "eth0 " + e.getMessage();
        }
    }
}
