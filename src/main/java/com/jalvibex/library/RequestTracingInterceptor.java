package com.jalvibex.library;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * OkHttp 3/4 interceptor that records each call's request and its response or failure under one
 * id.
 */
public class RequestTracingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        String requestId = UUID.randomUUID().toString();

        EventDispatcher.getInstance().postOkHttp3BeforeEvent(chain, requestId);

        Response result;
        try {
            result = chain.proceed(chain.request());
        } catch (IOException e) {
            EventDispatcher.getInstance().postOkHttp3CompleteEvent(chain, null, requestId, e);
            throw e;
        }

        EventDispatcher.getInstance().postOkHttp3CompleteEvent(chain, result, requestId, null);

        return result;
    }
}
