package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalvibex.library.ActivityThemeUtils;
import com.jalvibex.library.AgentCore;
import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.FrameContext;
import com.jalvibex.library.IntSize;
import com.jalvibex.library.PlaneStrides;
import com.jalvibex.library.SampleGate;
import com.jalvibex.library.VideoSource;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared frame state of the view-drawing capture sources: the frame bitmap, its canvas and pixel
 * buffer, the frame geometry and the gates that tell a frame to be skipped. The two subclasses
 * read the same members under two names, so both are declared here and kept together.
 */
abstract class FrameCaptureBase extends ScreenFrameWriter {
    protected Bitmap bitmap;
    protected Bitmap frameBitmap;
    protected Canvas canvas;
    protected ByteBuffer frameBuffer;
    protected ByteBuffer buffer;
    protected PlaneStrides frameInfo;
    protected final FrameContext frameConverter = new FrameContext();
    protected final FrameContext frameState = frameConverter;
    protected Long frameTime;
    protected Long captureTime;
    protected final Rect frameRect = new Rect();
    protected final Rect destRect = frameRect;
    protected final Rect landscapeMatrix = new Rect();
    protected final Rect landscapeRect = landscapeMatrix;
    protected final Rect portraitMatrix = new Rect();
    protected final Rect portraitRect = portraitMatrix;
    /** Screen size in pixels, against which window sizes are matched. */
    protected IntSize frameSize;
    protected IntSize screenSize;
    /** Screen pixels per frame pixel. */
    protected float scale = 1f;
    protected final Paint paint = new Paint();
    protected PaintFlagsDrawFilter drawFilter;
    protected VideoSource lastSource;
    protected Integer lastListHash;
    protected Integer lastTargetHash;
    protected int lastViewCount = -1;
    protected int lastTargetCount = -1;
    protected final SampleGate scrollGate = new SampleGate(500L, SampleGate.GateMode.OnTrue);
    protected final SampleGate sessionState = scrollGate;
    protected final SampleGate sizeGate = new SampleGate(500L, SampleGate.GateMode.OnTrue);
    protected final SampleGate layoutState = sizeGate;
    protected final SampleGate sourceGate = new SampleGate(500L, SampleGate.GateMode.OnTrue);
    protected final SampleGate privacyState = sourceGate;
    protected boolean windowManagerUnavailable;
    protected boolean reflectionDisabled;
    protected final ArrayList<Long> sortKeys = new ArrayList<>();
    protected final ArrayList<Long> targetTimes = sortKeys;
    protected final List<Map.Entry<String, Long>> activityTimes = new ArrayList<>();
    protected final List<Map.Entry<String, Long>> instanceKeys = activityTimes;
    protected final int[] locationBuffer = new int[2];
    protected final CaptureListener listener;
    protected final CaptureListener session;
    /** A layout change of a view drops what was cached for it. */
    protected final View.OnLayoutChangeListener surfaceLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            onViewDetached(v);
        }
    };

    private IntSize bitmapSize;

    public FrameCaptureBase(CaptureListener listener, Handler handler, ScreenCaptureSession owner, InternalVideoMode videoMode, Display display) {
        super(listener, handler, owner, videoMode, display);
        this.listener = listener;
        this.session = listener;
    }

    /**
     * Works out the frame geometry for the mode and makes the bitmap, canvas and buffer; they are
     * made again only when the frame size changes.
     */
    protected void prepareCapture(CaptureMode mode) {
        DeviceInfoProvider provider = DeviceInfoProvider.getInstance();
        IntSize size = provider.getFrameSize(mode);
        scale = provider.getScaleFactor(mode);
        int offset = provider.getFrameOffset(mode);
        Point screen = provider.getDisplaySize();
        frameSize = screenSize = new IntSize(screen.x, screen.y);

        int shortSide = Math.round(Math.min(screen.x, screen.y) / scale);
        int longSide = Math.round(Math.max(screen.x, screen.y) / scale);
        portraitMatrix.set(offset, 0, offset + shortSide, longSide);
        landscapeMatrix.set(0, offset, longSide, offset + shortSide);

        if (bitmap != null && !bitmap.isRecycled() && size.equals(bitmapSize)) {
            return;
        }
        bitmapSize = size;
        bitmap = frameBitmap = Bitmap.createBitmap(Math.max(1, size.getWidth()), Math.max(1, size.getHeight()), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        frameBuffer = buffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());
        frameInfo = new PlaneStrides(bitmap.getRowBytes(), 4);
    }

    protected void updateBitmap(CaptureMode mode) {
        prepareCapture(mode);
    }

    protected void prepareFrame(CaptureMode mode) {
        prepareCapture(mode);
    }

    protected boolean isRecording() {
        return isRunning() && isActive();
    }

    protected ActivityThemeInfo getThemeInfo(Resources.Theme theme) {
        return ActivityThemeUtils.getThemeInfo(theme);
    }

    /**
     * The window's rect on screen. When fullScreenAsNull is set, a window that fills the screen
     * gives null.
     */
    protected Rect getDecorViewRect(View root, boolean fullScreenAsNull) {
        root.getLocationOnScreen(locationBuffer);
        Rect rect = new Rect(locationBuffer[0], locationBuffer[1], locationBuffer[0] + root.getWidth(), locationBuffer[1] + root.getHeight());
        if (fullScreenAsNull && rect.left == 0 && rect.top == 0 && screenSize != null
                && ComparisonUtils.isMatchingPair(rect.width(), screenSize.getWidth(), rect.height(), screenSize.getHeight())) {
            return null;
        }
        return rect;
    }

    protected Rect getScrollRect(View root, boolean fullScreenAsNull) {
        return getDecorViewRect(root, fullScreenAsNull);
    }

    /** An activity's own window (TYPE_BASE_APPLICATION), as opposed to dialogs and popups. */
    static boolean isActivityView(View root) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        return params instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    static boolean isViewExcluded(View root) {
        return isActivityView(root);
    }

    /** The SDK's own screens and activities that are finishing or destroyed are not captured. */
    static boolean shouldSkipActivity(Activity activity) {
        return AgentCore.activityClasses.contains(activity.getClass()) || !ViewUtils.canBeUsed(activity);
    }

    static boolean isActivityExcluded(Activity activity) {
        return shouldSkipActivity(activity);
    }

    static Long findActivityTime(List<Map.Entry<String, Long>> times, String instanceKey) {
        for (Map.Entry<String, Long> entry : times) {
            if (ObjectUtils.equals(entry.getKey(), instanceKey)) {
                return entry.getValue();
            }
        }
        return null;
    }

    static Long findInstanceTime(List<Map.Entry<String, Long>> times, String instanceKey) {
        return findActivityTime(times, instanceKey);
    }

    /** Drops the frame so that the next capture starts afresh. */
    public void reset() {
        frameTime = captureTime = null;
        lastSource = null;
        lastListHash = lastTargetHash = null;
        lastViewCount = lastTargetCount = -1;
    }

    public void onViewDetached(View view) {
    }

    @Override
    public void stop() {
        super.stop();
        reset();
    }
}
