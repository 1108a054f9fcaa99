package com.jalvibex.library.data;

/**
 * Appearance settings a host may change; a title set here replaces the notification's default.
 */
public class JalvibexAppearance {
    public String NotificationTitle;
    public Integer NotificationTitleResId;
}
