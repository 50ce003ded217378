/*
 * Adds an optional confirmation dialog before an action's work runs in onConfirmed. A tap goes
 * through onClick() with the current GMT time. A dialog is shown when a confirmation message
 * exists and either the route rules enable confirmation dialogs or the constructor flag forces
 * one. A positive answer calls onConfirmed with the tap time, and any other answer calls
 * onCancelled. perform() skips the dialog entirely.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.base.util.Clock;

import java.util.Date;

public abstract class ConfirmAction extends Action
{
    private final String _confirmMessage;
    /**
     * Set only by the boolean constructor and false otherwise, leaving the route rules alone to
     * decide.
     */
    private boolean _alwaysConfirm;

    public ConfirmAction(final Context context, final int labelResourceId, final int confirmMessageResourceId)
    {
        // Resolves the message through the text alias helper, while the icon constructor taking a
        // resource id uses context.getString.
        this(context, labelResourceId, getStringAlias(confirmMessageResourceId));
    }

    public ConfirmAction(final Context context, final int labelResourceId, final String confirmMessage)
    {
        super(context, labelResourceId);
        _confirmMessage = confirmMessage;
    }

    public ConfirmAction(final Context context, final int labelResourceId, final String confirmMessage, final int iconResourceId)
    {
        super(context, labelResourceId, iconResourceId);
        _confirmMessage = confirmMessage;
    }

    public ConfirmAction(final Context context, final int labelResourceId, final int confirmMessageResourceId, final int iconResourceId)
    {
        this(context, labelResourceId, context.getString(confirmMessageResourceId), iconResourceId);
    }

    public ConfirmAction(final Context context, final int labelResourceId, final int confirmMessageResourceId, final boolean alwaysConfirm)
    {
        this(context, labelResourceId, getStringAlias(confirmMessageResourceId));
        _alwaysConfirm = alwaysConfirm;
    }

    @Override
    public void onClick()
    {
        onClick(Clock.currentGMT());
    }

    protected boolean shouldShowConfirmation()
    {
        return (RouteRules.areConfirmationDialogsEnabled() || _alwaysConfirm);
    }

    /**
     * The time is captured at the tap, not at confirmation, so onConfirmed gets the moment the
     * button was pressed even if the dialog stays open. A null confirmation message skips the
     * dialog even when confirmation is required.
     */
    protected void onClick(final Date invokedTime)
    {
        if (invokedTime == null)
        {
            throw new IllegalArgumentException("invokedTime cannot be null");
        }

        if (shouldShowConfirmation() && confirmMessage() != null)
        {
            // The view stays disabled while the dialog is open, so no second dialog can be opened.
            // Any result re-enables the view before dispatching.
            disable();
            DialogHelper.showConfirmationDialog(getContext(),
                    confirmMessage(), new DialogHelper.IDialogResultListener()
            {
                @Override
                public void onDialogResult(final DialogHelper.DialogResult result)
                {
                    enable();
                    if (result == DialogHelper.DialogResult.Positive)
                    {
                        confirm(invokedTime);
                    }
                    else
                    {
                        onCancelled();
                    }
                }
            });
        }
        else
        {
            confirm(invokedTime);
        }
    }

    private void confirm(final Date invokedTime)
    {
        onConfirmed(invokedTime);
    }

    @Override
    public void perform()
    {
        // Programmatic path with no dialog. The time comes from new Date(), not from
        // Clock.currentGMT() as for taps.
        perform(new Date());
    }

    public void perform(final Date fromDate)
    {
        onConfirmed(fromDate);
    }

    protected String confirmMessage()
    {
        return _confirmMessage;
    }

    /**
     * Called when the action has been confirmed. This is called on the UI thread for touch events.
     */
    public abstract void onConfirmed(final Date from);

    public void onCancelled()
    {
    }
}
