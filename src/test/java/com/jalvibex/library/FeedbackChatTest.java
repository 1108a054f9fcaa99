package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedbackChatTest {

    @Test
    public void chatShowsTheAnswerMarksItReadAndSendsWhatTheUserWrites() throws Exception {
        StandInServer server = LaunchedSdk.launch();
        JSONObject answer = server.addDeveloperMessage("Which grid size?");
        ActivityController<FeedbackActivity> controller = openChat();
        FeedbackActivity chat = controller.get();
        ListView list = chat.findViewById(R.id.messages);

        // Newest first: the answer on top, the greeting at the bottom.
        assertTrue(LaunchedSdk.await(() -> "Which grid size?".equals(list.getItemAtPosition(0))));
        assertEquals(chat.getString(R.string.jalvibex_feedback_default_greeting), list.getItemAtPosition(list.getCount() - 1));
        assertTrue(LaunchedSdk.await(() -> "Read".equals(answer.optString("status"))));

        send(chat, "Fifteen");
        assertTrue(LaunchedSdk.await(() -> received(server, "Fifteen")));
        assertTrue(LaunchedSdk.await(() -> chat.getString(R.string.jalvibex_feedback_user_message, "Fifteen").equals(list.getItemAtPosition(0))));

        chat.finish();
        controller.pause().stop().destroy();
        assertFalse(AgentCore.getInstance().getResourceStore().isSessionActive(true));

        // No polling once the chat is closed (it polls every 5 s while visible).
        server.addDeveloperMessage("After closing");
        for (int i = 0; i < 7; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(1000);
        }
        assertFalse(AgentCore.getInstance().getLifecycleTracker().getMessages().stream().anyMatch(m -> "After closing".equals(m.text)));
    }

    @Test
    public void aMessageTheServerRefusedIsSentAgainByThePoll() throws Exception {
        StandInServer server = LaunchedSdk.launch();
        server.failNext("POST feedback/messages", 99013, "Server is busy");
        ActivityController<FeedbackActivity> controller = openChat();

        send(controller.get(), "Still there?");
        assertTrue(LaunchedSdk.await(() -> received(server, "Still there?")));
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    @Test
    public void messagesWrittenInARowAreAllSentAfterTheChatCloses() throws Exception {
        StandInServer server = LaunchedSdk.launch();
        ActivityController<FeedbackActivity> controller = openChat();

        send(controller.get(), "One");
        send(controller.get(), "Two");
        controller.get().finish();
        controller.pause().stop().destroy();
        assertTrue(LaunchedSdk.await(() -> received(server, "One") && received(server, "Two")));
    }

    private static ActivityController<FeedbackActivity> openChat() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        JalvibexInternal.showFeedbackActivity(host);
        return Robolectric.buildActivity(FeedbackActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    private static boolean received(StandInServer server, String text) {
        return server.getMessages().stream().anyMatch(m -> text.equals(m.optString("text")));
    }
}
