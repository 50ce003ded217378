/*
 * Wraps a single SurveyResponse in a message tagged SurveyResponse; the response stays null until
 * setResponse is called.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.SurveyResponse;

public class SurveyResponseMessage extends Message {
    private SurveyResponse _response;

    public SurveyResponseMessage() {
        super(MessageType.SurveyResponse);

    }

    public void setResponse(SurveyResponse response) { _response = response; }
    public SurveyResponse getResponse() { return _response; }
}
