/*
 * Turns the lifecycle of an HttpURLConnection into network events that are posted through
 * EventDispatcher. logRequestBefore posts a Before event with the request headers. It stores a
 * copy of that event in beforeEventMap and caches the headers in bodyCache. logResponse then posts
 * a Complete or Errors event, and supplementBeforeEvent posts the stored Before event again with
 * the request body decoded from the captured buffer. logInputStreamClosed posts the stored
 * Complete event again with the response body. All calls share one eventId, so the supplements
 * find their entries only if the calls come in that order; the three maps are locked on themselves
 * and pruned of entries older than six hours on every insert.
 */
package com.jalvibex.library;

import android.net.Uri;
import android.os.Build;

import com.jalvibex.library.network.data.BodyEncoding;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.MediaType;

class HttpUrlConnectionLogger {
    /**
     * Tag passed to every DebugLogger call in this class.
     */
    private static final String logTag = "l1";
    /**
     * Request headers from logRequestBefore, keyed by event id. buildRequestBody reads the content
     * type and charset of the request body from them and removes the entry in its finally block,
     * on every path.
     */
    private final HashMap<String, ObjectWithTimestamp<Map<String, Object>>> bodyCache = new HashMap<String, ObjectWithTimestamp<Map<String, Object>>>();

    /**
     * Copies of posted Before events waiting for their request-body supplement;
     * supplementBeforeEvent takes them out.
     */
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>> beforeEventMap = new HashMap<String, ObjectWithTimestamp<NetworkEvent>>();
    /**
     * Copies of posted Complete events waiting for the response body; logInputStreamClosed takes
     * them out. Errors events are never stored here.
     */
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>> completeEventMap = new HashMap<String, ObjectWithTimestamp<NetworkEvent>>();

    public HttpUrlConnectionLogger() {
    }

    /**
     * Returns 0 instead of throwing when the response cannot be read; logResponse passes that 0 to
     * NetworkFilter.isNonErrorCode and reports it as the status.
     */
    private static int getStatusCode(HttpURLConnection connection) {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Null when the message cannot be read; it becomes the error text of Errors events.
     */
    private static String getStatusMessage(HttpURLConnection connection) {
        try {
            return connection.getResponseMessage();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Percent-decodes the full URL, or returns null when the connection has no URL; the result is
     * both the filter input and the event url.
     */
    private static String getDecodedUrl(HttpURLConnection connection) {
        return connection.getURL() == null ? null : Uri.decode(connection.getURL().toString());
    }

    /**
     * Sniffs a type from the first bytes of the connection's input stream. It is used only when
     * the request headers have no Content-Type, and gives null on failure or when no type is
     * recognized.
     */
    private static String guessContentType(HttpURLConnection connection) {
        String contentType = null;
        try {
            contentType = URLConnection.guessContentTypeFromStream(connection.getInputStream());
        } catch (IOException e) {
            DebugLogger.error(logTag, "Failed to get connection input stream", e);
        }

        return contentType;
    }

    /**
     * Reads the error stream. A stream that NetworkEventRecorder reports as a real buffered source
     * is read by reflection using the Charset header or the platform default; any other stream
     * goes through readBody. Returns null if the reflective read throws, and buildErrorCustom then
     * falls back to readResponseBody.
     */
    private BodyInfo readErrorBody(HttpURLConnection connection) {
        InputStream rawStream = connection.getErrorStream();
        if (NetworkEventRecorder.isRealBufferedSource(rawStream)) {
            // Only a header named exactly Charset is consulted here, not the charset parameter of
            // Content-Type.
            String sourceCharset = connection.getHeaderField("Charset");
            if (!StringUtils.isNullOrEmpty(sourceCharset)
                    && !Charset.isSupported(sourceCharset)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
            }

            // An empty Charset header passes the check above and falls back to the default
            // charset.
            Charset charset = StringUtils.isNullOrEmpty(sourceCharset) ? Charset.defaultCharset() : Charset.forName(sourceCharset);
            try {
                // A null encoding asks for no decompression; any exception is turned into a null
                // result.
                return NetworkEventRecorder.readBodyViaReflection(rawStream, charset, null);
            } catch (Exception e) {
                return null;
            }
        }

        // Non-buffered error streams are read through readBody with no decoder applied.
        return readBody(rawStream, BodyEncoding.None);
    }

    /**
     * Posts the response event for eventId, then always supplements the Before event with the
     * request body, whichever branch ran.
     */
    public void logResponse(HttpURLConnection connection, BufferInfo requestBufferInfo, Exception exception, String eventId) {
        NetworkEvent networkEvent;
        String decodedUrl = getDecodedUrl(connection);
        // When the decoded URL fails NetworkFilter.isNotDataUri, no event is posted at all,
        // including the Before supplement.
        if (!NetworkFilter.isNotDataUri(decodedUrl)) {
            return;
        }

        int statusCode = getStatusCode(connection);
        // Any exception yields an Errors event, even when the status code passes the filter.
        if (NetworkFilter.isNonErrorCode(statusCode) && exception == null) {
            networkEvent = new NetworkEvent(eventId, NetworkEventType.Complete.toString());
            networkEvent.url = decodedUrl;
            // Content-Length is -1 when unknown; it is only a first size and is replaced below
            // whenever a body text was captured.
            networkEvent.setSize(connection.getContentLength());
            networkEvent.status = statusCode;
            networkEvent.method = connection.getRequestMethod();
            networkEvent.custom = buildCompleteCustom(connection);

            // custom.body holds the text set by setBodyInfo; its character count is used as the
            // size.
            if (networkEvent.custom.body != null) {
                networkEvent.setSize(networkEvent.custom.body.length());
            }

            // The stored event is a separate NetworkEvent built from the posted one;
            // logInputStreamClosed later adds the response body to it and posts it as a
            // supplement.
            NetworkEvent mapEvent = new NetworkEvent(networkEvent);
            putEvent(completeEventMap, mapEvent, eventId);

            EventDispatcher.getInstance().postNetworkEvent(networkEvent);
        } else {
            networkEvent = new NetworkEvent(eventId, NetworkEventType.Errors.toString());
            networkEvent.url = decodedUrl;
            networkEvent.status = statusCode;
            networkEvent.method = connection.getRequestMethod();
            networkEvent.custom = buildErrorCustom(connection, exception);

            // Errors use the length of the captured body text as size, or 0 without one;
            // Content-Length is ignored.
            networkEvent.setSize(networkEvent.custom.body == null ? 0 : networkEvent.custom.body.length());
            // The HTTP status message goes into error; any exception text was already put into
            // custom by buildErrorCustom.
            networkEvent.error = getStatusMessage(connection);

            EventDispatcher.getInstance().postNetworkEvent(networkEvent);
        }

        supplementBeforeEvent(connection, requestBufferInfo, eventId);
    }

    /**
     * Called with the bytes captured from the closed response stream. It decodes them and posts
     * the stored Complete event again with isSupplement set. If no Complete event is stored for
     * eventId, for example after an Errors event or a second call, the body is still read but only
     * a warning is logged.
     */
    public void logInputStreamClosed(HttpURLConnection connection, BufferInfo responseBufferInfo, String eventId) {
        if (!NetworkFilter.isNotDataUri(getDecodedUrl(connection))) {
            return;
        }

        BodyInfo body = readResponseBody(connection, responseBufferInfo);

        // Taking the event out means each Complete event is supplemented at most once.
        ObjectWithTimestamp<NetworkEvent> completeEvent = removeEvent(completeEventMap, eventId);
        if (completeEvent != null) {
            NetworkEvent event = completeEvent.Object;
            event.isSupplement = true;

            if (event.custom == null) event.custom = new NetworkEventGeneralCustom();

            event.custom.setBodyInfo(body);

            EventDispatcher.getInstance().postNetworkEvent(event);
        } else {
            DebugLogger.warning(logTag, "mEventIdToCompleteEventMap does not contain eventId in " +
                    "postInputStreamClosedEvent() method");
        }
    }

    /**
     * Reads up to maxDataSize/2 - 1 characters from a markable stream, through a gzip or deflate
     * decoder when asked. It then resets the stream so its owner still reads it from the marked
     * start. Returns null for a null stream or one without mark support.
     */
    private BodyInfo readBody(InputStream stream, BodyEncoding encoding) {
        if (stream == null || !stream.markSupported()) {
            return null;
        }

        // One setting serves twice: the full value is the mark limit and half of it bounds the
        // characters read.
        int maxBodySize = AgentCore.getInstance().getMaxDataSize();

        // reset succeeds only if no more than maxBodySize bytes were consumed after this mark; a
        // failed reset is only logged.
        stream.mark(maxBodySize);
        StringBuilder body = new StringBuilder();
        try {
            // The reader decodes with the platform default charset.
            InputStreamReader reader = new InputStreamReader(wrapDecodingStream(stream, encoding));

            // Example: a max data size of 10000 gives a limit of 4999 characters, read in chunks
            // of at most 8192.
            int size = maxBodySize / 2 - 1;
            char[] buffer = new char[8192];
            int offset = 0;
            int read = 0;
            do {
                // Each read asks for no more than the room left under size, so body never exceeds
                // size characters.
                read = reader.read(buffer, 0, Math.min(buffer.length, size - offset));
                if (read <= 0) {
                    break;
                }

                body.append(buffer, 0, read);
                offset += read;
            } while (offset < size);
        } catch (IOException e) {
            DebugLogger.error(logTag, "Failed to read error stream for connection", e);

            // On a read error the text read so far is kept and a marker line is appended, so the
            // event shows the body is partial.
            if (body.length() > 0) {
                body.append(StringUtils.getLineSeparator());
            }

            body.append("Jalvibex: Failed to read last part of the error stream.");
        }
        try {
            // The reset runs even after a read error.
            stream.reset();
        } catch (IOException e) {
            DebugLogger.error(logTag, "Failed to reset connection error stream", e);
        }

        return BodyInfo.fromBody(body.toString());
    }

    /**
     * Posts the Before event with URL, method and request headers, using custom.body for the size
     * (0 when null). The headers go into bodyCache and a copy of the event into beforeEventMap, so
     * that logResponse can attach the request body later.
     */
    public void logRequestBefore(HttpURLConnection connection, String eventId) {
        String decodedUrl = getDecodedUrl(connection);
        if (!NetworkFilter.isNotDataUri(decodedUrl)) {
            return;
        }

        NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Before.toString());
        event.url = decodedUrl;
        event.method = connection.getRequestMethod();
        event.custom = buildRequestCustom(connection);
        String body = event.custom.body;
        event.setSize(body == null ? 0 : body.length());

        // Must run before logResponse for the same id, because buildRequestBody returns
        // CantReadData without these headers.
        putRequestHeaders(eventId, event.custom);
        NetworkEvent mapEvent = new NetworkEvent(event);
        putEvent(beforeEventMap, mapEvent, eventId);

        EventDispatcher.getInstance().postNetworkEvent(event);
    }

    /**
     * Response headers plus the body read straight from the connection, with no captured buffer;
     * used for Complete events.
     */
    private NetworkEventGeneralCustom buildCompleteCustom(HttpURLConnection connection) {
        Map<String, Object> collectedHeaders = collectHeaders(connection, NetworkEventType.Complete);
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(collectedHeaders);
        BodyInfo body = readResponseBody(connection, null);
        custom.setBodyInfo(body);

        return custom;
    }

    /**
     * Wraps the source in a gzip or inflate decoder for those encodings and returns it unchanged
     * otherwise. The GZIPInputStream constructor reads the gzip header at once, so this can throw
     * IOException.
     */
    private static InputStream wrapDecodingStream(InputStream source, BodyEncoding encoding) throws IOException {
        if (encoding == BodyEncoding.Gzip) {
            return new GZIPInputStream(source);
        }

        if (encoding == BodyEncoding.Deflate) {
            return new InflaterInputStream(source);
        }

        return source;
    }

    /**
     * Builds the request body first, which always clears the bodyCache entry. Then it takes the
     * stored Before event out and posts it again with isSupplement set and the body attached.
     */
    private void supplementBeforeEvent(HttpURLConnection connection, BufferInfo requestBufferInfo, String eventId) {
        BodyInfo body = buildRequestBody(eventId, connection, requestBufferInfo);

        ObjectWithTimestamp<NetworkEvent> beforeEvent = removeEvent(beforeEventMap, eventId);
        if (beforeEvent != null) {
            NetworkEvent event = beforeEvent.Object;
            event.isSupplement = true;

            if (event.custom == null) {
                event.custom = new NetworkEventGeneralCustom();
            }

            event.custom.setBodyInfo(body);
            EventDispatcher.getInstance().postNetworkEvent(event);
        } else {
            DebugLogger.warning(logTag, "mEventIdToBeforeEventMap does not contain eventId in " +
                    "postBeforeEventSupplement() method");
        }
    }

    /**
     * Looks up and removes under the map's lock, so two callers never both get the same entry;
     * returns null when absent.
     */
    private ObjectWithTimestamp<NetworkEvent> removeEvent(
            HashMap<String, ObjectWithTimestamp<NetworkEvent>> mapWhereToRemove, String eventId) {
        ObjectWithTimestamp<NetworkEvent> value = null;
        synchronized (mapWhereToRemove) {
            value = mapWhereToRemove.get(eventId);
            mapWhereToRemove.remove(eventId);
        }

        return value;
    }

    /**
     * Stores the event with the current time, then prunes old entries in the same locked block, so
     * events that never get a supplement do not pile up.
     */
    private void putEvent(
            HashMap<String, ObjectWithTimestamp<NetworkEvent>> mapWhereToPut, NetworkEvent event,
            String eventId) {
        synchronized (mapWhereToPut) {
            mapWhereToPut.put(eventId,
                    new ObjectWithTimestamp<NetworkEvent>(System.currentTimeMillis(), event));
            // 6 * 60 * 60 * 1000 = 21600000 ms.
            ObjectWithTimestamp.removeOldValuesFromMap(mapWhereToPut,
                    6 * 60 * 60 * 1000); // Remove objects older then 6 hours.
        }
    }

    /**
     * Caches only the headers map, with the same six-hour pruning as putEvent.
     */
    private void putRequestHeaders(String eventId, NetworkEventGeneralCustom custom) {
        synchronized (bodyCache) {
            ObjectWithTimestamp<Map<String, Object>> objectWithTimestamp =
                    new ObjectWithTimestamp<Map<String, Object>>(System.currentTimeMillis(), custom.headers);
            bodyCache.put(eventId, objectWithTimestamp);
            ObjectWithTimestamp.removeOldValuesFromMap(bodyCache,
                    6 * 60 * 60 * 1000); // Remove objects older then 6 hours.
        }
    }

    /**
     * Builds custom data for Errors events. With an exception, its text becomes the error and the
     * body comes from readResponseBody. Without one, a readable error-stream body is attached,
     * with the status message as error, and returned at once. Otherwise readResponseBody is tried,
     * and its result is kept unless the reason is NoContentType.
     */
    private NetworkEventGeneralCustom buildErrorCustom(HttpURLConnection connection, Exception exception) {
        // Complete selects the response header fields and renames their null key in
        // collectHeaders.
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(collectHeaders(connection,
                NetworkEventType.Complete));
        BodyInfo body = null;
        if (exception != null) {
            custom.setError(IoUtils.fromExceptionToString(exception));
        } else {
            body = readErrorBody(connection);
            if (body != null && body.Body != null) {
                custom.setBodyInfo(body);
                // Stays empty if reading the message throws; a null message is passed through as
                // null.
                String statusLine = "";
                try {
                    statusLine = connection.getResponseMessage();
                } catch (Exception e) {
                    // Ignore.
                }
                custom.setError(statusLine);

                return custom;
            }
        }

        body = readResponseBody(connection, null);
        // A missing content type is left out instead of being reported as a no-body reason.
        if (body != null && body.Reason != NoBodyReason.NoContentType) {
            custom.setBodyInfo(body);
        }

        return custom;
    }

    /**
     * Decodes the captured request bytes after checks in this order: output enabled and a buffer
     * present, size limit, non-empty buffer, cached headers, a text content type unless all types
     * are allowed, and a supported charset. The finally block removes the bodyCache entry on every
     * path, including the early returns.
     */
    private BodyInfo buildRequestBody(String eventId, HttpURLConnection connection, BufferInfo requestBufferInfo) {
        try {
            // getDoOutput false means the request was not set up to send a body.
            if (!connection.getDoOutput() || requestBufferInfo == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            if (requestBufferInfo.IsExceeded) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            byte[] buffer = requestBufferInfo.Buffer;
            if (buffer == null || buffer.length == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            Map<String, Object> headers;
            synchronized (bodyCache) {
                // Without cached headers the content type and charset are unknown, so the body is
                // reported as unreadable.
                if (!bodyCache.containsKey(eventId)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
                }

                headers = bodyCache.get(eventId).Object;
            }

            if (!AgentCore.getInstance().getSettings().isAllContentTypesAllowed()) {
                // HashMap keys are case-sensitive, so only the exact key Content-Type is found
                // here.
                String contentType = (String)headers.get("Content-Type");
                if (contentType == null) {
                    contentType = guessContentType(connection);
                }

                if (contentType == null) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
                }

                // A type that cannot be parsed and a non-text type are both reported as
                // unsupported.
                MediaType mediaType = NetworkFilter.parseMediaType(contentType);
                if (mediaType == null
                        || !NetworkFilter.isTextContent(new ContentType(mediaType.type(), mediaType.subtype()))) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
                }
            }

            // The charset comes only from a request header named Charset; null or empty is passed
            // as it is to StringUtils.convertToString.
            String sourceCharset = (String) headers.get("Charset");
            if (!StringUtils.isNullOrEmpty(sourceCharset)
                    && !Charset.isSupported(sourceCharset)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
            }

            String bodyStr = StringUtils.convertToString(requestBufferInfo.Buffer, sourceCharset);
            return BodyInfo.fromBody(bodyStr);
        } finally {
            synchronized (bodyCache) {
                bodyCache.remove(eventId);
            }
        }
    }

    /**
     * Request headers only; the request body is attached later by supplementBeforeEvent.
     */
    private static NetworkEventGeneralCustom buildRequestCustom(HttpURLConnection connection) {
        return new NetworkEventGeneralCustom(collectHeaders(connection, NetworkEventType.Before));
    }

    /**
     * Decodes the captured buffer with the given charset. An exceeded buffer gives SizeTooLarge
     * and a null or empty one gives None.
     */
    private BodyInfo bodyFromBuffer(BufferInfo bufferInfo, Charset charset) {
        if (bufferInfo.IsExceeded) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        byte[] buffer = bufferInfo.Buffer;
        if (buffer == null || buffer.length == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        // Only the filled part is decoded: a 4096-byte buffer with FilledBufferLength 120 yields
        // text from 120 bytes.
        String bodyStr = new String(buffer, 0, bufferInfo.FilledBufferLength, charset);

        return BodyInfo.fromBody(bodyStr);
    }

    /**
     * Returns the response body or a no-body reason. The checks come in order: input enabled and a
     * non-zero Content-Length, a text content type unless all types are allowed, then
     * Content-Length within the max data size. Any exception, or content that cannot be read, ends
     * in CantReadData.
     */
    private BodyInfo readResponseBody(HttpURLConnection connection, BufferInfo responseBufferInfo) {
        // An unknown length of -1 passes this check; only an explicit 0 means no body.
        if (!connection.getDoInput() || connection.getContentLength() == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        MediaType mediaType = null;

        if (!AgentCore.getInstance().getSettings().isAllContentTypesAllowed()) {
            String contentType = connection.getContentType();
            if (StringUtils.isNullOrEmpty(contentType)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
            }

            mediaType = NetworkFilter.parseMediaType(contentType);
            if (!NetworkFilter.isTextContent(mediaType == null ? null : new ContentType(mediaType.type(), mediaType.subtype()))) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }
        }

        // An unknown length of -1 never exceeds the limit, so such bodies are still read and then
        // capped by readBody.
        if (connection.getContentLength() > AgentCore.getInstance().getMaxDataSize()) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        try {
            // mediaType stays null when all content types are allowed, so the charset then comes
            // from the Charset header or the platform default.
            Charset charset = mediaType == null ? null : mediaType.charset();
            if (charset == null) {
                String sourceCharset = connection.getHeaderField("Charset");
                if (!StringUtils.isNullOrEmpty(sourceCharset)
                        && !Charset.isSupported(sourceCharset)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }

                charset = StringUtils.isNullOrEmpty(sourceCharset) ? Charset.defaultCharset() : Charset.forName(sourceCharset);
            }

            // A buffer captured from the closed stream takes priority; logResponse passes null and
            // reads the live connection.
            if (responseBufferInfo != null) {
                return bodyFromBuffer(responseBufferInfo, charset);
            }

            Object content = connection.getContent();
            // The Content-Encoding header picks the decoder that readBody applies.
            BodyEncoding encoding = BodyEncoding.parse(connection.getContentEncoding());

            BodyInfo body = null;

            // The reflective read is used only below API level 29; from 29 on, such content is
            // read only if it is an InputStream.
            if (NetworkEventRecorder.isRealBufferedSource(content) && Build.VERSION.SDK_INT < 29) {
                body = NetworkEventRecorder.readBodyViaReflection(content, charset, encoding);
            } else if (content instanceof InputStream) {
                body = readBody((InputStream) content, encoding);
            }

            // A null body, from a stream without mark support or content of any other type, falls
            // through to CantReadData.
            if (body != null) {
                return body;
            }
        } catch (Exception e) {
            DebugLogger.error(logTag, "Failed to get json representation of HttpURLConnection content.", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Copies request properties for Before events, and response header fields for any other type,
     * into a new map. Single-value lists are unwrapped: {Accept: [text/html]} becomes Accept ->
     * text/html, while {Set-Cookie: [a, b]} stays a list.
     */
    private static Map<String, Object> collectHeaders(HttpURLConnection connection, NetworkEventType eventType) {
        Map<String, Object> headers = new HashMap<String, Object>();

        Map<String, List<String>> source = null;
        if (eventType == NetworkEventType.Before) {
            source = connection.getRequestProperties();
        } else {
            source = connection.getHeaderFields();
        }

        if (source != null) {
            for (Map.Entry<String, List<String>> entry : source.entrySet()) {
                // HttpURLConnection lists the status line under a null key in getHeaderFields; for
                // Complete that key is renamed, and for other types a null key stays null.
                String key = entry.getKey() == null && eventType == NetworkEventType.Complete ?
                        "Http-Status-Line(null)" : entry.getKey();
                List<String> value = entry.getValue();
                Object effectiveValue = value;
                // Empty lists stay lists, and a null value is stored as null.
                if (effectiveValue != null && value.size() == 1) {
                    effectiveValue = value.get(0);
                }

                headers.put(key, effectiveValue);
            }
        }

        return headers;
    }
}
