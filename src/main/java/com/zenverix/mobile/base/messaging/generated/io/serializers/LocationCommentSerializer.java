/*
 * Writes a location comment. Its own key and the location it belongs to come first as nested
 * elements, through PrimaryKeySerializer and LocationIdentitySerializer, followed by a Timestamp
 * date and the SenderName and Comment strings.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.LocationComment;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class LocationCommentSerializer implements IXMLSerializer<LocationComment>
{
    private static final String IDENTITY_TAG = "Identity", LOCATION_IDENTITY_TAG = "LocationIdentity", TIMESTAMP_TAG = "Timestamp",
                                SENDER_NAME_TAG = "SenderName", COMMENT_TAG = "Comment";

    @Override
    public <U extends LocationComment> void writeObject(IXMLWriter writer, U locationComment) throws XMLSerializerException
    {
        // Identity carries the comment's own key, separate from LocationIdentity.
        writer.write(null, IDENTITY_TAG, PrimaryKeySerializer.class, locationComment.getKey());
        writer.write(null, LOCATION_IDENTITY_TAG, LocationIdentitySerializer.class, locationComment.getLocationIdentity());
        writer.writeDate(null, TIMESTAMP_TAG, locationComment.getTimestamp());
        writer.writeString(null, SENDER_NAME_TAG, locationComment.getSenderName());
        // The Comment element is filled from getContent(), so the element name and the getter name
        // differ.
        writer.writeString(null, COMMENT_TAG, locationComment.getContent());
    }
}
