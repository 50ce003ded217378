/*
 * Hosts one fragment under a toolbar layout. onCreate installs the toolbar as the action bar and,
 * on a first launch only, asks the subclass for the fragment to place in the container. The shared
 * ToolbarHelper then receives the post-create and menu callbacks.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.util.SystemStatusBarHelper;

public abstract class SingleFragmentActivity
        extends BaseActivity
{
    private Fragment _fragment;
    /**
     * Created when the activity is constructed and used by every callback below; subclasses reach
     * it through getToolbarHelper.
     */
    private ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_with_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        // On recreation the fragment manager restores the earlier fragment itself, so no new one
        // is built and _fragment stays null.
        if(savedInstanceState == null)
        {
            _fragment = onCreateFragment(savedInstanceState);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, _fragment)
                    .commit();
        }

        SystemStatusBarHelper.recolorByTheme(this);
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
        super.onCreateOptionsMenu(menu);
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The helper gets the first chance; the default handling runs only when it returns false.
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    protected ToolbarHelper getToolbarHelper() {
        return _toolbarHelper;
    }

    /**
     * Returns the fragment to host. It is called only from the first-launch branch of onCreate, so
     * the argument it receives is null.
     */
    protected abstract Fragment onCreateFragment(Bundle savedInstanceState);
}
