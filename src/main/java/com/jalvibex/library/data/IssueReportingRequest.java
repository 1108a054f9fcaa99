/*
 * Tracks one issue report from creation to file cleanup. A factory or constructor fills a
 * SendBundleInfo and derives a per-UUID data folder from the recorder. setGenerationVideoInfo must
 * come before open(), which creates that folder, copies the listed video fragments into it and
 * registers the request with IssueReportingRequestManager. complete() unregisters the request and
 * deletes the folder unless the manager still counts another instance with the same UUID. Both
 * steps share one lock object and the mIsOpened/mIsComplete flags, and the state survives restarts
 * through toJsonObject/fromJsonObject.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.ExceptionLoggingOptions;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.JsonFactory;
import com.jalvibex.library.DebugLogger;
import com.jalvibex.library.AgentCore;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.JsonSerializable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * @exclude
 */
public class IssueReportingRequest implements Serializable, JsonSerializable {

    /**
     * Recorder generation read at the end of a successful open(); it stays 0 until then unless
     * restored from JSON.
     */
    private int mAssociatedGeneration;

    /**
     * Keys the data folder and the manager registration; the copy constructor reuses it, so
     * several instances can share one UUID.
     */
    public final String UUID;
    // Indicates state of bundle generation.
    public BundleGenerationStage BundleState;

    /**
     * Persisted in JSON, unlike SendBundleInfo, which a restored request leaves null; complete()
     * clears both.
     */
    public CreateIssueResponse CreateIssueResponse;
    public SendBundleInfo SendBundleInfo;

    /**
     * Plain counters, 0 by default and restored from JSON only when their keys are present.
     */
    public int SendErrorCount;
    public int FormBundleErrorCount;

    /*<editor-fold desc="IssueReportingRequestManager interface methods">*/
    public String getDataFolderPath() {
        // Null after complete(), which clears the path.
        return mDataPath;
    }

    /**
     * Creates the data folder, moves the recorded video chunks into it and registers the request;
     * returns whether the request ended up open.
     */
    public boolean open() {
        // Repeat call: true if already open and not completed, false once completed, since a
        // completed request cannot be reopened.
        if (mIsOpened || mIsComplete) {
            return mIsOpened && !mIsComplete;
        }

        synchronized (mReportingRequestActionsObject) {
            // Without video info there is nothing to copy, so the request is pushed to Cleanup and
            // stays unopened.
            if (mTempVideoInfo == null) {
                BundleState = BundleGenerationStage.Cleanup;
                // Current BR was opened incorrectly.
                DebugLogger.error(sLogTag, "Missing VideoInfo for IssueReportingRequest: [" + UUID + "]", null);
                return false;
            }

            com.jalvibex.library.util.FileUtils.OperationResult createFolderResult =
                    com.jalvibex.library.util.FileUtils.createFolders(mDataPath, false);

            // An existing folder is accepted, so reopening a request restored from JSON with the
            // same UUID reuses its folder.
            mIsOpened = createFolderResult == com.jalvibex.library.util.FileUtils.OperationResult.Success
                    || createFolderResult == com.jalvibex.library.util.FileUtils.OperationResult.FileExists;
            if (!mIsOpened) {
                DebugLogger.error(sLogTag, "Failed to create folders for IssueReportingRequest: ["
                        + UUID + "]", null);
                return mIsOpened;
            }

            // Move chunks from temp folder to destination
            AgentCore.getInstance().getRecorder().copyVideoFragments(mTempVideoInfo.getKeys(),
                    mDataPath,
                    false);
            // Records which recorder generation the copied fragments came from.
            mAssociatedGeneration = AgentCore.getInstance().getRecorder().getGeneration();
        }

        // Runs after the lock is released and only on success; a failed open never registers.
        IssueReportingRequestManager.getInstance().registerRequest(this);

        return mIsOpened;
    }

    /**
     * Runs open() on the agent's executor; completion runs only if open() returned true, and on
     * failure the caller gets no signal.
     */
    public void open(final Runnable completion) {
        AgentCore.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                if (open()) {
                    if (completion != null) {
                        completion.run();
                    }
                }
            }
        });
    }

    public void complete() {
        complete(false);
    }

    /**
     * forceComplete deletes the files even when other instances with the same UUID are still
     * registered.
     */
    public void complete(boolean forceComplete) {
        // A request that was never opened or is already completed is left untouched.
        if (!mIsOpened || mIsComplete) {
            return;
        }

        synchronized (mReportingRequestActionsObject) {
            // We are in synchronized block and
            // Checking if any other objects that holds
            // reference to our bundle.
            int instancesCount =
                    IssueReportingRequestManager.getInstance().getActiveInstancesCount(this.UUID);
            // We should garbage collect files.
            IssueReportingRequestManager.getInstance().unregisterRequest(this);
            // The count is read before this instance unregisters. Example: two open instances
            // sharing a UUID report 2, so the first complete keeps the files, and a later complete
            // that reads a count below 2 deletes them.
            if (forceComplete || instancesCount < 2) {
                try {
                    // Clears the video info so getSendBundleInfo returns null from now on.
                    if (mTempVideoInfo != null) {
                        mTempVideoInfo.clear();
                        mTempVideoInfo = null;
                    }

                    // Deleting the whole folder also removes the fragments that open() copied in;
                    // a failed delete is logged and completion still goes ahead.
                    File dataDirectory = new File(mDataPath);
                    if (dataDirectory.exists() && dataDirectory.isDirectory()) {
                        FileUtils.deleteDirectory(dataDirectory);
                    }

                } catch (IOException e) {
                    DebugLogger.error(sLogTag, "Failed to remove directory for reportingRequest " + this.UUID, e);
                }
            }

            // Both flags are set even when the files were kept, so this instance can neither
            // reopen nor complete again.
            mIsOpened = false;
            mIsComplete = true;

            // Rest of the fields clean
            mDataPath = null;
            // Releasing these makes getSendBundleInfo and getDataFolderPath return null
            // afterwards.
            CreateIssueResponse = null;
            SendBundleInfo = null;
        }
    }

    /*</editor-fold desc="IssueReportingRequestManager interface methods">*/

    /*<editor-fold desc="JsonSerializable interface methods">*/

    public final static JsonFactory<IssueReportingRequest> FROM_JSON_CREATOR = new JsonFactory<IssueReportingRequest>() {
        @Override
        public IssueReportingRequest create(JSONObject object) {
            return IssueReportingRequest.fromJsonObject(object);
        }
    };

    /**
     * Rebuilds a request from JSON written by toJsonObject; missing optional keys keep their
     * defaults, and any parse error, such as an unknown BundleState name, logs and returns null.
     */
    public static IssueReportingRequest fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {

            // A UUID is required because the data path is derived from it.
            if (!jsonObject.has("UUID")) {
                return null;
            }

            // The private constructor leaves SendBundleInfo null, since it is not part of the JSON
            // form.
            IssueReportingRequest result = new IssueReportingRequest(jsonObject.getString("UUID"));

            if (jsonObject.has("mIsOpened")) {
                result.mIsOpened = jsonObject.getBoolean("mIsOpened");
            }

            if (jsonObject.has("mIsComplete")) {
                result.mIsComplete = jsonObject.getBoolean("mIsComplete");
            }

            if (jsonObject.has("mAssociatedGeneration")) {
                result.mAssociatedGeneration = jsonObject.getInt("mAssociatedGeneration");
            }

            if (jsonObject.has("mTempVideoInfo")) {
                result.mTempVideoInfo =
                        CompositeVideoInfo.fromJsonObject(jsonObject.getJSONObject("mTempVideoInfo"));
            }

            if (jsonObject.has("BundleState")) {
                // valueOf throws on a name that matches no stage, which sends the whole parse to
                // the catch and returns null.
                result.BundleState = BundleGenerationStage.valueOf(jsonObject.getString("BundleState"));
            }

            if (jsonObject.has("CreateIssueResponse")) {
                result.CreateIssueResponse =
                        com.jalvibex.library.serverapi.data.CreateIssueResponse.fromJsonObject(jsonObject.getJSONObject("CreateIssueResponse"));
            }

            if (jsonObject.has("SendErrorCount")) {
                result.SendErrorCount = jsonObject.getInt("SendErrorCount");
            }

            if (jsonObject.has("FormBundleErrorCount")) {
                result.FormBundleErrorCount = jsonObject.getInt("FormBundleErrorCount");
            }
            return result;

        } catch (Exception e) {
            // The full JSON is logged for diagnosis, and the caller gets null instead of a
            // half-built request.
            DebugLogger.error(sLogTag,
                    "Failed to parse json for: " + jsonObject.toString(),
                    e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        // Writes every persisted field; SendBundleInfo and the data path are left out, and the
        // path is recomputed from the UUID on restore.
        JSONObject result = new JSONObject();

        try {
            result.put("mIsOpened", mIsOpened);
            result.put("mIsComplete", mIsComplete);
            // Null optional fields are left out instead of written as JSON null, which matches the
            // has() checks in fromJsonObject.
            if (mTempVideoInfo != null) {
                result.put("mTempVideoInfo", mTempVideoInfo.toJsonObject());
            }

            result.put("mAssociatedGeneration", mAssociatedGeneration);
            result.put("UUID", UUID);
            if (BundleState != null) {
                result.put("BundleState", BundleState.name());
            }

            if (CreateIssueResponse != null) {
                result.put("CreateIssueResponse", CreateIssueResponse.toJsonObject());
            }

            result.put("SendErrorCount", SendErrorCount);
            result.put("FormBundleErrorCount", FormBundleErrorCount);

        } catch (Exception e) {
            // A put failure is logged and whatever was already written is still returned.
            DebugLogger.error(sLogTag, "Failed to convert to json.", e);
        }

        return result;

    }

    /*</editor-fold desc="JsonSerializable interface methods">*/

    /*<editor-fold desc="Override base methods">*/
    @Override
    public void finalize() throws Throwable {
        // A request collected while still open is completed here, so its folder is released when
        // no other instance holds the UUID; errors are logged so super.finalize always runs.
        try {
            complete();
        } catch (Throwable e) {
            DebugLogger.error(sLogTag, "exception during finalize()", e);
        } finally {
            super.finalize();
        }
    }

    /*</editor-fold desc="Override base methods">*/

    /*<editor-fold desc="Public getters/setters">*/
    public int getAssociatedGeneration() {
        return mAssociatedGeneration;
    }

    /**
     * Must be set before open(), which fails and moves the request to Cleanup without it.
     */
    public void setGenerationVideoInfo(CompositeVideoInfo videoInfo) {
        mTempVideoInfo = videoInfo;
    }


    /**
     * Returns the bundle info with its VideoInfo rebuilt to point at the fragment copies inside
     * this request's data folder.
     */
    public SendBundleInfo getSendBundleInfo() {
        // Null once completed, when no video info was set, or when no bundle info is held.
        if(mTempVideoInfo==null || SendBundleInfo == null) {
            // IssueReportingRequest closed .
            return null;
        }

        // Works on a copy so the stored video info keeps its original keys for later calls.
        CompositeVideoInfo videoInfo = new CompositeVideoInfo(mTempVideoInfo);
        for(String key : videoInfo.getKeys()) {
            // Keeps only the file name and moves it under the data folder, for example key
            // /tmp/rec/chunk1.mp4 with data path /data/req becomes /data/req/chunk1.mp4.
            String newKey = FilenameUtils.concat(mDataPath, FilenameUtils.getName(key));
            videoInfo.put(newKey, videoInfo.get(key));
            videoInfo.remove(key);
        }

        // Overwrites any earlier VideoInfo on the shared SendBundleInfo with each call.
        SendBundleInfo.VideoInfo = videoInfo;
        return SendBundleInfo;
    }

    /*</editor-fold desc="Public getters/setters">*/

    // Private methods
    private static IssueReportingRequest createCrashErrorReportInternal(CrashInfo crashInfo,
                                                                        ArrayList<String> labels,
                                                                        boolean errorReporting) {
        // Handled errors get a "Handled " prefix on the exception name, for example an exception
        // named NullPointerException is titled Handled NullPointerException.
        String title = errorReporting ? "Handled " + crashInfo.exception.name : crashInfo.exception.name;

        // Error reports always use Medium severity, while crashes take the configured default.
        IssueSeverity severity =
                errorReporting ? IssueSeverity.Medium : AgentCore.getInstance().getSettings().getDefaultSeverity();
        IssueReportingRequest hubReportingRequest = new IssueReportingRequest(title,
                crashInfo.exception.reason,
                severity,
                labels);

        // The constructor has just created SendBundleInfo, so these assignments cannot hit null.
        hubReportingRequest.SendBundleInfo.Type = errorReporting ? IssueType.Error : IssueType.Crash;
        hubReportingRequest.SendBundleInfo.CrashInfo = crashInfo;
        hubReportingRequest.SendBundleInfo.Email = AgentCore.getInstance().getCurrentName();

        return hubReportingRequest;
    }

    private CompositeVideoInfo mTempVideoInfo;
    private final Object mReportingRequestActionsObject = new Object();
    private boolean mIsOpened;
    private boolean mIsComplete;
    private String mDataPath;

    private static final String sLogTag = "IssueReportingRequest";

    /**
     * Each public constructor draws a fresh random UUID, stamps it on SendBundleInfo and derives
     * the data folder path from it through the recorder.
     */
    public IssueReportingRequest() {
        mIsOpened = false;
        mIsComplete = false;
        UUID = java.util.UUID.randomUUID().toString();
        SendBundleInfo = new SendBundleInfo(AgentCore.getInstance().getNoVideoReason());
        SendBundleInfo.setUUID(UUID);
        mDataPath = AgentCore.getInstance().getRecorder().getIntermProcessingFilePath(UUID);
    }

    public IssueReportingRequest(String title, String description, IssueSeverity severity,
                                 ArrayList<String> labels) {
        mIsOpened = false;
        mIsComplete = false;
        UUID = java.util.UUID.randomUUID().toString();
        SendBundleInfo = new SendBundleInfo(AgentCore.getInstance().getNoVideoReason(),
                title,
                description,
                severity,
                labels);
        SendBundleInfo.setUUID(UUID);
        mDataPath = AgentCore.getInstance().getRecorder().getIntermProcessingFilePath(UUID);
    }

    public IssueReportingRequest(SendBundleInfo sendBundleInfo) {
        mIsOpened = false;
        mIsComplete = false;
        UUID = java.util.UUID.randomUUID().toString();
        SendBundleInfo = sendBundleInfo;
        SendBundleInfo.setUUID(UUID);
        mDataPath = AgentCore.getInstance().getRecorder().getIntermProcessingFilePath(UUID);
    }

    public IssueReportingRequest(ExtendedReport extendedReport) {
        mIsOpened = false;
        mIsComplete = false;
        UUID = java.util.UUID.randomUUID().toString();
        SendBundleInfo = new SendBundleInfo(AgentCore.getInstance().getNoVideoReason(), extendedReport);
        SendBundleInfo.setUUID(UUID);
        mDataPath = AgentCore.getInstance().getRecorder().getIntermProcessingFilePath(UUID);
    }

    /**
     * Used only by fromJsonObject: the UUID comes from stored data, and SendBundleInfo is not
     * created.
     */
    private IssueReportingRequest(String reportUid) {
        mIsOpened = false;
        mIsComplete = false;
        UUID = reportUid;
        mDataPath = AgentCore.getInstance().getRecorder().getIntermProcessingFilePath(UUID);
    }

    /**
     * Shares the source's references, including SendBundleInfo and the video info, rather than
     * copying them, so changes through one instance show in the other.
     */
    public IssueReportingRequest(IssueReportingRequest sourceIssueReportingRequest) {
        mDataPath = sourceIssueReportingRequest.mDataPath;
        mIsOpened = sourceIssueReportingRequest.mIsOpened;
        mIsComplete = sourceIssueReportingRequest.mIsComplete;
        mTempVideoInfo = sourceIssueReportingRequest.mTempVideoInfo;
        mAssociatedGeneration = sourceIssueReportingRequest.mAssociatedGeneration;
        UUID = sourceIssueReportingRequest.UUID;
        BundleState = sourceIssueReportingRequest.BundleState;
        CreateIssueResponse = sourceIssueReportingRequest.CreateIssueResponse;
        SendBundleInfo = sourceIssueReportingRequest.SendBundleInfo;
        SendErrorCount = sourceIssueReportingRequest.SendErrorCount;
        FormBundleErrorCount = sourceIssueReportingRequest.FormBundleErrorCount;
        // An open copy registers too, which raises the manager's count for this UUID and delays
        // file deletion until the last holder completes.
        if (sourceIssueReportingRequest.mIsOpened) {
            IssueReportingRequestManager.getInstance().registerRequest(this);
        }
    }

    /**
     * Crash reports carry no labels and are not flagged as handled.
     */
    public static IssueReportingRequest createFromCrashReport(CrashInfo crashInfo) {
        return createCrashErrorReportInternal(crashInfo, null, false);
    }

    public static IssueReportingRequest createFromErrorReport(CrashInfo crashInfo,
                                                              ArrayList<String> labels,
                                                              boolean handled) {
        return createCrashErrorReportInternal(crashInfo, labels, handled);
    }

    public static IssueReportingRequest createFromErrorReport(CrashInfo crashInfo,
                                                              ExceptionLoggingOptions options) {
        IssueReportingRequest hubReportingRequest = createCrashErrorReportInternal(crashInfo,
                (options != null ? options.getLabels() : null),
                true);

        // Video stays included unless options are given and explicitly turn it off; null options
        // keep it on.
        hubReportingRequest.SendBundleInfo.IncludeVideo = !(options != null && !options.getIncludeVideo());
        return hubReportingRequest;
    }

    public static IssueReportingRequest createFromExtendedReport(ExtendedReport extendedReport,
                                                                 String origin) {
        IssueReportingRequest hubReportingRequest = new IssueReportingRequest(extendedReport);

        // Extended reports are tagged as uploads, with the caller's origin recorded on the source.
        hubReportingRequest.SendBundleInfo.IssueSource
                = new CreateIssueRequest.Source(ReportingTriggerType.Upload.toString());
        hubReportingRequest.SendBundleInfo.IssueSource.origin = origin;

        hubReportingRequest.SendBundleInfo.Email = AgentCore.getInstance().getCurrentName();

        return hubReportingRequest;
    }

    public static IssueReportingRequest createFromBugReport(String title,
                                                            String description,
                                                            IssueSeverity severity,
                                                            ArrayList<String> labels,
                                                            String origin,
                                                            boolean includeVideo) {
        // A null severity falls back to the configured default.
        IssueSeverity finalSeverity =
                (severity != null) ? severity : AgentCore.getInstance().getSettings().getDefaultSeverity();
        IssueReportingRequest hubReportingRequest = new IssueReportingRequest(title,
                description,
                finalSeverity,
                labels
        );

        hubReportingRequest.SendBundleInfo.Type = IssueType.Bug;
        hubReportingRequest.SendBundleInfo.Email = AgentCore.getInstance().getCurrentName();
        hubReportingRequest.SendBundleInfo.IssueSource
                = new CreateIssueRequest.Source(ReportingTriggerType.Upload.toString());
        hubReportingRequest.SendBundleInfo.IssueSource.origin = origin;
        hubReportingRequest.SendBundleInfo.IncludeVideo = includeVideo;
        return hubReportingRequest;
    }

    private IssueReportingRequest mSourceIssueReportingRequest;

}
