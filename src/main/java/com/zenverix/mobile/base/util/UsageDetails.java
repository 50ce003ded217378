/*
 * Records which app features were used as a bit set in one static long shared by the whole
 * process. Each UsageType owns the bit numbered by toInt(). set turns that bit on, clearAll zeroes
 * the whole set, and asHex renders it as hex text.
 */
package com.zenverix.mobile.base.util;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

public class UsageDetails
{
    public enum UsageType
    {
        // Triggers
        CallLocation(0),
        ArriveAndWait(1),
        AddBreak(2),
        StopListManipulation(3),
        MassManipulation(4),
        ItemDetails(5),
        AddItem(6),
        ScanCheck(7),
        ScanIncrement(8),
        SaveOSD(9),
        UpdateOSD(10),
        UpdateOver(11),
        UpdateShort(12),
        UpdateDamaged(13),
        CancelRemainingStops(14),
        PreviewRoute(15),
        ResetRoute(16),

        // Requirements
        Signature(17),
        Survey(18),
        SendNote(19),
        TakePicture(20),
        StopGeocode(21),
        VoiceNavigation(22),

        // Outcomes
        StopCancel(23),
        StopCancelWithReason(24),
        Undeliver(25),
        UndeliverWithReason(26),
        Redeliver(27),

        // Auto-Arrive/Auto-Depart
        AadAutoDepartOrigin(28),
        AadAutoArriveStop(29),
        AadAutoDepartStop(30),
        AadAutoArriveDestination(31),
        AadManualDepartOrigin(32),
        AadManualArriveStop(33),
        AadManualDepartStop(34),
        AadManualArriveDestination(35),
        AadSequence(36),
        AadCancel(37),
        AadCancelRemaining(38),
        AadTimeDepartStop(39),
        AadStartRoute(40),
        AadCompleteRoute(41),
        /**
         * The highest bit in use is 42. Values must stay below 64, because a long shift by n only
         * uses n mod 64.
         */
        Logon(42);


        private final int _value;

        UsageType(int value)
        {
            _value = value;
        }

        public int toInt()
        {
            return _value;
        }
    }

    private static final ILog _logger = LogManager.getLogger("UsageDetails");

    public static void set(UsageType type)
    {
        _logger.debug("Set " + type);
        // Setting the same type again has no effect. For example, AddBreak (bit 2, value 4) plus
        // ScanCheck (bit 7, value 128) gives 132, which asHex renders as "84".
        _value |= (1L << type.toInt());
    }
    public static void clearAll()
    {
        _value = 0L;
    }
    public static String asHex()
    {
        // Lowercase hex with no leading zeros. An empty set gives "0".
        return Long.toHexString(_value);
    }

    private static long _value;
}
