/*
 * Builds messaging clients from configuration values, checks that a server reply is of the
 * expected message type, and stores outbound messages while deciding whether to ask
 * MessengerService to send them now. Every configure overload funnels into one private builder.
 * Its two flags choose between processing-only components (MessagePersister and MessageProcessor)
 * and simple ones (SimpleMessagePersister and SimpleClientMessageProcessor), and decide whether
 * the driver and co-driver ids are sent. queueMessage compares the elapsed-realtime clock against
 * the last send time and next scheduled send time held by ConfigurationManager.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.os.SystemClock;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.MessagePersister;
import com.zenverix.mobile.amx.messaging.MessageProcessor;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.SimpleClientMessageProcessor;
import com.zenverix.mobile.base.messaging.SimpleMessagePersister;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.SoftwareVersionErrorMessage;

/**
 * Message helper methods
 */
public class MessageHelper
{

    private static final ILog _logger = LogManager.getLogger("MessageHelper");

    /**
     * Grace period in milliseconds, added to the polling timeout before a non-urgent message
     * forces a send; 60000 is one minute.
     */
    private static final long EXTRA_WAIT_BEFORE_FLUSH = 60000;

    /**
     * Persister used by queueMessage; each MessageHelper instance creates its own.
     */
    private final MessagePersister _messagePersister;

    /**
     * Constructor
     */
    public MessageHelper()
    {
        _messagePersister = new MessagePersister();
    }

    /**
     * Uses the ConfigurationManager singleton and no server route key, and goes through the
     * PrimaryKey overload, so driver ids are included.
     */
    static MessagingClient configureSimpleMessagingClient(String inMessagingClientName)
    {
        return configureSimpleMessagingClient(inMessagingClientName, ConfigurationManager.getInstance(), (PrimaryKey) null);
    }

    static MessagingClient configureSimpleMessagingClient(String inMessagingClientName, ConfigurationManager inConfigurationManager)
    {
        return configureSimpleMessagingClient(inMessagingClientName, inConfigurationManager, (PrimaryKey) null);
    }

    /**
     * Passing false for inIncludesDrivers sends an empty driver id array rather than null; no
     * server route key is set.
     */
    static MessagingClient configureSimpleMessagingClient(String inMessagingClientName, ConfigurationManager inConfigurationManager, boolean inIncludesDrivers)
    {
        return configureMessagingClient(inMessagingClientName, inConfigurationManager, null, false, inIncludesDrivers);
    }

    /**
     * Simple (not processing-only) client that always includes both driver ids.
     */
    static MessagingClient configureSimpleMessagingClient(String inMessagingClientName, ConfigurationManager inConfigurationManager, PrimaryKey inServerRouteKey)
    {
        return configureMessagingClient(inMessagingClientName, inConfigurationManager, inServerRouteKey, false, true);
    }

    /**
     * The only public way to get a processing-only client, which uses MessagePersister and
     * MessageProcessor and includes both driver ids.
     */
    public static MessagingClient configureMessagingClient(String inMessagingClientName, ConfigurationManager inConfigurationManager, PrimaryKey inServerRouteKey)
    {
        return configureMessagingClient(inMessagingClientName, inConfigurationManager, inServerRouteKey, true, true);
    }

    private static MessagingClient configureMessagingClient(
            String inMessagingClientName,
            ConfigurationManager inConfigurationManager,
            PrimaryKey inServerRouteKey,
            boolean inIsProcessingOnly,
            boolean inIncludesDrivers)
    {
        // When drivers are included, the array always has two entries, driver first and co-driver
        // second, holding whatever the configuration returns.
        String[] driverIds = inIncludesDrivers ? new String[]{inConfigurationManager.getDriverId(), inConfigurationManager.getCoDriverId()} : new String[0];
        // All configuration values are read here, once, at build time.
        return new MessagingClient.Builder()
                .setMessagingClientName(inMessagingClientName)
                .setUri(inConfigurationManager.getCustomerServer())
                .setMessagePersister(inIsProcessingOnly ? new MessagePersister() : new SimpleMessagePersister())
                .setInboundMessageProcessor(inIsProcessingOnly ? new MessageProcessor() : new SimpleClientMessageProcessor())
                .setClientId(inConfigurationManager.getInternalClientId())
                .setCurrentSoftwareVersion(inConfigurationManager.getSoftwareVersion())
                .setServerRouteKey(inServerRouteKey)
                .setIsProcessingOnly(inIsProcessingOnly)
                .setSelectedRegionServerKey(inConfigurationManager.getSelectedRegionServerKey())
                .setDriverIds(driverIds)
                .setLastCorrespondenceUpdateTime(inConfigurationManager.getLastCorrespondenceUpdateTime())
                .build();
    }

    /**
     * Ensures that the message matches the expected type
     *
     * @param inMessage       Message to check
     * @param inExpectedClass Type validate against
     * @param <T>             type of message expected
     * @return <T extends Message> T
     * @throws ManifestRequestException If the message doesn't match the expected type
     */
    <T extends Message> T validateMessageType(Message inMessage, Class<T> inExpectedClass, boolean inAllowFullSync) throws ManifestRequestException
    {
        T retVal = null;

        // The instance check runs first, so if the expected class is an error message type, an
        // error reply is returned instead of thrown.
        if (inExpectedClass.isInstance(inMessage))
        {
            retVal = inExpectedClass.cast(inMessage);
        }
        else if (MessageType.ErrorMessage == inMessage.getType())
        {
            // Relies on replies typed ErrorMessage being ErrorMessage instances.
            ErrorMessage errorMessage = (ErrorMessage) inMessage;

            throw new ManifestRequestException(errorMessage);
        }
        else if (MessageType.SoftwareVersionError == inMessage.getType())
        {
            // The software version error is only fired to ManifestManipulator when a full sync is
            // allowed; the exception is thrown either way.
            if (inAllowFullSync)
            {
                ManifestManipulator manifestManipulator = new ManifestManipulator();
                SoftwareVersionErrorMessage syncFailMessage = (SoftwareVersionErrorMessage) inMessage;
                manifestManipulator.fireSoftwareVersionError(syncFailMessage);
            }

            throw new ManifestRequestException(ErrorCode.SoftwareVersionMismatch);
        }
        else
        {
            // Any other type becomes a client-side error whose text includes the unexpected type.
            throw new ManifestRequestException(ErrorCode.ClientExceptionWhileProcessingRequest,
                    ZenverixApplication.getInstance().getString(R.string.error_unexpected_response, inMessage.getType()));
        }

        // Only the first branch reaches this line, so the result is never null.
        return retVal;
    }

    public void queueMessage(DatabaseConnection inConnection, Message inMessage)
    {
        // A message is stored only if it is forced or its type is one the route rules queue;
        // otherwise this method does nothing with it.
        if (inMessage.getForceSend() || RouteRules.shouldQueueMessage(inMessage.getType()))
        {
            _messagePersister.addMessage(inConnection, inMessage);

            // Urgent types are sent straight after being stored, skipping the timing checks below.
            if (RouteRules.isUrgentMessage(inMessage.getType()))
            {
                MessengerService.triggerSend(false);
            }
            else
            {
                // If it hasn't been too long since the last outbound message, don't trigger a send
                long now = SystemClock.elapsedRealtime();
                // The subtraction below assumes the stored times use the same elapsed-realtime
                // clock as now.
                long lastSendTime = ConfigurationManager.getInstance().getLastMessageSendTime();
                long nextSchedule = ConfigurationManager.getInstance().getNextMessageScheduleTime();

                // The polling timeout is converted from seconds to milliseconds, and the long
                // literal keeps the product out of int range. Example: a 300 s timeout gives
                // 300000 ms, so a send is considered only when more than 360000 ms have passed
                // since the last send.
                long pollingTimeout = (RouteRules.getMessagePollingTimeout() * 1000L);
                long timeSinceLastSend = now - lastSendTime;

                if (timeSinceLastSend > (pollingTimeout + EXTRA_WAIT_BEFORE_FLUSH))
                {
                    _logger.warnFormat("Last message was sent at %d, %d ago, which is longer than polling interval of %d", lastSendTime, timeSinceLastSend, pollingTimeout);
                    // Even when the last send is overdue, a scheduled send at or after now means a
                    // send is already pending, so none is triggered here.
                    if (nextSchedule >= now)
                    {
                        _logger.infoFormat("Next message send is already scheduled at %d, message seinding will not trigger.", nextSchedule);
                    }
                    else
                    {
                        MessengerService.triggerSend(false);
                    }
                }
            }
        }
    }

}
