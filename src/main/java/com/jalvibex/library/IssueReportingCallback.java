package com.jalvibex.library;

import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.SendBundleInfo;

/**
 * Callback for issue reporting requests.
 *
 */
@SuppressWarnings("unused")
public interface IssueReportingCallback {

    /**
     * Called when an issue report was requested.
     * @param info Information on report request status and source request parameters.
     */
    void onIssueRequested(IssueReportingRequest info);

    /**
     * Called when sending an issue report failed.
     * @param info Information on report request status and source request parameters.
     * @param bundle Bundle which was supposed to be sent.
     * @param throwable Error which stopped the issue from being sent.
     */
    void onIssueRequestFailed(IssueReportingRequest info, SendBundleInfo bundle, Throwable throwable);

}
