/*
 * Attaches request tracing to several HTTP stacks. OkHttp 3 builders and legacy
 * com.squareup.okhttp clients get an interceptor. Ktor clients get pipeline hooks. OkHttp web
 * sockets are wrapped in an ObservedWebSocket. A Picasso OkHttp3Downloader has its private client
 * replaced by reflection. Both OkHttp adders first scan for an interceptor of their own type, so
 * repeated calls do not stack duplicates.
 */
package com.jalvibex.library;

import com.squareup.picasso.OkHttp3Downloader;

import io.ktor.client.HttpClient;
import io.ktor.client.request.HttpRequestBuilder;
import io.ktor.client.request.HttpSendPipeline;
import io.ktor.client.statement.HttpResponseContainer;
import io.ktor.client.statement.HttpResponsePipeline;
import io.ktor.util.pipeline.PipelineContext;

import java.lang.reflect.Field;
import java.util.List;

import kotlin.coroutines.Continuation;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class NetworkLoggingInstaller {
    private static final String TAG = "r2";

    /**
     * The scan uses instanceof, so a subclass of RequestTracingInterceptor also counts as already
     * present. The builder is returned in both cases, so calls can be chained.
     */
    public static OkHttpClient.Builder addOkHttpInterceptor(OkHttpClient.Builder builder) {
        List<Interceptor> interceptors = builder.interceptors();
        for (int i = 0; i < interceptors.size(); i++) {
            Interceptor interceptor = interceptors.get(i);
            if (interceptor instanceof RequestTracingInterceptor) {
                return builder;
            }
        }

        return builder.addInterceptor(new RequestTracingInterceptor());
    }

    public static void addLegacyInterceptor(com.squareup.okhttp.OkHttpClient client) {
        List<com.squareup.okhttp.Interceptor> interceptors = client.interceptors();
        for (int i = 0; i < interceptors.size(); i++) {
            com.squareup.okhttp.Interceptor interceptor = interceptors.get(i);
            if (interceptor instanceof OkHttp2Interceptor) {
                return;
            }
        }

        // Adds to the list returned by interceptors(), which changes the passed client in place
        // rather than building a new one.
        client.interceptors().add(new OkHttp2Interceptor());
    }

    public static void installKtorMonitoring(HttpClient client) {
        // Requests are observed in the send pipeline's Monitoring phase and responses in the
        // response pipeline's After phase.
        client.getSendPipeline().intercept(
                HttpSendPipeline.Phases.getMonitoring(),
                (context, subject, continuation) -> onKtorRequest(context, subject, continuation));
        client.getResponsePipeline().intercept(
                HttpResponsePipeline.Phases.getAfter(),
                (context, subject, continuation) -> onKtorResponse(context, subject, continuation));
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    private static Object onKtorRequest(
            PipelineContext context,
            Object subject,
            Continuation continuation) {
        // The pipeline context is cast to HttpRequestBuilder, so this hook only fits the send
        // pipeline it is installed on.
        KtorNetworkLogger.onRequestBuilt((HttpRequestBuilder) context.getContext());
        return null;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    private static Object onKtorResponse(
            PipelineContext context,
            HttpResponseContainer subject,
            Continuation continuation) {
        KtorNetworkLogger.onResponseReceived(context, subject);
        return null;
    }

    public static WebSocket openWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        // The listener is stored before the real socket is opened, so the wrapper already holds it
        // when OkHttp begins delivering callbacks. The caller receives the wrapper, not OkHttp's
        // own socket.
        ObservedWebSocket observed = new ObservedWebSocket();
        observed.setListener(listener);
        observed.setDelegate(client.newWebSocket(request, observed.getCallbackListener()));

        return observed;
    }

    public static boolean attachToPicasso(OkHttp3Downloader mDownloader) {
        try {
            // Reads Picasso's private "client" field, rebuilds that client with the tracing
            // interceptor and writes the new instance back. A reflection failure is logged and
            // yields false, and so does a field that is not an OkHttpClient.
            Field client = OkHttp3Downloader.class.getDeclaredField("client");
            client.setAccessible(true);
            Object field = client.get(mDownloader);
            if (field instanceof OkHttpClient) {
                OkHttpClient downloaderClient = (OkHttpClient) field;
                // newBuilder starts from the existing client's configuration, so the downloader
                // keeps its settings and gains only the interceptor.
                client.set(mDownloader, NetworkLoggingInstaller.addOkHttpInterceptor(downloaderClient.newBuilder()).build());
                return true;
            }
        } catch (Exception e) {
            DebugLogger.logError(TAG, "Failed to add network logging to Picasso downloader", e);
        }

        return false;
    }
}
