package com.jalvibex.library.network.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class BodyEncodingUtils {
    public static InputStream wrapWithDecodeStream(InputStream source, BodyEncoding encoding) throws IOException {
        if (encoding == BodyEncoding.Gzip) {
            return new GZIPInputStream(source);
        }

        if (encoding == BodyEncoding.Deflate) {
            return new InflaterInputStream(source);
        }

        return source;
    }

    public static InputStream getDecodeStream(BodyEncoding encoding, byte[] data) throws IOException {
        return wrapWithDecodeStream(new ByteArrayInputStream(data), encoding);
    }
}
