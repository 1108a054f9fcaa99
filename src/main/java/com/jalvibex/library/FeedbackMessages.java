package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders and comparisons of feedback messages.
 */
public final class FeedbackMessages {
    private FeedbackMessages() {
    }

    public static final EqualityChecker<Message> MESSAGE_ID_EQUATOR = new EqualityChecker<Message>() {
        @Override
        public boolean areEqual(Message first, Message second) {
            return ObjectUtils.equals(first.getId(), second.getId());
        }
    };

    /**
     * Oldest received first.
     */
    public static final Comparator<ReceivedMessage> RECEIVED_ORDER = new Comparator<ReceivedMessage>() {
        @Override
        public int compare(ReceivedMessage first, ReceivedMessage second) {
            return Long.compare(first.received_on, second.received_on);
        }
    };

    /**
     * Oldest written first.
     */
    public static final Comparator<InitialMessage> CREATED_ORDER = new Comparator<InitialMessage>() {
        @Override
        public int compare(InitialMessage first, InitialMessage second) {
            return Long.compare(first.created_on, second.created_on);
        }
    };

    public static void sortNewestFirst(ArrayList<ReceivedMessage> messages) {
        Collections.sort(messages, Collections.reverseOrder(RECEIVED_ORDER));
    }

    public static boolean hasAppVersion(ReceivedMessage message) {
        return message.environment != null && message.environment.app != null && message.environment.app.version != null;
    }

    public static boolean hasVersionChanged(ReceivedMessage previous, ReceivedMessage current) {
        return hasAppVersion(current) && (!hasAppVersion(previous) || !previous.environment.app.version.equals(current.environment.app.version));
    }
}
