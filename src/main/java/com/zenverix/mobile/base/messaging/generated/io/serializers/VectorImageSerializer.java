/*
 * Writes a VectorImage as XML by passing its bounds rectangle to RectangleSerializer under a
 * Bounds element, and then its lines to ArrayOfPolylineSerializer under a Polylines element.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.VectorImage;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class VectorImageSerializer implements IXMLSerializer<VectorImage>
{
	private final String BOUNDS_TAG = "Bounds";
	private final String POLYLINES_TAG = "Polylines";

	@Override
	public <U extends VectorImage> void writeObject(IXMLWriter xmlWriter, U object) throws XMLSerializerException {
		xmlWriter.write(null, BOUNDS_TAG, RectangleSerializer.class, object.getImageBounds());
		xmlWriter.write(null, POLYLINES_TAG, ArrayOfPolylineSerializer.class, object.getLines());
	}
}
