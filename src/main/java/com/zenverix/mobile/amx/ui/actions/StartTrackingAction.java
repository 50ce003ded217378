/*
 * Confirmed action that sends a start-tracking request for an employee in the background while a
 * progress dialog is shown. onConfirmed shows the dialog and runs StartTrackingTask, whose
 * completion is delivered to the _listener field. The listener dismisses the dialog and, on
 * success, starts the location, messaging and device status services and shows the tracking-only
 * screen. setEmployee must be called before confirmation.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.zenverix.mobile.amx.TrackingOnlyFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.DeviceStatusService;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.amx.tasks.ResultTask;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Employee;

import java.util.Date;

public class StartTrackingAction extends ConfirmAction {

    private Employee _employee;

    /**
     * Created in onConfirmed and dismissed by the listener, which assumes it has already been set.
     */
    private ProgressDialog _progressDialog;

    public StartTrackingAction(Context context) {
        super(context, R.string.start_work, R.string.confirm_start_work);
    }

    @Override
    public void onConfirmed(Date date) {
        _progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.please_wait));
        // The task is given a fresh current time rather than the date parameter, so the recorded
        // start is the moment the request is launched.
        new StartTrackingTask(_listener, _employee, new Date()).execute();
    }

    public Employee getEmployee() {
        return _employee;
    }

    public void setEmployee(Employee employee) {
        _employee = employee;
    }

    /**
     * As a field initializer this runs during construction, so the listener already exists before
     * any confirmation, even though it is declared after the methods.
     */
    private final StartTrackingTask.Listener _listener = new StartTrackingTask.Listener() {

        @Override
        public void onStartTrackingRequestComplete(ResultTask.AsyncResult<Void> asyncResult) {
            _progressDialog.dismiss();
            // A cancelled task only closes the progress dialog.
            if (asyncResult.isCancelled()) {
                    /*Do nothing*/
            } else if (asyncResult.hasError()) {
                Toast.makeText(getContext(), asyncResult.getError().getLocalizedMessage(), Toast.LENGTH_LONG).show();
            } else {
                LocationService.start();
                MessengerService.start();
                DeviceStatusService.start();
                showNext(TrackingOnlyFragment.class);
            }
        }
    };

    /**
     * Static, so it keeps no implicit reference to the action; its result comes back only through
     * the listener.
     */
    private static class StartTrackingTask extends ResultTask<Void, Void> {

        public interface Listener {
            public void onStartTrackingRequestComplete(AsyncResult<Void> asyncResult);
        }

        private final Listener _listener;
        private final Employee _employee;
        private final Date _invokedTime;

        public StartTrackingTask(Listener listener, Employee employee, Date date) {
            _listener = listener;
            _employee = employee;
            _invokedTime = date;
        }

        @Override
        protected Void doInBackground() throws Throwable {
            new ManifestManipulator().requestStartTracking(_employee, _invokedTime, DataQuality.AutoCaptured);
            return null;
        }

        @Override
        protected void onComplete(ResultTask.AsyncResult<Void> asyncResult) {
            // With a null listener, completion does nothing.
            if (_listener != null) {
                _listener.onStartTrackingRequestComplete(asyncResult);
            }

        }
    }
}
