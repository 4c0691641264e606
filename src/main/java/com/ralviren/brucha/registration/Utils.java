package com.ralviren.brucha.registration;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's own network addresses, read from its network interfaces.
 */
public class Utils {

    /**
     * The first address that is not a loopback one, IPv4 or IPv6 as asked; "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        String host = address.getHostAddress();
                        // An IPv6 host string always holds ':' and an IPv4 one never does.
                        boolean isIPv4 = host.indexOf(':') < 0;
                        if (useIPv4 == isIPv4) {
                            // An IPv6 address may end in a '%' zone; it is cut off and the rest
                            // upper-cased. For example, fe80::1%wlan0 gives FE80::1.
                            return isIPv4 ? host : host.split("%")[0].toUpperCase();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the interfaces ends in "".
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The hardware address of the named interface as AA:BB:CC:DD:EE:FF; "" when it has none.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            // A name that matches no interface, or an interface without a hardware address, gives
            // "".
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(':');
                // %02X keeps the leading zero and prints a negative byte unsigned: 0x0A gives 0A,
                // (byte) -1 gives FF.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
