/*
 * Writes a date-time set as two date child elements, Planned followed by Actual, through the
 * writer's date method.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class DateTimeSetSerializer implements IXMLSerializer<DateTimeSet>
{
    private static final String PLANNED_TAG = "Planned", ACTUAL_TAG = "Actual";

    @Override
    public <U extends DateTimeSet> void writeObject(IXMLWriter writer, U dateTimeSet) throws XMLSerializerException
    {
        // The set itself is not null-checked, so a null argument throws NullPointerException at
        // this getter.
        writer.writeDate(null, PLANNED_TAG, dateTimeSet.getPlanned());
        writer.writeDate(null, ACTUAL_TAG, dateTimeSet.getActual());
    }
}
