package com.jalvibex.library.data;

/**
 * What started a report; its string form is the value sent as the issue source.
 */
public enum ReportingTriggerType {
    ShakeDevice("Shake"),
    DialogFromCode("DialogFromCode"),
    Screenshot("Screenshot"),
    Notification("Notification"),
    Upload("Upload");

    private final String wireName;

    ReportingTriggerType(String wireName) {
        this.wireName = wireName;
    }

    @Override
    public String toString() {
        return wireName;
    }
}
