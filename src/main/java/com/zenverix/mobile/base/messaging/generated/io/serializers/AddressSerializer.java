/*
 * Writes an Address as seven child string elements, one for each address field, none of them in a
 * namespace.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class AddressSerializer implements IXMLSerializer<Address> {
    private static final String LINE1_TAG = "Line1";
    private static final String LINE2_TAG = "Line2";
    private static final String REGION1_TAG = "Region1";
    private static final String REGION2_TAG = "Region2";
    private static final String REGION3_TAG = "Region3";
    private static final String POSTAL_CODE_TAG = "PostalCode";
    private static final String COUNTRY_TAG = "Country";
    
    /**
     * Writes the tags in a fixed order: Line1, Line2, Region1, Region2, Region3, PostalCode,
     * Country. Reordering these calls changes the element order in the output. Each value goes to
     * writeString unchanged, exactly as the getter returns it.
     */
    @Override
    public <U extends Address> void writeObject(IXMLWriter xmlWriter, U address) throws XMLSerializerException {
        xmlWriter.writeString(null, LINE1_TAG, address.getLine1());
        xmlWriter.writeString(null, LINE2_TAG, address.getLine2());
        xmlWriter.writeString(null, REGION1_TAG, address.getRegion1());
        xmlWriter.writeString(null, REGION2_TAG, address.getRegion2());
        xmlWriter.writeString(null, REGION3_TAG, address.getRegion3());
        xmlWriter.writeString(null, POSTAL_CODE_TAG, address.getPostalCode());
        xmlWriter.writeString(null, COUNTRY_TAG, address.getCountry());
    }
}
