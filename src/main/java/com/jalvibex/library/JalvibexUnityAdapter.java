package com.jalvibex.library;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Future;

/**
 * Bridge to a Unity host ("unity" wrapper type). No Unity engine runs with this build, so the
 * bridge reports no frame size, no traces and no attachments.
 */
public final class JalvibexUnityAdapter {
    private JalvibexUnityAdapter() {
    }

    public static int getFrameWidth() {
        return 0;
    }

    public static int getFrameHeight() {
        return 0;
    }

    public static void onRecordingStarted(boolean recording) {
    }

    public static HashMap<String, TraceEvent> getEventsState() {
        return null;
    }

    public static Future<ArrayList<CustomAttachment>> startGetAttachments(Report report, String attachmentsTempPath) {
        return null;
    }
}
