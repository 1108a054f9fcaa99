/*
 * Records screen frames into time-sliced video fragments, masks secure screen regions before
 * encoding, and writes a blank frame when capture conditions or whole-screen coverage rule a frame
 * out. Real frames from frameListener.onFrameReady and black simulated frames from
 * produceSimulatedFrame both enter handleFrame. Under the shared lock, handleFrame rolls to a new
 * fragment when needed, asks SkipFrameController whether to skip, masks regions through
 * encodeFrameWithRegions, and encodes either the frame or a zero-filled buffer.
 * SkipFrameController keeps the conditions that currently demand skipping and posts delayed
 * handler tasks that later encode a saved frame or the blank buffer. The expected order of calls
 * is prepare (start calls it if skipped), then start, then stop; lastFrameTimestamp of -1 means no
 * fragment is open.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.Display;

import com.jalvibex.library.AbstractLifecycleCallbacks;
import com.jalvibex.library.ActivityFrameFilter;
import com.jalvibex.library.AppContextHolder;
import com.jalvibex.library.CaptureCondition;
import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.CaptureStorage;
import com.jalvibex.library.CloseDialogThrottle;
import com.jalvibex.library.CollectionUtils;
import com.jalvibex.library.ContextConditionRule;
import com.jalvibex.library.ViewState;
import com.jalvibex.library.DebugLogger;
import com.jalvibex.library.DelayedCaptureSchedule;
import com.jalvibex.library.DisplayStateListener;
import com.jalvibex.library.EventManager;
import com.jalvibex.library.FrameBufferInfo;
import com.jalvibex.library.FrameContext;
import com.jalvibex.library.FrameSink;
import com.jalvibex.library.IntSize;
import com.jalvibex.library.PlaceholderCondition;
import com.jalvibex.library.PlaneStrides;
import com.jalvibex.library.RecentActivityPolicy;
import com.jalvibex.library.RecentDialogCloseFilter;
import com.jalvibex.library.RecentForegroundCondition;
import com.jalvibex.library.RectSnapshot;
import com.jalvibex.library.AgentCore;
import com.jalvibex.library.SecureViewManager;
import com.jalvibex.library.TaskExecutor;
import com.jalvibex.library.ThrottledFlushPolicy;
import com.jalvibex.library.VideoConfig;
import com.jalvibex.library.VideoEncoder;
import com.jalvibex.library.FocusAwareRecordingGate;
import com.jalvibex.library.VideoSource;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.RectSerializer;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ViewTreeWalker;
import com.jalvibex.library.video.encoding.VideoUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

final class ScreenCaptureSession implements FrameSink
{
    /**
     * Log tag passed to every DebugLogger call in this class.
     */
    private static final String tag = "j";
    // Device models on which the first frame of a fragment is not encoded
    private static final ArrayList<String> blacklistedModels = new ArrayList<String>(Collections.singletonList("moto g play"));
    /**
     * Shared lock returned by CaptureLock.getLock(). It must be reentrant because
     * produceSimulatedFrame holds it while calling handleFrame, and handleFrame can run
     * encoderSkipTask synchronously; both paths lock it again.
     */
    private final ReentrantLock lock;

    /**
     * Decides per frame whether capture conditions require skipping and throttles frames that
     * arrive faster than the frame rate. Instead of encoding right away, it keeps a copy of the
     * frame (or a flag for a blank frame) and posts encoderSkipTask to encode it later.
     */
    public final class SkipFrameController {

        /**
         * Held as a field so handleSkipDecision can test whether this condition is active; when it
         * is, the frame is not masked or saved and the delayed encode writes the blank buffer
         * instead.
         */
        private final CaptureCondition placeholderStrategy = new PlaceholderCondition();
        /**
         * Conditions are evaluated in insertion order, and every one is evaluated on each frame,
         * so activeStrategies reflects each condition's latest answer.
         */
        private final List<CaptureCondition> strategies = new ArrayList<>();
        /**
         * Conditions whose shouldRecord returned true on the last evaluation; pruneStrategies
         * removes them as they clear, and emptying the set schedules the delayed encode that ends
         * a skip period.
         */
        private final HashSet<CaptureCondition> activeStrategies = new HashSet<>();

        /**
         * True from the moment scheduleSkipCheck posts encoderSkipTask until that task finishes or
         * reset cancels it; startNewFragmentTask checks it so that it does not roll the fragment
         * while a delayed encode is outstanding.
         */
        private volatile boolean skipPending;
        /**
         * Previous video-mode skip decision; a change between calls logs a Start or End
         * SkipFrameEvent.
         */
        private volatile boolean lastSkipState;

        /**
         * Timestamp at which encoderSkipTask encodes; set when a frame is saved, and replaced by
         * the fragment start if the task has to open a new fragment first.
         */
        private long lastFrameTime;
        /**
         * Wall-clock deadline of the latest posted encoderSkipTask. A request is reposted only if
         * it ends later: at 1000 with interval 100 the deadline is 1100, and a request at 1050
         * with interval 10 (deadline 1060) is ignored.
         */
        private long nextRemoveTime;
        /**
         * Timestamp of the last frame that passed the frequency throttle or was written by the
         * delayed task; trySkipFrequentFrame measures the minimum interval from it.
         */
        private long lastUnskippedTime;

        /**
         * Guards savedFrame together with the wholeScreenSkipped and rotation values written
         * alongside it.
         */
        private final Object bufferLock = new Object();
        /**
         * Direct-buffer copy of the frame that the delayed task will encode, allocated on first
         * use at that frame's capacity and then reused.
         */
        private ByteBuffer savedFrame;
        /**
         * When true, the delayed task writes the blank buffer instead of savedFrame.
         */
        private boolean wholeScreenSkipped;
        private int rotation = 0;

        /**
         * Null when nothing is pending; otherwise it records why the current delayed encode or
         * skip period exists.
         */
        private SkipMode skipMode;

        /**
         * Builds the ordered condition list; the ActivityFrameFilter is registered for activity
         * lifecycle callbacks only when an Application is available, but it is evaluated either
         * way.
         */
        public SkipFrameController() {
            strategies.add(new ContextConditionRule());
            strategies.add(new FocusAwareRecordingGate());
            strategies.add(new RecentDialogCloseFilter());
            strategies.add(new RecentForegroundCondition());
            strategies.add(new CloseDialogThrottle());
            strategies.add(placeholderStrategy);
            strategies.add(new ThrottledFlushPolicy());
            strategies.add(new DelayedCaptureSchedule());
            strategies.add(new RecentActivityPolicy());

            ActivityFrameFilter orientationStrategy = new ActivityFrameFilter();
            Application app = AppContextHolder.getApplication();
            if (app != null) {
                app.registerActivityLifecycleCallbacks(orientationStrategy);
            }
            strategies.add(orientationStrategy);
        }

        /**
         * Returned by getLifecycleCallbacks; activity resume and stop only post a prune to the
         * handler, so pruning runs there rather than inside the lifecycle callback.
         */
        private final AbstractLifecycleCallbacks activityCallback = new AbstractLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                handler.post(activityEventTask);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                handler.post(activityEventTask);
            }
        };

        /**
         * Event-driven prune: only conditions reporting isDisabled can be dropped here.
         */
        private final Runnable activityEventTask = new Runnable() {
            @Override
            public void run() {
                try {
                    pruneStrategies(true);
                } catch (Exception | OutOfMemoryError e) {
                    DebugLogger.error(tag, "Failed to handle activity lifecycle event.", e);
                }
            }
        };

        /**
         * Timed prune that re-asks every active condition; handleSkipDecision reposts it 100 ms
         * after each skipped frame, so it runs once skipped frames stop coming.
         */
        private final Runnable checkStrategiesTask = new Runnable() {
            @Override
            public void run() {
                try {
                    pruneStrategies(false);
                } catch (Exception | OutOfMemoryError e) {
                    DebugLogger.error(tag, "Failed to check strategies.", e);
                }
            }
        };

        public boolean isSkipPending() {
            return skipPending;
        }

        /**
         * Delayed encode. Under the lock and only while running, it first opens a new fragment if
         * none is open or the current one has reached getWidth() * 1000 ms (the same test
         * handleFrame uses). At normal disk level it then writes either the blank buffer or the
         * saved frame. Finally it clears the pending flag and, for a privacy skip, logs the End
         * event and cancels the timed prune.
         */
        private final Runnable encoderSkipTask = new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lock();
                    try {
                        if (!running) {
                            return;
                        }

                        VideoConfig videoRecorder = AgentCore.getInstance().getVideoRecorder();
                        // The fragment start returned by startNewFragment can differ from
                        // lastFrameTime after an encoder flush, so the encode timestamp follows
                        // it.
                        if (isFrameTimestampUnset() || lastFrameTime - lastFrameTimestamp >= videoRecorder.getWidth() * 1000L) {
                            lastFrameTime = startNewFragment(lastFrameTime);
                        }

                        if (AgentCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Normal) {
                            if (wholeScreenSkipped) {
                                encodeBufferedFrame(lastFrameTime, true, isFrameTimestampUnset());
                            } else {
                                synchronized (bufferLock) {
                                    // Saved-frame access is synchronized because saveFrame may
                                    // rewrite the buffer; lastUnskippedTime moves here so the
                                    // throttle measures from this write.
                                    encodeSimulatedFrame(lastFrameTime, savedFrame, frameLayout, rotation);
                                }
                                lastUnskippedTime = lastFrameTime;
                            }

                            DebugLogger.debug(tag, "mEncoderSkippedFrameRunnable executed with timestamp: " + lastFrameTime + "; isPlaceholder: " + wholeScreenSkipped);
                        }
                    } finally {
                        lock.unlock();
                    }
                    // Cleared even when disk level prevented encoding, so the next skipped or
                    // throttled frame can schedule a new delayed encode.
                    skipPending = false;
                    if (skipMode == SkipMode.Privacy) {
                        AgentCore.getInstance().getEventLog().addSkippedFrameEvent(new SkipFrameEvent(lastFrameTime, SkipFrameEvent.Type.End));
                        handler.removeCallbacks(checkStrategiesTask);
                    }
                    skipMode = null;
                } catch (Exception | OutOfMemoryError e) {
                    DebugLogger.error(tag, "mEncoderSkippedFrameRunnable failed", e);
                }
            }
        };

        /**
         * Throttles frames closer together than one frame duration, computed by
         * FrameRate.getFrameDurationMs with 100 as its second argument. Frames flagged
         * isPlaceholder (handleFrame passes whether a fragment just started) always pass. The
         * first throttled frame is copied and its encode is scheduled one interval later; further
         * throttled frames in the same mode are dropped without copying. Example: interval 100 and
         * last pass at 1000 means a frame at 1040 is saved and scheduled, a frame at 1070 is
         * dropped, and a frame at 1120 passes.
         */
        public boolean trySkipFrequentFrame(long timestamp, ByteBuffer frameBuffer, boolean isPlaceholder, int rotation) {
            long minInterval = FrameRate.getFrameDurationMs(AgentCore.getInstance().getVideoRecorder().getFrameRate(), 100L);
            if (!isPlaceholder && (timestamp - lastUnskippedTime < minInterval)) {
                if (skipMode != SkipMode.FramesFrequency) {
                    lastFrameTime = timestamp;
                    saveFrame(frameBuffer, rotation);
                    scheduleSkipCheck(minInterval);
                    skipMode = SkipMode.FramesFrequency;
                }
                return true;
            }
            lastUnskippedTime = timestamp;
            return false;
        }

        /**
         * Drops active conditions that no longer want to skip, asked with current time and with
         * the initial-frame and size-change flags false. An event-based call considers only
         * disabled conditions. When this call empties the set, a delayed encode 100 ms out writes
         * the held frame and ends the skip period.
         */
        private void pruneStrategies(boolean eventBased) {
            if (activeStrategies.isEmpty()) {
                return;
            }

            AgentCore manager = AgentCore.getInstance();
            Iterator<CaptureCondition> iterator = activeStrategies.iterator();
            while (iterator.hasNext()) {
                CaptureCondition strategy = iterator.next();
                if ((!eventBased || strategy.isDisabled())
                        && !strategy.shouldRecord(manager.getStateTracker(), manager.getCrashMonitor(), false, false, System.currentTimeMillis())) {
                    iterator.remove();
                }
            }

            if (activeStrategies.isEmpty()) {
                scheduleSkipCheck(100L);
            }
        }

        /**
         * Evaluates all conditions for one frame. In SingleFrame mode only the decision is
         * returned. In video mode a skip first runs any pending throttle encode synchronously, so
         * that throttled frame is written before the privacy skip starts. The frame is then masked
         * and saved for the delayed encode, or marked for a blank frame when the placeholder
         * condition is active. Transitions are logged as Start/End events, and each skipped frame
         * reposts the 100 ms prune.
         */
        public boolean handleSkipDecision(
                PlaneStrides strides,
                ByteBuffer frameBuffer,
                boolean dimensionsChanged,
                long timestamp,
                int rotation,
                boolean initialFrame,
                CaptureMode mode,
                ViewTreeWalker.ViewFilter viewFilter
        ) {
            boolean shouldSkip = evaluateStrategies(
                    AgentCore.getInstance().getStateTracker(),
                    dimensionsChanged,
                    initialFrame,
                    mode,
                    timestamp
            );

            if (mode == CaptureMode.SingleFrame) {
                return shouldSkip;
            }

            if (shouldSkip) {
                // Running the throttle task now, rather than letting it fire later, keeps it from
                // encoding after the mode switches to Privacy and writing a frame inside the skip
                // period.
                if (skipMode == SkipMode.FramesFrequency && skipPending) {
                    handler.removeCallbacks(encoderSkipTask);
                    encoderSkipTask.run();
                }
                skipMode = SkipMode.Privacy;
                if (!activeStrategies.contains(placeholderStrategy)) {
                    encodeWithStrategy(strides, frameBuffer, timestamp, rotation, viewFilter);
                } else {
                    wholeScreenSkipped = true;
                    this.rotation = rotation;
                }
            } else {
                // Without a skip the frame is still masked and saved, so a later delayed encode
                // has the current picture.
                encodeWithStrategy(strides, frameBuffer, timestamp, rotation, viewFilter);
            }

            if (lastSkipState != shouldSkip) {
                SkipFrameEvent.Type eventType = shouldSkip
                        ? SkipFrameEvent.Type.Start
                        : SkipFrameEvent.Type.End;
                AgentCore.getInstance().getEventLog()
                        .addSkippedFrameEvent(new SkipFrameEvent(timestamp, eventType));
            }

            if (shouldSkip) {
                handler.removeCallbacks(checkStrategiesTask);
                handler.postDelayed(checkStrategiesTask, 100L);
            }
            lastSkipState = shouldSkip;
            return shouldSkip;
        }

        /**
         * Cancels the delayed tasks only while one is pending, forgets all active conditions, and
         * closes an open skip period with an End event at the current time; handleFrame calls it
         * before encoding directly, and stop calls it too.
         */
        public void reset() {
            if (skipPending) {
                handler.removeCallbacks(encoderSkipTask);
                handler.removeCallbacks(checkStrategiesTask);
                skipPending = false;
            }
            activeStrategies.clear();

            if (lastSkipState) {
                lastSkipState = false;
                AgentCore.getInstance().getEventLog()
                        .addSkippedFrameEvent(new SkipFrameEvent(System.currentTimeMillis(), SkipFrameEvent.Type.End));
            }
            skipMode = null;
        }

        /**
         * Returns true if any condition wants to skip, and updates activeStrategies to match each
         * answer; SingleFrame mode leaves FocusAwareRecordingGate out, so its earlier membership
         * in activeStrategies stays unchanged.
         */
        private boolean evaluateStrategies(
                SecureViewManager stateTracker,
                boolean dimensionsChanged,
                boolean initialFrame,
                CaptureMode mode,
                long timestamp
        ) {
            boolean skip = false;
            for (CaptureCondition strategy : strategies) {
                if (mode == CaptureMode.SingleFrame && strategy instanceof FocusAwareRecordingGate) {
                    continue;
                }
                if (strategy.shouldRecord(stateTracker, AgentCore.getInstance().getCrashMonitor(),
                        initialFrame, dimensionsChanged, timestamp)) {
                    activeStrategies.add(strategy);
                    skip = true;
                } else {
                    activeStrategies.remove(strategy);
                }
            }
            return skip;
        }

        /**
         * Masks secure regions in place and keeps the masked copy for the delayed encode; if the
         * whole screen is secure, nothing is copied and the delayed encode is flagged to write the
         * blank buffer.
         */
        private void encodeWithStrategy(PlaneStrides strides, ByteBuffer frameBuffer, long timestamp, int rotation, ViewTreeWalker.ViewFilter viewFilter) {
            lastFrameTime = timestamp;
            ViewState.State result = encodeFrameWithRegions(frameBuffer, strides.getRowStride(), strides.getPixelStride(), timestamp, rotation, CaptureMode.Video, viewFilter);
            switch (result) {
                case WholeScreen:
                    wholeScreenSkipped = true;
                    this.rotation = rotation;
                    break;
                default:
                    saveFrame(frameBuffer, rotation);
                    break;
            }
        }

        /**
         * Both buffers are rewound so the full frame is copied from position zero; clearing
         * wholeScreenSkipped means a real picture is now held.
         */
        private void saveFrame(ByteBuffer frameBuffer, int rotation) {
            synchronized (bufferLock) {
                wholeScreenSkipped = false;
                this.rotation = rotation;
                if (savedFrame == null) {
                    savedFrame = ByteBuffer.allocateDirect(frameBuffer.capacity());
                }
                frameBuffer.rewind();
                savedFrame.rewind();
                savedFrame.put(frameBuffer);
            }
        }

        /**
         * Posts encoderSkipTask only when the new deadline is later than the one already posted,
         * so repeated requests extend the wait rather than shorten it.
         */
        private void scheduleSkipCheck(long interval) {
            long candidate = System.currentTimeMillis() + interval;
            if (candidate > nextRemoveTime) {
                nextRemoveTime = candidate;
                handler.removeCallbacks(encoderSkipTask);
                handler.postDelayed(encoderSkipTask, interval);
                skipPending = true;
            }
        }
    }

    /**
     * FramesFrequency marks a pending throttle encode; Privacy marks a skip period caused by
     * capture conditions.
     */
    public enum SkipMode {
        FramesFrequency,
        Privacy
    }

    /**
     * Capture source created by prepare for any mode other than None; it stays null until then.
     */
    private ScreenFrameWriter videoRecorder;
    /**
     * Fragment encoder, created by the first startNewFragment and set to null by stop.
     */
    private VideoEncoder encoder;
    private final Display display;
    private final Handler handler;
    /**
     * Scratch list reused by encodeFrameWithRegions for the rectangles of each frame.
     */
    private final List<Rect> dirtyRects = new ArrayList<>();
    /**
     * Map from fragment path to VideoInfoItem; each new fragment adds an entry and
     * updateVideoDuration fills in its length.
     */
    private volatile PersistentCompositeVideoInfo videoInfo;
    /**
     * Fragment path used only while video is unavailable and no encoder writes a file.
     */
    private volatile String currentPath;
    /**
     * Start timestamp in milliseconds of the open fragment; -1 means no fragment has been opened
     * since creation or the last stop.
     */
    private volatile long lastFrameTimestamp = -1L;
    /**
     * Set when a frame with a skip request arrives after an orientation change; frames within the
     * next 700 ms are written blank.
     */
    private long lastPrivacyFrameTime;
    private Bitmap simulatedBitmap;
    private ByteBuffer simulatedBuffer;
    /**
     * Read through isActive under frameLock; setActive sets it to true only when a blank frame is
     * written with redirectToStream.
     */
    private boolean active;
    /**
     * -1 until the first frame, so that frame never counts as an orientation change.
     */
    private int lastOrientation = -1;
    private boolean running;
    /**
     * Timestamp of a start() that found no capture source; setRemoveExistingFragments removes
     * fragments older than it, and start and stop clear it.
     */
    private volatile long potentialRestartTimestamp;
    private volatile boolean removeExistingFragments;

    /**
     * Strides of the latest frame, used to configure the encoder and to size the blank buffer.
     */
    private PlaneStrides frameLayout;
    /**
     * Set once from the first non-null frame buffer and not reset by stop; it sizes the encoder
     * input.
     */
    private int bufferCapacity;
    /**
     * Native-order int view of a direct buffer that passes packed rectangles to
     * VideoUtilities.maskRegions; its capacity always equals rectArray's length.
     */
    private IntBuffer rectBuffer;
    private int[] rectArray;
    /**
     * Cached zero-filled buffer used as the blank frame; stop clears it.
     */
    private ByteBuffer emptyRowBuffer;
    /**
     * Last frame available to getLastFrame; guarded by lastFrameLock.
     */
    private FrameBufferInfo lastFrame;

    /**
     * Started when start() cannot begin recording and stopped in stop().
     */
    private final VideoSegmentUpdater callbacks;
    private final Object frameLock = new Object();
    private final Object lastFrameLock = new Object();
    private final Object pendingLock = new Object();
    /**
     * Requests waiting for the next fragment boundary or for stop; a repeated request replaces its
     * earlier callback.
     */
    private final HashMap<IssueReportingRequest, Runnable> pendingCallbacks = new HashMap<>();

    private final SkipFrameController skipController;
    private final DisplayStateListener listener;
    /**
     * Keeps the simulated-frame loop going; onFrameReady clears it when a real frame arrives, and
     * startRecording clears it when the source fails to start.
     */
    private boolean encodingEnabled = true;
    private final boolean blacklistedDevice;

    /**
     * Fragment rollover posted 1.1 fragment lengths after each fragment opens, and immediately by
     * requestFlush, so fragments close even when no frames arrive. It defers to a pending delayed
     * encode, which does its own rollover, and it opens the new fragment with the encoder's
     * current frame buffer.
     */
    private final Runnable startNewFragmentTask = new Runnable() {
        @Override
        public void run() {
            ScreenCaptureSession.this.lock.lock();
            try {
                if (ScreenCaptureSession.this.skipController.isSkipPending()) {
                    return;
                }

                if (!running) {
                    return;
                }

                long timestamp = System.currentTimeMillis();
                long ts = startNewFragment(timestamp);
                if (AgentCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Normal) {
                    encoder.encode(encoder.getFrameBuffer(), 1000L * ts);
                    DebugLogger.debug(tag, "mStartNewFragmentRunnable executed with timestamp: " + ts);
                }
            } catch (Exception | OutOfMemoryError e) {
                DebugLogger.error(tag, "mStartNewFragmentRunnable failed", e);
            } finally {
                ScreenCaptureSession.this.lock.unlock();
            }
        }
    };

    /**
     * Listener handed to capture sources; the first real frame turns off simulated frames before
     * handleFrame runs.
     */
    private final CaptureListener frameListener = new CaptureListener() {
        @Override
        public void onDisplayAvailable(Display display, boolean force) {
            listener.onDisplayStateChanged(display, force);
        }

        @Override
        public void onDisplayUnavailable(Display display, boolean hasVideo) {
            ScreenCaptureSession.this.removeOutdatedFragments(hasVideo);
        }

        @Override
        public void onFrameReady(ByteBuffer frameBuffer, PlaneStrides strides, FrameContext frameInfo, long timestamp, boolean forceSkip, int rotation, ViewTreeWalker.ViewFilter viewFilter, Display display) throws IOException {
            encodingEnabled = false;
            handleFrame(frameBuffer, strides, frameInfo, timestamp, forceSkip, rotation, viewFilter, display);
        }
    };

    public long getFrameTimestamp() {
        return lastFrameTimestamp;
    }

    /**
     * Static factory; the constructor is private.
     */
    public static ScreenCaptureSession create(DisplayStateListener listener, Display display, Handler handler) {
        return new ScreenCaptureSession(listener, display, handler);
    }

    /**
     * The model string is lower-cased before matching, so the check ignores case.
     */
    private ScreenCaptureSession(DisplayStateListener listener, Display display, Handler handler) {
        this.listener = listener;
        this.display = display;
        this.handler = handler;
        skipController = new SkipFrameController();
        callbacks = new VideoSegmentUpdater(this);
        lock = CaptureLock.getLock();

        String model = Build.MODEL;
        blacklistedDevice = model != null && blacklistedModels.contains(model.toLowerCase());
    }

    /**
     * A timestamp of 0 makes produceSimulatedFrame use the current time.
     */
    private void requestSimulatedFrame() {
        produceSimulatedFrame(0L);
    }

    /**
     * Static entry point that produces a simulated frame at the current time for the given
     * session.
     */
    static void triggerSimulatedFrame(ScreenCaptureSession session) {
        session.requestSimulatedFrame();
    }

    /**
     * True only for a capture source that is finished and reports V2 mode.
     */
    private boolean isVideoModeV2()
    {
        return videoRecorder != null && videoRecorder.isFinished() && videoRecorder.getVideoMode() == InternalVideoMode.V2;
    }

    /**
     * Gives the video mode V2 case a wider test: any non-initial NoVideoReason counts. Otherwise
     * only UnsupportedDevice does. While it returns true, fragments are still opened and recorded
     * but frames are not encoded.
     */
    private boolean isVideoUnavailable() {
        NoVideoReason reason = AgentCore.getInstance().getNoVideoReason();

        if (isVideoModeV2()) {
            return !reason.isInitial();
        }

        return reason == NoVideoReason.UnsupportedDevice;
    }

    /**
     * Drops the stored frame and tells the resource store none is available, so getLastFrame
     * returns null.
     */
    private void releaseFrameBuffers() {
        AgentCore.getInstance().getResourceStore().setHasLastFrame(false);
        setLastFrame(null);
    }

    /**
     * Used at stop when no video was produced. It grabs one frame through a V1 ViewFrameCapture
     * and stops early if capture fails, disk level is not normal, conditions say skip, or the
     * whole screen is secure. Otherwise the masked frame becomes the last frame, flagged as
     * single-frame so getLastFrame uses SingleFrame sizing.
     */
    private void captureSingleFrame() {
        ViewFrameCapture encoder = new ViewFrameCapture(frameListener, handler, this, InternalVideoMode.V1, display);
        if (!encoder.captureSingleFrame()) {
            return;
        }

        DiskMemoryLevel diskMemoryLevel = encoder.getFrameConverter().diskMemoryLevel;
        if (diskMemoryLevel != DiskMemoryLevel.Normal) {
            return;
        }

        DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();

        long timestamp = System.currentTimeMillis();
        int rotation = deviceInfoProvider.getRotation();
        PlaneStrides strides = encoder.getFrameInfo();
        ByteBuffer frameBuffer = encoder.getFrameBuffer();
        ViewTreeWalker.ViewFilter viewFilter = deviceInfoProvider.getViewFilter();

        if (skipController.handleSkipDecision(strides, frameBuffer, false,
                timestamp, rotation, false, CaptureMode.SingleFrame, viewFilter)) {
            return;
        }

        ViewState.State result = encodeFrameWithRegions(frameBuffer, strides.getRowStride(), strides.getPixelStride(), timestamp, rotation, CaptureMode.SingleFrame, viewFilter);

        switch (result) {
            case WholeScreen:
                return;
            default:
                // Rotation is read again after masking so the stored value matches the device when
                // the frame is kept.
                rotation = deviceInfoProvider.getRotation();
                setLastFrame(new FrameBufferInfo(encoder.getFrameBuffer(), strides.getRowStride(), strides.getPixelStride()));
                ResourceStore resourceStore = AgentCore.getInstance().getResourceStore();
                resourceStore.setHasLastFrame(true);
                resourceStore.setRotation(rotation);
                resourceStore.setSingleFrame(true);
                break;
        }
    }

    public boolean isActive() {
        synchronized (frameLock) {
            return active;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return skipController.activityCallback;
    }

    @Override
    public boolean isRecording() {
        return videoRecorder.isRunning();
    }

    /**
     * The provider is notified for every buffer, including null ones; only non-null buffers reach
     * the capture source.
     */
    @Override
    public void writeBuffer(ByteBuffer buffer, int width, int height, int stride, long timestamp) {
        DeviceInfoProvider.getInstance().onFrameReceived();
        if (buffer != null) {
            videoRecorder.onFrameData(buffer, width, height, stride, timestamp);
        }
    }

    /**
     * Ends nothing here; it only registers the call with the provider.
     */
    @Override
    public void stop() {
        DeviceInfoProvider.getInstance().onFrameReceived();
    }

    /**
     * Allocates twice the requested space so later growth is rarer. Example: 3 rectangles give 12
     * ints and 48 bytes, so the buffer gets 96 bytes (24 ints) and rectArray gets 24 ints; equal
     * sizes let put(rectArray) fill the buffer exactly.
     */
    private void ensureBufferCapacity(int intCount) {
        int capacityBytes = intCount * Integer.SIZE / Byte.SIZE;

        if (rectBuffer == null || rectBuffer.capacity() < intCount) {
            rectBuffer = ByteBuffer.allocateDirect(capacityBytes * 2).order(ByteOrder.nativeOrder()).asIntBuffer();
            rectArray = new int[intCount * 2];
        }
    }

    /**
     * A zero buffer handle is ignored; others go to the capture source.
     */
    @Override
    public void writeSample(long buffer, int size, int flags, long timestamp, boolean drop) {
        if (buffer != 0) {
            videoRecorder.onFrame(buffer, size, flags, timestamp, drop);
        }
    }

    /**
     * Sends the capture event even when the flag is unchanged; a null timestamp is passed for
     * non-initial frames.
     */
    private void setActive(boolean active, Long timestamp) {
        synchronized (frameLock) {
            this.active = active;
        }

        AgentCore.getInstance().sendCaptureEvent(timestamp);
    }

    /**
     * Keeps fragments and masking going while no real frames arrive by feeding a black ARGB
     * bitmap, at the video frame size with pixel stride 4, through handleFrame, then rescheduling
     * itself 1000 ms later. When disabled or not running, it frees the bitmap and buffer and does
     * not reschedule, which ends the loop.
     */
    private void produceSimulatedFrame(long timestamp) {
        if (!encodingEnabled || !running) {
            if (simulatedBitmap != null && !simulatedBitmap.isRecycled()) {
                simulatedBitmap.recycle();
                simulatedBitmap = null;
            }

            if (simulatedBuffer != null) {
                simulatedBuffer.clear();
                simulatedBuffer = null;
            }

            return;
        }

        lock.lock();
        try {
            // A timestamp of 0 means the current time.
            long ts = timestamp == 0 ? System.currentTimeMillis() : timestamp;
            DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();

            if (simulatedBitmap == null || simulatedBitmap.isRecycled()) {
                IntSize size = DeviceInfoProvider.getInstance().getFrameSize(CaptureMode.Video);
                simulatedBitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
                if (simulatedBitmap.isMutable()) {
                    simulatedBitmap.eraseColor(Color.BLACK);
                }
            }

            try {
                int capacity = simulatedBitmap.getRowBytes() * simulatedBitmap.getHeight();
                // The buffer is reallocated whenever rowBytes times height changes, so
                // copyPixelsToBuffer always has exactly enough room.
                if (simulatedBuffer == null || simulatedBuffer.capacity() != capacity) {
                    simulatedBuffer = ByteBuffer.allocateDirect(capacity);
                }

                AgentCore manager = AgentCore.getInstance();
                ViewTreeWalker.ViewFilter viewFilter = deviceInfoProvider.getViewFilter();
                int dispRotation = deviceInfoProvider.getRotation();
                PlaneStrides strides = new PlaneStrides(simulatedBitmap.getRowBytes(), 4);
                FrameContext frameInfo = new FrameContext();
                frameInfo.update(manager);
                simulatedBuffer.rewind();
                simulatedBitmap.copyPixelsToBuffer(simulatedBuffer);
                handleFrame(simulatedBuffer, strides, frameInfo, ts, false, dispRotation, viewFilter, display);
            } catch (Exception | NoSuchMethodError | OutOfMemoryError e) {
                DebugLogger.error(tag, "produceAndSendSimulatedFrame() failed", e);
            }
        } finally {
            lock.unlock();
        }

        // Reposted even after an exception in the try block, since that catch lets execution reach
        // this line.
        TaskExecutor.postDelayed(this::requestSimulatedFrame, 1000L);
    }

    /**
     * Stores the video info, clears any last frame, removes fragments that do not match the new
     * mode under the lock, and creates the capture source only once.
     */
    public void prepare(PersistentCompositeVideoInfo compositeVideoInfo, InternalVideoMode videoMode) {
        this.videoInfo = compositeVideoInfo;

        releaseFrameBuffers();

        lock.lock();
        try {
            removeOutdatedFragments(videoMode.hasVideo());
        } catch (Exception e) {
            DebugLogger.error(tag, "prepare() failed", e);
        } finally {
            lock.unlock();
        }

        if (videoMode != InternalVideoMode.None && videoRecorder == null) {
            videoRecorder = CaptureSourceFactory.createCaptureSource(videoMode, frameListener, handler, this, display);
        }
    }

    /**
     * Falls back to prepare when no capture source exists yet. If recording cannot start (there is
     * still no source), it keeps the timestamp for setRemoveExistingFragments and starts segment
     * updates. The display listener is notified afterwards.
     */
    public void start(long timestamp, PersistentCompositeVideoInfo compositeVideoInfo, InternalVideoMode videoMode) {
        DebugLogger.log(tag, "ScreenCapture.start() method called", true);

        if (videoMode != InternalVideoMode.None && videoRecorder == null) {
            DebugLogger.log(tag, "ScreenCapture.start() method called without prepare() being called prior", true);
            this.prepare(compositeVideoInfo, videoMode);
        }

        potentialRestartTimestamp = 0L;
        videoInfo = compositeVideoInfo;

        lock.lock();
        try {
            boolean started = startRecording(timestamp);
            if (!started) {
                potentialRestartTimestamp = timestamp;
                callbacks.startUpdates();
            }
        } finally {
            lock.unlock();
        }

        listener.onDisplayStateChanged(display, false);
    }

    /**
     * A timestamp of 0 means now. Stops the capture source, closes the encoder, and records the
     * final fragment's duration. If no video came out, it keeps a single frame. It then runs
     * pending callbacks and returns all per-session state to its initial values.
     */
    public void stop(long timestamp, boolean hasWindowsRestorationBug) {
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        potentialRestartTimestamp = 0L;

        DebugLogger.log(tag, "ScreenCapture.stop() method called", true);
        lock.lock();
        try {
            if (videoRecorder != null) {
                videoRecorder.stopAt(timestamp, hasWindowsRestorationBug);
                videoRecorder.stop();
            }
            AgentCore manager = AgentCore.getInstance();

            if (encoder != null) {
                // The value held in startTime is the configured frame interval in ms; the encoder
                // is stopped one interval before the stop time, in microseconds.
                long startTime = manager.getVideoRecorder().getFrameInterval(TimeUnit.MILLISECONDS);

                long now = System.currentTimeMillis();
                long endTime = isVideoUnavailable()
                        ? timestamp * 1000L
                        : encoder.stop((timestamp - startTime) * 1000L);

                // Converts the end time from microseconds back to ms and subtracts the fragment
                // start: a fragment started at 10000 and ending at 13900000 µs lasted 3900 ms.
                long endTimeOffset = endTime / 1000L - lastFrameTimestamp;
                updateVideoDuration(endTimeOffset);

                manager.getEventLog().addSkippedFrameEvent(new SkipFrameEvent(now, SkipFrameEvent.Type.End).withIsSynthetic(true));

                manager.getEventLog().onTimeChanged(now);

                encoder = null;

                if (isVideoUnavailable()) {
                    captureSingleFrame();
                }
            } else if (manager.canSendVideo() && manager.getNoVideoReason() != NoVideoReason.LaunchedFromService) {
                captureSingleFrame();
            }

            flushPendingCallbacks(videoInfo);
            currentPath = null;
            emptyRowBuffer = null;
            callbacks.stopUpdates();
            skipController.reset();
            handler.removeCallbacks(startNewFragmentTask);
            setRunning(false);
            synchronized (frameLock) {
                active = false;
            }
            lastFrameTimestamp = -1L;
        } finally {
            // Repeated in finally so the running flag is cleared even if a step above throws;
            // setRunning notifies only on a change, so the second call is a no-op.
            setRunning(false);

            lock.unlock();
        }
    }

    /**
     * If an earlier start found no capture source, the fragments older than that start are removed
     * at once and both the timestamp and the flag are cleared; otherwise the flag waits for
     * removeOutdatedFragments.
     */
    public void setRemoveExistingFragments(boolean removeExistingFragments) {
        this.removeExistingFragments = removeExistingFragments;
        if (this.removeExistingFragments && potentialRestartTimestamp != 0L) {
            CaptureStorage captureStorage = AgentCore.getInstance().getRecorder();
            DebugLogger.debug(tag, "Start to remove existing fragments in current generation " + captureStorage.getGeneration() + "; mTimestampOfPotentialAppRestart: " + potentialRestartTimestamp);
            captureStorage.scheduleRemoveFragments(AgentCore.getInstance().getVideoRecorder().getFormat(), potentialRestartTimestamp - 1L, true);
            potentialRestartTimestamp = 0L;
            this.removeExistingFragments = false;
        }
    }

    public void produceSimulatedFrameIfEnabled(long timestamp) {
        if (encodingEnabled) {
            produceSimulatedFrame(timestamp);
        }
    }

    /**
     * Looks only at the first entry that getEntries yields. All fragments are removed when that
     * entry's HasVideo differs from the new mode, its orientation is not compatible with the
     * current source, or removal was requested. The request flag is cleared in every case.
     */
    private void removeOutdatedFragments(boolean hasVideo) {
        AgentCore manager = AgentCore.getInstance();
        VideoSource orientation = manager.getVideoRecorder().getSource();
        Set<Map.Entry<String, VideoInfoItem>> videoInfoItems = videoInfo.getEntries();
        if (!videoInfoItems.isEmpty()) {
            @SuppressWarnings("unchecked")
            VideoInfoItem firstItem = videoInfoItems.toArray((Map.Entry<String, VideoInfoItem>[]) new Map.Entry[0])[0].getValue();
            if (firstItem.HasVideo != hasVideo || !ComparisonUtils.isCompatibleMode(firstItem.Orientation, orientation) || removeExistingFragments) {
                CaptureStorage captureStorage = manager.getRecorder();
                DebugLogger.debug(tag, "Start to remove existing fragments in current generation " + captureStorage.getGeneration() + "; mRemoveExistingFragments: " + removeExistingFragments + "; HasVideo differs: " + (firstItem.HasVideo != hasVideo));
                captureStorage.scheduleRemoveFragments(manager.getVideoRecorder().getFormat(), System.currentTimeMillis() - 1, true);
            }
        }
        removeExistingFragments = false;
    }

    /**
     * Closes the open fragment and opens the next, returning the new fragment's start. After the
     * first fragment it records the previous length, refreshes disk level and flushes the encoder,
     * whose result in µs becomes the start. Pending callbacks get the video info before the new
     * entry is added. Rollover is then rescheduled at 1.1 fragment lengths: with getWidth()
     * returning 10, frames roll at 10000 ms and the task fires at 11000 ms.
     */
    private long startNewFragment(long timestamp) throws IOException {
        AgentCore manager = AgentCore.getInstance();
        VideoConfig videoRecorder = manager.getVideoRecorder();
        EventManager eventLog = manager.getEventLog();

        boolean firstFragment = encoder == null;
        if (!firstFragment) {
            updateVideoDuration(timestamp - lastFrameTimestamp);
            manager.refreshDiskMemoryLevel(false);
        }

        if (encoder == null) {
            encoder = new VideoEncoder();
            if (!isVideoUnavailable()) {
                // Encoder setup uses the strides and capacity of the first frame; a failure is
                // recorded as EncoderFailure and is not retried here.
                boolean initialized = encoder.configure(videoRecorder, frameLayout.getRowStride(), bufferCapacity, frameLayout.getPixelStride());
                if (!initialized) {
                    manager.setNoVideoReason(NoVideoReason.EncoderFailure);
                    DebugLogger.log(tag, "initializeEncoder(): NoVideoReason.EncoderFailure", true);
                }
            }
        } else if (!isVideoUnavailable()) {
            // Flushes one frame interval before the new start, in microseconds; the returned time
            // in µs becomes the new fragment's start in ms.
            long sourceStartTime = (timestamp - videoRecorder.getFrameInterval(TimeUnit.MILLISECONDS)) * 1000L;
            timestamp = encoder.flush(sourceStartTime) / 1000L;
        }

        manager.getRecorder().scheduleRemoveOldVideoFragments(videoRecorder.getFormat());

        String videoPath = manager.getRecorder().getVideoFragmentPath(timestamp, videoRecorder.getFormat());
        setOutputPath(videoPath);
        eventLog.notifyEvent(videoPath, timestamp, firstFragment);
        flushPendingCallbacks(new CompositeVideoInfo(videoInfo));

        VideoInfoItem videoItem = new VideoInfoItem(timestamp, true, videoRecorder.getSource(), manager.getDiskMemoryLevel());
        videoInfo.put(videoPath, videoItem);
        if (videoInfo.getPixelStride() != frameLayout.getPixelStride()) {
            videoInfo.setPixelStride(frameLayout.getPixelStride());
        }
        lastFrameTimestamp = timestamp;

        handler.removeCallbacks(startNewFragmentTask);
        long duration = Math.round(videoRecorder.getWidth() * 1000L * 1.1);
        handler.postDelayed(startNewFragmentTask, duration);

        return timestamp;
    }

    /**
     * With video unavailable, only the path is remembered and its folders are created. Otherwise
     * the encoder opens the file and currentPath is cleared, so updateVideoDuration takes the path
     * from the encoder.
     */
    private void setOutputPath(String path) throws IOException {
        if (isVideoUnavailable()) {
            currentPath = path;
            if (!FileUtils.ensureDirectories(new File(path), true)) {
                DebugLogger.error(tag, "Failed to create folders for Media muxer: [" + path + "]", null);
            }
        } else {
            currentPath = null;
            encoder.start(path);
        }
    }

    /**
     * Despite taking a row stride, this allocates a whole blank frame: video height times row
     * stride, for example 1280 × 2880 = 3,686,400 zero bytes. It is cached until stop, and callers
     * rewind it because the put leaves the position at the end.
     */
    private ByteBuffer allocateRowBuffer(int rowStride) {
        if (emptyRowBuffer == null) {
            int capacity = AgentCore.getInstance().getVideoRecorder().getSize().getHeight() * rowStride;
            emptyRowBuffer = ByteBuffer.allocateDirect(capacity);
            emptyRowBuffer.put(new byte[capacity]);
        }
        return emptyRowBuffer;
    }

    /**
     * Collects secure areas seen in the last 150 ms. A whole-screen result or an empty area list
     * is returned with the buffer untouched. Otherwise each area is converted to frame
     * coordinates, empty ones are dropped, the rest are merged and packed into rectBuffer, and the
     * native call masks them in place. A null result from masking is reported as whole screen, so
     * callers substitute the blank frame.
     */
    private ViewState.State encodeFrameWithRegions(ByteBuffer frameBuffer, int rowStride, int pixelStride, long timestamp, int rotation, CaptureMode mode, ViewTreeWalker.ViewFilter viewFilter) {
        long lookbackStart = timestamp - 150L;
        ViewState match = AgentCore.getInstance().getStateTracker().collectSecureRegions(lookbackStart, timestamp, rotation, !isVideoModeV2(), viewFilter);
        if (match.coverage == ViewState.State.WholeScreen || CollectionUtils.isListEmpty(match.areas)) {
            return match.coverage;
        }

        dirtyRects.clear();
        for (RectSnapshot snapshot : match.areas) {
            Rect rect = new Rect();
            computeDirtyRect(snapshot, rect, rotation, mode, viewFilter);
            if (!RectSerializer.isEmpty(rect)) {
                dirtyRects.add(rect);
            }
        }

        if (!dirtyRects.isEmpty()) {
            List<Rect> mergedRects = RectSerializer.merge(dirtyRects);
            int rectangleGroupCount = mergedRects.size();
            ensureBufferCapacity(rectangleGroupCount * 4);

            // Each rectangle is packed as left, right, top, bottom
            int index = 0;
            for (Rect rect : mergedRects) {
                rectArray[index] = rect.left;
                rectArray[index + 1] = rect.right;
                rectArray[index + 2] = rect.top;
                rectArray[index + 3] = rect.bottom;

                index = index + 4;
            }

            rectBuffer.rewind();
            rectBuffer.put(rectArray);

            if (VideoUtilities.maskRegions(frameBuffer, frameBuffer.capacity(), rectBuffer, rectangleGroupCount, rowStride, pixelStride) == null) {
                return ViewState.State.WholeScreen;
            }
        }

        return match.coverage;
    }

    /**
     * Maps one secure area into frame pixels. Areas starting past the filter width or height
     * become empty. Right and bottom are clamped to the filter size and to the optional limits.
     * Top moves up by the inset, but not above the optional point minus the inset. Left takes the
     * optional point unless it is snapped.
     */
    private void computeDirtyRect(RectSnapshot snapshot, Rect rect, int rotation, CaptureMode mode, ViewTreeWalker.ViewFilter viewFilter) {
        DeviceInfoProvider provider = DeviceInfoProvider.getInstance();

        if (snapshot.value.left > viewFilter.width || snapshot.value.top > viewFilter.height) {
            rect.set(0, 0, 0, 0);
            return;
        }

        float ratio = provider.getScaleFactor(mode);
        int bottom = Math.min(viewFilter.height, snapshot.value.bottom);
        if (snapshot.rectBottom != null) {
            bottom = Math.min(bottom, snapshot.rectBottom);
        }
        int right = Math.min(viewFilter.width, snapshot.value.right);
        if (snapshot.rectRight != null) {
            right = Math.min(right, snapshot.rectRight);
        }
        int margin = snapshot.topInset == null ? 0 : snapshot.topInset;
        int top = snapshot.value.top - margin;
        if (snapshot.pointY != null) {
            top = Math.max(snapshot.pointY - margin, top);
        }
        int left = (snapshot.pointX == null || snapshot.leftSnapped) ? snapshot.value.left : Math.max(snapshot.pointX, snapshot.value.left);

        // For rotation 2 the frame offset is added vertically, otherwise horizontally. Example:
        // ratio 2, offset 10, left 100 and right 300 give left 60 and right 160.
        if (rotation == 2) {
            int sbBottomOffset = provider.getFrameOffset(mode);
            rect.left = Math.round(left / ratio);
            rect.right = Math.round(right / ratio);
            rect.top = Math.round(top / ratio) + sbBottomOffset;
            rect.bottom = Math.round(bottom / ratio) + sbBottomOffset;
        } else {
            int sbLeftOffset = provider.getFrameOffset(mode);
            rect.left = Math.round(left / ratio) + sbLeftOffset;
            rect.right = Math.round(right / ratio) + sbLeftOffset;
            rect.top = Math.round(top / ratio);
            rect.bottom = Math.round(bottom / ratio);
        }
    }

    /**
     * Records the encoder's frame buffer as the last frame and flags it as a video frame with its
     * rotation.
     */
    private void encodeFrameFromLayout(PlaneStrides strides, int rotation) {
        setLastFrame(new FrameBufferInfo(encoder.getFrameBuffer(), strides));
        ResourceStore rs = AgentCore.getInstance().getResourceStore();
        rs.setHasLastFrame(true);
        rs.setRotation(rotation);
        rs.setSingleFrame(false);
    }

    private void setLastFrame(FrameBufferInfo frame) {
        synchronized (lastFrameLock) {
            lastFrame = frame;
        }
    }

    /**
     * Writes the zero-filled frame at the given time in ms (converted to µs). It passes a stream
     * timestamp only for an initial frame and clears the stored last frame, because a blank frame
     * is not a picture to return.
     */
    private void encodeBufferedFrame(long timestamp, boolean redirectToStream, boolean isInitial) {
        Long streamTimestamp = isInitial ? Long.valueOf(timestamp) : null;

        setActive(redirectToStream, streamTimestamp);

        ByteBuffer frameBuffer = allocateRowBuffer(frameLayout.getRowStride());
        frameBuffer.rewind();
        encoder.encode(frameBuffer, timestamp * 1000L);
        releaseFrameBuffers();
    }

    /**
     * Marks capture inactive, encodes the given real frame in µs, and records it as the last
     * frame.
     */
    private void encodeSimulatedFrame(long timestamp, ByteBuffer frame, PlaneStrides layout, int rotation) {
        setActive(false, null);

        encoder.encode(frame, timestamp * 1000L);
        encodeFrameFromLayout(layout, rotation);
    }

    /**
     * captureFrame forces an immediate rollover, so the callback runs when that fragment closes
     * instead of at the scheduled boundary.
     */
    public void requestFlush(IssueReportingRequest request, boolean captureFrame, Runnable callback) {
        synchronized (pendingLock) {
            pendingCallbacks.put(request, callback);
        }

        if (captureFrame) {
            handler.removeCallbacks(startNewFragmentTask);
            handler.post(startNewFragmentTask);
        }
    }

    /**
     * Each request receives the video info and then its callback runs while pendingLock is held.
     * If a callback throws, the remaining callbacks are skipped, but all requests are still
     * cleared.
     */
    private void flushPendingCallbacks(CompositeVideoInfo compositeVideoInfo) {
        synchronized (pendingLock) {
            if (pendingCallbacks.isEmpty()) {
                return;
            }

            try {
                for (Map.Entry<IssueReportingRequest, Runnable> entry : pendingCallbacks.entrySet()) {
                    entry.getKey().setGenerationVideoInfo(compositeVideoInfo);
                    if (entry.getValue() != null) {
                        entry.getValue().run();
                    }
                }
            } catch (Exception e) {
                DebugLogger.error(tag, "triggerPendingFlushCallbacksAndReset() method failed", e);
            }

            pendingCallbacks.clear();
        }
    }

    /**
     * Central frame path, run under the lock and only while running. It rolls fragments and skips
     * encoding when video is unavailable, disk is not normal, or the first frame arrives on a
     * listed device. After that, a skip request or the 700 ms window after an orientation change
     * gives a blank frame. Otherwise the skip decision, masking and frequency throttle choose
     * between a blank frame, a deferred write, and encoding the frame.
     */
    private void handleFrame(ByteBuffer frameBuffer, PlaneStrides strides, FrameContext frameInfo,
                             long timestamp, boolean forceSkip, int rotation, ViewTreeWalker.ViewFilter viewFilter, Display display) throws IOException {
        VideoConfig videoRecorder = AgentCore.getInstance().getVideoRecorder();

        lock.lock();
        try {
            if (!running) {
                return;
            }

            if (bufferCapacity == 0 && frameBuffer != null) {
                bufferCapacity = frameBuffer.capacity();
            }

            frameLayout = strides;
            boolean frameInfoIsUnset = isFrameTimestampUnset();
            boolean needNewFragment = false;
            // The timestamp is replaced by the fragment start, which an encoder flush can shift.
            if (frameInfoIsUnset || timestamp - lastFrameTimestamp >= videoRecorder.getWidth() * 1000L) {
                timestamp = startNewFragment(timestamp);
                needNewFragment = true;
            }

            if (isVideoUnavailable()) {
                return;
            }

            DiskMemoryLevel diskMemoryLevel = frameInfo.diskMemoryLevel;
            if (diskMemoryLevel != DiskMemoryLevel.Normal) {
                return;
            }

            // On listed models the first frame of a session is dropped, although its fragment has
            // already been opened.
            if (frameInfoIsUnset && blacklistedDevice) {
                return;
            }

            boolean dimensionsChanged = updateOrientation(DeviceInfoProvider.getInstance().getOrientation());
            // Within 700 ms of an orientation change recorded in the skip-request branch, frames
            // are forced blank.
            boolean toPrivacy = (timestamp - lastPrivacyFrameTime < 700L);

            if (!frameInfo.skipRequested && !toPrivacy) {
                if (!forceSkip) {
                    if (!skipController.handleSkipDecision(strides, frameBuffer,
                            dimensionsChanged, timestamp, rotation, frameInfoIsUnset, CaptureMode.Video, viewFilter)) {
                        ViewState.State result = encodeFrameWithRegions(frameBuffer, strides.getRowStride(), strides.getPixelStride(), timestamp, rotation, CaptureMode.Video, viewFilter);
                        // A fully secure screen clears any skip state and writes the blank frame.
                        if (result == ViewState.State.WholeScreen) {
                            skipController.reset();
                            encodeBufferedFrame(timestamp, true, frameInfoIsUnset);
                            return;
                        }
                        // A just-opened fragment is passed as a placeholder, so its first frame
                        // always passes the throttle.
                        boolean repeatLastFrame = skipController.trySkipFrequentFrame(timestamp, frameBuffer, needNewFragment, rotation);
                        if (!repeatLastFrame) {
                            skipController.reset();
                            encodeSimulatedFrame(timestamp, frameBuffer, strides, rotation);
                        }
                        return;
                    }
                }
                // Reached on a forced or decided skip. In an existing fragment the encoder buffer
                // is written only at a rollover where the encoder has a pending frame, so the new
                // fragment starts with the last picture. At the session's first fragment, or at a
                // rollover with nothing pending, a blank frame is written instead.
                if (!frameInfoIsUnset && (!needNewFragment || encoder.hasPendingFrame())) {
                    if (needNewFragment) {
                        encoder.encode(encoder.getFrameBuffer(), timestamp * 1000L);
                    }
                } else {
                    encodeBufferedFrame(timestamp, true, frameInfoIsUnset);
                }
            } else {
                // Ends any skip state; the orientation-change time is stored only here, opening
                // the 700 ms blank window.
                skipController.reset();
                if (dimensionsChanged) {
                    lastPrivacyFrameTime = timestamp;
                }
                encodeBufferedFrame(timestamp, toPrivacy, frameInfoIsUnset);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true whenever a capture source exists, even if that source fails to start; in that
     * case simulated frames are turned off again. The first simulated frame is produced before the
     * source starts.
     */
    private boolean startRecording(long timestamp) {
        if (videoRecorder != null) {
            this.setRunning(true);
            encodingEnabled = true;
            produceSimulatedFrameIfEnabled(timestamp);
            if (!videoRecorder.start(timestamp)) {
                encodingEnabled = false;
            }
            return true;
        }
        return false;
    }

    /**
     * The display listener hears only actual changes of state.
     */
    private void setRunning(boolean running) {
        if (this.running != running) {
            this.running = running;
            listener.onDisplayVisibilityChanged(display, running);
        }
    }

    public int getDisplayId() {
        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    /**
     * Setting -1 makes the next frame open a new fragment.
     */
    public void setLastFrameTimestamp(long timestamp) {
        lastFrameTimestamp = timestamp;
    }

    public boolean isFrameTimestampUnset() {
        return lastFrameTimestamp == -1L;
    }

    /**
     * Reports a change only between two known values: -1 then 1 is no change, 1 then 3 is a
     * change.
     */
    private boolean updateOrientation(int rotation) {
        boolean changed = lastOrientation != -1 && lastOrientation != rotation;
        lastOrientation = rotation;
        return changed;
    }

    /**
     * Uses the encoder's output path, or currentPath while video is unavailable, and writes the
     * duration back into that fragment's entry; a missing entry is only logged.
     */
    private VideoInfoItem updateVideoDuration(long duration) {
        String path = encoder == null ? null : encoder.getOutputPath();
        if (path == null) {
            path = currentPath;
        }

        if (path != null) {
            VideoInfoItem videoItem = videoInfo.get(path);

            if (videoItem != null) {
                videoItem.DurationMs = duration;
                videoInfo.put(path, videoItem);
                return videoItem;
            } else {
                DebugLogger.warning(tag, "Didn't find VideoInfoItem for path [" + path + "] in updateVideoInfoItem() method. durationMs = " + duration);
            }
        }
        return null;
    }

    /**
     * Builds a bitmap from the stored frame using the size for its capture mode. Row padding is
     * first kept as extra pixels, then cropped away along with any frame offset. Example: width
     * 720, pixel stride 4 and row stride 2944 leave 64 bytes, so 16 extra pixels, giving a
     * 736-wide bitmap that is then cropped to 720.
     */
    public Bitmap getLastFrame() {
        AgentCore manager = AgentCore.getInstance();
        CaptureMode source = manager.getResourceStore().isSingleFrame()
                ? CaptureMode.SingleFrame
                : CaptureMode.Video;
        DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();
        IntSize lastSize = deviceInfoProvider.getFrameSize(source);
        try {
            int rotation = manager.getResourceStore().getRotation();
            int statusBarOffset = deviceInfoProvider.getFrameOffset(source);

            int emptySpace;
            int extraSpace;
            Bitmap bitmap;

            synchronized (lastFrameLock) {
                if (lastFrame == null) {
                    return null;
                }

                // it can differ from specified size because of alignment of row data (see Android image processing)
                // ensure the dimensions still stay the same after removing extra space
                emptySpace = lastFrame.rowStride - lastFrame.pixelStride * lastSize.getWidth();
                extraSpace = emptySpace / lastFrame.pixelStride;

                int lastFrameWidth = lastSize.getWidth() + extraSpace;
                int lastFrameHeight = lastSize.getHeight();

                lastFrame.buffer.rewind();
                // Pixel stride 4 is read as ARGB_8888; any other stride as RGB_565.
                bitmap = Bitmap.createBitmap(lastFrameWidth, lastFrameHeight, lastFrame.pixelStride == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                bitmap.copyPixelsFromBuffer(lastFrame.buffer);
            }

            if (statusBarOffset > 0) {
                // For rotation 2 the offset is trimmed from top and bottom; otherwise it is
                // trimmed from left and right together with the padding pixels.
                Bitmap result = rotation == 2
                        ? Bitmap.createBitmap(bitmap, 0, statusBarOffset, lastSize.getWidth(), bitmap.getHeight() - statusBarOffset * 2)
                        : Bitmap.createBitmap(bitmap, statusBarOffset, 0, bitmap.getWidth() - statusBarOffset * 2 - extraSpace, bitmap.getHeight());
                bitmap.recycle();
                return result;
            } else if (emptySpace > 0) {
                Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, lastSize.getWidth(), lastSize.getHeight());
                bitmap.recycle();
                return result;
            }

            return bitmap;
        } catch (Exception e) {
            // Read without lastFrameLock because it is only used for the log message.
            FrameBufferInfo frame = lastFrame;
            int rowStride = frame == null ? -1 : frame.rowStride;
            DebugLogger.error(tag, StringUtils.formatWithDefaultLocale("getLastFrame() failed for frame side {0}; mLastFrameBufferInfo.RowStride {1}", Integer.valueOf(lastSize.getWidth()), Integer.valueOf(rowStride)), e);
        }

        return null;
    }

    public PersistentCompositeVideoInfo getVideoInfo() {
        return videoInfo;
    }
}
