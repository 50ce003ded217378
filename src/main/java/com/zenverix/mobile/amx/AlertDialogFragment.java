/*
 * Wraps an AlertDialog in a retained DialogFragment whose title, message, cancelability and up to
 * three buttons come from its arguments bundle. Button clicks go to a click listener passed to
 * newInstance when one is given, otherwise to a delegate found in onAttach, either the target
 * fragment or the host context. Cancellation is reported to both the delegate and an optional
 * cancel listener. getDialogId lets one delegate tell several dialogs apart by the id given at
 * creation.
 */
package com.zenverix.mobile.amx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{
    // region Constants

    private static final String ARG_DIALOG_ID = "dialogId";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_BUTTON_TITLE = "positiveButtonTitle";
    private static final String ARG_NEUTRAL_BUTTON_TITLE = "neutralButtonTitle";
    private static final String ARG_NEGATIVE_BUTTON_TITLE = "negativeButtonTitle";
    private static final String ARG_IS_CANCELABLE = "isCancelable";

    // endregion

    // region IAlertDialogFragmentDelegate

    public interface IAlertDialogFragmentDelegate
    {
        void onAlertDialogResult(AlertDialogFragment dialog, DialogHelper.DialogResult result);
    }

    // endregion

    // region Properties

    private IAlertDialogFragmentDelegate _delegate;
    /**
     * _delegate is set in onAttach and cleared in onDetach, so it is null while the fragment is
     * detached; the two listeners are set only by the newInstance overloads.
     */
    private DialogInterface.OnClickListener _clickListener;
    private DialogInterface.OnCancelListener _cancelListener;

    // endregion

    // region Constructor

    public static AlertDialogFragment newInstance(int alertDialogId, String title, String message, String positiveButtonTitle, String neutralButtonTitle, String negativeButtonTitle, boolean isCancelable)
    {
        // Only non-null button titles are stored, and onCreateDialog adds a button only for a
        // stored key, so passing null omits that button.
        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_ID, alertDialogId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_IS_CANCELABLE, isCancelable);

        if (positiveButtonTitle != null)
        {
            args.putString(ARG_POSITIVE_BUTTON_TITLE, positiveButtonTitle);
        }

        if (negativeButtonTitle != null)
        {
            args.putString(ARG_NEGATIVE_BUTTON_TITLE, negativeButtonTitle);
        }

        if (neutralButtonTitle != null)
        {
            args.putString(ARG_NEUTRAL_BUTTON_TITLE, neutralButtonTitle);
        }

        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        // Retaining the instance keeps the listener fields, which the bundle cannot hold, across
        // activity recreation.
        fragment.setRetainInstance(true);

        return fragment;
    }

    /**
     * Overload taking both listeners; a non-null click listener takes precedence over the delegate
     * in onClick.
     */
    public static AlertDialogFragment newInstance(int alertDialogId, String title, String message, String positiveButtonTitle, String neutralButtonTitle, String negativeButtonTitle, boolean isCancelable, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialogFragment alertDialogFragment = newInstance(alertDialogId, title, message, positiveButtonTitle, neutralButtonTitle, negativeButtonTitle, isCancelable);
        alertDialogFragment._clickListener = clickListener;
        alertDialogFragment._cancelListener = cancelListener;

        return alertDialogFragment;
    }

    public static AlertDialogFragment newInstance(int alertDialogId, String title, String message, String positiveButtonTitle, String neutralButtonTitle, String negativeButtonTitle, boolean isCancelable, DialogInterface.OnClickListener clickListener)
    {
        // Same as above but without a cancel listener, so cancellation reaches only the delegate.
        AlertDialogFragment alertDialogFragment = newInstance(alertDialogId, title, message, positiveButtonTitle, neutralButtonTitle, negativeButtonTitle, isCancelable);
        alertDialogFragment._clickListener = clickListener;

        return alertDialogFragment;
    }

    // endregion

    // region Lifecycle Methods

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // A target fragment takes priority; when one is set but does not implement the delegate
        // interface, the activity is not used instead and _delegate stays null.
        Fragment targetFragment = getTargetFragment();

        if (targetFragment == null)
        {
            if (context instanceof IAlertDialogFragmentDelegate)
            {
                _delegate = (IAlertDialogFragmentDelegate)context;
            }
        }
        else
        {
            // With a target fragment set, results go to the target instead of the activity
            if (targetFragment instanceof IAlertDialogFragmentDelegate)
            {
                _delegate = (IAlertDialogFragmentDelegate) targetFragment;
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        _delegate = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // newInstance always stores this key, so the default of true applies only to arguments
        // built some other way.
        if (args.containsKey(ARG_IS_CANCELABLE))
        {
            setCancelable(args.getBoolean(ARG_IS_CANCELABLE, true));
        }

        AlertDialog.Builder builder = new AlertDialog
                .Builder(getContext())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE));

        if (args.containsKey(ARG_POSITIVE_BUTTON_TITLE))
        {
            builder.setPositiveButton(args.getString(ARG_POSITIVE_BUTTON_TITLE), this);
        }

        if(args.containsKey(ARG_NEUTRAL_BUTTON_TITLE))
        {
            builder.setNeutralButton(args.getString(ARG_NEUTRAL_BUTTON_TITLE), this);
        }

        if (args.containsKey(ARG_NEGATIVE_BUTTON_TITLE))
        {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE_BUTTON_TITLE), this);
        }

        return builder.create();
    }

    // endregion

    // region Event Handlers

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        // A click listener fully replaces delegate reporting; with neither set, clicks only close
        // the dialog. Button codes other than the three standard ones are ignored.
        if (_clickListener != null)
        {
            _clickListener.onClick(dialog, whichButton);
        }
        else if (_delegate != null)
        {
            switch (whichButton)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    _delegate.onAlertDialogResult(this, DialogHelper.DialogResult.Positive);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    _delegate.onAlertDialogResult(this, DialogHelper.DialogResult.Negative);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    _delegate.onAlertDialogResult(this, DialogHelper.DialogResult.Neutral);
                    break;
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        // Unlike clicks, cancellation goes to the delegate and then also to the cancel listener,
        // so both can run for one cancel.
        if (_delegate != null)
        {
            _delegate.onAlertDialogResult(this, DialogHelper.DialogResult.Canceled);
        }

        if (_cancelListener != null)
        {
            _cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDestroyView()
    {
        // A retained dialog must not send its dismiss message to a host that is being destroyed.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    // endregion

    // region Public Methods

    public int getDialogId()
    {
        // Returns -1 when the arguments lack an id, which newInstance always supplies.
        return getArguments().getInt(ARG_DIALOG_ID, -1);
    }

    // endregion
}
