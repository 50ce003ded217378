/*
 * Shows a customer agreement text in an alert dialog with agree and disagree buttons, and reports
 * the outcome to the hosting activity when the dialog goes away. The text travels in the arguments
 * set by newInstance. The agree button only sets a flag, and onDismiss turns that flag into a call
 * to onCustomerAgreementOK or onCustomerAgreementCancel.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenverix.mobile.amx.lib.R;

public class CustomerAgreementDialogFragment extends DialogFragment
{
    public interface ICustomerAgreementListener
    {
        void onCustomerAgreementOK();
        void onCustomerAgreementCancel();
    }

    private static final String ARG_CUSTOMER_AGREEMENT = "customerAgreement";

    /**
     * Set only by the agree button. Any other way of closing the dialog leaves it false and counts
     * as a cancel.
     */
    private boolean _customerAgreed;
    private ICustomerAgreementListener _listener;

    public static DialogFragment newInstance(String customerAgreement)
    {
        Bundle args = new Bundle();
        args.putString(ARG_CUSTOMER_AGREEMENT, customerAgreement);

        DialogFragment dialogFragment = new CustomerAgreementDialogFragment();
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The host activity must implement ICustomerAgreementListener, or this cast throws
        // ClassCastException on attach.
        _listener = (ICustomerAgreementListener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.customer_agreement)
                .setMessage(getArguments().getString(ARG_CUSTOMER_AGREEMENT))
                .setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        _customerAgreed = true;
                    }
                })
                .setNegativeButton(R.string.i_disagree, null);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // The callback is skipped when the fragment is no longer attached to an activity.
        if(getActivity() != null)
        {
            if (_customerAgreed)
            {
                _listener.onCustomerAgreementOK();
            }
            else
            {
                _listener.onCustomerAgreementCancel();
            }
        }
        
    }
}
