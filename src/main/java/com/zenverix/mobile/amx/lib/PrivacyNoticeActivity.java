/*
 * Shows a remote privacy notice page in a WebView under the app's toolbar. onCreate wires the
 * toolbar and loads the page. A custom WebViewClient catches links containing "mailto:" and hands
 * the rest of the text to an e-mail intent instead of navigating. The toolbar helper also receives
 * the post-create and menu callbacks.
 */
package com.zenverix.mobile.amx.lib;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.BaseActivity;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.util.ContactPrivacySupport;

/**
 * Activity for the mobile privacy notice
 */
public class PrivacyNoticeActivity extends BaseActivity {
    private static final String PRIVACY_NOTICE_URL = "https://vendor.example/mobile-privacy-notice";
    /**
     * Set when the activity object is constructed, before onCreate, so the helper is bound to this
     * instance for its whole life.
     */
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
    private WebView webView;

    /* ****************************************************************
     *                    LIFE CYCLE METHODS
     *****************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the toolbar and web_view IDs looked up below, otherwise
        // findViewById returns null.
        setContentView(R.layout.activity_third_party_attribution);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);
        // Assigned before loadPrivacyNotice, which uses this field.
        webView = findViewById(R.id.web_view);
        loadPrivacyNotice();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        _toolbarHelper.onPostCreate(savedInstanceState);
    }

    /* ****************************************************************
     *                    ANDROID METHODS
     *****************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    /* ****************************************************************
     *                    LOCAL METHODS
     *****************************************************************/

    /**
     * Loads the privacy notice into the web view.
     */
    private void loadPrivacyNotice() {
        // JavaScript is turned on before loadUrl so the page runs its scripts from the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(createWebViewClient());
        webView.loadUrl(PRIVACY_NOTICE_URL);
    }

    /**
     * Creates a client that opens mailto links in an e-mail app.
     */
    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches any URL containing the scheme text anywhere, not only at the start;
                // replace then strips every occurrence, so "mailto:someone" becomes "someone".
                if (url.contains("mailto:")) {
                    String email = url.replace("mailto:","");
                    ContactPrivacySupport support = new ContactPrivacySupport();
                    startActivity(support.createEmailIntent(email));
                    // Returning true tells the WebView the link was handled, so the page stays
                    // where it is.
                    return true;
                }
                // Other URLs fall through to the default, which lets the WebView load them in
                // place.
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the helper handles the item, the superclass is never asked.
        return _toolbarHelper.onOptionsItemSelected(item) ||
                super.onOptionsItemSelected(item);
    }

}
