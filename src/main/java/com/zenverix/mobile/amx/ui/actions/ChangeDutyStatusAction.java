package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;

import java.util.Date;

/**
 * A {@link ConfirmAction} that always asks for confirmation and then launches the compliance module to change
 * the duty status
 */
public class ChangeDutyStatusAction extends ConfirmAction
{
    public ChangeDutyStatusAction(Context context)
    {
        super(context, R.string.change_duty_status, R.string.would_you_like_to_change_your_duty_status);
    }

    @Override
    public void onConfirmed(Date invokedTime)
    {
        ModuleProvider.getComplianceModuleProvider().startModule(getContext());
    }

    /**
     * Overridden so the prompt shows even where confirmations would otherwise be skipped.
     */
    @Override
    protected boolean shouldShowConfirmation()
    {
        return true;
    }
}
