/*
 * Captures a Paint's flags, color without alpha, stroke width, style, text alignment and typeface
 * as an immutable value. newPaint rebuilds an equivalent Paint from it, and equals and hashCode
 * compare these settings, so two paints that differ only in alpha give equal options.
 */
package com.nortatro.blueprint.viewcore;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

class CommonPaintOptions {
  final int flags;
  final int color;
  final float strokeWidth;
  final Paint.Style style;
  final Paint.Align textAlign;
  final Typeface typeface;

  CommonPaintOptions(Paint paint) {
    final int argbColor = paint.getColor();
    // Rebuilding from red, green and blue yields alpha 255, so a half-transparent red is stored as
    // opaque red.
    this.color = Color.rgb(Color.red(argbColor), Color.green(argbColor), Color.blue(argbColor));
    this.flags = paint.getFlags();
    this.strokeWidth = paint.getStrokeWidth();
    this.style = paint.getStyle();
    this.textAlign = paint.getTextAlign();
    this.typeface = paint.getTypeface();
  }

  public Paint newPaint() {
    final Paint paint = new Paint();
    paint.setColor(color);
    paint.setFlags(flags);
    paint.setStrokeWidth(strokeWidth);
    // Null fields are skipped, which leaves the new Paint's defaults in place.
    if (style != null) paint.setStyle(style);
    if (textAlign != null) paint.setTextAlign(textAlign);
    if (typeface != null) paint.setTypeface(typeface);
    return paint;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CommonPaintOptions that = (CommonPaintOptions)o;

    if (flags != that.flags || color != that.color ||
        Float.compare(that.strokeWidth, strokeWidth) != 0
        || style != that.style || textAlign != that.textAlign) {
      return false;
    }

    // Typefaces are compared with equals, and null matches only null.
    return !(typeface != null ? !typeface.equals(that.typeface) : that.typeface != null);

  }

  @Override public int hashCode() {
    int result = flags;
    result = 31*result + color;
    result = 31*result + (strokeWidth != +0.0f ? Float.floatToIntBits(strokeWidth) : 0);
    result = 31*result + (style != null ? style.hashCode() : 0);
    result = 31*result + (textAlign != null ? textAlign.hashCode() : 0);
    result = 31*result + (typeface != null ? typeface.hashCode() : 0);
    return result;
  }
}
