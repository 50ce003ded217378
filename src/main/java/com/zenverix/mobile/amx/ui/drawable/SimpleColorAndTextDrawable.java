/*
 * Paints a colored shape with centered text, mainly avatar-style circles showing a name's
 * initials. The factories hash the name into a fixed palette to pick colors and reduce it to two
 * letters. The constructor sets the ShapeDrawable fill color plus separate paints for text and
 * border. Each draw paints the superclass fill first, then the optional inset border, then the
 * text in a canvas translated to the bounds' top-left corner. Negative width, height or text size
 * mean those values come from the bounds at draw time.
 */
package com.zenverix.mobile.amx.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * ShapeDrawable which draws text with a shape defining its bounds.
 */
public class SimpleColorAndTextDrawable extends ShapeDrawable {
   private final String _text;

   private final Paint _textPaint;
   private final Paint _borderPaint;

   /**
    * Kept so drawBorder can pick an outline matching the filled shape.
    */
   private final RectShape _shape;

   private final int _height;
   private final int _width;
   private final int _textSize;
   private final int _borderWidth;
   private final int _color;

   /**
    * Corner radius for the border of a RoundRectShape; other shapes ignore it.
    */
   private final float _radius;

   /**
    * Palette indexed by getColor; its size of 17 is the modulus applied to the hash.
    */
   private static final List<Integer> COLORS = Arrays.asList(0xFFE57373,// 1 red
      0xFFF06292,// 2 pink
      0xFFBA68C8,// 3 purple
      0xFF9575CD,// 4 deep purple
      0xFF7986CB,// 5 indigo
      0xFF64B5F6,// 6 blue
      0xFF4FC3F7,// 7 sky blue
      0xFF4DD0E1,// 8 cyan
      0xFF4DB6AC,// 9 teal
      0xFF81C784,// 10 green
      0xFFAED581,// 11 light green
      0xFFFF8A65,// 12 deep orange
      0xFFD4E157,// 13 lime
      0xFFFFD54F,// 14 light yellow
      0xFFFFB74D,// 15 orange
      0xFFA1887F,// 16 brown
      0xFF90A4AE// 17 grey
   );

   private static int DEFAULT_CIRCLE_SIZE = 92;
   private static int DEFAULT_TEXT_SIZE = 48;
   private static int DEFAULT_BORDER_WIDTH = 8;


   /**
    * Filled circle in the name's palette color with white initials. A border width of -1 turns the
    * border off because drawBorder only draws widths above zero, and the radius of -1 is unused
    * for an oval.
    */
   public static SimpleColorAndTextDrawable createCircleWithInitials(String text) {
      return new SimpleColorAndTextDrawable(
         new OvalShape(),
         getColor(text),
         -1,
         getInitials(text),
         Color.WHITE,
         DEFAULT_TEXT_SIZE,
         Typeface.defaultFromStyle(Typeface.BOLD),
         -1,
         Color.WHITE,
         DEFAULT_CIRCLE_SIZE,
         DEFAULT_CIRCLE_SIZE
      );
   }

   /**
    * Inverse of createCircleWithInitials: white fill, with the initials and an 8 px border both in
    * the name's palette color.
    */
   public static SimpleColorAndTextDrawable createInverseCircleWithInitials(String text) {
      return new SimpleColorAndTextDrawable(
         new OvalShape(),
         Color.WHITE,
         -1,
         getInitials(text),
         getColor(text),
         DEFAULT_TEXT_SIZE,
         Typeface.defaultFromStyle(Typeface.BOLD),
         DEFAULT_BORDER_WIDTH,
         getColor(text),
         DEFAULT_CIRCLE_SIZE,
         DEFAULT_CIRCLE_SIZE
      );
   }

   public SimpleColorAndTextDrawable(RectShape shape, int color, int radius, String text, int textColor, int textSize,
                              Typeface typeface, int borderWidth, int borderColor, int width, int height) {
      super(shape);

      _shape = shape;
      _text = text;
      _radius = radius;
      _color = color;
      _textSize = textSize;
      _borderWidth = borderWidth;
      _width = width;
      _height = height;


      // text paint settings
      _textPaint = new Paint();
      _textPaint.setColor(textColor);
      _textPaint.setAntiAlias(true);
      // Fake bold is applied on top of whatever style the typeface has.
      _textPaint.setFakeBoldText(true);
      _textPaint.setStyle(Paint.Style.FILL);
      _textPaint.setTypeface(typeface);
      _textPaint.setTextAlign(Paint.Align.CENTER);

      // border paint settings
      _borderPaint = new Paint();
      _borderPaint.setColor(borderColor);
      _borderPaint.setStyle(Paint.Style.STROKE);
      _borderPaint.setStrokeWidth(borderWidth);

      // drawable paint color
      Paint paint = getPaint();
      // ShapeDrawable fills its shape with getPaint(), so the fill color is set on that paint
      // rather than on a paint of this class.
      paint.setColor(color);
   }

   @Override
   public void draw(Canvas canvas) {
      // The superclass fills the shape first so the border and text paint over it.
      super.draw(canvas);

      Rect r = getBounds();

      // draw border
      drawBorder(canvas);

      // Saving lets restoreToCount undo the translation, so the caller's later drawing is not
      // shifted.
      int count = canvas.save();
      canvas.translate(r.left, r.top);

      // draw text
      int width = _width < 0 ? r.width() : _width;
      int height = _height < 0 ? r.height() : _height;
      // With a negative text size the font is half the smaller side: in 92 by 60 bounds that is
      // 30.
      int fontSize = _textSize < 0 ? (Math.min(width, height) / 2) : _textSize;
      _textPaint.setTextSize(fontSize);
      // Ascent is negative and descent positive, so subtracting their mean moves the baseline down
      // until the text's vertical extent is centered; with ascent -40 and descent 10 the baseline
      // sits 15 px below the middle.
      canvas.drawText(_text, width / 2, height / 2 - ((_textPaint.descent() + _textPaint.ascent()) / 2), _textPaint);

      canvas.restoreToCount(count);
   }

   @Override
   public void setAlpha(int alpha) {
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
      return _width;
   }

   @Override
   public int getIntrinsicHeight() {
      return _height;
   }

   private void drawBorder(Canvas canvas) {
      if (_borderWidth > 0) {
         RectF rect = new RectF(getBounds());
         // A stroke is centered on its path, so insetting by half the width keeps the whole border
         // inside the bounds; an 8 px border is inset by 4 on each side.
         rect.inset(_borderWidth / 2, _borderWidth / 2);

         // Only OvalShape and RoundRectShape are matched; any other RectShape gets a plain
         // rectangle.
         if (_shape instanceof OvalShape) {
            canvas.drawOval(rect, _borderPaint);
         } else if (_shape instanceof RoundRectShape) {
            canvas.drawRoundRect(rect, _radius, _radius, _borderPaint);
         } else {
            canvas.drawRect(rect, _borderPaint);
         }
      }
   }

   private static int getColor(String text) {
      // Null or empty text maps to black instead of a palette entry.
      if (TextUtils.isEmpty(text)) {
         return Color.BLACK;
      }

      // The absolute hash is reduced modulo the palette size, so the same text always gets the
      // same color; a hash of 40 gives 40 % 17 = 6, the seventh entry.
      return COLORS.get(Math.abs(text.hashCode()) % COLORS.size());
   }

   /**
    * Returns up to two characters: the first character, then the first character of the second
    * space-separated word or, for a single word, the name's second character. "ann lee" gives
    * "AL", "bob" gives "BO" and "x" gives "X".
    */
   private static String getInitials(String name) {
      if (name == null) {
         return "";
      }

      name = name.trim();

      if (name.length() == 0) {
         return "";
      }

      StringBuilder initials = new StringBuilder();
      initials.append(name.charAt(0));

      // Splitting on a single space means a double space yields an empty second token, so "ann
      // lee" falls back to the second character and gives "AN".
      String[] names = name.split(" ");

      if (names.length > 1 && !TextUtils.isEmpty(names[1])) {
         initials.append(names[1].charAt(0));
      } else if (name.length() > 1) {
         initials.append(name.charAt(1));
      }
      // Uppercasing uses the device's default locale, so that locale's case rules apply.
      return initials.toString().toUpperCase(Locale.getDefault());
   }
}
