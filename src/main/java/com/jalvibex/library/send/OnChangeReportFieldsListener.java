package com.jalvibex.library.send;

/**
 * Receives the fields a ReportFieldsFilter decided on.
 */
public interface OnChangeReportFieldsListener {
    void onChanged(ReportFields reportFields);
}
