/*
 * Asks the server, through the manifest manipulator, to suspend the current route while a progress
 * dialog is shown, then calls the success or failure method on the hosting route fragment.
 * Messaging and manifest request failures become a false result with a stored message; any other
 * exception is not caught here. The hosting fragment must implement ISuspendRouteCallbacks because
 * the callbacks are reached by casting it.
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

@SuppressWarnings ({"RedundantSuppression", "Convert2Diamond", "HardCodedStringLiteral"})
public class SuspendRouteTask extends ProgressDialogFragment.ProgressTask<Void, Integer, Boolean> {
    private final ILog _logger = LogManager.getLogger("SuspendRouteTask");

    // Carries the failure text from the background step to onPostExecute; it stays null when
    // requestSuspendRoute returns false without throwing.
    protected String _errorMessage;

    public SuspendRouteTask(final RouteFragment fragment) {
        super(fragment, fragment.getStringAlias(R.string.suspending_route));
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        _logger.debug("doInBackground");

        ManifestManipulator manipulator = new ManifestManipulator();

        boolean result;
        try {
            // The manipulator's own boolean is returned as is, so a false result with no exception
            // reaches the fragment with a null message.
            result = manipulator.requestSuspendRoute();
        }
        catch (MessagingClientException e1) {
            result = false;
            _errorMessage = e1.getLocalizedMessage();
        }
        catch (ManifestRequestException e2) {
            result = false;
            _errorMessage = e2.getLocalizedMessage();
        }

        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        // result is never null here, since every path in doInBackground assigns it, so unboxing
        // cannot fail.
        if(result) {
            _logger.debug("Suspend route successful");
            getListener().onSuspendRouteSuccess();
        }
        else {
            _logger.errorFormat("Suspend route failed with error: %s", _errorMessage);
            getListener().onSuspendRouteFailure(_errorMessage);
        }

        // Cleared after use so a later run of the same task does not report a stale message.
        _errorMessage = null;
    }

    private ISuspendRouteCallbacks getListener() {
        // Throws ClassCastException if the fragment given to the constructor does not implement
        // ISuspendRouteCallbacks.
        return ((ISuspendRouteCallbacks)getFragment());
    }

    /**
     * Callback interface to inform clients about completion and/or error
     */
    @SuppressWarnings("RedundantSuppression")
    public interface ISuspendRouteCallbacks {
        /**
         * Invoked on successful suspension request
         */
        void onSuspendRouteSuccess();

        /**
         * Invoked on suspension request errors
         *
         * @param errorMessage    Error description for the user.
         */
        void onSuspendRouteFailure(String errorMessage);
    }
}
