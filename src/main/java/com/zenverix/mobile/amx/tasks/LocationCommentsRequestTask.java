/*
 * Asks ManifestManipulator off the UI thread to fetch comments for a service location, with a
 * limit and flags for loading older or newer comments and clearing cached ones. On the UI thread
 * it then reports either whether more comments remain or an error message.
 */
package com.zenverix.mobile.amx.tasks;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.messaging.MessagingClientException;

public class LocationCommentsRequestTask extends AsyncTask<Void, Void, Void> {
    public interface ILocationCommentsRequestListener {
        void onLocationCommentsRequestComplete(boolean hasMore);

        void onLocationCommentsRequestError(String errorMessage);
    }

    /**
     * Set only by the two caught exception types; its presence selects the error callback.
     */
    private Throwable _error;
    private boolean _hasMore;
    private final ILocationCommentsRequestListener _listener;
    private final Integer _limit;
    private final ServiceLocationIdentity _locationIdentity;
    private final boolean _loadOlderComments;
    private final boolean _loadNewerComments;
    private final boolean _clearCachedComments;

    public LocationCommentsRequestTask(ServiceLocationIdentity locationIdentity, Integer limit, boolean loadOlderComments, boolean loadNewerComments, boolean clearCachedComments, ILocationCommentsRequestListener listener) {
        _locationIdentity = locationIdentity;
        _limit = limit;
        _loadOlderComments = loadOlderComments;
        _loadNewerComments = loadNewerComments;
        _clearCachedComments = clearCachedComments;
        _listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            ManifestManipulator manipulator = new ManifestManipulator();

            // The returned flag is kept for the completion callback; if the request throws, it
            // stays false and is not used.
            _hasMore = manipulator.requestLocationComments(
                    _limit,
                    _locationIdentity,
                    _loadOlderComments,
                    _loadNewerComments,
                    _clearCachedComments);
            // Runs only after a successful request and holds the background thread for three
            // seconds before onPostExecute can run.
            SystemClock.sleep(3000);
        }
        catch (MessagingClientException e) {
            // Other exception types are not caught here.
            _error = e;
        }
        catch (ManifestRequestException e) {
            _error = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        if(_error == null)
        {
            _listener.onLocationCommentsRequestComplete(_hasMore);
        }
        else
        {
            // Falls back from the localized message to the raw message and then to a generic
            // string resource, so a null or empty message is replaced by the generic text.
            String errorMessage = _error.getLocalizedMessage();

            if(TextUtils.isEmpty(errorMessage))
            {
                errorMessage = _error.getMessage();
            }

            if(TextUtils.isEmpty(errorMessage))
            {
                errorMessage = ZenverixApplication.getInstance().getString(R.string.error_client_exception);
            }

            _listener.onLocationCommentsRequestError(errorMessage);
        }
    }
}
