/*
 * Writes the three user-defined string fields as UserField1, UserField2 and UserField3 elements.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class UserDefinedFieldsSerializer implements IXMLSerializer<UserDefined> {
    private static final String USER_FIELD1_TAG = "UserField1";
    private static final String USER_FIELD2_TAG = "UserField2";
    private static final String USER_FIELD3_TAG = "UserField3";

    @Override
    public <U extends UserDefined> void writeObject(IXMLWriter writer, U defined)
            throws XMLSerializerException {
        // All three fields are written each time in numeric order, whatever their values.
        writer.writeString(null, USER_FIELD1_TAG, defined.getField1());
        writer.writeString(null, USER_FIELD2_TAG, defined.getField2());
        writer.writeString(null, USER_FIELD3_TAG, defined.getField3());
    }
}
