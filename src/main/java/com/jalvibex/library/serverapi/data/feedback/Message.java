package com.jalvibex.library.serverapi.data.feedback;

/**
 * A feedback chat message, sent or received, known by its id.
 */
public interface Message {
    String getId();
}
