/*
 * Displays a web page whose address is passed in the url extra, inside an embedded WebView with
 * JavaScript and zoom enabled. Links clicked in the page open in the same view, and the toolbar
 * title follows each loaded page's title. Menu items reload the page or move through the WebView's
 * history. The system back action leaves the screen instead of stepping back through page history.
 */
package com.zenverix.mobile.amx;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.util.SystemStatusBarHelper;

public class WebViewActivity extends AppCompatActivity
{
    public static final String EXTRA_URL = "url";
    private WebView _webView;

    /**
     * Enabled at creation. On back it disables itself and re-dispatches, so the dispatcher falls
     * through to the activity's default back handling rather than to the WebView's history.
     */
    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            onBackPressedCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    };

    private final ToolbarHelper _toolbarHelper;

    public WebViewActivity()
    {
        _toolbarHelper = ToolbarHelper.getInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        _webView = findViewById(R.id.webView);

        _webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Returning false lets the WebView load each clicked link itself instead of
                // handing it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Keeps the screen title in step with the page after each load.
                setTitle(view.getTitle());
            }
        });

        SystemStatusBarHelper.recolorByTheme(this);

        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        Intent intent = getIntent();

        if(intent != null)
        {
            String urlExtra = intent.getStringExtra(EXTRA_URL);

            // If the extra is missing or empty, nothing is loaded and the view stays blank.
            if(urlExtra != null && !urlExtra.isEmpty() )
            {
                _webView.loadUrl(urlExtra);
            }
        }

        initActionBar();

        // Registered against this activity's lifecycle, so it is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    private void initActionBar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_web_view, menu);

        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // The toolbar's up arrow behaves like system back and leaves the screen.
        if (itemId == android.R.id.home)
        {
            getOnBackPressedDispatcher().onBackPressed();
        }
        else if(itemId == R.id.refresh_page)
        {
            _webView.reload();
        }
        else if(itemId == R.id.previous_page)
        {
            // Page history moves only through these menu items, and only when there is a page to
            // go to.
            if(_webView.canGoBack())
                _webView.goBack();
        }
        else if(itemId == R.id.next_page)
        {
            if(_webView.canGoForward())
                _webView.goForward();
        }

        // Every item counts as handled, so unmatched items never reach the toolbar helper or
        // super.
        return true;
    }


}
