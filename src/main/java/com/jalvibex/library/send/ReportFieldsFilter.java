package com.jalvibex.library.send;

/**
 * Set by the app to fill or change a report's fields before the report screen opens and after
 * the user sends it.
 */
public interface ReportFieldsFilter {
    void addFieldsBeforeReportCreated(ReportFields fields, OnChangeReportFieldsListener listener);

    void changeFieldsAfterReportCreated(ReportFields fields, OnChangeReportFieldsListener listener);
}
