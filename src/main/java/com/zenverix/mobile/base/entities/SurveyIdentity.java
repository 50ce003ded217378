/*
 * Wraps a survey's PrimaryKey so it can be passed around as a survey identity; getValue reads the
 * key's number.
 */
package com.zenverix.mobile.base.entities;

public class SurveyIdentity
{
    private PrimaryKey _surveyKey;

    public SurveyIdentity()
    {
    }

    public SurveyIdentity(PrimaryKey surveyKey)
    {
        _surveyKey = surveyKey;
    }

    public SurveyIdentity(long surveyKeyValue)
    {
        _surveyKey = new PrimaryKey(surveyKeyValue);
    }

    public PrimaryKey getSurveyKey()
    {
        return _surveyKey;
    }

    public void setSurveyKey(PrimaryKey surveyKey)
    {
        this._surveyKey = surveyKey;
    }

    /**
     * Throws NullPointerException after the no-argument constructor until setSurveyKey supplies a
     * key.
     */
    public long getValue()
    {
        return _surveyKey.getValue();
    }
}
