/*
 * A Runnable whose int type picks one of three actions and whose three Object slots supply that
 * action's arguments. Type 0 calls JalvibexInternal.openRequestWithReport and type 1 calls
 * JalvibexInternal.storeExtendedReport with the report, the request and the listener. Any other
 * type runs an EmojiCompat font-loading step. The three-argument constructor always builds type 1,
 * while the four-argument one accepts any type. Each slot is cast to the class its branch needs
 * only when run() executes.
 */
package com.jalvibex.library;

import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.data.IssueReportingRequest;

import java.util.concurrent.ThreadPoolExecutor;

import fontres.FontConfigFactory;
import loading.LoaderCallback;

public final class DeferredTask implements Runnable {

    public final int type;
    public final Object subject;
    public final Object source;
    public final Object target;

    public DeferredTask(ExtendedReport extendedReport, IssueReportingRequest issueReportingRequest, Jalvibex.ExtendedReportCreatedListener extendedReportCreatedListener) {
        this.type = 1;
        this.subject = extendedReport;
        this.source = issueReportingRequest;
        this.target = extendedReportCreatedListener;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                JalvibexInternal.openRequestWithReport((IssueReportingRequest) this.source,
                        (ExtendedReport) this.subject,
                        (Jalvibex.ExtendedReportCreatedListener) this.target);
                return;
            case 1:
                JalvibexInternal.storeExtendedReport((ExtendedReport) this.subject,
                        (IssueReportingRequest) this.source,
                        (Jalvibex.ExtendedReportCreatedListener) this.target);
                return;
            default: {
                androidx.emoji2.text.l_2 loader = (androidx.emoji2.text.l_2) this.source;
                LoaderCallback callback = (LoaderCallback) this.subject;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.target;
                // A null font config, or any Throwable while starting the load, goes to
                // callback.onFailed, and the executor passed in is shut down so it does not stay
                // running.
                try {
                    androidx.emoji2.text.f fontConfig = FontConfigFactory.create(loader.a);
                    if (fontConfig == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    androidx.emoji2.text.s_2 metadataLoader = (androidx.emoji2.text.s_2) (androidx.emoji2.text.i_2) fontConfig.b;
                    // The executor is stored while holding the object's own lock field, before the
                    // load is started with a callback that wraps the same executor.
                    synchronized (metadataLoader.d) {
                        metadataLoader.f_3 = threadPoolExecutor;
                    }
                    ((androidx.emoji2.text.i_2) fontConfig.b).a(new androidx.emoji2.text.k_2(callback, threadPoolExecutor));
                } catch (Throwable throwable) {
                    callback.onFailed(throwable);
                    threadPoolExecutor.shutdown();
                }
                return;
            }
        }
    }

    /**
     * Arguments come in the order source, subject, target, unlike the three-argument constructor,
     * which takes the subject first.
     */
    public DeferredTask(Object source, Object subject, Object target, int type) {
        this.type = type;
        this.source = source;
        this.subject = subject;
        this.target = target;
    }
}
