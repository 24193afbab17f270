/*
 * Scans the device's network interfaces on each call and reports a network when any non-loopback
 * interface is up. It does not test whether a host can be reached.
 */
package com.dalmetia.roro;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True while a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when there are no interfaces, which ends in false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read: no network.
        }
        return false;
    }
}
