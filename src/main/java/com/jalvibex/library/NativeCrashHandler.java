/*
 * Uploads native crash reports that were left as text files in the recorder's NDK folder, then
 * prepares an empty file for the next native crash. sendNativeCrashes hands the non-empty files to
 * uploadCrashFiles, which turns each one into an error bundle and deletes it. One empty file,
 * reused or newly created, becomes the path given to the interceptor. The interceptor is an
 * optional class loaded by reflection; its instance and two cached methods are static state under
 * lock, and the two query methods do nothing until initializeInterceptor has set them.
 */
package com.jalvibex.library;

import android.text.TextUtils;
import android.util.Log;

import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class NativeCrashHandler {
    private static final String TAG = "m2";

    /**
     * Guards interceptor, gotSignalMethod and finishedRecordingMethod, which initializeInterceptor
     * writes and the two query methods read.
     */
    private static final Object lock = new Object();
    private static Object interceptor;
    private static Method gotSignalMethod;
    private static Method finishedRecordingMethod;
    /**
     * Set after the first failed ndkCrashed call and never cleared, so later checks return false
     * without invoking anything.
     */
    private static boolean failedSignalCheck;

    /**
     * Returns true when at least one crash file was handed to upload. Any exception is logged and
     * gives false, even if some files were already uploaded and deleted before it.
     */
    public static boolean sendNativeCrashes(boolean shouldStartInterceptor, String errorLoggerSource) {
        try {
            AgentCore core = AgentCore.getInstance();
            CaptureStorage recorder = core.getRecorder();
            String folderPath = recorder.getNdkPath();
            File nativeCrashesFolder = new File(folderPath);

            // Non-empty files hold crash text; empty files are the ones created earlier for the
            // interceptor to write into.
            File[] crashFiles = nativeCrashesFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.length() > 0;
                }
            });

            boolean mayReport = uploadCrashFiles(crashFiles);

            // Listed again after the upload pass, so files that were just deleted no longer
            // appear.
            File[] emptyCrashFiles = nativeCrashesFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.length() == 0;
                }
            });

            boolean shouldCreateNewFile = CollectionUtils.isArrayEmpty(emptyCrashFiles);

            String crashInfoFilePath;
            // With no empty file present, a new file named crashInfo_ plus the current millis is
            // created; otherwise the first empty file is reused. listFiles gives no ordering
            // guarantee, so which empty file is picked is not fixed.
            if (shouldCreateNewFile) {
                String filename = "crashInfo_" + System.currentTimeMillis();
                crashInfoFilePath = FilenameUtils.concat(folderPath, filename);
                File crashInfoFile = new File(crashInfoFilePath);
                FileUtils.createFile(crashInfoFile, true);
            } else {
                crashInfoFilePath = emptyCrashFiles[0].getPath();
            }

            // The crash-file path is chosen and created even when the interceptor is not started.
            if (shouldStartInterceptor) {
                initializeInterceptor(crashInfoFilePath, errorLoggerSource);
            }

            return mayReport;
        } catch (Exception ex) {
            DebugLogger.logError(TAG, "NativeCrashHandler failed", ex);
            return false;
        }
    }

    /**
     * Does nothing until both the interceptor and the method are set. A failed call only logs, and
     * it is tried again on every later call.
     */
    public static void notifyJavaCodeFinished() {
        synchronized (lock) {
            if (interceptor == null || finishedRecordingMethod == null) {
                return;
            }

            try {
                finishedRecordingMethod.invoke(interceptor);
            } catch (Exception | UnsatisfiedLinkError ex) {
                DebugLogger.logError(TAG, "Failed to call setJavaCodeFinishedRecording() method", ex);
            }
        }
    }

    /**
     * Returns false when the interceptor is not set up, when an earlier call failed, or when this
     * call fails; otherwise it returns the boolean that ndkCrashed gives back.
     */
    public static boolean hasReceivedSignal() {
        synchronized (lock) {
            if (interceptor == null || gotSignalMethod == null || failedSignalCheck) {
                return false;
            }

            try {
                return (boolean) gotSignalMethod.invoke(interceptor);
            } catch (Exception | UnsatisfiedLinkError ex) {
                DebugLogger.logError(TAG, "Failed to call gotSignal() method", ex);
                failedSignalCheck = true;
                return false;
            }
        }
    }

    /**
     * Sorts the files by last-modified time through ComparisonUtils, then uploads each readable,
     * non-empty file as an error bundle and deletes it. Files that cannot be read, or that yield
     * no lines, are skipped and left on disk, so the next call sees them again.
     */
    private static boolean uploadCrashFiles(File[] crashFiles) {
        if (crashFiles == null) {
            return false;
        }

        Arrays.sort(crashFiles, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return ComparisonUtils.compare(file1.lastModified(), file2.lastModified());
            }
        });

        boolean mayReport = false;

        for (int i = 0; i < crashFiles.length; ++i) {
            File file = crashFiles[i];
            List<String> lines = null;

            try {
                lines = org.apache.commons.io.FileUtils.readLines(file, Charset.defaultCharset());
            } catch (IOException ex) {
                DebugLogger.logError(TAG, "Failed to read crash file with path: " + file.getPath(), ex);
                continue;
            }

            if (CollectionUtils.isListEmpty(lines)) {
                DebugLogger.logWarning(TAG, "Got empty crash info from crash file with path: " + file.getPath());
                continue;
            }

            CrashInfo crashInfo = new CrashInfo();
            crashInfo.isNdkCrash = true;
            crashInfo.uuid = AgentCore.getInstance().getSessionUuid();
            crashInfo.timestamp = System.currentTimeMillis();

            // The subject is the first line after a fixed prefix, and the body is every line
            // joined with newlines; for lines ["SIGSEGV", "frame 1"] the subject is "Native crash:
            // SIGSEGV".
            SendBundleInfo bundleInfo = new SendBundleInfo(
                    AgentCore.getInstance().getNoVideoReason(),
                    "Native crash: " + lines.get(0),
                    TextUtils.join("\n", lines),
                    AgentCore.getInstance().getSettings().getDefaultCrashPriority()
            );

            bundleInfo.Type = IssueType.Error;
            bundleInfo.CrashInfo = crashInfo;
            bundleInfo.Email = AgentCore.getInstance().getCurrentName();

            // The flag is true only for the last array index; if that file was skipped above, no
            // upload in this pass receives true.
            JalvibexInternalAdapter.uploadNativeCrash(bundleInfo, i == (crashFiles.length - 1));

            mayReport = true;

            // A failed delete is only logged, so the same file is uploaded again on a later call.
            if (!FileUtils.deleteFile(file)) {
                DebugLogger.logWarning(TAG, "Failed to remove native crash file with path: " + file.getPath());
            }
        }

        return mayReport;
    }

    /**
     * Creates the interceptor by reflection, passes it the crash-file path and the debug-logging
     * flag, then caches the ndkCrashed and setJavaCodeFinishedRecording methods.
     * UnsatisfiedLinkError is caught along with exceptions, so a missing interceptor only writes a
     * warning to the caller's log tag and to the debug log.
     */
    private static void initializeInterceptor(String filePath, String errorLoggerSource) {
        try {
            Class cls = Class.forName("com.jalvibex.library.ndk.NativeCrashInterceptor");
            synchronized (lock) {
                // interceptor is assigned before initialize runs; if a later step throws, the
                // Method fields keep their previous values, which is why the query methods check
                // them for null.
                interceptor = cls.newInstance();
                Method method = cls.getMethod("initialize", String.class, boolean.class);
                method.invoke(interceptor, filePath, DebugLogger.debugLogging);

                gotSignalMethod = cls.getMethod("ndkCrashed");
                finishedRecordingMethod = cls.getMethod("setJavaCodeFinishedRecording");
            }
        } catch (Exception | UnsatisfiedLinkError ex) {
            Log.w(errorLoggerSource, "Can't start NDK crashes interception. Is \"jalvibex-ndk-intercept\" library added to the app's dependency list?");
            DebugLogger.logWarning(TAG, "Can't start NDK crashes interception. Is \"jalvibex-ndk-intercept\" library added to the app's dependency list?");
        }
    }
}
