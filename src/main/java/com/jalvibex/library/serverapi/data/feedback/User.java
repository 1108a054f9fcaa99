package com.jalvibex.library.serverapi.data.feedback;

import java.io.Serializable;

/**
 * The author of a user's feedback message.
 */
public class User implements Serializable {
    public String email;
}
