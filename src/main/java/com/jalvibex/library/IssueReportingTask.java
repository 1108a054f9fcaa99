/*
 * Runnable that calls one JalvibexInternal method with a stored request and forced flag: kind 0,
 * the value set by the three-argument constructor, opens the request now, kind 1 uploads with a
 * screenshot, and any other kind posts a start or request.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueReportingRequest;

public final class IssueReportingTask implements Runnable {
    // selects which JalvibexInternal action is run
    public final int kind;
    public final JalvibexInternal internal;
    public final boolean forced;
    public final IssueReportingRequest request;

    public IssueReportingTask(JalvibexInternal internal, IssueReportingRequest request, boolean forced) {
        this.kind = 0;
        this.internal = internal;
        this.forced = forced;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.internal.openRequestNow(this.request, this.forced);
                return;
            case 1:
                // uploadWithScreenshot takes the forced flag first, unlike the other two calls.
                this.internal.uploadWithScreenshot(this.forced, this.request);
                return;
            default:
                this.internal.postStartOrRequest(this.request, this.forced);
                return;
        }
    }

    public IssueReportingTask(JalvibexInternal internal, IssueReportingRequest request, boolean forced, int kind) {
        this.kind = kind;
        this.internal = internal;
        this.request = request;
        this.forced = forced;
    }
}
