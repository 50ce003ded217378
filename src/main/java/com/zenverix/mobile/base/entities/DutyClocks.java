/*
 * Groups a list of duty clocks with the display strings and the flag that accompany them. The
 * constructor sets each text to an empty string, the special condition to "none" and showClocks to
 * false, so no getter returns null until a setter stores one.
 */
package com.zenverix.mobile.base.entities;

import java.util.ArrayList;

public class DutyClocks
{
    private String specialCondition;
    /**
     * Final with no setter, so callers fill or clear the clocks by mutating the list returned from
     * getClocks.
     */
    private final ArrayList<DutyClock> clocks;
    private String notAvailableText;
    private String violationText;
    private String noTimeText;
    private String lessThan1MinText;
    private boolean showClocks;

    public DutyClocks()
    {
        specialCondition = "none";
        clocks = new ArrayList<>();
        notAvailableText = "";
        violationText = "";
        noTimeText = "";
        lessThan1MinText = "";
        showClocks = false;
    }

    public String getSpecialCondition()
    {
        return specialCondition;
    }

    public void setSpecialCondition(final String specialCondition)
    {
        this.specialCondition = specialCondition;
    }

    /**
     * Returns the held list itself, so additions made through it become part of this object.
     */
    public ArrayList<DutyClock> getClocks()
    {
        return clocks;
    }

    public String getNotAvailableText()
    {
        return notAvailableText;
    }

    public void setNotAvailableText(final String notAvailableText)
    {
        this.notAvailableText = notAvailableText;
    }

    public String getViolationText()
    {
        return violationText;
    }

    public void setViolationText(final String violationText)
    {
        this.violationText = violationText;
    }

    public String getNoTimeText()
    {
        return noTimeText;
    }

    public void setNoTimeText(final String noTimeText)
    {
        this.noTimeText = noTimeText;
    }

    public String getLessThan1MinText()
    {
        return lessThan1MinText;
    }

    public void setLessThan1MinText(final String lessThan1MinText)
    {
        this.lessThan1MinText = lessThan1MinText;
    }

    public boolean isShowClocks()
    {
        return showClocks;
    }

    public void setShowClocks(final boolean showClocks)
    {
        this.showClocks = showClocks;
    }
}
