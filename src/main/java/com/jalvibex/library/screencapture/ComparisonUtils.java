package com.jalvibex.library.screencapture;

import com.jalvibex.library.VideoSource;

final class ComparisonUtils {
    /**
     * True when the two pairs match in either order, for example (1,2,3,4)... here (5,6,6,5)
     * matches by cross pairing since value1 equals value4 and value3 equals value2.
     */
    public static boolean isMatchingPair(int value1, int value2, int value3, int value4) {
        return (value1 == value2 && value3 == value4) || (value1 == value4 && value3 == value2);
    }

    public static boolean isCompatibleMode(VideoSource video1, VideoSource video2) {
        // null and Mixed are treated as compatible with each other.
        boolean isE1Mixed = video1 == null || video1 == VideoSource.Mixed;
        boolean isE2Mixed = video2 == null || video2 == VideoSource.Mixed;
        return (isE1Mixed && isE2Mixed) || (video1 == video2);
    }
}
