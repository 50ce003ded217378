/*
 * Runs a service-locations update request for an employee, with a search query and update type, on
 * a background thread and reports completion or an error message to the listener on the UI thread.
 * Anything thrown by the request is stored and turned into a message in onPostExecute, so no
 * exception leaves the task.
 */
package com.zenverix.mobile.amx.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;

@SuppressWarnings ("Convert2Diamond")
public class ServiceLocationsUpdateTask extends AsyncTask<Void, Void, Void> {
    private final IServiceLocationsUpdateListener _listener;
    private final Employee _employee;
    private final String _searchQuery;
    private final LocationsUpdateRequestMessage.LocationUpdateType _locationUpdateType;

    // Written in the background step and read in onPostExecute; null means the request succeeded.
    private Throwable _error;

    public interface IServiceLocationsUpdateListener {
        void onLocationsUpdateComplete();
        void onLocationsUpdateError(String error);
    }

    public ServiceLocationsUpdateTask(final IServiceLocationsUpdateListener listener, final Employee employee,
                                      final String searchQuery, final LocationsUpdateRequestMessage.LocationUpdateType locationUpdateType) {
        _listener = listener;
        _employee = employee;
        _searchQuery = searchQuery;
        _locationUpdateType = locationUpdateType;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        try {
            new ManifestManipulator().requestServiceLocationsUpdate(_employee, _searchQuery, _locationUpdateType);
        }
        catch (Throwable e) {
            _error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void unused) {
        super.onPostExecute(unused);

        // The listener is called without a null check, so the task must be built with a non-null
        // listener.
        if (_error == null) {
            _listener.onLocationsUpdateComplete();
        }
        else {
            String errorMessage;
            // The message is chosen in order: the localized message, then the plain message, then
            // a generic client-error string when both are null or empty.
            if (!TextUtils.isEmpty(_error.getLocalizedMessage())) {
                errorMessage = _error.getLocalizedMessage();
            }
            else if (!TextUtils.isEmpty(_error.getMessage())) {
                errorMessage = _error.getMessage();
            }
            else {
                errorMessage = ZenverixApplication.getInstance().getString(R.string.error_client_exception);
            }
            _listener.onLocationsUpdateError(errorMessage);
        }
    }
}
