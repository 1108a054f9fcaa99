package com.jalvibex.library.send;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;

/**
 * The report screen the SDK opens for a report (its form belongs to the screens' own work).
 */
public class SendBundleActivity extends Activity {
    public static final String EXTRA_SEND_BUNDLE_INFO = "com.jalvibex.library.send.SEND_BUNDLE_INFO";
    public static final String EXTRA_ISSUE_SOURCE = "com.jalvibex.library.send.ISSUE_SOURCE";

    /**
     * The intent that opens the screen for the report (null when opened from the notification)
     * and its source.
     */
    public static Intent getIntent(Context context, SendBundleInfo info, CreateIssueRequest.Source source) {
        Intent intent = new Intent(context, SendBundleActivity.class);
        intent.putExtra(EXTRA_SEND_BUNDLE_INFO, info);
        intent.putExtra(EXTRA_ISSUE_SOURCE, source);
        return intent;
    }
}
