package com.jalvibex.library;

/**
 * Whether the SDK's own notification is suppressed; nothing in this build suppresses it.
 */
public final class NotificationSuppression {
    private NotificationSuppression() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
