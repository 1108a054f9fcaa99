/*
 * Builds NetworkEvent records for page loads and load errors, and hands each one to the shared
 * EventDispatcher. Each public method drops URLs that NetworkFilter reports as data URIs, fills in
 * the method, url, status or error fields, and then posts the event. The web resource variant also
 * attaches request headers and structured error details through buildWebViewErrorCustom.
 */
package com.jalvibex.library;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.WebViewErrorInfo;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.HashMap;
import java.util.Map;

class NetworkEventRecorder2 {

    public void addNetworkEvent(NetworkEventType eventType, String url, String taskId)
    {
        // A false result from isNotDataUri means the URL is a data URI, so nothing is posted.
        if(!NetworkFilter.isNotDataUri(url))
            return;

        NetworkEvent networkEvent = new NetworkEvent(taskId, eventType.toString());
        // This path only receives a URL, so the method is set to GET as a fixed value. Status 200
        // is set only for Complete, and other event types leave status unset.
        networkEvent.method = "GET";
        networkEvent.url = url;

        if(eventType == NetworkEventType.Complete)
            networkEvent.status = 200;

        EventDispatcher.getInstance().postNetworkEvent(networkEvent);
    }

    public void addErrorCodeEvent(int errorCode, String errorMessage, String url, String taskId)
    {
        if(!NetworkFilter.isNotDataUri(url))
            return;

        NetworkEvent networkEvent = new NetworkEvent(taskId, NetworkEventType.Errors.toString());
        networkEvent.url = url;
        networkEvent.error = errorMessage;
        networkEvent.custom = new NetworkEventGeneralCustom();
        Map<String, Object> error = new HashMap<>();
        // The integer code goes into a one-entry map under "errorCode" inside custom, while the
        // message stays in the top-level error field.
        error.put("errorCode", errorCode);
        networkEvent.custom.setError(error);

        EventDispatcher.getInstance().postNetworkEvent(networkEvent);
    }

    public void addWebResourceErrorEvent(WebResourceRequest request, WebResourceError webError, String taskId)
    {
        // With both arguments null there is nothing to report; if only one is null, the other
        // still fills in what it can.
        if(request == null && webError == null)
            return;

        NetworkEvent networkEvent = new NetworkEvent(taskId, NetworkEventType.Errors.toString());

        if(request != null)
            networkEvent.method = request.getMethod();

        if(request != null && request.getUrl() != null)
            networkEvent.url = request.getUrl().toString();

        // The data-URI filter runs only after url has been copied from the request, because that
        // is the first point where the URL is known.
        if(!NetworkFilter.isNotDataUri(networkEvent.url))
            return;

        if(webError != null && webError.getDescription() != null)
            networkEvent.error = webError.getDescription().toString();

        networkEvent.custom = buildWebViewErrorCustom(request, webError);

        EventDispatcher.getInstance().postNetworkEvent(networkEvent);
    }

    /**
     * Wraps the request and the error, either of which may be null, in a WebViewErrorInfo and
     * stores it as the custom error. Request headers are passed to the custom object only when a
     * request exists.
     */
    private NetworkEventGeneralCustom buildWebViewErrorCustom(WebResourceRequest request, WebResourceError webError) {
        WebViewErrorInfo errorInfo = new WebViewErrorInfo();
        errorInfo.Request = new WebViewErrorInfo.Request(request);
        errorInfo.Error = new WebViewErrorInfo.Error(webError);
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(
                request == null ? null : request.getRequestHeaders());
        custom.setError(errorInfo);

        return custom;
    }
}
