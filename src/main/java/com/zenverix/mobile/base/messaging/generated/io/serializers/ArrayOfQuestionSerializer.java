/*
 * Writes an ArrayList of questions as repeated Question elements in list order, each through
 * QuestionSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.ArrayList;

/**
 * The type parameter is ArrayList, not List, so the writer accepts this serializer only for an
 * ArrayList or a subclass of it; a List of another kind does not compile here.
 */
public class ArrayOfQuestionSerializer implements IXMLSerializer<ArrayList<Question>> {
    private static final String QUESTION_TAG = "Question";

    @Override
    public <U extends ArrayList<Question>> void writeObject(IXMLWriter xmlWriter, U questions) throws XMLSerializerException {
        for (Question question : questions) {
            xmlWriter.write(null, QUESTION_TAG, QuestionSerializer.class, question);
        }
    }
}
