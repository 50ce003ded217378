/*
 * Writes a survey assignment's performed-at value, assignment key, survey key, order id and line
 * item id as child elements.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class SurveyAssignmentSerializer implements IXMLSerializer<SurveyAssignment> {
    private static final String SURVEY_ASSIGNMENT_KEY = "SurveyAssignmentKey";
    private static final String PERFORMED_AT_TAG = "PerformedAt";
    private static final String SURVEY_KEY_TAG = "SurveyKey";
    private static final String ORDER_ID_TAG = "OrderId";
    private static final String LINE_ITEM_ID_TAG = "LineItemId";

    @Override
    public <U extends SurveyAssignment> void writeObject(IXMLWriter writer, U assignment)
            throws XMLSerializerException {
        // The performed-at value is converted with String.valueOf and written as a string, not
        // through a typed date or number method.
        writer.writeString( null, PERFORMED_AT_TAG, String.valueOf(assignment.getPerformedAt()) );
        // Both key objects are dereferenced to get their raw long values. A missing key therefore
        // throws a NullPointerException, unlike SurveySerializer, which passes its key object to
        // PrimaryKeySerializer.
        writer.writeLong( null, SURVEY_ASSIGNMENT_KEY, assignment.getKey().getValue() );
        writer.writeLong( null, SURVEY_KEY_TAG, assignment.getSurveyKey().getValue() );
        writer.writeString( null, ORDER_ID_TAG, assignment.getOrderId());
        writer.writeString( null, LINE_ITEM_ID_TAG, assignment.getLineItemId());
    }
}
