/*
 * Records drawing into a hardware render node and returns the result as a software ARGB_8888
 * bitmap. beginRecording2 creates the node and its recording canvas, and getBitmap ends the
 * recording and renders it.
 */
package com.jalvibex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.view.ThreadedRenderer;

class HardwareBitmapCanvas extends CanvasBuffer {
    private static final String TAG = "f1";
    private RenderNode renderNode;
    private RecordingCanvas displayCanvas;

    public HardwareBitmapCanvas(int width, int height) {
        super(width, height);
    }

    @Override
    public Bitmap getBitmap() {
        // Null until beginRecording2 succeeds, and again after reset.
        if (this.renderNode == null || this.displayCanvas == null) {
            return null;
        }
        Bitmap bmp = null;
        try {
            // Ends recording, so getBitmap should be called once per beginRecording2.
            this.renderNode.end(this.displayCanvas);
            // The hardware bitmap is copied into an immutable ARGB_8888 bitmap and then recycled;
            // if creation returns null, the method returns null.
            Bitmap bmpUnmuted = ThreadedRenderer.createHardwareBitmap(this.renderNode, this.width, this.height);
            if (bmpUnmuted != null) {
                bmp = bmpUnmuted.copy(Bitmap.Config.ARGB_8888, false);
                bmp.setPremultiplied(true);
                bmpUnmuted.recycle();
            }
        } catch (Exception e) {
            DebugLogger.logError(TAG, "error building bitmap", e);
        }
        return bmp;
    }

    @Override
    public void reset() {
        // Only drops the references; the recording is not ended.
        this.renderNode = null;
        this.displayCanvas = null;
    }

    @Override
    public Canvas beginRecording2() {
        try {
            // The node is sized and clipped to width by height. On an exception or a null canvas
            // the method returns null and keeps the earlier fields.
            RenderNode renderNode = RenderNode.create("HardwareCanvasApiO", null);
            renderNode.setLeftTopRightBottom(0, 0, this.width, this.height);
            renderNode.setClipToBounds(true);
            RecordingCanvas displayCanvas = renderNode.start(this.width, this.height);
            if (displayCanvas != null) {
                this.renderNode = renderNode;
                this.displayCanvas = displayCanvas;
                return displayCanvas;
            }
        } catch (Exception e) {
            DebugLogger.logError(TAG, "error creating canvas", e);
        }
        return null;
    }
}
