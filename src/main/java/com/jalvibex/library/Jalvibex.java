package com.jalvibex.library;

import com.jalvibex.library.attachment.ExtendedReport;

/**
 * The SDK's public entry type; its calls are the public statics of JalvibexInternal.
 */
public final class Jalvibex {
    private Jalvibex() {
    }

    /**
     * Receives the report made by JalvibexInternal.createReport, or null when it failed.
     */
    public interface ExtendedReportCreatedListener {
        void onCreated(ExtendedReport report);
    }
}
