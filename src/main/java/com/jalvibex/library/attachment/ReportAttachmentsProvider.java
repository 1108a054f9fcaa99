package com.jalvibex.library.attachment;

import java.util.ArrayList;

/**
 * Set by the app to add its own files to each report.
 */
public interface ReportAttachmentsProvider {
    ArrayList<CustomAttachment> getAttachments(Report report);
}
