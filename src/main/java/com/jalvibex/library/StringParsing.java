package com.jalvibex.library;

import java.util.List;

class StringParsing {
    StringParsing() {
    }

    /**
     * Keeps the first character and then appends from start, e.g. ("abcdef", 3) gives "adef"; an
     * empty string throws.
     */
    public static String substringFrom(String str, int start) {
        char[] charstr = str.toCharArray();
        StringBuilder ss = new StringBuilder();
        ss.append(charstr[0]);
        for (int idx = start; idx < charstr.length; idx++) {
            ss.append(charstr[idx]);
        }
        return ss.toString();
    }

    public static Character skipSpaces(char[] str, int offset) {
        int curOffset = offset;
        while (curOffset < str.length && str[curOffset] == ' ') {
            curOffset++;
        }
        // Returns null when only spaces are left.
        if (curOffset >= str.length) {
            return null;
        }
        return Character.valueOf(str[curOffset]);
    }

    /**
     * Finds the first run of number characters after offset and stores its value and end offset in
     * cursor; value stays null if no digits are parsed.
     */
    public static void parseNumber(char[] str, int offset, LogcatCursor cursor) {
        cursor.value = null;
        int curOffset = offset;
        while (curOffset < str.length && !ComparisonUtils.NUMBER_CHARACTERS.contains(Character.valueOf(str[curOffset]))) {
            curOffset++;
        }
        // When the scan stops on the last character no number is read and cursor.offset is left
        // unchanged.
        if (curOffset != str.length - 1) {
            String numberData = "";
            while (curOffset < str.length && ComparisonUtils.NUMBER_CHARACTERS.contains(Character.valueOf(str[curOffset]))) {
                StringBuilder stringBuilder = outline.StringBuilders.newBuilder(numberData);
                char c = str[curOffset];
                curOffset++;
                numberData = stringBuilder.append(c).toString();
            }
            // "0x1f" parses as hex 31; "0x" alone leaves value null.
            if (numberData.startsWith("0x")) {
                if (numberData.length() > 2) {
                    cursor.value = Integer.valueOf(numberData.substring(2), 16);
                }
            } else {
                // Throws NumberFormatException for runs that are not a valid decimal int,
                // including overflow.
                cursor.value = Integer.valueOf(numberData);
            }
            cursor.offset = curOffset;
        }
    }

    /**
     * Returns the index of the first word wrapped in square brackets, or -1.
     */
    public static int indexOfBracketed(List<String> words) {
        for (int i = 0; i < words.size(); i++) {
            String word = (String) words.get(i);
            if (word.startsWith("[") && word.endsWith("]")) {
                return i;
            }
        }
        return -1;
    }
}
