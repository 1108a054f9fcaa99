/*
 * Captures an activity's native view hierarchy as a ViewNode tree and stores it as a ViewTreeEvent
 * in the agent's event log. captureViewTree posts tree building to the main thread, where
 * buildViewTree walks the window, the decor view and every descendant recursively, recording
 * bounds and attributes for each node. Recording then moves to the executor. When an
 * AdditionalDataCapture handler is supplied, requestAdditionalData takes over recording: it
 * attaches a managed tree parsed from the handler's JSON before the event is stored.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.data.AdditionalDataCaptureCallback;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;
import com.jalvibex.library.util.RectSerializer;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton; the private constructor forces callers to go through getInstance.
 */
public class ViewTreeCapturer {
    private static final String LOG_TAG = "n5";

    // Static members and methods
    private static ViewTreeCapturer instance = null;

    private ViewTreeCapturer() {
    }

    /**
     * The method is synchronized, so the instance is created at most once.
     */
    public static synchronized ViewTreeCapturer getInstance() {
        if (instance == null) {
            synchronized (ViewTreeCapturer.class) {
                if (instance == null) {
                    instance = new ViewTreeCapturer();
                }
            }
        }

        return instance;
    }

    /**
     * Captures with the current time and no completion callback.
     */
    public void captureViewHierarchy(final Activity activity, final AdditionalDataCapture additionalDataCaptureHandler) {
        captureViewTree(activity, additionalDataCaptureHandler, null, System.currentTimeMillis());
    }

    public void captureViewTree(final Activity activity, final AdditionalDataCapture additionalDataCaptureHandler, final Runnable callback,
                                            final long timestamp) {
        // A timestamp of 0 is replaced by the event log's earliest timestamp; any other value is
        // kept.
        final long eventTime = timestamp == 0 ? AgentCore.getInstance().getEventLog().getEarliestTimestamp() : timestamp;

        TaskExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // The tree is built on the UI thread and recorded on the executor thread, and a
                // null root records nothing.
                final ViewNode root = buildViewTree(activity);
                if (root != null) {
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final ViewTreeEvent event = new ViewTreeEvent(eventTime);
                            event.nativeViewTree = root;

                            // When a handler exists, the event and callback are handed over and
                            // stored later from the handler's response, so this path must not
                            // store them again.
                            if (requestAdditionalData(additionalDataCaptureHandler, event, callback)) {
                                return;
                            }

                            AgentCore.getInstance().getEventLog().addViewTreeEvent(event);
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    });
                }
                // If got null means error occured. so nothing to store here.
            }
        });
    }

    /**
     * Returns false only for a null handler, which lets the caller store the event. Otherwise it
     * returns true at once and asks the handler, on the executor, for "vh" data. Whatever data
     * comes back, the event is stored and the callback queued once the handler responds. If the
     * request itself throws, the failure is logged and this event is not stored.
     */
    private boolean requestAdditionalData(final AdditionalDataCapture additionalDataCaptureHandler,
                                          final ViewTreeEvent event,
                                          final Runnable callback) {
        if (additionalDataCaptureHandler == null) {
            DebugLogger.log(LOG_TAG, "Additional data capture handler not set. Exiting", true);
            return false;
        }

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    additionalDataCaptureHandler.captureAdditionalData("vh", new AdditionalDataCaptureCallback() {
                        @Override
                        public void onAdditionalDataCaptured(String data) {
                            if (!StringUtils.isNullOrEmpty(data)) {
                                try {
                                    // Invalid or unparsable data leaves managedViewTree unset, and
                                    // the event is still stored with only the native tree.
                                    ViewNode managedViewTree = ViewNode.fromJson(data);
                                    if (managedViewTree != null) {
                                        event.managedViewTree = managedViewTree;
                                    } else {
                                        DebugLogger.log(LOG_TAG, "Invalid JSON data received from additional data capture", true);
                                    }
                                } catch (Exception ex) {
                                    DebugLogger.log(LOG_TAG, "Failed to create managed hierarchy view. Error:\n" + ex.getMessage(), true);
                                }
                            } else {
                                DebugLogger.log(LOG_TAG, "Empty data returned from additional data capture", true);
                            }

                            AgentCore.getInstance().getEventLog().addViewTreeEvent(event);

                            // The callback runs as a separate executor task after the event has
                            // been stored.
                            if (callback != null) {
                                TaskExecutor.execute(callback);
                            }
                        }
                    });
                } catch (Exception ex) {
                    DebugLogger.log(LOG_TAG, "Failed to request managed hierarchy view. Error:\n" + ex.getMessage(), true);
                }
            }
        });

        return true;
    }

    /**
     * Any exception while walking the views is logged with Log.e and yields null, which the caller
     * treats as nothing to record.
     */
    private ViewNode buildViewTree(Activity activity) {
        try {
            if (activity != null) {
                Window mainWindow = activity.getWindow();
                if (mainWindow != null) {
                    return buildWindowNode(mainWindow);
                }
            }
        } catch (Exception ex) {
            String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            Log.e(LOG_TAG, message);
        }

        return null;
    }

    /**
     * The window node has its origin at 0,0 and the decor view's size, with the decor view as its
     * single child.
     */
    private ViewNode buildWindowNode(Window mainWindow) {
        if (mainWindow != null) {
            ViewNode windowNode = new ViewNode();
            windowNode.setClassName(mainWindow.getClass().getName());
            Class superClass = mainWindow.getClass().getSuperclass();
            if (superClass != null) {
                windowNode.setBaseClassName(superClass.getName());
            }

            View rootView = mainWindow.getDecorView();
            windowNode.setSubitems(new ViewNode[] { buildViewNode(rootView) });
            // Before the first layout pass, getWidth and getHeight return 0.
            windowNode.setBounds(new ViewBounds(0, 0, rootView.getWidth(), rootView.getHeight()));

            fillWindowAttributes(windowNode, mainWindow);
            return windowNode;
        }

        return null;
    }

    /**
     * An exception partway through leaves the attributes read so far in the map, which is still
     * set on the node.
     */
    private void fillWindowAttributes(ViewNode windowNode, Window window) {
        HashMap<String, Object> attributes = new HashMap<>();

        try {
            attributes.put("is_active", window.isActive());

            attributes.put("is_floating", window.isFloating());

            // isWideColorGamut exists from API 27 (O_MR1), so older devices omit is_wide_color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                attributes.put("is_wide_color", window.isWideColorGamut());
            }

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (layoutParams != null) {
                attributes.put("window_type", layoutParams.type);
                attributes.put("alpha", layoutParams.alpha);
                attributes.put("title", layoutParams.getTitle()); // Window title
                attributes.put("flags", layoutParams.flags);
            }
        } catch (Exception ignored) {
        }

        windowNode.setOptions(attributes);
    }

    private ViewNode buildViewNode(View view) {
        if (view == null) {
            return null;
        }

        // Create node for this view
        ViewNode viewNode = new ViewNode();
        // The numeric view id as a string; views without an id give "-1" (View.NO_ID).
        viewNode.setId(String.valueOf(view.getId()));

        Class actualClass = view.getClass();
        Class superClass = actualClass.getSuperclass();

        viewNode.setClassName(actualClass.getName());
        if (superClass != null) {
            viewNode.setBaseClassName(superClass.getName());
        }

        // Location on screen is origin point of the view
        int[] originPoint = new int[2];
        // The origin uses absolute screen coordinates, combined with the view's own width and
        // height.
        view.getLocationOnScreen(originPoint);
        viewNode.setBounds(new ViewBounds(originPoint[0], originPoint[1], view.getWidth(), view.getHeight()));

        fillViewAttributes(view, viewNode);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            // Setup child nodes
            ViewNode[] childNodes = buildChildNodes(viewGroup);
            viewNode.setSubitems(childNodes);
        }

        return viewNode;
    }

    /**
     * Children are visited in index order and each subtree is built recursively; a null child
     * leaves a null slot in the array.
     */
    private ViewNode[] buildChildNodes(ViewGroup viewGroup) {
        int viewCount = viewGroup.getChildCount();
        ArrayList<ViewNode> childList = new ArrayList<>();

        for (int i = 0; i < viewCount; i++) {
            View child = viewGroup.getChildAt(i);
            childList.add(buildViewNode(child));
        }

        return childList.toArray(new ViewNode[0]);
    }

    private void fillViewAttributes(View view, ViewNode node) {
        HashMap<String, Object> attributes = new HashMap<>();
        // isShown also checks the ancestors, so hidden is true for a VISIBLE view whose parent is
        // not visible.
        attributes.put("hidden", !view.isShown());
        attributes.put("alpha", view.getAlpha());
        attributes.put("focusable", view.isFocusable());
        attributes.put("visibility", view.getVisibility());
        attributes.put("enabled", view.isEnabled());
        attributes.put("opaque", view.isOpaque());
        attributes.put("selected", view.isSelected());
        attributes.put("activated", view.isActivated());
        attributes.put("layer_type", view.getLayerType());
        attributes.put("hw_accelerated", view.isHardwareAccelerated());

        Rect rect = view.getClipBounds();
        // With its own clip bounds set, the view records true plus the serialized rect. Otherwise
        // the value mirrors the parent ViewGroup's clipChildren setting, and is false when the
        // parent is not a ViewGroup, as for the decor view.
        if (rect != null) {
            attributes.put("clip_to_bounds", Boolean.TRUE);
            int[] originPoint = new int[2];
            view.getLocationOnScreen(originPoint);
            attributes.put("clip_bounds", RectSerializer.serialize(rect));
        } else {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                attributes.put("clip_to_bounds", ((ViewGroup) parent).getClipChildren());
            } else {
                attributes.put("clip_to_bounds", Boolean.FALSE);
            }
        }

        rect = new Rect();
        // frame is the visible display area of the view's window, not the view's own rectangle.
        view.getWindowVisibleDisplayFrame(rect);
        attributes.put("frame", RectSerializer.serialize(rect));

        // min_size is stored as [width, height].
        attributes.put("min_size", new int[] { view.getMinimumWidth(), view.getMinimumHeight() });

        Integer color = null;
        Drawable background = view.getBackground();
        if (background != null) {
            // Only solid colors and ripples are resolved; other drawables record no
            // background_color.
            if (background instanceof ColorDrawable) {
                ColorDrawable colorDrawable = (ColorDrawable) background;
                color = colorDrawable.getColor();
            } else if (background instanceof RippleDrawable) {
                RippleDrawable rippleDrawable = (RippleDrawable) background;
                color = ViewUtils.getBackgroundColor(rippleDrawable, -1);
            }


            if (color != null) {
                // Stored as #RRGGBBAA with alpha last; e.g. 0x80FF0000 (half-transparent red)
                // becomes "#FF000080".
                int aColor = (color >> 24) & 0xFF;
                int rColor = (color >> 16) & 0xFF;
                int gColor = (color >> 8) & 0xFF;
                int bColor = color & 0xFF;
                String backgroundColorAttribute = "#" +
                        String.format("%02X", rColor) +
                        String.format("%02X", gColor) +
                        String.format("%02X", bColor) +
                        String.format("%02X", aColor);

                attributes.put("background_color", backgroundColorAttribute);
            }
        }

        if (view.getTag() != null) {
            String tagStr = view.getTag().toString();
            // Tags of 100 characters or more are left out.
            if (tagStr.length() < 100) {
                attributes.put("tag", tagStr);
            }
        }

        // Paddings are ordered top, right, bottom, left.
        attributes.put("paddings", new int[] { view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom(), view.getPaddingLeft() });

        node.setOptions(attributes);
    }
}
