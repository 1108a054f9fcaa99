package com.jalvibex.library.network.data;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The request and error of a WebView resource failure, copied out of the WebView's objects.
 */
public class WebViewErrorInfo implements Serializable, JsonSerializable {
    public Request Request;
    public Error Error;

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            if (Request != null) json.put("request", Request.toJsonObject());
            if (Error != null) json.put("error", Error.toJsonObject());
        } catch (JSONException e) {
            // Fields that fail to convert are left out.
        }
        return json;
    }

    public static class Request implements Serializable, JsonSerializable {
        public String url;
        public String method;
        public HashMap<String, String> headers;
        public boolean isForMainFrame;
        public boolean isRedirect;

        public Request(WebResourceRequest request) {
            if (request == null) {
                return;
            }

            url = request.getUrl() == null ? null : request.getUrl().toString();
            method = request.getMethod();
            headers = request.getRequestHeaders() == null ? null : new HashMap<>(request.getRequestHeaders());
            isForMainFrame = request.isForMainFrame();
            isRedirect = request.isRedirect();
        }

        @Override
        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.putOpt("url", url);
                json.putOpt("method", method);
                if (headers != null) json.put("headers", JsonUtils.toJsonObject2(headers));
                json.put("isForMainFrame", isForMainFrame);
                json.put("isRedirect", isRedirect);
            } catch (JSONException e) {
                // Fields that fail to convert are left out.
            }
            return json;
        }
    }

    public static class Error implements Serializable, JsonSerializable {
        public int errorCode;
        public String description;

        public Error(WebResourceError error) {
            if (error == null) {
                return;
            }

            errorCode = error.getErrorCode();
            description = error.getDescription() == null ? null : error.getDescription().toString();
        }

        @Override
        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("errorCode", errorCode);
                json.putOpt("description", description);
            } catch (JSONException e) {
                // Fields that fail to convert are left out.
            }
            return json;
        }
    }
}
