/*
 * Assembles the zip bundle for one issue report, keyed by the request UUID. writeBundle collects
 * attachments and writes the manifest. It then has the event log write each event category to its
 * own JSON file and adds the crash JSON, video and screenshot when they apply. Finally it zips
 * every collected file to the bundle path, with lifecycle events dispatched before and after.
 * buildManifest describes the archived files by name and type. calculateDigest reads that zip
 * back, so it only gives a result once writeBundle has produced the archive for the same UUID.
 */
package com.jalvibex.library;

import android.util.Base64;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.LogAttrs;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;

public class ReportBundler {
    private static final String TAG = "q3";

    /**
     * An IOException from writing the manifest or crash file propagates out, and
     * AfterReportAssembled is then not dispatched.
     */
    public static void writeBundle(SendBundleInfo sendBundleInfo, IssueOptionsProvider.BundleMetadata metadata,
                            IssueReportingRequest issueReportingRequest, CreateIssueRequest createIssueRequest,
                            ReportAttachmentsProvider attachmentsProvider) throws IOException {
        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.BeforeReportAssembled);

        ZipArchiver.FileEntry[] infoFiles = null;
        final AgentCore agentCore = AgentCore.getInstance();
        final CaptureStorage captureStorage = agentCore.getRecorder();
        EventManager eventLog = agentCore.getEventLog();

        ArrayList<ZipArchiver.FileEntry> zipFiles = new ArrayList<>();
        // Attachments are saved first and their archive entries appended to zipFiles, so they come
        // first in the archive; the returned list, possibly null, feeds the manifest.
        ArrayList<AttachmentFileWriter.SavedAttachment> savedAttachments = collectAttachments(sendBundleInfo, issueReportingRequest, zipFiles, attachmentsProvider);

        // Check whether a screenshot was captured
        boolean hasScreenshot = captureStorage.hasScreenshot(issueReportingRequest.UUID);

        // Write manifest
        Manifest manifest = buildManifest(sendBundleInfo, metadata, savedAttachments, hasScreenshot);
        String manifestString = JsonUtils.toJsonString(manifest.toJsonObject());
        File manifestFile = new File(captureStorage.getManifestPath(issueReportingRequest.UUID));
        // Append is false, so a manifest left by an earlier attempt with this UUID is overwritten;
        // the platform default charset is used.
        FileUtils.write(manifestFile, manifestString, Charset.defaultCharset(), false);

        // Write events
        String bundleUUID = issueReportingRequest.UUID;
        String touchesFilePath = captureStorage.getTouchesJsonPath(bundleUUID);
        // Each writer is given the same metadata paths and start time plus its own output path
        // derived from the bundle UUID.
        eventLog.sendTouchEvents(metadata.paths, metadata.startMs, touchesFilePath);

        String systemTracesFilePath = captureStorage.getSystemTracesJsonPath(bundleUUID);
        eventLog.sendSystemTraces(metadata.paths, metadata.startMs, systemTracesFilePath);

        String userTracesFilePath = captureStorage.getUserTracesJsonPath(bundleUUID);
        eventLog.sendUserTraces(metadata.paths, metadata.startMs, userTracesFilePath);

        String systemEventsFilePath = captureStorage.getSystemEventsJsonPath(bundleUUID);
        eventLog.sendSystemGeneralEvents(metadata.paths, metadata.startMs, systemEventsFilePath);

        String userEventsFilePath = captureStorage.getUserEventsJsonPath(bundleUUID);
        eventLog.sendUserGeneralEvents(metadata.paths, metadata.startMs, userEventsFilePath);

        String logsFilePath = captureStorage.getLogsJsonPath(bundleUUID);
        eventLog.sendLogs(metadata.paths, metadata.startMs, logsFilePath);

        String networkEventsFilePath = captureStorage.getNetworkEventsJsonPath(bundleUUID);
        eventLog.sendNetworkEvents(metadata.paths, metadata.startMs, networkEventsFilePath);

        String viewTreeFilePath = captureStorage.getViewtreeJsonPath(bundleUUID);
        eventLog.sendViewTree(metadata.paths, metadata.startMs, viewTreeFilePath);

        String internalLogsFilePath = captureStorage.getInternalLogsJsonPath(bundleUUID);
        // Internal logs are written last, and only its result sets has_jalvibex_error; the other
        // event writers return nothing here.
        createIssueRequest.has_jalvibex_error = eventLog.sendInternalLogs(internalLogsFilePath);

        // Collect files for the archive
        infoFiles = new ZipArchiver.FileEntry[] {
                new ZipArchiver.FileEntry(captureStorage.getManifestPath(bundleUUID)),
                new ZipArchiver.FileEntry(touchesFilePath),
                new ZipArchiver.FileEntry(systemTracesFilePath),
                new ZipArchiver.FileEntry(userTracesFilePath),
                new ZipArchiver.FileEntry(systemEventsFilePath),
                new ZipArchiver.FileEntry(userEventsFilePath),
                new ZipArchiver.FileEntry(logsFilePath),
                new ZipArchiver.FileEntry(internalLogsFilePath),
                new ZipArchiver.FileEntry(networkEventsFilePath),
                new ZipArchiver.FileEntry(viewTreeFilePath)
        };

        // The ten fixed files follow the attachments in the archive.
        zipFiles.addAll(CollectionUtils.<ZipArchiver.FileEntry>toList(infoFiles));

        // Video
        if (metadata.hasVideo && sendBundleInfo.IncludeVideo) {
            // Added only when the recording has a video and the sender allowed it; buildManifest
            // checks the same two flags.
            zipFiles.add(new ZipArchiver.FileEntry(captureStorage.getFinalVideoPath(bundleUUID)));
        }

        // Crash
        if (sendBundleInfo.Type != IssueType.Bug) {
            // Any type other than Bug expects crash details; when they are missing only a warning
            // is logged and no crash file is added.
            if (sendBundleInfo.CrashInfo != null) {
                String crashData = JsonUtils.toJsonString(sendBundleInfo.CrashInfo.toJsonObject());
                File crashJsonObject = new File(captureStorage.getCrashJsonPath(bundleUUID));
                FileUtils.write(crashJsonObject, crashData, Charset.defaultCharset(), false);
                zipFiles.add(new ZipArchiver.FileEntry(captureStorage.getCrashJsonPath(bundleUUID)));
            }
            else {
                DebugLogger.warn(TAG, StringUtils.formatWithDefaultLocale("sendBundleInfo.Type = {0}, but crash info is null", sendBundleInfo.Type));
            }
        }

        // Screenshot
        if (hasScreenshot) {
            // The same hasScreenshot flag drives both the manifest entry and this archive entry.
            zipFiles.add(new ZipArchiver.FileEntry(captureStorage.getScreenshotPath(bundleUUID)));
        }

        // toArray fills the presized array in place.
        ZipArchiver.FileEntry[] filesToZip = new ZipArchiver.FileEntry[zipFiles.size()];
        filesToZip = zipFiles.toArray(filesToZip);

        // Writing archive
        ZipArchiver.zipFiles(filesToZip, captureStorage.getBundleZipPath(bundleUUID));

        // Reached only if nothing above threw.
        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterReportAssembled);
    }

    /**
     * SHA-256 gives 32 bytes, which Base64 without wrapping turns into a 44-character string.
     */
    public static String calculateSha256(IssueReportingRequest issueReportingRequest) {
        return calculateDigest(issueReportingRequest, "SHA-256");
    }

    /**
     * Returns null when the algorithm is unknown or reading the archive fails; both cases are
     * logged.
     */
    public static String calculateDigest(IssueReportingRequest issueReportingRequest, String algorithm) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e) {
            DebugLogger.error(TAG, "No " + algorithm + " algorithm", e);
            return null;
        }

        FileInputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        DigestInputStream digestInputStream = null;

        // The path comes from the recorder, so the zip must already exist at the bundle path for
        // this UUID or the open fails.
        final String archivePath = AgentCore.getInstance().getRecorder().getBundleZipPath(issueReportingRequest.UUID);

        try {
            fileInputStream = new FileInputStream(archivePath);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            digestInputStream = new DigestInputStream(bufferedInputStream, md);

            byte[] buffer = new byte[8192];
            // The empty body is enough: reading through DigestInputStream feeds every byte to md,
            // so the loop only drains the file.
            while (digestInputStream.read(buffer) != -1) {}

            // NO_WRAP keeps the encoded digest on a single line.
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        }
        catch (IOException io) {
            DebugLogger.error(TAG, "Message digest calculation failed", io);
        }
        finally {
            // Each stream is closed separately and close errors are swallowed, so one failing
            // close neither skips the others nor replaces the return value.
            if (digestInputStream != null) {
                try {
                    digestInputStream.close();
                }
                catch (IOException io) {
                }
            }

            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                }
                catch (IOException io) {
                }
            }

            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException io) {
                }
            }
        }

        // Reached only after an IOException.
        return null;
    }

    /**
     * Gathers custom attachments from the provider or the Unity adapter, merges those carried by
     * sendBundleInfo and strips the label-override entry. It then saves the rest under the
     * attachments temp path and appends their archive entries to zipFiles. Returns null only when
     * no source had attachments; an empty list is still passed to saveAttachments.
     */
    private static ArrayList<AttachmentFileWriter.SavedAttachment> collectAttachments(SendBundleInfo sendBundleInfo, IssueReportingRequest issueReportingRequest,
                                                                                      List<ZipArchiver.FileEntry> zipFiles, ReportAttachmentsProvider attachmentsProvider) {
        AgentCore agentCore = AgentCore.getInstance();
        String attachmentsTempPath = agentCore.getRecorder().getAttachmentsPath(issueReportingRequest.UUID);

        // collect attachments
        ArrayList<CustomAttachment> attachments = null;
        // The Report is built from the labels as they stand before filterOverrideLabels runs, so
        // an override attachment does not change what the provider sees here.
        Report report = new Report(sendBundleInfo.Type, sendBundleInfo.Severity, sendBundleInfo.Labels);

        if (attachmentsProvider != null) {
            // Asynchronous collection is used when the adapter asks for it or the wrapper is react
            // or cordova.
            if (JalvibexInternalAdapter.areAttachmentsAsync() ||
                    agentCore.isWrapperType("react") ||
                    agentCore.isWrapperType("cordova")) {
                Future<ArrayList<CustomAttachment>> attachmentsFuture =
                        JalvibexInternalAdapter.startGetAttachments(report, attachmentsTempPath, attachmentsProvider);
                if (attachmentsFuture != null) {
                    try {
                        // Waits at most 30 seconds; a timeout, interruption or failed task is
                        // logged and leaves attachments null, so the report continues without
                        // provider attachments.
                        attachments = attachmentsFuture.get(30, TimeUnit.SECONDS);
                    }
                    catch (Exception e) {
                        DebugLogger.error(TAG, "attachmentsFuture failed", e);
                    }
                }
            }
            else {
                attachments = attachmentsProvider.getAttachments(report);
            }
        }
        else if (agentCore.isWrapperType("unity")) {
            // With no provider, a Unity wrapper still collects through its own adapter under the
            // same 30-second limit.
            Future<ArrayList<CustomAttachment>> attachmentsFuture = JalvibexUnityAdapter.startGetAttachments(report, attachmentsTempPath);
            if (attachmentsFuture != null) {
                try {
                    attachments = attachmentsFuture.get(30, TimeUnit.SECONDS);
                }
                catch (Exception e) {
                    DebugLogger.error(TAG, "attachmentsFuture failed", e);
                }
            }
        }

        // merge attachments
        if (attachments != null && sendBundleInfo.Attachments != null) {
            // When both lists exist, the bundle's attachments are appended to the provider's list,
            // which is changed in place.
            attachments.addAll(sendBundleInfo.Attachments);
        }
        else if (attachments == null && sendBundleInfo.Attachments != null) {
            // Only the bundle's list exists, so it is used directly.
            attachments = sendBundleInfo.Attachments;
        }

        // filter special values in attachments
        attachments = filterOverrideLabels(sendBundleInfo, attachments);

        // filterOverrideLabels returns a new list for any non-null input, so null here means
        // neither source had attachments.
        if (attachments == null) {
            return null;
        }

        DebugLogger.info(TAG, StringUtils.formatWithDefaultLocale("Got {0} attachments", attachments.size(), true));

        ArrayList<AttachmentFileWriter.SavedAttachment> savedAttachments =
                AttachmentFileWriter.saveAttachments(attachments, attachmentsTempPath, "attachments");

        // Add saved attachments to the archive
        for (AttachmentFileWriter.SavedAttachment savedAttachment : savedAttachments) {
            // These entries land in the archive ahead of the fixed event files that writeBundle
            // adds afterwards.
            zipFiles.add(savedAttachment.fileReference);
        }

        return savedAttachments;
    }

    /**
     * Streams are listed in this order: video, screenshot, attachments, the nine fixed event
     * streams, then crash for non-Bug types.
     */
    private static Manifest buildManifest(SendBundleInfo sendBundleInfo, IssueOptionsProvider.BundleMetadata metadata,
                                          ArrayList<AttachmentFileWriter.SavedAttachment> savedAttachments, boolean hasScreenshot) {
        Manifest manifest = new Manifest();
        manifest.version = 1;
        manifest.id = sendBundleInfo.VideoInfo.getBundleId();
        manifest.files = new ArrayList<>();
        try {
            // On a serialization failure attrs stays unset and the manifest is still built.
            manifest.attrs = JsonUtils.toJsonObject2(sendBundleInfo.UserAttributes);
        }
        catch (JSONException e) {
            DebugLogger.error(TAG, "Failed to serialize user attributes", e);
        }

        VideoConfig videoConfig = AgentCore.getInstance().getVideoRecorder();

        // The sender's opt-out wins over a recorded video, giving UserDisabled even when
        // metadata.hasVideo is true.
        if (!sendBundleInfo.IncludeVideo) {
            manifest.no_video_reason = NoVideoReason.UserDisabled.toString();
            DebugLogger.info(TAG, "workaround: remove video with no_video_reason: " + manifest.no_video_reason);
        }
        else if (metadata.hasVideo) {
            Stream videoStream = new Stream();
            videoStream.name = "Video";
            videoStream.type = Stream.Type.Video.toString();
            videoStream.video_attrs = videoConfig.toVideoAttrs();
            videoStream.filename = CaptureStorage.getFinalVideoName(AgentCore.getInstance().getVideoRecorder().getFormat());
            manifest.files.add(videoStream);
        }
        else {
            // No video was recorded, so the reason carried by sendBundleInfo is reported.
            manifest.no_video_reason = sendBundleInfo.NoVideoReason.toString();
            DebugLogger.info(TAG, "no_video_reason: " + manifest.no_video_reason);
        }

        if (hasScreenshot) {
            Stream screenshotStream = new Stream();
            screenshotStream.name = "Screenshot";
            screenshotStream.type = Stream.Type.Screenshot.toString();
            screenshotStream.filename = CaptureStorage.getScreenshotName();
            screenshotStream.attrs = sendBundleInfo.screenshotAttrs;
            manifest.files.add(screenshotStream);
        }

        if (!CollectionUtils.isListEmpty(savedAttachments)) {
            for (int i = 0; i < savedAttachments.size(); i++) {
                AttachmentFileWriter.SavedAttachment savedAttachment = savedAttachments.get(i);
                Stream attachmentStream = new Stream();

                attachmentStream.name = savedAttachment.attachment.getName();
                attachmentStream.type = Stream.Type.CustomAttachment.toString();
                // The index supplies the default passed to getFileName, e.g. the third attachment
                // gets "attachment_2"; the result is joined under the attachment's archive path.
                String defaultName = StringUtils.formatWithDefaultLocale("attachment_{0}", String.valueOf(i));
                attachmentStream.filename = FilenameUtils.concat(
                        savedAttachment.fileReference.pathInArchive, savedAttachment.attachment.getFileName(defaultName));
                manifest.files.add(attachmentStream);
            }
        }

        Stream touchesStream = new Stream();
        touchesStream.name = "Touches";
        touchesStream.type = Stream.Type.Touch.toString();
        touchesStream.filename = CaptureStorage.getTouchesJsonName();

        Stream systemTracesStream = new Stream();
        systemTracesStream.name = "System Traces";
        systemTracesStream.type = Stream.Type.Traces.toString();
        systemTracesStream.filename = CaptureStorage.getSystemTracesJsonName();

        Stream userTracesStream = new Stream();
        userTracesStream.name = "User Traces";
        userTracesStream.type = Stream.Type.Traces.toString();
        userTracesStream.filename = CaptureStorage.getUserTracesJsonName();

        Stream systemEventsStream = new Stream();
        systemEventsStream.name = "System Events";
        systemEventsStream.type = Stream.Type.Events.toString();
        systemEventsStream.filename = CaptureStorage.getSystemEventsJsonName();

        Stream userEventsStream = new Stream();
        userEventsStream.name = "User Events";
        userEventsStream.type = Stream.Type.Events.toString();
        userEventsStream.filename = CaptureStorage.getUserEventsJsonName();

        Stream logsStream = new Stream();
        logsStream.name = "Logs";
        logsStream.type = Stream.Type.Log.toString();
        // The logs stream is tagged with the logcat format.
        logsStream.log_attrs = new LogAttrs().withFormat("logcat");
        logsStream.filename = CaptureStorage.getLogsJsonName();

        Stream internalLogsStream = new Stream();
        internalLogsStream.name = "Internal Logs";
        internalLogsStream.type = Stream.Type.InternalLog.toString();
        internalLogsStream.filename = CaptureStorage.getInternalLogsJsonName();

        Stream networkEventsStream = new Stream();
        networkEventsStream.name = "Network Events";
        networkEventsStream.type = Stream.Type.Network.toString();
        networkEventsStream.filename = CaptureStorage.getNetworkEventsJsonName();

        Stream viewtreeStream = new Stream();
        viewtreeStream.name = "ViewTree";
        viewtreeStream.type = Stream.Type.ViewTree.toString();
        viewtreeStream.filename = CaptureStorage.getViewtreeJsonName();

        manifest.files.add(touchesStream);
        manifest.files.add(systemTracesStream);
        manifest.files.add(userTracesStream);
        manifest.files.add(systemEventsStream);
        manifest.files.add(userEventsStream);
        manifest.files.add(logsStream);
        manifest.files.add(internalLogsStream);
        manifest.files.add(networkEventsStream);
        manifest.files.add(viewtreeStream);

        // Same condition as the crash file in writeBundle.
        if (sendBundleInfo.Type != IssueType.Bug) {
            Stream crashStream = new Stream();
            crashStream.name = "Crash";
            crashStream.type = Stream.Type.Crash.toString();
            crashStream.filename = CaptureStorage.getCrashJsonName();
            manifest.files.add(crashStream);
        }

        // Timestamps come from the metadata.
        manifest.time = metadata.toTimeStamps();

        return manifest;
    }

    /**
     * Returns a new list without entries named BGS_REPORT_OVERRIDE_LABELS. Such an entry whose
     * data is an ArrayList replaces sendBundleInfo.Labels; with several, the last one wins. An
     * entry with other data is dropped without effect. Null input gives null.
     */
    private static ArrayList<CustomAttachment> filterOverrideLabels(SendBundleInfo sendBundleInfo, ArrayList<CustomAttachment> attachments) {
        if (attachments == null)
            return null;

        ArrayList<CustomAttachment> filteredAttachments = new ArrayList<>();
        for (CustomAttachment attachment : attachments) {
            if (!StringUtils.isNullOrEmpty(attachment.getName()) && attachment.getName().equals("BGS_REPORT_OVERRIDE_LABELS")) {
                Object attachmentObject = attachment.getDataObject();
                if (attachmentObject instanceof ArrayList) {
                    try {
                        ArrayList<String> labels = (ArrayList<String>)attachmentObject;
                        sendBundleInfo.Labels = labels;
                    }
                    catch (Exception e) {}
                }
            }
            else {
                filteredAttachments.add(attachment);
            }
        }

        return filteredAttachments;
    }
}
