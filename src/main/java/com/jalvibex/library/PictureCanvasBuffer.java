/*
 * Canvas buffer backed by a Picture: beginRecording2 starts a new recording at the buffer's size,
 * getBitmap ends it and renders it into a new ARGB_8888 bitmap, or returns null if no recording
 * was begun, and reset drops both references.
 */
package com.jalvibex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

class PictureCanvasBuffer extends CanvasBuffer {

  private Picture picture;
  private Canvas canvas;

  public PictureCanvasBuffer(final int width, final int height) {
    super(width, height);
  }

  @Override
  public Bitmap getBitmap() {
    Bitmap result = null;
    if (picture != null) {
      picture.endRecording();
      result = Bitmap.createBitmap(picture, width, height, Bitmap.Config.ARGB_8888);
    }
    return result;
  }

  @Override
  public void reset() {
    picture = null;
    canvas = null;
  }

  @Override
  public Canvas beginRecording2() {
    picture = new Picture();
    canvas = picture.beginRecording(width, height);
    return canvas;
  }
}
