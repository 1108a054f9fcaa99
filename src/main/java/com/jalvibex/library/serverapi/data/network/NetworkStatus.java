package com.jalvibex.library.serverapi.data.network;

/**
 * How the device reaches the network.
 */
public enum NetworkStatus {
    Mobile,
    Wifi,
    NotReachable;

    /**
     * The status of the given name, or null when the name is null or unknown.
     */
    public static NetworkStatus get(String name) {
        if (name == null) {
            return null;
        }

        for (NetworkStatus status : values()) {
            if (status.name().equalsIgnoreCase(name)) {
                return status;
            }
        }

        return null;
    }
}
