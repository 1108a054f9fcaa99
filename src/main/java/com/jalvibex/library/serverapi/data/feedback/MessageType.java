package com.jalvibex.library.serverapi.data.feedback;

/**
 * Who wrote a feedback message: the app's developer or its user.
 */
public enum MessageType {
    Developer,
    User
}
