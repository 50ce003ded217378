/*
 * Writes a list of location comments as repeated LocationComment elements, one for each entry in
 * list order, each handled by LocationCommentSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.LocationComment;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfLocationCommentSerializer implements IXMLSerializer<java.util.List<LocationComment>> {
    private static final String LOCATION_COMMENT_TAG = "LocationComment";

    @Override
    public <U extends List<LocationComment>> void writeObject(IXMLWriter xmlWriter, U locationComments) throws XMLSerializerException {
        // An empty list produces no elements; a null list makes the for-each throw
        // NullPointerException before anything is written.
        for (LocationComment locationComment : locationComments) {
            xmlWriter.write(null, LOCATION_COMMENT_TAG, LocationCommentSerializer.class, locationComment);
        }
    }
}
