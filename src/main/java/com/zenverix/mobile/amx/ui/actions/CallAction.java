/*
 * Asks for confirmation and then calls a service location's number directly, but only when the
 * CALL_PHONE permission was granted when the action was created; otherwise a click does nothing.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.ServiceLocationPresenter;

import java.util.Date;

public class CallAction extends ConfirmAction
{
    private final Uri _callUri;
    /**
     * Permission is read once in the constructor, so a later grant or revoke is not seen by this
     * instance.
     */
    private final boolean _isEnabled;

    public CallAction(Context context, ServiceLocationPresenter presenter, CharSequence number)
    {
        super(context, R.string.call_confirmation_title, String.format(context.getResources().getString(R.string.call_confirmation_message), presenter.getLongName(), number));

        _callUri = presenter.getCallUri(number);
        _isEnabled = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isEnabled()
    {
        return _isEnabled;
    }

    @Override
    public void onConfirmed(Date invokedTime)
    {
        if (!_isEnabled) {
            return;
        }
        // ACTION_CALL starts the call without the dialer's own confirmation, which is why
        // CALL_PHONE is required.
        Intent dialIntent = new Intent(Intent.ACTION_CALL).setData(_callUri);
        getContext().startActivity(dialIntent);
    }

    @Override
    protected void onClick(Date invokedTime)
    {
        // Without permission the click is swallowed and no confirmation is shown.
        if (_isEnabled) {
            super.onClick(invokedTime);
        }
    }
}
