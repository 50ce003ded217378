/*
 * Writes a list of survey assignments as repeated SurveyAssignment elements in list order, each
 * through SurveyAssignmentSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfSurveyAssignmentSerializer implements IXMLSerializer<java.util.List<SurveyAssignment>> {
    private static final String SURVEY_ASSIGNMENT_TAG = "SurveyAssignment";

    @Override
    public <U extends List<SurveyAssignment>> void writeObject(IXMLWriter xmlWriter, U surveyAssignments) throws XMLSerializerException {
        // Each assignment gets its own element with no namespace; an empty list produces no
        // elements, and a null list throws NullPointerException.
        for (SurveyAssignment surveyAssignment : surveyAssignments) {
            xmlWriter.write(null, SURVEY_ASSIGNMENT_TAG, SurveyAssignmentSerializer.class, surveyAssignment);
        }
    }

}
