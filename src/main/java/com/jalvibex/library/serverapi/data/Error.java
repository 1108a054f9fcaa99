package com.jalvibex.library.serverapi.data;

/**
 * An error the server answered with: its code and message.
 */
public class Error {
    public int code;
    public String message;

    @Override
    public String toString() {
        return "Error " + code + ": " + message;
    }
}
