/*
 * Base for button actions. Subclasses implement onClick(), which runs either from a view click or
 * from perform(). The view attached through setView is disabled while an action navigates, so taps
 * in between are ignored. Context and view are held weakly, so every use checks for null.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.view.View;

import com.zenverix.mobile.amx.RouteActivity;
import com.zenverix.mobile.amx.RouteFragment;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.entities.Route;

import java.lang.ref.WeakReference;

/**
 * Encapsulates the button label, text, icon and actions that occur on a button press.
 */
public abstract class Action implements View.OnClickListener
{
    /**
     * Null until setView is called, and until then enable and disable do nothing.
     */
    private WeakReference<View> _view;
    private final WeakReference<Context> _context;
    private final int _labelResourceId;
    private final int _iconResourceId;

    public Action(final Context context, final int labelResourceId)
    {
        this(context, labelResourceId, 0);
    }

    public Action(final Context context, final int labelResourceId, final int iconResourceId)
    {
        _context = new WeakReference<>(context);
        _labelResourceId = labelResourceId;
        _iconResourceId = iconResourceId;
    }

    public String getLabel()
    {
        return getStringAlias(_labelResourceId);
    }

    public int getImageResourceId()
    {
        return _iconResourceId;
    }

    /**
     * Shared entry point: both a view click and perform() call it by default.
     */
    public abstract void onClick();

    @Override
    public void onClick(final View v)
    {
        onClick();
    }

    public void setView(final View view)
    {
        _view = new WeakReference<>(view);
    }

    public void perform()
    {
        onClick();
    }

    protected Context getContext()
    {
        return _context.get();
    }

    protected final void showNext(final Class<? extends RouteFragment> nextFragment)
    {
        // Disabled first so a second tap cannot start a second navigation. This method does not
        // re-enable the view.
        disable();

        final Context context = getContext();
        if (context != null)
        {
            RouteActivity.showNextFrom(context, nextFragment);
        }
    }

    protected final void showNext(final Route.State nextState)
    {
        disable();
        final Context context = getContext();
        if (context != null)
        {
            RouteActivity.showNextFrom(context, nextState, Route.Type.Invalid);
        }
    }

    protected final View getView()
    {
        return _view != null ? _view.get() : null;
    }

    protected final void enable()
    {
        setEnabled(true);
    }

    protected final void disable()
    {
        setEnabled(false);
    }

    private void setEnabled(final boolean enabled)
    {
        View view = getView();

        if (view != null)
        {
            view.setEnabled(enabled);
            // Removing the listener, as well as disabling the view, stops clicks from reaching
            // onClick(). Enabling restores this action as the listener.
            view.setOnClickListener(!enabled
                    ? null
                    : this);
        }
    }

    /**
     * Looks the string up through TextAliasHelper, passing args for formatting, rather than
     * reading it straight from the context.
     */
    protected static String getStringAlias(final int stringId, Object... args)
    {
        return TextAliasHelper.getInstance().getString(stringId, args);
    }
}
