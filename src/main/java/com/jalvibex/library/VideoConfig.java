/*
 * Holds video encoding settings built by VideoConfigBuilder, plus a frame size and two paddings
 * that setSizeAndPadding fills in later. Those three fields are volatile, so values set on one
 * thread are seen by others. toVideoAttrs reports that later size and padding, not the configured
 * width and height, together with format, codec name and fps.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.serverapi.data.VideoAttrs;

import java.util.concurrent.TimeUnit;

public class VideoConfig {
    /**
     * Actual frame size, 0x0 until setSizeAndPadding is called; getSize and getFrameSize both
     * return it.
     */
    private volatile IntSize size;
    private final String format;
    /**
     * Configured width, kept apart from size; toVideoAttrs does not report it.
     */
    private final int width;
    private final int height;
    private final int bitRate;
    /**
     * Frames per second; getFps returns it and getFrameInterval divides by it.
     */
    private final int frameRate;
    private final int keyFrameInterval;
    private final VideoCodec codec;
    private final VideoSource source;
    private final InternalVideoMode inputMode;
    private final InternalVideoMode outputMode;
    private final FrameRate frameRateSpec;
    private final float scale;
    /**
     * Zero until setSizeAndPadding; reported as vpadding in toVideoAttrs.
     */
    private volatile int vPadding;
    private volatile int hPadding;

    public VideoConfig(int width, int height, String format, int bitRate, int frameRate,
                       int keyFrameInterval, VideoCodec codec, VideoSource source, InternalVideoMode inMode, InternalVideoMode outMode,
                       FrameRate frameRateSpec, float scale) {
        // Starts at 0x0 so getSize has a value before setSizeAndPadding runs.
        size = new IntSize(0, 0);
        this.width = width;
        this.height = height;
        this.format = format;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.keyFrameInterval = keyFrameInterval;
        this.codec = codec;
        this.source = source;
        this.inputMode = inMode;
        this.outputMode = outMode;
        this.frameRateSpec = frameRateSpec;
        this.scale = scale;
    }

    public InternalVideoMode getOutputMode() {
        return outputMode;
    }

    public String getFormat() {
        return format;
    }

    public int getFps() {
        return frameRate;
    }

    public FrameRate getFrameRate() {
        return frameRateSpec;
    }

    public IntSize getSize() {
        return size;
    }

    public IntSize getFrameSize() {
        return getSize();
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Codec is sent as its display name, and width and height come from the current size. Bit
     * rate, key frame interval, scale and the modes are not part of the result.
     */
    public VideoAttrs toVideoAttrs() {
        VideoAttrs videoAttrs = new VideoAttrs();

        videoAttrs.format = format;
        videoAttrs.codec = codec.toString();

        videoAttrs.frame_rate = frameRate;
        videoAttrs.width = size.getWidth();
        videoAttrs.height = size.getHeight();
        videoAttrs.vpadding = vPadding;
        videoAttrs.hpadding = hPadding;

        return videoAttrs;
    }

    public InternalVideoMode getInputMode() {
        return inputMode;
    }

    public VideoSource getSource() {
        return source;
    }

    /**
     * Replaces the size that getSize returns and the paddings that toVideoAttrs reports.
     */
    public void setSizeAndPadding(IntSize size, int vPadding, int hPadding) {
        this.size = size;
        this.vPadding = vPadding;
        this.hPadding = hPadding;
    }

    /**
     * Frame period rounded up to a whole microsecond, then converted to the requested unit, which
     * truncates. Example: 30 fps gives 1000000/30 = 33333.33, rounded up to 33334 µs, which is 33
     * in milliseconds. With 0 fps the float division gives infinity, which Math.round turns into
     * Long.MAX_VALUE.
     */
    public long getFrameInterval(TimeUnit timeUnit) {
        return timeUnit.convert(
                Math.round(Math.ceil(1000000 / (float) getFps())),
                TimeUnit.MICROSECONDS);
    }

    /**
     * toString gives the display name used as the codec string in VideoAttrs; Mpeg4 maps to
     * lowercase mpeg4.
     */
    public enum VideoCodec {
        H264("H264"), Mpeg4("mpeg4");

        private final String displayName;

        VideoCodec(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Mutable builder with public fields; any field left unset keeps Java's default of 0, 0f or
     * null. quality is recorded, but build does not pass it to VideoConfig.
     */
    public static class VideoConfigBuilder {
        public int width;
        public int height;
        public String format;
        public int bitRate;
        public int frameRate;
        public int keyFrameInterval;
        public VideoCodec codec;
        public VideoSource source;
        public InternalVideoMode inputMode;
        public InternalVideoMode outputMode;
        public VideoQuality quality;
        public FrameRate frameRateSpec;
        public float scale;

        public VideoConfigBuilder() {

        }

        public VideoConfigBuilder setOutputMode(InternalVideoMode outputMode) {
            this.outputMode = outputMode;
            return this;
        }

        public VideoConfigBuilder setBitRate(int bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public VideoConfigBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public VideoConfigBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public VideoConfigBuilder setKeyFrameInterval(int keyFrameInterval) {
            this.keyFrameInterval = keyFrameInterval;
            return this;
        }

        public VideoConfigBuilder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public VideoConfigBuilder setInputMode(InternalVideoMode inputMode) {
            this.inputMode = inputMode;
            return this;
        }

        public VideoConfigBuilder setFormat(String format) {
            this.format = format;
            return this;
        }

        /**
         * Sets the integer fps used by getFps and getFrameInterval; the FrameRate object is set
         * separately by setFrameRateSpec.
         */
        public VideoConfigBuilder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public VideoConfigBuilder setCodec(VideoCodec codec) {
            this.codec = codec;
            return this;
        }

        public VideoConfigBuilder setSource(VideoSource source) {
            this.source = source;
            return this;
        }

        public VideoConfigBuilder setQuality(VideoQuality videoQuality) {
            this.quality = videoQuality;
            return this;
        }

        public VideoConfigBuilder setFrameRateSpec(FrameRate frameRate) {
            this.frameRateSpec = frameRate;
            return this;
        }

        /**
         * Each call makes a new VideoConfig from the current field values, so one builder can
         * produce several configs.
         */
        public VideoConfig build() {
            return new VideoConfig(width, height, format, bitRate, frameRate,
                    keyFrameInterval, codec, source, inputMode, outputMode, frameRateSpec, scale);
        }
    }
}
