/*
 * Runs the driver route reset through ManifestManipulator on a background thread while a progress
 * dialog shows the "resetting route" text. A MessagingClientException or ManifestRequestException
 * turns into a false result, and its localized message is kept for onPostExecute to log.
 */
package com.zenverix.mobile.amx.tasks;

import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.RouteFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;

public class DriverResetRouteTask extends ProgressDialogFragment.ProgressTask<Void, Integer, Boolean> {

    private final ILog _logger = LogManager.getLogger("DriverResetRouteTask");
    /**
     * Written on the background thread and read, then cleared, in onPostExecute. It stays null
     * when driverResetRoute simply returns false, so that failure logs "null" as its error.
     */
    protected String _errorMessage;

    public DriverResetRouteTask(RouteFragment routeFragment) {
        super(routeFragment, routeFragment.getStringAlias(R.string.resetting_route));
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        _logger.debug("doInBackground");

        boolean success = false;
        ManifestManipulator manipulator = new ManifestManipulator();

        try {
            success = manipulator.driverResetRoute();
        } catch (MessagingClientException ex) {
            _errorMessage = ex.getLocalizedMessage();
        } catch (ManifestRequestException ex) {
            _errorMessage = ex.getLocalizedMessage();
        }

        // Remains false when either caught exception was thrown.
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (success) {
            _logger.debug("Driver reset route successful");
        } else {
            _logger.errorFormat("Driver reset route failed with error: %s", _errorMessage);
        }

        // Clear the error message
        _errorMessage = null;
    }
}
