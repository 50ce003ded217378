/*
 * Maps each theme constant to a stable integer code, a localized display name, and light or dark
 * style resources with or without an action bar. Integers, names and the saved configuration
 * setting are resolved back to a constant, and any value that matches no constant falls back to
 * ZenverixLight through getDefaultTheme.
 */
package com.zenverix.mobile.amx.ui;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.lib.R;

public enum ApplicationTheme
{
    /**
     * ZenveRix Theme
     */
    ZenverixLight(0),
    /**
     * ZenveRix Dark Theme
     */
    ZenverixDark(1);

    /**
     * Integer code for the constant, 0 for ZenverixLight and 1 for ZenverixDark, set once by the
     * constructor.
     */
    private int _value;

    /**
     * Compares against each constant's code rather than indexing values(), so 1 gives ZenverixDark
     * while 5 or -1 falls through to the default theme.
     */
    public static ApplicationTheme fromInteger(int x) {
        if (x == ZenverixLight.toInteger()) {
            return ZenverixLight;
        } else if (x == ZenverixDark.toInteger()) {
            return ZenverixDark;
        }

        return getDefaultTheme();
    }
    /**
     * Parses an enum constant name such as "ZenverixDark"; null or an unknown name yields the
     * default theme instead of an exception.
     */
    public static ApplicationTheme fromString(String s) {
        try {
            return ApplicationTheme.valueOf(s);
        } catch (Exception ex) {
            return getDefaultTheme();
        }
    }
    public String getThemeName (Context context) {
        switch (this) {
            case ZenverixLight:
                return context.getString(R.string.theme_zenverix_light);
            case ZenverixDark:
                return context.getString(R.string.theme_zenverix_dark);
            // Reached only by a constant with no case above, which then gets a null display name.
            default:
                return null;
        }
    }

    public static ApplicationTheme getDefaultTheme() {
        return ApplicationTheme.ZenverixLight;
    }
    /**
     * Reads the theme name saved in configuration, so a missing or invalid setting resolves to
     * ZenverixLight.
     */
    public static ApplicationTheme getCurrent() {
        return ApplicationTheme.fromString((ConfigurationManager.getInstance().getApplicationTheme()));
    }
    /**
     * Returns the style resource id to apply for this theme, and any constant without its own case
     * gets the light style.
     */
    public int toSystemTheme(Context context) {
        switch (this) {
            case ZenverixLight:
                return R.style.ZenverixTheme;
            case ZenverixDark:
                return R.style.ZenverixThemeDark;
            default:
                return R.style.ZenverixTheme;
        }
    }
    /**
     * Same mapping as toSystemTheme, but to the NoActionBar variant of each style.
     */
    public int toSystemThemeNoActionBar(Context context) {
        switch (this) {
            case ZenverixLight:
                return R.style.ZenverixTheme_NoActionBar;
            case ZenverixDark:
                return R.style.ZenverixThemeDark_NoActionBar;
            default:
                return R.style.ZenverixTheme_NoActionBar;
        }
    }
    public int toInteger() {
        return _value;
    }

    ApplicationTheme(int value){
        _value = value;
    }

}
