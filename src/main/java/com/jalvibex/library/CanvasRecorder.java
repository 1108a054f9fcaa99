/*
 * Records drawing into an off-screen buffer, then copies the result onto a target bitmap.
 * beginCapture wraps the bitmap in a Canvas and returns the buffer's recording canvas.
 * finishCapture draws the buffer's bitmap onto that canvas and releases the buffer, so
 * beginCapture must come first.
 */
package com.jalvibex.library;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.O)
public class CanvasRecorder {
  private CanvasBuffer buffer;
  private Canvas canvas;

  public Canvas beginCapture(final Bitmap bitmap) {
    canvas = new Canvas(bitmap);

    if (buffer == null) {
      createBuffer(bitmap.getWidth(), bitmap.getHeight());
    }

    return buffer.beginRecording2();
  }

  public void finishCapture() {
    Bitmap bitmap = buffer.getBitmap();
    if (bitmap != null) {
      canvas.drawBitmap(bitmap, 0, 0, null);
      bitmap.recycle();
    }

    releaseBuffer();
  }

  private void createBuffer(final int width, final int height) {
    // A Picture-backed buffer is used from API 29, HardwareBitmapCanvas on 26 to 28, and lower
    // levels throw.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      buffer = new PictureCanvasBuffer(width, height);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      buffer = new HardwareBitmapCanvas(width, height);
    } else {
      throw new RuntimeException();
    }
  }

  public void releaseBuffer() {
    if (buffer != null) {
      buffer.reset();
      buffer = null;
    }
  }
}
