/*
 * Draws a captured signature inside an image view. Stroke points are turned into one Path, and on
 * each layout with valid data that path is scaled uniformly and centred in the view's drawing
 * rectangle minus a margin. Stroke and background colours come from theme attributes resolved
 * once. When the data is not valid, layout hands the padded rectangle to the data as its bounds.
 * onDraw only strokes the current path, and rebuildPath invalidates the view after each rebuild.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.SignatureStrokeData;

/**
 * An ImageView that draws a signature from its stroke data, scaled to fit
 * the view.
 */
public class SignatureView
        extends AppCompatImageView {

    private final Path _path = new Path();
    private Matrix _signatureMatrix = new Matrix();
    private final Paint _paint;
    private SignatureStrokeData _signatureData = new SignatureStrokeData();
    private Rect _drawingRect;

    private int _padding;

    public SignatureView(
            Context context) {

        this(context, null);
    }

    public SignatureView(
            Context context,
            AttributeSet attrs) {

        super(context, attrs);

        TypedValue signatureColor = new TypedValue();
        TypedValue backgroundColor = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.signatureStrokeColor, signatureColor, true);
        context.getTheme().resolveAttribute(R.attr.secondaryBackgroundColor, backgroundColor, true);

        _paint = new Paint();
        _paint.setColor(signatureColor.data);
        _paint.setStyle(Paint.Style.STROKE);
        setBackgroundColor(backgroundColor.data);

        float density = context.getResources().getDisplayMetrics().density;
        _paint.setStrokeWidth(2f * density);
        // The margin is 5 dp rounded to whole pixels, so density 2.0 gives (int)(10 + 0.5) = 10
        // px; the stroke is then 4 px wide.
        _padding = (int)((5f * density) + 0.5f);
        _drawingRect = new Rect();
    }

    public void setSignatureData(SignatureStrokeData sad) {

        _signatureData = sad;
        rebuildPath();
    }

    @Override
    protected void onLayout(
            boolean changed,
            int left,
            int top,
            int right,
            int bottom)
    {

        super.onLayout(changed, left, top, right, bottom);

        getDrawingRect(_drawingRect);
        _drawingRect.set(
                (_drawingRect.left + _padding),
                (_drawingRect.top + _padding),
                (_drawingRect.right - _padding),
                (_drawingRect.bottom - _padding)
        );

        if (_signatureData.isValid()) {

            _signatureMatrix = getScaleToFitMatrix(new RectF(_signatureData.getStrokeBounds()), new RectF(_drawingRect));
            // The path is rebuilt from the raw points before the transform, so repeated layouts do
            // not stack one scale on another.
            rebuildPath();
            _path.transform(_signatureMatrix);
        }
        else {

            _signatureData.setBounds(_drawingRect);
        }
    }

    @Override
    protected void onDraw(
            Canvas canvas) {

        super.onDraw(canvas);
        canvas.drawPath(_path, _paint);
    }

    private void rebuildPath() {

        _path.reset();
        Point lastPoint = null;

        // A null point ends a stroke; the next point starts a new one.
        for (Point currentPoint : _signatureData.getPoints()) {

            if (currentPoint != null) {

                // Points A, B, null, C give moveTo A, lineTo B, moveTo C, which makes two separate
                // strokes.
                if (lastPoint == null) {

                    _path.moveTo(currentPoint.x, currentPoint.y);
                }
                else {

                    _path.lineTo(currentPoint.x, currentPoint.y);
                }
            }

            // A null is stored here as well, which makes the next real point start a new stroke.
            lastPoint = currentPoint;
        }

        invalidate();
    }

    private Matrix getScaleToFitMatrix(
            final RectF source,
            final RectF dest) {

        Matrix matrix = new Matrix();
        RectF mappedDest = new RectF(source);

        float scaleX = dest.width() / source.width();
        float scaleY = dest.height() / source.height();
        // The smaller factor keeps the aspect ratio and keeps the whole signature inside dest; a
        // 200 x 100 source in a 100 x 100 dest gives 0.5 and 1, so the scale is 0.5.
        float scale = Math.min(scaleX, scaleY);

        matrix.setScale(scale, scale, dest.centerX(), dest.centerY());

        // The source is mapped through the scale, and the translation by the difference between
        // the two centres then puts the result exactly in the middle of dest.
        matrix.mapRect(mappedDest, source);
        float dx = dest.centerX() - mappedDest.centerX();
        float dy = dest.centerY() - mappedDest.centerY();

        matrix.postTranslate(dx, dy);

        return matrix;
    }
}
