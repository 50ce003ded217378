/*
 * Resets the loaded route on the device after an optional confirmation, then shows the no-route
 * state. The one-argument constructor passes true, so the prompt then depends only on the base
 * class. The other constructor lets callers suppress the prompt.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Route;

import java.util.Date;

public class ResetRouteAction extends ConfirmAction
{
    private final boolean _showConfirmation;

    public ResetRouteAction(Context context)
    {
        this(context, R.string.reset_route, true);
    }

    public ResetRouteAction(Context context, int titleResId, boolean showConfirmation)
    {
        super(context, titleResId,
                context.getString(R.string.confirm_reset_route),
                R.drawable.ic_undelivered_light);

        _showConfirmation = showConfirmation;
    }

    @Override
    protected boolean shouldShowConfirmation()
    {
        // Both checks must agree. False from either side skips the prompt.
        return super.shouldShowConfirmation() && _showConfirmation;
    }

    @Override
    public void onConfirmed(Date effectiveDate)
    {
        new ManifestManipulator().resetRoute();
        showNext(Route.State.NoRouteLoaded);
    }
}
