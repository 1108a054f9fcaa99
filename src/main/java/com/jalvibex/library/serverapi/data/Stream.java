package com.jalvibex.library.serverapi.data;

/**
 * One file of a bundle as the manifest lists it.
 */
public class Stream {
    public enum Type {
        Video("video"),
        Screenshot("screenshot"),
        CustomAttachment("custom_attachment"),
        Touch("touch"),
        Traces("traces"),
        Events("events"),
        Log("log"),
        InternalLog("internal_log"),
        Network("network"),
        ViewTree("view_tree"),
        Crash("crash");

        private final String wireName;

        Type(String wireName) {
            this.wireName = wireName;
        }

        @Override
        public String toString() {
            return wireName;
        }
    }

    public String name;
    public String type;
    public String filename;
    public ScreenshotAttrs attrs;
    public VideoAttrs video_attrs;
    public LogAttrs log_attrs;
}
