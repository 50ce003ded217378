/*
 * Captures and redraws a signature as a series of strokes. Each touch is mapped through the
 * inverse of a scale-to-fit matrix into signature coordinates, stored in SignatureStrokeData and
 * appended to a Path, which onDraw renders through the forward matrix. onLayout builds that matrix
 * from the data's bounds when the data is valid. Otherwise it stamps the view's drawing rect as
 * the bounds, so new input is recorded in view coordinates. A finger-up adds a break, and
 * rebuildPath starts a new subpath after each null entry in the points.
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
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.SignatureStrokeData;

/**
 * This control will handle displaying signatures, and capturing of signature input.
 * 
 */
public class SignatureCanvas extends SurfaceView
{
    private static final int MAX_POINTS = 1000; // If we get here without a mouse-up event we will quietly ignore further points.
    private final Paint _paint;
    private SignatureStrokeData _signatureData;

    private final Path _path = new Path();

    /**
     * This matrix stays the identity until onLayout fits valid data. While it is the identity,
     * touches are stored as view pixels.
     */
    private Matrix _signatureMatrix = new Matrix();
    /**
     * This matrix changes only when invert succeeds. A matrix that cannot be inverted, such as one
     * with scale zero, leaves the previous inverse in place.
     */
    private Matrix _invertedSignatureMatrix = new Matrix();

    public SignatureCanvas(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // SurfaceView does not call onDraw by default, so without this line the path would never
        // be painted.
        setWillNotDraw(false);

        _signatureData = new SignatureStrokeData();

        _paint = new Paint();

        TypedValue color = new TypedValue();
        // The stroke color comes from a theme attribute. Passing true resolves references through
        // to the final color value.
        context.getTheme().resolveAttribute(R.attr.signatureStrokeColor, color, true);
        _paint.setColor(color.data);

        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(3f);
    }

    /**
     * This will clear the visible content and signature data.
     */
    public void clearSignature()
    {
        _signatureData.reset();
        rebuildPath();
    }

    /**
     * This will set the signature data and update the visual presentation.
     *
     * @param signatureData The data you'd like to showed as the signature.
     */
    public void setSignatureData(SignatureStrokeData signatureData)
    {
        _signatureData = signatureData;
        rebuildPath();
        // onLayout fits the new data to the view, also when the view is already laid out.
        requestLayout();
    }

    /**
     * This will retrieve the signature data as this user has entered it.
     */
    public SignatureStrokeData getSignatureData()
    {
        return _signatureData;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        Rect drawRect = new Rect();

        getDrawingRect(drawRect);

        if (_signatureData.isValid())
        {
            RectF signatureBounds = new RectF(_signatureData.getBounds());

            _signatureMatrix = getScaleToFitMatrix(signatureBounds, new RectF(drawRect));

            _signatureMatrix.invert(_invertedSignatureMatrix);
        }
        else
        {
            // With no valid data yet, the matrices are left as they are, and the data takes the
            // view rect as its bounds.
            _signatureData.setBounds(drawRect);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.concat(_signatureMatrix);

        canvas.drawPath(_path, _paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches are mapped back into signature space. For example, with scale 2 and a shift of
        // 10 in x, a touch at (50,40) becomes (20,20).
        float[] transformed = new float[]{event.getX(), event.getY()};

        _invertedSignatureMatrix.mapPoints(transformed);

        Point point =  new Point((int)transformed[0], (int)transformed[1]);

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                addPoint(point);
            }
            break;

            case MotionEvent.ACTION_MOVE:
            {
                addPoint(point);
            }
            break;

            // The final point is added before the break, so the next finger-down starts a new
            // subpath. Other actions are ignored, but the event is still consumed and the view
            // redrawn.
            case MotionEvent.ACTION_UP:
            {
                addPoint(point);
                _signatureData.addBreak();
            }
            break;

            default:
            break;
        }

        invalidate();

        return true;
    }

    private void addPoint(Point point)
    {
        // We restrict the number of points to prevent a 'forgotten' signature from growing our memory unbounded.
        if (_signatureData.getPoints().size() < MAX_POINTS)
        {
            Point lastPoint = _signatureData.getLastPoint();

            // A point equal to the previous one is skipped. When getLastPoint returns null, a new
            // subpath is started instead of drawing a line.
            if(lastPoint == null || !point.equals(lastPoint.x, lastPoint.y) )
            {
                _signatureData.add(point);

                if(lastPoint == null)
                {
                    _path.moveTo(point.x, point.y);
                }
                else
                {
                    _path.lineTo(point.x, point.y);
                }
            }
        }
    }

    private void rebuildPath()
    {
        _path.reset();

        Point lastPoint = null;
        for (Point point : _signatureData.getPoints())
        {
            if (point != null)
            {
                // After a null entry lastPoint becomes null, so the next point moves the pen
                // instead of drawing a joining line.
                if (lastPoint == null)
                {
                    _path.moveTo(point.x, point.y);
                }
                else
                {
                    _path.lineTo(point.x, point.y);
                }
            }

            lastPoint = point;
        }

        invalidate();
    }

    private Matrix getScaleToFitMatrix(RectF source, RectF destination)
    {
        Matrix matrix = new Matrix();

        RectF work = new RectF(source);

        // The smaller ratio keeps the aspect ratio. For example, a 400x100 source fitted into
        // 200x200 gives min(0.5, 2) = 0.5, which yields 200x50.
        float scale = Math.min(destination.width() / source.width(), destination.height() / source.height());

        matrix.setScale(scale, scale);

        matrix.mapRect(work, source);

        // The scaled source rect is measured, then shifted so its center lands on the
        // destination's center.
        matrix.postTranslate(destination.centerX() - work.centerX(), destination.centerY() - work.centerY());

        return matrix;
    }
}
