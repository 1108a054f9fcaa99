/*
 * Pushes each queued issue reporting request through a staged upload pipeline on a background
 * thread. A request in FormBundle has its bundle info loaded and a create-issue request built;
 * CreateIssue asks the server for an upload endpoint; UploadBundle sends the bundle zip there;
 * Cleanup completes the request. Each step changes the request's BundleState in place and notifies
 * the listener, so a request that stops early keeps its stored stage. One session response is
 * fetched lazily and reused across the batch, and the serverBusy flag shared with sendBundle and
 * handleErrorResponse can end the whole batch early.
 */
package com.jalvibex.library;

import android.os.AsyncTask;

import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.BundleGenerationStage;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.Error;
import com.jalvibex.library.serverapi.data.LoadStatus;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import retrofit2.Response;

public class BaseSendTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

    private static final String TAG = "p3";

    private final String clientId;
    private final List<IssueReportingRequest> requests;
    /**
     * Told about every stage change and failure; each call site checks for null, so the task also
     * runs without a listener.
     */
    private volatile IssueReportingCallback listener;
    /**
     * Handed to IssueRequestFactory when a create-issue request is built in the FormBundle stage.
     */
    private volatile ReportAttachmentsProvider attachmentsProvider;
    /**
     * Set by handleErrorResponse on HTTP 429 or 503 or error code 99013; doInBackground resets it
     * per request and, when it is set after sendBundle, returns false without touching the
     * remaining requests.
     */
    private boolean serverBusy = false;

    /**
     * One IssueOptionsProvider instance shared by every buildCreateIssueRequest call made by this
     * task.
     */
    private final IssueOptionsProvider lock = new IssueOptionsProvider();

    public BaseSendTask(String clientId, List<IssueReportingRequest> requestsToProcess) {
        this.clientId = clientId;
        this.requests = requestsToProcess;
    }

    public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    public void setListener(IssueReportingCallback listener) {
        this.listener = listener;
    }

    @Override
    public AsyncTaskResult<Boolean> doInBackground(Void... params) {
        Logger.logDebug(TAG, "starting a job");

        // Stays null until the first request that needs the network, then is reused for later
        // requests while it holds a result.
        CreateSessionResponse createSessionResponse = null;

        // Holds the result of the latest request that threw; if none threw, the task reports true
        // even when requests were skipped or failed through the listener.
        AsyncTaskResult serviceCallResult = null;

        for (IssueReportingRequest request:requests) {
            serverBusy = false;

            // requests still in the SaveData stage are skipped
            if (request.BundleState == BundleGenerationStage.SaveData) {
                continue;
            }

            Logger.logDebug(TAG, "processing reportingRequest " + request.UUID + "; " + request.toJsonObject());

            SendBundleInfo bundleInfo = null;
            CreateIssueRequest createIssueRequest = null;

            try {
                AgentCore manager = JalvibexManager.getInstance();
                CaptureStorage state = manager.getRecorder();
                if(request.BundleState == BundleGenerationStage.FormBundle)
                {
                    // Blocks until the recorder's pending remove task, if any, has finished,
                    // before bundle info is read from storage.
                    Future removeTask = manager.getRecorder().getRemoveTask();

                    if (removeTask != null) {
                        removeTask.get();
                    }

                    bundleInfo = state.loadBundleInfo(request.UUID);
                    if(request.SendBundleInfo == null) {
                        // keep the loaded bundle info on a request that has none
                        request.SendBundleInfo = bundleInfo;
                    }

                    CrashInfo crashInfo = bundleInfo.CrashInfo;
                    // For NDK crashes the last video fragment's duration is filled in when it is
                    // missing, before the create-issue request is built.
                    if (crashInfo != null && crashInfo.isNdkCrash) {
                        restoreVideoDuration(bundleInfo);
                    }

                    createIssueRequest = IssueRequestFactory.buildCreateIssueRequest(clientId, request, bundleInfo, lock, attachmentsProvider);
                    // A null create-issue request means there is nothing to send, so the request
                    // jumps straight to Cleanup and is completed later in this same iteration.
                    if (createIssueRequest == null) {
                        request.BundleState = BundleGenerationStage.Cleanup;
                    } else {
                        request.BundleState = BundleGenerationStage.CreateIssue;
                    }
                    if(listener != null)
                    {
                        listener.onIssueRequested(request);
                    }
                }

                // Requests already in a stage that isSendingFinished accepts bypass the network
                // part and go straight to the Cleanup check below.
                if(!BundleGenerationStage.isSendingFinished(request.BundleState)) {
                    // Without a network the request is reported as NetworkUnavailable and left in
                    // its current stage, and the loop moves on to the next request.
                    if (DeviceInfoProvider.getInstance().getNetworkStatus() == NetworkStatus.NotReachable) {
                        Logger.logDebug(TAG, "network unavailable for reportingRequest: " + request.UUID);

                        if (listener != null) {
                            listener.onIssueRequestFailed(request, null, new SessionException("Network is unavailable").setErrorKind(SessionException.ErrorKind.NetworkUnavailable));
                        }
                        continue;
                    } else {
                        // a session is required before anything is uploaded
                        if (createSessionResponse == null || createSessionResponse.result == null) {
                            // Waits for the shared create-session task; when there is none, the
                            // task returns false at once and no later request is processed.
                            AsyncTask task = SendBundleManager.getInstance().getCreateSessionTask();
                            if (task != null) {
                                task.get();
                            } else {
                                return new AsyncTaskResult<>(Boolean.FALSE);
                            }

                            createSessionResponse = manager.getResourceStore().getSessionResponse();
                            // A missing session result fails only this request; the next request
                            // tries to obtain the session again.
                            if (createSessionResponse == null || createSessionResponse.result == null) {
                                Logger.logDebug(TAG, "server error reportingRequest: " + request.UUID + ", " + ((createSessionResponse == null || createSessionResponse.error == null) ? "" : createSessionResponse.error));

                                if (listener != null) {
                                    listener.onIssueRequestFailed(request, null, new SessionException("Failed to initialize session.").setErrorKind(SessionException.ErrorKind.SessionNotInitialized));
                                }
                                continue;
                            }

                            // An invalid session ends the whole batch with false; error code 99013
                            // is additionally reported to the listener as ServerTooBusy.
                            if (createSessionResponse.result.isInvalid) {

                                Error error = createSessionResponse.error;

                                if (error != null) {
                                    switch (error.code) {
                                        case 99013:
                                            if (listener != null) {
                                                listener.onIssueRequestFailed(request, null, new SessionException("Server too busy. Failed to initialize session.").setErrorKind(SessionException.ErrorKind.ServerTooBusy));
                                            }
                                            break;
                                    }
                                }

                                Logger.logDebug(TAG, "result invalid for reportingRequest: " + request.UUID);
                                return new AsyncTaskResult<>(Boolean.FALSE);
                            }
                        }

                        // A request resumed at CreateIssue or UploadBundle was not built in this
                        // run, so its create-issue request is reloaded from storage.
                        if (createIssueRequest == null) {
                            createIssueRequest = state.loadCreateIssueRequest(request.UUID);
                        }

                        // The session's access token and the client id are applied before every
                        // send, including for requests loaded from storage.
                        IssueRequestFactory.setTokens(createIssueRequest, createSessionResponse.result.access_token, clientId);

                        sendBundle(createIssueRequest, request);

                        if (serverBusy) {
                            return new AsyncTaskResult<>(Boolean.FALSE);
                        }
                    }
                }

                // A request that reached Cleanup is completed; it is moved to Complete and
                // reported only when a listener is set.
                if(request.BundleState == BundleGenerationStage.Cleanup) {
                    request.complete(true);


                    if (listener != null) {
                        request.BundleState = BundleGenerationStage.Complete;

                        if (listener != null) {
                            listener.onIssueRequested(request);
                        }
                    }
                }

            } catch(Throwable error) {
                // Any throwable from the steps above, such as a SessionException from
                // handleErrorResponse or a failure from the awaited futures, is reported for this
                // request, and the loop goes on with the next one.
                try {
                    serviceCallResult = reportFailure(error, request, bundleInfo);
                } catch (Exception ex) {
                    Logger.logError(TAG, "Failed to process error", ex);
                    // If reporting itself throws, the original error still becomes the task
                    // result.
                    serviceCallResult = new AsyncTaskResult<>(error);
                }
            }
        }

        if (serviceCallResult == null) {
            return new AsyncTaskResult(true);
        } else {
            return serviceCallResult;
        }
    }


    /**
     * Fills in the end of the newest video fragment for an NDK crash bundle. The newest fragment
     * is chosen by parsed timestamp; nothing changes when there are no fragments, its item is
     * null, or its DurationMs is already set. Otherwise the end time comes from the event log for
     * that single fragment and is stored only if it is not earlier than the fragment's start: with
     * TimestampMs 1000, an end of 4000 is set, while an end of 900 is only logged as a warning.
     */
    private static void restoreVideoDuration(SendBundleInfo bundleInfo) throws IOException {
        ArrayList<String> fragments = bundleInfo.VideoInfo.getKeys();
        if (fragments.isEmpty()) {
            return;
        }

        String lastVideoFragment = findLatestFragment(fragments);
        VideoInfoItem lastVideoItem = bundleInfo.VideoInfo.get(lastVideoFragment);
        if (lastVideoItem == null) {
            Logger.logWarning(TAG,
                    "Failed to restore duration because of null VideoInfoItem for fragment with path: " + lastVideoFragment);
            return;
        }
        if (lastVideoItem.DurationMs != null) {
            Logger.logInfoWithUpload(TAG, "Last fragment duration is already set for crash, no need to restore it", true);
            return;
        }

        List<String> fragmentsPaths = Collections.singletonList(lastVideoFragment);
        long endTimestampMs = JalvibexManager.getInstance().getEventLog().getSystemTracesSize(fragmentsPaths);
        if (endTimestampMs >= lastVideoItem.TimestampMs) {
            lastVideoItem.setEndTimestamp(endTimestampMs);
        } else {
            Logger.logWarning(TAG, StringUtils.formatWithDefaultLocale(
                    "Restored end timestamp {0} that is smaller than start timestamp {1}", endTimestampMs, lastVideoItem.TimestampMs));
        }
    }

    /**
     * Linear scan keeping the fragment with the largest parsed timestamp; the comparison is
     * strict, so on a tie the earlier entry wins, e.g. timestamps 5, 9, 9, 3 pick the second path.
     * The list must be non-empty, which restoreVideoDuration checks first.
     */
    private static String findLatestFragment(List<String> fragments) {
        String lastVideoFragmentPath = fragments.get(0);
        for (int i = 1; i < fragments.size(); ++i) {
            String nextFragment = fragments.get(i);
            long lastTimestamp = CaptureStorage.parseFragmentTimestamp(lastVideoFragmentPath);
            if (CaptureStorage.parseFragmentTimestamp(nextFragment) > lastTimestamp) {
                lastVideoFragmentPath = nextFragment;
            }
        }
        return lastVideoFragmentPath;
    }

    /**
     * Reports the failure to the listener with whatever bundle info was loaded and wraps the error
     * as the task's result.
     */
    private AsyncTaskResult<Boolean> reportFailure(Throwable error, IssueReportingRequest request, SendBundleInfo sendBundleInfo){
        if (listener != null) {
            listener.onIssueRequestFailed(request, sendBundleInfo, error);
        }
        return new AsyncTaskResult(error);
    }

    /**
     * Runs the remaining network stages for one request. A successful CreateIssue moves the
     * request to UploadBundle and falls through to the upload in the same call; a request resumed
     * at UploadBundle uses the endpoint stored on it earlier. Failures return with the stage
     * unchanged, except where handleErrorResponse moves the request to Cleanup.
     */
    private void sendBundle(CreateIssueRequest createIssueRequest, IssueReportingRequest request) throws IOException, SessionException {
        AgentCore manager = JalvibexManager.getInstance();

        File bundleFile = new File(manager.getRecorder().getBundleZipPath(request.UUID));

        // File.length gives 0 for a missing file, so the size sent with the create-issue call is 0
        // in that case.
        long size = bundleFile.length();

        if (request.BundleState == BundleGenerationStage.CreateIssue) {
            Logger.logDebug(TAG, "sending bundle: create issue; reportingRequest: " + request.UUID);
            LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.BeforeReportUploaded);

            Response<CreateIssueResponse> createIssueResponse = IssueRequestFactory.createIssue(createIssueRequest, size);
            // Success needs an HTTP success code, a body flagged ok and no error in that body;
            // anything else goes to handleErrorResponse.
            if (createIssueResponse.isSuccessful() && createIssueResponse.body() != null && createIssueResponse.body().ok && createIssueResponse.body().error == null) {
                request.CreateIssueResponse = createIssueResponse.body();
                // With an empty endpoint the response is kept on the request, but the stage stays
                // CreateIssue and the listener is not told.
                if(StringUtils.isNullOrEmpty(request.CreateIssueResponse.result.endpoint)) {
                    Logger.logWarning(TAG, "Endpoint is null or empty in response " + request.CreateIssueResponse);
                    return;
                }
                Logger.logInfoWithUpload(TAG, "Endpoint for reportingRequest " + request.UUID + " is " + request.CreateIssueResponse.result.endpoint, true);
                request.BundleState = BundleGenerationStage.UploadBundle;
                if (listener != null) {
                    listener.onIssueRequested(request);
                }
            } else {
                handleErrorResponse(request, createIssueRequest, createIssueResponse);

                return;
            }
        }

        if (request.BundleState == BundleGenerationStage.UploadBundle) {
            Logger.logDebug(TAG, "sending bundle: upload bundle; reportingRequest: " + request.UUID);
            LoadStatus loadStatus;
            Throwable error = null;

            try {
                // The try-with-resources closes the OkHttp response; an unsuccessful HTTP status
                // counts as Failed with a null error, while an IOException is kept as the error
                // passed to the listener.
                try (okhttp3.Response response = IssueRequestFactory.uploadBundle2(request.CreateIssueResponse.result.endpoint, bundleFile, createIssueRequest.bundle_sha256)) {
                    loadStatus = response.isSuccessful() ? LoadStatus.Completed : LoadStatus.Failed;
                }
            } catch(IOException ex) {
                error = ex;
                loadStatus = LoadStatus.Failed;
            }

            if(loadStatus == LoadStatus.Failed) {
                Logger.logError(TAG, "Loading to Amazon failed", error);

                if (listener != null) {
                    listener.onIssueRequestFailed(request, null, error);
                }

                return;
            }

            Logger.logInfoWithUpload(TAG, StringUtils.formatWithDefaultLocale("Loaded bundleFile ( {0} B) for reportingRequest {1} to {2}", size, request.UUID, request.CreateIssueResponse.result.endpoint), true);

            // Once uploaded, the request goes to Cleanup and doInBackground completes it in the
            // same iteration.
            request.BundleState = BundleGenerationStage.Cleanup;
            if (listener != null) {
                listener.onIssueRequested(request);
            }

            if (loadStatus == LoadStatus.Completed) {
                LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterReportUploaded);
            }
        }
    }

    /**
     * Turns an unsuccessful create-issue response into an outcome. HTTP 429 or 503 and error code
     * 99013 set serverBusy and keep the stage; 14002 clears the stored session response and keeps
     * the stage; 12003, 12004, 99098 and 99099 run their action and then move the request to
     * Cleanup with the response body stored. A missing body error or any other code throws
     * SessionException, which doInBackground reports through its catch.
     */
    private void handleErrorResponse(IssueReportingRequest request, CreateIssueRequest createIssueRequest, Response<CreateIssueResponse> createIssueResponse) throws SessionException {
        if (createIssueResponse.code() == 429 || createIssueResponse.code() == 503) {
            serverBusy = true;

            if (listener != null) {
                listener.onIssueRequestFailed(request, null, new SessionException("Server too busy. Failed to upload issue.").setErrorKind(SessionException.ErrorKind.ServerTooBusy));
            }

            return;
        }

        Error error = createIssueResponse.body() != null ? createIssueResponse.body().error : null;
        if (error == null) {
            throw new SessionException(describeError(createIssueResponse, error));
        }

        switch (error.code) {
            case 12003:
                Logger.logInfoWithUpload(TAG, "Server asked not upload and drop the issue", true);
                break;
            case 12004:
                Logger.logInfoWithUpload(TAG, "Server asked not upload and drop the crash", true);
                // The dropped crash's signatures are added to the trace collector's blacklist.
                JalvibexManager.getInstance().getTraceCollector().addToBlacklist(createIssueRequest.signatures);
                break;
            case 14002:{
                JalvibexManager.getInstance().getResourceStore().setSessionResponse(null);
                if (listener != null) {
                    listener.onIssueRequestFailed(request, null, new SessionException("Session not found.").setErrorKind(SessionException.ErrorKind.SessionNotInitialized));
                }
                return;
            }
            case 99013: {
                serverBusy = true;

                if (listener != null) {
                    listener.onIssueRequestFailed(request, null, new SessionException("Server too busy. Failed to upload issue.").setErrorKind(SessionException.ErrorKind.ServerTooBusy));
                }
                return;
            }
            case 99098:
               CreateSessionTask.handleUnsupportedSdk();
               break;
            case 99099:{
                Logger.logInfo(TAG, "Server asked to kill SDK");
                JalvibexManager.getInstance().markCurrentSessionUploaded();
                break;
            }
            default:
                throw new SessionException(describeError(createIssueResponse, error));
        }

        request.CreateIssueResponse = createIssueResponse.body();
        request.BundleState = BundleGenerationStage.Cleanup;

        if (listener != null) {
            listener.onIssueRequested(request);
        }
    }

    /**
     * Builds the exception text from the Error's string form and the raw error body; a failure
     * reading the body is ignored, leaving only the Error part, and with neither present the
     * brackets are empty.
     */
    private String describeError(Response<?> createIssueResponse, Error error) {
        StringBuilder errorText = new StringBuilder();
        if (error != null) {
            errorText.append(error).append(StringUtils.getLineSeparator());
        }

        try {
            if (createIssueResponse.errorBody() != null) {
                errorText.append("error body: ").append(createIssueResponse.errorBody().string());
            }
        }catch(IOException ignored) {
        }
        return "PrepareAndSendBundleTask failed with error: [" + errorText.toString() + "]";
    }

}
