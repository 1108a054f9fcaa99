/*
 * Runs session creation on a background thread and turns the outcome into an AsyncTaskResult.
 * doInBackground reuses a stored access token unless a refresh is forced. Otherwise it calls
 * CreateSessionClient and stores a successful response in the resource store. On a failed
 * response, buildFailure builds and classifies a SessionException, and for some server codes it
 * stores a replacement session response marking the server as busy or the token as invalid.
 * onPostExecute logs errors except those classified as network unavailable.
 */
package com.jalvibex.library;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.Error;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.StringUtils;

import retrofit2.Response;

public class CreateSessionTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

    private final static String logTag = "j0";

    private final String appToken;
    private final boolean forceRefresh;

    public CreateSessionTask(String appToken, boolean forceRefresh) {
        super();
        this.appToken = appToken;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public AsyncTaskResult<Boolean> doInBackground(Void... voids) {

        try {
            AgentCore core = AgentCore.getInstance();

            // Starts empty, so with no stored session the request carries an empty access token.
            String accessToken = "";
            CreateSessionResponse sessionResponse = core.getResourceStore().getSessionResponse();
            if (sessionResponse != null && sessionResponse.result != null) {
                accessToken = sessionResponse.result.access_token;
            }

            // Example: a stored token "abc" with forceRefresh false returns success with no
            // network call. With forceRefresh true the server is called and "abc" is sent along.
            if (!StringUtils.isNullOrEmpty(accessToken) && !forceRefresh) {
                return new AsyncTaskResult<>(true);
            }

            Response<CreateSessionResponse> response = CreateSessionClient.createSession2(appToken, accessToken);

            // A 2xx response still counts as a failure when its body says not ok or carries an
            // error object.
            if (!response.isSuccessful() || !response.body().ok || response.body().error != null) {
                SessionException exception = buildFailure(response);
                return new AsyncTaskResult<>(exception);
            }

            // successful response
            core.getResourceStore().setSessionResponse(response.body());
            return new AsyncTaskResult<>(true);
        } catch (Exception | OutOfMemoryError e) {
            return new AsyncTaskResult<>(e);
        }

    }

    @Override
    public void onPostExecute(final AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);

        // Failures classified as network unavailable are not logged; every other error is.
        if (result.hasError() && SessionException.ErrorKind.fromThrowable(result.getError()) !=
                SessionException.ErrorKind.NetworkUnavailable) {
            DebugLogger.error(logTag, "CreateSessionTask failed", result.getError());
        }
    }

    private SessionException buildFailure(Response<CreateSessionResponse> response) {
        AgentCore core = AgentCore.getInstance();
        String errorMessage;
        // With a body present, its error object supplies the message; otherwise the status forms
        // it, e.g. a 500 with no body gives "HTTP500".
        if (response.body() != null) {
            errorMessage = response.body().error.toString();
        } else {
            errorMessage = "HTTP" + response.code();
        }

        SessionException sessionException = new SessionException("CreateSessionTask failed with error: " + errorMessage);

        // 429 and 503 are handled before any body code. A synthetic error with code 99013 is
        // stored, the same state a body error 99013 produces below, and the method returns early.
        if (response.code() == 429 || response.code() == 503) {
            Error bodyError = new Error();
            bodyError.message = "HTTP " + ((response.code() == 429) ? "429 Too Many Requests" : "503 Service Unavailable");
            bodyError.code = 99013;
            CreateSessionResponse createSessionResponse = new CreateSessionResponse().withError(bodyError);
            core.getResourceStore().setSessionResponse(createSessionResponse);
            sessionException.setErrorKind(SessionException.ErrorKind.ServerTooBusy);
            return sessionException;
        }

        if (response.body() != null && response.body().error != null) {
            final int code = response.body().error.code;
            // The switch only logs and applies side effects; the checks after it set the error
            // kind and the stored response. 99099, 11004 and 14019 mark the current session as
            // uploaded.
            switch (code) {
                case 99098:
                    handleUnsupportedSdk();
                    break;
                case 99099:
                    DebugLogger.warn(logTag, "Server asked to kill SDK");
                    core.markCurrentSessionUploaded();
                    break;
                case 11004:
                    DebugLogger.log(logTag, "Got APPLICATION_TYPE_MISMATCH_CODE for the app token " + appToken, true);
                    Log.w(JalvibexInternal.logTag, StringUtils.formatWithDefaultLocale("It seems that application token {0} belongs to an application of another type (iOS or Web)", appToken));
                    core.markCurrentSessionUploaded();
                    break;
                case 14019:
                    DebugLogger.log(logTag, "Invalid app token, kill SDK.", true);
                    core.markCurrentSessionUploaded();
                    break;
                case 99013:
                    DebugLogger.warn(logTag, "Server too busy");
            }

            if (code == 99013) {
                sessionException.setErrorKind(SessionException.ErrorKind.ServerTooBusy);
                CreateSessionResponse createSessionResponse = new CreateSessionResponse().withError(response.body().error);
                core.getResourceStore().setSessionResponse(createSessionResponse);
            }

            // Each of these codes stores a session response flagged invalid, e.g. body error 14019
            // gives kind InvalidAppToken. 99099 changes neither kind nor stored response.
            if (code == 14019 ||
                    code == 99098 ||
                    code == 11004) {
                sessionException.setErrorKind(SessionException.ErrorKind.InvalidAppToken);
                CreateSessionResponse createSessionResponse = new CreateSessionResponse().withIsInvalid(true);
                core.getResourceStore().setSessionResponse(createSessionResponse);
            }
        }

        return sessionException;
    }

    /**
     * Static, so it can run outside a task. It warns with the SDK version read from the store and
     * records status 99098 there.
     */
    public static void handleUnsupportedSdk() {
        AgentCore core = AgentCore.getInstance();
        String sdkVersion = core.getResourceStore().getSdkVersion();
        DebugLogger.log(logTag, "Got UNSUPPORTED_SDK_TOKEN_CODE for the version " + sdkVersion, true);
        Log.w(JalvibexInternal.logTag, StringUtils.formatWithDefaultLocale("Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.", sdkVersion));
        core.getResourceStore().setStatusCode(99098);
    }
}
