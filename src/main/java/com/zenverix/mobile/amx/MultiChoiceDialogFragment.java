/*
 * Shows a multi-choice alert dialog that is configured through the fragment's argument bundle, and
 * reports the final checked state to a delegate. newInstance stores the id, title, items, a copy
 * of the initial checked flags, the optional button titles and whether the dialog can be
 * cancelled. onCreate loads the working flags from the arguments on first creation, or from saved
 * state after recreation. onCreateDialog then binds that same array to the AlertDialog, so each
 * toggle updates it in place. onAttach chooses the delegate, and the button and cancel handlers
 * pass it a copy of the flags; once onDetach clears the delegate, results are dropped.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Set of DialogFragment.  Contains arguments from a multi choice AlertDialog.
 */
public class MultiChoiceDialogFragment extends DialogFragment implements DialogInterface.OnClickListener,
        DialogInterface.OnMultiChoiceClickListener
{
    /**
     * Keys are prefixed with the class name so they cannot clash with other entries in the same
     * bundle.
     */
    private static final String ARG_DIALOG_ID = MultiChoiceDialogFragment.class.getName() + ".DialogId";

    private static final String ARG_TITLE = MultiChoiceDialogFragment.class.getName() + ".Title";

    private static final String ARG_ITEMS = MultiChoiceDialogFragment.class.getName() + ".Items";
    /**
     * This key is used both in the arguments and in the saved instance state, so onCreate reads
     * the flags under one name either way.
     */
    private static final String ARG_SELECTED_ITEMS = MultiChoiceDialogFragment.class.getName() + ".SelectedItems";
    private static final String ARG_POSITIVE_BUTTON_TITLE = MultiChoiceDialogFragment.class.getName() + ".PositiveButtonTitle";
    private static final String ARG_NEUTRAL_BUTTON_TITLE = MultiChoiceDialogFragment.class.getName() + ".NeutralButtonTitle";
    private static final String ARG_NEGATIVE_BUTTON_TITLE = MultiChoiceDialogFragment.class.getName() + ".NegativeButtonTitle";
    private static final String ARG_IS_CANCELABLE = MultiChoiceDialogFragment.class.getName() + ".IsCancelable";

    /**
     * Working checked flags, indexed like the items. The AlertDialog list shares this array and
     * writes to it in place, and results always hand out clones of it.
     */
    private boolean[] _selectedItems = null;

    /**
     * Null when neither the target fragment nor the activity implements the interface; in that
     * case clicks and cancels report nothing.
     */
    private IMultiChoiceDialogFragmentDelegate _delegate;

    public static MultiChoiceDialogFragment newInstance(int dialogId, String title, String[] items, boolean[] selectedItems, String positiveButtonTitle,
                                                        String neutralButtonTitle, String negativeButtonTitle, boolean isCancelable)
    {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_DIALOG_ID, dialogId);
        arguments.putString(ARG_TITLE, title);
        arguments.putStringArray(ARG_ITEMS, items);
        // Cloning keeps the caller's array and the dialog's working flags separate, so the user's
        // toggles never change the array the caller passed in.
        arguments.putBooleanArray(ARG_SELECTED_ITEMS, selectedItems.clone());
        arguments.putBoolean(ARG_IS_CANCELABLE, isCancelable);

        // A title is stored only when it is non-null, and onCreateDialog checks containsKey, so
        // passing null leaves that button out of the dialog.
        if (positiveButtonTitle != null)
        {
            arguments.putString(ARG_POSITIVE_BUTTON_TITLE, positiveButtonTitle);
        }

        if (negativeButtonTitle != null)
        {
            arguments.putString(ARG_NEGATIVE_BUTTON_TITLE, negativeButtonTitle);
        }

        if (neutralButtonTitle != null)
        {
            arguments.putString(ARG_NEUTRAL_BUTTON_TITLE, neutralButtonTitle);
        }

        MultiChoiceDialogFragment multiChoiceDialog = new MultiChoiceDialogFragment();
        multiChoiceDialog.setArguments(arguments);
        // Retaining the instance keeps the fragment and its _selectedItems across configuration
        // changes; onDestroyView checks this flag.
        multiChoiceDialog.setRetainInstance(true);
        return multiChoiceDialog;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // When a target fragment is set, only that fragment is considered, even if it does not
        // implement the interface and the activity does.
        Fragment fragment = getTargetFragment();

        if (fragment == null)
        {
            if (activity instanceof IMultiChoiceDialogFragmentDelegate)
            {
                _delegate = (IMultiChoiceDialogFragmentDelegate) activity;
            }
        }
        else
        {

            if (fragment instanceof IMultiChoiceDialogFragmentDelegate)
            {
                _delegate = (IMultiChoiceDialogFragmentDelegate) fragment;
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        _delegate = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state holds the flags as the user toggled them, so a recreated dialog restores
        // those instead of the initial choices.
        if (savedInstanceState == null)
        {
            Bundle arguments = getArguments();
            _selectedItems = arguments.getBooleanArray(ARG_SELECTED_ITEMS);
        }
        else
        {
            _selectedItems = savedInstanceState.getBooleanArray(ARG_SELECTED_ITEMS);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();

        // The dialog stays cancelable if the key is missing.
        setCancelable(arguments.getBoolean(ARG_IS_CANCELABLE, true));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString(ARG_TITLE))
                .setMultiChoiceItems(arguments.getStringArray(ARG_ITEMS), _selectedItems, this);

        // Every button uses this same listener; onClick tells them apart by the button constant.
        if (arguments.containsKey(ARG_POSITIVE_BUTTON_TITLE))
        {
            builder.setPositiveButton(arguments.getString(ARG_POSITIVE_BUTTON_TITLE), this);
        }

        if (arguments.containsKey(ARG_NEUTRAL_BUTTON_TITLE))
        {
            builder.setNeutralButton(arguments.getString(ARG_NEUTRAL_BUTTON_TITLE), this);
        }

        if (arguments.containsKey(ARG_NEGATIVE_BUTTON_TITLE))
        {
            builder.setNegativeButton(arguments.getString(ARG_NEGATIVE_BUTTON_TITLE), this);
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the current toggles under the key that onCreate reads back.
        outState.putBooleanArray(ARG_SELECTED_ITEMS, _selectedItems);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int button)
    {
        if (_delegate == null)
            return;

        // Each button constant maps to a DialogResult, and any other value sends nothing. The
        // delegate gets a clone, so it cannot alter the dialog's working array.
        if (button == DialogInterface.BUTTON_NEUTRAL)
        {
            _delegate.onMultiChoiceDialogResult(this, DialogHelper.DialogResult.Neutral, _selectedItems.clone());
        }
        else if (button == Dialog.BUTTON_NEGATIVE)
        {
            _delegate.onMultiChoiceDialogResult(this, DialogHelper.DialogResult.Negative, _selectedItems.clone());
        }
        else if (button == Dialog.BUTTON_POSITIVE)
        {
            _delegate.onMultiChoiceDialogResult(this, DialogHelper.DialogResult.Positive, _selectedItems.clone());
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        super.onCancel(dialogInterface);

        if (_delegate == null)
            return;

        // Reached only when the dialog is cancelable, for example by back press or an outside
        // touch. It reports Canceled together with the flags as they stand at that moment.
        _delegate.onMultiChoiceDialogResult(this, DialogHelper.DialogResult.Canceled, _selectedItems.clone());

    }

    @Override
    public void onDestroyView()
    {
        // Clearing the dismiss message keeps a retained dialog from notifying its dismiss listener
        // when only the view is being destroyed.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public int getDialogId()
    {
        Bundle args = getArguments();
        // Gives -1 only if the arguments lack the key; newInstance always stores one.
        return args.getInt(ARG_DIALOG_ID, -1);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int item, boolean simpleClicked)
    {
        // Called by the AlertDialog on every row toggle, with item as the row index. For example,
        // checking row 2 sets _selectedItems[2] to true.
        _selectedItems[item] = simpleClicked;
    }

    //region Delegate Interface

    public interface IMultiChoiceDialogFragmentDelegate
    {
        /**
         * selectedItems is a copy whose indexes match the items passed to newInstance.
         */
        void onMultiChoiceDialogResult(MultiChoiceDialogFragment dialog, DialogHelper.DialogResult result, boolean[] selectedItems);
    }

    //endregion
}
