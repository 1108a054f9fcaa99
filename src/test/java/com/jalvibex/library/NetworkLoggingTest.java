package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.network.data.JalvibexNetworkEventImpl;
import com.jalvibex.standin.StandInServer;
import com.squareup.picasso.OkHttp3Downloader;

import io.ktor.client.HttpClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each client's request to the stand-in server (an unknown path: 404) ends up in the uploaded bundle. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLoggingTest {
    private StandInServer server;

    @Before
    public void launch() throws Exception {
        server = LaunchedSdk.launch();
    }

    @Test
    public void okHttp3RequestIsRecorded() throws Exception {
        OkHttpClient client = JalvibexInternal.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        client.newCall(new Request.Builder().url(url("okhttp3")).build()).execute().close();
        assertRecorded("okhttp3", 404);
    }

    @Test
    public void filteredRequestIsNotRecorded() throws Exception {
        OkHttpClient client = JalvibexInternal.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        JalvibexInternal.setNetworkEventFilter((event, listener) -> {
            if (!((JalvibexNetworkEventImpl) event).getEvent().url.endsWith("secret")) {
                listener.onEvent(event);
            }
        });
        try {
            client.newCall(new Request.Builder().url(url("kept")).build()).execute().close();
            client.newCall(new Request.Builder().url(url("secret")).build()).execute().close();
        } finally {
            JalvibexInternal.setNetworkEventFilter(null);
        }
        JSONArray events = uploadedNetworkEvents("filter");
        assertNotNull(find(events, "kept", 404));
        assertNull(find(events, "secret", 0));
    }

    @Test
    public void okHttp2RequestIsRecorded() throws Exception {
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        JalvibexInternal.addNetworkLoggingToOkHttpClient(client);
        client.newCall(new com.squareup.okhttp.Request.Builder().url(url("okhttp2")).build()).execute().body().close();
        assertRecorded("okhttp2", 404);
    }

    @Test
    public void picassoDownloadIsRecorded() throws Exception {
        OkHttp3Downloader downloader = new OkHttp3Downloader(new OkHttpClient());
        assertTrue(JalvibexInternal.addNetworkLoggingToPicassoDownloader(downloader));
        downloader.load(new Request.Builder().url(url("picasso")).build()).close();
        assertRecorded("picasso", 404);
    }

    @Test
    public void webSocketIsRecorded() throws Exception {
        CountDownLatch failed = new CountDownLatch(1);
        JalvibexInternal.newOkHttpWrappedWebSocket(new OkHttpClient(), new Request.Builder().url(url("socket")).build(),
                new WebSocketListener() {
                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        failed.countDown();
                    }
                });
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertRecorded("socket", 404);
    }

    @Test
    public void ktorRequestIsRecorded() throws Exception {
        HttpClient client = KtorCalls.newClient();
        JalvibexInternal.addNetworkLoggingToKtorHttpClient(client);
        assertEquals(404, KtorCalls.get(client, url("ktor")));
        client.close();
        assertRecorded("ktor", 404);
    }

    @Test
    public void httpUrlConnectionRequestIsRecorded() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url("urlconnection")).openConnection();
        assertEquals(404, connection.getResponseCode());
        connection.disconnect();
        assertRecorded("urlconnection", 404);
    }

    @Test
    public void webViewPageLoadAndScriptMessageAreRecorded() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        JalvibexInternal.addSecureWebView(webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url("page"), null);
        client.onPageFinished(webView, url("page"));
        // The page answers that the script is not there yet, so the SDK injects it.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("JalvibexJsListener.onDataEntry"));
        // What the injected script posts for a fetch that got its response.
        ((JavascriptMessageListener) shadowOf(webView).getJavascriptInterface("JalvibexJsListener")).onDataEntry(
                "{\"sequence\":\"1-1\",\"source\":\"network\",\"data\":{\"stage\":\"complete\",\"requestType\":\"fetch\","
                        + "\"url\":\"" + url("fetch") + "\",\"method\":\"GET\",\"attributes\":{\"status\":404}}}");
        JSONArray events = uploadedNetworkEvents("webview");
        assertNotNull(find(events, "page", 200));
        assertNotNull(find(events, "fetch", 404));
    }

    @Test
    public void webViewNetworkMessageWithHeadersAsPairsIsRecorded() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        JalvibexInternal.addSecureWebView(webView);
        ((JavascriptMessageListener) shadowOf(webView).getJavascriptInterface("JalvibexJsListener")).onDataEntry(
                "{\"sequence\":\"2-1\",\"source\":\"network\",\"data\":{\"stage\":\"complete\",\"requestType\":\"xhr\","
                        + "\"url\":\"" + url("pairs") + "\",\"method\":\"GET\",\"headers\":[[\"accept\",\"*/*\"]],\"attributes\":{\"status\":404}}}");
        assertNotNull(find(uploadedNetworkEvents("pairs"), "pairs", 404));
    }

    private String url(String path) {
        return server.getEndpoint() + path;
    }

    private void assertRecorded(String path, int status) throws Exception {
        JSONArray events = uploadedNetworkEvents(path);
        assertNotNull(path + " not in " + events, find(events, path, status));
    }

    /** The first event of the bundle whose URL is the path's (and whose status is the given one, unless 0). */
    private JSONObject find(JSONArray events, String path, int status) throws Exception {
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (url(path).equals(event.optString("url")) && (status == 0 || status == event.optInt("status"))) {
                return event;
            }
        }
        return null;
    }

    private JSONArray uploadedNetworkEvents(String summary) throws Exception {
        return new JSONObject(LaunchedSdk.uploaded(server, summary).readBundleEntry("events.network.json")).getJSONArray("events");
    }
}
