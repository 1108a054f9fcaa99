package com.jalvibex.library.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvibex.library.AgentCore;
import com.jalvibex.library.FeedbackManager;
import com.jalvibex.library.FeedbackMessages;
import com.jalvibex.library.IssueFilter;
import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.R;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;

import java.util.ArrayList;

/**
 * The feedback chat screen the SDK opens: the conversation FeedbackManager holds, newest first,
 * with a field to write to the developer and a button to load older messages.
 */
public class FeedbackActivity extends Activity implements FeedbackManager.FeedbackListener {
    private FeedbackManager manager;
    private ArrayAdapter<String> adapter;
    private EditText messageInput;
    private TextView statusView;
    private View loadOlderButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jalvibex_feedback);
        manager = AgentCore.getInstance().getLifecycleTracker();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.messages)).setAdapter(adapter);
        messageInput = (EditText) findViewById(R.id.messageInput);
        statusView = (TextView) findViewById(R.id.status);
        loadOlderButton = findViewById(R.id.loadOlderButton);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageInput.getText().toString().trim();
                if (text.length() > 0) {
                    messageInput.setText("");
                    manager.addInitialMessage(new InitialMessage(text));
                }
            }
        });
        loadOlderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.loadMessages();
                showMessages();
            }
        });
        manager.addListener(this, true);
        if (manager.getMessages().isEmpty()) {
            manager.loadMessages();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.startPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        manager.stopPolling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        manager.removeListener(this);
        if (isFinishing()) {
            JalvibexInternal.deactivateSession();
        }
    }

    private void showMessages() {
        adapter.clear();
        ArrayList<InitialMessage> pending = manager.getInitialMessages();
        for (int i = pending.size() - 1; i >= 0; i--) {
            adapter.add(getString(R.string.jalvibex_feedback_user_message, pending.get(i).text));
        }
        ArrayList<ReceivedMessage> received = new ArrayList<>(manager.getMessages());
        FeedbackMessages.sortNewestFirst(received);
        ArrayList<ReceivedMessage> unread = new ArrayList<>();
        for (ReceivedMessage message : received) {
            adapter.add(message.type == MessageType.User
                    ? getString(R.string.jalvibex_feedback_user_message, message.text) : message.text);
            if (message.status == ReceivedMessage.Status.Unread && !message.isSynthetic) {
                unread.add(message);
            }
        }
        if (!unread.isEmpty()) {
            manager.markAsRead(unread);
        }
        IssueFilter state = manager.getState();
        statusView.setVisibility(state.category == null ? View.GONE : View.VISIBLE);
        loadOlderButton.setVisibility(state.muted || state.allowed ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoadError() {
        showMessages();
    }

    @Override
    public void onInitialMessageAdded(InitialMessage message) {
        showMessages();
    }

    @Override
    public void onMessageSent(InitialMessage sent, ReceivedMessage message) {
        showMessages();
    }

    @Override
    public void onPreviousMessagesLoaded(ArrayList<ReceivedMessage> messages) {
        showMessages();
    }

    @Override
    public void onNewMessagesLoaded(ArrayList<ReceivedMessage> messages) {
        showMessages();
    }
}
