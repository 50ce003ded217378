/*
 * Runs at launch: it logs uptime and software version, forwards the launching intent's extras to
 * SplashScreenActivity and finishes.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.zenverix.mobile.amx.ui.presenters.ConfigurationPresenter;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

/**
 * Entry activity that passes its intent extras on to SplashScreenActivity.
 */
public class Main extends Activity
{
    private final ILog _logger = LogManager.getLogger("Main");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _logger.debugFormat("onCreate systemUptime:%d", SystemClock.uptimeMillis());
        ConfigurationPresenter configurationPresenter = new ConfigurationPresenter();
        _logger.debugFormat("onCreate version:%s", configurationPresenter.getSoftwareVersion());

        Intent i = new Intent(this, SplashScreenActivity.class);
        // Copies all extras of the launching intent into the new intent.
        i.putExtras(getIntent());
        startActivity(i);
        // Finishing keeps this activity out of the back stack.
        finish();
    }
}
