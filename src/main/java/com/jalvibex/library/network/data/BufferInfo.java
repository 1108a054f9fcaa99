package com.jalvibex.library.network.data;

/**
 * Bytes copied from a request or response stream, up to the body size limit.
 */
public class BufferInfo {
    public final byte[] Buffer;
    public final int FilledBufferLength;
    public final boolean IsExceeded;

    public BufferInfo(byte[] buffer, int filledBufferLength, boolean isExceeded) {
        Buffer = buffer;
        FilledBufferLength = filledBufferLength;
        IsExceeded = isExceeded;
    }
}
