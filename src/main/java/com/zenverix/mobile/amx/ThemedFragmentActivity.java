package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.ui.ApplicationTheme;

/**
 * The base class for all activities that are themed
 */
public class ThemedFragmentActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TypedValue typedValue = new TypedValue();
        // windowNoTitle is read from the current theme before it is replaced, so the replacement
        // keeps the no-action-bar variant.
        boolean isNoTitle =
            getTheme().resolveAttribute(androidx.appcompat.R.attr.windowNoTitle, typedValue, true) &&
            Boolean.parseBoolean(typedValue.coerceToString().toString());

        ApplicationTheme theme = ApplicationTheme.getCurrent();

        setTheme(isNoTitle ? theme.toSystemThemeNoActionBar(this) : theme.toSystemTheme(this));
    }

    /**
     * Any stored theme other than ZenverixLight switches to ZenverixLight. The setting is saved
     * before recreate() so that onCreate applies the new theme.
     */
    protected void toggleNightMode()
    {
        ApplicationTheme current = ApplicationTheme.fromString(
            ConfigurationManager.getInstance().getApplicationTheme());

        ApplicationTheme theme =
            (current == ApplicationTheme.ZenverixLight)
            ? ApplicationTheme.ZenverixDark
            : ApplicationTheme.ZenverixLight;

        ConfigurationManager.getInstance().setApplicationTheme(theme.toString());

        recreate();
    }
}
