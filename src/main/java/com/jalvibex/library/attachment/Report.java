package com.jalvibex.library.attachment;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;

import java.util.ArrayList;

/**
 * What an attachments provider is told about the report it adds files to.
 */
public class Report {
    private final IssueType type;
    private final IssueSeverity severity;
    private final ArrayList<String> labels;

    public Report(IssueType type, IssueSeverity severity, ArrayList<String> labels) {
        this.type = type;
        this.severity = severity;
        this.labels = labels;
    }

    public IssueType getType() {
        return type;
    }

    public IssueSeverity getSeverity() {
        return severity;
    }

    public ArrayList<String> getLabels() {
        return labels;
    }
}
