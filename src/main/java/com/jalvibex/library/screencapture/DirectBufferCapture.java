package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.os.Handler;
import android.view.Display;
import android.view.View;

import com.jalvibex.library.AgentCore;
import com.jalvibex.library.JalvibexUnityAdapter;
import com.jalvibex.library.FrameContext;
import com.jalvibex.library.Logger;
import com.jalvibex.library.PlaneStrides;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ViewTreeWalker;
import com.jalvibex.library.video.encoding.VideoUtilities;

import java.nio.ByteBuffer;

/**
 * Capture source that reads frames from a raw buffer address handed in through onFrame and
 * converts them into a direct ByteBuffer of four bytes per pixel.
 */
final class DirectBufferCapture extends ScreenFrameWriter {
    private static final String TAG = "g";

    private final FrameContext frameQueue = new FrameContext();

    // Screen position of the current activity's decor view.
    private final int windowLocation[] = new int[2];

    /**
     * These four fields are written together by onFrame and read together by processFrameTask,
     * both under the lock on this instance, so a frame's address, size and timestamp are never
     * mixed with another frame's.
     */
    private long bufferAddress;
    private int frameWidth;
    private int frameHeight;
    private long frameTimestamp;

    private volatile ByteBuffer frameBuffer;
    private PlaneStrides frameLayout;
    // Initialize with an invalid value to allow updating rotation on the first run.
    private int rotation = -1;

    public DirectBufferCapture(CaptureListener controller, Handler handler, ScreenCaptureSession manager, InternalVideoMode mode, Display display) {
        super(controller, handler, manager, mode, display);
    }

    @Override
    public boolean start(long time) {
        // Posts one processing pass at start; with no frame received yet the size is zero, and the
        // Unity frame size fallback applies.
        handler.post(processFrameTask);
        return super.start(time);
    }

    @Override
    public void onFrame(long bufferAddress, int width, int height, long timestamp, boolean synchronous) {
        synchronized (this) {
            this.bufferAddress = bufferAddress;
            frameWidth = width;
            frameHeight = height;
            frameTimestamp = timestamp;
        }

        // A synchronous frame is processed on the caller's thread before onFrame returns;
        // otherwise it runs later on the handler, and a newer onFrame may replace the values
        // first.
        if (synchronous) {
            processFrameTask.run();
        } else {
            handler.post(processFrameTask);
        }
    }

    /**
     * Sizes the output for width by height at four bytes per pixel, for example 1080 by 1080 gives
     * 4,665,600 bytes.
     */
    private void prepareBuffers(int width, int height) {
        DeviceInfoProvider provider = DeviceInfoProvider.getInstance();
        int size = width * height * 4;
        // Allocate the buffer that holds the final output if the size is different than the current one.
        if (frameBuffer == null || (size != frameBuffer.capacity())) {
            frameBuffer = ByteBuffer.allocateDirect(size);
            frameLayout = new PlaneStrides(width * 4, 4);
        }

        // On a rotation change, recompute the layout and the window's location on screen.
        int currentRotation = provider.getDisplayRotation();
        if (currentRotation != rotation) {
            rotation = currentRotation;
            // The row stride is width times four bytes and the pixel stride is four; it is rebuilt
            // with the buffer too, so it follows the width.
            frameLayout = new PlaneStrides(width * 4, 4);

            Activity activity = AgentCore.getInstance().getCrashMonitor().getCurrentActivity();
            boolean isSupportedActivity = (activity != null && activity.getWindow() != null);

            // With no current activity or window, windowLocation keeps its previous value.
            if (isSupportedActivity) {
                View decor = activity.getWindow().getDecorView();
                decor.getLocationOnScreen(windowLocation);
            }
        }
    }

    private final Runnable processFrameTask = new Runnable() {
        @Override
        public void run() {
            int width, height;
            long timestamp, bufferAddress;

            synchronized (DirectBufferCapture.this) {
                width = frameWidth;
                height = frameHeight;
                timestamp = frameTimestamp;
                bufferAddress = DirectBufferCapture.this.bufferAddress;
            }
            // The global capture lock is always released in finally, including on the early return
            // below.
            CaptureLock.acquireLock();
            try {
                if (!hasActiveOwner()) {
                    return;
                }

                frameQueue.bindAgent(AgentCore.getInstance());

                // Both dimensions take the larger side, giving a square frame that can hold either
                // orientation; for example 720 by 1280 becomes 1280 by 1280.
                int frameWidth = Math.max(width, height);
                int frameHeight = Math.max(width, height);
                // A zero-sized frame falls back to the last known Unity frame size and the current time.
                if (frameWidth == 0) {
                    frameWidth = Math.max(JalvibexUnityAdapter.getFrameWidth(), JalvibexUnityAdapter.getFrameHeight());
                    frameHeight = frameWidth;
                    timestamp = System.currentTimeMillis();
                }
                prepareBuffers(frameWidth, frameHeight);

                // Conversion reads from the raw address with the original width and height; when
                // the queue is not ready, the previous buffer contents are passed on.
                if (frameQueue.isReady()) {
                    VideoUtilities.rotateFrame3To4BytesPixel(bufferAddress, width, height, frameBuffer);
                }

                int orientation = DeviceInfoProvider.getInstance().getOrientation();
                ViewTreeWalker.ViewFilter filter = DeviceInfoProvider.getInstance().getViewFilter();
                controller.onFrameReady(frameBuffer, frameLayout, frameQueue, timestamp, false, orientation, filter, display);
            } catch (Exception e) {
                Logger.logException(TAG, "mProcessFrameRunnable failed", e);
            } finally {
                CaptureLock.releaseLock();
            }
        }
    };
}
