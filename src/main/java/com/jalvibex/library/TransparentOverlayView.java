/*
 * A full-size FrameLayout laid over a parent that records touch and drag input before passing it
 * on. In recording mode (passThrough false), each touch first goes to TouchTracker, then to the
 * first sibling whose bounds contain it, and otherwise to the resumed Activity. Drags are recorded
 * and then re-dispatched to the parent while this view is collapsed to zero width. Appearance and
 * layout setters are overridden so the view stays transparent, unpadded, match-parent and carries
 * a fixed id. In pass-through mode it behaves as a plain FrameLayout.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

final class TransparentOverlayView extends FrameLayout {

    private static final String TAG = "y4";

    private final TouchOverlayMonitor hostProvider;
    private final TouchTracker eventRecorder;
    /**
     * Holds the last drag coordinates; it is reset on each recorded drag event and fully cleared
     * when the drag ends or the view has no ViewGroup parent.
     */
    private final ViewState dragState = new ViewState();
    private final int[] location = new int[2];

    /**
     * Set while the parent re-dispatches a drag, so a drag that comes back into this view during
     * that call returns false instead of being recorded again.
     */
    private boolean dispatchingDrag = false;
    private final boolean passThrough;

    /**
     * Copy of the last ACTION_CANCEL touch, handed to DragPointer with the next drag event; any
     * other touch action clears it.
     */
    private MotionData pendingCancelEvent = null;

    public TransparentOverlayView(Context context, TouchOverlayMonitor hostProvider, boolean passThrough) {
        this(context, hostProvider, null, passThrough);
    }

    public TransparentOverlayView(Context context, TouchOverlayMonitor hostProvider, AttributeSet attrs, boolean passThrough) {
        this(context, hostProvider, attrs, 0, passThrough);
    }

    public TransparentOverlayView(Context context, TouchOverlayMonitor hostProvider, AttributeSet attrs, int defStyle, boolean passThrough) {
        super(context, attrs, defStyle);
        this.passThrough = passThrough;
        // Only recording mode needs a monitor and a tracker. In pass-through mode both stay null,
        // and the methods that use them return early on passThrough.
        if(!passThrough) {
            assert hostProvider != null;
            this.hostProvider = hostProvider;
            eventRecorder = new TouchTracker(this, hostProvider);
        }
        else {
            this.hostProvider = null;
            eventRecorder   = null;
        }
    }

    public void makeInvisible()
    {
        if(passThrough)
            return;
        // setId, setBackgroundColor and setLayoutParams are overridden below, so these calls apply
        // the fixed id, the transparent colour and the match-parent size whatever arguments are
        // passed.
        setId(0);
        setBackgroundColor(0);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {

        if(passThrough)
            return super.dispatchDragEvent(event);

        boolean result = true;

        int action = event.getAction();
        if (dispatchingDrag) {
            return false;
        }

        ViewParent parent = getParent();
        if (!(parent instanceof ViewGroup)) {
            dragState.clearAll();
            return false;
        }

        // While the monitor is stopped, the drag is handled as a normal FrameLayout would handle
        // it, with no recording.
        if (!hostProvider.isRunning()) {
            return super.dispatchDragEvent(event);
        }

        ViewGroup container = ((ViewGroup) parent);

        dragState.resetState();
        dragState.lastX = event.getX();
        dragState.lastY = event.getY();

        try {
            // Drags pass a null view to the tracker, while touches pass this. If recording throws,
            // the normal FrameLayout dispatch result is used instead.
            eventRecorder.onTouchEvent(new DragPointer(event, pendingCancelEvent), null);
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.logError(TAG, "Failed to register drag event.", e);
            result = super.dispatchDragEvent(event);
        }

        // Only location and drop events are forwarded to the parent. Other actions return true, or
        // the fallback result if recording failed.
        if (action == DragEvent.ACTION_DRAG_LOCATION || action == DragEvent.ACTION_DROP) {
            dispatchingDrag = true;
            int oldRight = getRight();
            setRight(getLeft()); // collapse this view so the parent does not route the event back to it

            result = container.dispatchDragEvent(event);

            // Restoring the width and clearing the flag right away keeps the view collapsed only
            // while the parent dispatches.
            setRight(oldRight);
            dispatchingDrag = false;
        }

        if (action == DragEvent.ACTION_DRAG_ENDED) {
            dragState.clearAll();
        }

        return result;
    }

    /**
     * Shifts the event from this view's coordinates into the target's by the difference in their
     * X/Y positions, and dispatches only if the point falls inside the target's size. For example,
     * with the overlay at x=0 and a sibling at x=100, a touch at x=150 reaches the sibling as
     * x=50. The shift is undone afterwards so the same event can be tried on the next sibling.
     */
    private boolean dispatchTouchToView(View view, MotionEvent motionEvent)
    {
        // The parent's children include this overlay, and skipping it stops the event from looping
        // back here.
        if(view == this)
            return false;
        float offsetX = getX() - view.getX();
        float offsetY = getY() - view.getY();
        float x = motionEvent.getX() + offsetX;
        float y = motionEvent.getY() + offsetY;
        if(x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight())
            return false;
        motionEvent.offsetLocation(offsetX, offsetY);
        boolean handled = view.dispatchTouchEvent(motionEvent);
        motionEvent.offsetLocation(-offsetX, -offsetY);
        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if(passThrough)
            return super.dispatchTouchEvent(motionEvent);

        boolean result = false;

        if(hostProvider.isRunning())
        {
            try
            {
                eventRecorder.onTouchEvent(new TouchEventWrapper(motionEvent), this);
            }
            catch(Exception | OutOfMemoryError ex)
            {
                DebugLogger.logError(TAG, "Failed to register touch event.", ex);
                // If recording fails, the touch is dropped entirely rather than forwarded.
                return false;
            }

            if(motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL)
                this.pendingCancelEvent = new TouchEventWrapper(MotionEvent.obtain(motionEvent));
            else
                this.pendingCancelEvent = null;

            if (getParent() instanceof ViewGroup) {

                boolean dispatched = false;

                ViewGroup viewGroup = (ViewGroup)getParent();

                // Forward the touch to the sibling views, topmost first in a FrameLayout
                if(viewGroup instanceof FrameLayout)
                {
                    for (int i=viewGroup.getChildCount()-1; i>=0; i--)
                    {
                        dispatched = dispatchTouchToView(viewGroup.getChildAt(i), motionEvent);
                        if (dispatched)
                            break;
                    }
                }
                else
                {
                    // Other layouts try their children in index order from 0.
                    for (int i=0; i<viewGroup.getChildCount(); i++)
                    {
                        dispatched = dispatchTouchToView(viewGroup.getChildAt(i), motionEvent);
                        if (dispatched)
                            break;
                    }
                }

                // The touch is reported as consumed whenever a ViewGroup parent exists, even if no
                // sibling took it.
                result = true;

                if(!dispatched)
                {
                    // A touch that no sibling takes goes to the resumed Activity; if there is
                    // none, the touch is dropped.
                    Activity activity = hostProvider.getResumedActivity();
                    if(activity != null)
                        activity.onTouchEvent(motionEvent);
                }
            }
        }

        // When the monitor is stopped, false is returned so the touch continues to the views
        // beneath.
        return result;
    }

    @Override
    public void setAlpha(float alpha) {
        // In recording mode, alpha changes are ignored, and so are the tint, clip-bounds and
        // foreground setters below.
        if(passThrough)
            super.setAlpha(alpha);
    }

    @Override
    public void setBackground(Drawable background) {
        if(passThrough)
            super.setBackground(background);
        else
            if(background instanceof ColorDrawable && ((ColorDrawable)background).getColor() ==
                AppContextHolder.getContext().getResources().getColor(android.R.color.transparent))
                super.setBackground(background);
    }

    @Override
    public void setBackgroundColor(int color) {
        if(passThrough)
            super.setBackgroundColor(color);
        else
            super.setBackgroundColor(AppContextHolder.getContext().getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        if(passThrough)
            super.setBackgroundDrawable(background);
        else
        if(background instanceof ColorDrawable && ((ColorDrawable)background).getColor() ==
                AppContextHolder.getContext().getResources().getColor(android.R.color.transparent))
            super.setBackgroundDrawable(background);
    }

    @Override
    public void setBackgroundResource(int resid) {
        if(passThrough)
            super.setBackgroundResource(resid);
        else
            setBackgroundColor(0);
    }

    @Override
    public void setBackgroundTintBlendMode(BlendMode blendMode) {
        if(passThrough)
            super.setBackgroundTintBlendMode(blendMode);
    }

    @Override
    public void setBackgroundTintList(ColorStateList tint) {
        if(passThrough)
            super.setBackgroundTintList(tint);
    }

    @Override
    public void setBackgroundTintMode(PorterDuff.Mode tintMode) {
        if(passThrough)
            super.setBackgroundTintMode(tintMode);
    }

    @Override
    public void setClipBounds(Rect clipBounds) {
        if(passThrough)
            super.setClipBounds(clipBounds);
    }

    @Override
    public void setForeground(Drawable foreground) {
        if(passThrough)
            super.setForeground(foreground);
    }

    @Override
    public void setForegroundTintBlendMode(BlendMode blendMode) {
        if(passThrough)
            super.setForegroundTintBlendMode(blendMode);
    }

    @Override
    public void setForegroundTintList(ColorStateList tint) {
        if(passThrough)
            super.setForegroundTintList(tint);
    }

    @Override
    public void setForegroundTintMode(PorterDuff.Mode tintMode) {
        if(passThrough)
            super.setForegroundTintMode(tintMode);
    }

    @Override
    public void setId(int id) {
        if(passThrough)
            super.setId(id);
        else
            super.setId(R.id.jalvibex_invisible_view);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        if(passThrough)
            super.setLayoutParams(params);
        else
        {
            // The passed params object is changed in place, so the caller's LayoutParams also ends
            // up match-parent.
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            super.setLayoutParams(params);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if(passThrough)
            super.setPadding(left, top, right, bottom);
        else
            super.setPadding(0, 0, 0, 0);
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        if(passThrough)
            super.setPaddingRelative(start, top, end, bottom);
        else
            super.setPaddingRelative(0, 0, 0, 0);
    }
}
