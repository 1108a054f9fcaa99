/*
 * Asks the user for screen capture permission through MediaProjectionManager and passes the
 * outcome to a MediaProjectionHandler held in a static weak reference. onCreate opens the system
 * capture prompt only on a first creation with the video-recording extra set, and only if this
 * activity is not already started; otherwise it finishes at once. onActivityResult reports 1001 on
 * refusal, or on success hands the result Intent to the handler with 1000 on a background task.
 * onStop reports 1001 if no successful result arrived.
 */
package com.jalvibex.library.screencapture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.jalvibex.library.ActivityStateProvider;
import com.jalvibex.library.AgentCore;
import com.jalvibex.library.DebugLogger;
import com.jalvibex.library.TaskExecutor;
import com.jalvibex.library.data.NoVideoReason;

import java.lang.ref.WeakReference;

public final class ScreenCaptureRequestPermissionsActivity extends Activity {
    private static final String EXTRA_VIDEO_RECORDING = "jalvibex:requestVideoRecording";
    private static final int REQUEST_MEDIAPROJECTION_CODE = 100;
    private static final boolean sIsVerbose = false;
    private static final String sLogTag = "ScreenCaptureRequestPermissionsActivity";
    /**
     * Being weak, this static field does not keep the handler alive, and getMediaProjectionHandler
     * returns null once the handler is collected.
     */
    private static WeakReference<MediaProjectionHandler> sMediaProjectionHandlerRef = null;
    /**
     * Starts true and is cleared only by a RESULT_OK from the capture prompt; onStop reads it to
     * decide whether to report 1001.
     */
    private boolean mCaptureIntentFailed = true;
    public static void setMediaProjectionHandler(final MediaProjectionHandler mediaProjectionHandler) {
        // A null argument is ignored, so the handler set earlier stays registered.
        if (mediaProjectionHandler != null) {
            sMediaProjectionHandlerRef = new WeakReference<MediaProjectionHandler>(mediaProjectionHandler);
        }
    }

    public static MediaProjectionHandler getMediaProjectionHandler() {
        return sMediaProjectionHandlerRef != null ? sMediaProjectionHandlerRef.get() : null;
    }

    public static Intent getIntent(Activity context, boolean videoRecording) {
        final Intent intent = new Intent(context, ScreenCaptureRequestPermissionsActivity.class);
        intent.putExtra(EXTRA_VIDEO_RECORDING, videoRecording);
        return intent;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final ActivityStateProvider activityStateProvider = AgentCore.getInstance().getCrashMonitor();
            // Goes on only when the crash monitor exists and reports no started instance of this
            // activity.
            if (activityStateProvider != null && !activityStateProvider.isActivityStarted(ScreenCaptureRequestPermissionsActivity.class)) {
                final Intent intent = getIntent();
                final boolean videoRecording = intent.getBooleanExtra(EXTRA_VIDEO_RECORDING, false);
                // A non-null savedInstanceState means the activity is being recreated, and then it
                // finishes instead of prompting again.
                if (savedInstanceState == null && videoRecording) {
                    startScreenCaptureActivityOrFinish();
                } else {
                    finish();
                }
            } else {
                if (activityStateProvider == null) {
                    DebugLogger.warning(sLogTag, "JalvibexEnvironment is not initialized: " + AgentCore.getInstance().isInitialized());
                }

                finish();
                return;
            }
        } catch (final Exception | OutOfMemoryError exc) {
            DebugLogger.error(sLogTag, "ScreenCaptureRequestPermissionsActivity.onCreate() method failed", exc);
            informListenerWithoutScreenCapture(1003, false);
            finish();
        }
    }

    private void startScreenCaptureActivityOrFinish() {
        final AgentCore core = AgentCore.getInstance();
        NoVideoReason reason = null;

        // If consent is remembered and none is stored, the prompt is skipped with reason
        // UserDisabled and status 1001. If the system prompt can't be started, the reason is
        // MediaProjectionUnsupported and the status 1003. When the prompt does start, reason stays
        // null and the activity stays open until onActivityResult.
        if (core.getSettings().shouldRememberVideoConsent() && !core.getResourceStore().isVideoConsentGiven()) {
            DebugLogger.log(sLogTag, "startScreenCaptureActivityOrFinish: NoVideoReason.UserDisabled", true);
            reason = NoVideoReason.UserDisabled;
        } else if (!safeStartScreenCaptureActivity()) {
            DebugLogger.log(sLogTag, "startScreenCaptureActivityOrFinish: NoVideoReason.MediaProjectionUnsupported", true);
            reason = NoVideoReason.MediaProjectionUnsupported;
        }

        if (reason != null) {
            core.setNoVideoReason(reason);
            informListenerWithoutScreenCapture(
                    reason == NoVideoReason.UserDisabled ?
                            1001 :
                            1003,
                    false
            );

            finish();
        }
    }

    /**
     * Returns false only when no activity can handle the capture intent.
     */
    private boolean safeStartScreenCaptureActivity() {
        try {
            final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            final Intent requestMediaProjectionIntent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(requestMediaProjectionIntent,  REQUEST_MEDIAPROJECTION_CODE);
            return true;
        } catch (final ActivityNotFoundException exc) {
            return false;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_MEDIAPROJECTION_CODE) {
            // A cancel stores refused consent when remembering is on. A non-cancel result with
            // null data reports 1001 without touching the stored consent.
            if (resultCode == Activity.RESULT_CANCELED || data == null) {
                final AgentCore agentCore = AgentCore.getInstance();
                if (agentCore.getSettings().shouldRememberVideoConsent()) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        agentCore.getResourceStore().setVideoConsentGiven(false);
                    }
                }

                final MediaProjectionHandler mediaProjectionHandler = getMediaProjectionHandler();
                if (mediaProjectionHandler != null) {
                    mediaProjectionHandler.onProjectionStatus(1001, null, false);
                }
            } else if (resultCode == Activity.RESULT_OK) {
                mCaptureIntentFailed = false;

                // The handler is notified off the calling thread through TaskExecutor, with data
                // captured by the lambda.
                TaskExecutor.execute(() -> handleResult(data));
            }
        }
        // This runs for every request code and result, so the activity closes after any result.
        finish();
    }

    static void handleResult(final Intent intent) {
        final MediaProjectionHandler mediaProjectionHandler = getMediaProjectionHandler();

        if (mediaProjectionHandler != null) {
            try {
                mediaProjectionHandler.onProjectionStatus(1000, intent, false);
            } catch (final Exception | OutOfMemoryError exc) {
                DebugLogger.error(sLogTag, "Failed to notify ScreenCapture.", exc);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // isFinished is true when the crash monitor counts no activities.
        final boolean isFinished = AgentCore.getInstance().getCrashMonitor().getActivityCount() == 0;

        try {
            // Any stop before a RESULT_OK reports 1001, even when onCreate or onActivityResult
            // already reported a status.
            if (mCaptureIntentFailed) {
                informListenerWithoutScreenCapture(1001, isFinished);
            }
        } catch (final Exception | OutOfMemoryError e) {
            informListenerWithoutScreenCapture(1003, isFinished);
            DebugLogger.error(sLogTag, "ScreenCaptureRequestPermissionsActivity.onStop() method failed", e);
        }
    }

    private void informListenerWithoutScreenCapture(final int status, final boolean isFinished) {
        final MediaProjectionHandler mediaProjectionHandler = getMediaProjectionHandler();
        if (mediaProjectionHandler != null) {
            try {
                mediaProjectionHandler.onProjectionStatus(status, null, isFinished);
            } catch (final Exception exc) {
                DebugLogger.error(sLogTag,"ScreenCapture.informListenerWithoutScreenCapture() method failed", exc);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Turns off the closing animation for every finish call in this class.
        overridePendingTransition(0, 0);
    }
}
