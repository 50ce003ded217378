package com.zenverix.mobile.amx.util;

import android.text.style.ClickableSpan;
import android.view.View;

import com.zenverix.mobile.amx.ui.actions.Action;

/** A {@link android.text.style.ClickableSpan} which will perform an {@link Action} when the span is clicked. */
public class ActionSpan extends ClickableSpan
{
    private Action _action;

    public ActionSpan(Action action)
    {
        _action = action;
    }

    @Override
    public void onClick(View view)
    {
        // A span built with a null action is inert: clicking it does nothing.
        if (_action != null)
        {
            _action.onClick();
        }
    }
}
