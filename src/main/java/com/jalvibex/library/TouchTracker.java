package com.jalvibex.library;

import android.util.SparseArray;
import android.view.View;

import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.StringUtils;

/**
 * Turns motion data into Begin, Move and End touch events with screen-based, scale-divided
 * coordinates, keeping one current event per pointer id.
 */
final class TouchTracker
{
    private static final String TAG = "w4";
    private final TouchOverlayMonitor session;

    private final int[] screenLocation = new int[2];
    private boolean locationCaptured;

    private final SparseArray<TouchEvent> activeTouches = new SparseArray<>();

    public TouchTracker(View decor, TouchOverlayMonitor session) {
        this.session = session;

        // The location of the view on the screen may change with its layout.
        View.OnLayoutChangeListener layoutListener = this::onLayoutChanged;
        // Removing first keeps the add from registering the same listener twice.
        decor.removeOnLayoutChangeListener(layoutListener);
        decor.addOnLayoutChangeListener(layoutListener);
    }

    private void onLayoutChanged(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        // If the layout changed, it's possible that the location on the screen of this view changed.
        // Reset locationCaptured to capture the position again.
        locationCaptured = false;
    }

    public void onTouchEvent(MotionData motionData, View view) {
        if (!session.isRunning()) return;

        EventManager eventLogger = AgentCore.getInstance().getEventLog();

        // Capture the location of the view on the screen, so positions are based on the whole screen.
        captureLocation(view);

        MotionData.TouchPhase action = motionData.getPhase();
        float scaleFactor = DeviceInfoProvider.getInstance().getScaleFactor();

        // Begin events are skipped while the capture is paused.
        boolean isCapturePaused = AgentCore.getInstance().isCapturePaused();
        // Move and End still run while paused, so touches begun before the pause can finish.
        if (action == MotionData.TouchPhase.Start && isCapturePaused) return;

        switch (action) {

            case Start:
                beginTouch(motionData, scaleFactor, eventLogger);
                break;

            case Move: {
                int pointerCount = motionData.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    int id = motionData.getPointerId(i);
                    TouchEvent touchEvent = activeTouches.get(id);

                    // No Begin event was recorded for this pointer.
                    if (touchEvent == null) {
                        // Just skip this move if the capture is paused.
                        if (isCapturePaused) continue;

                        String logString = StringUtils.formatWithDefaultLocale("Didn't find ACTION_DOWN event for ACTION_MOVE event with index = {0}, id = {1}", i, id);
                        DebugLogger.warning(TAG, logString);

                        // Synthesize ACTION_DOWN event and then restore touchEvent from the active touches.
                        beginTouch(motionData, i, scaleFactor, eventLogger);
                        touchEvent = activeTouches.get(id);
                    }

                    // Store a new event when at least one field changed.
                    float force = motionData.getPressure(i);
                    int x = scaleX(motionData.getX(i), scaleFactor);
                    int y = scaleY(motionData.getY(i), scaleFactor);

                    float majorRadius = motionData.getToolMajor(i);
                    float minorRadius = motionData.getToolMinor(i);
                    int tool = TouchEvent.getTool(motionData.getToolType(i));

                    // Differences under 0.001 in force or radii count as no change, so tiny jitter
                    // writes no event.
                    if (touchEvent.x != x || touchEvent.y != y || touchEvent.tool != tool || Math.abs(touchEvent.force - force) >= 0.001f
                            || Math.abs(touchEvent.majorRadius - majorRadius) >= 0.001f || Math.abs(touchEvent.minorRadius - minorRadius) >= 0.001f) {
                        // Create a new Move event and set it as the current one for this pointer.
                        TouchEvent copyEvent = new TouchEvent(System.currentTimeMillis());

                        copyEvent.type = TouchEvent.Type.Move.toString();
                        copyEvent.id = touchEvent.id;
                        copyEvent.x = x;
                        copyEvent.y = y;

                        copyEvent.force = force;
                        copyEvent.tool = tool;
                        copyEvent.majorRadius = majorRadius;
                        copyEvent.minorRadius = minorRadius;

                        eventLogger.addTouchEvent(copyEvent);
                        activeTouches.put(id, copyEvent);
                    }
                }
                break;
            }

            case End: {
                // Index of the pointer that performed the action
                int pointerIndex = motionData.getActionIndex();
                int id = motionData.getPointerId(pointerIndex);

                // Remove the pointer from activeTouches, since this pointer will not report anymore.
                TouchEvent touchEvent = activeTouches.get(id);

                // An End for a pointer that never began is dropped without logging.
                if (touchEvent == null) return;

                activeTouches.remove(id);
                // The listener learns whether any pointers remain down after this one is removed.
                if (session.getListener() != null) {
                    // If the size of activeTouches is greater than zero then we have pending touches.
                    session.getListener().onStateChanged(activeTouches.size() > 0);
                }

                TouchEvent copyEvent = new TouchEvent(System.currentTimeMillis());
                copyEvent.type = TouchEvent.Type.End.toString();
                copyEvent.id = touchEvent.id;

                copyEvent.x = scaleX(motionData.getX(pointerIndex), scaleFactor);
                copyEvent.y = scaleY(motionData.getY(pointerIndex), scaleFactor);

                fillPointerDetails(motionData, pointerIndex, copyEvent);
                eventLogger.addTouchEvent(copyEvent);
                break;
            }
        }
    }

    /**
     * A repeated Begin for a live pointer id logs a warning and then replaces the stored event.
     */
    private void beginTouch(MotionData motionData, float scaleFactor, EventManager eventLogger) {
        // Index of the pointer that performed the action
        beginTouch(motionData, motionData.getActionIndex(), scaleFactor, eventLogger);
    }

    private void beginTouch(MotionData motionData, int pointerIndex, float scaleFactor, EventManager eventLogger) {
        int id = motionData.getPointerId(pointerIndex);

        TouchEvent activeTouch = activeTouches.get(id);
        if (activeTouch != null) {
            DebugLogger.warning(TAG, "mCurrentTouches already contains key = " + id);
        }

        // Allocate a new touch event.
        TouchEvent event = new TouchEvent(System.currentTimeMillis());
        event.type = TouchEvent.Type.Begin.toString();
        // Create ID out of the sequence number
        event.id = Integer.toString(TouchOverlayMonitor.nextSequenceNumber());

        event.x = scaleX(motionData.getX(pointerIndex), scaleFactor);
        event.y = scaleY(motionData.getY(pointerIndex), scaleFactor);

        fillPointerDetails(motionData, pointerIndex, event);

        // Add event to the events log and active touches buffer.
        eventLogger.addTouchEvent(event);
        if (session.getListener() != null) session.getListener().onStateChanged(true);
        activeTouches.put(id, event);
    }

    private void captureLocation(View view) {
        if (!locationCaptured && view != null) {
            // Use coordinates on the screen rather than in the current window.
            view.getLocationOnScreen(screenLocation);
            locationCaptured = true;
        }
    }

    /**
     * Adds the view's screen offset, then divides by scale; e.g. x 100, offset 20, scale 2 gives
     * 60.
     */
    private int scaleX(float x, float scaleFactor) {
        return Math.round((x + screenLocation[0]) / scaleFactor);
    }

    private int scaleY(float y, float scaleFactor) {
        return Math.round((y + screenLocation[1]) / scaleFactor);
    }

    private void fillPointerDetails(MotionData motionData, int pointerIndex, TouchEvent touchEvent) {
        // Force is capped at 1.0 here but not on Move events.
        touchEvent.force = Math.min(1.0f, motionData.getPressure(pointerIndex));
        touchEvent.majorRadius = motionData.getToolMajor(pointerIndex);
        touchEvent.minorRadius = motionData.getToolMinor(pointerIndex);
        touchEvent.setTool(motionData.getToolType(pointerIndex));
    }
}
