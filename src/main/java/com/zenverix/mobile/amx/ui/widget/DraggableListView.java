package com.zenverix.mobile.amx.ui.widget;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 *
 * A draggable list view class
 *
 * List view whose items can be reordered by dragging and dropping them
 */
public class DraggableListView extends ListView
{
    private static final float DROPTARGET_STROKE_WIDTH = 5.0f;
    private static final int SCROLL_OFFSET = 20;

    private boolean _isDragEnabled;
    private GestureDetector _gestureDetector;
    private OnItemDragListener _onItemDragListener;

    private int _dragSourcePosition = -1;
    private int _dropTargetPosition = -1;

    // These values are the top and bottom of the list as scaled by percentage,
    // and when a dragged touch goes beyond them, the list will scroll
    private float _minScrollBound = 0.0f;
    private float _maxScrollBound = Integer.MAX_VALUE;

    private final PointF _dragTouchPoint = new PointF();
    private final Paint _dropTargetPaint = new Paint();


    public DraggableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _dropTargetPaint.setColor(Color.BLUE);
        _dropTargetPaint.setStrokeWidth(DROPTARGET_STROKE_WIDTH); // width in pixels
    }

    public static boolean isDragSupported() {
        return true;
    }

    public boolean isDragEnabled()
    {
        return _isDragEnabled;
    }

    public void setDragEnabled(boolean enable)
    {
        if (!isDragSupported()) {
            _isDragEnabled = false;
            return;
        }

        _isDragEnabled = enable;
        if (_isDragEnabled) {
            setOnDragListener(new DragListener());
            _gestureDetector = new GestureDetector(getContext(), new StartDragGestureListener());
        }
        else {
            setOnDragListener(null);
            _gestureDetector = null;
        }
    }

    public OnItemDragListener getOnItemDragListener()
    {
        return _onItemDragListener;
    }

    public void setOnItemDragListener(OnItemDragListener listener)
    {
        _onItemDragListener = listener;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Let the gesture detector have first dibs on the touch event, it's looking for a press to start dragging
        return (_gestureDetector != null && _gestureDetector.onTouchEvent(ev)) || super.onTouchEvent(ev);
    }

    /** {@inheritDoc} */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        // If we're drawing and drop target position is in view; draw a line
        int dropTargetY = _dropTargetPosition - getFirstVisiblePosition();
        // dropTargetY counts the gaps between visible children, so it may equal getChildCount():
        // with 5 children, 5 means the gap below the last visible row.
        if (getChildCount() > 0 && dropTargetY >= 0 && dropTargetY <= getChildCount())
        {
            float lineY;
            // A gap above child k is drawn at the bottom of child k-1; gap 0 has no child above it
            // and uses the top of the first child.
            if (dropTargetY > 0 ) {
                lineY = getChildAt(dropTargetY - 1).getBottom();
            }
            else {
                lineY = getChildAt(0).getTop();
            }

            canvas.save();
            canvas.drawLine(0, lineY, canvas.getWidth(), lineY, _dropTargetPaint);
            canvas.restore();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        _minScrollBound = getHeight() * 0.2f; // Scroll if we're 20% from the top
        _maxScrollBound = getHeight() * 0.8f; // Scroll when we're 80% of the way down
    }

    protected void onDragLocationChanged(PointF location)
    {
        // Determine drop position
        int originalDropTarget = _dropTargetPosition;
        // The drop position is an insertion index in the whole list, not a child index, so it can
        // be one past the last visible item.
        _dropTargetPosition = getDropPositionAtPoint(location);

        // The validity check and redraw run only when the position changes, so a rejected target
        // stays -1 until the touch moves to another gap.
        if (originalDropTarget != _dropTargetPosition) {
            // If drop target is now invalid, clear it
            if (!isPositionValidForDrop(_dragSourcePosition, _dropTargetPosition)) {
                _dropTargetPosition = -1;
            }
            postInvalidate(); // Invalidate so that we re-draw the drop target line
        }

        onUpdateScrollBounds(location);
    }

    protected void onUpdateScrollBounds(PointF location)
    {
        // Update list scrolling if drag event is close to top or bottom of list
        int scrollTargetPosition;
        int scrollTargetOffset;
        // This reads the shared _dragTouchPoint, not the location argument; both are the same
        // object when called from the drag listener.
        if (_dragTouchPoint.y > _maxScrollBound) {
            scrollTargetPosition = getLastVisiblePosition();
            scrollTargetOffset = SCROLL_OFFSET;
        }
        else if (_dragTouchPoint.y <= _minScrollBound) {
            scrollTargetPosition = getFirstVisiblePosition();
            scrollTargetOffset = -SCROLL_OFFSET;
        }
        else {
            return;
        }

        //noinspection ConstantConditions
        setSelectionFromTop(scrollTargetPosition, getChildAt(scrollTargetPosition - getFirstVisiblePosition()).getTop() - scrollTargetOffset);
        postInvalidate(); // invalidate so that we re-draw
    }

    protected void onDrop(int sourcePosition, int targetPosition)
    {
        // A target of -1 means no valid gap was chosen, so the listener is not told and the drop
        // is discarded.
        if (targetPosition >= 0 && _onItemDragListener != null) {
            _onItemDragListener.onItemDropped(sourcePosition, targetPosition);
        }
    }

    protected void onDragEnded()
    {
        _dropTargetPosition = -1;
        postInvalidate();
    }

    protected boolean isPositionValidForDrag(int position)
    {
        // With no listener every position can be dragged and every target accepts a drop.
        if (_onItemDragListener == null)
        {
            return true;
        }

        return _onItemDragListener.isItemValidForDrag(position);
    }

    protected boolean isPositionValidForDrop(int sourcePosition, int targetPosition)
    {
        if (_onItemDragListener == null)
        {
            return true;
        }

        return _onItemDragListener.isItemValidForDrop(sourcePosition, targetPosition);
    }

    /**
     * An item counts as passed once the point is at or below its vertical centre. For a point in
     * the lower half of the third visible row, with first visible position 8, the result is 11.
     */
    private int getDropPositionAtPoint(PointF location)
    {
        int position = getFirstVisiblePosition();
        Rect rect = new Rect();

        for (int i = 0; i < getChildCount(); ++i)
        {
            View v = getChildAt(i);
            v.getHitRect(rect);

            if (location.y < rect.centerY())
            {
                break;
            }

            position++;
        }
        return position;
    }

    /**
     * Returning true for ACTION_DRAG_STARTED keeps this view receiving the rest of the drag's
     * events.
     */
    private class DragListener implements View.OnDragListener
    {
        @Override
        public boolean onDrag(View v, DragEvent event)
        {
            switch (event.getAction())
            {
                case DragEvent.ACTION_DRAG_LOCATION:    // Fall through
                case DragEvent.ACTION_DRAG_ENTERED:     // Fall through
                // A start, entry or move all refresh the touch point and the drop line the same
                // way.
                case DragEvent.ACTION_DRAG_STARTED:
                    _dragTouchPoint.x = event.getX();
                    _dragTouchPoint.y = event.getY();

                    onDragLocationChanged(_dragTouchPoint);
                    return true;

                case DragEvent.ACTION_DROP:
                    _dragTouchPoint.x = event.getX();
                    _dragTouchPoint.y = event.getY();

                    onDragLocationChanged(_dragTouchPoint);
                    // The location is refreshed first so the drop uses the gap under the final
                    // touch point.
                    onDrop(_dragSourcePosition, _dropTargetPosition);
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                // Leaving the list also clears the drop line; the source position is kept until
                // the next drag starts.
                case DragEvent.ACTION_DRAG_ENDED:
                    onDragEnded();
                    return true;
            }

            return false;
        }
    }

    private class StartDragGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public void onShowPress(MotionEvent e)
        {
            super.onShowPress(e);
            startDraggingForEvent(e);
        }

        private void startDraggingForEvent(MotionEvent event)
        {
            View itemView = null;
            int position = -1;
            Rect itemRect = new Rect();

            // Find the index of the item that was touched
            for (int i = 0; i < getChildCount(); ++i)
            {
                itemView = getChildAt(i);
                itemView.getHitRect(itemRect);
                // Hit rectangles are in this list's coordinates, the same space as the event's x
                // and y.
                if (itemRect.contains((int)event.getX(), (int)event.getY()))
                {
                    position = getFirstVisiblePosition() + i; // Offset into entire list
                    break;
                }
            }

            // If the position is not valid, don't start dragging
            if (position == -1 || !isPositionValidForDrag(position))
            {
                return;
            }

            // Save off our source position
            _dragSourcePosition = position;

            // Tell the user the drag is beginning
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            //noinspection deprecation
            itemView.startDrag(ClipData.newPlainText(getContentDescription(), String.valueOf(position)),
                    new DragShadowBuilder(itemView) {
                        @Override
                        public void onDrawShadow(Canvas canvas)
                        {
                            super.onDrawShadow(canvas);
                            canvas.save();
                            // A translucent black fill over the normal shadow darkens the dragged
                            // copy.
                            canvas.drawARGB(0x19, 0x00, 0x00, 0x00);
                            canvas.restore();
                        }
                    },
                    getItemAtPosition(position),
                    0);
        }
    }

    public interface OnItemDragListener {
        /**
         * Called when an item was dropped in the list.
         *
         * @param sourcePosition the original position of the item before it was moved
         * @param targetPosition the new position after the item was dropped
         */
        void onItemDropped(int sourcePosition, int targetPosition);

        /**
         * Called to determine whether a provided position is a valid drag source.
         *
         * @param position a position in the list
         * @return true if the item at the position can be moved
         */
        boolean isItemValidForDrag(int position);

        /**
         * Called to determine whether an item can be moved to the provided target position.
         *
         * @param sourcePosition the position of the item being dragged
         * @param targetPosition the position where an item would be dropped
         * @return true if dragging the item to the target position is valid
         */
        boolean isItemValidForDrop(int sourcePosition, int targetPosition);
    }
}
