/*
 * Gives WebView JavaScript a callable onDataEntry method, which ignores its message.
 */
package com.jalvibex.library;

import android.webkit.JavascriptInterface;

public class JavascriptMessageListener {
    @JavascriptInterface
    public void onDataEntry(String message) {
    }
}
