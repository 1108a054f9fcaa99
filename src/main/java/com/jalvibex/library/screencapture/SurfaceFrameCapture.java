package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Display;

import com.jalvibex.library.AgentCore;
import com.jalvibex.library.AppContextHolder;
import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.DebugLogger;
import com.jalvibex.library.FrameContext;
import com.jalvibex.library.IntSize;
import com.jalvibex.library.PlaneStrides;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.nio.ByteBuffer;

/**
 * Capture source that records the whole screen through a media projection: the user's consent
 * is asked by ScreenCaptureRequestPermissionsActivity, the projection runs under
 * ScreenCaptureMediaProjectionService, and its virtual display ("bgsscrncptr") renders into an
 * ImageReader whose images are copied into the video frame.
 */
final class SurfaceFrameCapture extends ScreenFrameWriter implements MediaProjectionHandler {
    private static final String TAG = "SurfaceFrameCapture";
    private static final String DISPLAY_NAME = "bgsscrncptr";

    /** Copies the newest image of the reader into a frame; run on the frame handler. */
    static class Task {
        private final SurfaceFrameCapture capture;

        Task(SurfaceFrameCapture capture) {
            this.capture = capture;
        }

        static void execute(Task task) {
            task.capture.copyLatestImage();
        }
    }

    private final FrameContext frameContext = new FrameContext();
    private final Object lock = new Object();

    private Intent projectionData;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private boolean pendingStart;
    private int imageWidth;
    private int imageHeight;
    private ByteBuffer frameBuffer;
    private IntSize frameSize;

    public SurfaceFrameCapture(CaptureListener controller, Handler handler, ScreenCaptureSession owner, InternalVideoMode videoMode, Display display) {
        super(controller, handler, owner, videoMode, display);
        ScreenCaptureRequestPermissionsActivity.setMediaProjectionHandler(this);
    }

    @Override
    public boolean start(long timestampZeroMs) {
        super.start(timestampZeroMs);
        synchronized (lock) {
            pendingStart = true;
        }
        startService(ScreenCaptureMediaProjectionService.createStartIntent(AppContextHolder.getApplication()));
        return true;
    }

    @Override
    public void stop() {
        super.stop();
        releaseProjection();
    }

    @Override
    public void pause() {
        super.pause();
        releaseDisplay();
    }

    @Override
    public void resume() {
        super.resume();
        if (!running) {
            return;
        }
        synchronized (lock) {
            if (projection != null) {
                if (virtualDisplay == null && AppContextHolder.getApplication() != null) {
                    createDisplay(AppContextHolder.getApplication());
                }
                return;
            }
        }
        startService(ScreenCaptureMediaProjectionService.createStartIntent(AppContextHolder.getApplication()));
    }

    private static void startService(Intent intent) {
        Context context = AppContextHolder.getApplication();
        if (context == null) {
            return;
        }
        try {
            context.startForegroundService(intent);
        } catch (Exception e) {
            DebugLogger.logError(TAG, "Failed to start the media projection service", e);
        }
    }

    @Override
    public void onProjectionStatus(int code, Intent data, boolean isFinished) {
        switch (code) {
            case 1000:
                // Consent given: the service now runs in the foreground and sets the projection up.
                synchronized (lock) {
                    projectionData = data;
                }
                AgentCore.getInstance().getResourceStore().setVideoConsentGiven(true);
                startService(ScreenCaptureMediaProjectionService.createStartIntent(AppContextHolder.getApplication()));
                break;
            case 1002:
                synchronized (lock) {
                    pendingStart = false;
                }
                // Setting up is finished: frames now come from the projection.
                finished = true;
                break;
            case 1001:
            case 1003:
                synchronized (lock) {
                    pendingStart = false;
                }
                AgentCore.getInstance().setNoVideoReason(code == 1001 ? NoVideoReason.UserDisabled : NoVideoReason.MediaProjectionUnsupported);
                stop();
                break;
            default:
                break;
        }
    }

    @Override
    public void onServiceDestroyed() {
        releaseProjection();
    }

    @Override
    public boolean hasMediaProjection() {
        synchronized (lock) {
            return projection != null;
        }
    }

    /** Makes the projection from the consent result and starts rendering into the reader. */
    @Override
    public boolean setUpMediaProjection() {
        Context context = AppContextHolder.getApplication();
        synchronized (lock) {
            if (projection != null) {
                return true;
            }
            if (context == null || projectionData == null) {
                return false;
            }
            try {
                MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                projection = manager.getMediaProjection(Activity.RESULT_OK, projectionData);
                if (projection == null) {
                    return false;
                }
                projection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        releaseProjection();
                    }
                }, handler);
                return createDisplay(context);
            } catch (Exception e) {
                DebugLogger.logError(TAG, "Failed to set up the media projection", e);
                projection = null;
                return false;
            }
        }
    }

    private boolean createDisplay(Context context) {
        DeviceInfoProvider provider = DeviceInfoProvider.getInstance();
        Point screen = provider.getDisplaySize();
        float scale = provider.getScaleFactor(CaptureMode.Video);
        imageWidth = Math.max(1, Math.round(screen.x / scale));
        imageHeight = Math.max(1, Math.round(screen.y / scale));
        imageReader = ImageReader.newInstance(imageWidth, imageHeight, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                DispatchingRunnable task = new DispatchingRunnable(new Task(SurfaceFrameCapture.this), 1);
                task.run();
            }
        }, handler);
        virtualDisplay = projection.createVirtualDisplay(DISPLAY_NAME, imageWidth, imageHeight,
                context.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
        return virtualDisplay != null;
    }

    /**
     * Copies the image into the middle of the video frame (the padding stays black) and hands it
     * to the session.
     */
    private void copyLatestImage() {
        ImageReader reader = imageReader;
        if (reader == null || !running || !isActive()) {
            return;
        }
        try (Image image = reader.acquireLatestImage()) {
            if (image == null) {
                return;
            }
            DeviceInfoProvider provider = DeviceInfoProvider.getInstance();
            IntSize size = provider.getFrameSize(CaptureMode.Video);
            int rowStride = size.getWidth() * 4;
            if (frameBuffer == null || !size.equals(frameSize)) {
                frameSize = size;
                frameBuffer = ByteBuffer.allocateDirect(rowStride * size.getHeight());
            }
            int orientation = provider.getOrientation();
            int offset = provider.getFrameOffset(CaptureMode.Video);
            int left = orientation == 2 ? 0 : offset;
            int top = orientation == 2 ? offset : 0;

            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer source = plane.getBuffer();
            int copyWidth = Math.min(image.getWidth(), size.getWidth() - left);
            int copyHeight = Math.min(image.getHeight(), size.getHeight() - top);
            byte[] row = new byte[copyWidth * 4];
            for (int y = 0; y < copyHeight; y++) {
                source.position(y * plane.getRowStride());
                source.get(row, 0, row.length);
                frameBuffer.position((top + y) * rowStride + left * 4);
                frameBuffer.put(row);
            }
            frameBuffer.rewind();

            frameContext.update(AgentCore.getInstance());
            controller.onFrameReady(frameBuffer, new PlaneStrides(rowStride, 4), frameContext, System.currentTimeMillis(),
                    false, orientation, provider.getViewFilter(), display);
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.logError(TAG, "Failed to copy the projected image", e);
        }
    }

    @Override
    public boolean hasPendingStartRequest() {
        synchronized (lock) {
            return pendingStart;
        }
    }

    @Override
    public boolean needsPermissionRequest() {
        synchronized (lock) {
            return projectionData == null;
        }
    }

    @Override
    public boolean hasProjectionData() {
        synchronized (lock) {
            return projectionData != null;
        }
    }

    private void releaseDisplay() {
        synchronized (lock) {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        }
    }

    private void releaseProjection() {
        finished = false;
        releaseDisplay();
        synchronized (lock) {
            if (projection != null) {
                MediaProjection stopping = projection;
                projection = null;
                stopping.stop();
            }
        }
    }
}
