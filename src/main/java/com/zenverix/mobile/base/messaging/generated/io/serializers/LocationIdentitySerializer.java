/*
 * Writes a service location identity as a nested ServerKey through PrimaryKeySerializer, followed
 * by the Region, Id and Type strings.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class LocationIdentitySerializer implements IXMLSerializer<ServiceLocationIdentity>
{
    /**
     * LocationSerializer uses the same Region, Id, Type and ServerKey names and also writes
     * ServerKey first, so the two outputs open with the same fields.
     */
    private static final String SERVER_KEY_TAG = "ServerKey", REGION_TAG = "Region", ID_TAG = "Id", TYPE_TAG = "Type";

    @Override
    public <U extends ServiceLocationIdentity> void writeObject(IXMLWriter writer, U locationIdentity) throws XMLSerializerException
    {
        writer.write(null, SERVER_KEY_TAG, PrimaryKeySerializer.class, locationIdentity.getServerKey());
        writer.writeString(null, REGION_TAG, locationIdentity.getRegion());
        writer.writeString(null, ID_TAG, locationIdentity.getId());
        writer.writeString(null, TYPE_TAG, locationIdentity.getType());
    }
}
