package com.jalvibex.library.data;

/**
 * Severity of a reported issue, sent to the server as its integer value.
 */
public enum IssueSeverity {
    Low(0),
    Medium(1),
    High(2),
    Critical(3),
    Blocker(4);

    private final int value;

    IssueSeverity(int value) {
        this.value = value;
    }

    /**
     * Returns the severity with the given value, or null for an unknown value.
     */
    public static IssueSeverity fromIntValue(int value) {
        for (IssueSeverity severity : values()) {
            if (severity.value == value) {
                return severity;
            }
        }
        return null;
    }
}
