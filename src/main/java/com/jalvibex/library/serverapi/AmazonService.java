package com.jalvibex.library.serverapi;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a bundle to the pre-signed address the server gave for it.
 */
public class AmazonService {

    /**
     * PUTs the file with its SHA-256 checksum (Base64) as a header. The caller closes the
     * returned response.
     */
    public Response uploadBundle(OkHttpClient client, String url, File bundle, String contentType, String sha256Base64)
            throws IOException {
        MediaType mediaType = contentType == null || contentType.isEmpty() ? null : MediaType.parse(contentType);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .put(RequestBody.create(bundle, mediaType));
        if (sha256Base64 != null) {
            builder.header("x-amz-checksum-sha256", sha256Base64);
        }
        return client.newCall(builder.build()).execute();
    }
}
