/*
 * Two static methods each start a view Animation of fixed length that sets the view's layout
 * height on every frame and asks for a new layout. expand measures the content first to find its
 * end height, while collapse starts from the height last measured. Both end with the height set
 * back to wrap content, so the two can alternate on the same view.
 */
package com.zenverix.mobile.amx.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view open from nothing to its full height, or shrinks it shut and hides it.
 */
public class DropdownAnimator
{
	private static final int DURATION_MILLIS = 200;

	public static void expand(final View view)
	{
		// Measures at the parent's exact width with unlimited height, giving the height the
		// content needs at that width. The parent must already be laid out, because before layout
		// its width is 0.
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = view.getMeasuredHeight();

		// Starts at a height of 1 because some views do not lay out at 0.
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);

		Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// At the end the view goes back to wrapping its content.
				view.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		animation.setDuration(DURATION_MILLIS);
		view.startAnimation(animation);
	}

	public static void collapse(final View view)
	{
		final int initialHeight = view.getMeasuredHeight();

		Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				if (interpolatedTime == 1)
				{
					view.setVisibility(View.GONE);
					// The height is restored so a later expand measures the content again.
					view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				else
				{
					// The height falls linearly with time, e.g. from 200 px at time 0.25 it is 200
					// - 50 = 150.
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		animation.setDuration(DURATION_MILLIS);
		view.startAnimation(animation);
	}
}
