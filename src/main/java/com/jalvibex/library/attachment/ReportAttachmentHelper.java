package com.jalvibex.library.attachment;

/**
 * Values of the screenshot attributes of an ExtendedReport.
 */
public final class ReportAttachmentHelper {
    private ReportAttachmentHelper() {
    }

    /**
     * The "edited" flag of the report's screenshot: it is the frame the SDK took, unchanged.
     */
    public static boolean buildAttrs(ExtendedReport report) {
        return false;
    }
}
