/*
 * Converts captured signature stroke data into a VectorImage, copying the stroke bounds and
 * splitting the point list into polylines.
 */
package com.zenverix.mobile.amx.util;

import android.graphics.Rect;

import com.zenverix.mobile.base.entities.Point;
import com.zenverix.mobile.base.entities.Polyline;
import com.zenverix.mobile.base.entities.Rectangle;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.VectorImage;

import java.util.ArrayList;
import java.util.List;

public final class SignatureHelper
{
	private SignatureHelper()
	{
	}

	/**
	 * Returns null when there is no signature. Null entries in the point list end the current
	 * stroke: for points A, B, null, C, D, null, the result holds two polylines, [A, B] and [C,
	 * D].
	 */
	public static VectorImage toVectorImage(Signature signature)
	{
		if (signature == null || !signature.hasSignature())
		{
			return null;
		}

		VectorImage vectorImage = new VectorImage();
		Rect bounds = signature.getSignatureStrokeData().getBounds();
		// Rectangle receives left, top, width and height, taken from the Rect's edges and size.
		vectorImage.setImageBounds(new Rectangle(bounds.left, bounds.top, bounds.width(), bounds.height()));

		vectorImage.setLines(new ArrayList<>());
		List<Point> polyLinePoints = new ArrayList<>();
		for (android.graphics.Point point : signature.getSignatureStrokeData().getPoints())
		{
			if (point != null)
			{
				polyLinePoints.add(new Point(point.x, point.y));
			}
			else
			{
				vectorImage.getLines().add(new Polyline(polyLinePoints));
				polyLinePoints.clear();
			}
		}
		return vectorImage;
	}
}
