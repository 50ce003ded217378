package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.GpsSettingsHelper;

/**
 * A special {@link ConfirmAction} that first determines if the GPS is turned on.  If it is not, an alert is shown
 * allowing navigation to the GPS settings, when available, or continuing anyway.  If it is on, or the user
 * continues anyway, this action delegates to the {@link ConfirmAction}
 */
public abstract class CheckGpsAction extends ConfirmAction
{
    public CheckGpsAction(Context context, int labelResId, int messageResId)
    {
        // The message resource is resolved here because the parent takes message text.
        super(context, labelResId, context.getString(messageResId));
    }

    @Override
    public void onClick()
    {
        final Context ctx = getContext();

        // With GPS on, the normal confirmation flow runs with no extra dialog.
        if (GpsSettingsHelper.isGpsEnable(ctx)) {
            super.onClick();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
            dialogBuilder.setTitle(R.string.gps_is_disabled)
                .setMessage(R.string.enable_gps_message)
                .setNeutralButton(R.string.continue_anyway, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Continue anyway runs the normal confirmation flow as if GPS were on.
                        CheckGpsAction.super.onClick();
                    }
                });

            // The settings button is offered only when a settings screen can open; returning from
            // it does not resume the action.
            if (GpsSettingsHelper.isGpsSettingsActivityAvailable(ctx)) {
                dialogBuilder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ctx.startActivity(GpsSettingsHelper.getGpsSettingsActivityIntent());
                    }
                });
            }

            dialogBuilder.create().show();
        }
    }
}
