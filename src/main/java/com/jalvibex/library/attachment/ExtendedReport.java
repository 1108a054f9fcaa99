package com.jalvibex.library.attachment;

import android.graphics.Bitmap;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;

/**
 * A report created from code (createReport) that the app may change before uploading it.
 */
public class ExtendedReport {
    private final IssueType type;
    private IssueSeverity severity;
    private final Bitmap screenshot;

    public ExtendedReport(IssueType type, IssueSeverity severity, Bitmap screenshot) {
        this.type = type;
        this.severity = severity;
        this.screenshot = screenshot;
    }

    public IssueType getType() {
        return type;
    }

    public IssueSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(IssueSeverity severity) {
        this.severity = severity;
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }
}
