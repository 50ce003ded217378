/*
 * Shows the acknowledgments for other software used in the app by loading a bundled HTML page into
 * a WebView. The toolbar and options menu are handled by the shared ToolbarHelper through
 * onCreate, onPostCreate and the menu callbacks.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;

/** Displays acknowledgment for other software used in this application. */
public class ThirdPartyAttributionActivity extends BaseActivity
{
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

    private WebView _webView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_third_party_attribution);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        _webView = (WebView)findViewById(R.id.web_view);
        _webView.loadUrl("file:///android_asset/licenses.html");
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
        // Unlike TaskListActivity, super is not called here, so the menu comes only from the
        // helper.
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
