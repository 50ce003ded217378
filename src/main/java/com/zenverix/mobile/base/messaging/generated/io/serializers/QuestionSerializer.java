/*
 * Writes a form control's survey code, descriptor and sequence as XML child elements. When the
 * control is a Question, it also writes the question text, response type, valid response list and
 * required flag.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class QuestionSerializer implements IXMLSerializer<FormControl> {
    private static final String SURVEY_CODE_TAG = "SurveyCode";
    private static final String DESCRIPTOR_TAG = "Descriptor";
    private static final String SEQUENCE_TAG = "Sequence";
    private static final String RESPONSE_TYPE_TAG = "ResponseType";
    private static final String RESPONSE_LIST_TAG = "ResponseList";
    private static final String REQUIRED_TAG = "Required";
    private static final String TEXT_TAG = "Text";

    @Override
    public <U extends FormControl> void writeObject(IXMLWriter writer, U control)
            throws XMLSerializerException {
        writer.writeString( null, SURVEY_CODE_TAG, control.getSurveyCode());
        writer.writeString( null, DESCRIPTOR_TAG, control.getDescriptor());
        writer.writeInteger( null, SEQUENCE_TAG, control.getSequence());
        // A plain FormControl yields only the three common elements. A Question adds four more,
        // with its response type delegated to ResponseTypeSerializer.
        if (control instanceof Question) {
            Question question = (Question)control;
            writer.writeString( null, TEXT_TAG, question.getText());
            writer.write( null, RESPONSE_TYPE_TAG, ResponseTypeSerializer.class,
                    question.getResponseType() );
            // The valid responses go out as a single string element, so whatever form the getter
            // returns is sent unchanged.
            writer.writeString( null, RESPONSE_LIST_TAG, question.getValidResponses());
            writer.writeBoolean( null, REQUIRED_TAG, question.isResponseRequired());
        }
    }
}
