/*
 * Splits a capture session's recording into video files on a fixed-rate background schedule. Each
 * tick closes the current segment by writing its duration into the owner's video info map. It then
 * builds the next file path, registers a VideoInfoItem for it, creates the file and resets the
 * owner's last frame timestamp. stopUpdates closes the last segment without opening a new one and
 * cancels the schedule; startUpdates, stopUpdates and each tick share one monitor.
 */
package com.jalvibex.library.screencapture;

import com.jalvibex.library.AgentCore;
import com.jalvibex.library.DebugLogger;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class VideoSegmentUpdater {
    private static final String logTag = "a";

    /**
     * Held weakly, so once the session is collected each tick does nothing.
     */
    private final WeakReference<ScreenCaptureSession> ownerRef;
    private ScheduledFuture<?> scheduledUpdate;

    private String videoPath;

    public VideoSegmentUpdater(final ScreenCaptureSession owner) {
        this.ownerRef = new WeakReference<>(owner);
    }

    public static void onScheduledTick(final VideoSegmentUpdater sender) {
        sender.rotateSegment();
    }

    public synchronized void startUpdates() {
        if (scheduledUpdate != null) {
            return;
        }

        final AgentCore core = AgentCore.getInstance();
        // The period in seconds comes from the video recorder's getWidth(), and the initial delay
        // of 0 opens the first segment at once.
        final long updateSecs = core.getVideoRecorder().getWidth();

        scheduledUpdate = core.getBackgroundExecutor().scheduleAtFixedRate(
                () -> onScheduledTick(this),
                0, updateSecs, TimeUnit.SECONDS);
    }

    public synchronized void stopUpdates() {
        // This has to run before scheduledUpdate is cleared, because updateSegment returns early
        // when no schedule is set.
        updateSegment(false);

        if (scheduledUpdate != null) {
            // cancel(false) lets a tick already in progress finish; a tick waiting for this lock
            // then sees null and returns without opening a segment.
            scheduledUpdate.cancel(false);
            scheduledUpdate = null;
        }
    }

    private void rotateSegment() {
        updateSegment(true);
    }

    // Closes the current video segment and, if insertNew is set, starts the next one.
    private synchronized void updateSegment(final boolean insertNew) {
        try {
            if (scheduledUpdate == null) {
                return;
            }

            final ScreenCaptureSession owner = ownerRef.get();

            if (null != owner) {
                final long now = System.currentTimeMillis();
                boolean isVideoTimestampNotSet = owner.isFrameTimestampUnset();
                // While the owner's frame timestamp is unset, no duration is written; the same
                // flag is passed to notifyEvent.
                if (!isVideoTimestampNotSet) {
                    // Example: a frame timestamp of 1,000 and now of 6,000 give a duration of
                    // 5,000 ms.
                    final long durationMs = now - owner.getFrameTimestamp();
                    final VideoInfoItem item = owner.getVideoInfo().get(this.videoPath);

                    if (item == null) {
                        DebugLogger.warning(logTag, "Didn't find VideoInfoItem for path [" + this.videoPath + "] in updateVideoInfoItem() method. durationMs = " + durationMs);
                    } else {
                        item.DurationMs = durationMs;
                    }

                    owner.getVideoInfo().put(this.videoPath, item);
                    AgentCore.getInstance().refreshDiskMemoryLevel(false);
                }

                final AgentCore core = AgentCore.getInstance();

                if (insertNew) {
                    final String videoName = core.getVideoRecorder().getFormat();

                    // Old fragments for this name are scheduled for removal before the new path is
                    // built.
                    core.getRecorder().scheduleRemoveOldVideoFragments(videoName);
                    this.videoPath = core.getRecorder().getVideoFragmentPath(now, videoName);

                    core.getEventLog().notifyEvent(this.videoPath, now, isVideoTimestampNotSet);

                    final VideoInfoItem item = new VideoInfoItem(
                            now,
                            false,
                            core.getVideoRecorder().getSource(),
                            core.getDiskMemoryLevel()
                    );

                    owner.getVideoInfo().put(this.videoPath, item);

                    final File videoFile = new File(this.videoPath);
                    FileUtils.createFile(videoFile, true);

                    owner.setLastFrameTimestamp(now);
                } else {
                    core.getEventLog().onTimeChanged(now);
                }
            }
        }
        catch (final Exception | OutOfMemoryError e) {
            DebugLogger.error(logTag, "switchEventsFragments() failed", e);
        }
    }
}
