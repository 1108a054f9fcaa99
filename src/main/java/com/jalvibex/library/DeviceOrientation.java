/*
 * Maps a screen size and rotation in degrees to an orientation whose numeric codes are exposed
 * through getValue.
 */
package com.jalvibex.library;

public enum DeviceOrientation {
    UIDeviceOrientationUnknown(0),
    UIDeviceOrientationPortrait(1),
    UIDeviceOrientationPortraitUpsideDown(2),
    UIDeviceOrientationLandscapeLeft(3),
    UIDeviceOrientationLandscapeRight(4);
    
    private final int value;

    private DeviceOrientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static DeviceOrientation fromRotation(int width, int height, int rotation) {
        // Landscape is chosen only when width is greater than height; a square counts as portrait.
        // For example, 1920x1080 at rotation 90 gives LandscapeLeft, 1080x1920 at 270 gives
        // PortraitUpsideDown, and any rotation other than 0, 90, 180 or 270 gives Unknown.
        boolean isLandscape = width > height;
        switch (rotation) {
            case 0:
            case 90:
                return isLandscape ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;
            case 180:
            case 270:
                return isLandscape ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown;
            default:
                return UIDeviceOrientationUnknown;
        }
    }
}
