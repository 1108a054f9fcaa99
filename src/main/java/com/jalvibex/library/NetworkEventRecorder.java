/*
 * Turns calls made through OkHttp interceptors, both okhttp3 and the older com.squareup.okhttp
 * API, into NetworkEvent objects posted to EventDispatcher. recordRequest builds a Before event
 * from the chain's request: its decoded URL, declared size, headers and a captured body.
 * recordResponse builds a Complete or Errors event from the response, posting a Redirect event
 * first when there is a prior response, or builds an error-only event from the chain when the
 * response is null. Body capture passes content type, Content-Encoding and size checks before
 * reading a bounded copy, so the stream the app reads is left intact. Most okhttp3 helpers have a
 * com.squareup overload that follows mostly the same steps, and the reflection path shares one
 * static, synchronized cache of accessors keyed by package name.
 */
package com.jalvibex.library;

import android.net.Uri;
import android.os.Build;

import com.jalvibex.library.network.data.BodyEncoding;
import com.jalvibex.library.network.data.BodyEncodingUtils;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.IOUtils;

/**
 * Instances carry no fields; apart from the static reflector cache, every helper works only on its
 * arguments and on settings read from AgentCore.
 */
class NetworkEventRecorder {
    private final static String logTag = "x2";

    /**
     * Maps a package name to its ReflectiveBufferAccessor so each package's reflection lookup is
     * built once. Entries are only added, and only inside getReflector while holding this map's
     * lock.
     */
    private static final HashMap<String, ReflectiveBufferAccessor> reflectorCache = new HashMap<String, ReflectiveBufferAccessor>();

    public NetworkEventRecorder() {
    }

    /**
     * The id becomes the event id here; recordResponse and recordRedirect put their own id
     * argument into their events in the same way.
     */
    public void recordRequest(Interceptor.Chain chain, final String id) {
        String url = decodedUrl(chain.request());

        // If NetworkFilter.isNotDataUri rejects the URL, nothing is posted and the request body is
        // never read.
        if (!NetworkFilter.isNotDataUri(url)) {
            return;
        }

        NetworkEvent networkEvent = new NetworkEvent(id, NetworkEventType.Before.toString());
        networkEvent.url = url;
        // A missing body counts as 0. Otherwise the declared length is used, which OkHttp reports
        // as -1 when unknown, and getRequestSize turns an IOException into 0.
        networkEvent.setSize(chain.request().body() == null ? 0 : getRequestSize(chain.request()));
        // Building the custom part copies the whole request body into memory when it passes the
        // type, charset, encoding and size checks.
        networkEvent.custom = buildChainCustom(chain);
        networkEvent.method = chain.request().method();
        // The check reads the header map built just above, so a request carrying "Upgrade:
        // WebSocket" in any letter case posts no Before event.
        if (!isWebSocketUpgrade(networkEvent)) {
            EventDispatcher.getInstance().postNetworkEvent(networkEvent);
        }
    }

    /**
     * Same steps as the okhttp3 overload, except that the event is posted whatever its Upgrade
     * header holds.
     */
    public void recordRequest(com.squareup.okhttp.Interceptor.Chain chain, String id) {
        String url = decodedUrl(chain.request());

        if (!NetworkFilter.isNotDataUri(url)) {
            return;
        }

        NetworkEvent networkEvent = new NetworkEvent(id, NetworkEventType.Before.toString());
        networkEvent.url = url;
        networkEvent.setSize(chain.request().body() == null ? 0 : getRequestSize(chain.request()));
        networkEvent.custom = buildChainCustom(chain);
        networkEvent.method = chain.request().method();
        EventDispatcher.getInstance().postNetworkEvent(networkEvent);
        
    }

    public static String decodedUrl(final Request request) {
        if (request == null || request.url() == null) {
            return null;
        }

        return Uri.decode(request.url().toString());
    }

    /**
     * Legacy twin of the okhttp3 decodedUrl, used for com.squareup requests.
     */
    private static String decodedUrl(final com.squareup.okhttp.Request request) {
        if (request == null || request.url() == null) {
            return null;
        }

        return Uri.decode(request.url().toString());
    }

    /**
     * A null response means no response was received, so the Errors event is built from the chain
     * and the error. That branch skips the URL filter and the redirect event.
     */
    public void recordResponse(Interceptor.Chain chain, Response response, final String id, final Exception error) {
        NetworkEvent networkEvent;

        if (response == null) {
            networkEvent = createErrorEvent(chain, id, error);
        } else {
            String url = decodedUrl(response.request());

            if (!NetworkFilter.isNotDataUri(url)) {
                return;
            }

            // The Redirect event is posted before the final event, so for one id a Redirect event
            // precedes the Complete or Errors event.
            recordRedirect(response, id);
            // Any code that isInformationalOrSuccess rejects makes this an Errors event, and the
            // status message is then copied into error.
            boolean isError = !NetworkFilter.isInformationalOrSuccess(response.code());
            NetworkEventType eventType = isError ? NetworkEventType.Errors : NetworkEventType.Complete;
            networkEvent = new NetworkEvent(id, eventType.toString());
            // The okhttp3 ResponseBody.contentLength declares no IOException, so it is read
            // directly here; -1 for an unknown length is passed through as it is.
            networkEvent.setSize(response.body() == null ? 0 : response.body().contentLength());
            networkEvent.url = url;
            // Reading the response body for the custom part only peeks at buffered bytes, so the
            // caller's later read of the body still sees all of it.
            networkEvent.custom = buildResponseCustom(response);
            networkEvent.status = response.code();

            // True only when the response came from cache with no network response. A conditional
            // request that was revalidated has both responses and counts as not from cache.
            final boolean isFromCache = response.networkResponse() == null && response.cacheResponse() != null;
            if (isFromCache) {
                // The flag is set only when true, so otherwise the field keeps whatever default
                // NetworkEvent gives it.
                networkEvent.is_from_cache = isFromCache;
            }

            if (isError) {
                networkEvent.error = response.message();
            }

            if (response.request() != null) {
                networkEvent.method = response.request().method();
            }
        }

        // Here the Upgrade check applies to the response's header map.
        if (!isWebSocketUpgrade(networkEvent)) {
            EventDispatcher.getInstance().postNetworkEvent(networkEvent);
        }
    }

    /**
     * Legacy twin of the okhttp3 recordResponse. The event is posted without the Upgrade header
     * check.
     */
    public void recordResponse(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response, final String id, final Exception error) {
        NetworkEvent networkEvent;

        if (response == null) {
            networkEvent = createErrorEvent(chain, id, error);
        } else {
            String url = decodedUrl(response.request());

            if (!NetworkFilter.isNotDataUri(url)) {
                return;
            }

            recordRedirect(response, id);
            boolean isError = !NetworkFilter.isInformationalOrSuccess(response.code());
            NetworkEventType eventType = isError ? NetworkEventType.Errors : NetworkEventType.Complete;
            networkEvent = new NetworkEvent(id, eventType.toString());
            // The legacy contentLength can throw IOException, so a helper maps that case to 0.
            networkEvent.setSize(responseContentLength(response));
            networkEvent.url = url;
            networkEvent.custom = buildResponseCustom(response);
            networkEvent.status = response.code();

            final boolean isFromCache = response.networkResponse() == null && response.cacheResponse() != null;
            if (isFromCache) {
                networkEvent.is_from_cache = isFromCache;
            }

            if (isError) {
                networkEvent.error = response.message();
            }

            if (response.request() != null) {
                networkEvent.method = response.request().method();
            }
        }

        EventDispatcher.getInstance().postNetworkEvent(networkEvent);
    }

    /**
     * Returns 0 for a missing body or an IOException, and otherwise the declared length, which may
     * be -1 when unknown.
     */
    private static long responseContentLength(final com.squareup.okhttp.Response response) {
        if (null == response.body()) {
            return 0;
        }

        try {
            return response.body().contentLength();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Produces the request header map and adds Content-Type from the body when the headers lack
     * it. For example, a body typed "application/json; charset=utf-8" with no such header gets
     * that full string as Content-Type.
     */
    private static Map<String, Object> buildRequestHeaders(final com.squareup.okhttp.Request request) {
        Map<String, Object> rawHeaders = toHeaderMap(request.headers());

        // The Content-Type set via RequestBody is not propagating to request.getHeader(..).
        // This may happen with using Retrofit. We fall back to default Content-Type here.
        if (!rawHeaders.containsKey("Content-Type") && request.body() != null) {
            com.squareup.okhttp.RequestBody requestBody = request.body();
            if (requestBody.contentType() != null) {
                rawHeaders.put("Content-Type", requestBody.contentType().toString());
            }
        }

        return rawHeaders;
    }

    /**
     * okhttp3 twin of the legacy buildRequestHeaders, with the same fallback to the body's content
     * type.
     */
    private static Map<String, Object> buildRequestHeaders(final Request request) {
        Map<String, Object> rawHeaders = toHeaderMap(request.headers());

        // The Content-Type set via RequestBody is not propagating to request.getHeader(..).
        // This may happen with using Retrofit. We fall back to default Content-Type here.
        if (!rawHeaders.containsKey("Content-Type") && request.body() != null) {
            RequestBody requestBody = request.body();
            if (requestBody.contentType() != null) {
                rawHeaders.put("Content-Type", requestBody.contentType().toString());
            }
        }

        return rawHeaders;
    }

    /**
     * Combines the request headers with the captured request body. The request's "Charset" header
     * is passed on as the charset to use when the body's media type names none.
     */
    private static NetworkEventGeneralCustom buildChainCustom(final Interceptor.Chain chain) {
        Map<String, Object> rawHeaders = buildRequestHeaders(chain.request());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(rawHeaders);

        Headers headers = chain.request().headers();
        // headers.get returns null when there is no Charset header, and readRequestBody then falls
        // back to the platform default charset.
        result.setBodyInfo(readRequestBody(chain.request(), headers.get("Charset")));

        return result;
    }

    /**
     * Legacy twin of buildChainCustom, reading the same "Charset" header.
     */
    private static NetworkEventGeneralCustom buildChainCustom(final com.squareup.okhttp.Interceptor.Chain chain) {
        Map<String, Object> rawHeaders = buildRequestHeaders(chain.request());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(rawHeaders);

        com.squareup.okhttp.Headers headers = chain.request().headers();
        result.setBodyInfo(readRequestBody(chain.request(), headers.get("Charset")));

        return result;
    }

    /**
     * Same rule as responseContentLength: 0 for no body or an IOException, otherwise the declared
     * length.
     */
    private static long getRequestSize(final Request request) {
        if (null == request.body()) {
            return 0;
        }

        try {
            return request.body().contentLength();
        } catch (IOException e) {
            return 0;
        }
    }

    private static long getRequestSize(final com.squareup.okhttp.Request request) {
        if (null == request.body()) {
            return 0;
        }

        try {
            return request.body().contentLength();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Response headers go in as they are, with no Content-Type fallback, since that fallback
     * applies only to requests.
     */
    private static NetworkEventGeneralCustom buildResponseCustom(final Response response) {
        Map<String, Object> rawHeaders = NetworkEventRecorder.toHeaderMap(response.headers());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(rawHeaders);
        result.setBodyInfo(readResponseBody(response));
        return result;
    }

    private static NetworkEventGeneralCustom buildResponseCustom(final com.squareup.okhttp.Response response) {
        Map<String, Object> rawHeaders = NetworkEventRecorder.toHeaderMap(response.headers());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(rawHeaders);
        result.setBodyInfo(readResponseBody(response));
        return result;
    }

    /**
     * Checks run in a fixed order, and the first failure decides the reason: an empty body gives
     * None, a rejected type gives UnsupportedContentType, a non-identity encoding gives
     * EncodedContent and an oversized declared length gives SizeTooLarge. A length of -1 passes
     * the size check, so readBufferedBody's own limit then decides.
     */
    public static BodyInfo readResponseBody(final Response response) {
        if (null == response.body() || response.body().contentLength() == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        // for ANR reporting, we relax the rules on what's recorded.
        boolean isANRActive = AgentCore.getInstance().getSettings().isAnrEnabled();

        MediaType mediaType = response.body().contentType();
        // A body with no media type passes only while ANR reporting is on; see
        // isSupportedContentType.
        if (!isSupportedContentType(mediaType, isANRActive)) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
        }

        if (isEncodedContent(response.headers())) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
        }

        try {
            if (response.body().contentLength() > AgentCore.getInstance().getMaxDataSize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            // A media type without a charset passes null, and readBufferedBody then uses the
            // platform default charset.
            return readBufferedBody(response.body().source(), null == mediaType ? null : mediaType.charset());
        } catch (IOException e) {
            DebugLogger.error(logTag, "Failed to read response body", e);
            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
    }

    /**
     * The whole method sits inside the try because the legacy contentLength throws IOException
     * even on the first check.
     */
    private static BodyInfo readResponseBody(final com.squareup.okhttp.Response response) {
        try {
            if (null == response.body() || response.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            // for ANR reporting, we relax the rules on what's recorded.
            JalvibexSettings config = AgentCore.getInstance().getSettings();
            boolean isANRActive = config.isAnrEnabled();

            com.squareup.okhttp.MediaType mediaType = response.body().contentType();
            if (!isSupportedContentType(mediaType, isANRActive)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            if (isEncodedContent(response.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            // This overload reads getBodySizeLimit() itself; the okhttp3 path gets the same value
            // through getMaxDataSize().
            if (response.body().contentLength() > config.getBodySizeLimit()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            return readBufferedBody(response.body().source(), null == mediaType ? null : mediaType.charset());
        } catch (IOException e) {
            DebugLogger.error(logTag, "Failed to read response body", e);
            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
    }

    /**
     * The charset is chosen in order: the media type's charset, then the Charset header, then the
     * platform default. For "text/plain" with "Charset: ISO-8859-1", Latin-1 is used, while a
     * well-formed but unknown name returns UnsupportedCharset.
     */
    private static BodyInfo readRequestBody(final Request request, final String requestCharsetHeaderValue) {
        try {
            if (request.body() == null || request.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            boolean isANRActive = AgentCore.getInstance().getSettings().isAnrEnabled();

            MediaType mediaType = request.body().contentType();
            if (!isSupportedContentType(mediaType, isANRActive)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            Charset originalCharset = null == mediaType ? null : mediaType.charset();
            Charset charset = originalCharset;

            if (charset == null) {
                // Charset.isSupported throws IllegalCharsetNameException for a malformed name, and
                // the outer catch turns that into CantReadData.
                if (!StringUtils.isNullOrEmpty(requestCharsetHeaderValue) && !Charset.isSupported(requestCharsetHeaderValue)) {
                    DebugLogger.warning(logTag, StringUtils.formatWithDefaultLocale("Charset {0} is not supported on Android", requestCharsetHeaderValue));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }

                charset = StringUtils.isNullOrEmpty(requestCharsetHeaderValue) ? Charset.defaultCharset() : Charset.forName(requestCharsetHeaderValue);
            }

            if(isEncodedContent(request.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            // Compared with the declared length before any bytes are written, so an oversized body
            // is never copied.
            if (request.body().contentLength() > AgentCore.getInstance().getMaxDataSize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            // The declared length was just checked against the int limit, so casting it to int for
            // the initial capacity loses nothing for lengths in that range.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream((int) request.body().contentLength());
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(byteArrayOutputStream));

            try {
                // writeTo serializes the whole body into the in-memory sink. Without the flush,
                // bytes still held in okio's buffer would be missing from toByteArray.
                request.body().writeTo(bufferedSink);
                bufferedSink.flush();
                String requestBody = new String(byteArrayOutputStream.toByteArray(), charset);

                return BodyInfo.fromBody(requestBody);
            } finally {
                // Closing a ByteArrayOutputStream has no effect in the JDK, so failures here are
                // ignored.
                try {
                    byteArrayOutputStream.close();
                } catch (Exception e) {
                    // drop
                }
            }
        } catch (Exception e) {
            DebugLogger.error(logTag, "Failed to read response body", e);
            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
    }

    /**
     * Legacy twin of the okhttp3 readRequestBody, with the same charset order and check order.
     */
    private static BodyInfo readRequestBody(final com.squareup.okhttp.Request request, final String requestCharsetHeaderValue) {
        try {
            if (request.body() == null || request.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            JalvibexSettings config = AgentCore.getInstance().getSettings();
            boolean isANRActive = config.isAnrEnabled();

            com.squareup.okhttp.MediaType mediaType = request.body().contentType();
            if (!isSupportedContentType(mediaType, isANRActive)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            Charset originalCharset = null == mediaType ? null : mediaType.charset();
            Charset charset = originalCharset;

            if (charset == null) {
                if (!StringUtils.isNullOrEmpty(requestCharsetHeaderValue) && !Charset.isSupported(requestCharsetHeaderValue)) {
                    DebugLogger.warning(logTag, StringUtils.formatWithDefaultLocale("Charset {0} is not supported on Android", requestCharsetHeaderValue));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }

                charset = StringUtils.isNullOrEmpty(requestCharsetHeaderValue) ? Charset.defaultCharset() : Charset.forName(requestCharsetHeaderValue);
            }

            if(isEncodedContent(request.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            // As in the response overload, the limit here is getBodySizeLimit().
            if (request.body().contentLength() > config.getBodySizeLimit()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream((int) request.body().contentLength());
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(byteArrayOutputStream));
            try {
                request.body().writeTo(bufferedSink);
                bufferedSink.flush();
                String requestBody = new String(byteArrayOutputStream.toByteArray(), charset);

                return BodyInfo.fromBody(requestBody);
            } finally {
                try {
                    byteArrayOutputStream.close();
                } catch (Exception e) {
                    // drop
                }
            }
        } catch (Exception e) {
            DebugLogger.error(logTag, "Failed to read response body", e);
            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
    }

    /**
     * HashMap is not thread-safe, so lookup and insert happen under the map's lock. Concurrent
     * first calls for one package therefore build a single accessor, and later calls reuse it.
     */
    private static ReflectiveBufferAccessor getReflector(String packageName) {
        synchronized (reflectorCache) {
            ReflectiveBufferAccessor accessor = reflectorCache.get(packageName);
            if (null == accessor) {
                accessor = new ReflectiveBufferAccessor(packageName);
                reflectorCache.put(packageName, accessor);
            }

            return accessor;
        }
    }

    /**
     * request(allowedSize + 1) buffers up to one byte past the limit without consuming anything,
     * and it returns false at end of stream instead of throwing. With a limit of 1000, a 1000-byte
     * body reads fine and any larger one is SizeTooLarge.
     */
    private static BodyInfo readBufferedBody(final BufferedSource bodySource, Charset charset) throws IOException {
        final int allowedSize = AgentCore.getInstance().getMaxDataSize();
        bodySource.request(allowedSize + 1);
        Buffer buffer = bodySource.buffer();
        if (buffer.size() > allowedSize) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        if (charset == null) {
            charset = Charset.defaultCharset();
        }

        // Reading from a clone leaves the source's buffer untouched, so the app still receives
        // every byte.
        return BodyInfo.fromBody(buffer.clone().readString(charset));
    }

    /**
     * Returns null on Android Q and above, or when the body's class has no package. Otherwise the
     * accessor for that package is used to reach an inner object and its buffer. Reflection
     * failures propagate to the caller as exceptions.
     */
    public static BodyInfo readBodyViaReflection(final Object responseBody, Charset charset, final BodyEncoding bodyEncoding) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }

        Package responseBodyPackage = responseBody.getClass().getPackage();
        if (null == responseBodyPackage) {
            return null;
        }

        ReflectiveBufferAccessor accessor = getReflector(responseBodyPackage.getName());
        Object rawValue = accessor.getOuterField().get(responseBody);
        Method rawGet = accessor.getBufferMethod();
        Object buffer = rawGet.invoke(rawValue);
        Method bufferCloneMethod = accessor.getRequestMethod();

        // Whether the accessor provides a request method decides which reader is used; both
        // readers take the same inputs.
        if (null != bufferCloneMethod) {
            return readBodyWithMethod(bufferCloneMethod, rawValue, buffer, accessor, charset, bodyEncoding);
        } else {
            return readBodyFromBuffer(rawValue, buffer, accessor, charset, bodyEncoding);
        }
    }

    /**
     * Asks rawValue to load up to allowedSize + 1 bytes through the given method. On Android P and
     * above it then returns null. Otherwise it checks the buffer size, clones the buffer and reads
     * from the clone, decoding first when bodyEncoding has an encoding.
     */
    private static BodyInfo readBodyWithMethod(final Method bodyCloneMethod, final Object rawValue, final Object buffer, final ReflectiveBufferAccessor accessor, Charset charset, final BodyEncoding bodyEncoding) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, ClassNotFoundException, IOException {
        final int allowedSize = AgentCore.getInstance().getMaxDataSize();
        bodyCloneMethod.invoke(rawValue, allowedSize + 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return null;
        }

        // One byte over the limit is enough to report SizeTooLarge, for the same reason as in
        // readBufferedBody.
        final long bufferSize = (long) accessor.getSizeMethod().invoke(buffer);
        if (bufferSize > allowedSize) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        Object inputStream = accessor.getCloneMethod().invoke(buffer);

        if (!BodyEncoding.hasEncoding(bodyEncoding)) {
            return BodyInfo.fromBody((String) accessor.getReadStringMethod().invoke(inputStream, charset));
        }

        // The body is encoded: decode it and read at most the allowed size.
        InputStream bodyStream = BodyEncodingUtils.wrapWithDecodeStream((InputStream) accessor.getInputStreamMethod().invoke(inputStream), bodyEncoding);

        // The decoded form can be larger than the encoded bytes, so the limit is applied again
        // after decoding.
        int maxDataSize = AgentCore.getInstance().getMaxDataSize();
        byte[] decompressedBuffer = new byte[maxDataSize];
        // Reads repeatedly until the buffer is full or the stream ends; an empty stream yields a
        // count of 0.
        int copiedCount = IOUtils.read(bodyStream, decompressedBuffer);
        // A full buffer alone does not prove overflow. With a limit of 1000, exactly 1000 decoded
        // bytes followed by end of stream is kept, while a 1001st byte gives SizeTooLarge.
        if (copiedCount == maxDataSize && bodyStream.read(new byte[1]) > 0) {
            // the stream read beyond what we wanted to copy. there's more.
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        return BodyInfo.fromBody(new String(decompressedBuffer, 0, copiedCount, charset));
    }

    /**
     * Returns null on Android P and above. Otherwise it loads up to allowedSize + 1 bytes, then
     * reads exactly bufferSize bytes from a clone of the buffer, so the original buffer keeps its
     * content.
     */
    private static BodyInfo readBodyFromBuffer(final Object rawValue, final Object buffer, final ReflectiveBufferAccessor accessor, Charset charset, final BodyEncoding bodyEncoding) throws NoSuchMethodException, ClassNotFoundException, InvocationTargetException, IllegalAccessException, IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return null;
        }

        final int allowedSize = AgentCore.getInstance().getMaxDataSize();
        Method requireMethod = accessor.getRequireMethod();
        try {
            // Reflection wraps the target's exception in InvocationTargetException, so the cause
            // is what gets inspected.
            requireMethod.invoke(rawValue, allowedSize + 1);
        } catch (InvocationTargetException e) {
            // running out of data before the limit is not an error
            if (!(e.getCause() instanceof EOFException)) {
                throw e;
            }
        }

        final long bufferSize = (Long) accessor.getOkSizeMethod().invoke(buffer);
        if (bufferSize > allowedSize) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        Object data = accessor.getOkCloneMethod().invoke(buffer);
        // bufferSize is at most allowedSize here, so the byte array is bounded by the limit.
        byte[] bytes = (byte[]) accessor.getReadBytesMethod().invoke(data, bufferSize);

        String responseBody;
        // we got the data -- however it may be gzipped!
        if (!BodyEncoding.hasEncoding(bodyEncoding)) {
            responseBody = new String(bytes, charset);
        } else {
            // The body is encoded: decode it and read at most the allowed size.
            InputStream inputStream = BodyEncodingUtils.getDecodeStream(bodyEncoding, bytes);

            int maxDataSize = AgentCore.getInstance().getMaxDataSize();
            byte[] decompressedBuffer = new byte[maxDataSize];
            // The same decode-and-check rule as in readBodyWithMethod: a full buffer plus one more
            // readable byte means SizeTooLarge.
            int copiedCount = IOUtils.read(inputStream, decompressedBuffer);
            if (copiedCount == maxDataSize && inputStream.read(new byte[1]) > 0) {
                // the stream read beyond what we wanted to copy. there's more.
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }
            responseBody = new String(decompressedBuffer, 0, copiedCount, charset);
        }

        return BodyInfo.fromBody(responseBody);
    }

    /**
     * Null returns false. Otherwise the simple class name that StringUtils.getSimpleClassName
     * gives must equal "RealBufferedSource$1" exactly.
     */
    public static boolean isRealBufferedSource(final Object test) {
        if (null == test) {
            return false;
        }

        return "RealBufferedSource$1".equals(StringUtils.getSimpleClassName(test.getClass().getName()));
    }

    /**
     * Only the immediate prior response is read. For GET /a answered with 302 to /b, the event
     * carries the URL and method of /b with status 302.
     */
    private static void recordRedirect(final Response mainResponse, final String requestId) {
        if (null == mainResponse) {
            return;
        }

        if (null == mainResponse.priorResponse() || null == mainResponse.priorResponse().request()) {
            return;
        }

        NetworkEvent networkEvent = new NetworkEvent(requestId, NetworkEventType.Redirect.toString());
        networkEvent.url = decodedUrl(mainResponse.request());
        networkEvent.status = mainResponse.priorResponse().code();
        if (null != mainResponse.request()) {
            networkEvent.method = mainResponse.request().method();
        }

        EventDispatcher.getInstance().postNetworkEvent(networkEvent);
    }

    /**
     * Legacy twin of the okhttp3 recordRedirect, with the same fields.
     */
    private static void recordRedirect(final com.squareup.okhttp.Response mainResponse, final String requestId) {
        if (null == mainResponse) {
            return;
        }

        if (null == mainResponse.priorResponse() || null == mainResponse.priorResponse().request()) {
            return;
        }

        NetworkEvent networkEvent = new NetworkEvent(requestId, NetworkEventType.Redirect.toString());
        networkEvent.url = decodedUrl(mainResponse.request());
        networkEvent.status = mainResponse.priorResponse().code();
        if (null != mainResponse.request()) {
            networkEvent.method = mainResponse.request().method();
        }

        EventDispatcher.getInstance().postNetworkEvent(networkEvent);
    }

    /**
     * URL and method come from the chain's request, and status and size are left unset because
     * there was no response.
     */
    private static NetworkEvent createErrorEvent(final Interceptor.Chain chain, final String id, final Exception error) {
        NetworkEvent networkEvent = createErrorEvent(id, error);
        networkEvent.url = decodedUrl(chain.request());
        networkEvent.method = chain.request().method();
        return networkEvent;
    }

    /**
     * Legacy twin, using the same fields.
     */
    private static NetworkEvent createErrorEvent(final com.squareup.okhttp.Interceptor.Chain chain, final String id, final Exception error) {
        NetworkEvent networkEvent = createErrorEvent(id, error);
        networkEvent.url = decodedUrl(chain.request());
        networkEvent.method = chain.request().method();
        return networkEvent;
    }

    /**
     * Holds the shared part of every error event: the Errors type, a fresh custom object and the
     * exception converted to text by IoUtils.
     */
    private static NetworkEvent createErrorEvent(final String id, final Exception error) {
        NetworkEvent networkEvent = new NetworkEvent(id, NetworkEventType.Errors.toString());
        networkEvent.custom = new NetworkEventGeneralCustom();
        networkEvent.custom.setError(IoUtils.fromExceptionToString(error));
        return networkEvent;
    }

    /**
     * A header with one value is stored as a String, and one with several as the List. For
     * example, "Accept: application/json" maps to a String, while two Set-Cookie lines map to a
     * two-element list. Null headers give an empty map.
     */
    public static Map<String, Object> toHeaderMap(final Headers headers) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (null == headers || null == headers.names()) {
            return result;
        }

        for (final String key : (Set<String>) headers.names()) {
            List<String> values = headers.values(key);
            Object representedValue = values;

            if (null != values && values.size() == 1) {
                representedValue = values.get(0);
            }

            result.put(key, representedValue);
        }

        return result;
    }

    /**
     * Legacy twin of toHeaderMap, using the same String-or-List rule.
     */
    private static Map<String, Object> toHeaderMap(final com.squareup.okhttp.Headers headers) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (null == headers || null == headers.names()) {
            return result;
        }

        for (final String key : (Set<String>) headers.names()) {
            List<String> values = headers.values(key);
            Object representedValue = values;

            if (null != values && values.size() == 1) {
                representedValue = values.get(0);
            }

            result.put(key, representedValue);
        }

        return result;
    }

    /**
     * Matches only a single-valued Upgrade header under the exact key "Upgrade"; a repeated
     * Upgrade header is stored as a List, so the String check fails for it.
     */
    private static boolean isWebSocketUpgrade(final NetworkEvent networkEvent) {
        return networkEvent.custom != null &&
                networkEvent.custom.headers != null &&
                networkEvent.custom.headers.get("Upgrade") instanceof String &&
                "websocket".equalsIgnoreCase((String) networkEvent.custom.headers.get("Upgrade"));
    }

    /**
     * Any Content-Encoding other than identity, compared ignoring case, counts as encoded: "gzip"
     * is true, while "Identity" or a missing header is false.
     */
    private static boolean isEncodedContent(final Headers headers) {
        String encodingHeaderValue = headers.get("Content-Encoding");
        return encodingHeaderValue != null && !encodingHeaderValue.equalsIgnoreCase("identity");
    }

    /**
     * Legacy twin of isEncodedContent, using the same rule.
     */
    private static boolean isEncodedContent(final com.squareup.okhttp.Headers headers) {
        String encodingHeaderValue = headers.get("Content-Encoding");
        return encodingHeaderValue != null && !encodingHeaderValue.equalsIgnoreCase("identity");
    }

    /**
     * With no media type the result is forceSend, which callers take from the ANR setting.
     * Otherwise only type and subtype reach isTextContent, so parameters such as charset play no
     * part.
     */
    private static boolean isSupportedContentType(final MediaType mediaType, boolean forceSend) {
        if (null == mediaType) {
            return forceSend;
        }

        return NetworkFilter.isTextContent(new ContentType(mediaType.type(), mediaType.subtype()));
    }

    /**
     * Legacy twin of isSupportedContentType, using the same rule.
     */
    private static boolean isSupportedContentType(final com.squareup.okhttp.MediaType mediaType, boolean forceSend) {
        if (null == mediaType) {
            return forceSend;
        }

        return NetworkFilter.isTextContent(new ContentType(mediaType.type(), mediaType.subtype()));
    }

}
