/*
 * Asks the user's preferred navigation app to route to a destination, off the UI thread behind a
 * progress dialog, then reports the request code to an optional listener. doInBackground fills a
 * NavigationInformation with only what the navigator supports: driving directions, equipment,
 * extra settings for one specific navigator type, the route key and hazmat types. If any vehicle
 * dimension or the equipment id is missing, it posts a high-priority notification to warn the user
 * but still sends the navigation request. The notification manager and channel are created lazily
 * on first need and kept in fields for later calls.
 */
package com.zenverix.mobile.amx.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.NotificationHelper;
import com.zenverix.mobile.amx.navigation.INavigator;
import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.navigation.NavigatorAction;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;
import com.zenverix.mobile.amx.navigation.providers.copilot.CoPilotOT1Navigator;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Destination;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

/**
 * AsyncTask intended to send request to navigation app to navigate to a destination.
 */
@SuppressWarnings("CanBeFinal")
public class RequestNavigationTask extends ProgressDialogFragment.ProgressTask<Void, Void, NavigatorRequestCode> {
    /***** Static Fields *****/
    private static final int NS_NOTIFICATION_ID  = 3;
    /**
     * Channel id passed to NotificationHelper; the id actually used by the builder is whatever
     * that helper returns.
     */
    private static final String NS_NOTIFICATION_CHANNEL_ID = "request_nav_task";

    private final ILog _logger = LogManager.getLogger("RequestNavigationTask");
    private final Destination _destination;
    private final INavigationRequestListener _listener;
    /**
     * Null until createNotificationChannelIfNeeded runs; notify must never be called before it.
     */
    private NotificationManager _notificationManager;
    /**
     * Stays empty until the channel is created, which happens before getNotification reads it.
     */
    private String _notificationChannelId = "";

    public RequestNavigationTask(final FragmentActivity activity, final Destination destination) {
        this(activity, null, destination);
    }

    public RequestNavigationTask(final FragmentActivity activity, final INavigationRequestListener listener, final Destination destination) {
        super(activity, activity.getString(R.string.launching_navigation));
        _listener = listener;
        _destination = destination;
    }

    @Override
    protected NavigatorRequestCode doInBackground(final Void... params) {
        final Context context = ZenverixApplication.getInstance().getApplicationContext();
        final NavigationInformation navInfo = new NavigationInformation(_destination, NavigatorAction.Navigate);
        final INavigator navigator = Navigator.getPreferredNavigator(context);
        final ManifestProvider manifestProvider = new ManifestProvider();

        if(navigator.supportsDrivingDirections()) {
            // Directions are looked up for the destination's location specifically.
            navInfo.setDirections(manifestProvider.getDrivingDirections(_destination.getLocation()));
        }

        if(navigator.supportsVehicleInformation()) {
            navInfo.setEquipment(manifestProvider.getAssignedEquipment(), manifestProvider.getEquipmentTypes());

            // The extra equipment settings are fetched only for this navigator type; other
            // navigators receive just the generic equipment.
            if(navigator instanceof CoPilotOT1Navigator) {
                _logger.infoFormat("Found CopilotOT1Navigator as navigation preferred. Trying to grab copilot settings...");
                navInfo.setCopilotEquipmentType(manifestProvider.getCopilotEquipmentTypes());
            }

            // Any non-positive length, weight, height or width, or an empty equipment id, triggers
            // the warning; for example a height of 0.0 posts the notification even if every other
            // value is set. Navigation continues either way.
            if(navInfo.getTotalLength() <= 0.0 || navInfo.getTotalWeight() <= 0.0 ||
                    navInfo.getMaxHeight() <= 0.0 || navInfo.getMaxWidth() <= 0.0 || navInfo.getEquipmentId().isEmpty()) {
                // Must precede notify, because it is the only place _notificationManager is
                // assigned.
                createNotificationChannelIfNeeded();
                // A fixed id is used, so repeated warnings replace the same notification instead
                // of stacking.
                _notificationManager.notify(NS_NOTIFICATION_ID, getNotification());
            }
        }

        // The route key is set only when the navigator supports route information and the manifest
        // currently has a route.
        if(navigator.supportsRouteInformation() && manifestProvider.getRoute() != null) {
            navInfo.setRouteKey(manifestProvider.getRoute().getServerRouteKey());
        }

        if(navigator.supportsHazmat()) {
            navInfo.setHazmatTypes(manifestProvider.getAllHazmatTypes());
        }

        // Whatever code the navigator returns is handed to onPostExecute on the UI thread.
        return navigator.navigateToLocation(context, navInfo);
    }

    @Override
    protected void onPostExecute(final NavigatorRequestCode result) {
        super.onPostExecute(result);

        if(_listener == null) {
            return;
        }

        if(result == NavigatorRequestCode.Success) {
            _listener.onNavigateComplete();
        }
        else {
            // Any code other than Success is turned into its localized message for the listener.
            _listener.onNavigateError(getActivity().getString(result.getLocalizedStringResource()));
        }
    }

    /**
     * Only the first call does any work; later calls reuse the stored manager and channel id.
     */
    private void createNotificationChannelIfNeeded() {
        if(_notificationManager == null) {
            final Context context = ZenverixApplication.getInstance().getApplicationContext();
            _notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            _notificationChannelId = NotificationHelper.createNotificationChannel(_notificationManager,
                    NS_NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.ns_service_title),
                    NotificationManager.IMPORTANCE_HIGH);
        }
    }

    private Notification getNotification() {
        Notification notification;
        final Context context = ZenverixApplication.getInstance().getApplicationContext();

        // Builds the warning shown when vehicle data is incomplete, using the channel created
        // above.
        NotificationCompat.Builder nsNotificationBuilder = new NotificationCompat.Builder(context, _notificationChannelId);
        nsNotificationBuilder.setSmallIcon(NotificationHelper.getInstance().getSmallNotificationIconId());
        nsNotificationBuilder.setContentTitle(context.getString(R.string.ns_notification_content));
        nsNotificationBuilder.setContentText(context.getString(R.string.ns_notification_text));
        nsNotificationBuilder.setPriority( NotificationCompat.PRIORITY_MAX);
        nsNotificationBuilder.setCategory(NotificationCompat.CATEGORY_STATUS);
        // Default sound, vibration and lights are all requested, together with maximum priority,
        // so the warning is noticeable on older platforms that ignore channels.
        nsNotificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        nsNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notification = nsNotificationBuilder.build();

        return notification;
    }

    /**
     * Callback interface to inform clients about completion and/or error
     */
    @SuppressWarnings("RedundantSuppression")
    public interface INavigationRequestListener {
        /**
         * Invoked on successful navigation request
         */
        void onNavigateComplete();

        /**
         * Invoked if navigation request errors
         */
        void onNavigateError(String errorMessage);
    }
}
