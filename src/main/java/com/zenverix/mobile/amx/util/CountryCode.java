package com.zenverix.mobile.amx.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryCode
{
    private final static Map<String, String> ISO3_TO_COUNTRYCODE_MAP;
    static
    {
        ISO3_TO_COUNTRYCODE_MAP = new HashMap<>();
        // Built once at class load. Keys are upper-cased alpha-3 codes, e.g. "USA" maps to "US".
        for (String countryCode : Locale.getISOCountries())
        {
            Locale locale = new Locale("", countryCode);
            ISO3_TO_COUNTRYCODE_MAP.put(locale.getISO3Country().toUpperCase(), countryCode);
        }
    }

    /**
     * Returns the two-letter country code for a three-letter ISO country code.
     *
     * @param iso3CountryCode the three-letter ISO country code
     * @return the two-letter country code, or an empty string if unknown
     */
    public static String getCountryCodeByISOCode(String iso3CountryCode)
    {
        if (iso3CountryCode == null) return "";
        // Lookup ignores case; null or unknown input yields an empty string.
        return ISO3_TO_COUNTRYCODE_MAP.getOrDefault(iso3CountryCode.toUpperCase(), "");
    }
}
