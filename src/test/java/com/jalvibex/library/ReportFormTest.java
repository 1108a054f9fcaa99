package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReportFormTest {

    @Test
    public void sendUploadsWhatTheUserTyped() throws Exception {
        StandInServer server = LaunchedSdk.launch();
        ActivityController<SendBundleActivity> controller = openForm(() -> JalvibexInternal.showReportDialog());
        SendBundleActivity form = controller.get();
        type(form, R.id.summary, "Words overlap");
        type(form, R.id.description, "Two words share a cell");
        form.findViewById(R.id.sendButton).performClick();
        controller.pause().stop().destroy();

        assertTrue(LaunchedSdk.await(() -> sent(server, "Words overlap")));
        JSONObject request = issue(server, "Words overlap").getRequest();
        assertEquals("Two words share a cell", request.getString("description"));
        assertEquals("DialogFromCode", request.getJSONObject("source").getString("type"));
    }

    @Test
    public void cancelSendsNothing() throws Exception {
        StandInServer server = LaunchedSdk.launch();
        ActivityController<SendBundleActivity> controller =
                openForm(() -> JalvibexInternal.showReportDialog("Cancelled", "given", IssueSeverity.Low));
        SendBundleActivity form = controller.get();
        assertEquals("Cancelled", ((EditText) form.findViewById(R.id.summary)).getText().toString());
        form.findViewById(R.id.cancelButton).performClick();
        assertTrue(form.isFinishing());
        assertFalse(AgentCore.getInstance().getResourceStore().isSessionActive(true));
        controller.pause().stop().destroy();

        JalvibexInternal.upload("After cancel", "", IssueSeverity.Low);
        assertTrue(LaunchedSdk.await(() -> sent(server, "After cancel")));
        assertNull(issue(server, "Cancelled"));
    }

    @Test
    public void notificationOpensABlankFormThatSends() throws Exception {
        StandInServer server = LaunchedSdk.launch();
        Notification notification = AgentCore.getInstance().getCustomData().buildNotification(RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<SendBundleActivity> controller = Robolectric.buildActivity(SendBundleActivity.class, intent).setup();
        type(controller.get(), R.id.summary, "From the notification");
        controller.get().findViewById(R.id.sendButton).performClick();
        controller.pause().stop().destroy();

        assertTrue(LaunchedSdk.await(() -> sent(server, "From the notification")));
        assertEquals("Notification", issue(server, "From the notification").getRequest().getJSONObject("source").getString("type"));
    }

    /** Opens the form as the app would: from a running activity, through the SDK's call. */
    private static ActivityController<SendBundleActivity> openForm(Runnable call) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        call.run();
        Intent[] started = new Intent[1];
        assertTrue(LaunchedSdk.await(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null));
        return Robolectric.buildActivity(SendBundleActivity.class, started[0]).setup();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static boolean sent(StandInServer server, String summary) {
        StandInServer.Issue issue = issue(server, summary);
        // Waits for the send task to finish too, else it blocks the next upload of the sandbox.
        return issue != null && issue.getBundle() != null && LaunchedSdk.sendFinished();
    }

    static StandInServer.Issue issue(StandInServer server, String summary) {
        for (StandInServer.Issue issue : server.getIssues()) {
            if (summary.equals(issue.getRequest().optString("summary"))) {
                return issue;
            }
        }
        return null;
    }
}
