/*
 * Sends a route-share request from a button click, passing the current employee from the manifest
 * to the given server address on a background task with a progress dialog. The address is recorded
 * as the share origin in ConfigurationManager only after the request returns without throwing. On
 * failure a toast shows the exception message and the activity stays open; on success the activity
 * is finished.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.businesslogic.RouteSharingManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.messaging.MessagingClientException;

public class RouteSharingRequestAction extends Action {

    /**
     * Target of the share request; also the value saved as the share origin once the request
     * succeeds.
     */
    private final String _serverAddress;
    private final FragmentActivity _activity;

    public RouteSharingRequestAction(FragmentActivity activity, String serverAddress) {
        super(activity, R.string.route_sharing_title);
        _serverAddress = serverAddress;
        _activity = activity;
    }

    @Override
    public void onClick() {
        new RequestSharedRouteTask(getContext().getString(R.string.begin_route_sharing_client_progress),
                _serverAddress).execute();
    }

    private class RequestSharedRouteTask extends ProgressDialogFragment.ProgressTask<Void, Integer, Boolean> {
        /**
         * Written on the background thread and read in onPostExecute; null there means the request
         * and the origin update both completed.
         */
        private Exception _error;
        private final String _address;

        RequestSharedRouteTask(String progressMessage, String address) {
            super(_activity, progressMessage);
            _address = address;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                RouteSharingManipulator manipulator = new RouteSharingManipulator(_address);
                ManifestProvider manifestProvider = new ManifestProvider();
                manipulator.requestRouteShare(manifestProvider.getEmployee());
                // Runs only if requestRouteShare did not throw, so a failed request leaves any
                // earlier share origin in place.
                ConfigurationManager.getInstance().setShareOrigin(_address);
            } catch (ManifestRequestException e) {
                _error = e;
            } catch (MessagingClientException e) {
                _error = e;
            }

            // The Boolean result is always null; the outcome is reported through _error instead.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Only the two caught exception types reach this branch; the message comes from
            // getLocalizedMessage on the stored exception.
            if (_error != null) {
                Toast.makeText(_activity, _error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            } else {
                _activity.finish();
            }
        }
    }
}
