/*
 * Wraps each OkHttp 2 call with a before event and a complete event on EventDispatcher, and ties
 * both events to one random UUID per call.
 */
package com.jalvibex.library;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

public class OkHttp2Interceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response result;
        String requestId = UUID.randomUUID().toString();

        EventDispatcher.getInstance().postOkHttp2BeforeEvent(chain, requestId);

        try {
            result = chain.proceed(chain.request());
        } catch (Exception e) {
            EventDispatcher.getInstance().postOkHttp2CompleteEvent(chain, null, requestId, e);
            throw e;
        }

        EventDispatcher.getInstance().postOkHttp2CompleteEvent(chain, result, requestId, null);

        return result;
    }
}
