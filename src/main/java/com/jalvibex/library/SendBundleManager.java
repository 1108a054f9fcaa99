/*
 * Keeps the list of issue-report requests and moves each one through saving, sending and cleanup.
 * Requests arrive through enqueueRequest or addCleanupRequest, or are reloaded from the
 * ResourceStore by the InitializeTask that startSession launches; both entry points wait for that
 * reload first. dispatchSendBundles copies the pending requests into a BundleSendTask, whose
 * listener callbacks update the originals by UUID and persist a snapshot after each change.
 * handleSendError counts failures per request, while the error kinds gathered in errorTypes decide
 * whether the next dispatch runs at once, after a backoff delay, or not at all. pendingRequests is
 * the lock for the list, and asyncLock guards the session task.
 */
package com.jalvibex.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.BundleGenerationStage;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class SendBundleManager {
    private static final String TAG = "d4";
    private static SendBundleManager instance;

    /**
     * Set by startSession and passed to each session and send task built afterward.
     */
    private volatile String appToken;
    private InitializeTask initializeTask;
    /**
     * Latest BundleSendTask, or null when the last dispatch found nothing to send; a forced
     * dispatch returns early while this task is not FINISHED.
     */
    private BaseSendTask sendTask;
    /**
     * Guarded by asyncLock and replaced only once the previous task has FINISHED.
     */
    private volatile CreateSessionTask createSessionTask;
    /**
     * Set at the end of the first startSession call, so later calls return at once.
     */
    private boolean initialized;
    /**
     * True when more than 30 minutes have passed since the last session; once the first session
     * task starts, it stays true for every later one.
     */
    private boolean sessionExpired;
    /**
     * Set when the server rejects the app token, and nothing in this class clears it; while it is
     * set, dispatches send only Cleanup-stage requests.
     */
    private volatile boolean busy;
    private volatile ReportAttachmentsProvider attachmentsProvider;
    /**
     * Makes the next dispatch reset the backoff, and dispatch clears it; if it is set again while
     * a send runs, BundleSendTask dispatches again at once even after errors.
     */
    private volatile boolean immediateSend;
    /**
     * Pending backoff retry of sendRunnable; each dispatch cancels it without interrupting.
     */
    private Future retryFuture;

    private Retrofit retrofit;

    /**
     * Master request list; its own monitor guards changes to it.
     */
    private final ArrayList<IssueReportingRequest> pendingRequests = new ArrayList<>();
    /**
     * Snapshot copied from pendingRequests under its lock, then passed to
     * ResourceStore.saveRequests after the lock is released.
     */
    private final ArrayList<IssueReportingRequest> persistedRequests = new ArrayList<>();
    /**
     * Error kinds reported by the send listener since the last dispatch, which clears the set.
     */
    private final Set<SessionException.ErrorKind> errorTypes = new HashSet<>();

    private final Object retrofitLock = new Object();

    /**
     * Retry delays start from 1000 ms. The policy is reset whenever a dispatch consumes
     * immediateSend, and BundleSendTask stops scheduling once isFinished() is true.
     */
    private final BackoffPolicy backoffPolicy = new BackoffPolicy(TimeUnit.SECONDS.toMillis(1), 10, 2, true);
    private final Object asyncLock = new Object();

    /**
     * Lazily creates the single instance, locking only while it is still null.
     */
    public static SendBundleManager getInstance() {
        if (instance == null) {
            synchronized(SendBundleManager.class) {
                if (instance == null) {
                    instance = new SendBundleManager();
                }
            }
        }

        return instance;
    }

    private SendBundleManager() {
    }

    /**
     * Called only from InitializeTask.onPostExecute, after the reload.
     */
    private void openRequests() {
        synchronized (pendingRequests) {
            for (IssueReportingRequest request : pendingRequests) {
                request.open();
            }
        }
    }

    /**
     * Runs right after the InitializeTask reload, so any request still at SaveData goes down the
     * Cleanup path instead of being saved again.
     */
    private void cleanupSaveDataRequests() {
        synchronized (pendingRequests) {
            for (IssueReportingRequest request : pendingRequests) {
                if (request.BundleState == BundleGenerationStage.SaveData) {
                    request.BundleState = BundleGenerationStage.Cleanup;
                }
            }
        }
    }

    private void loadPersistedRequests() {
        synchronized (pendingRequests) {
            ArrayList<IssueReportingRequest> persistedRequestList =
                    JalvibexManager.getInstance().getResourceStore().loadRequests();
            // A null result from the store leaves the list unchanged.
            if (persistedRequestList != null) {
                pendingRequests.addAll(persistedRequestList);
            }
        }
    }

    /**
     * Does nothing once the upload is done or the store holds its marker. Only one session task
     * runs at a time, and only once the device identity exists: the stored session info, the
     * condition here before, is only stored by this task, so the first session was never created.
     */
    private void startCreateSessionTask() {
        AgentCore jalvibex = JalvibexManager.getInstance();
        if (jalvibex.isUploaded() || jalvibex.isCurrentFormatVersion()) {
            return;
        }
        // Set when the task has to be started from the main thread instead.
        boolean runFromAsyncThread = false;
        synchronized (asyncLock) {
            if ((createSessionTask == null ||
                    createSessionTask.getStatus() == AsyncTask.Status.FINISHED) &&
                            jalvibex.getResourceStore().getDeviceId() != null) {
                createSessionTask = new TokenCheckingCreateSessionTask(appToken, sessionExpired);
                // AsyncTask must be executed on the main thread, so a call from any other thread
                // posts the execution there.
                if (TaskExecutor.isMainThread()) {
                    createSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    runFromAsyncThread = true;
                }
                // Every session task built after this one is created with sessionExpired true.
                sessionExpired = true;
            }
        }

        if (runFromAsyncThread) {
            TaskExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Reads createSessionTask under the same lock, after the task built above has
                    // been stored.
                    synchronized (asyncLock) {
                        createSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }
    }

    /**
     * Used by the backoff retry and by enqueueRequest; moves a forced dispatch off the calling
     * thread and logs its failures instead of rethrowing them.
     */
    private final Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            TaskExecutor.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        dispatchSendBundles(true);
                    } catch (Exception | OutOfMemoryError e) {
                        Logger.logError(TAG, "Failed to start sending bundle.", e);
                    }
                }
            });
        }
    };

    /**
     * Double-checked lazy creation. Every host under *.jalvibex.com is pinned to the certificates in
     * R.array.jalvibex_pins, so an "endpoint" option pointing at another host is not pinned.
     */
    public Retrofit getRetrofit() {
        if (retrofit == null) {
            synchronized (retrofitLock) {
                if (retrofit == null) {
                    Context context = AppContextHolder.getApplication();
                    final String[] pins = context.getResources().getStringArray(R.array.jalvibex_pins);
                    CertificatePinner certificatePinner = new CertificatePinner.Builder()
                            .add("*.jalvibex.com", pins)
                            .build();
                    OkHttpClient client = new OkHttpClient.Builder()
                            .certificatePinner(certificatePinner)
                            .build();
                    String endpoint = JalvibexManager.getInstance().getStringOption("endpoint",
                            "https://api.jalvibex.com");
                    retrofit = new Retrofit.Builder()
                            .baseUrl(endpoint)
                            .addConverterFactory(new JsonConverterFactory())
                            .client(client)
                            .build();
                }
            }
        }
        return retrofit;
    }

    public CreateSessionTask getCreateSessionTask() {
        synchronized (asyncLock) {
            // Starts a new task when none exists, or when the last one finished without leaving a
            // stored session. startCreateSessionTask may still decline, so the result can be null
            // or that finished task. asyncLock is reentrant, so the nested lock does not block.
            if (createSessionTask == null ||
                    (createSessionTask.getStatus() == AsyncTask.Status.FINISHED &&
                            JalvibexManager.getInstance().getResourceStore().getSession() == null)) {
                startCreateSessionTask();
            }

            return createSessionTask;
        }
    }

    public Integer getMinAssociatedGeneration() {
        synchronized (pendingRequests) {
            // Null when nothing is pending; otherwise a linear scan, so generations 5, 3 and 7
            // give 3.
            if (pendingRequests.size() == 0) {
                return null;
            }

            int minGeneration = pendingRequests.get(0).getAssociatedGeneration();
            for (int i = 1; i < pendingRequests.size(); i++) {
                int gen = pendingRequests.get(i).getAssociatedGeneration();
                if (gen < minGeneration) {
                    minGeneration = gen;
                }
            }

            return minGeneration;
        }
    }

    public EventListener getStateListener() {
        return stateListener;
    }

    public void retryCreateSession() {
        startCreateSessionTask();
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Saves one request off the main thread; onPostExecute retries the save or starts a send.
     */
    public class SaveIssueReportingRequestToFilesTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
        private final IssueReportingRequest request;
        /**
         * Written by doInBackground and read in onPostExecute; true only when handleSendError
         * allows the save to be tried again.
         */
        private volatile boolean shouldRetry;

        public SaveIssueReportingRequestToFilesTask(IssueReportingRequest request) {
            this.request = request;
        }

        @Override
        public AsyncTaskResult<Boolean> doInBackground(Void... params) {
            try {
                saveBundle(request);
            } catch (Exception | OutOfMemoryError e) {
                Logger.logError(TAG,"SaveIssueReportingRequestToFilesTask failed", e);
                // A save failure goes through the same counting as a send failure, so a request
                // still at SaveData runs out after a fifth of the send retry limit.
                shouldRetry = handleSendError(request, e);
                return new AsyncTaskResult<Boolean>(e);
            }

            return new AsyncTaskResult<Boolean>(true);
        }

        @Override
        public void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            if (result.hasError()) {
                if (shouldRetry) {
                    // The retry passes through ScheduledSaveRequest and comes back as a new task
                    // with delay 0.
                    sendBundleWithDelay(request, 1000);
                }
            } else {
                // On success, a forced dispatch follows with the backoff reset.
                immediateSend = true;
                dispatchSendBundles(true);
            }
        }
    }

    /**
     * Loads persisted requests once per session start, and awaitInitialization blocks on its
     * result. On success, the reloaded requests are opened, leftover SaveData requests are moved
     * to Cleanup, and a forced dispatch follows.
     */
    public class InitializeTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

        private InitializeTask() {
        }

        @Override
        public AsyncTaskResult<Boolean> doInBackground(Void... params) {
            try {
                loadPersistedRequests();
            } catch (Exception | OutOfMemoryError e) {
                return new AsyncTaskResult<Boolean>(e);
            }

            return new AsyncTaskResult<Boolean>(true);
        }

        @Override
        public void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            if (result.hasError()) {
                Logger.logError(TAG,"SendBundleManager.InitializeTask failed", result.getError());
            } else {
                openRequests();
                cleanupSaveDataRequests();
                dispatchSendBundles(true);
            }
        }
    }

    /**
     * An InvalidAppToken failure sets busy, which limits later dispatches to cleanup.
     */
    public class TokenCheckingCreateSessionTask extends com.jalvibex.library.CreateSessionTask {
        public TokenCheckingCreateSessionTask(String appToken, boolean sessionExpired) {
            super(appToken, sessionExpired);
        }

        @Override
        public void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            if (result.hasError() && result.getError() instanceof SessionException) {
                SessionException sessionException = (SessionException) result.getError();
                if (sessionException.getErrorKind() == SessionException.ErrorKind.InvalidAppToken) {
                    busy = true;
                }
            }
        }
    }

    public class BundleSendTask extends BaseSendTask {
        public BundleSendTask(List<IssueReportingRequest> requests) {
            super(appToken, requests);
        }

        @Override
        public void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            // ServerTooBusy ends this cycle: nothing is dispatched or scheduled until another
            // trigger calls dispatchSendBundles.
            if (errorTypes.contains(SessionException.ErrorKind.ServerTooBusy)) {
                return;
            }
            // With no errors, or with a new immediate request, the next dispatch runs at once;
            // false skips the check that returns while sendTask is not FINISHED.
            if (immediateSend || errorTypes.isEmpty()) {
                dispatchSendBundles(false);
            } else if (errorTypes.size() > 0 && !backoffPolicy.isFinished()) {
                // Otherwise the send is retried after the next backoff delay, and the future is
                // stored so the next dispatch can cancel it; once the policy is finished, nothing
                // is scheduled.
                AgentCore jalvibex = JalvibexManager.getInstance();
                retryFuture = jalvibex.getBackgroundExecutor().schedule(sendRunnable,
                        backoffPolicy.next(), TimeUnit.MILLISECONDS);
            }
        }
    }

    private IssueReportingCallback listener = new IssueReportingCallback() {
        @Override
        public void onIssueRequested(IssueReportingRequest reportingRequest) {
            synchronized (pendingRequests) {
                Logger.log(TAG, "Request " + reportingRequest.UUID + " changed to " +
                        reportingRequest.BundleState.toString(), true);

                // The callback carries a copy, so the original is found by UUID. Complete removes
                // it; any other stage copies the state and the server response onto it.
                IssueReportingRequest request = findRequestByUuid(pendingRequests, reportingRequest.UUID);
                if (reportingRequest.BundleState == BundleGenerationStage.Complete) {
                    pendingRequests.remove(request);
                } else {
                    request.BundleState = reportingRequest.BundleState;
                    request.CreateIssueResponse = reportingRequest.CreateIssueResponse;
                }

                // The snapshot lets saveRequests run after the lock is released.
                persistedRequests.clear();
                persistedRequests.addAll(pendingRequests);
            }

            JalvibexManager.getInstance().getResourceStore().saveRequests(persistedRequests);
        }

        @Override
        public void onIssueRequestFailed(IssueReportingRequest request, SendBundleInfo sendBundleInfo, Throwable e) {
            // errorReported tells whether this kind was already seen since the last dispatch.
            SessionException.ErrorKind kind = SessionException.ErrorKind.fromThrowable(e);
            boolean errorReported = errorTypes.contains(kind);
            errorTypes.add(kind);

            // These kinds leave the request unchanged; BundleSendTask then backs off, or for
            // ServerTooBusy stops.
            if (kind == SessionException.ErrorKind.NetworkUnavailable
                    || kind == SessionException.ErrorKind.DeadSystem
                    || kind == SessionException.ErrorKind.ServerTooBusy) {
                return;
            } else if (kind == SessionException.ErrorKind.SessionNotInitialized) {
                // Starts one session task per dispatch cycle, however many requests fail this way,
                // and does not count the failure against the request.
                if (!errorReported) {
                    TaskExecutor.runInBackground(
                            new Runnable() {
                                @Override
                                public void run () {
                                    try {
                                        startCreateSessionTask();
                                    } catch (Exception | OutOfMemoryError e) {
                                        Logger.logError(TAG, "Failed to start CreateSessionTask.", e);
                                    }
                                }
                            }
                    );
                }
                return;
            } else {
                // All other kinds count against the request's retry limits.
                handleSendError(request, e);
            }
        }
    };

    private final EventListener stateListener = new EventListener() {
        @Override
        public void onEvent(String key, Object value) {
            // Fires when the network changes to anything other than NotReachable, or when the app
            // comes to the foreground.
            boolean networkChanged = "network".equals(key) &&
                    !ObjectUtils.equals(value, NetworkStatus.NotReachable.toString());
            boolean visibilityChanged = "app_state".equals(key) &&
                    EventManager.VisibilityState.Foreground.toString().equals(value);

            if (networkChanged || visibilityChanged) {
                // Blocks the caller until the initial reload finishes, so the dispatch sees the
                // persisted requests.
                awaitInitialization();
                TaskExecutor.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Resets the backoff so that earlier failures do not delay this send.
                            immediateSend = true;
                            dispatchSendBundles(true);
                        } catch (Exception | OutOfMemoryError e) {
                            Logger.logError(TAG, "Failed to start sending bundle.", e);
                        }
                    }
                });
            }
        }
    };

    public String getAppToken() {
        return appToken;
    }

    private void saveBundle(IssueReportingRequest request) throws IOException {
        // Without bundle info, the request goes straight to Cleanup. The listener then updates the
        // matching entry in pendingRequests by UUID and persists the list, so the request must
        // already be in that list.
        SendBundleInfo sendBundleInfo = request.getSendBundleInfo();
        if (sendBundleInfo != null) {
            JalvibexManager.getInstance().getRecorder().saveBundleInfo(request.UUID, sendBundleInfo);
            request.BundleState = BundleGenerationStage.FormBundle;
        } else {
            request.BundleState = BundleGenerationStage.Cleanup;
        }

        listener.onIssueRequested(request);
    }

    // Used by SaveRequestRunnable, which lives outside this class.
    static void sendBundleWithDelay(SendBundleManager manager, IssueReportingRequest request, int delay) {
        manager.sendBundleWithDelay(request, delay);
    }

    /**
     * Lets SaveRequestRunnable log under this class's tag.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * A delay of 0 saves now on the JalvibexManager executor. Any other delay schedules a
     * ScheduledSaveRequest, which later calls this method again with 0.
     */
    private void sendBundleWithDelay(IssueReportingRequest request, int delay) {
        if (delay == 0) {
            new SaveIssueReportingRequestToFilesTask(request).executeOnExecutor(
                    JalvibexManager.getInstance().getExecutor());
        } else {
            JalvibexManager.getInstance().getBackgroundExecutor().schedule(new ScheduledSaveRequest(this, request),
                    delay, TimeUnit.MILLISECONDS);
        }
    }

    public void enqueueRequest(IssueReportingRequest request) {
        // Waits for the InitializeTask reload before touching the list.
        awaitInitialization();
        synchronized (pendingRequests) {
            // Added before any save, so saveBundle's listener update can find it by UUID.
            pendingRequests.add(request);
        }

        if (request.SendBundleInfo.Type == IssueType.Crash ||
                request.SendBundleInfo.Type == IssueType.Error) {
            // Crash and Error reports are saved through runWithRetries rather than through
            // SaveIssueReportingRequestToFilesTask.
            saveRequestInBackground(request);
            boolean handled = request.SendBundleInfo.CrashInfo != null &&
                    request.SendBundleInfo.CrashInfo.processAsHandled;
            // An unhandled crash stops after the save. A handled crash or an Error report is sent
            // at once with a fresh backoff, and sendRunnable itself moves the dispatch to a
            // background thread.
            if (request.SendBundleInfo.Type == IssueType.Crash && !handled) {
                return;
            }

            immediateSend = true;
            sendRunnable.run();
        } else {
            // Other types are saved by a SaveIssueReportingRequestToFilesTask, which dispatches on
            // success.
            sendBundleWithDelay(request, 0);
        }
    }

    public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    public void addCleanupRequest(IssueReportingRequest request) {
        awaitInitialization();
        request.BundleState = BundleGenerationStage.Cleanup;
        // Dispatches while still holding pendingRequests; Java monitors are reentrant, so the
        // nested lock in dispatchSendBundles does not block.
        synchronized (pendingRequests) {
            pendingRequests.add(request);
            immediateSend = true;
            dispatchSendBundles(true);
        }
    }

    /**
     * A null stage keeps every request. Each kept request is copied, so the send task changes only
     * its copies and the listener carries the results back by UUID.
     */
    private ArrayList<IssueReportingRequest> filterRequestsByStage(ArrayList<IssueReportingRequest> requests,
                                                                   BundleGenerationStage stage) {
        ArrayList<IssueReportingRequest> result = new ArrayList<>(requests.size());
        for (IssueReportingRequest request : requests) {
            if (stage == null || stage == request.BundleState) {
                result.add(new IssueReportingRequest(request));
            }
        }

        return result;
    }

    public void startSession(String appToken, Long lastSessionTimeMsec) {
        // Only the first call has any effect.
        if (initialized) {
            return;
        }
        this.appToken = appToken;
        if (lastSessionTimeMsec == null) {
            lastSessionTimeMsec = 0L;
        }
        // 30 minutes is 1800000 ms. A null last time becomes 0, so the difference is the whole
        // current epoch time and the session counts as expired.
        sessionExpired = (System.currentTimeMillis() - lastSessionTimeMsec) > 1800000L;

        ResourceStore resourceStore = JalvibexManager.getInstance().getResourceStore();
        String storedAppToken = resourceStore.getStoredAppToken();
        // A non-empty stored token that differs from the new one resets the generation to 0 and
        // drops the stored session; when no token is stored, both are kept.
        if (!StringUtils.isNullOrEmpty(storedAppToken) && !ObjectUtils.equals(storedAppToken, this.appToken)) {
            resourceStore.setGeneration(0);
            resourceStore.setSession((CreateSessionResponse) null);
        }
        resourceStore.setStoredAppToken(this.appToken);

        // The reload and the session task start together, and initialized is set last.
        initializeTask = new InitializeTask();
        initializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        startCreateSessionTask();
        this.initialized = true;
    }

    private void awaitInitialization() {
        // Blocks until InitializeTask finishes; if get throws, the requests are loaded on the
        // calling thread instead.
        try {
            initializeTask.get();
        } catch (Exception e) {
            loadPersistedRequests();
        }
    }

    private static void deleteGenerationBundle(int generation) {
        JalvibexManager.getInstance().getRecorder().deleteGeneration(generation);
    }

    private void saveRequestInBackground(final IssueReportingRequest request) {
        TaskExecutor.runWithRetries(new TaskExecutor.ThrowingRunnable() {
            @Override
            public void run() throws Exception {
                saveBundle(request);
            }
        }, 100, 10, TAG);
    }

    /**
     * Synchronously sends the bundle of the latest request from the previous generation,
     * using the given app token.
     *
     * @param appToken app token used to create the session and the issue
     */
    public void sendBundleSync(String appToken) {
        // Loads the persisted requests into pendingRequests before searching them.
        loadPersistedRequests();
        // The previous generation: with a stored generation of 5, requests associated with 4 are
        // searched.
        final int generation = JalvibexManager.getInstance().getResourceStore().getGeneration() - 1;
        IssueReportingRequest r = null;

        /** Starting from latest generation */
        for (int i = pendingRequests.size() - 1; i >= 0; --i) {
            // Scanning backward picks the last matching entry in the list; only a copy is sent, so
            // the list entry stays as it is.
            IssueReportingRequest req = pendingRequests.get(i);
            if (req.getAssociatedGeneration() == generation) {
                r = new IssueReportingRequest(req);
                break;
            }
        }
        if (r == null) {
            return;
        }
        // suppress strict mode violation messages
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        // LAX permits the disk and network calls below on the calling thread; the old policy is
        // restored in finally.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        try {
            if (!r.open()) {
                r.complete(true);
                return;
            }
            AgentCore jalvibex = JalvibexManager.getInstance();
            CreateSessionResponse sessionInfo = jalvibex.getResourceStore().getSession();
            // Stays empty when no session is stored; the fresh session created below replaces it.
            String accessToken = "";
            if (sessionInfo != null &&
                    sessionInfo.result != null) {
                accessToken = sessionInfo.result.access_token;
            }
            Response<CreateSessionResponse> createSessionResponse =
                    CreateSessionClient.createSession2(appToken, accessToken);
            // isSuccessful is checked first because Retrofit's body() is null for an unsuccessful
            // response; any failure returns without sending.
            if (!createSessionResponse.isSuccessful() || !createSessionResponse.body().ok ||
                    createSessionResponse.body().error != null ||
                    createSessionResponse.body().result == null) {
                return;
            }
            accessToken = createSessionResponse.body().result.access_token;
            // Bundle info saved by saveBundle is read back by UUID and fills in the request's own
            // info only when that is missing.
            SendBundleInfo sendBundleInfo = jalvibex.getRecorder().loadBundleInfo(r.UUID);
            if (r.SendBundleInfo == null) {
                r.SendBundleInfo = sendBundleInfo;
            }

            CreateIssueRequest createIssueRequest = IssueRequestFactory.buildCreateIssueRequest(appToken, r, sendBundleInfo,
                    new IssueOptionsProvider(), attachmentsProvider);
            // A null request means no issue could be built, so nothing is sent.
            if (createIssueRequest == null) {
                return;
            }

            IssueRequestFactory.setTokens(createIssueRequest, accessToken, appToken);
            File bundle = new File(jalvibex.getRecorder().getBundleZipPath(r.UUID));
            // The issue is created with the zip size. The response names the upload endpoint, and
            // the bundle goes there with the SHA-256 taken from the request.
            Response<CreateIssueResponse> createResponse = IssueRequestFactory.createIssue(createIssueRequest,
                    bundle.length());
            if (!createResponse.isSuccessful() || !createResponse.body().ok ||
                    createResponse.body().error != null) {
                return;
            }

            String endpoint = createResponse.body().result.endpoint;
            r.CreateIssueResponse = createResponse.body();
            IssueRequestFactory.uploadBundle2(endpoint, bundle, createIssueRequest.bundle_sha256);
        } catch (Exception e) {
            // Any failure is logged, and the method returns normally.
            Logger.logError(TAG, "sendBundleSync failed.", e);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * True as soon as one request has moved past SaveData; an empty list, or one holding only
     * SaveData requests, gives false.
     */
    private boolean hasUnsentRequests(List<IssueReportingRequest> reportingRequests) {
        for (IssueReportingRequest request : reportingRequests) {
            if (request.BundleState != BundleGenerationStage.SaveData) {
                return true;
            }
        }

        return false;
    }

    private void dispatchSendBundles(boolean force) {
        AgentCore jalvibex = JalvibexManager.getInstance();
        // A forced call returns while the current send task has not FINISHED; BundleSendTask's own
        // follow-up passes false to skip this check.
        if (force && sendTask != null && sendTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        synchronized (pendingRequests) {
            if (!hasUnsentRequests(pendingRequests)) {
                return;
            }

            // Once the upload is done or the store is at the current format version, every pending
            // request is switched to Cleanup, so this send only cleans up.
            if (jalvibex.isUploaded() || jalvibex.isCurrentFormatVersion()) {
                for (IssueReportingRequest request : pendingRequests) {
                    request.BundleState = BundleGenerationStage.Cleanup;
                    Logger.log(TAG, "IssueReportingRequest " + request.UUID + " changed to " + request.BundleState.toString(), true);
                }
            }

            boolean needCleanup = false;
            // A busy state, or a Wi-Fi-only setting while off Wi-Fi, limits this send to requests
            // already at Cleanup; otherwise every pending request is copied.
            if (busy || (jalvibex.getSettings().isWifiOnlyUpload() && DeviceInfoProvider.getInstance().getNetworkStatus() != NetworkStatus.Wifi)) {
                needCleanup = true;
            }

            ArrayList<IssueReportingRequest> reportingRequests = filterRequestsByStage(pendingRequests,
                    needCleanup ? BundleGenerationStage.Cleanup : null);
            // An empty selection leaves sendTask null, so nothing runs below.
            if (reportingRequests.size() > 0) {
                sendTask = new BundleSendTask(reportingRequests);
            } else {
                sendTask = null;
            }
            // errorTypes starts empty for the new cycle, which also lets a SessionNotInitialized
            // failure start a session task again.
            errorTypes.clear();
            if (immediateSend) {
                backoffPolicy.reset();
                immediateSend = false;
            }

            // Any scheduled retry is dropped because this dispatch replaces it; false lets a retry
            // that is already running finish.
            if (retryFuture != null) {
                retryFuture.cancel(false);
            }
        }

        // Runs outside the lock on AsyncTask's serial executor, which executes send tasks one at a
        // time.
        if (sendTask != null) {
            sendTask.setListener(listener);
            sendTask.setAttachmentsProvider(attachmentsProvider);
            sendTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    private IssueReportingRequest findRequestByUuid(List<IssueReportingRequest> requests, String uuid) {
        // Linear search that returns the first match, or null when no request has that UUID.
        for (int i = 0; i < requests.size(); ++i) {
            if (requests.get(i).UUID.equals(uuid)) {
                return requests.get(i);
            }
        }
        return null;
    }

    private boolean handleSendError(IssueReportingRequest sendBundleRequest, Throwable exception) {
        // Returns whether the caller may try the request again. The pending entry is removed and
        // re-added, which moves it to the end of the list, and then the whole list is persisted.
        boolean resendRequest = true;
        synchronized (pendingRequests) {
            Logger.logError(TAG, "Send bundle failed for reportingRequest " + sendBundleRequest.UUID, exception);
            IssueReportingRequest pendingRequest = findRequestByUuid(pendingRequests, sendBundleRequest.UUID);

            if (pendingRequest == null) {
                Logger.logWarning(TAG, "reportingRequest info " + sendBundleRequest.UUID +
                        " not found in updateReportingRequestsOnError() method.");
                return false;
            }

            pendingRequests.remove(pendingRequest);
            // A bundle-forming failure other than out-of-memory sends the request to Cleanup at
            // once. Out-of-memory failures count against getFormBundleRetryLimit, which is five
            // times higher when shouldRetryOutOfMemory holds: with a limit of 3, counting from 0,
            // the request goes to Cleanup on the 3rd failure, or on the 15th.
            if (sendBundleRequest.BundleState == BundleGenerationStage.FormBundle) {
                if (!ExceptionUtils.hasSpecificException(exception, OutOfMemoryError.class)) {
                    pendingRequest.BundleState = BundleGenerationStage.Cleanup;
                    resendRequest = false;
                } else {
                    int saveMaxRetries = JalvibexManager.getInstance().getSettings().getFormBundleRetryLimit();
                    if (shouldRetryOutOfMemory(sendBundleRequest.SendBundleInfo, exception)) {
                        saveMaxRetries *= 5;
                    }
                    if (++pendingRequest.FormBundleErrorCount >= saveMaxRetries) {
                        pendingRequest.BundleState = BundleGenerationStage.Cleanup;
                        resendRequest = false;
                    }
                }
            } else {
                // Other stages count send failures, using the higher of the copy's count and the
                // entry's count. A request still at SaveData gets a fifth of getSendRetryLimit:
                // with a limit of 10 it goes to Cleanup at 2 failures, and any other stage at 10.
                // Integer division makes the SaveData threshold 0 for limits below 5.
                pendingRequest.SendErrorCount++;
                int sendMaxRetries = JalvibexManager.getInstance().getSettings().getSendRetryLimit();
                int maxSendErrorCount = Math.max(sendBundleRequest.SendErrorCount, pendingRequest.SendErrorCount);
                if (sendBundleRequest.BundleState == BundleGenerationStage.SaveData
                        && maxSendErrorCount >= sendMaxRetries / 5) {
                    pendingRequest.BundleState = BundleGenerationStage.Cleanup;
                    resendRequest = false;
                }

                if (maxSendErrorCount >= sendMaxRetries) {
                    pendingRequest.BundleState = BundleGenerationStage.Cleanup;
                    resendRequest = false;
                }
            }
            pendingRequests.add(pendingRequest);

            persistedRequests.clear();
            persistedRequests.addAll(pendingRequests);
        }
        JalvibexManager.getInstance().getResourceStore().saveRequests(persistedRequests);
        return resendRequest;
    }

    private static boolean shouldRetryOutOfMemory(SendBundleInfo sendBundleInfo, Throwable throwable) {
        // True only for an Error report whose recorded crash exception and whose current failure
        // both contain an OutOfMemoryError, as ExceptionUtils.hasSpecificException finds.
        return sendBundleInfo != null &&
                sendBundleInfo.CrashInfo != null &&
                sendBundleInfo.Type == IssueType.Error &&
                ExceptionUtils.hasSpecificException(throwable, OutOfMemoryError.class) &&
                ExceptionUtils.hasSpecificException(sendBundleInfo.CrashInfo.exception, OutOfMemoryError.class);
    }

    /**
     * Deletes the generation's recorded data on the JalvibexManager executor; the caller does not
     * wait for it.
     */
    public /* async */ void deleteBundleAsync(final int generation) {
        final Runnable runnable = () -> deleteGenerationBundle(generation);
        JalvibexManager.getInstance().getExecutor().submit(runnable);
    }
}
