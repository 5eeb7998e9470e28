package com.mivorio.dev656972.app844459;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Screen 53 keeps cached files while their storage is there, and starts queued downloads only
 * when there is a network. Both are asked without a Context.
 */
public final class DeviceState {
    private DeviceState() {
    }

    /** The cache lives in the app's own storage, so it is mounted when its directory is usable. */
    public static boolean isStorageMounted() {
        return CacheSettings.isCacheAvailable();
    }

    /** True when an interface other than loopback is up. */
    public static boolean isNetworkConnected() {
        try {
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            while (networks != null && networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface list: counted as no network.
        }
        return false;
    }
}
