/*
 * Helpers for null-tolerant string equality, counting substrings and case-insensitive search.
 */
package com.zenverix.mobile.base.util;

import java.util.Locale;

public class StringUtils
{
    /**
     * Two nulls are equal, and null against a non-null value is false.
     */
    public static boolean equalsIgnoreCase(String string1, String string2)
    {
        if(null == string1)
        {
            return null == string2;
        }

        return string1.equalsIgnoreCase(string2);
    }

    public static int countOccurrences(String text, String findText)
    {
        int count = 0;
        int index = text.indexOf(findText);

        while(index >= 0)
        {
            count++;
            // Restarting one character after the last match counts overlapping matches: "aaa" with
            // "aa" gives 2. An empty findText matches at every index, so "ab" gives 3.
            index = text.indexOf(findText, index + 1);
        }

        return count;
    }

    public static boolean containsIgnoreCase(String text, String findText)
    {
        // Lowercases both strings with the device's default locale before testing containment.
        return text.toLowerCase(Locale.getDefault()).contains(findText.toLowerCase(Locale.getDefault()));
    }

    public static boolean equals(String string1, String string2)
    {
        if(null == string1)
        {
            return null == string2;
        }
        return string1.equals(string2);
    }
}
