/*
 * A screen component that shows text. The constructor creates one TextView, getView returns that
 * same instance every time, and setText writes straight into it.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zenverix.mobile.base.entities.ScreenComponent;

public class ScreenTextComponentView extends ScreenComponentView
{
    private final TextView _view;

    /**
     * The constructor is protected, so only code in this package or a subclass can create one.
     */
    protected ScreenTextComponentView(Context context, ScreenComponent screenComponent)
    {
        super(context, screenComponent);

        _view = new TextView(context);
    }

    @Override
    protected View getView()
    {
        return _view;
    }

    public void setText(CharSequence text)
    {
        _view.setText(text);
    }
}
