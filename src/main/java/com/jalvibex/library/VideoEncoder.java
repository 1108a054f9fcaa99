/*
 * Encodes raw frames to H.264 with MediaCodec and writes them into an MP4 file through MediaMuxer.
 * Callers run configure (find a codec and build its format), then start (open the muxer and
 * configure and start the codec), then encode per frame, flush to end a segment, and stop to
 * release everything. EncoderState records whether the codec runs and whether queued frames still
 * need draining. The last frame is kept in frameBuffer and repeated to fill long gaps and pad
 * segment ends. Codec lookups run on the shared executor with an 8 s timeout.
 */
package com.jalvibex.library;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.video.encoding.VideoUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class VideoEncoder {
    private static final String TAG = "j2";
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    /**
     * Shared by every instance; createEncoder holds it while reading and replacing lastConfig.
     */
    private static final Object LOCK = new Object();
    /**
     * Static, so the codec name and size found by one instance are reused by the next; it is
     * replaced whenever a different size is requested.
     */
    private static volatile EncoderConfig lastConfig;

    /**
     * Stopped until resetEncoder configures and starts the codec; HasData once a frame has been
     * queued and not yet flushed, which tells encode, flush and encodeInternal that output must be
     * drained.
     */
    public enum EncoderState {
        Stopped,
        Initialized,
        HasData,
    }

    /**
     * Codec name, size and base format for one encoder; its fields are final, so a size change
     * produces a new instance through withSize.
     */
    public static final class EncoderConfig {

        public final String codecName;
        public final String mimeType;
        public final IntSize size;
        public final MediaFormat mediaFormat;

        public EncoderConfig(String codecName, IntSize size, MediaFormat mediaFormat, String mimeType) {
            this.codecName = codecName;
            this.size = size;
            this.mediaFormat = mediaFormat;
            this.mimeType = mimeType;
        }

        /**
         * A null size yields a copy that keeps the stored format and size. Otherwise it builds a
         * fresh format for the new size, so keys set on the old format are not carried over. The
         * copy's mime type is always MIME_TYPE.
         */
        private EncoderConfig copyWithSize(IntSize newSize) {
            MediaFormat newMediaFormat = newSize == null ? mediaFormat : MediaFormat.createVideoFormat(MIME_TYPE, newSize.getWidth(), newSize.getHeight());
            IntSize newSizeToUse = newSize == null ? size : newSize;
            return new EncoderConfig(codecName, newSizeToUse, newMediaFormat, MIME_TYPE);
        }

        public EncoderConfig withSize(IntSize newSize) {
            return copyWithSize(newSize);
        }

        /**
         * Compares through IntSize.equals; createEncoder uses it to decide whether to swap
         * lastConfig for a resized copy.
         */
        public boolean matchesSize(IntSize size) {
            return this.size.equals(size);
        }

        @Override
        public String toString() {
            return "{EncoderConfig " + "EncoderName=" + codecName + "; "
                    + "VideoSize={" + size.getWidth() + "," + size.getHeight() + "}; "
                    + "MediaFormat={" + mediaFormat + "}" + "}";
        }

        /**
         * Returns a new format on each call holding only the mime type and size; configure then
         * adds colour format, bit rate, I-frame interval and frame rate.
         */
        public MediaFormat createFormat() {
            return MediaFormat.createVideoFormat(mimeType, size.getWidth(), size.getHeight());
        }
    }

    /**
     * Kept from configure and passed to convertToYuv; the frame length queued to the codec comes
     * from the config size instead.
     */
    private int width;
    private int height;
    /**
     * Track returned by muxer.addTrack when the output format first arrives; every sample is
     * written to it.
     */
    private int videoTrackIndex;
    /**
     * Chosen by selectColorFormat; 0 means no accepted format was offered, and configure then
     * fails.
     */
    private Integer colorFormat;
    /**
     * Assigned on the executor thread inside createEncoder and read by the thread waiting on it;
     * null after stop or a failed re-creation.
     */
    private volatile MediaCodec codec;
    /**
     * Built by configure and applied by resetEncoder each time the codec is configured, so
     * configure must run before start.
     */
    private MediaFormat format;
    private MediaMuxer muxer;
    /**
     * Direct buffer holding a copy of the latest frame passed to encode; encode and
     * adjustTimestamp re-encode it to fill gaps and pad segment ends.
     */
    private ByteBuffer frameBuffer;
    private VideoConfig config;
    /**
     * True between muxer.start in drainOutput and releaseMuxer; samples are written only while it
     * is set.
     */
    private boolean muxerStarted;
    /**
     * Presentation time, in microseconds, of the last frame queued; encode pushes any timestamp at
     * or before it forward.
     */
    private long lastPtsUs;
    /**
     * Byte length of a YUV 4:2:0 frame at the config size, passed as the input length of every
     * queued frame.
     */
    private int frameBufferSize;

    private boolean hasPendingFrame; /* Set once a frame has been copied into the frame buffer */

    private EncoderState state = EncoderState.Stopped;
    /**
     * Path of the current MP4 file, set after the muxer is created and readable from other
     * threads.
     */
    private volatile String outputPath;

    public static Object getLock() {
        return LOCK;
    }

    private static boolean isSupportedColorFormat(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:               // 19
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:         // 20
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:           // 21
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:     // 39
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:  // 2130706688
                return true;
            default:
                return false;
        }
    }

    /**
     * Scans the codec's colour formats in order and keeps the first one isSupportedColorFormat
     * accepts, returning 0 if none matches. For example, a list of 19 then 21 yields 19 for most
     * encoders but 21 for the encoder named below.
     */
    private static int selectColorFormat(MediaCodecInfo codecInfo) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE);
        int result = 0;
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int format = capabilities.colorFormats[i];
            if (isSupportedColorFormat(format)) {
                result = format;
                // The planar format of this encoder is only used when no other supported format follows
                if (!codecInfo.getName().equalsIgnoreCase("OMX.SEC.AVC.Encoder") || format != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    break;
                }
            }
        }
        return result;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Failures in release are only logged so callers can go on. The muxer reference is always
     * dropped and muxerStarted cleared, so the next drain must add a track and start again.
     */
    private void releaseMuxer() {
        if (muxer != null) {
            try {
                muxer.release();
            } catch (Exception e) {
                DebugLogger.error(TAG, "Failed to stop the muxer.", e);
            }
            muxer = null;
        }
        muxerStarted = false;
    }

    /**
     * Brings the codec back to a configured, started state using format. A running codec is
     * stopped and reset. If that throws IllegalStateException, the codec is released and rebuilt
     * at lastConfig's size; if rebuilding fails, NoVideoReason.EncoderFailure is set and the
     * method returns without configuring. A codec already Stopped, such as a freshly created one,
     * is configured and started directly.
     */
    private void resetEncoder() {
        if (codec == null) {
            return;
        }

        if (state != EncoderState.Stopped) {
            try {
                // State becomes Stopped before stop() is called, so a failed recovery leaves
                // encode() returning early.
                state = EncoderState.Stopped;
                codec.stop();
                codec.reset();
            } catch (IllegalStateException e) {
                codec.release();
                codec = null;
                String codecName;
                try {
                    // Re-creating the encoder may fail as well
                    if (lastConfig == null || !createEncoder(lastConfig.size)) {
                        AgentCore.getInstance().setNoVideoReason(NoVideoReason.EncoderFailure);
                        DebugLogger.report(TAG, "resetEncoder(): Failed to re-create encoder. Encoder config: " + lastConfig, true);
                        return;
                    }
                } catch (Exception createError) {
                    codecName = (lastConfig != null)
                            ? lastConfig.codecName
                            : null;
                    AgentCore.getInstance().setNoVideoReason(NoVideoReason.EncoderFailure);
                    DebugLogger.error(TAG, "Failed to re-create encoder for name " + codecName, createError);
                    DebugLogger.report(TAG, "resetEncoder(): NoVideoReason.EncoderFailure", true);
                    return;
                }
            }
        }
        // Reached after a successful stop and reset, a successful re-creation, or when the encoder
        // was already Stopped; this is where the codec receives format.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        state = EncoderState.Initialized;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public ByteBuffer getFrameBuffer() {
        return frameBuffer;
    }

    public boolean hasPendingFrame() {
        return hasPendingFrame;
    }

    public static EncoderConfig setLastConfig(EncoderConfig newConfig) {
        lastConfig = newConfig;
        return newConfig;
    }

    public static EncoderConfig getLastConfig() {
        return lastConfig;
    }

    /**
     * Ends the current segment and returns the movie time for the next one. Without queued data
     * nothing is sent. With data, adjustTimestamp pads with the last frame and an empty
     * end-of-stream buffer is queued one interval later. The output is then drained into the muxer
     * and the codec is flushed back to Initialized.
     */
    public long flush(long currentSystemTimeMicroseconds) {
        long result;
        long currentMovieTimeUs = currentSystemTimeMicroseconds;
        if (state != EncoderState.HasData) {
            result = config.getFrameInterval(TimeUnit.MICROSECONDS);
        } else {
            try {
                currentMovieTimeUs = adjustTimestamp(currentMovieTimeUs);
                // Waits up to 5 s for an input buffer to carry the end-of-stream marker.
                int inputBufferIndex = codec.dequeueInputBuffer(5000000);
                if (inputBufferIndex < 0) {
                    DebugLogger.warning(TAG, "Input buffer not available in flush() method.");

                    // Drain the output so that busy buffers get released.
                    drainOutput(500000, true);
                } else {
                    // A zero-length buffer flagged end-of-stream, one interval after the last
                    // frame, lets drainOutput keep polling, up to five empty polls, until the
                    // end-of-stream output arrives.
                    codec.queueInputBuffer(inputBufferIndex, 0, 0,
                            currentMovieTimeUs + config.getFrameInterval(TimeUnit.MICROSECONDS),
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drainOutput(500000, false);
                }
                // Discards whatever the codec still holds; the codec stays started, so encoding
                // can resume without reconfiguring.
                codec.flush();
                state = EncoderState.Initialized;
            } catch (IllegalStateException | OutOfMemoryError e) {
                DebugLogger.error(TAG, "Failed to flush() ", e);
                resetEncoder();
            }
            result = config.getFrameInterval(TimeUnit.MICROSECONDS);
        }
        // With a 100 000 µs interval, a last frame at 1 000 000 and an input of 1 500 000,
        // adjustTimestamp returns 1 500 000 and the result is 1 600 000. Without data, an input of
        // 1 500 000 also gives 1 600 000.
        return result + currentMovieTimeUs;
    }

    /**
     * Static accessors, together with setCodec, used by the Runnable in createEncoder to read and
     * write the volatile codec field.
     */
    public static MediaCodec getCodec(VideoEncoder self) {
        return self.codec;
    }

    /**
     * Creates the MediaCodec on the shared executor and blocks the caller up to 8 s for it. The
     * one-element arrays let the anonymous Runnable hand back the name and the outcome. Returns
     * false on an exception during lookup or creation, when both creation paths leave codec null,
     * or on timeout; a timeout also sets NoVideoReason.EncoderFailure.
     */
    private boolean createEncoder(final IntSize size) {
        final String[] encoderName = {null};
        final boolean[] success = {true};
        final Semaphore done = new Semaphore(0);
        Future<?> future = AgentCore.getInstance().getExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    try {
                        // Without a stored config, it asks the codec list for an encoder for a
                        // plain H.264 format at this size and records it in lastConfig. With one,
                        // it keeps the stored codec name and replaces the config only when the
                        // size differs.
                        if (getLastConfig() == null) {
                            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE,
                                    size.getWidth(),
                                    size.getHeight());

                            encoderName[0] = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                                    .findEncoderForFormat(format);

                            if (encoderName[0] != null) {
                                setLastConfig(new EncoderConfig(encoderName[0],
                                        size,
                                        format,
                                        MIME_TYPE));
                            } else {
                                DebugLogger.report(getTag(), "Failed to find encoder for " + format, true);
                            }
                        } else {
                            if (!getLastConfig().matchesSize(size)) {
                                setLastConfig(getLastConfig().withSize(size));
                            }

                            encoderName[0] = getLastConfig().codecName;
                        }
                        if (encoderName[0] != null) {
                            setCodec(VideoEncoder.this, MediaCodec.createByCodecName(encoderName[0]));
                        }
                        // Reached whenever codec is still null; the fallback asks for any encoder
                        // of the mime type and records its actual name, so a later re-creation
                        // uses it by name.
                        if (VideoEncoder.getCodec(VideoEncoder.this) == null) {
                            DebugLogger.report(getTag(), "Failed to create encoder directly. Falling back to creation by type.", true);
                            setCodec(VideoEncoder.this, MediaCodec.createEncoderByType(MIME_TYPE));
                            if (VideoEncoder.getCodec(VideoEncoder.this) != null) {
                                MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE,
                                        size.getWidth(),
                                        size.getHeight());
                                setLastConfig(new EncoderConfig(VideoEncoder.getCodec(VideoEncoder.this).getName(),
                                        size,
                                        format,
                                        MIME_TYPE));
                            } else {
                                DebugLogger.report(getTag(), "Failed to create encoder by type.", true);
                                success[0] = false;
                            }
                        }
                    } catch (Exception e) {
                        DebugLogger.error(getTag(), "Failed to create encoder for name " + encoderName[0], e);
                        success[0] = false;
                    }

                    // Released after both success and caught exceptions, so the waiting thread is
                    // not held for the full 8 s.
                    done.release();
                }
            }
        }, 0, TimeUnit.MILLISECONDS);

        try {
            // On timeout the task is cancelled with interruption and failure is reported, whatever
            // the task does afterwards.
            boolean hasResult = done.tryAcquire(8000, TimeUnit.MILLISECONDS);
            if (!hasResult) {
                future.cancel(true);
                DebugLogger.warning(TAG, "Deadlock in createByCodecName() method");
                AgentCore.getInstance().setNoVideoReason(NoVideoReason.EncoderFailure);
                DebugLogger.report(TAG, "initialize(): NoVideoReason.EncoderFailure", true);
                success[0] = false;
            }
        } catch (InterruptedException ignored) {
        }

        return success[0];
    }

    public static MediaCodec setCodec(VideoEncoder self, MediaCodec codec) {
        self.codec = codec;
        return codec;
    }


    public boolean prepare(VideoConfig config, int width, int bufferCapacity, int height) {
        return configure(config, width, bufferCapacity, height);
    }

    /**
     * Prepares an encoder for config but does not start it. It records the sizes, sizes the frame
     * buffer, creates the codec and builds format with the chosen colour format, 1.5 Mbit/s, a key
     * frame every 7 s and the config's frame rate. Returns false if the encoder is not Stopped, if
     * no codec can be created, or if the codec offers no accepted colour format. The codec is
     * configured later by start.
     */
    public boolean configure(VideoConfig config, int width, int bufferCapacity, int height) {
        this.width = width;
        this.height = height;
        this.config = config;

        // Width, height and config have already been replaced by the time this check runs.
        if (state != EncoderState.Stopped) {
            return false;
        }

        // The queued frame length follows config.getSize(), while the copy buffer takes the
        // caller's bufferCapacity.
        updateFrameSize(config.getSize());
        allocateFrameBuffer(bufferCapacity);

        if (!createEncoder(config.getSize())) {
            DebugLogger.error(TAG, "Could not find encoder ", (Throwable) null);
            return false;
        }

        if (codec == null) {
            return false;
        }

        // Uses lastConfig, which createEncoder has just set for this size.
        format = lastConfig.createFormat();
        Integer localColorFormat = selectColorFormat(codec.getCodecInfo());
        this.colorFormat = localColorFormat;
        if (localColorFormat == 0) {
            DebugLogger.error(TAG, "Failed to select file format for codec " + codec.getCodecInfo().getName(), (Throwable) null);
            return false;
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, localColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1500000);
        // KEY_I_FRAME_INTERVAL is measured in seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 7);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.getFps());
        return true;
    }

    /**
     * Queues one converted frame, without gap filling or copying. Output pending from an earlier
     * frame is drained first without waiting, stopping at the first empty poll. Waits up to 0.5 s
     * for an input buffer; if none is free the frame is dropped with a warning and lastPtsUs is
     * unchanged.
     */
    private void encodeInternal(ByteBuffer buffer, long ptsTimeUs) {
        if (state == EncoderState.HasData) {
            drainOutput(0, true);
        }
        if (codec == null) {
            return;
        }
        try {
            Integer conversionResult = null;
            int inputBufferIndex = codec.dequeueInputBuffer(500000);
            if (inputBufferIndex < 0) {
                DebugLogger.warning(TAG, "Input buffer not available.");
            } else {
                ByteBuffer targetBuffer = codec.getInputBuffer(inputBufferIndex);
                // The source is rewound so conversion reads from its start; it may be frameBuffer
                // being re-encoded.
                buffer.rewind();
                if (targetBuffer != null) {
                    targetBuffer.clear();
                    conversionResult = VideoUtilities.convertToYuv(
                            buffer,
                            this.width,
                            targetBuffer,
                            colorFormat,
                            config.getSize().getWidth(),
                            config.getSize().getHeight(),
                            0,
                            this.height);
                }

                // A failed conversion is only logged; the buffer is still queued with
                // frameBufferSize bytes, so the dequeued index goes back to the codec.
                if (conversionResult == null || conversionResult == 0) {
                    DebugLogger.warning(TAG, "Failed to convert frame to yuv for frame size: " + config.getSize().toString());
                }

                // Recorded before queueing, so encode's ordering and gap checks use this frame's
                // time.
                lastPtsUs = ptsTimeUs;
                codec.queueInputBuffer(inputBufferIndex, 0, frameBufferSize, ptsTimeUs, 0);
                state = EncoderState.HasData;
            }
        } catch (IllegalStateException e) {
            DebugLogger.error(TAG, "Failed to encodeInternal() ", e);
            resetEncoder();
        }
    }

    /**
     * Repeated configure calls with the same capacity keep the same direct buffer and its
     * contents.
     */
    private void allocateFrameBuffer(int bufferSize) {
        if (frameBuffer == null || frameBuffer.capacity() != bufferSize) {
            frameBuffer = ByteBuffer.allocateDirect(bufferSize);
        }
    }

    private void updateFrameSize(IntSize size) {
        int frameWidth = size.getWidth();
        int frameHeight = size.getHeight();
        // For 4:2:0 YUV this is a full-size luma plane plus two quarter-size chroma planes; for
        // example, 640×480 gives 307 200 + 153 600 = 460 800 bytes.
        frameBufferSize = frameWidth * frameHeight * 3 / 2;
    }

    public void setOutputFile(String outputPath) throws IOException {
        start(outputPath);
    }

    /**
     * Opens a new MP4 muxer at outputPath, releasing any previous one first, and restarts the
     * codec with format. A failure to create parent folders is only logged, and the MediaMuxer
     * constructor then throws IOException if the path cannot be opened. The muxer track is added
     * later, when drainOutput sees the output format.
     */
    public void start(String outputPath) throws IOException {
        releaseMuxer();
        File outputFile = new File(outputPath);
        FileUtils.OperationResult original = FileUtils.createFolders(outputFile, true);
        if (original != FileUtils.OperationResult.Success) {
            DebugLogger.error(TAG, "Failed to create folders for Media muxer: [" + outputPath + "]", (Throwable) null);
        }
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.outputPath = outputPath;
        // Runs after the muxer exists, since drainOutput writes the restarted codec's output to
        // it.
        resetEncoder();

    }

    /**
     * Main per-frame entry: ignored while Stopped. It keeps timestamps strictly increasing and
     * re-encodes the last frame to cover long gaps. It then queues buffer and copies it into
     * frameBuffer for later padding.
     */
    public void encode(ByteBuffer buffer, long ptsTimeUs) {
        if (state == EncoderState.Stopped) {
            return;
        }
        // A timestamp at or before the last one becomes lastPtsUs + 15 000 µs; for example, last 2
        // 000 000 and new 1 990 000 gives 2 015 000. Because lastPtsUs starts at 0, a first frame
        // at time 0 also moves to 15 000.
        if (this.lastPtsUs >= ptsTimeUs) {
            ptsTimeUs = this.lastPtsUs + 15000;
        }

        if ((state == EncoderState.HasData) && (frameBuffer != null)) {
            long keyFrameIntervalUs = AgentCore.getInstance().getVideoRecorder().getKeyFrameInterval() * 1000L;
            long frameDurationUs = 1000000L / config.getFps();
            long currentPtsUs = this.lastPtsUs;
            // With a 2 000 ms key-frame interval (2 000 000 µs), 10 fps (100 000 µs frames), a
            // last frame at 0 and a new one at 5 000 000, the old frame is repeated at 2 000 000
            // and 4 000 000. The loop stops once 6 000 000 exceeds 4 800 000, and the new frame is
            // then queued at 5 000 000.
            if ((ptsTimeUs - currentPtsUs) > keyFrameIntervalUs) {
                // Repeat the last frame to fill the gap up to the new frame
                while (true) {
                    currentPtsUs += keyFrameIntervalUs;
                    if (currentPtsUs > (ptsTimeUs - (frameDurationUs * 2))) {
                        break;
                    }
                    encodeInternal(frameBuffer, currentPtsUs);
                }
            }
        }

        // copyFrame runs even if the frame was dropped, and does nothing when buffer is
        // frameBuffer itself, as in the padding calls from adjustTimestamp.
        encodeInternal(buffer, ptsTimeUs);
        copyFrame(buffer);
    }

    public long finish(long currentSystemTimeMicroseconds) {
        return stop(currentSystemTimeMicroseconds);
    }

    /**
     * Flushes pending frames, stops and releases the codec and muxer, and returns flush's end
     * time. An error from codec.stop() is only logged and release still happens. Afterwards codec
     * is null and state Stopped, so configure and start must run again before encoding.
     */
    public long stop(long currentSystemTimeMicroseconds) {
        long currentMovieTimeUs = flush(currentSystemTimeMicroseconds);
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                DebugLogger.error(TAG, "Failed to stop the encoder.", e);
            }
            codec.release();
            codec = null;
        }
        releaseMuxer();
        state = EncoderState.Stopped;
        hasPendingFrame = false;
        return currentMovieTimeUs;
    }

    /**
     * Keeps, in input order, each size for which the codec list reports an encoder. A lookup
     * timeout sets stopChecks and ends the scan, so later sizes are left out even if supported.
     */
    public static List<IntSize> filterSupportedSizes(List<IntSize> source) {
        List<IntSize> result = new ArrayList<>();
        ValueHolder<Boolean> stopChecks = new ValueHolder<>();
        for (IntSize size : source) {
            if (isSizeSupported(size, stopChecks)) {
                result.add(size);
            }

            // isSizeSupported assigns false before this read, so the initially null value is never
            // unboxed.
            if (stopChecks.value) {
                break;
            }
        }

        return result;
    }

    public void encode(ByteBuffer buffer, long start, long end) {
        encodeRange(buffer, start, end);
    }

    /**
     * Writes the same buffer once per second of the range, starting at start, while start stays at
     * least one frame interval before end. Only the first write goes through encode, with
     * timestamp fixing, gap filling and copying; the rest go straight to encodeInternal. For
     * example, start 0, end 3 000 000 and an interval of 100 000 queue frames at 0, 1 000 000 and
     * 2 000 000.
     */
    public void encodeRange(ByteBuffer buffer, long start, long end) {
        if (codec == null) {
            return;
        }
        long frameIntervalUs = config.getFrameInterval(TimeUnit.MICROSECONDS);
        boolean first = true;
        while (start <= end - frameIntervalUs) {
            if (first) {
                encode(buffer, start);
                first = false;
            } else {
                encodeInternal(buffer, start);
            }
            start += 1000000;
        }
    }

    /**
     * ByteBuffer.put throws when given the buffer itself, hence the identity check. The source
     * must fit in frameBuffer's capacity, or put overflows.
     */
    private void copyFrame(ByteBuffer buffer) {
        if (buffer != frameBuffer) {
            buffer.rewind();
            frameBuffer.rewind();
            frameBuffer.put(buffer);
            hasPendingFrame = true;
        }
    }

    /**
     * Pads a segment end with the last frame and returns the timestamp used. If more than one
     * interval has passed since lastPtsUs, the frame is written one interval before the given time
     * and again at it. Otherwise it is written once, one interval after lastPtsUs. With a 100 000
     * µs interval and last 1 000 000, input 1 500 000 writes at 1 400 000 and 1 500 000 and
     * returns 1 500 000, while input 1 050 000 writes and returns 1 100 000.
     */
    private long adjustTimestamp(long currentSystemTimeMicroseconds) {
        long ptsTimeUs;
        long frameDurationUs = config.getFrameInterval(TimeUnit.MICROSECONDS);
        if ((currentSystemTimeMicroseconds - this.lastPtsUs) > frameDurationUs) {
            ptsTimeUs = currentSystemTimeMicroseconds - frameDurationUs;
            encode(frameBuffer, ptsTimeUs);
            ptsTimeUs = currentSystemTimeMicroseconds;
        } else {
            ptsTimeUs = this.lastPtsUs + frameDurationUs;
        }
        encode(frameBuffer, ptsTimeUs);
        return ptsTimeUs;
    }

    /**
     * Moves encoded samples from the codec into the muxer until end-of-stream. With stopNow, the
     * first empty poll ends the loop; without it, five empty polls of timeoutUs each end it.
     * Codec-config and empty buffers are skipped, and each dequeued output buffer is released back
     * to the codec. An IllegalStateException rebuilds the codec and stops draining.
     */
    private void drainOutput(long timeoutUs, boolean stopNow) {
        int notReadyCount = 0;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean endOfStream = false;
        while (!endOfStream) {
            try {
                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                boolean isEOS = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    if (!stopNow) {
                        notReadyCount++;
                        if (notReadyCount >= 5) {
                            DebugLogger.debug(TAG, "5 attempts to wait for the encoder to work its magic");
                            break;
                        }
                    } else {
                        endOfStream = true;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    MediaFormat outputFormat = codec.getOutputFormat();
                    if (muxerStarted) {
                        DebugLogger.warning(TAG, "Encoder output format has changed second time to " + outputFormat);
                    } else {
                        // MediaMuxer requires tracks to be added before start(), so the first
                        // format event adds the track and starts the muxer; later format events
                        // are only logged.
                        videoTrackIndex = muxer.addTrack(outputFormat);
                        muxer.start();
                        muxerStarted = true;
                    }
                } else if (outputBufferIndex < 0) {
                    // let's ignore it
                    DebugLogger.warning(TAG, "Got unexpected outputBufferIndex " + outputBufferIndex);
                } else {
                    boolean BUFFER_FLAG_CODEC_CONFIG = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;

                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
                    if (outputBuffer == null) {
                        DebugLogger.warning(TAG, "Encoder output buffer with index " + outputBufferIndex + " was null.");
                    } else {
                        // Codec-config buffers are not written as samples, since the H.264
                        // configuration already reaches the muxer in the output format given to
                        // addTrack.
                        if (!BUFFER_FLAG_CODEC_CONFIG && bufferInfo.size > 0) {
                            if (!muxerStarted) {
                                DebugLogger.warning(TAG, "Got data, before media muxer is configured");
                            } else {
                                // Position and limit restrict the write to the bytes that
                                // bufferInfo describes.
                                outputBuffer.position(bufferInfo.offset);
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                muxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);
                            }
                        }
                    }

                    codec.releaseOutputBuffer(outputBufferIndex, false);
                }
                // The end-of-stream flag from this dequeue ends the loop once the buffer has been
                // handled.
                endOfStream |= isEOS;
            } catch (IllegalStateException e) {
                DebugLogger.error(TAG, "Failed to readEncoderOutput() ", e);
                resetEncoder();
                break;
            }
        }
    }

    /**
     * Walks the list from its end and returns the first supported size met, so for an ascending
     * list it picks the largest supported size. Returns null if none is found or a lookup times
     * out first.
     */
    public static IntSize selectSupportedSize(List<IntSize> sourceSizes) {
        IntSize result = null;
        ValueHolder<Boolean> stopChecks = new ValueHolder<>();
        for (int i = sourceSizes.size() - 1; i >= 0; i--) {
            if (isSizeSupported(sourceSizes.get(i), stopChecks)) {
                result = sourceSizes.get(i);
                break;
            }

            if (stopChecks.value) {
                break;
            }
        }

        return result;
    }

    /**
     * Asks the codec list for an H.264 encoder at this size on the shared executor, waiting up to
     * 8 s. stopChecks is reset to false first. A timeout cancels the task, sets
     * NoVideoReason.EncoderFailure and sets stopChecks so callers end their scan.
     */
    private static boolean isSizeSupported(final IntSize size, final ValueHolder<Boolean> stopChecks) {
        stopChecks.value = false;
        boolean result = false;
        final String[] encoderName = {null};
        final Semaphore done = new Semaphore(0);
        Future<?> future = AgentCore.getInstance().getExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE,
                            size.getWidth(),
                            size.getHeight());

                    encoderName[0] = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
                } catch (Exception e) {
                    DebugLogger.error(getTag(), "Failed to find encoder for size " + size, e);
                }
                done.release();
            }
        }, 0, TimeUnit.MILLISECONDS);

        try {
            boolean hasResult = done.tryAcquire(8000, TimeUnit.MILLISECONDS);
            if (!hasResult) {
                future.cancel(true);
                DebugLogger.warning(TAG, "Deadlock in MediaCodecList constructor");
                AgentCore.getInstance().setNoVideoReason(NoVideoReason.EncoderFailure);
                DebugLogger.report(TAG, "isSupported(): NoVideoReason.EncoderFailure", true);
                stopChecks.value = true;
            }
        } catch (InterruptedException ignored) {

        }
        // After a timeout or a lookup exception the name can still be null, so the size then
        // counts as unsupported.
        result = encoderName[0] != null;

        return result;
    }
}
