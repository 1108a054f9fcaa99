package com.jalvibex.library;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.data.SendBundleInfo;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Calls of the SDK's own parts into its public surface, and the asynchronous attachment
 * collection used for host wrappers.
 */
public final class JalvibexInternalAdapter {
    private JalvibexInternalAdapter() {
    }

    public static void uploadNativeCrash(SendBundleInfo info, boolean needToCopyScreenshotFromCache) {
        JalvibexInternal.finishSendBundle(info, needToCopyScreenshotFromCache);
    }

    /**
     * Attachments are collected synchronously unless a wrapper asks otherwise.
     */
    public static boolean areAttachmentsAsync() {
        return false;
    }

    /**
     * Asks the provider for the report's attachments on a thread of its own, so the caller can
     * wait with a time limit.
     */
    public static Future<ArrayList<CustomAttachment>> startGetAttachments(final Report report, String attachmentsTempPath,
                                                                        final ReportAttachmentsProvider provider) {
        if (provider == null) {
            return null;
        }
        FutureTask<ArrayList<CustomAttachment>> task = new FutureTask<>(new Callable<ArrayList<CustomAttachment>>() {
            @Override
            public ArrayList<CustomAttachment> call() {
                return provider.getAttachments(report);
            }
        });
        TaskExecutor.runInBackground(task);
        return task;
    }

    public static void stop(boolean sync) {
        JalvibexInternal.stop();
    }
}
