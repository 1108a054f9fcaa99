package com.jalvibex.library.feedback;

import java.util.ArrayList;

/**
 * Set by the app to hear of new developer messages in the feedback chat.
 */
public interface OnNewFeedbackListener {
    void onNewFeedback(ArrayList<String> messages);
}
