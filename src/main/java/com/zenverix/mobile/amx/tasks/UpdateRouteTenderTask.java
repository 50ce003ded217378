/*
 * Sends the driver's accept or reject answer for a route tender in the background and reports the
 * result to the hosting fragment. doInBackground calls ManifestManipulator.updateRouteTender and
 * leaves a user-facing reason in _errorMessage when the call fails. onPostExecute logs the outcome
 * and calls IUpdateRouteTenderCallbacks on the fragment. The error field is the only state passed
 * between the two threads.
 */
package com.zenverix.mobile.amx.tasks;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.RouteTenderReasonCode;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;

public class UpdateRouteTenderTask extends ProgressDialogFragment.ProgressTask<Void, Integer, Boolean>
{
    private final ILog _logger = LogManager.getLogger(UpdateRouteTenderTask.class.getSimpleName());
    private boolean _acceptTender;
    private String _errorMessage;
    private String _driverId;
    private long _serverRouteKey;
    private RouteTenderReasonCode _reasonCode;

    public interface IUpdateRouteTenderCallbacks
    {
        void onUpdateRouteTenderSuccess(boolean accepted);
        void onUpdateRouteTenderFailure(String errorMessage);
    }

    public UpdateRouteTenderTask(final Fragment fragment,
                                 final boolean acceptTender,
                                 final long serverRouteKey,
                                 final RouteTenderReasonCode reasonCode,
                                 final String driverId)
    {
        super(fragment, fragment.getString(R.string.please_wait));
        _acceptTender = acceptTender;
        _serverRouteKey = serverRouteKey;
        _reasonCode = reasonCode;
        _driverId = driverId;
    }

    @Override
    protected Boolean doInBackground(final Void... params)
    {
        _logger.debug("doInBackground");
        final ManifestManipulator manipulator = new ManifestManipulator();
        boolean result = false;

        try
        {
            result = manipulator.updateRouteTender(_acceptTender, _serverRouteKey, _reasonCode, _driverId);

            // A false result without an exception means the server did not take the update. The
            // user is told the route is no longer available.
            if (!result)
            {
                _errorMessage = getActivity().getString(R.string.route_no_longer_available);
            }
        }
        catch (final MessagingClientException e)
        {
            _errorMessage = e.getLocalizedMessage();
        }
        catch (final ManifestRequestException e)
        {
            _errorMessage = e.getLocalizedMessage();
        }

        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result)
    {
        super.onPostExecute(result);
        if (result)
        {
            _logger.debug("Update route tender successful");
            // Passes the requested decision, not the server result, so the fragment knows whether
            // the tender was accepted or rejected.
            getListener().onUpdateRouteTenderSuccess(_acceptTender);
        }
        else
        {
            _logger.errorFormat("Update route tender failed with error: %s", _errorMessage);
            getListener().onUpdateRouteTenderFailure(_errorMessage);
        }

        // Cleared once the callback has received it.
        _errorMessage = null;
    }

    /**
     * Casts getFragment() to the callback interface, so that fragment must implement it or a
     * ClassCastException is thrown.
     */
    private IUpdateRouteTenderCallbacks getListener()
    {
        return (IUpdateRouteTenderCallbacks)getFragment();
    }
}
