/*
 * Describes a rule that assigns a survey: the PerformedAt value it applies to, the survey it
 * assigns and a query string, with the survey key held inside a SurveyIdentity. Equality and
 * hashing use PerformedAt, the survey key value and the query compared without regard to case. The
 * rule's own key is left out, so copies with fresh keys still match their source.
 */
package com.zenverix.mobile.base.entities;

import java.util.Locale;
import java.util.Objects;

public class SurveyAssignmentRule implements IPrimaryKeyed
{
    private final PrimaryKey _key;
    private PerformedAt _performedAt;
    private final SurveyIdentity _surveyIdentity;
    private String _assignmentQuery;

    /**
     * Leaves the query null and, through the four-argument constructor, gives both keys fresh
     * PrimaryKeys.
     */
    public SurveyAssignmentRule()
    {
        this(PerformedAt.None, null);
    }

    public SurveyAssignmentRule(PerformedAt performedAt, String assignmentQuery)
    {
        this(new PrimaryKey(), performedAt, assignmentQuery, new PrimaryKey());
    }

    public SurveyAssignmentRule(PrimaryKey key, PerformedAt performedAt, String assignmentQuery, PrimaryKey surveyKey)
    {
        _key = key;
        _performedAt = performedAt;
        _surveyIdentity = new SurveyIdentity(surveyKey);
        _assignmentQuery = assignmentQuery;
    }

    /**
     * Gets a fresh key of its own and a new SurveyIdentity wrapping the same survey PrimaryKey
     * object as the source.
     */
    public SurveyAssignmentRule(SurveyAssignmentRule surveyAssignmentRule)
    {
        _key = new PrimaryKey();
        _performedAt = surveyAssignmentRule.getPerformedAt();
        _surveyIdentity = new SurveyIdentity(surveyAssignmentRule.getSurveyKey());
        _assignmentQuery = surveyAssignmentRule.getAssignmentQuery();
    }

    public PrimaryKey getKey()
    {
        return _key;
    }

    public PerformedAt getPerformedAt()
    {
        return _performedAt;
    }

    public void setPerformedAt(PerformedAt performedAt)
    {
        _performedAt = performedAt;
    }

    public PrimaryKey getSurveyKey()
    {
        return _surveyIdentity.getSurveyKey();
    }

    public String getAssignmentQuery()
    {
        return _assignmentQuery;
    }

    public void setAssignmentQuery(String assignmentQuery)
    {
        _assignmentQuery = assignmentQuery;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SurveyAssignment [_performedAt=").append(_performedAt.toString());
        builder.append(", _surveyKey=").append(_surveyIdentity.getValue());
        builder.append(", _assignmentQuery=").append(_assignmentQuery != null ? _assignmentQuery : "");
        builder.append("]");

        return builder.toString();
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }

        if (!(object instanceof SurveyAssignmentRule))
        {
            return false;
        }

        SurveyAssignmentRule surveyAssignment = (SurveyAssignmentRule)object;

        // A null query equals only a null query; otherwise queries match ignoring case, so "Abc"
        // equals "aBC".
        return (getPerformedAt() == surveyAssignment.getPerformedAt() &&
                getSurveyKey().getValue() == surveyAssignment.getSurveyKey().getValue() &&
                (_assignmentQuery == null && surveyAssignment.getAssignmentQuery() == null ||
                 _assignmentQuery != null && _assignmentQuery.equalsIgnoreCase(surveyAssignment.getAssignmentQuery())));
    }

    @Override
    public int hashCode()
    {
        // Upper-casing then lower-casing with the root locale folds case, so queries that
        // equalsIgnoreCase treats alike hash alike; for example "Abc" and "aBC" both become "abc".
        // The survey key value is boxed as a Long for Objects.hash.
        return Objects.hash(getPerformedAt(), getSurveyKey().getValue(),
                _assignmentQuery != null ? _assignmentQuery.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT) : null);
    }
}
