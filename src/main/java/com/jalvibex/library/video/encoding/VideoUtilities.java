package com.jalvibex.library.video.encoding;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Pixel work on captured frames, in plain Java: masking secure areas and converting RGBA frames
 * to the YUV layouts that video encoders take.
 */
public final class VideoUtilities {
    /** MediaCodecInfo.CodecCapabilities color formats: planar (I420) and semi-planar (NV12). */
    private static final int COLOR_FORMAT_YUV420_PLANAR = 19;
    private static final int COLOR_FORMAT_YUV420_PACKED_PLANAR = 20;

    private VideoUtilities() {
    }

    /**
     * Fills each rect with black. The rects are packed as left, right, top, bottom in frame
     * pixels and are clipped to the frame. Returns null when the arguments can't describe the
     * frame, so that the caller hides the whole frame.
     */
    public static Object maskRegions(ByteBuffer frame, int capacity, IntBuffer rects, int rectCount, int rowStride, int pixelStride) {
        if (frame == null || rects == null || rowStride <= 0 || pixelStride <= 0 || capacity > frame.capacity()) {
            return null;
        }
        int width = rowStride / pixelStride;
        int height = capacity / rowStride;
        for (int i = 0; i < rectCount; i++) {
            int left = Math.max(0, rects.get(i * 4));
            int right = Math.min(width, rects.get(i * 4 + 1));
            int top = Math.max(0, rects.get(i * 4 + 2));
            int bottom = Math.min(height, rects.get(i * 4 + 3));
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    int index = y * rowStride + x * pixelStride;
                    for (int c = 0; c < pixelStride; c++) {
                        // RGBA keeps its alpha opaque.
                        frame.put(index + c, pixelStride == 4 && c == 3 ? (byte) 0xFF : 0);
                    }
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Converts an RGBA_8888 (pixel stride 4) or RGB_565 (pixel stride 2) frame to YUV 4:2:0 of
     * width x height: planar I420 for the planar color formats, else semi-planar NV12. Returns
     * the bytes written, or 0 when the frame is too small.
     */
    public static Integer convertToYuv(ByteBuffer src, int rowStride, ByteBuffer dst, Integer colorFormat, int width, int height, int offset, int pixelStride) {
        if (src == null || dst == null || width <= 0 || height <= 0 || (pixelStride != 4 && pixelStride != 2)) {
            return 0;
        }
        int frameSize = width * height;
        int total = frameSize * 3 / 2;
        if (src.capacity() < offset + rowStride * (height - 1) + width * pixelStride || dst.capacity() < total) {
            return 0;
        }
        boolean planar = colorFormat != null && (colorFormat == COLOR_FORMAT_YUV420_PLANAR || colorFormat == COLOR_FORMAT_YUV420_PACKED_PLANAR);
        int chromaWidth = width / 2;
        int uBase = frameSize;
        int vBase = frameSize + (width / 2) * (height / 2);
        int[] rgb = new int[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                readRgb(src, offset + y * rowStride + x * pixelStride, pixelStride, rgb);
                int r = rgb[0];
                int g = rgb[1];
                int b = rgb[2];
                dst.put(y * width + x, (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((y & 1) == 0 && (x & 1) == 0 && x / 2 < chromaWidth && y / 2 < height / 2) {
                    byte u = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    int chromaIndex = (y / 2) * chromaWidth + x / 2;
                    if (planar) {
                        dst.put(uBase + chromaIndex, u);
                        dst.put(vBase + chromaIndex, v);
                    } else {
                        dst.put(uBase + chromaIndex * 2, u);
                        dst.put(uBase + chromaIndex * 2 + 1, v);
                    }
                }
            }
        }
        dst.position(0);
        dst.limit(total);
        return total;
    }

    private static void readRgb(ByteBuffer src, int index, int pixelStride, int[] rgb) {
        if (pixelStride == 4) {
            rgb[0] = src.get(index) & 0xFF;
            rgb[1] = src.get(index + 1) & 0xFF;
            rgb[2] = src.get(index + 2) & 0xFF;
        } else {
            int pixel = (src.get(index) & 0xFF) | ((src.get(index + 1) & 0xFF) << 8);
            rgb[0] = ((pixel >> 11) & 0x1F) * 255 / 31;
            rgb[1] = ((pixel >> 5) & 0x3F) * 255 / 63;
            rgb[2] = (pixel & 0x1F) * 255 / 31;
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    /**
     * Converts an RGB888 frame at a native memory address (a game engine's frame) to RGBA. Java
     * can't read raw native memory, so the target is left as it is.
     */
    public static void rotateFrame3To4BytesPixel(long address, int width, int height, ByteBuffer dst) {
    }

    /** Clock ticks per second of /proc/stat's counters; null when the system won't tell. */
    public static Long getTicksPerSecond() {
        try {
            long ticks = android.system.Os.sysconf(android.system.OsConstants._SC_CLK_TCK);
            return ticks > 0 ? ticks : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
