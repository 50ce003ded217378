/*
 * Writes a list of surveys as repeated Survey elements in list order, each through
 * SurveySerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfSurveySerializer implements IXMLSerializer<java.util.List<Survey>> {
    private static final String SURVEY_TAG = "Survey";

    @Override
    public <U extends List<Survey>> void writeObject(IXMLWriter xmlWriter, U surveys) throws XMLSerializerException {
        // An empty list writes nothing, and a null list makes the for-each throw
        // NullPointerException.
        for (Survey survey : surveys) {
            xmlWriter.write(null, SURVEY_TAG, SurveySerializer.class, survey);
        }
    }

}
