/*
 * Fetches the route tendered to an employee in the background. Then, on the UI thread, it either
 * shows an error toast or starts the messenger service and tells the caller to open the
 * accept/decline flow. doInBackground stores any exception in _error instead of throwing, and
 * onPostExecute reads that field afterwards to pick the branch, so the two steps share state
 * through the instance fields.
 */
package com.zenverix.mobile.amx.tasks;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;

public class RetrieveRouteForAcceptDeclineTask extends ProgressDialogFragment.ProgressTask<Void, Void, Void>
{
    private final ILog _logger = LogManager.getLogger("RetrieveRouteForAcceptDeclineTask");
    private IRetrieveRouteForAcceptDeclineCallback _callback;
    private final Context _context;
    private Throwable _error;
    private Employee _employee;
    private RouteIdentity _routeIdentity;

    public RetrieveRouteForAcceptDeclineTask(Fragment parent, IRetrieveRouteForAcceptDeclineCallback callback, RouteIdentity routeIdentity, Employee employee)
    {
        super(parent, parent.getString(R.string.please_wait));

        // The context is taken once at construction and reused in onPostExecute to format the
        // server error string.
        _context = getFragment().getContext();
        _routeIdentity = routeIdentity;
        _callback = callback;
        _employee = employee;
    }

    @Override
    protected Void doInBackground(Void... backgroundVoid)
    {
        try
        {
            _logger.debug("doInBackground Retrieving route for accept/decline");

            ManifestManipulator manipulator = new ManifestManipulator();
            // The tendered route is cleared before the new request, so if requestTenderedRoute
            // throws, the clear has already taken effect.
            manipulator.clearTenderedRoute();
            manipulator.requestTenderedRoute(_employee, _routeIdentity);
        }
        catch (Exception ex)
        {
            _error = ex;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        if (_error != null)
        {
            String errorMessage;
            // Manifest failures are wrapped in the server_error string, and messaging failures
            // show their own localized text. Anything else is logged with its stack trace and
            // reported only by class name, for example "Unhandled error occurred Exception:
            // java.lang.IllegalStateException".
            if (_error instanceof ManifestRequestException)
            {
                errorMessage = _context.getString(R.string.server_error, ((ManifestRequestException) _error).getMessage());
            }
            else if (_error instanceof MessagingClientException)
            {
                errorMessage = _error.getLocalizedMessage();
            }
            else
            {
                _error.printStackTrace();
                _logger.error("Error during route retrieve for accept/decline", _error);
                errorMessage = "Unhandled error occurred Exception: " + _error.getClass().getName();
            }

            final Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
            // Shown at the top of the screen, offset 75 pixels down.
            toast.setGravity(Gravity.TOP, 0, 75);
            toast.show();
        }
        else
        {
            MessengerService.start();

            // The callback may be null, in which case a successful retrieval only starts the
            // messenger service.
            if (null != _callback)
            {
                _callback.launchAcceptDeclineRoute();
            }
        }
    }

    public interface IRetrieveRouteForAcceptDeclineCallback
    {
        void launchAcceptDeclineRoute();
    }
}
