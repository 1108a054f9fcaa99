/*
 * Builds and sends the create-issue request for a reported issue, and uploads the bundle file.
 * buildCreateIssueRequest gets recording metadata, fills the request from the send bundle, writes
 * the bundle, stores its SHA-256 and labels, and saves the request through the recorder under the
 * report UUID. createIssue then sends the request synchronously through the Retrofit service.
 * uploadBundle2 sends the file to a given URL over its own OkHttp client.
 */
package com.jalvibex.library;

import android.net.TrafficStats;

import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.serverapi.AmazonService;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import retrofit2.Response;

public class IssueRequestFactory {
    private static final String TAG = "e4";

    public static Response<CreateIssueResponse> createIssue(CreateIssueRequest request, long bundle_size) throws IOException {
        Response<CreateIssueResponse> createIssueResponseResponse;

        // Tags this thread's socket traffic for TrafficStats accounting for the duration of the
        // call, and the tag is cleared after the call.
        TrafficStats.setThreadStatsTag(0xF002);
        JalvibexService jalvibexService = SendBundleManager.getInstance().getRetrofit().create(JalvibexService.class);
        request.bundle_size = bundle_size;

        // execute() blocks the calling thread until the response arrives.
        createIssueResponseResponse = jalvibexService.createIssueStep1(request).execute();
        TrafficStats.clearThreadStatsTag();

        return createIssueResponseResponse;
    }

    public static CreateIssueRequest buildCreateIssueRequest(String appToken, IssueReportingRequest reportingRequest, SendBundleInfo sendBundle, IssueOptionsProvider optionsProvider,
                                                             ReportAttachmentsProvider attachmentsProvider) throws IOException {
        IssueOptionsProvider.BundleMetadata bundleMetadata = IssueOptionsProvider.createRecording(sendBundle, reportingRequest, optionsProvider);

        CreateIssueRequest request;

        // When createRecording yields null, no bundle is written, nothing is saved and null is
        // returned.
        if (bundleMetadata != null) {
            DebugLogger.logInfoWithUpload(TAG, StringUtils.formatWithDefaultLocale("MovieInfo with start timestamp {0}; end timestamp {1}",
                    bundleMetadata.startMs, bundleMetadata.endMs), true);

            request = fillCreateIssueRequest(appToken, bundleMetadata, sendBundle);
            ReportBundler.writeBundle(sendBundle, bundleMetadata, reportingRequest, request, attachmentsProvider);
            // The hash is computed only after writeBundle has run, so it reflects the bundle just
            // written.
            request.bundle_sha256 = ReportBundler.calculateSha256(reportingRequest);
            request.labels = sendBundle.Labels;

            // Saved last, so the stored copy already has the hash and labels.
            JalvibexManager.getInstance().getRecorder().saveCreateIssueRequest(reportingRequest.UUID, request);
        } else {
            request = null;
        }

        return request;
    }

    private static CreateIssueRequest fillCreateIssueRequest(String appToken, IssueOptionsProvider.BundleMetadata mi, SendBundleInfo sendBundle) {
        CreateIssueRequest request = sendBundle.toCreateIssueRequest();
        request.app_token = appToken;

        // created_on is chosen in order: the recording end, then the crash time for crash reports,
        // then the current time. For example, an end of 0 on a non-crash report uses the current
        // time.
        long dateToUse = mi.endMs;

        if (dateToUse == 0 && sendBundle.Type == IssueType.Crash) {
            dateToUse = sendBundle.CrashInfo.timestamp;
        }

        if (dateToUse == 0) {
            dateToUse = System.currentTimeMillis();
        }

        request.created_on = TimestampUtils.formatUtc(dateToUse);
        request.environment = sendBundle.Environment;

        return request;
    }

    public static void setTokens(CreateIssueRequest request, String access_token, String app_token) {
        request.access_token = access_token;
        request.app_token = app_token;
    }

    public static okhttp3.Response uploadBundle2(String url, File bundle, String app_token) throws IOException {
        // A new client is built on each call, allowing modern TLS and cleartext connections, with
        // 60-second connect, read and write timeouts.
        OkHttpClient upHttpClient = new OkHttpClient.Builder().
                connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT)).
                connectTimeout(60, TimeUnit.SECONDS).
                readTimeout(60, TimeUnit.SECONDS).
                writeTimeout(60, TimeUnit.SECONDS).
                build();

        AmazonService loggingService = new AmazonService();
        return loggingService.uploadBundle(upHttpClient, url, bundle, "", app_token);
    }

}
