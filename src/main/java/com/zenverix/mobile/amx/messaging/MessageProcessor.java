/*
 * Applies each message received from the server to local state and reports which notification id,
 * if any, it produced. process switches on the message type, casts the message to its concrete
 * class and passes it to the matching private processMessage overload. Most overloads create a
 * ManifestManipulator and make one server-update call on it. Bundle responses and correspondence
 * lists instead work directly in a pooled database transaction. When a boolean overload returns
 * true, process returns the message's notification id; void overloads and unsupported types yield
 * 0.
 */
package com.zenverix.mobile.amx.messaging;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.CorrespondenceHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.IClientMessageProcessor;
import com.zenverix.mobile.base.messaging.entities.BundleResponseMessage;
import com.zenverix.mobile.base.messaging.entities.ContactlessSignatureUpdateMessage;
import com.zenverix.mobile.base.messaging.entities.CorrespondenceListMessage;
import com.zenverix.mobile.base.messaging.entities.KillRouteMessage;
import com.zenverix.mobile.base.messaging.entities.MassSequenceMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RouteOptimizationSuggestionMessage;
import com.zenverix.mobile.base.messaging.entities.RouteTenderMessage;
import com.zenverix.mobile.base.messaging.entities.StopCancelMessage;
import com.zenverix.mobile.base.messaging.entities.TextMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateLineItemMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateOrderMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateProjectionsMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateStopMessage;

import java.util.EnumMap;

public class MessageProcessor
        implements IClientMessageProcessor
{
    private final ILog _logger = LogManager.getLogger("MessageProcessor");

    @Override
    public int process(Message message)
    {
        // Each case's cast assumes getType matches the message's concrete class; a mismatch throws
        // ClassCastException.
        switch (message.getType())
        {
            // A bundle response acknowledges messages this device sent earlier and raises no
            // notification, so the result is 0.
            case MessageBundleResponse:
                processMessage((BundleResponseMessage) message);
                return 0;
            case UpdateStop:
            {
                UpdateStopMessage updateStopMessage = (UpdateStopMessage) message;

                // Every boolean overload shown returns true, so this case returns the message's
                // own notification id; the else branch returns 0 only if an overload reports
                // false.
                if (processMessage(updateStopMessage))
                {
                    return updateStopMessage.getNotificationId();
                }
                else
                {
                    return 0;
                }
            }
            case StopCancel:
            {
                StopCancelMessage stopCancelMessage = (StopCancelMessage) message;

                if (processMessage(stopCancelMessage))
                {
                    return stopCancelMessage.getNotificationId();
                }
                else
                {
                    return 0;
                }
            }
            case MassSequence:
            {
                MassSequenceMessage massSequenceMessage = (MassSequenceMessage) message;

                if (processMessage(massSequenceMessage))
                {
                    return massSequenceMessage.getNotificationId();
                }
                else
                {
                    return 0;
                }
            }
            case UpdateOrder:
            {
                UpdateOrderMessage updateOrderMessage = (UpdateOrderMessage) message;

                if (processMessage(updateOrderMessage))
                {
                    return updateOrderMessage.getNotificationId();
                }
                else
                {
                    return 0;
                }
            }
            case UpdateLineItem:
            {
                UpdateLineItemMessage updateLineItemMessage = (UpdateLineItemMessage) message;

                if (processMessage(updateLineItemMessage))
                {
                    return updateLineItemMessage.getNotificationId();
                }
                else
                {
                    return 0;
                }
            }
            // Projection updates, route kills and correspondence lists go through void overloads
            // and always answer 0.
            case UpdateProjections:
                processMessage((UpdateProjectionsMessage) message);
                return 0;
            case Text:
            {
                TextMessage textMessage = (TextMessage) message;

                if (processMessage(textMessage))
                {
                    return textMessage.getNotificationId();
                }
                else
                {
                    return 0;
                }
            }
            case KillRoute:
                processMessage((KillRouteMessage) message);
                return 0;
            case CorrespondenceList:
                processMessage((CorrespondenceListMessage) message);
                return 0;
            case RouteTender:
            {
                RouteTenderMessage routeTenderMessage = (RouteTenderMessage)message;

                if(processMessage(routeTenderMessage))
                {
                    return routeTenderMessage.getNotificationId();
                }
                else
                {
                    return 0;
                }
            }
            case RouteOptimizationSuggestion:
            {
                RouteOptimizationSuggestionMessage routeOptimizationSuggestionMessage = (RouteOptimizationSuggestionMessage)message;

                if(processMessage(routeOptimizationSuggestionMessage))
                {
                    return routeOptimizationSuggestionMessage.getNotificationId();
                }
                else
                {
                    return 0;
                }
            }

            case ContactlessSignatureUpdate:
            {
                ContactlessSignatureUpdateMessage contactlessSignatureUpdateMessage = (ContactlessSignatureUpdateMessage)message;

                if(processMessage(contactlessSignatureUpdateMessage))
                {
                    return contactlessSignatureUpdateMessage.getNotificationId();
                }
                else
                {
                    return 0;
                }
            }
            // Unsupported types are only logged at debug level and answered with 0, the same as a
            // message that produced no notification.
            default:
                _logger.debugFormat("Received unsupported message type: %s", message.getType());
                return 0;
        }
    }

    /**
     * Deletes every outgoing message whose id the server listed as received, using
     * MessagePersister's connection-taking removeMessage so all deletes share one transaction.
     * That transaction is marked successful only after the whole loop finishes.
     */
    private void processMessage(BundleResponseMessage bundleResponseMessage)
    {
        _logger.debug("processMessage(BundleResponseMessage): " + bundleResponseMessage);

        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();

            // remove the acknowledged messages from the database
            MessagePersister persister = new MessagePersister();
            // An empty id list still opens and marks a transaction, but nothing is deleted.
            for (long messageId : bundleResponseMessage.getMessageIds())
            {
                persister.removeMessage(connection, messageId);
            }
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    private void processMessage(CorrespondenceListMessage message)
    {
        // An empty list returns before any transaction is opened, so no notification-count event
        // fires for it.
        if (message.getCorrespondences().size() == 0)
        {
            return;
        }

        EnumMap<Notification.Type, Integer> notificationCounts;
        _logger.debug("processMessage(CorrespondenceListMessage): " + message);

        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();
            CorrespondenceHelper correspondenceHelper = new CorrespondenceHelper();

            // Hands over the message's last update time along with the correspondences, on the
            // same transaction used for the count below.
            correspondenceHelper.receiveCorrespondences(connection, message.getCorrespondences(), message.getLastUpdateTime());
            // The counts are read after the new correspondences are stored in the same
            // transaction, so they already include them.
            notificationCounts = ManifestProvider.getNotificationCount(connection);
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Fires only after the connection is returned; if anything in the try block throws, the
        // exception propagates and no event is sent.
        ManifestManipulator.fireNotificationCountChanged(notificationCounts);
    }

    private boolean processMessage(TextMessage message)
    {
        _logger.debug("processMessage(TextMessage): " + message);

        ManifestManipulator manipulator = new ManifestManipulator();

        // A route-reset text adds no Note notification. It calls serverRouteReset(false, null),
        // the same call KillRoute makes for any reason other than InvalidWorker.
        if(!message.isRouteReset())
        {
            manipulator.addNotification(
                    Notification.Type.Note,
                    message.getSenderName(),
                    message.getText());
        }
        else
        {
            manipulator.serverRouteReset(false, null);
        }

        return true;
    }

    private boolean processMessage(StopCancelMessage message)
    {
        _logger.debug("processMessage(StopCancelMessage): " + message);

        ManifestManipulator manipulator = new ManifestManipulator();

        // Passes the message's notification id, which process also returns, together with the stop
        // id and the three updated route times.
        manipulator.serverCancelStop(
                message.getNotificationId(),
                message.getInternalStopId(),
                message.getUpdatedRoutePlannedArrivalTime(),
                message.getUpdatedRoutePlannedDepartureTime(),
                message.getUpdatedRoutePlannedCompletionTime());

        return true;
    }

    private boolean processMessage(UpdateStopMessage message)
    {
        _logger.debug("processMessage(UpdateStopMessage): " + message);

        ManifestManipulator manipulator = new ManifestManipulator();

        // All stop, alert and survey data, the mobile-generated flag and the updated route times
        // are passed through unchanged; the manipulator applies them.
        manipulator.serverUpdateStop(
                message.getNotificationId(),
                message.getStopsWithDetails(),
                message.getStopAlerts(),
                message.getSurveyAssignments(),
                message.getSurveyList(),
                message.isMobileGenerated(),
                message.getUpdatedRoutePlannedArrivalTime(),
                message.getUpdatedRoutePlannedDepartureTime(),
                message.getUpdatedRoutePlannedCompletionTime());

        return true;
    }

    private boolean processMessage(UpdateOrderMessage message)
    {
        _logger.debug("processMessage(UpdateOrderMessage): " + message);

        ManifestManipulator manipulator = new ManifestManipulator();

        // The whole message goes to the manipulator, so the fields it reads are chosen there.
        manipulator.serverUpdateOrder(message);

        return true;
    }

    private boolean processMessage(UpdateLineItemMessage message)
    {
        _logger.debug("processMessage(UpdateLineItemMessage): " + message);

        ManifestManipulator manipulator = new ManifestManipulator();

        manipulator.serverUpdateLineItem(message);

        return true;
    }

    private boolean processMessage(RouteOptimizationSuggestionMessage message)
    {
        _logger.debug("processMessage(RouteOptimizationSuggestionMessage): " + message);

        ManifestManipulator manipulator = new ManifestManipulator();

        // Only the optimization payload is passed, not the message itself.
        manipulator.processRouteOptimization(message.getOptimization());

        return true;
    }

    private boolean processMessage(MassSequenceMessage message)
    {
        _logger.debug("processMessage(MassSequenceMessage): " + message);

        ManifestManipulator manipulator = new ManifestManipulator();

        // Reorders stops from the server's sequence list.
        manipulator.serverUpdateStopSequence(message.getSequenceList());

        return true;
    }

    private void processMessage(UpdateProjectionsMessage message)
    {
        _logger.debug("processMessage(UpdateProjectionsMessage): " + message);

        ManifestManipulator manipulator = new ManifestManipulator();

        // Returns nothing, so process answers 0 for projection updates whatever happens here.
        manipulator.serverUpdateProjections(
                message.getRouteArrive(),
                message.getRouteComplete(),
                message.getStopProjections());
    }

    private void processMessage(KillRouteMessage message)
    {
        _logger.debug("processMessage(KillRouteMessage): " + message);

        // Only the InvalidWorker reason builds a user-facing message. The invalid_worker_error
        // string resource is formatted with the configured region, so a resource with one %s gets
        // the region name in that place. Any other reason passes false and null, as a route-reset
        // text does.
        boolean isInvalidWorker = (message.getReason() == KillRouteMessage.ReasonCode.InvalidWorker);
        String invalidWorkerMessage =
                isInvalidWorker ?
                        String.format(
                                ZenverixApplication.getInstance().getString(R.string.invalid_worker_error),
                                ConfigurationManager.getInstance().getRegion()) :
                        null;

        ManifestManipulator manipulator = new ManifestManipulator();

        manipulator.serverRouteReset(isInvalidWorker, invalidWorkerMessage);
    }

    private boolean processMessage(RouteTenderMessage message)
    {
        _logger.debug("processMessage(RouteTenderMessage): " + message);

        ManifestManipulator manipulator = new ManifestManipulator();

        // The full tender message is handed to the manipulator.
        manipulator.serverProcessRouteTender(message);

        return true;
    }

    private boolean processMessage(ContactlessSignatureUpdateMessage message)
    {
        _logger.debug("processMessage(ContactlessSignatureUpdateMessage): " + message);

        ManifestManipulator manipulator = new ManifestManipulator();

        // The full message is handed over, so the manipulator decides which signature fields to
        // store.
        manipulator.serverProcessContactlessSignature(message);

        return true;
    }
}
