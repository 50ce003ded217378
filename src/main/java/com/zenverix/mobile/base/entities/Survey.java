/*
 * Holds a survey definition's key, code, description, the PerformedAt value it is default for, a
 * second survey key and a required flag. Identity for equals and hashCode rests on the code alone,
 * so two surveys with the same code match whatever their keys.
 */
package com.zenverix.mobile.base.entities;

public class Survey implements IPrimaryKeyed
{
    private PrimaryKey _key;
    private String _code;
    private String _description;
    private PerformedAt _defaultFor;
    private PrimaryKey _surveyKey;
    private boolean _isRequired;

    /**
     * Starts with empty code and description so equals and hashCode can run on a default instance.
     */
    public Survey()
    {
        _key = new PrimaryKey();
        _code = "";
        _description = "";
        _defaultFor = PerformedAt.None;
        _surveyKey = new PrimaryKey(-1L);
    }

    public Survey(PrimaryKey key, String code, String description, PerformedAt defaultFor, PrimaryKey surveyKey)
    {
        _key = key;
        _code = code;
        _description = description;
        _defaultFor = defaultFor;
        _surveyKey = surveyKey;
    }

    /**
     * Shares the argument's PrimaryKey objects rather than copying them.
     */
    public Survey(Survey survey)
    {
        this(survey._key, survey._code, survey._description, survey._defaultFor, survey._surveyKey);
    }

    public void setKey(PrimaryKey key)
    {
        _key = key;
    }

    @Override
    public PrimaryKey getKey()
    {
        return _key;
    }

    public void setCode(String code)
    {
        _code = code;
    }

    public String getCode()
    {
        return _code;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDefaultFor(PerformedAt performedAt)
    {
        _defaultFor = performedAt;
    }

    public PerformedAt getDefaultFor()
    {
        return _defaultFor;
    }

    public void setSurveyKey(PrimaryKey surveyKey)
    {
        _surveyKey = surveyKey;
    }

    public PrimaryKey getSurveyKey()
    {
        return _surveyKey;
    }

    /**
     * A setter despite its name; the no-argument overload below reads the flag.
     */
    public void isRequired(boolean isRequired)
    {
        _isRequired = isRequired;
    }

    public boolean isRequired()
    {
        return _isRequired;
    }

    /**
     * Equality uses only the code; a null code on this side throws. hashCode is overridden to
     * match.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object instanceof Survey && object != null)
        {
            Survey survey = (Survey)object;

            return (getCode().equals(survey.getCode()));
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // A null code hashes to 0, and equal codes give equal hashes, which keeps hashCode
        // consistent with the code-only equals above.
        return (getCode() == null) ? 0 : getCode().hashCode();
    }
}
