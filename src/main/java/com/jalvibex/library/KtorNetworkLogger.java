/*
 * Turns Ktor HTTP client traffic into network events. onRequestBuilt posts a Before event and
 * stores a random id in the request attributes. onResponseReceived reads that id back, posts a
 * Redirect event when a location header is present, then posts a Complete event with the status.
 * Each event carries the headers as a map and a BodyInfo holding either the decoded text body or a
 * NoBodyReason (non-text type, unsupported charset, encoded content, size over AgentCore's max
 * data size, or read failure). Both hooks skip data URIs. FutureContinuation adapts a Kotlin
 * continuation to a CompletableFuture.
 */
package com.jalvibex.library;

import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.StringUtils;

import io.ktor.client.call.HttpClientCall;
import io.ktor.client.request.HttpRequest;
import io.ktor.client.request.HttpRequestBuilder;
import io.ktor.client.request.HttpRequestData;
import io.ktor.client.statement.HttpResponse;
import io.ktor.client.statement.HttpResponseContainer;
import io.ktor.http.Headers;
import io.ktor.http.content.ByteArrayContent;
import io.ktor.http.content.OutgoingContent;
import io.ktor.http.content.OutputStreamContent;
import io.ktor.http.content.TextContent;
import io.ktor.util.AttributeKey;
import io.ktor.util.Attributes;
import io.ktor.util.pipeline.PipelineContext;
import io.ktor.utils.io.ByteReadChannel;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import okhttp3.MediaType;

public final class KtorNetworkLogger {
    private final static String logTag = "z1";
    /**
     * Attribute key that links the Before and Complete events of one call through the request and
     * call attributes.
     */
    private static final AttributeKey<String> eventIdKey = new AttributeKey<>("KTOR_JALVIBEX_EVENT_ID");

    /**
     * A missing or unparseable content-length header gives 0, so 0 means both "empty" and
     * "unknown". For example "abc" makes parseLong throw, the throw is swallowed, and the result
     * is 0.
     */
    private static long parseContentLength(final Headers headers) {
        long result = 0;

        String lengthHeaderValue = headers.get("content-length");
        if (lengthHeaderValue != null) {
            try {
                result = Long.parseLong(lengthHeaderValue);
            }
            catch (Throwable e) {
            }
        }

        return result;
    }

    /**
     * Uses the length the OutgoingContent reports when that is non-null and does not throw;
     * otherwise it falls back to the content-length header.
     */
    private static long getRequestBodyLength(final HttpRequestData requestData) {
        OutgoingContent content = requestData.getBody();
        if (content != null) {
            try {
                Long contentLength = content.getContentLength();
                if (contentLength != null) {
                    return contentLength;
                }
            }
            catch (Throwable e) {
            }
        }
        // Fall back to the header when the body doesn't report its length
        return parseContentLength(requestData.getHeaders());
    }

    /**
     * Checks run in a fixed order: null body, content type, charset, content encoding, declared
     * size, and only then reads bytes by content class. Any Exception or OutOfMemoryError during
     * this becomes CantReadData.
     */
    private static BodyInfo buildRequestBodyInfo(final HttpRequestData request)
    {
        BodyInfo result = null;
        try {
            OutgoingContent content = request.getBody();
            if (content == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.NoData);
            }

            // The Charset header is used only when the content type carries no usable charset
            // parameter.
            String charsetHeaderValue = request.getHeaders().get("Charset");

            // This setting matters only when the content type is null; see isSupportedContentType.
            boolean allowUnknownCharset = AgentCore.getInstance().getSettings().isUnknownContentTypeAllowed();

            final io.ktor.http.ContentType requestContentType = content.getContentType();
            boolean isSupported = isSupportedContentType(requestContentType, allowUnknownCharset);
            if (!isSupported)
            {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            Charset charset = null;
            if (requestContentType != null) {
                try {
                    // Charset.forName throws on a null or unknown name. The catch leaves charset
                    // null so the header fallback below applies.
                    charset = Charset.forName(requestContentType.parameter("charset"));
                }
                catch (Throwable e) {
                }
            }

            // Fallback order: no header gives the platform default charset, a supported header
            // name gives that charset, and anything else gives UnsupportedCharset.
            if (charset == null) {
                if (StringUtils.isNullOrEmpty(charsetHeaderValue))
                {
                    charset = Charset.defaultCharset();
                }
                else if (Charset.isSupported(charsetHeaderValue))
                {
                    charset = Charset.forName(charsetHeaderValue);
                }
                else
                {
                    DebugLogger.warn(logTag, StringUtils.formatWithDefaultLocale("Charset {0} is not supported on Android", charsetHeaderValue));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }
            }

            // Any Content-Encoding other than identity, such as gzip, means the bytes are not
            // plain text, so the body is not decoded.
            if (hasEncodedContent(request.getHeaders())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            long contentLength = 0;
            // A null or 0 length leaves contentLength at 0, which later means "measure the bytes
            // actually read".
            if (content.getContentLength() != null && content.getContentLength() != 0) {
                contentLength = content.getContentLength();
                long maxSize = AgentCore.getInstance().getMaxDataSize();
                if(contentLength > maxSize) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
                }
            }

            byte[] serializedBody = null;
            // TextContent and ByteArrayContent already hold their bytes in memory.
            // ReadChannelContent is read from the channel that readFrom returns.
            if (content instanceof TextContent) {
                serializedBody = ((TextContent)content).bytes();
            }
            else if (content instanceof ByteArrayContent) {
                serializedBody = ((ByteArrayContent)content).bytes();
            }
            else if (content instanceof OutgoingContent.ReadChannelContent) {
                if (contentLength > 0) {
                    ByteReadChannel channel = ((OutgoingContent.ReadChannelContent)content).readFrom();
                    // The int cast cannot truncate, because reaching here means contentLength is
                    // at most getMaxDataSize, which is an int.
                    serializedBody = readBodyOfLength((int)contentLength, channel);
                }
                else {
                    ByteReadChannel channel = ((OutgoingContent.ReadChannelContent)content).readFrom();
                    // With no known length, up to maxSize + 1 bytes are read, so an oversized body
                    // shows up in the size check below.
                    serializedBody = readBodyUpTo(channel, AgentCore.getInstance().getMaxDataSize());
                    if (serializedBody == null) {
                        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData, contentLength);
                    }
                }
            }
            else if (content instanceof OutputStreamContent) {
                // Bodies written to an output stream are not captured
            }

            // Example: a channel body with no declared length yields 600 bytes with max 512.
            // contentLength becomes 600, and the next check returns SizeTooLarge.
            if (contentLength == 0) {
                contentLength = serializedBody != null ? serializedBody.length : 0;
            }
            if(contentLength > AgentCore.getInstance().getMaxDataSize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
            }

            // OutputStreamContent leaves serializedBody null, which gives an empty string with the
            // declared length or 0.
            String decodedBody = serializedBody != null ? new String(serializedBody, charset) : "";
            result = BodyInfo.fromBody(decodedBody, contentLength);
        }
        catch (Exception e) {
            DebugLogger.error(logTag, "Failed to read response body", e);
            result = BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        } catch (OutOfMemoryError e) {
            DebugLogger.error(logTag, "Failed to read response body", e);
            result = BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }

        return result;
    }

    /**
     * A null content type is accepted only when unknown types are allowed; otherwise NetworkFilter
     * decides from the type and subtype.
     */
    private static boolean isSupportedContentType(io.ktor.http.ContentType contentType, boolean allowUnknownCharset)
    {
        if (contentType == null)
        {
            return allowUnknownCharset;
        }
        return NetworkFilter.isTextContent(new com.jalvibex.library.network.data.ContentType(contentType.getContentType(), contentType.getContentSubtype()));
    }

    /**
     * An absent header or "identity" in any letter case counts as not encoded.
     */
    private static boolean hasEncodedContent(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    /**
     * Same rule as isSupportedContentType, applied to the OkHttp MediaType used on the response
     * path.
     */
    private static boolean isSupportedMediaType(MediaType mediaType, boolean allowUnknownCharset) {
        if (mediaType == null) {
            return allowUnknownCharset;
        }
        return NetworkFilter.isTextContent(new com.jalvibex.library.network.data.ContentType(mediaType.type(), mediaType.subtype()));
    }

    /**
     * Allocates exactly length bytes, fills the whole buffer with readFully through
     * CoroutineBridge.await, and returns the backing array. A length of 0 or less gives null.
     */
    private static byte[] readBodyOfLength(int length, ByteReadChannel readChannel) {
        if (length <= 0) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.allocate(length);
        CoroutineBridge.await(c -> readChannel.readFully(buffer, c));
        return buffer.array();
    }

    /**
     * Appends chunks from readAvailable until the channel reports end (a null result or a negative
     * count) or the total passes limit. Example with limit 100: chunks of 60 and 50 make 110 >
     * 100, so the loop stops and returns 110 bytes, letting callers see the body is over the
     * limit.
     */
    private static byte[] readBodyUpTo(ByteReadChannel readChannel, int limit)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteBuffer byteBuffer = ByteBuffer.allocate(limit + 1);
        int totalRead = 0;

        while(true) {
            ((Buffer) byteBuffer).clear();

            // Clearing resets the position so each read fills from index 0, which matches
            // write(array, 0, readBytes) below.
            Object readResult = CoroutineBridge.await(continuation -> readChannel.readAvailable(byteBuffer, continuation));
            if (readResult == null) {
                return outputStream.toByteArray();
            }

            int readBytes = (Integer)readResult;
            if (readBytes < 0)
            {
                return outputStream.toByteArray();
            }

            totalRead += readBytes;

            outputStream.write(byteBuffer.array(), 0, readBytes);

            if (totalRead > limit)
            {
                break;
            }
        }

        return outputStream.toByteArray();
    }

    /**
     * Bundles the request headers with the request body info. buildRequestBodyInfo never throws
     * outward.
     */
    private static NetworkEventGeneralCustom createRequestCustom(HttpRequestData requestData)
    {
        Map<String, Object> requestHeaders = headersToMap(requestData.getHeaders());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(requestHeaders);
        custom.setBodyInfo(buildRequestBodyInfo(requestData));
        return custom;
    }

    /**
     * Same as createRequestCustom, but takes the response's headers and body.
     */
    private static NetworkEventGeneralCustom createResponseCustom(HttpResponse response)
    {
        Map<String, Object> requestHeaders = headersToMap(response.getHeaders());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(requestHeaders);
        custom.setBodyInfo(buildResponseBodyInfo(response));
        return custom;
    }


    /**
     * Builds an HttpRequestData snapshot from the builder, tags it with a fresh id, and posts a
     * Before event.
     */
    public static void onRequestBuilt(HttpRequestBuilder builder)
    {
        HttpRequestData requestData = builder.build();
        String requestUrl = requestData.getUrl().toString();

        // isNotDataUri returns false for data URIs, and those are not logged.
        if (!NetworkFilter.isNotDataUri(requestUrl))
        {
            return;
        }

        Attributes requestAttributes = requestData.getAttributes();
        String id = UUID.randomUUID().toString();
        // With no attributes the event is still posted, but onResponseReceived will not find this
        // id and will make a new one.
        if (requestAttributes != null)
        {
            requestAttributes.put(eventIdKey, id);
        }

        NetworkEvent event = new NetworkEvent(id, NetworkEventType.Before.toString());
        event.url = requestUrl;
        event.method = builder.getMethod().getValue();

        event.custom = createRequestCustom(requestData);
        long length = getRequestBodyLength(requestData);
        // Prefers the length from the body or header; when that is 0, uses the size recorded on
        // custom.
        event.setSize(length == 0 ? event.custom.size : length);

        EventDispatcher.getInstance().postNetworkEvent(event);
    }

    /**
     * Posts a Redirect event under the call's id, only when a response exists and its location
     * header is non-empty.
     */
    private static void sendRedirectEvent(HttpClientCall call, String eventId) {
        HttpResponse response = call.getResponse();
        if (response == null)
        {
            return;
        }

        String location = response.getHeaders().get("location");
        if(StringUtils.isNullOrEmpty(location)){
            return;
        }
        NetworkEvent redirectEvent = new NetworkEvent(eventId, NetworkEventType.Redirect.toString());
        redirectEvent.url = location;
        redirectEvent.status = response.getStatus().getValue();

        HttpRequest request = call.getRequest();
        if (request != null)
        {
            redirectEvent.method = request.getMethod().getValue();
        }
        EventDispatcher.getInstance().postNetworkEvent(redirectEvent);
    }

    /**
     * Most rejections keep the header's content length in the BodyInfo. Any Exception or
     * OutOfMemoryError becomes CantReadData.
     */
    private static BodyInfo buildResponseBodyInfo(HttpResponse response)
    {
        BodyInfo result = null;
        try {
            final long contentLength = parseContentLength(response.getHeaders());

            final String charsetHeaderValue = response.getHeaders().get("Charset");

            final MediaType mediaType = NetworkFilter.parseMediaType(response.getHeaders().get("Content-Type"));

            final boolean isTextMediaType = mediaType != null && NetworkFilter.isTextContent(new com.jalvibex.library.network.data.ContentType(mediaType.type(), mediaType.subtype()));

            // A missing or unparseable Content-Type gives a null mediaType, which is rejected here
            // as UnsupportedContentType.
            if (!isTextMediaType)
            {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType, contentLength);
            }

            boolean isSupported = isSupportedMediaType(mediaType, AgentCore.getInstance().getSettings().isUnknownContentTypeAllowed());
            if (!isSupported)
            {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType, contentLength);
            }

            // The charset parameter of Content-Type comes first; after that the Charset header
            // fallback works as on the request path.
            Charset charset =  mediaType.charset();
            if(charset == null) {
                if (StringUtils.isNullOrEmpty(charsetHeaderValue))
                {
                    charset = Charset.defaultCharset();
                }
                else if (Charset.isSupported(charsetHeaderValue))
                {
                    charset = Charset.forName(charsetHeaderValue);
                }
                else
                {
                    DebugLogger.warn(logTag, StringUtils.formatWithDefaultLocale("Charset {0} is not supported on Android", charsetHeaderValue));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset, contentLength);
                }
            }

            if(hasEncodedContent(response.getHeaders())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent, contentLength);
            }

            final int limit = AgentCore.getInstance().getMaxDataSize();

            byte[] serializedBody;

            long finalContentLength = contentLength;
            // A known length over the limit is rejected before any read. An unknown length reads
            // up to limit + 1 bytes and is rejected if it passes the limit.
            if (contentLength > 0) {
                if (contentLength > limit) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
                }
                serializedBody = readBodyOfLength((int) contentLength, response.getContent());
            }
            else {
                serializedBody = readBodyUpTo(response.getContent(), limit);
                if (serializedBody == null)
                {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
                }
                if (serializedBody.length > limit)
                {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }
                // The measured byte count replaces the unknown (0) header length.
                finalContentLength = serializedBody.length;
            }

            String decodedBody = serializedBody != null ? new String(serializedBody, charset) : "";
            result = BodyInfo.fromBody(decodedBody, finalContentLength);
        }
        catch (Exception e) {
            DebugLogger.error(logTag, "Failed to read response body", e);
            result = BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        } catch (OutOfMemoryError e) {
            DebugLogger.error(logTag, "Failed to read response body", e);
            result = BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }

        return result;
    }

    /**
     * Id lookup order is call attributes, then request attributes, then a fresh UUID. With a fresh
     * UUID the Complete event does not share an id with any Before event. The Redirect event is
     * posted before Complete.
     */
    public static void onResponseReceived(PipelineContext<HttpResponseContainer, HttpClientCall> context, HttpResponseContainer response) {
        HttpClientCall call = context.getContext();

        if(call == null) {
            return;
        }

        String requestUrl = call.getRequest().getUrl().toString();
        if (!NetworkFilter.isNotDataUri(requestUrl))
        {
            return;
        }

        String id = call.getAttributes().getOrNull(eventIdKey);
        if (StringUtils.isNullOrEmpty(id))
        {
            id = call.getRequest().getAttributes().getOrNull(eventIdKey);
        }

        if (StringUtils.isNullOrEmpty(id))
        {
            id = UUID.randomUUID().toString();
        }

        sendRedirectEvent(call, id);

        HttpRequest request = call.getRequest();
        HttpResponse httpResponse = call.getResponse();

        NetworkEvent event = new NetworkEvent(id, NetworkEventType.Complete.toString());

        if (request != null) {
            event.url = request.getUrl().toString();
            event.method = request.getMethod().getValue();
        }

        event.custom = createResponseCustom(call.getResponse());

        event.status = httpResponse.getStatus().getValue();
        long length = parseContentLength(httpResponse.getHeaders());
        // Size prefers the content-length header; when that is 0, it uses the size recorded on
        // custom.
        event.setSize(length == 0 ? event.custom.size : length);

        EventDispatcher.getInstance().postNetworkEvent(event);
    }

    /**
     * A header with one value maps to a String, and a header with several values maps to the List.
     * For example, two Set-Cookie lines give a two-element list. Null headers or null names give
     * an empty map.
     */
    private static Map<String, Object> headersToMap(Headers headers) {
        HashMap<String, Object> hashMap = new HashMap<>();

        if (headers == null || headers.names() == null)
        {
            return hashMap;
        }

        for (String key : headers.names()) {
            List<String> headerValues = headers.getAll(key);
            Object headerValue = headerValues;

            if (headerValue != null && headerValues.size() == 1) {
                // Extract single string value
                headerValue = headerValues.get(0);
            }

            hashMap.put(key, headerValue);
        }

        return hashMap;
    }

    /**
     * Completes the wrapped future with whatever value resumeWith receives. If completing throws,
     * the exception goes to completeExceptionally. The continuation runs in EmptyCoroutineContext.
     */
    public static final class FutureContinuation<T> implements Continuation {
        private final CompletableFuture<T> future;

        public FutureContinuation(CompletableFuture<T> future) {
            this.future = future;
        }

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object value) {
            try {
                future.complete((T) value);
            }
            catch(Exception e) {
                future.completeExceptionally(e);
            }
        }
    }
}
