/*
 * Builds the about screen from a layout. A ConfigurationPresenter fills the version and
 * configuration texts, and two rows are wired to open the attribution and privacy notice screens.
 * The toolbar is handed to a ToolbarHelper, which then receives each later toolbar callback
 * (post-create, menu creation and item selection) from this activity.
 */
package com.zenverix.mobile.amx;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.lib.PrivacyNoticeActivity;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.ConfigurationPresenter;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;

/**
 * Shows the software version and build with the configuration in use, and opens the third party
 * licences and the privacy notice.
 */
public class AboutActivity extends BaseActivity
{
    /**
     * One helper per activity, created with this activity at construction; the lifecycle then
     * calls it in onCreate, onPostCreate and the menu callbacks, in that order.
     */
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar before the helper sets it up, so the menu callbacks
        // below act on this toolbar.
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        ConfigurationPresenter presenter = new ConfigurationPresenter();

        TextView versionText = findViewById(R.id.version_text);
        versionText.setText(presenter.getSoftwareVersion());

        // The details end with the server address as a link.
        TextView configurationText = findViewById(R.id.configuration_content);
        configurationText.setText(presenter.getDetails());
        // Without LinkMovementMethod the link spans in the details would be drawn but would not
        // respond to taps.
        configurationText.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.third_party_attribution).setOnClickListener(view ->
                startActivity(new Intent(this, ThirdPartyAttributionActivity.class)));
        findViewById(R.id.privacy_notice).setOnClickListener(view ->
                startActivity(new Intent(this, PrivacyNoticeActivity.class)));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items the helper does not consume fall through to the default handling.
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
