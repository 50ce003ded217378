package com.zenverix.mobile.amx.businesslogic;

import com.zenverix.mobile.base.entities.QuantityReasonCode;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helps manage reasons codes.
 */
public class ReasonCodeHelper {

    /**
     * Filter a list of {@link com.zenverix.mobile.base.entities.QuantityReasonCode} for the list of {@link com.zenverix.mobile.base.entities.QuantityReasonCode.CodeType} values.
     *
     * @param reasonCodes Reason codes to filter
     * @param codeTypes   Values to match
     * @return Matching reason codes, sorted by code
     */
    public static Set<QuantityReasonCode> filterReasonCodesByType(List<QuantityReasonCode> reasonCodes, EnumSet<QuantityReasonCode.CodeType> codeTypes) {
        // The TreeSet uses SortCodes for both order and equality, so two reason codes whose codes
        // compare equal are kept only once even if they are different objects.
        final Set<QuantityReasonCode> returnReasonCodes = new TreeSet<>(new SortCodes());

        for (QuantityReasonCode reasonCode : reasonCodes) {
            // Codes with no types are skipped; a code matching several requested types is still
            // added once because the set drops repeats.
            if (!reasonCode.getType().isEmpty()) {
                for (QuantityReasonCode.CodeType codeType : codeTypes) {
                    if (reasonCode.getType().contains(codeType)) {
                        returnReasonCodes.add(reasonCode);
                    }
                }
            }
        }

        return returnReasonCodes;
    }

    /**
     * Sorts reason codes by the code value.
     */
    private static class SortCodes implements Comparator<QuantityReasonCode> {
        @Override
        public int compare(QuantityReasonCode code1, QuantityReasonCode code2) {
            // Numeric codes sort by value, so "2" comes before "10"; if either code is not a
            // number, both are compared as plain strings.
            int value;
            try {
                Integer c1 = Integer.valueOf(code1.getCode());
                Integer c2 = Integer.valueOf(code2.getCode());

                value = c1.compareTo(c2);
            } catch (NumberFormatException ex) {
                // A mix of numeric and text codes falls back to string order per pair, so the
                // overall order is only consistent when all codes are of one kind.
                value = code1.getCode().compareTo(code2.getCode());
            }

            return value;
        }
    }
}
