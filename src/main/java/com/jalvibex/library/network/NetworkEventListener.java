package com.jalvibex.library.network;

import com.jalvibex.library.network.data.JalvibexNetworkEvent;

/**
 * Receives the network events that a NetworkEventFilter lets through.
 */
public interface NetworkEventListener {
    void onEvent(JalvibexNetworkEvent event);
}
