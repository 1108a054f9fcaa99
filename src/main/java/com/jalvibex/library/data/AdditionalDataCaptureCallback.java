package com.jalvibex.library.data;

/**
 * Receives the JSON that an AdditionalDataCapture produced.
 */
public interface AdditionalDataCaptureCallback {
    void onAdditionalDataCaptured(String json);
}
