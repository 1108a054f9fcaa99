/*
 * Builds the recording part of an issue report from recorded MP4 fragments. createRecording drops
 * reports that are neither Crash nor Error when fragment disk levels are critical. It builds a
 * timeline without video when the encoder failed or the device is unsupported, and otherwise
 * merges fragments with mp4parser into one file at the final path. Merging keeps fragments that
 * have a duration and no gap longer than the max background time, fills remaining gaps and a
 * corrupt last fragment with encoded black clips, and crops at a sync sample. Any merge failure
 * falls back to formRecording, which computes only timestamps and paths.
 */
package com.jalvibex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.serverapi.data.TimeStamps;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.StringUtils;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class IssueOptionsProvider {
    private static final String TAG = "k5";

    /**
     * Built once from the first config and pixel stride passed to getBlackBitmap, then reused for
     * every black clip this instance encodes.
     */
    private Bitmap blackBitmap;

    /**
     * Output of mergeFragments: the appended movie, the length in ms the cropped movie may keep
     * (startOffset), the end timestamp of the last kept track, and the fragment paths that
     * survived trimming.
     */
    public static class MergeResult
    {
        public Movie movie;
        public long startOffset;
        public long endTimestamp;
        public List<String> paths;

        /**
         * Used when no track survives or there are no paths, giving endTimestamp 0 and an empty
         * path list.
         */
        public MergeResult(Movie movie, long startOffset) {
            this(movie, startOffset, 0, new ArrayList<String>());
        }

        public MergeResult(Movie movie, long startOffset, long endTimestamp, List<String> paths) {
            this.movie = movie;
            this.startOffset = startOffset;
            this.endTimestamp = endTimestamp;
            this.paths = paths;
        }
    }

    /**
     * Time window and fragment paths describing the report's recording; hasVideo is true only when
     * mergeAndTrimFromStart has written a merged file, and false for every timeline-only result.
     */
    public static class BundleMetadata {
        public long startMs;
        public long endMs;
        public boolean hasVideo;
        public List<String> paths;

        public BundleMetadata(long startTimestamp, long endTimestamp, List<String> paths, boolean hasVideo) {
            this.startMs = startTimestamp;
            this.endMs = endTimestamp;
            this.paths = paths;
            this.hasVideo = hasVideo;
        }

        public TimeStamps toTimeStamps() {
            TimeStamps timeStamps = new TimeStamps();
            timeStamps.start = startMs;
            timeStamps.end = endMs;
            return timeStamps;
        }
    }

    /**
     * Pairs a video track with the fragment path used to look up its VideoInfoItem; isFiller marks
     * encoded black clips, which fillGapsWithBlackFrames skips when measuring gaps.
     */
    public static class TrackEntry {
        public String path;
        public Track track;
        public boolean isFiller;

        public TrackEntry(String path, Track track, boolean isFiller) {
            this.path = path;
            this.track = track;
            this.isFiller = isFiller;
        }
    }

    /**
     * Entry point that updates info in place, since updatedInfo is the same object. The maximum
     * duration in ms is the recorder's getHeight() value times 1000. The only explicit null return
     * is the disk-critical drop.
     */
    public static BundleMetadata createRecording(SendBundleInfo info, IssueReportingRequest request, IssueOptionsProvider provider) {
        SendBundleInfo updatedInfo = info;
        updatedInfo.updateNoVideoReason();

        VideoConfig videoRecorder = AgentCore.getInstance().getVideoRecorder();
        long videoDuration = videoRecorder.getHeight() * 1000L;

        CaptureStorage service = AgentCore.getInstance().getRecorder();
        String lastFrame = service.getFinalVideoPath(request.UUID);

        String[] fragmentsPath = service.getFragmentPathsForRequest(request, videoRecorder.getFormat());

        IssueType type = updatedInfo.Type;

        // Crash and Error reports bypass the disk check, so their fragments still go on to
        // merging.
        if (type != IssueType.Crash && type != IssueType.Error && isDiskCritical(fragmentsPath, updatedInfo.VideoInfo)) {
            Log.w(JalvibexInternal.logTag, "Drop report because the level of disk memory is critical.");
            DebugLogger.logWarning(TAG, "Drop report because the level of disk memory is critical.");
            return null;
        }

        // Here every fragment is marked HasVideo false and only a timeline is formed; if VideoInfo
        // is null the branch is skipped and merging is tried.
        if (updatedInfo.NoVideoReason == NoVideoReason.EncoderFailure
                || updatedInfo.NoVideoReason == NoVideoReason.UnsupportedDevice) {
            if (updatedInfo.VideoInfo != null) {
                Iterator<Map.Entry<String, VideoInfoItem>> itVideoInfo = updatedInfo.VideoInfo.getEntries().iterator();
                while (itVideoInfo.hasNext()) {
                    itVideoInfo.next().getValue().HasVideo = false;
                }

                // Special case when MediaCodec suddenly stopped
                DebugLogger.logInfoWithUpload(TAG, "getMovieInfo(): special case when MediaCodec suddenly stopped", true);
                return provider.formRecording(fragmentsPath, videoDuration, updatedInfo.VideoInfo);
            }
        }

        try {
            String fileName = lastFrame;
            // The NDK crash flag becomes shouldInsertFiller, so a black clip in place of a corrupt
            // last fragment is added only for NDK crashes.
            boolean isNdkCrash = updatedInfo.CrashInfo != null && updatedInfo.CrashInfo.isNdkCrash;
            return provider.mergeAndTrimFromStart(fragmentsPath, fileName, videoDuration, updatedInfo.VideoInfo, isNdkCrash);
        } catch (Throwable ex) {
            DebugLogger.logError(TAG, "Failed to perform VideoEditor.mergeAndTrimFromStart() method", ex);
            return provider.formRecording(fragmentsPath, videoDuration, updatedInfo.VideoInfo);
        }
    }

    /**
     * Keeps, in order, the paths known to videoInfo that have a non-null DurationMs, dropping
     * unknown paths silently and logging null-duration ones, then cuts the list to its continuous
     * tail. Example: [a, b with no duration, c] becomes [a, c] before gap trimming.
     */
    private static String[] withDurationOnly(String[] paths, CompositeVideoInfo videoInfo) {
        ArrayList<String> fragList = new ArrayList<>();
        for (String path : paths) {
            if (videoInfo.containsKey(path)) {
                if (videoInfo.get(path).DurationMs != null) {
                    fragList.add(path);
                } else {
                    DebugLogger.logWarning(TAG, "Video fragment with null Duration: [" + path + "]");
                }
            }
        }

        return trimToContinuousTail(
                fragList.toArray(new String[fragList.size()]),
                videoInfo
        );
    }

    /**
     * Check if the last fragment in the list was recorded with Critical disk level and
     * all fragments before it, back to a Normal fragment with video or to the start
     * of the list, were recorded with Critical disk level too.
     * @param paths List of fragment paths
     * @param videoInfo Info container for fragments
     * @return Computed result
     */
    public static boolean isDiskCritical(String[] paths, CompositeVideoInfo videoInfo) {
        if (CollectionUtils.isArrayEmpty(paths))
            return false;

        // Filtering first makes the check look only at the fragments that merging would use; if
        // none remain, the report is kept.
        paths = withDurationOnly(paths, videoInfo);
        if (paths.length == 0)
            return false;

        if (videoInfo.get(paths[paths.length - 1]).DiskMemoryLevel_2 != DiskMemoryLevel.Critical)
            return false;

        // Walks backwards from the second-to-last fragment: a Normal fragment with video ends the
        // run with true, and any other non-Critical fragment ends it with false. Example: [Normal
        // with video, Critical, Critical] gives true, [Normal without video, Critical] gives
        // false.
        for (int i = paths.length - 2; i >= 0; --i) {
            VideoInfoItem fragmentInfo = videoInfo.get(paths[i]);
            if (DiskMemoryLevel.isNormal(fragmentInfo.DiskMemoryLevel_2) && fragmentInfo.HasVideo)
                return true;

            if (fragmentInfo.DiskMemoryLevel_2 != DiskMemoryLevel.Critical)
                return false;
        }

        // There is disk memory level 'Critical' for all fragments.
        return true;
    }

    /**
     * Check disk memory level of the last fragment.
     * Returns true when the last fragment was recorded with a disk memory level
     * other than Normal.
     * @param paths List of fragment paths
     * @param videoInfo Info container for fragments
     * @return Computed result
     */
    public static boolean isLastFragmentDiskLow(String[] paths, CompositeVideoInfo videoInfo) {
        // Applies no duration or gap filtering; its one caller passes paths already filtered by
        // withDurationOnly.
        if (CollectionUtils.isArrayEmpty(paths))
            return false;

        VideoInfoItem fragmentInfo = videoInfo.get(paths[paths.length - 1]);
        return !DiskMemoryLevel.isNormal(fragmentInfo.DiskMemoryLevel_2);
    }

    // Keeps only the tail of fragments that follow each other without a gap larger than the allowed one.
    private static String[] trimToContinuousTail(String[] paths, CompositeVideoInfo videoInfo) {
        if (paths.length < 2)
            return paths;

        VideoInfoItem nextInfo = videoInfo.get(paths[paths.length - 1]);
        for (int i = paths.length - 2; i >= 0; i--) {
            VideoInfoItem fragmentInfo = videoInfo.get(paths[i]);
            long maxGapMs = AgentCore.getInstance().getSettings().getMaxBackgroundSeconds() * 1000L;
            // The gap is the next fragment's start minus this fragment's end. Example: with 5 s
            // allowed, an end at 10000 and a next start at 16000 give 6000 ms, so this fragment
            // and all earlier ones are dropped.
            if (nextInfo.TimestampMs - fragmentInfo.getEndTimestamp() > maxGapMs)
                return Arrays.copyOfRange(paths, i + 1, paths.length);

            nextInfo = fragmentInfo;
        }
        return paths;
    }

    public IssueOptionsProvider() {
    }

    /**
     * Loads each fragment as a Movie and takes its first video track, optionally appends a black
     * clip for a corrupt last fragment, and keeps only the tail tracks that cover maxDurationMs.
     * It then fills timestamp gaps and appends every track into one movie. Empty input returns an
     * empty movie with startOffset equal to maxDurationMs.
     */
    private MergeResult mergeFragments(String[] paths, long maxDurationMs, CompositeVideoInfo videoInfo, boolean shouldInsertFiller) throws IOException
    {
        if (paths.length == 0)
            return new MergeResult(new Movie(), maxDurationMs);

        List<Movie> movies = new ArrayList<>();
        // Ends as the last index exactly when the last file is non-empty but fails to parse;
        // zero-length files never set it.
        int lastIndex = -1;

        for (int i = 0; i < paths.length; i++) {
            long fileLength = new File(paths[i]).length();
            if (fileLength == 0) {
                DebugLogger.logInfoWithUpload(TAG, "File with path [" + paths[i] + "] does not exist or has zero length.", true);
                // keeps movie indexes aligned with path indexes
                movies.add(null);
                continue;
            }

            try {
                Movie movie = MovieCreator.build(paths[i]);
                movies.add(movie);
            } catch (Exception e) //in case when Movie file has corrupted format
            {
                DebugLogger.logWarning(TAG, "Incorrect movie with path [" + paths[i] + "]");
                movies.add(null);
                lastIndex = i == paths.length - 1 ? i : -1;
            }
        }

        List<TrackEntry> videoTracks = new ArrayList<>(movies.size());

        for (int i = 0; i < movies.size(); i++) {
            if (movies.get(i) == null)
                continue;

            // Only the first "vide" track of a movie is used; a second one logs a warning and
            // stops the scan of that movie.
            boolean singleVideoTrack = false;
            List<Track> tracks = movies.get(i).getTracks();
            for (Track track : tracks) {
                if (track.getHandler().equals("vide")) {
                    if (singleVideoTrack) {
                        DebugLogger.logWarning(TAG, "Found more than 1 track in movie with path [" + paths[i] + "]");
                        break;
                    }

                    singleVideoTrack = true;
                    videoTracks.add(new TrackEntry(paths[i], track, false));
                }
            }
        }

        boolean videoFragmentInserted = false;
        // The replacement clip needs the request flag, a corrupt last file and more than one path,
        // and its length is the recorded DurationMs of that fragment.
        if (shouldInsertFiller && lastIndex >= 0 && paths.length > 1) {
            String lastPath = paths[paths.length - 1];
            VideoInfoItem lastFragInfoItem = videoInfo.get(lastPath);
            videoFragmentInserted = insertBlackFragmentForDamaged(videoTracks, videoInfo, lastPath, lastFragInfoItem.DurationMs);
        }

        // Trimming happens before gap filling, so the black gap clips are not counted against
        // maxDurationMs; their length is added to the returned allowed duration instead.
        videoTracks = tailTracksCovering(videoTracks, maxDurationMs);
        List<String> pathsOfInterest = extractPaths(videoTracks);

        // Passing 1 after the damaged-fragment clip used placeholder index 0 makes gap clips start
        // at index 1, so they do not overwrite it.
        long movieStartOffset = fillGapsWithBlackFrames(videoTracks, videoInfo, maxDurationMs, videoFragmentInserted ? 1 : 0);

        Movie tracksMerged = new Movie();
        if (videoTracks.size() > 0) {
            Track[] array = toTrackArray(videoTracks);
            tracksMerged.addTrack(new AppendTrack(array));
            TrackEntry trackEntry = videoTracks.get(videoTracks.size() - 1);
            // End timestamp is the recorded start of the last track's fragment plus that track's
            // duration in ms; when the last entry is the damaged-fragment clip, its path gives the
            // damaged fragment's start.
            long movieEndTimestamp = videoInfo == null ? 0 : videoInfo.get(trackEntry.path).TimestampMs + getTrackDuration(trackEntry.track);
            return new MergeResult(tracksMerged, movieStartOffset, movieEndTimestamp, pathsOfInterest);
        } else {
            return new MergeResult(tracksMerged, movieStartOffset);
        }
    }

    /**
     * Returns 0 when the movie has no video track.
     */
    private long getMovieDurationMs(Movie movie) {
        Track track = findVideoTrack(movie);
        if (track == null)
            return 0;

        return getTrackDuration(track);
    }

    /**
     * If the last filtered fragment was recorded at a non-Normal disk level, keeps only fragments
     * after the last Normal one with video and builds a timeline without video. Otherwise it
     * merges, crops from the start so about startOffset ms remain, writes the MP4 to
     * lastFramePath, and reports a window ending at the merged end timestamp. A merge without a
     * video track also falls back to the timeline.
     */
    public BundleMetadata mergeAndTrimFromStart(String[] paths,
                                                String lastFramePath,
                                                long maxDurationMs,
                                                CompositeVideoInfo videoInfo,
                                                boolean shouldInsertFiller) throws IOException, SessionException {
        String[] originalPaths = paths;
        paths = withDurationOnly(paths, videoInfo);
        DebugLogger.logInfoWithUpload(TAG, StringUtils.formatWithDefaultLocale("Got {0} video fragments to glue.", paths.length), true);

        if (isLastFragmentDiskLow(paths, videoInfo)) {
            paths = getTailAfterLastGoodFragment(paths, videoInfo);
            return formRecordingFromFragments(paths, maxDurationMs, videoInfo, false);
        }

        MergeResult mergeResult = mergeFragments(paths, maxDurationMs, videoInfo, shouldInsertFiller);

        Movie movie = mergeResult.movie;
        Track videoTrack = findVideoTrack(movie);

        if (videoTrack == null) {
            // With a null track this is true only when the first fragment was recorded without
            // video, so the warning is logged only when video was expected.
            if (!isVideoMissing(videoTrack, paths, videoInfo)) {
                DebugLogger.logWarning(TAG, "No video tracks found in merged movie for paths: " + Arrays.toString(originalPaths));
            }

            return formRecordingFromFragments(paths, maxDurationMs, videoInfo, false);
        }

        long movieDuration = getTrackDuration(videoTrack);
        long finalStartOffset = mergeResult.startOffset;
        // Example: a 70000 ms merge with startOffset 60000 gives cropTo 10000, so samples before
        // the last sync frame at or before 10 s are dropped and at least about 60 s remain.
        if (finalStartOffset < movieDuration) {
            movie = cropMovieFrom(movie, movieDuration - finalStartOffset);
        }

        writeMovieToFile(movie, lastFramePath);

        // Start is derived from the cropped duration, so the reported window matches the written
        // file; tracks are closed only after writing and measuring, which still use them.
        long movieDurationMs = getMovieDurationMs(movie);
        long movieStartTimestamp = mergeResult.endTimestamp - movieDurationMs;

        closeTracks(movie);
        return new BundleMetadata(movieStartTimestamp, mergeResult.endTimestamp, mergeResult.paths, true);
    }

    /**
     * Returns the fragments after the last one recorded at Normal disk level with video, excluding
     * that fragment; if none qualifies, all are returned. Example: [Normal with video, Critical,
     * Critical] gives [Critical, Critical], and a list ending in such a fragment gives an empty
     * array.
     */
    public static String[] getTailAfterLastGoodFragment(String[] paths, CompositeVideoInfo videoInfo) {
        if (CollectionUtils.isArrayEmpty(paths))
            return new String[0];

        // find the last fragment recorded with normal disk level and video
        int i = paths.length;
        while (i > 0) {
            VideoInfoItem fragmentInfo = videoInfo.get(paths[i - 1]);
            if (DiskMemoryLevel.isNormal(fragmentInfo.DiskMemoryLevel_2) && fragmentInfo.HasVideo) {
                break;
            }
            i--;
        }

        int length = paths.length - i;
        String[] result = new String[length];
        if (length > 0)
            System.arraycopy(paths, i, result, 0, length);
        return result;
    }

    private Track[] toTrackArray(List<TrackEntry> videoTracks) {
        Track[] array = new Track[videoTracks.size()];
        for (int i = 0; i < videoTracks.size(); i++) {
            array[i] = videoTracks.get(i).track;
        }
        return array;
    }

    /**
     * Returns the first track whose handler is "vide", or null.
     */
    private Track findVideoTrack(Movie movie) {
        List<Track> tracks = movie.getTracks();
        for (Track track : tracks) {
            if ("vide".equals(track.getHandler()))
                return track;
        }
        return null;
    }

    /**
     * Returns true for a non-null track; otherwise false for no paths, else whether the first
     * fragment's HasVideo flag is false.
     */
    private boolean isVideoMissing(Track track, String[] paths, CompositeVideoInfo videoInfo) {
        if (track != null)
            return true;

        if (paths.length == 0)
            return false;

        VideoInfoItem fragmentInfo = videoInfo.get(paths[0]);
        return !fragmentInfo.HasVideo;
    }

    /**
     * Close errors are ignored so each track still gets its close call.
     */
    private void closeTracks(Movie movie) {
        List<Track> tracks = movie.getTracks();
        for (Track t : tracks) {
            try {
                t.close();
            } catch (IOException e) {
                // intentionally left blank
            }
        }
    }

    /**
     * Used when no fragment remains: the window and the single path come from the resource store's
     * current start, end and fragment index, with hasVideo false.
     */
    private BundleMetadata createEmptyRecording() {
        long startTimestamp = AgentCore.getInstance().getResourceStore().getStartTimestamp();
        long endTimestamp = AgentCore.getInstance().getResourceStore().getEndTimestamp();
        int fragmentIndex = AgentCore.getInstance().getResourceStore().getFragmentIndex();

        String path = AgentCore.getInstance().getRecorder().getFragmentPath(startTimestamp, fragmentIndex);
        List<String> paths = new ArrayList<>();
        paths.add(path);

        return new BundleMetadata(startTimestamp, endTimestamp, paths, false);
    }

    public BundleMetadata formRecording(String[] paths, long maxDurationMs, CompositeVideoInfo videoInfo) {
        return formRecordingFromFragments(paths, maxDurationMs, videoInfo, true);
    }

    /**
     * Computes a window without writing video by walking from the newest fragment backwards,
     * summing durations and the gaps between neighbours until maxDurationMs is reached. Example:
     * max 10000, fragments with start 0, end 6000, duration 6000 and start 8000, end 14000,
     * duration 6000 give duration 12000 capped to 10000 and a 2000 gap, so start = 14000 - 10000 -
     * 2000 = 2000.
     */
    private BundleMetadata formRecordingFromFragments(String[] paths, long maxDurationMs, CompositeVideoInfo videoInfo, boolean trimFragments) {
        DebugLogger.logInfoWithUpload(TAG,
                StringUtils.formatWithDefaultLocale(
                        "Form recording without video from {0} fragments.", paths.length), true);

        // mergeAndTrimFromStart passes false because its paths are already filtered; formRecording
        // passes true so filtering happens here.
        String[] copy = trimFragments ? withDurationOnly(paths, videoInfo) : paths;
        if (copy.length == 0)
            return createEmptyRecording();

        List<String> availablePaths = new ArrayList<>();
        long endTimestampMs = videoInfo.get(copy[copy.length - 1]).getEndTimestamp();
        long durationMs = 0;
        long timeHolesMs = 0;
        long prevTimestampMs = 0;
        for (int i = copy.length - 1; i >= 0; i--) {
            VideoInfoItem fragmentInfo = videoInfo.get(copy[i]);
            durationMs += fragmentInfo.DurationMs;
            availablePaths.add(0, copy[i]);
            if (i != copy.length - 1)
                timeHolesMs += prevTimestampMs - fragmentInfo.getEndTimestamp();
            prevTimestampMs = fragmentInfo.TimestampMs;

            if (durationMs >= maxDurationMs) {
                durationMs = maxDurationMs;
                break;
            }
        }
        long startTimestampMs = endTimestampMs - durationMs - timeHolesMs;
        return new BundleMetadata(startTimestampMs, endTimestampMs, availablePaths, false);
    }

    /**
     * Cuts the video track at the last sync sample at or before cropTo ms, so the result starts on
     * a frame that decodes alone; with no sync sample found the track is kept whole. Only the
     * video track goes into the result.
     */
    private Movie cropMovieFrom(Movie movie, long cropTo) throws IOException {
        Track videoTrack = findVideoTrack(movie);
        if (videoTrack == null)
            return null;

        long startSample = findSyncSampleBefore(videoTrack, cropTo);
        if (startSample >= 0) { // -1 when no sync sample was found
            long endSample = videoTrack.getSampleDurations().length;
            videoTrack = new CroppedTrack(videoTrack, startSample, endSample);
        }

        Movie result = new Movie();
        result.addTrack(videoTrack);
        return result;
    }

    private List<String> extractPaths(List<TrackEntry> videoTracks) {
        List<String> result = new ArrayList<>(videoTracks.size());
        for (int i = 0; i < videoTracks.size(); i++) {
            result.add(videoTracks.get(i).path);
        }
        return result;
    }

    /**
     * Encodes a black clip of durationMs to placeholder index 0 and appends it as a filler entry
     * under the damaged fragment's path. Returns false, leaving the list unchanged, for a
     * non-positive duration or any failure.
     */
    private boolean insertBlackFragmentForDamaged(List<TrackEntry> videoTracks, CompositeVideoInfo videoInfo, String path, long durationMs) {
        if (durationMs <= 0)
            return false;

        VideoConfig conf = AgentCore.getInstance().getVideoRecorder();

        try {
            String fragPath = AgentCore.getInstance().getRecorder().getPlaceholderPath(conf.getFormat(), 0);
            FileUtils.prepareFile(fragPath);

            VideoEncoder encoder = null;
            long durationUs = 0;
            try {
                int frameStride = videoInfo.getPixelStride() * conf.getFrameSize().getWidth();
                int frameSize = frameStride * conf.getFrameSize().getHeight();

                encoder = new VideoEncoder();
                encoder.prepare(conf, frameStride, frameSize, videoInfo.getPixelStride());
                encoder.setOutputFile(fragPath);

                Bitmap blackBitmap = getBlackBitmap(conf, videoInfo.getPixelStride());
                ByteBuffer blackBuffer = ByteBuffer.allocateDirect(frameSize);
                blackBitmap.copyPixelsToBuffer(blackBuffer);
                durationUs = durationMs * 1000; // to microseconds
                encoder.encode(blackBuffer, 0, durationUs);
                DebugLogger.logInfoWithUpload(TAG, StringUtils.formatWithDefaultLocale("Added black screen fragment with duration {0} ms instead of damaged fragment.", durationUs / 1000), true);
            } finally {
                if (encoder != null)
                    encoder.finish(durationUs);
            }

            Movie mov = MovieCreator.build(fragPath);
            Track track = findVideoTrack(mov);

            videoTracks.add(new TrackEntry(path, track, true)); // add to the track list
            return true;
        } catch (Exception e) {
            DebugLogger.logError(TAG, "Couldn't add frames instead of damaged fragment.", e);
            return false;
        }
    }

    private long findSyncSampleBefore(Track video, long cropTo) {
        double collectDuration = 0;
        long[] sampleDurations = video.getSampleDurations();
        long[] sampleSyncIndexes = video.getSyncSamples();
        long lastSyncSampleIndex = -1;

        // SampleId -> 0..n
        // SampleIndex -> 1..n

        // allowed region is [0, crop-to]
        // we want to find closest sync frame at or before crop-to

        HashSet<Long> sampleSyncIndexSet = new HashSet<Long>();
        for (long sync : sampleSyncIndexes) {
            // getSyncSamples() numbers samples from 1, so each entry is shifted to the 0-based
            // index the loop uses.
            sampleSyncIndexSet.add(sync - 1);
        }

        // The limit is checked before adding a sample's duration, so a sync sample starting
        // exactly at cropTo still counts. Example: timescale 1000, three samples of 5000 units,
        // sync samples 1 and 3, cropTo 10000: samples 0 and 2 start at 0 and 10000 ms, so 2 is
        // returned.
        for (long i = 0; i < sampleDurations.length; ++i) {
            if (collectDuration > cropTo) {
                break;
            }

            if (sampleSyncIndexSet.contains(i)) {
                lastSyncSampleIndex = i;
            }

            collectDuration += sampleToSeconds(sampleDurations[(int) i], video) * 1000;
        }

        return lastSyncSampleIndex;
    }

    /**
     * Converts timescale units to seconds; 3000 units at timescale 90000 is 1/30 s.
     */
    private double sampleToSeconds(long sampleDuration, Track track) {
        return sampleDuration / (double) track.getTrackMetaData().getTimescale();
    }


    /**
     * Returns ms either from the first edit's segment duration in seconds or from the total
     * duration over the timescale. Example: 900000 units at timescale 90000 give 10000 ms.
     */
    private long getTrackDurationMs(Track track, boolean useEditList) {
        if (useEditList && !CollectionUtils.isListEmpty(track.getEdits())) {
            // Warning: this ignores SampleTime in EditList (supposed to be zero)
            return Math.round(track.getEdits().get(0).getSegmentDuration() * 1000);
        } else {
            return Math.round(track.getDuration() / (double) track.getTrackMetaData().getTimescale() * 1000);
        }
    }

    private long getTrackDuration(Track track) {
        return getTrackDurationMs(track, false);
    }

    /**
     * For each pair of neighbouring real fragments, measures the gap in µs from the previous end
     * to the next start; when it exceeds one frame interval, encodes a black clip of that length
     * and inserts it before the later fragment. Returns maxDurationMs plus every filled gap in ms,
     * which the caller uses as the crop length. The list is changed in place.
     */
    private long fillGapsWithBlackFrames(List<TrackEntry> videoTracks,
                                         CompositeVideoInfo videoInfo, long maxDurationMs,
                                         int lastFragmentIndex) throws IOException {
        VideoConfig videoRecorder = AgentCore.getInstance().getVideoRecorder();

        Track currentlyNewTrack;
        long intervalBetweenFrames = videoRecorder.getFrameInterval(TimeUnit.MICROSECONDS);

        long allowedDuration = maxDurationMs;
        TrackEntry prev = null;

        for (int i = 0, index = lastFragmentIndex; i < videoTracks.size(); i++) {
            TrackEntry current = videoTracks.get(i);
            if (current == null || current.isFiller)
                continue;

            if (prev != null && videoInfo != null) {
                VideoInfoItem fragmentInfo = videoInfo.get(prev.path);

                if (fragmentInfo.DurationMs != null) {
                    long prevEndTime = fragmentInfo.getEndTimestamp();
                    prevEndTime *= 1000;
                    // Example: previous end 10000 ms and next start 10500 ms give 500000 µs; with
                    // a 33333 µs frame interval a 500000 µs clip is encoded and allowedDuration
                    // grows by 500.
                    long fragmentDuration = videoInfo.get(current.path).TimestampMs * 1000 - prevEndTime;
                    if (fragmentDuration > intervalBetweenFrames) {
                        try {
                            String path = AgentCore.getInstance().getRecorder().getPlaceholderPath(videoRecorder.getFormat(), index);
                            FileUtils.prepareFile(path);

                            VideoEncoder encoder = null;
                            // stays zero when the encoder fails before encoding starts
                            long finishDuration = 0;
                            try {
                                int frameStride = videoInfo.getPixelStride() * videoRecorder.getFrameSize().getWidth();
                                int frameSize = frameStride * videoRecorder.getFrameSize().getHeight();

                                encoder = new VideoEncoder();
                                encoder.prepare(videoRecorder, frameStride, frameSize, videoInfo.getPixelStride());
                                encoder.setOutputFile(path);

                                Bitmap blackBitmap = getBlackBitmap(videoRecorder, videoInfo.getPixelStride());
                                ByteBuffer blackBuffer = ByteBuffer.allocateDirect(frameSize);
                                blackBitmap.copyPixelsToBuffer(blackBuffer);
                                finishDuration = fragmentDuration;
                                encoder.encode(blackBuffer, 0, fragmentDuration);
                                DebugLogger.logInfoWithUpload(TAG, StringUtils.formatWithDefaultLocale("Added black screen fragment with duration {0} ms", fragmentDuration / 1000), true);
                            } finally {
                                if (encoder != null)
                                    encoder.finish(finishDuration);
                            }
                            // Reached only after encoding finishes; if encoding throws, neither
                            // this increment nor the insertion happens.
                            allowedDuration += (fragmentDuration) / 1000;

                            Movie movie = MovieCreator.build(path);
                            currentlyNewTrack = findVideoTrack(movie);
                            videoTracks.add(i, new TrackEntry(path, currentlyNewTrack, true));

                            index++;
                            // Steps past the original fragment, which moved one place right after
                            // the insertion; index advances so the next clip gets its own
                            // placeholder file.
                            i++;
                        } catch (Exception e) {
                            DebugLogger.logError(TAG, "Couldn't add frames to the end of [" + current.path + "]", e);
                        }
                    }
                }
            }

            prev = current;
        }

        return allowedDuration;
    }

    /**
     * Keeps the shortest tail whose summed durations reach durationMs, as a subList view of the
     * input; if the whole list is shorter it is returned unchanged. Example: 4000, 5000 and 6000
     * ms with 10000 needed keep the last two.
     */
    private List<TrackEntry> tailTracksCovering(List<TrackEntry> videoTracks, long durationMs) {
        long summaryDuration = 0;
        int i = videoTracks.size() - 1;

        for (; i >= 0; --i) {
            summaryDuration += getTrackDuration(videoTracks.get(i).track);
            if (summaryDuration >= durationMs)
                return videoTracks.subList(i, videoTracks.size());
        }

        return videoTracks;
    }

    /**
     * Resets the target file, builds the MP4 container with DefaultMp4Builder, and writes it
     * through a read-write channel that is closed even when writing fails.
     */
    private void writeMovieToFile(Movie movie, String fileName) throws IOException {
        FileUtils.resetFile(fileName);
        BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(movie);
        FileChannel fileChannel = null;
        try {
            fileChannel = new RandomAccessFile(fileName, "rw").getChannel();
            out.writeContainer(fileChannel);
        } finally {
            if (fileChannel != null) {
                fileChannel.close();
            }
        }
    }

    /**
     * Stride 4 selects ARGB_8888 (4 bytes per pixel) and any other stride RGB_565 (2 bytes per
     * pixel); callers copy the bitmap into a buffer of stride × width × height bytes.
     */
    private Bitmap getBlackBitmap(VideoConfig videoRecorder, int pixelStride) {
        if (blackBitmap == null) {
            Bitmap.Config config = pixelStride == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            blackBitmap = Bitmap.createBitmap(videoRecorder.getFrameSize().getWidth(), videoRecorder.getFrameSize().getHeight(), config);
            Canvas canvas = new Canvas(blackBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, blackBitmap.getWidth(), blackBitmap.getHeight(), paint);
        }
        return blackBitmap;
    }
}
