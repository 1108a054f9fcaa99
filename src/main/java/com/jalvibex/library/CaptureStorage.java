/*
 * Lays out and maintains the capture area under the app's files directory. Numbered generation
 * folders hold video fragments, their per-fragment companion files and an initial screenshot, and
 * interm_processing/<bundle> folders hold the files gathered for one bundle. The generation
 * counter is restored from the ResourceStore and written back on each increment, so later paths
 * point into a new folder. Cleanup runs on the shared executor: old generations ten seconds after
 * construction, fragment-history trims after five seconds, and timestamp-bounded removals at once.
 * fragmentLock serialises fragment removal, fragment copying and generation deletion, so a
 * fragment is not deleted mid-copy.
 */
package com.jalvibex.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Class for maintaining recorded data storage. Manages collecting, creating,
 * deleting, getting recorded data. Every video session has a generation,
 * which is increased by {@link #incrementGeneration()}.
 * <p/>
 * All data is stored in folders named after generation.
 */
public class CaptureStorage {

    private static final String TAG = "t3";

    /**
     * Matches generation folders, whose names are made only of digits such as 12;
     * removeOldGenerations2 parses these names as ints.
     */
    private static final Predicate<File> generationFilter = new Predicate<File>() {
        @Override
        public boolean test(File subject) {
            return NumberUtils.isDigits(subject.getName());
        }
    };

    /**
     * Matches names that contain a comma and are numeric once commas are stripped. For example,
     * 1,5 passes because 15 is numeric, while 15 or a,b do not; removeVideoFragmentFolders deletes
     * every directory that matches.
     */
    private static final Predicate<File> videoFragmentFilter = new Predicate<File>() {
        @Override
        public boolean test(File subject) {
            return NumberUtils.isNumber(subject.getName().replace(",", "")) && subject.getName().contains(",");
        }
    };

    /**
     * Current generation number; its value names the folder under basePath that receives new
     * fragments and the initial screenshot, and it is persisted on every increment.
     */
    private AtomicInteger generation;
    /**
     * Wall-clock millis of the last incrementGeneration call; stays 0 until the first increment
     * made through this instance.
     */
    private volatile long lastUpdateTime;
    /**
     * Always ends with a slash, which lets basePath + generation form a folder path without adding
     * a separator.
     */
    private String basePath;

    /**
     * Held while deleting fragments, copying fragment lists and deleting generation folders, so
     * these file operations do not interleave with each other.
     */
    private final Object fragmentLock = new Object();
    private ResourceStore resourceStore;
    /**
     * Handles of pending one-shot cleanups; the schedule methods skip scheduling while the stored
     * handle is not done, so a new cleanup is not queued while the previous one is still pending.
     */
    private ScheduledFuture removeGenerationsTask;
    private ScheduledFuture removeFragmentsTask;
    /**
     * Latest task from scheduleRemoveFragments, exposed through getRemoveTask; volatile so other
     * threads read the newest handle.
     */
    private volatile ScheduledFuture<?> removeTask;

    /**
     * Holds file names, not full paths, that were handed over while their event-log file was not
     * active; the set drops duplicates.
     */
    private final Set<String> pendingFileNames = new HashSet<String>();
    /**
     * Guards the read-modify-write of the copying-fragments map in registerFragment.
     */
    private final Object mapLock = new Object();

    /**
     * The generation resumes from the persisted value, so after a restart new files go into the
     * same numbered folder, and old-generation cleanup is queued immediately.
     */
    public CaptureStorage(Context context, ResourceStore store) {
        basePath = context.getFilesDir().getPath() + "/capture/";
        resourceStore = store;
        generation = new AtomicInteger(store.getBundleGeneration());

        scheduleRemoveOldGenerations();
    }

    private String getBasePath() {
        return basePath;
    }

    public static String getFinalVideoName(String videoFormat) {
        return StringUtils.formatWithDefaultLocale("finalVideo.{0}", videoFormat);
    }

    public static String getCrashJsonName() {
        return "crash.json";
    }

    public static String getAttachmentsName() {
        return "attachments";
    }

    public static String getInternalLogsJsonName() {
        return "internal.logs.json";
    }

    public static String getLogsJsonName() {
        return "logs.json";
    }

    public static String getNetworkEventsJsonName() {
        return "events.network.json";
    }

    public static String getSystemEventsJsonName() {
        return "events.system.json";
    }

    public static String getTouchesJsonName() {
        return "touches.json";
    }

    public static String getUserEventsJsonName() {
        return "events.user.json";
    }

    public static String getUserTracesJsonName() {
        return "traces.user.json";
    }

    public static String getViewtreeJsonName() {
        return "viewtree.json";
    }

    public static String getInitialScreenshotName() {
        return "initial.screenshot.webp";
    }

    /**
     * Resolves to interm_processing/<bundleFolderName>/initial.screenshot.webp, unlike
     * getGenerationScreenshotPath, which points into a generation folder.
     */
    private String getInitialScreenshotPath(String bundleFolderName) {
        return getPathInIntermProcessing(getInitialScreenshotName(), bundleFolderName);
    }

    /**
     * The argument is a fragment file name or path, and only the digits after its last underscore
     * are used. So videoFragment_42.mp4 feeds 42 into Log2.concat with the internal_logs_ prefix,
     * and a name without a usable timestamp feeds -1; the other name getters below follow the same
     * pattern.
     */
    public String getInternalLogsName(String longFrom) {
        return Log2.concat("internal_logs_", parseFragmentTimestamp(longFrom));
    }

    /**
     * Places the companion file in the same directory as the given fragment path: for
     * /x/3/videoFragment_42.mp4, the directory part /x/3/ is joined with the name built from 42.
     */
    public String getInternalLogsPath(String longFrom) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(longFrom), getInternalLogsName(longFrom));
    }

    public String getLogsName(String longFrom) {
        return Log2.concat("logs_", parseFragmentTimestamp(longFrom));
    }

    public String getLogsPath(String longFrom) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(longFrom), getLogsName(longFrom));
    }

    public String getNetworkEventsName(String longFrom) {
        return Log2.concat("network_events_", parseFragmentTimestamp(longFrom));
    }

    public String getNetworkEventsPath(String longFrom) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(longFrom), getNetworkEventsName(longFrom));
    }

    public String getNetworkSupplementsName(String longFrom) {
        return Log2.concat("network_events_supplements_", parseFragmentTimestamp(longFrom));
    }

    public String getNetworkSupplementsPath(String longFrom) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(longFrom), getNetworkSupplementsName(longFrom));
    }

    public String getSkippedFramesName(String longFrom) {
        return Log2.concat("skipped_frames_", parseFragmentTimestamp(longFrom));
    }

    public String getSkippedFramesPath(String longFrom) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(longFrom), getSkippedFramesName(longFrom));
    }

    public String getSystemGeneralEventsName(String longFrom) {
        return Log2.concat("systemGeneralEvents_", parseFragmentTimestamp(longFrom));
    }

    public String getSystemGeneralEventsPath(String longFrom) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(longFrom), getSystemGeneralEventsName(longFrom));
    }

    public String getSystemTracesName(String longFrom) {
        return Log2.concat("systemTraces_", parseFragmentTimestamp(longFrom));
    }

    public String getSystemTracesPath(String longFrom) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(longFrom), getSystemTracesName(longFrom));
    }

    public String getTouchesName(String longFrom) {
        return Log2.concat("touches_", parseFragmentTimestamp(longFrom));
    }

    public String getTouchesPath(String longFrom) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(longFrom), getTouchesName(longFrom));
    }

    public String getUserGeneralEventsName(String longFrom) {
        return Log2.concat("userGeneralEvents_", parseFragmentTimestamp(longFrom));
    }

    public String getUserGeneralEventsPath(String longFrom) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(longFrom), getUserGeneralEventsName(longFrom));
    }

    public String getUserTracesName(String longFrom) {
        return Log2.concat("userTraces_", parseFragmentTimestamp(longFrom));
    }

    public String getUserTracesPath(String longFrom) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(longFrom), getUserTracesName(longFrom));
    }

    public String getViewtreeEventsName(String longFrom) {
        return Log2.concat("viewtree_events_", parseFragmentTimestamp(longFrom));
    }

    public String getViewtreeEventsPath(String longFrom) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(longFrom), getViewtreeEventsName(longFrom));
    }

    /**
     * Lists the eleven companion files that share a fragment's timestamp. removeFragment deletes
     * exactly these and copyFragment copies exactly these, so a new per-fragment file must be
     * added here to travel with its fragment.
     */
    private ArrayList<String> getFragmentFileNames(String longFrom) {
        ArrayList<String> result = new ArrayList<String>();

        result.add(getNetworkEventsName(longFrom));
        result.add(getNetworkSupplementsName(longFrom));
        result.add(getSkippedFramesName(longFrom));
        result.add(getViewtreeEventsName(longFrom));
        result.add(getTouchesName(longFrom));
        result.add(getSystemTracesName(longFrom));
        result.add(getUserTracesName(longFrom));
        result.add(getSystemGeneralEventsName(longFrom));
        result.add(getUserGeneralEventsName(longFrom));
        result.add(getLogsName(longFrom));
        result.add(getInternalLogsName(longFrom));

        return result;
    }

    public static String getSystemTracesJsonName() {
        return "traces.system.json";
    }

    /**
     * Queues a trim of the current generation's fragment history five seconds ahead, unless an
     * earlier trim is still pending. The generation is read when the task runs, not when it is
     * queued, and the timestamp string is the value that fragment file extensions must equal.
     */
    public void scheduleRemoveOldVideoFragments(final String timestamp) {
        if (removeFragmentsTask != null && !removeFragmentsTask.isDone()) {
            return;
        }

        removeFragmentsTask = AgentCore.getInstance().getExecutor().schedule(new Runnable() {

            @Override
            public void run() {
                // Errors, including OutOfMemoryError, are caught and logged so a failed pass never
                // escapes into the executor.
                try {
                    removeGenerationFragmentsOf(CaptureStorage.this, getGenerationCounter().get(), timestamp);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(TAG, "Failed to remove old video fragments.", e);
                }
            }

        }, 5L, TimeUnit.SECONDS);
    }

    /**
     * Names the file videoFragment_<timestamp>.<format> in the current generation folder. For
     * example, timestamp 42, format mp4 and generation 3 give basePath + 3/videoFragment_42.mp4;
     * the prefix and the trailing number are what listVideoFragments and parseFragmentTimestamp
     * rely on.
     */
    public synchronized String getVideoFragmentPath(long timestamp, String videoFormat) {
        return getGenerationPath(getVideoFragmentName(timestamp, videoFormat), generation.get());
    }

    /**
     * Reads the bundleInfo.json that saveBundleInfo writes in the bundle's processing folder. A
     * missing file surfaces as an IOException from commons-io, and the text is read with the
     * platform default charset.
     */
    public SendBundleInfo loadBundleInfo(String bundleFolderName) throws IOException {
        String sendBundleInfoPath = getPathInIntermProcessing(getBundleInfoName(), bundleFolderName);
        String jsonString = FileUtils.readFileToString(new File(sendBundleInfoPath));
        return SendBundleInfo.fromJsonString(jsonString);
    }


    public String getManifestPath(String bundleFolderName) {
        return getPathInIntermProcessing("manifest.json", bundleFolderName);
    }

    public String getBundleZipPath(String bundleFolderName) {
        return getPathInIntermProcessing("bundle.zip", bundleFolderName);
    }

    public int getGeneration() {
        return generation.get();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Lives directly under basePath, outside any generation folder, so generation and
     * fragment-folder cleanup leave it alone; only cleanStorage clears it.
     */
    public String getFeedbackMessagesPath() {
        return this.getGenerationPath("feedbackMessages", null);
    }

    public String getCrashJsonPath(String bundleFolderName) {
        return getPathInIntermProcessing(getCrashJsonName(), bundleFolderName);
    }

    public String getInternalLogsJsonPath(String bundleFolderName) {
        return getPathInIntermProcessing(getInternalLogsJsonName(), bundleFolderName);
    }

    public String getLogsJsonPath(String bundleFolderName) {
        return getPathInIntermProcessing(getLogsJsonName(), bundleFolderName);
    }

    public String getNetworkEventsJsonPath(String bundleFolderName) {
        return getPathInIntermProcessing(getNetworkEventsJsonName(), bundleFolderName);
    }

    public String getSystemEventsJsonPath(String bundleFolderName) {
        return getPathInIntermProcessing(getSystemEventsJsonName(), bundleFolderName);
    }

    public String getSystemTracesJsonPath(String bundleFolderName) {
        return getPathInIntermProcessing(getSystemTracesJsonName(), bundleFolderName);
    }

    public String getTouchesJsonPath(String bundleFolderName) {
        return getPathInIntermProcessing(getTouchesJsonName(), bundleFolderName);
    }

    public String getUserEventsJsonPath(String bundleFolderName) {
        return getPathInIntermProcessing(getUserEventsJsonName(), bundleFolderName);
    }

    public String getUserTracesJsonPath(String bundleFolderName) {
        return getPathInIntermProcessing(getUserTracesJsonName(), bundleFolderName);
    }

    public String getViewtreeJsonPath(String bundleFolderName) {
        return getPathInIntermProcessing(getViewtreeJsonName(), bundleFolderName);
    }

    /**
     * Reads the current generation's initial screenshot. A missing or zero-length file returns
     * null before decoding, and decoding into a mutable bitmap lets callers draw on the result.
     */
    public Bitmap loadInitialScreenshot() {
        String filePath = getGenerationScreenshotPath(generation.get());
        File file = new File(filePath);
        if (!file.exists() || file.length() == 0) {
            return null;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inMutable = true;
        return BitmapFactory.decodeFile(filePath, opt);
    }

    /**
     * The extension comes from the recorder's format at call time, so the path changes if the
     * format does.
     */
    public String getFinalVideoPath(String bundleFolderName) {
        return getPathInIntermProcessing(getFinalVideoName(AgentCore.getInstance().getVideoRecorder().getFormat()), bundleFolderName);
    }

    /**
     * Folder for one bundle, basePath/interm_processing/<bundleFolderName>; every per-bundle path
     * in this class is built on it.
     */
    public String getIntermProcessingFilePath(String bundleFolderName) {
        return FilenameUtils.concat(getIntermProcessingPath(), bundleFolderName);
    }

    public String getLogFilePath(String name) {
        return getGenerationPath(com.googlecode.mp4parsercopy.authoring.tracks.h265.a_2.p("log_", name), null);
    }

    public ScheduledFuture<?> getRemoveTask() {
        return removeTask;
    }

    /**
     * Wraps from Integer.MAX_VALUE back to 0 instead of overflowing to a negative number, whose
     * folder name would fail generationFilter's digit check.
     */
    public void incrementGeneration() {
        if (generation.get() == Integer.MAX_VALUE) {
            generation.set(0);
        } else {
            generation.getAndIncrement();
        }

        // Persisted so that the next instance's constructor resumes from this generation.
        resourceStore.setBundleGeneration(generation.get());

        lastUpdateTime = System.currentTimeMillis();
        Logger.warn(TAG, "Increase Bundle Generation to " + generation
                + " timestamp=" + lastUpdateTime, true);
    }

    public static String getCreateIssueRequestName() {
        return "createIssueRequest.json";
    }

    /**
     * Takes the run of characters after the last underscore of the base name. For example,
     * videoFragment_42.mp4 gives 42, touches_abc gives -1 and a name without an underscore gives
     * -1; a digit run beyond long range makes Long.parseLong throw NumberFormatException.
     */
    public static long parseFragmentTimestamp(String name) {
        String baseName = FilenameUtils.getBaseName(name);
        int startIndex = baseName.lastIndexOf("_");
        if (startIndex < 0) {
            return -1;
        }

        String fragmentTimestampString = baseName.substring(startIndex + 1);
        if (fragmentTimestampString.length() == 0 || !NumberUtils.isDigits(fragmentTimestampString)) {
            return -1;
        }

        return Long.parseLong(fragmentTimestampString);
    }

    public static String getBundleInfoName() {
        return "bundleInfo.json";
    }

    /**
     * Overwrites bundleInfo.json in the bundle folder with the JSON of sendBundleInfo;
     * loadBundleInfo reads the same path back.
     */
    public void saveBundleInfo(String bundleFolderName, SendBundleInfo sendBundleInfo) throws IOException {
        String sendBundleInfoPath = getPathInIntermProcessing(getBundleInfoName(), bundleFolderName);
        String str = JsonUtils.toJsonString(sendBundleInfo.toJsonObject());
        FileUtils.write(new File(sendBundleInfoPath), str);
    }

    private static void removeVideoFragmentsUntilOf(CaptureStorage store, String timestamp, long untilFragmentTimestamp, boolean isReachLogs) {
        store.removeVideoFragmentsUntil(timestamp, untilFragmentTimestamp, isReachLogs);
    }

    /**
     * Builds the folder by appending the number to basePath, so generation 3 gives basePath + 3,
     * then trims that folder's fragment history.
     */
    private void removeGenerationFragments(int generationToRemove, String untilFragmentTimestamp) {
        String pathPrefix = getBasePath();
        String genPath = pathPrefix + generationToRemove;
        removeFragmentsFrom(genPath, untilFragmentTimestamp);
    }

    /**
     * Runs removeOldGenerations2 on the executor ten seconds after the call, skipping if a
     * previous run is still pending.
     */
    private void scheduleRemoveOldGenerations() {
        if (removeGenerationsTask != null && !removeGenerationsTask.isDone()) {
            return;
        }

        removeGenerationsTask = AgentCore.getInstance().getExecutor().schedule(new Runnable() {

            @Override
            public void run() {
                try {
                    CaptureStorage.runRemoveOldGenerations(CaptureStorage.this);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(TAG, "Failed to remove old generations.", e);
                }
            }

        }, 10L, TimeUnit.SECONDS);
    }

    private static void runRemoveOldGenerations(CaptureStorage store) {
        store.removeOldGenerations2();
    }

    private static void removeGenerationFragmentsOf(CaptureStorage store, int generationToRemove, String untilFragmentTimestamp) {
        store.removeGenerationFragments(generationToRemove, untilFragmentTimestamp);
    }

    private AtomicInteger getGenerationCounter() {
        return generation;
    }

    /**
     * Lists fragments with the given extension newest first, keeps the leading ones that fit the
     * duration limit, and removes every older one with its companion files. For example, durations
     * 4000, 4000 and 4000 ms with a limit of 6000 keep two: the sum reaches 8000 before the third
     * is examined, so only the oldest is removed.
     */
    private void removeFragmentsFrom(String genPath, String untilFragmentTimestamp) {
        File[] fragments = listVideoFragments(genPath, untilFragmentTimestamp, false);
        int fragmentsToStore = countFragmentsWithinLimit(genPath, fragments);

        for (int i = fragmentsToStore; i < fragments.length; i++) {
            removeFragment(fragments[i], genPath, false);
        }
    }

    /**
     * Empties basePath but keeps the folder itself, removing every generation, processing folder
     * and other file below it. A failure is logged, not thrown, and the method shares the instance
     * monitor with the synchronized path getters.
     */
    public synchronized void cleanStorage() {
        File storageFolder = new File(basePath);
        if (storageFolder.exists()) {
            try {
                FileUtils.cleanDirectory(storageFolder);
            } catch (IOException e) {
                Logger.error(TAG, "Failed to clean resource storage directory on internal storage.", e);
            }
        }
    }

    /**
     * Only the file name is stored, so two paths ending in the same name count once; names the
     * event log reports as active are skipped.
     */
    public void addUnregisteredFileNames(List<String> filePaths) {
        for (String filePath : filePaths) {
            String fileName = FilenameUtils.getName(filePath);
            if (!AgentCore.getInstance().getEventLog().isLogFileActive(fileName)) {
                pendingFileNames.add(fileName);
            }
        }
    }

    /**
     * Adds the path with a count of 0 to the persisted copying-fragments map, creating the map if
     * the store returns none, and writes it back only when the path is new. mapLock keeps
     * concurrent callers from losing each other's additions, and the map is reached through
     * AgentCore's resource store rather than the resourceStore field.
     */
    public void registerFragment(String videoFragmentPath) {
        synchronized (mapLock) {
            Map<String, Integer> copyingFragments = AgentCore.getInstance().getResourceStore().getCopyingFragments();
            if (copyingFragments == null) {
                copyingFragments = new HashMap<String, Integer>();
            }

            if (!copyingFragments.containsKey(videoFragmentPath)) {
                copyingFragments.put(videoFragmentPath, 0);
                AgentCore.getInstance().getResourceStore().setCopyingFragments(copyingFragments);
            }
        }
    }

    /**
     * Works on the current generation folder, which is basePath followed by the counter's value;
     * the genPath argument is passed on as the extension that listed fragments must have.
     */
    private void removeVideoFragmentsUntil(String genPath, long untilFragmentTimestamp, boolean isReachLogs) {
        removeFragmentsUntilTimestamp(basePath + generation, genPath, untilFragmentTimestamp, isReachLogs);
    }

    /**
     * Walks fragments oldest first and deletes each one whose timestamp is at most upto, stopping
     * at the first later one. For example, fragments 10, 20 and 30 with upto 20 lose 10 and 20 and
     * keep 30; when isReachLogs is true the companion files stay.
     */
    private void removeFragmentsUntilTimestamp(String genPath, String untilFragmentTimestamp, long upto, boolean isReachLogs) {
        File[] fragments = listVideoFragments(genPath, untilFragmentTimestamp, true);

        for (int i = 0; i < fragments.length; i++) {
            if (parseFragmentTimestamp(fragments[i].getName()) > upto) {
                break;
            }

            removeFragment(fragments[i], genPath, isReachLogs);
        }
    }

    /**
     * The composite-video-info key is built with getFragmentPathIn, the same way
     * countFragmentsWithinLimit looks entries up, so the duration entry goes together with the
     * file. Running under fragmentLock keeps this from overlapping copyVideoFragments or
     * deleteGeneration.
     */
    private void removeFragment(File video, String genPath, boolean isReachLogs) {
        synchronized (fragmentLock) {
            Logger.debug(TAG, "Remove fragment with path [" + video.getPath() + "]");

            com.jalvibex.library.util.FileUtils.removeFile(video);

            // Companion names come from the video's own name and are deleted from the video's own
            // directory, whatever genPath says.
            if (!isReachLogs) {
                for (String fileName : getFragmentFileNames(video.getName())) {
                    com.jalvibex.library.util.FileUtils.removeFile(FilenameUtils.concat(FilenameUtils.getFullPath(video.getPath()), fileName));
                }
            }

            AgentCore.getInstance().getCompositeVideoInfo().remove(getFragmentPathIn(genPath, video));
        }
    }

    /**
     * Placeholder files sit in basePath itself, outside any generation folder.
     */
    public String getPlaceholderPath(String videoFormat, int placeholderIndex) {
        return getGenerationPath(StringUtils.formatWithDefaultLocale("placeholder_{0}.{1}", String.valueOf(placeholderIndex), videoFormat), null);
    }

    /**
     * Returns only subdirectories that satisfy filter. A missing folder, where listFiles gives
     * null, or any exception yields an empty array, so callers can iterate without checks.
     */
    private File[] listDirectoriesMatching(String path, final Predicate<File> filter) {
        try {
            File[] files = new File(path).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && filter.test(pathname);
                }
            });
            return files == null ? new File[0] : files;
        } catch (Exception e) {
            Logger.error(TAG, "getSortedVideoFragmentFiles() failed", e);
            return new File[0];
        }
    }

    /**
     * Selects files whose extension equals the given string and whose name starts with
     * videoFragment_, ordered by parsed timestamp: ascending when sorted is true, newest first
     * otherwise. A missing folder or any failure gives an empty array.
     */
    private File[] listVideoFragments(String path, final String untilFragmentTimestamp, final boolean sorted) {
        try {
            File[] files = new File(path).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return ComparisonUtils.isEqual(FilenameUtils.getExtension(pathname.getName()), untilFragmentTimestamp)
                            && pathname.getName().startsWith("videoFragment_");
                }
            });

            if (files != null) {
                Arrays.sort(files, new FileAgeComparator(sorted));
            } else {
                files = new File[0];
            }

            return files;
        } catch (Exception e) {
            Logger.error(TAG, "getSortedVideoFragmentFiles() failed", e);
            return new File[0];
        }
    }

    /**
     * Unlike listVideoFragments, this has no try block, so exceptions from listing or sorting
     * reach the caller.
     */
    private File[] listLogFiles(String path, final boolean sorted) {
        File[] files = new File(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().startsWith("log_");
            }
        });

        if (files != null) {
            Arrays.sort(files, new FileAgeComparator(sorted));
        } else {
            files = new File[0];
        }

        return files;
    }

    /**
     * Looks only in basePath, not in generation folders; ascending true puts the smallest parsed
     * timestamp first.
     */
    public File[] getSortedLogFiles(boolean ascending) {
        String basePath = getBasePath();
        return listLogFiles(basePath, ascending);
    }

    /**
     * The coldStart_ prefix keeps these files out of listVideoFragments, though
     * parseFragmentTimestamp still reads their timestamp.
     */
    private String getColdStartName(long timestamp, String videoFormat) {
        return StringUtils.formatWithDefaultLocale("{0}{1}.{2}", "coldStart_", Long.toString(timestamp), videoFormat);
    }

    private String getVideoFragmentName(long timestamp, String videoFormat) {
        // The timestamp is passed in already as a digit string from Long.toString.
        return StringUtils.formatWithDefaultLocale("{0}{1}.{2}", "videoFragment_", Long.toString(timestamp), videoFormat);
    }

    public static String getScreenshotName() {
        return "screenshot.webp";
    }

    /**
     * The uniqueId is used as a bundle folder name, and a zero-length file counts as absent.
     */
    public boolean hasScreenshot(String uniqueId) {
        String filePath = getScreenshotPath(uniqueId);
        File file = new File(filePath);
        return file.exists() && file.length() > 0;
    }

    private String getPathInIntermProcessing(String fileName, String bundleFolderName) {
        return FilenameUtils.concat(getIntermProcessingFilePath(bundleFolderName), fileName);
    }

    public String getAttachmentsPath(String bundleFolderName) {
        return getPathInIntermProcessing(getAttachmentsName(), bundleFolderName);
    }

    /**
     * The parameter shadows the generation field, so this deletes the folder named by the
     * argument. A folder that does not exist still returns true, and only an IOException from the
     * recursive delete returns false; fragmentLock keeps the delete from running during a fragment
     * copy or removal.
     */
    public boolean deleteGeneration(int generation) {
        try {
            synchronized (fragmentLock) {
                File generationFolder = new File(basePath + generation);
                if (generationFolder.exists() && generationFolder.isDirectory()) {
                    FileUtils.deleteDirectory(generationFolder);
                }
            }

            return true;
        } catch (IOException e) {
            Logger.error(TAG, "Failed to remove directory for generation " + generation, e);
            return false;
        }
    }

    /**
     * Reads back createIssueRequest.json from the bundle folder; a missing file raises an
     * IOException.
     */
    public CreateIssueRequest loadCreateIssueRequest(String bundleFolderName) throws IOException {
        String createIssueRequestPath = getPathInIntermProcessing(getCreateIssueRequestName(), bundleFolderName);
        String jsonString = FileUtils.readFileToString(new File(createIssueRequestPath));
        return CreateIssueRequest.fromJsonString(jsonString);
    }

    public void saveCreateIssueRequest(String bundleFolderName, CreateIssueRequest createIssueRequest) throws IOException {
        String createIssueRequestPath = getPathInIntermProcessing(getCreateIssueRequestName(), bundleFolderName);
        String str = JsonUtils.toJsonString(createIssueRequest.toJsonObject());
        // The false argument makes commons-io overwrite the file rather than append to it.
        FileUtils.write(new File(createIssueRequestPath), str,
                false);

    }

    /**
     * Calls ensureDirectory on the bundle folder before writing; any failure is logged and
     * swallowed, so callers get no signal.
     */
    public void saveScreenshot(Bitmap screenshot, String uniqueId) {
        String filePath = getScreenshotPath(uniqueId);
        try {
            com.jalvibex.library.util.FileUtils.ensureDirectory(new File(filePath).getParent(), false);
            IoUtils.writeBitmapToFile(screenshot, filePath);
        } catch (Exception e) {
            Logger.error(TAG, "setAnnotatedScreenshot() failed", e);
        }
    }

    public String getScreenshotPath(String bundleFolderName) {
        return getPathInIntermProcessing(getScreenshotName(), bundleFolderName);
    }

    /**
     * The argument is used as a bundle folder name: this reads initial.screenshot.webp from that
     * bundle's processing folder, returning it mutable, or null when the file is missing or empty.
     */
    public Bitmap loadScreenshot(String screenshotPath) {
        String filePath = getInitialScreenshotPath(screenshotPath);
        File file = new File(filePath);
        if (!file.exists() || file.length() == 0) {
            return null;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inMutable = true;
        return BitmapFactory.decodeFile(filePath, opt);
    }

    /**
     * Keeps the five newest generations, counted back from the lower of the current generation and
     * SendBundleManager's minimum associated generation, then deletes comma-named folders. For
     * example, current 12 and minimum 9 give 4, so folders 0 through 4 go; with current 3 the
     * result is negative and the method returns before removing anything, comma folders included.
     */
    private void removeOldGenerations2() {
        Integer minAssociatedGeneration = SendBundleManager.getInstance().getMinAssociatedGeneration();
        int currentGeneration = getGeneration();
        if (minAssociatedGeneration != null) {
            currentGeneration = Math.min(currentGeneration, minAssociatedGeneration);
        }

        int maxGenerationToRemove = currentGeneration - 5;

        if (maxGenerationToRemove < 0) {
            return;
        }

        ArrayList<File> filesToDelete = new ArrayList<File>();
        filesToDelete.addAll(Arrays.asList(listDirectoriesMatching(basePath, generationFilter)));

        for (File file : filesToDelete) {
            // Repeats the filter's digit check right before Integer.valueOf parses the name.
            if (!NumberUtils.isDigits(file.getName())) {
                continue;
            }

            int genNum = Integer.valueOf(file.getName());
            if (genNum <= maxGenerationToRemove) {
                deleteGeneration(genNum);

                Logger.debug(TAG, "From removeOldGenerations() method removed old generation " + genNum);
            }
        }

        removeVideoFragmentFolders();
    }

    /**
     * Deletes each directory under basePath that matches videoFragmentFilter, logging and moving
     * on past any folder that fails.
     */
    private void removeVideoFragmentFolders() {
        ArrayList<File> filesToDelete = new ArrayList<File>();
        filesToDelete.addAll(Arrays.asList(listDirectoriesMatching(basePath, videoFragmentFilter)));

        for (File file : filesToDelete) {
            try {
                FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                Logger.error(TAG, "Failed to delete folder with path: " + file.getPath(), e);
            }
        }
    }

    /**
     * Resolves to basePath/ndk; the StorageType argument does not change the path.
     */
    public String getNdkPath() {
        return getStoragePath("ndk", null, StorageType.Internal);
    }

    /**
     * Orders files by the timestamp parsed from their names; true gives ascending order, and false
     * swaps the arguments to reverse it. Names without a timestamp parse to -1 and so come first
     * when ascending.
     */
    public class FileAgeComparator implements Comparator<File> {

        private boolean sort;

        public FileAgeComparator(boolean sorted) {
            sort = sorted;
        }

        @Override
        public int compare(File f1, File f2) {
            long parsedF1Timestamp = parseFragmentTimestamp(f1.getName());
            long parsedF2Timestamp = parseFragmentTimestamp(f2.getName());

            if (sort) {
                return ComparisonUtils.compare(parsedF1Timestamp, parsedF2Timestamp);
            }

            return ComparisonUtils.compare(parsedF2Timestamp, parsedF1Timestamp);
        }
    }

    public String getIntermProcessingPath() {
        return getStoragePath("interm_processing", null, StorageType.Internal);
    }

    /**
     * With no generation, the name is joined to basePath; otherwise it goes under
     * basePath/<generation>/. The storage argument never changes the result.
     */
    @SuppressWarnings("UnusedParameters")
    private String getStoragePath(String fileName, Integer generationToRemove, StorageType storage) {
        if (generationToRemove == null) {
            return FilenameUtils.concat(basePath, fileName);
        }

        return basePath + generationToRemove + "/" + fileName;
    }

    /**
     * For example, initial.screenshot.webp with generation 3 gives basePath +
     * 3/initial.screenshot.webp, while null places the file directly in basePath.
     */
    private String getGenerationPath(String fileName, Integer generationToRemove) {
        if (generationToRemove == null) {
            return FilenameUtils.concat(getBasePath(), fileName);
        }

        return getBasePath() + generationToRemove + "/" + fileName;
    }

    private String getGenerationScreenshotPath(int gen) {
        return getGenerationPath(getInitialScreenshotName(), gen);
    }

    /**
     * Uses the given generation rather than the current one; for example, timestamp 42 and gen 3
     * give basePath + 3/coldStart_42.noVideo.
     */
    public synchronized String getFragmentPath(long timestamp, int gen) {
        return getGenerationPath(getColdStartName(timestamp, "noVideo"), gen);
    }

    /**
     * Holding fragmentLock for the whole list means no fragment removal or generation deletion
     * runs between the copies; each fragment brings its companion files unless isReachLogs is
     * true.
     */
    public void copyVideoFragments(ArrayList<String> list, String targetDirectory, boolean isReachLogs) {
        synchronized (fragmentLock) {
            for (String fragmentPath : list) {
                copyFragment(new File(fragmentPath), targetDirectory, isReachLogs);
            }
        }
    }

    /**
     * Returns how many leading fragments to keep. It adds each fragment's DurationMs from the
     * composite video info and stops at the first index where the running sum has reached the
     * recorder's getHeight() times 1000; fragments without an entry or a duration add nothing, and
     * if the limit is never reached, all fragments are kept.
     */
    private int countFragmentsWithinLimit(String genPath, File[] arrayVideoFragments) {
        long sum = 0;
        for (int i = 0; i < arrayVideoFragments.length; ++i) {
            if (sum >= AgentCore.getInstance().getVideoRecorder().getHeight() * 1000L) {
                return i;
            }

            VideoInfoItem videoInfoItem = AgentCore.getInstance().getCompositeVideoInfo().get(getFragmentPathIn(genPath, arrayVideoFragments[i]));
            if (videoInfoItem != null && videoInfoItem.DurationMs != null) {
                sum += videoInfoItem.DurationMs;
            }
        }

        return arrayVideoFragments.length;
    }

    /**
     * Counts the same way as countFragmentsWithinLimit, but the durations come from the request's
     * own SendBundleInfo.VideoInfo, keyed by paths in the request's data folder.
     */
    private int countRequestFragmentsWithinLimit(IssueReportingRequest request, File[] arrayVideoFragments) {
        long sum = 0;
        for (int i = 0; i < arrayVideoFragments.length; ++i) {
            if (sum >= AgentCore.getInstance().getVideoRecorder().getHeight() * 1000L) {
                return i;
            }

            VideoInfoItem videoInfoItem = request.SendBundleInfo.VideoInfo.get(getFragmentPathIn(request.getDataFolderPath(), arrayVideoFragments[i]));
            if (videoInfoItem != null && videoInfoItem.DurationMs != null) {
                sum += videoInfoItem.DurationMs;
            }
        }

        return arrayVideoFragments.length;
    }

    /**
     * Takes fragments newest first, keeps the count that fits the duration limit and reverses
     * them, so the result runs oldest to newest. For example, newest-first c, b, a with two kept
     * gives c, b, returned as b, c.
     */
    public String[] getFragmentPathsForRequest(IssueReportingRequest request, String videoFormat) {
        File[] files = listVideoFragments(request.getDataFolderPath(), videoFormat, false);

        String[] paths = toPaths(files, countRequestFragmentsWithinLimit(request, files));
        ArrayUtils.reverse(paths);
        return paths;
    }

    private String[] toPaths(File[] videoFragments, int count) {
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = videoFragments[i].getPath();
        }

        return result;
    }

    /**
     * Key format shared by removeFragment and both duration counters: the folder path joined with
     * the file's name.
     */
    private String getFragmentPathIn(String genPath, File file) {
        return FilenameUtils.concat(genPath, file.getName());
    }

    /**
     * Each copy first tries copyFileSafely and falls back to commons-io copyFile when that reports
     * failure. Fallback errors are logged, never thrown, so the loop in copyVideoFragments carries
     * on.
     */
    private void copyFragment(File file, String targetDirectory, boolean isReachLogs) {
        Logger.debug(TAG, "Copy videofragment with path [" + file.getPath() + "]");

        String fileName = file.getName();
        String srcPath = FilenameUtils.getFullPath(file.getPath());
        File dstFile = new File(FilenameUtils.concat(targetDirectory, fileName));

        boolean result = com.jalvibex.library.util.FileUtils.copyFileSafely(file, dstFile);
        if (!result) {
            Logger.warn(TAG, "copyVideoFragment() failed [" + fileName + "]. Do fallback", true);
            try {
                FileUtils.copyFile(file, dstFile);
            } catch (Exception e) {
                Logger.error(TAG, "copyVideoFragment() fallback failed [" + fileName + "]", e);
            }
        }

        if (isReachLogs) {
            return;
        }

        // Companion files are looked up in the source fragment's folder, and missing ones are
        // skipped with a warning.
        for (String name : getFragmentFileNames(fileName)) {
            File srcFile = new File(FilenameUtils.concat(srcPath, name));
            if (!srcFile.exists()) {
                Logger.warn(TAG, "Skipping file " + name + ". File not found during fragment copying", true);
                continue;
            }

            File targetFile = new File(FilenameUtils.concat(targetDirectory, name));

            result = com.jalvibex.library.util.FileUtils.copyFileSafely(srcFile, targetFile);
            if (!result) {
                Logger.warn(TAG, "copyDumpFragment() failed [" + name + "]. Do fallback", true);
                try {
                    FileUtils.copyFile(srcFile, targetFile);
                } catch (Exception e) {
                    Logger.error(TAG, "copyDumpFragment() fallback failed [" + name + "]", e);
                }
            }
        }
    }

    /**
     * Writes into the current generation's folder without creating it first, unlike
     * saveScreenshot; errors are logged.
     */
    public void saveInitialScreenshot(Bitmap screenshot) {
        String filePath = getGenerationScreenshotPath(generation.get());
        try {
            IoUtils.writeBitmapToFile(screenshot, filePath);
        } catch (Exception e) {
            Logger.error(TAG, "setInitialScreenshot() failed", e);
        }
    }

    /**
     * Each call replaces removeTask, which removes fragments up to the timestamp.
     */
    public void scheduleRemoveFragments(final String dstDir, final long untilFragmentTimestamp, final boolean isReachLogs) {
        // A delay of 0 runs the removal as soon as the executor is free; tasks queued by earlier
        // calls are not cancelled and still run.
        removeTask = AgentCore.getInstance().getExecutor().schedule(new Runnable() {

            @Override
            public void run() {
                try {
                    removeVideoFragmentsUntilOf(CaptureStorage.this, dstDir, untilFragmentTimestamp, isReachLogs);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(TAG, "Failed to remove old video fragments.", e);
                }
            }

        }, 0L, TimeUnit.SECONDS);
    }
}
