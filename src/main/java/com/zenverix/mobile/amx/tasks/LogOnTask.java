/*
 * Runs a driver log-on in the background behind a progress dialog and hands the outcome to the
 * hosting activity. doInBackground resets the route, requests log-on with the credentials, reads
 * the employee back through a ManifestProvider, fetches service locations when smart search is
 * off, then syncs with the compliance app. Any failure becomes an error result rather than a
 * thrown exception. onProgressUpdate swaps the dialog text. onPostExecute applies the success side
 * effects and always ends by calling the activity's onLogOnComplete.
 */
package com.zenverix.mobile.amx.tasks;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ComplianceHelper;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;

/**
 * Async task that will handle log on duties.
 * <p/>
 *     Important note: LogOnTask instances *MUST* be attached to an {@link ILogOnListener}
 *     object. Failure to do so will result in an exception being thrown.
 * </p>
 *
 */
public class LogOnTask
        extends ProgressDialogFragment.ProgressTask<Void, String, ResultTask.AsyncResult<Employee>> {

    /**
     * Callback the hosting activity must implement; onPostExecute casts getActivity() to this
     * type, so the constructor rejects any other activity.
     */
    public interface ILogOnListener {
        void onLogOnComplete(ResultTask.AsyncResult<Employee> result);
    }

    private final ILog _logger = LogManager.getLogger("LogOnTask");
    private final UserCredentials _credentials;
    private final String _updatingLocationsMessage;

    /**
     * Written on the background thread when only the location update fails. That failure does not
     * fail the log-on; it is logged and shown in onPostExecute, and only when the overall result
     * has no error.
     */
    private Throwable _locationUpdateError;

    public LogOnTask(FragmentActivity activity, UserCredentials credentials) {
        super(activity, activity.getString(R.string.please_wait));
        // Checking here fails at construction time instead of with a ClassCastException at the
        // cast in onPostExecute after the work has already run.
        if (!(activity instanceof ILogOnListener)) {
            throw new UnsupportedOperationException("LogOnTask must be attached to a " +
                    ILogOnListener.class.getSimpleName() + " instance.");
        }
        _updatingLocationsMessage = activity.getString(R.string.updating_locations);
        _credentials = credentials;
    }

    @Override
    protected ResultTask.AsyncResult<Employee> doInBackground(Void... params) {
        // The null check only guards this log line; a null id is logged as "null".
        _logger.info("Logging on using credentials for: " + (_credentials != null ? _credentials.getId() : null));

        try {
            final ManifestManipulator manipulator = new ManifestManipulator();
            // An exception from any step in this block reaches the outer catch, which returns an
            // error result with a null employee.
            manipulator.resetRoute();
            manipulator.requestLogOn(_credentials);

            ManifestProvider manifestProvider = new ManifestProvider();
            Employee employee = manifestProvider.getEmployee();

            // Without smart search the service locations are fetched up front.
            boolean smartSearchEnabled = ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported();
            if(!smartSearchEnabled) {
                // publishProgress delivers the text to onProgressUpdate on the UI thread, so the
                // dialog changes before the location request starts.
                publishProgress(_updatingLocationsMessage);
                try {
                    // use the ids from the employee message regardless
                    manipulator.requestServiceLocationsUpdate(employee, null,
                            LocationsUpdateRequestMessage.LocationUpdateType.ServiceLocation);
                } catch (Throwable locationUpdateError) {
                    // Catching here keeps a location failure from reaching the outer catch, so the
                    // employee is still returned as a success.
                    _locationUpdateError = locationUpdateError;
                }
            }

            // Once login is complete, try sync with compliance app.
            ComplianceHelper complianceHelper = ComplianceHelper.getInstance();
            // Runs after log-on and the optional location update; an exception here goes to the
            // outer catch and turns the whole result into an error.
            complianceHelper.syncWithComplianceApp();

            return new ResultTask.AsyncResult<Employee>(employee, null);
        } catch (final Throwable ex) {
            _logger.error("Caught an exception when trying to login with message: " + ex.getMessage(), ex);
            // Catching Throwable means Errors as well as exceptions are returned to the listener
            // instead of ending the task.
            return new ResultTask.AsyncResult<>(null, ex);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first value is shown; doInBackground publishes exactly one string per call.
        setProgressMessage(values[0]);
    }

    @Override
    protected void onPostExecute(ResultTask.AsyncResult<Employee> result) {
        super.onPostExecute(result);

        // On an error result none of these side effects run, but the listener below is still
        // notified.
        if (!result.hasError()) {
            if (RouteRules.isCentralizedMessagingEnabled()) {
                _logger.info("Centralized Message is enabled. Starting SyncCorrespondenceTask and MessengerService...");

                // On this branch the driver id goes to the correspondence sync and the messenger
                // service is started; the id is not written to the configuration, unlike the else
                // branch.
                new SyncCorrespondenceTask(_credentials.getId()).execute();
                MessengerService.start();
            } else {
                _logger.infoFormat("Centralized Message is disabled. Setting driverId to: %s", _credentials.getId());
                ConfigurationManager.getInstance().setDriverId(_credentials.getId());
            }

            if (_locationUpdateError != null) {
                _logger.error("Error updating location: " + _locationUpdateError.getMessage(), _locationUpdateError);
                // The toast shows the localized message, while the log above records the plain
                // message and stack trace.
                Toast.makeText(getActivity(), _locationUpdateError.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

        ((ILogOnListener) getActivity()).onLogOnComplete(result);
    }
}
