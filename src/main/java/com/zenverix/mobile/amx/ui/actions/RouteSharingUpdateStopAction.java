/*
 * Asks the sharing origin to stop the route update after the user confirms, then lets the user
 * decide what happens to the local route. A background task reads the share origin from
 * ConfigurationManager, which is the address RouteSharingRequestAction stores, and calls
 * requestStopUpdate on a RouteSharingManipulator built for it. Errors appear as a toast using the
 * fragment's context. On success a confirmation dialog offers to continue or reset; choosing reset
 * clears the route through ManifestManipulator.resetRoute and moves the screen to the
 * NoRouteLoaded state.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.businesslogic.RouteSharingManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.messaging.MessagingClientException;

import java.util.Date;

public class RouteSharingUpdateStopAction extends ConfirmAction {

    /**
     * Owner of the progress dialog and source of the context for the toast and the follow-up
     * dialog.
     */
    private final Fragment _fragment;

    public RouteSharingUpdateStopAction(Context context, Fragment fragment) {
        super(context, R.string.route_sharing_stop_update, R.string.route_sharing_stop_update_confirm);
        _fragment = fragment;
    }

    /**
     * Runs only after ConfirmAction's prompt is accepted; the progress message is resolved here on
     * the calling thread before the task starts.
     */
    @Override
    public void onConfirmed(Date startTime) {
        new UpdateStopTask(getContext().getString(R.string.route_sharing_stop_update_progress)).execute();
    }

    private class UpdateStopTask extends ProgressDialogFragment.ProgressTask<Void, Integer, Boolean> {

        /**
         * Null after doInBackground means the stop request succeeded; otherwise holds the failure
         * shown to the user.
         */
        private Exception _error;

        UpdateStopTask(String progressMessage) {
            super(_fragment, progressMessage);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ConfigurationManager configManager = ConfigurationManager.getInstance();
                // The origin is read when the task runs, so it must already have been set by a
                // successful share request.
                RouteSharingManipulator manipulator = new RouteSharingManipulator(configManager.getShareOrigin());
                manipulator.requestStopUpdate();
            } catch (ManifestRequestException e) {
                _error = e;
            } catch (MessagingClientException e) {
                _error = e;
            }

            // The return value is always null; callers rely on _error.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (_error != null) {
                Toast.makeText(getFragment().getContext(), _error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            } else {
                // Ask the helper to either continue with this route, or to reset it
                DialogHelper.showConfirmationDialog(getFragment().getContext(), R.string.stop_update_complete_message,
                        false, R.string.stop_update_continue, R.string.stop_update_reset,
                        new DialogHelper.IDialogResultListener() {
                            @Override
                            public void onDialogResult(DialogHelper.DialogResult result) {
                                // Only the Negative result resets; any other result keeps the
                                // current route unchanged.
                                if (result == DialogHelper.DialogResult.Negative) {
                                    // Reset the route
                                    ManifestManipulator manifestManipulator = new ManifestManipulator();
                                    manifestManipulator.resetRoute();
                                    // Sent only after resetRoute, so the screen switches to
                                    // NoRouteLoaded once the route data has been cleared.
                                    showNext(Route.State.NoRouteLoaded);
                                }
                            }
                        });
            }
        }
    }
}
