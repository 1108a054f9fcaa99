package com.jalvibex.library.events;

/**
 * Level of a log line, as an integer on the wire and as logcat's one-letter priority.
 */
public enum JalvibexLogLevel {
    Verbose(0, 'V'),
    Debug(1, 'D'),
    Info(2, 'I'),
    Warning(3, 'W'),
    Error(4, 'E'),
    Assert(5, 'F');

    private final int value;
    private final char logcatSymbol;

    JalvibexLogLevel(int value, char logcatSymbol) {
        this.value = value;
        this.logcatSymbol = logcatSymbol;
    }

    public int getIntValue() {
        return value;
    }

    public char getLogcatSymbol() {
        return logcatSymbol;
    }

    public static JalvibexLogLevel fromIntValue(int value) {
        for (JalvibexLogLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        return null;
    }

    /**
     * Maps logcat's priority letter (either case; 'A' also means assert); an unknown or missing
     * letter gives Verbose.
     */
    public static JalvibexLogLevel fromLogcatSymbol(Character symbol) {
        if (symbol == null) {
            return Verbose;
        }
        char upper = Character.toUpperCase(symbol);
        if (upper == 'A') {
            return Assert;
        }
        for (JalvibexLogLevel level : values()) {
            if (level.logcatSymbol == upper) {
                return level;
            }
        }
        return Verbose;
    }
}
