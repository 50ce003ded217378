/*
 * Enumerates the kinds of route stop, each with a fixed integer code, and groups them through
 * predicates. Breaks, waits, layovers and delays form the BWL set, and breaks and layovers count
 * as off duty. A normal, serviceable stop is anything outside BWL, depot, load and maintenance.
 * fromInteger and toInteger convert between constants and their codes for storage or transport.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.R;

public enum StopType
{
    None(0),
    Stop(1),
    PaidBreak(2),
    UnpaidBreak(3),
    PaidWait(4),
    UnpaidWait(5),
    PaidOvernight(6),
    UnpaidOvernight(7),
    Depot(8),
    LoadStop(9),
    LoadMeetPoint(10),
    Delay(11),
    Unknown(12),
    Maintenance(13);

    public boolean isABreak()
    {
        return this == PaidBreak || this == UnpaidBreak;
    }

    public boolean isAWait()
    {
        return this == PaidWait || this == UnpaidWait;
    }

    public boolean isALayover()
    {
        return this == PaidOvernight || this == UnpaidOvernight;
    }

    /**
     * True for the paid and unpaid breaks, the paid and unpaid waits, both overnights, and Delay.
     */
    public boolean isABWL()
    {
        return isABreak() || isDelay() || isAWait() || isALayover();
    }

    /**
     * Waits and Delay fall in the BWL set but do not count as off duty.
     */
    public boolean isOffDutyType()
    {
        return isABreak() || isALayover();
    }

    public boolean isDelay()
    {
        return this == Delay;
    }

    /**
     * The string resource naming a break, wait, layover or delay; only meaningful when isABWL().
     */
    public int getBWLDisplayNameRes()
    {
        if (isABreak())
        {
            return R.string.stop_type_name_break;
        }
        if (isAWait())
        {
            return R.string.stop_type_name_wait;
        }
        if (isALayover())
        {
            return R.string.stop_type_name_layover;
        }
        // Any type that is not a break, wait or layover ends here, so a non-BWL type such as Stop
        // also gets the delay name.
        return R.string.stop_type_name_delay;
    }

    public boolean isADepot()
    {
        return this == Depot;
    }
    
    public boolean isUnknown()
    {
        return this == Unknown;
    }

    public boolean isMaintenance()
    {
        return this == Maintenance;
    }

    public boolean isALoadType()
    {
        return this == LoadStop || this == LoadMeetPoint;
    }

    /**
     * Only None, Stop and Unknown pass every test, so these three are the normal stops.
     */
    public boolean isANormalStop()
    {
        return !isABWL() && !isADepot() && !isALoadType() && !isDelay() && !isMaintenance();
    }

    public boolean isServiceable()
    {
        return isANormalStop();
    }

    /**
     * Codes 1 to 13 map to the matching constant; 0 and every other value, negative or above 13,
     * fall back to None.
     */
    public static StopType fromInteger(int value)
    {
        StopType st = StopType.None;

        switch (value)
        {
            case 1:
                st = StopType.Stop;
                break;
            case 2:
                st = StopType.PaidBreak;
                break;
            case 3:
                st = StopType.UnpaidBreak;
                break;
            case 4:
                st = StopType.PaidWait;
                break;
            case 5:
                st = StopType.UnpaidWait;
                break;
            case 6:
                st = StopType.PaidOvernight;
                break;
            case 7:
                st = StopType.UnpaidOvernight;
                break;
            case 8:
                st = StopType.Depot;
                break;
            case 9:
                st = StopType.LoadStop;
                break;
            case 10:
                st = StopType.LoadMeetPoint;
                break;
            case 11:
                st = StopType.Delay;
                break;
            case 12:
                st = StopType.Unknown;
                break;
            case 13:
                st = StopType.Maintenance;
        }
        return st;
    }

    /**
     * Returns the code given in the constant's declaration, which matches its case in fromInteger.
     * So fromInteger(x.toInteger()) gives x back for each of the 14 constants; for example Depot
     * gives 8 and 8 gives Depot.
     */
    public int toInteger()
    {
        return _value;
    }

    private final int _value;

    StopType(int value)
    {
        _value = value;
    }
}
