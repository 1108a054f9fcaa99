package com.jalvibex.library.network.data;

/**
 * Kind of a recorded network event; its name is the value stored in NetworkEvent.type.
 */
public enum NetworkEventType {
    Before,
    Complete,
    Errors,
    Redirect,
    WebSocket
}
