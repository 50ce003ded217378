/*
 * Start-day action that collects an origin location, asks for confirmation, then sends a start-day
 * request in the background and starts the tracking services. Unless passive on-track mode is on,
 * a click asks the result provider for an origin and stores the click time in the request bundle.
 * setResult keeps the origin and resumes the confirmation flow with that stored time. Confirmation
 * runs StartDayTask, which sends the request only when no route exists yet. On success it clears
 * stored locations, starts the location, messaging and device status services, and moves the
 * fragment to the in-transit screen.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.OnTrackInTransitFragment;
import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.RouteFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDatabaseConnectionPool;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.DeviceStatusService;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.amx.ui.IResultProvider;
import com.zenverix.mobile.amx.ui.IResultReceiver;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.util.Clock;

import java.util.Date;

public class StartDayAction extends CheckGpsAction implements IResultReceiver<ServiceLocationIdentity> {

    /**
     * Bundle key that carries the click time, in GMT milliseconds, through the result provider
     * round trip.
     */
    private static final String EXTRA_INVOKED_TIME = "com.zenverix.mobile.amx.ui.actions.StartDayAction.invokedTime";

    private final RouteFragment _fragment;
    private final IResultProvider<ServiceLocationIdentity> _resultProvider;
    /**
     * Origin received through setResult; it stays null if setResult has not run, as in passive
     * mode.
     */
    private ServiceLocationIdentity _origin;

    public StartDayAction(RouteFragment fragment, IResultProvider<ServiceLocationIdentity> resultProvider) {
        super(fragment.getActivity(), R.string.start_day, R.string.confirm_start_day);
        _resultProvider = resultProvider;
        _fragment = fragment;
    }

    @Override
    public void onClick() {
        if (RouteRules.isPassiveModeOnTrackEnabled()) {
            // Passive mode goes straight to the inherited confirmation flow without asking for an
            // origin.
            super.onClick();
        } else {
            Bundle resultData = new Bundle();
            resultData.putLong(EXTRA_INVOKED_TIME, Clock.currentGMT().getTime());
            _resultProvider.getResult(this, resultData);
        }
    }

    @Override
    public void setResult(ServiceLocationIdentity result, Bundle resultData) {
        _origin = result;
        // Uses the stored click time rather than the current time, so the request reflects when
        // the driver tapped; a missing key would read as 0.
        onClick(new Date(resultData.getLong(EXTRA_INVOKED_TIME)));
    }

    @Override
    public void onConfirmed(Date invokedTime) {
        // The task holds the fragment so it can navigate on completion; the invoked time and
        // origin must be set before execute.
        StartDayTask task = new StartDayTask(_fragment);
        task.setInvokedTime(invokedTime);
        task.setOriginIdentity(_origin);
        task.execute();
    }

    private static class StartDayTask extends ProgressDialogFragment.ProgressTask<Void, Void, Void> {

        private String _error = null;
        private ServiceLocationIdentity _origin;
        private Date _invokedTime;

        @SuppressWarnings("deprecation")
        public StartDayTask(Fragment f) {
            super(f, f.getString(R.string.please_wait));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ManifestProvider provider = new ManifestProvider();
                // When a route already exists, no request is sent and _error stays null, so
                // onPostExecute still takes the success path.
                if (provider.getRoute() == null) {
                    ManifestManipulator manipulator = new ManifestManipulator();
                    manipulator.requestStartDay(provider.getEmployee(), _invokedTime, _origin);
                }
            } catch (ManifestRequestException manifestRequestException) {
                _error = manifestRequestException.getMessage();
            } catch (MessagingClientException messagingClientException) {
                _error = messagingClientException.getLocalizedMessage();
            } catch (Exception ex) {
                _error = "Unhandled error occurred Exception: " + ex.getClass().getName();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            if (_error == null) {
                // Stored locations are wiped and their sequence reset before LocationService
                // starts, so new location records begin from a fresh sequence.
                new LocationDataAccess(LocationDatabaseConnectionPool.getConnection()).deleteAllAndResetSequence();
                LocationService.start();
                MessengerService.start();
                DeviceStatusService.start();
                ((RouteFragment) getFragment()).showNext(OnTrackInTransitFragment.class);
            } else {
                // On failure the screen stays where it is and the message appears as a long toast.
                Toast.makeText(getActivity(), _error, Toast.LENGTH_LONG).show();
            }
        }

        public void setOriginIdentity(ServiceLocationIdentity serviceLocationIdentity) {
            _origin = serviceLocationIdentity;
        }

        public void setInvokedTime(Date invokedTime) {
            _invokedTime = invokedTime;
        }
    }
}
