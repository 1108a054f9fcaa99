package com.jalvibex.library.send;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalvibex.library.AgentCore;
import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.R;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;

import java.util.ArrayList;

/**
 * The report screen the SDK opens for a report: the user types a summary and a description and
 * sends the report or cancels it.
 */
public class SendBundleActivity extends Activity {
    public static final String EXTRA_SEND_BUNDLE_INFO = "com.jalvibex.library.send.SEND_BUNDLE_INFO";
    public static final String EXTRA_ISSUE_SOURCE = "com.jalvibex.library.send.ISSUE_SOURCE";

    private SendBundleInfo info;
    private EditText summaryView;
    private EditText descriptionView;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = (SendBundleInfo) getIntent().getSerializableExtra(EXTRA_SEND_BUNDLE_INFO);
        if (info == null) {
            // Opened from the notification: a blank report, as the report dialog makes one.
            info = new SendBundleInfo(AgentCore.getInstance().getNoVideoReason(), "", "",
                    AgentCore.getInstance().getSettings().getDefaultSeverity(), new ArrayList<String>());
        }
        info.IssueSource = (CreateIssueRequest.Source) getIntent().getSerializableExtra(EXTRA_ISSUE_SOURCE);
        if (!JalvibexInternal.onSendBundleActivityStarted(this, info)) {
            finish();
            return;
        }
        setContentView(R.layout.jalvibex_send_bundle);
        summaryView = (EditText) findViewById(R.id.summary);
        descriptionView = (EditText) findViewById(R.id.description);
        summaryView.setText(info.Summary);
        descriptionView.setText(info.Description);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.Summary = summaryView.getText().toString();
                info.Description = descriptionView.getText().toString();
                finishWithResult(true);
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    private void finishWithResult(boolean send) {
        JalvibexInternal.onSendBundleActivityResult(send, info);
        finish();
    }
}
