/*
 * Draws a string centered inside a stroked circle as a fixed-size Drawable. The factory resolves
 * the theme's primary text color and derives pixel sizes from screen density. The constructor then
 * sets up one fill paint for the text and one stroke paint for the ring. draw centers both on the
 * current bounds, and the intrinsic size reports the circle's diameter.
 */
package com.zenverix.mobile.amx.ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class SimpleCircledTextDrawable extends Drawable {
   private final String _text;
   private final Paint _textPaint;

   private final Paint _circlePaint;

   private final float _radius;

   public static SimpleCircledTextDrawable createDefaultCircleWithText(Context context, String text) {

      final TypedValue textColor = new TypedValue();

      // With resolveRefs true the value either names a color resource or carries the color inline.
      // The ternary handles both, taking a color state list's default color in the first case and
      // the raw data in the second.
      context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, textColor, true);
      final int color = textColor.resourceId != 0
         ? context.getResources().getColorStateList(textColor.resourceId).getDefaultColor()
         : textColor.data;

      DisplayMetrics metrics = context.getResources().getDisplayMetrics();

      // At density 2 this gives a 40 px radius.
      float radius = 20 * metrics.density;

      // The radius is reused as the text size and the text color as the ring color, so both follow
      // the theme; at density 2 the stroke becomes 3 * 2 + 0.5 = 6.5 px.
      return new SimpleCircledTextDrawable(
         radius,
         text,
         color,
         radius,
         Typeface.defaultFromStyle(Typeface.NORMAL),
         color,
         3 * metrics.density + .5f);
   }


   public SimpleCircledTextDrawable(float radius, String text, int textColor, float textSize, Typeface typeface, int circleColor, float circleStrokeSize) {

      _text = text;
      _radius = radius;

      // text paint settings
      _textPaint = new Paint();
      _textPaint.setColor(textColor);
      _textPaint.setAntiAlias(true);
      _textPaint.setStyle(Paint.Style.FILL);
      _textPaint.setTypeface(typeface);
      _textPaint.setTextSize(textSize);
      // Centered alignment makes the x passed to drawText the middle of the string, so draw can
      // pass bounds.centerX directly.
      _textPaint.setTextAlign(Paint.Align.CENTER);

      // circle paint settings
      _circlePaint = new Paint();
      _circlePaint.setColor(circleColor);
      _circlePaint.setStyle(Paint.Style.STROKE);
      _circlePaint.setStrokeWidth(circleStrokeSize);
      _circlePaint.setAntiAlias(true);

   }


   @Override
   public void draw(Canvas canvas) {
      Rect bounds = getBounds();

      Rect textBounds = new Rect();

      _textPaint.getTextBounds(_text, 0, _text.length(), textBounds);
      // The baseline sits half the measured glyph height below the center, which puts the glyph
      // box around the center; the division is integer, so a 15 px tall glyph shifts by 7 px.
      canvas.drawText(_text, bounds.centerX(), bounds.centerY() + textBounds.height() / 2, _textPaint);

      // Shrinking by the full stroke width keeps the ring inside the intrinsic diameter: with
      // radius 40 and stroke 6.5 the oval is drawn at radius 33.5, so the stroke's outer edge
      // reaches 36.75.
      float radius = _radius - _circlePaint.getStrokeWidth();

      canvas.drawOval(new RectF(bounds.centerX() - radius, bounds.centerY() - radius, bounds.centerX() + radius, bounds.centerY() + radius),_circlePaint);
   }


   @Override
   public void setAlpha(int alpha) {
      // Alpha is applied to the text paint; the ring paint keeps its own alpha.
      _textPaint.setAlpha(alpha);
   }


   @Override
   public void setColorFilter(ColorFilter cf) {
      _textPaint.setColorFilter(cf);
   }


   @Override
   public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
   }


   @Override
   public int getIntrinsicWidth() {
      // Rounds the diameter to the nearest pixel: a 40 px radius reports 80, and 20.3 reports
      // (int) 41.1 = 41.
      return (int)(_radius * 2 + .5f);
   }


   @Override
   public int getIntrinsicHeight() {
      return (int)(_radius * 2 + .5f);
   }
}
