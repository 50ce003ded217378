/*
 * Writes an employee as four string child elements in a fixed order: Id, FirstName, LastName,
 * Region.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class EmployeeSerializer implements IXMLSerializer<Employee>
{
    /**
     * These strings become the element names in the output, so renaming one changes the XML that
     * readers expect.
     */
    private static final String ID_TAG = "Id", FIRST_NAME_TAG = "FirstName", LAST_NAME_TAG = "LastName", REGION_TAG = "Region";

    @Override
    public <U extends Employee> void writeObject(IXMLWriter writer, U employee) throws XMLSerializerException
    {
        // A null employee throws NullPointerException here.
        writer.writeString(null, ID_TAG, employee.getId());
        writer.writeString(null, FIRST_NAME_TAG, employee.getFirstName());
        writer.writeString(null, LAST_NAME_TAG, employee.getLastName());
        writer.writeString(null, REGION_TAG, employee.getRegion());
    }
}
