/*
 * A base class that pairs a ScreenComponent entity with an Android view. Subclasses build the view
 * and return it from getView. The save, restore and focus hooks do nothing by default, and
 * subclasses override them when they hold state.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenverix.mobile.base.entities.ScreenComponent;

public abstract class ScreenComponentView
{
    private final Context _context;
    /**
     * Only the constructor sets this field, and no method here changes it.
     */
    private ScreenComponent _screenComponent;

    public ScreenComponentView(Context context, ScreenComponent screenComponent)
    {
        _screenComponent = screenComponent;
        _context = context;
    }

    protected Context getContext()
    {
        return  _context;
    }

    protected ScreenComponent getScreenComponent()
    {
        return _screenComponent;
    }

    /**
     * Each subclass creates its view and returns it here.
     */
    protected abstract View getView();

    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
    }
}
