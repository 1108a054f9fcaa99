package com.jalvibex.library.network;

import com.jalvibex.library.network.data.JalvibexNetworkEvent;

/**
 * Set by the app (JalvibexInternal.setNetworkEventFilter): sees each network event and hands on
 * to the listener those that are to be recorded.
 */
public interface NetworkEventFilter {
    void filter(JalvibexNetworkEvent event, NetworkEventListener listener);
}
