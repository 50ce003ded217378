/*
 * Writes a survey's code and description, followed by a nested SurveyKey element.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class SurveySerializer implements IXMLSerializer<Survey> {
    private static final String CODE_TAG = "Code";
    private static final String DESCRIPTION_TAG = "Description";
    private static final String SURVEY_KEY_TAG = "SurveyKey";

    @Override
    public <U extends Survey> void writeObject(IXMLWriter writer, U survey)
            throws XMLSerializerException {
        writer.writeString( null, CODE_TAG, survey.getCode() );
        writer.writeString( null, DESCRIPTION_TAG, survey.getDescription() );
        // The key is delegated to PrimaryKeySerializer as a nested element, whereas
        // SurveyAssignmentSerializer writes the same key name as a bare long.
        writer.write( null, SURVEY_KEY_TAG, PrimaryKeySerializer.class,
                survey.getSurveyKey());
    }
}
