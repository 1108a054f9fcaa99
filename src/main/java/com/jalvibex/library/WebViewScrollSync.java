package com.jalvibex.library;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ViewTreeWalker.ViewFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Platform-specific snapshot implementation: WebView.
 *
 */

@SuppressWarnings("WeakerAccess")
public class WebViewScrollSync extends TrackedWindow {

    /**
     * Holds the tag passed to every DebugLogger call in this class; assigned once in the static
     * block below.
     */
    private static final String TAG;

    static {
        TAG = "a6";
    }

    // keep a list of recent View scroll snapshots
    private final List<TimestampedValue<ScrolledElementState>> scrollSamples = new ArrayList<>();

    // all results combined from scroll samples and the tracked entries
    private final List<RectSnapshot> resultRects = new ArrayList<>();

    // true once resultRects were built for lastRect; cleared whenever samples or entries change
    private volatile boolean rectsValid;

    // last passed rect for which we created resultRects. if we get different rect, we need to recalculate resultRects.
    private Rect lastRect;

    /**
     * Null until initMessageChannel() succeeds and again after closeMessageChannel(); index 0
     * receives messages here and index 1 is handed to the page.
     */
    private WebMessagePort[] messagePorts = null;

    /**
     * Scratch list reused by computeBounds(), so it is cleared before each use and is not safe to
     * fill from two threads at once.
     */
    private final ArrayList<RectSnapshot> tempRects = new ArrayList<>();

    /**
     * Weak so this tracker does not keep a destroyed WebView alive; every use checks for null
     * first.
     */
    private final WeakReference<View> viewRef;

    // when set, collectNodes() returns the tracked entries as they are.
    private boolean skipFiltering;

    // Current scale value.
    private volatile float scale;

    // Minimum scroll value (pixels) to be considered sufficient.
    private Integer smallTouchSlop = null;

    // Larger scroll value (pixels) which counts as a significant scroll.
    private Integer largeTouchSlop = null;

    // Sample gate fed by focus state messages from the page.
    private final SampleGate focusGate = new SampleGate(SampleGate.GateMode.OnFalse);

    // Sample gate fed when the page scale changes.
    private final SampleGate scrollXGate = new SampleGate(SampleGate.GateMode.OnTrue);

    // Sample gate fed when a large scroll is detected.
    private final SampleGate scrollYGate = new SampleGate(SampleGate.GateMode.OnTrue);

    // Sample gate fed by touch actions.
    private final SampleGate horizontalGate = new SampleGate(SampleGate.GateMode.OnTrue);

    // Sample gate fed by touch actions.
    private final SampleGate verticalGate = new SampleGate(SampleGate.GateMode.OnFalse);

    // Listener for messages received from WebView via addJavascriptInterface() call.
    private final JavascriptMessageListener messageListener = new JavascriptMessageListener() {
        @Override
        @JavascriptInterface
        public void onDataEntry(String data) {
            // Messages from addJavascriptInterface() run on a WebView background thread, so
            // onWebMessage() has to lock shared state itself.
            super.onDataEntry(data);

            DebugLogger.log(TAG, "JavascriptInterface onDataEntry received BGSMSG data", true);

            onWebMessage(data);
        }
    };

    // Listener whose second value is recorded as the new scale together with the current scroll position.
    private final PointerListener scrollListener = new PointerListener() {

        @Override
        public void onPointerMoved(float x, float y) {

            View view = viewRef.get();
            if (view == null)
            {
                return;
            }

            // The pointer's y value is passed through as the scale argument, not as a scroll
            // offset.
            WebViewScrollSync.notifyScroll(WebViewScrollSync.this, view.getScrollX(), view.getScrollY(), y);
        }
    };

    // Listener for platform-specific UI actions.
    private final DialogActionListener touchListener = new DialogActionListener() {

        @Override
        public void onPositive() {

            synchronized (verticalGate)
            {
                // A positive action sets the vertical gate to false, and a negative one sets it to
                // true; onNeutral() also ends with it false.
                verticalGate.setState(false);
            }
        }

        @Override
        public void onNegative() {

            synchronized (verticalGate)
            {
                verticalGate.setState(true);
            }
        }

        @Override
        public void onNeutral() {

            synchronized (horizontalGate)
            {
                // A neutral action pulses the horizontal gate rather than holding it, while the
                // vertical gate is set to false.
                horizontalGate.pulse(true);
            }

            synchronized (verticalGate)
            {
                verticalGate.setState(false);
            }
        }
    };

    public WebViewScrollSync(View data, View parent, View owner)
    {
        super(data, parent, false);

        this.viewRef = new WeakReference<>(owner);
        // Starts from the screen density, so scale-change checks compare against density until the
        // first scroll sample replaces it.
        this.scale = DeviceInfoProvider.getInstance().getScreenDensity();

        init(owner);
    }

    /**
     * Returns the large touch slop, computing it on first use.
     */
    private int getLargeTouchSlop() {

        if (this.largeTouchSlop == null)
        {
            computeTouchSlops();
        }

        // computeTouchSlops() leaves the field null when there is no application, so 0 is returned
        // and any movement counts as a large scroll.
        if (this.largeTouchSlop == null)
        {
            return 0;
        }

        return this.largeTouchSlop;
    }

    /**
     * Returns the small touch slop, computing it on first use.
     */
    private int getSmallTouchSlop() {

        if (this.smallTouchSlop == null)
        {
            computeTouchSlops();
        }

        // As with the large slop, 0 is returned until an application exists, so any movement
        // passes the small-slop check.
        if (this.smallTouchSlop == null)
        {
            return 0;
        }

        return this.smallTouchSlop;
    }

    /**
     * This method calculates small and large touch scroll slop values for the device.
     */
    private void computeTouchSlops() {

        // Without an application the slops stay null and are computed again on the next call.
        if (AppContextHolder.getApplication() == null)
        {
            return;
        }

        float scale = DeviceInfoProvider.getInstance().getScreenDensity();

        // slop values in pixels, scaled by screen density
        int minSlop = (int)Math.round(2.0F * scale);
        // For example, at density 2.0 this gives a small slop of 4 px and a large slop of 30 px.
        int maxSlop = (int)Math.round(15.0F * scale);

        this.smallTouchSlop = minSlop;
        this.largeTouchSlop = maxSlop;
    }

    /**
     * Attaches a listener for scroll changes.
     * @param view WebView instance to sync with.
     */
    private void init(View view) {

        attachScrollListener(view);
    }

    /**
     * Creates a WebMessagePort pair used to communicate with the script in the WebView.
     */
    @SuppressLint("WebViewApiAvailability")
    public void initMessageChannel() {

        // Calling this again is a no-op while a channel is open; closeMessageChannel() must run
        // first before a new one can be made.
        if (this.messagePorts != null)
        {
            return;
        }

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        // The owner view is assumed to be a WebView; another type throws ClassCastException here,
        // which the try block below does not catch.
        WebView webView = (WebView)view;

        try
        {
            this.messagePorts = webView.createWebMessageChannel();
        }
        catch(Throwable ex) {

            DebugLogger.error(TAG, "Failed to create a message channel with WebView", ex);
        }

        // Both ports are needed, because port 1 is posted to the page and port 0 receives
        // messages.
        if (this.messagePorts == null || this.messagePorts.length <= 1)
        {
            return;
        }

        try
        {
            // receive messages on the first port
            this.messagePorts[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {

                @Override
                public void onMessage(android.webkit.WebMessagePort port, android.webkit.WebMessage message) {
                    super.onMessage(port, message);

                    String data = message.getData();
                    // Only messages that start with the "@@BGSMSG@@" marker are handled; other
                    // channel traffic is dropped.
                    if (StringUtils.isNullOrEmpty(data) || !data.startsWith("@@BGSMSG@@")) {
                        return;
                    }

                    DebugLogger.log(TAG, "WebMessageChannel onMessage received BGSMSG data", true);
                    // strip the "@@BGSMSG@@" prefix
                    data = data.substring(10);

                    onWebMessage(data);
                }
            });

            // hand the second port over to the page
            webView.postWebMessage(new android.webkit.WebMessage("@@BGSMSG@@-COMMINIT", new WebMessagePort[] { this.messagePorts[1] }), Uri.EMPTY);

        }
        catch (Throwable ex) {

            DebugLogger.error(TAG, "Failed to initialize a message channel with WebView", ex);
        }
    }

    public void closeMessageChannel() {

        if (this.messagePorts == null) {

            return;
        }

        // close both instances
        try {

            // Each port is closed in its own try block, so a failure on the first one still lets
            // the second close.
            this.messagePorts[0].close();
        }
        catch (Exception ex) {

            // ok, can't close the port
        }

        try {

            this.messagePorts[1].close();
        }
        catch (Exception ex) {

            // ok, can't close the port
        }

        // Reset even if closing failed, so initMessageChannel() can make a new channel.
        this.messagePorts = null;
    }

    public JavascriptMessageListener getMessageListener() {

        return this.messageListener;
    }

    public PointerListener getScrollListener() {

        return this.scrollListener;
    }

    public DialogActionListener getTouchListener() {

        return this.touchListener;
    }

    /**
     * Attaches a listener for scroll changes on WebView.
     * @param observable View to attach the listener to.
     */
    private void attachScrollListener(View observable) {

        observable.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // Native scroll events pass the current scale unchanged, so they never trigger
                // hasScaleChange.
                WebViewScrollSync.notifyScroll(WebViewScrollSync.this, scrollX, scrollY, WebViewScrollSync.this.scale);
            }
        });
    }

    /**
     * Returns false for a WebView that has the Jalvibex client attached, true otherwise.
     */
    @Override
    public boolean isCoveredBy(View view)
    {
        if (view instanceof WebView)
        {
            return !WebViewInjector.hasJalvibexClient((WebView)view);
        }

        return true;
    }

    @Override
    public List<RectSnapshot> collectNodes(int flags, ViewFilter viewFilter, long now) {

        if (this.skipFiltering)
        {
            // Returns the raw entries and skips the rect cache, leaving rectsValid and lastRect as
            // they were.
            return getEntries();
        }

        Rect rect = computeBounds(flags, viewFilter, now);

        // The rects are rebuilt when a change has cleared rectsValid or the bounds differ. A null
        // bound equals a null lastRect, and buildRects() yields nothing for it.
        if (!this.rectsValid || !ObjectUtils.equals(this.lastRect, rect))
        {
            this.resultRects.clear();

            // only build rects when there are tracked entries
            if (getEntries().size() > 0) {

                buildRects(rect);
            }

            this.rectsValid = true;
            this.lastRect = rect;
        }

        // Returns the live cached list, which the next call clears and refills; callers must not
        // keep it.
        return this.resultRects;
    }

    private Rect computeBounds(int flags, ViewFilter viewFilter, long now) {

        // if view was destroyed, let other code clear state
        View view = this.viewRef.get();
        if (view == null || view.getContext() == null)
        {
            return null;
        }

        // union of the recent entries' rects

        this.tempRects.clear();

        // Only entries from the last 600 ms count, the same window used to trim scroll samples.
        RectSnapshot.collectRects(getEntries(), null, null, now - 600L, now, flags, this.tempRects, viewFilter);

        if (this.tempRects.size() == 0)
        {
            return null;
        }

        return RectSnapshot.unionRect(this.tempRects);
    }

    @Override
    public void addEntry(RectSnapshot entry) {
        super.addEntry(entry);

        // Changing the entries invalidates the cached rects; the same holds for removeEntry() and
        // new samples.
        this.rectsValid = false;
    }

    @Override
    public void removeEntry(int index) {
        super.removeEntry(index);

        this.rectsValid = false;
    }

    @Override
    public void clearState() {
    }

    @Override
    public void onBoundsChanged(int left, int top, int right, int bottom, int prevLeft, int prevTop, int prevRight, int prevBottom) {

        final WebView webView = (WebView)this.viewRef.get();
        if (webView == null) {

            return;
        }

        final int newWidth = right - left;
        final int newHeight = bottom - top;
        final int oldWidth = prevRight - prevLeft;
        final int oldHeight = prevBottom - prevTop;

        // A zero size on either side (layout not done yet or view hidden) does not trigger a page
        // sync.
        if (newWidth == 0 || newHeight == 0 || oldWidth == 0 || oldHeight == 0) {

            return;
        }

        boolean changed = !(oldWidth == newWidth) || !(oldHeight == newHeight);

        if (!changed) {
            // do nothing if view size not changed
            return;
        }

        // The script does nothing when the page has no __jalvibex_instance, so calling it before
        // injection is harmless.
        String script = "(function(){if(window.__jalvibex_instance){window.__jalvibex_instance.sync();}})()";

        // ask the page script to sync after a size change
        webView.evaluateJavascript(script, null);
    }

    private void buildRects(Rect extent) {

        if (extent == null)
        {
            return;
        }

        synchronized (this.scrollSamples) {

            for (int i = 0; i < this.scrollSamples.size(); i++) {

                TimestampedValue<ScrolledElementState> sampleValue = this.scrollSamples.get(i);
                if (sampleValue.value.elements.length == 0) {

                    continue;
                }

                // find recent system rect matching current sample time
                int aIndex = findSampleIndex(sampleValue);
                // findSampleIndex() reads getEntries().get(0), so this needs a non-empty entry
                // list; collectNodes() only calls buildRects() in that case.
                RectSnapshot recentSnapshot = getEntries().get(aIndex);

                // shift element rects by the extent origin minus the sample's scroll position
                int offsetX = extent.left - sampleValue.value.scrollX;
                int offsetY = extent.top - sampleValue.value.scrollY;

                // rects from the latest sample are marked as last in group
                boolean isLast = i == (this.scrollSamples.size() - 1);
                float scale = sampleValue.value.scale;

                for (int j = 0; j < sampleValue.value.elements.length; j++) {

                    Rect jawsRect = sampleValue.value.elements[j].rect;
                    Rect addedRect = new Rect();

                    // scale the element rect and clip it to the drawing extent
                    addedRect.left = Math.max(extent.left, offsetX + (int)Math.round(Math.floor(jawsRect.left * scale)));
                    addedRect.top = Math.max(extent.top, offsetY + (int)Math.round(Math.floor(jawsRect.top * scale)));
                    addedRect.right = Math.min(extent.right, offsetX + (int)Math.round(Math.ceil(jawsRect.right * scale)));
                    addedRect.bottom = Math.min(extent.bottom, offsetY + (int)Math.round(Math.ceil(jawsRect.bottom * scale)));

                    // snapshot with the sample timestamp and the matching entry's creation time
                    RectSnapshot nextSnapshot = new RectSnapshot(sampleValue.timestamp,
                                                                 addedRect, recentSnapshot.windowId);

                    nextSnapshot.forceInclude = isLast;

                    this.resultRects.add(nextSnapshot);
                }
            }
        }
    }

    public void onWebMessage(String message) {

        WebViewDataEntry data = WebViewDataEntry.fromJsonString(message);
        if (data == null) {

            // ignore unparsable messages
            return;
        }

        if (data.focus != null) {

            synchronized (this.focusGate) {

                // Any focus value other than "focus" counts as false, and the gate mode is
                // OnFalse.
                this.focusGate.setState("focus".equals(data.focus));
            }
        }

        if (data.views != null) {

            synchronized (this.scrollSamples) {

                // Trimming before adding keeps only samples from the last 600 ms.
                Timestamped.TimestampTrimmer.trimOlderThan(this.scrollSamples, 600L);

                ScrolledElementState elementState = new ScrolledElementState(data.views);

                // capture a snapshot of current scroll view values along with WebView elements
                View view = this.viewRef.get();
                // If the view is gone, the sample keeps scroll 0,0.
                if (view != null) {

                    elementState.scrollX = view.getScrollX();
                    elementState.scrollY = view.getScrollY();
                }

                elementState.scale = this.scale;

                this.scrollSamples.add(new TimestampedValue<>(elementState, System.currentTimeMillis()));
            }

            this.rectsValid = false;
        }

        if (data.networkEvent != null) {

            EventDispatcher.getInstance().postJSInterceptedEvent(data.sequence, data.networkEvent);
        }
    }

    /**
     * Returns the index of the last entry whose timestamp is at or before the sample's, clamped to
     * the first or last entry; this assumes entries are sorted by time.
     */
    private int findSampleIndex(TimestampedValue<ScrolledElementState> sampleValue) {

        // find the entry closest to the sample timestamp

        if (sampleValue.timestamp < getEntries().get(0).timestamp)
        {
            return 0;
        }

        if (sampleValue.timestamp >= getEntries().get(getEntries().size() - 1).timestamp)
        {
            return getEntries().size() - 1;
        }

        for (int i = 0; i < getEntries().size() - 1; i++)
        {
            if (sampleValue.timestamp >= getEntries().get(i).timestamp && sampleValue.timestamp < getEntries().get(i + 1).timestamp)
            {
                return i;
            }
        }

        return 0;
    }

    private void recordScrollSample(int scrollX, int scrollY, float scale) {

        boolean hasLargeScroll;
        boolean hasScaleChange;

        synchronized (this.scrollSamples)
        {
            // Scroll samples are only derived from an element set that the page has already sent,
            // so nothing is recorded before the first onWebMessage().
            if (this.scrollSamples.size() == 0)
            {
                // skip generation if no samples exist yet in sample set
                return;
            }

            int smallSlop = getSmallTouchSlop();

            ScrolledElementState latestElementState = this.scrollSamples.get(this.scrollSamples.size() - 1).value;

            // For example, scale 2.0 to 2.005 is ignored, but 2.0 to 2.01 counts as a change.
            hasScaleChange = Math.abs(this.scale - scale) >= 0.01;

            // Below the small slop on both axes and with no scale change, nothing is recorded and
            // the gates are not pulsed.
            if (Math.abs(latestElementState.scrollX - scrollX) < smallSlop && Math.abs(latestElementState.scrollY - scrollY) < smallSlop && !hasScaleChange)
            {
                // not enough scroll distance accumulated
                return;
            }

            int bigSlop = getLargeTouchSlop();

            hasLargeScroll = Math.abs(latestElementState.scrollX - scrollX) >= bigSlop || Math.abs(latestElementState.scrollY - scrollY) >= bigSlop;

            Timestamped.TimestampTrimmer.trimOlderThan(this.scrollSamples, 600L);

            // copy latest set of elements, update scroll values
            ScrolledElementState elementState = new ScrolledElementState(latestElementState.elements);

            elementState.scrollX = scrollX;
            elementState.scrollY = scrollY;

            elementState.scale = scale;

            this.scrollSamples.add(new TimestampedValue<>(elementState, System.currentTimeMillis()));
        }

        // Updated outside the sample lock, after the comparison above has used the old value.
        this.scale = scale;

        this.rectsValid = false;

        synchronized (this.scrollXGate)
        {
            this.scrollXGate.pulse(hasScaleChange);
        }

        synchronized (this.scrollYGate)
        {
            this.scrollYGate.pulse(hasLargeScroll);
        }
    }

    /**
     * Records a new scroll position and scale for the given instance.
     * @param trackedWindow Instance to update.
     * @param scrollX Current horizontal scroll position.
     * @param scrollY Current vertical scroll position.
     * @param scale Current scale.
     */
    public static void notifyScroll(WebViewScrollSync trackedWindow, int scrollX, int scrollY, float scale) {

        trackedWindow.recordScrollSample(scrollX, scrollY, scale);
    }

    /**
     * @param atTimestamp snapshot time to check.
     * @return state of the horizontal gate at the given time.
     */
    public boolean isHorizontalGateOpen(long atTimestamp) {

        synchronized (this.horizontalGate)
        {
            return this.horizontalGate.isOpenAt(atTimestamp);
        }
    }

    /**
     * @param atTimestamp snapshot time to check.
     * @return state of the vertical gate at the given time.
     */
    public boolean isVerticalGateOpen(long atTimestamp) {

        synchronized (this.verticalGate)
        {
            return this.verticalGate.isOpenAt(atTimestamp);
        }
    }

    public void setSkipFiltering(boolean skip) {

        this.skipFiltering = skip;
    }

    @Override
    public boolean canShowAt(long time) {

        synchronized (this.scrollXGate)
        {
            return this.scrollXGate.isOpenAt(time);
        }
    }

    @Override
    public boolean canDismissAt(long time) {

        synchronized (this.scrollYGate)
        {
            return this.scrollYGate.isOpenAt(time);
        }
    }

    /**
     * @param atTimestamp snapshot time to check.
     * @return state of the focus gate at the given time.
     */
    @Override
    public boolean isValidAt(long atTimestamp) {

        synchronized (this.focusGate)
        {
            return this.focusGate.isOpenAt(atTimestamp);
        }
    }
}
