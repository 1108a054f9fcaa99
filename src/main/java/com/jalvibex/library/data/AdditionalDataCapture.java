package com.jalvibex.library.data;

/**
 * Supplied by a host wrapper to add its own view data to a captured view tree.
 */
public interface AdditionalDataCapture {
    void captureAdditionalData(String kind, AdditionalDataCaptureCallback callback);
}
