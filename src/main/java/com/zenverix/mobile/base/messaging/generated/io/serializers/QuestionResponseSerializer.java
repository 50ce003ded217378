/*
 * Serializes one answered or unanswered form control instance as XML child elements. It writes the
 * whole form control as a nested Question element through QuestionSerializer, then the instance's
 * survey assignment key, descriptor, response type and repetition number. The answer fields are
 * added only when a question response is attached.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class QuestionResponseSerializer implements IXMLSerializer<FormControlInstance> {
    private static final String SURVEY_ASSIGNMENT_KEY ="SurveyAssignmentKey";
    private static final String QUESTION_TAG = "Question";
    private static final String ANSWERED_TIME_TAG = "AnsweredTime";
    private static final String REPETITION_NUMBER_TAG = "RepetitionNumber";
    private static final String DESCRIPTOR_TAG = "Descriptor";
    private static final String VALUE_TAG = "Value";
    private static final String IS_POSITIVE_TAG = "IsPositive";
    private static final String RESPONSE_TYPE_TAG = "ResponseType";

    @Override
    public <U extends FormControlInstance> void writeObject(IXMLWriter writer, U instance) throws XMLSerializerException {
        // The nested Question element repeats the descriptor that is also written a few lines
        // below, so a reader of the output can find it at either level.
        writer.write( null, QUESTION_TAG, QuestionSerializer.class,
                instance.getFormControl());
        // The key object is dereferenced here, so an instance without a survey assignment key
        // fails with a NullPointerException before any later element is written.
        writer.writeLong( null, SURVEY_ASSIGNMENT_KEY,
                instance.getSurveyAssignmentKey().getValue());
        writer.writeString( null, DESCRIPTOR_TAG, instance.getFormControl().getDescriptor());
        writer.write(null, RESPONSE_TYPE_TAG, ResponseTypeSerializer.class,
                instance.getResponseType());
        writer.writeInteger( null, REPETITION_NUMBER_TAG, instance.getRepetitionNumber());
        // An unanswered instance produces no Value, IsPositive or AnsweredTime elements at all,
        // rather than empty ones.
        if (instance.getQuestionResponse() != null) {
            writer.writeString( null, VALUE_TAG, instance.getQuestionResponse().getValue());
            writer.writeBoolean( null, IS_POSITIVE_TAG,
                    instance.getQuestionResponse().isPositive());
            writer.writeDate( null, ANSWERED_TIME_TAG,
                    instance.getQuestionResponse().getAnswerTime());
        }
    }
}
