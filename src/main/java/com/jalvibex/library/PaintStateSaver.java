/*
 * Saves a Paint's color, style and stroke width when constructed and writes those three back on
 * restore(); other Paint settings are not saved.
 */
package com.jalvibex.library;

import android.graphics.Paint;

public class PaintStateSaver {
  private final int color;
  private final Paint.Style style;
  private final float strokeWidth;
  private final Paint paint;

  public PaintStateSaver(final Paint paint) {
    this.paint = paint;
    color = paint.getColor();
    style = paint.getStyle();
    strokeWidth = paint.getStrokeWidth();
  }

  public void restore() {
    paint.setColor(color);
    paint.setStyle(style);
    paint.setStrokeWidth(strokeWidth);
  }
}
