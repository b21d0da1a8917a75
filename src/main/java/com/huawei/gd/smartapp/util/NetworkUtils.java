/*
 * Reads the device's network identity. The IP comes from the first non-loopback IPv4 address found
 * by walking the network interfaces. The MAC is taken from the Wi-Fi connection info, with a
 * fallback that reads the wlan0 interface directly when the framework gives the placeholder value.
 * Each method returns a fixed default instead of throwing when nothing is found or the interface
 * listing fails.
 */
package com.huawei.gd.smartapp.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;


import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * NetworkUtils provides the method to get IP and MAC
 */
public class NetworkUtils {
    /**
     * @return String the ip
     */
    public static String getIpAddress() {
        try {
            // The order is whatever getNetworkInterfaces returns, so on a device with several
            // interfaces the first match wins. It can be a cellular or Wi-Fi address.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en != null && en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        // Reached when no interface has a usable IPv4 address or the enumeration throws.
        return "127.0.0.1";
    }

    /**
     * @param context the context
     * @return String the MAC of the device
     */
    public static String getMacAddress(Context context) {
        String macAddress = "";
        WifiManager wifiManager = (WifiManager)
            context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With no Wi-Fi service or no connection info, this returns the initial empty string.
        if (wifiManager != null) {
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (null != wInfo) {
                macAddress = wInfo.getMacAddress();

                // the framework may return the constant 02:00:00:00:00:00 instead of the real MAC
                if (null != macAddress && macAddress.equals("02:00:00:00:00:00")) {
                    macAddress = getWlanMacAddress();
                }

                return (macAddress == null) ? "" : macAddress;
            }
        }
        return macAddress;
    }


    private static String getWlanMacAddress() {
        String macAddress = "02:00:00:00:00:00";

        try {
            Enumeration<NetworkInterface> pIntfList = NetworkInterface.getNetworkInterfaces();
            if (pIntfList != null) {
                while (pIntfList.hasMoreElements()) {
                    NetworkInterface pIntf = pIntfList.nextElement();
                    String intfName = pIntf.getName();
                    // Only the interface named exactly "wlan0" is considered. Other interfaces are
                    // skipped.
                    if (!intfName.equals("wlan0")) {
                        continue;
                    }
                    byte[] hwAddr = pIntf.getHardwareAddress();
                    if (hwAddr == null || hwAddr.length <= 0) {
                        continue;
                    }

                    StringBuilder buf = new StringBuilder();
                    for (byte b : hwAddr) {
                        // Each byte becomes two uppercase hex digits and a colon. For example,
                        // bytes 0x1A and 0x0B give "1A:0B:". Negative bytes are printed as their
                        // unsigned value.
                        buf.append(String.format("%02X:", b));
                    }

                    if (buf.length() > 0) {
                        // Removes the trailing colon that the loop leaves after the last byte.
                        buf.deleteCharAt(buf.length() - 1);
                        String tmp = buf.toString();
                        if (!tmp.equals("02:00:00:00:00:00")) {
                            macAddress = tmp;
                        }
                    }

                    // Stops after the first wlan0 with a hardware address, even if its value was
                    // rejected, so the placeholder is returned in that case.
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return macAddress;
    }
}
