/*
 * Writes a list of FormControlInstance objects as repeated QuestionResponse elements, one for each
 * entry, each through QuestionResponseSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfQuestionResponseSerializer implements IXMLSerializer<java.util.List<FormControlInstance>> {
    private static final String QUESTION_RESPONSE_TAG = "QuestionResponse";

    @Override
    public <U extends List<FormControlInstance>> void writeObject(IXMLWriter xmlWriter, U questionResponses) throws XMLSerializerException {
        // The element tag is QuestionResponse even though the items are FormControlInstance
        // values; list order is kept, and an empty list writes nothing.
        for (FormControlInstance questionResponse : questionResponses) {
            xmlWriter.write(null, QUESTION_RESPONSE_TAG, QuestionResponseSerializer.class, questionResponse);
        }
    }
}
