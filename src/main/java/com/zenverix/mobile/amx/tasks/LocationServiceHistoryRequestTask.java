/*
 * Uses a plain AsyncTask, with no progress dialog, to ask ManifestManipulator for the service
 * history of one location, passing the limit, the clear-old-history flag and the maximum service
 * date unchanged. Only ManifestRequestException, MessagingClientException and ParseException are
 * caught into _error. onPostExecute then calls either the complete or the error method of the
 * listener.
 */
package com.zenverix.mobile.amx.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.messaging.MessagingClientException;

import java.text.ParseException;
import java.util.Date;

public class LocationServiceHistoryRequestTask extends AsyncTask<Void, Void, Void> {

    public interface ILocationServiceHistoryRequestListener {
        void onLocationsHistoryRequestComplete();
        void onLocationsHistoryRequestError(String error);
    }

    private final ILocationServiceHistoryRequestListener _listener;
    private final int _limit;
    private final ServiceLocationIdentity _locationIdentity;
    private final boolean _clearOldHistory;
    private final Date _maximumServiceDate;
    /**
     * AsyncTask makes the value written in doInBackground visible to onPostExecute on the main
     * thread.
     */
    private Throwable _error;

    public LocationServiceHistoryRequestTask(ILocationServiceHistoryRequestListener listener, int limit, ServiceLocationIdentity locationIdentity, boolean clearOldHistory, Date maximumServiceDate) {
        _listener = listener;
        _limit = limit;
        _locationIdentity = locationIdentity;
        _clearOldHistory = clearOldHistory;
        _maximumServiceDate = maximumServiceDate;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            ManifestManipulator manipulator = new ManifestManipulator();
            // All five arguments come straight from the constructor.
            manipulator.requestServiceLocationsHistory(_limit, _locationIdentity, _clearOldHistory, _maximumServiceDate);
        } catch (ManifestRequestException ex) {
            _error = ex;
        } catch (MessagingClientException ex) {
            _error = ex;
        } catch (ParseException ex) {
            _error = ex;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // A null _error means none of the three caught exceptions occurred.
        if (_error == null) {
            _listener.onLocationsHistoryRequestComplete();
        } else {
            String errorMessage;
            // Chooses the localized message, then the raw message, then a generic client-error
            // string resource.
            if (!TextUtils.isEmpty(_error.getLocalizedMessage()))
                errorMessage = _error.getLocalizedMessage();
            else if (!TextUtils.isEmpty(_error.getMessage()))
                errorMessage = _error.getMessage();
            else
                errorMessage = ZenverixApplication.getInstance().getString(R.string.error_client_exception);

            _listener.onLocationsHistoryRequestError(errorMessage);
        }
    }
}
