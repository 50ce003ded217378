/*
 * Sends lists of messages to a server and returns the replies, using a connection that
 * MessagingConnectionFactory picks from the URI. A transport header built from the client's fixed
 * settings goes out first. Each call opens, uses and closes its own connection. The public list
 * overload, and so sendQueuedMessages, also run each reply through the IClientMessageProcessor and
 * send back one BundleResponseMessage acknowledging every reply whose processing returned a
 * positive ID. The queue count before and after a send tells the caller whether another round is
 * worthwhile.
 */
package com.zenverix.mobile.base.messaging;

import android.content.Context;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.zenverix.mobile.base.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.connection.IMessagingConnection;
import com.zenverix.mobile.base.messaging.connection.MessagingConnectionFactory;
import com.zenverix.mobile.base.messaging.entities.BundleResponseMessage;
import com.zenverix.mobile.base.messaging.entities.Message;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MessagingClient {
    /**
     * Written into every transport header to tell the server which kind of client is calling.
     */
    private static final MessagingApplicationType ApplicationType = MessagingApplicationType.Android;
    private static final ILog _logger = LogManager.getLogger("MessagingClient");

    private final String _messagingClientName;
    private final URI _uri;
    private final MessageQueue _messageQueue;
    private final IClientMessageProcessor _messageProcessor;
    private final String _clientId;
    private final String _currentSoftwareVersion;
    private final MessagingCompressionType _compressionType;
    private final PrimaryKey _serverRouteKey;
    private final List<String> _driverIds;
    private final PrimaryKey _selectedRegionServerKey;
    private final Date _lastCorrespondenceUpdateTime;
    private final boolean _isProcessingOnly;

    /**
     * Every setter is optional; fields left unset reach the constructor as null or false.
     * setDriverIds wraps its arguments in a fixed-size list.
     */
    public static class Builder {
        private String _messagingClientName;
        private URI _uri;
        private IMessagePersister _messagePersister;
        private IClientMessageProcessor _inboundMessageProcessor;
        private String _clientId;
        private String _currentSoftwareVersion;
        private PrimaryKey _serverRouteKey;
        private boolean _isProcessingOnly;
        private List<String> _driverIds;
        private PrimaryKey _selectedRegionServerKey;
        private Date _lastCorrespondenceUpdateTime;

        public Builder setMessagingClientName(String messagingClientName) {
            _messagingClientName = messagingClientName;
            return this;
        }

        public Builder setUri(final URI uri) {
            _uri = uri;
            return this;
        }

        public Builder setMessagePersister(final IMessagePersister messagePersister) {
            _messagePersister = messagePersister;
            return this;
        }

        public Builder setInboundMessageProcessor(final IClientMessageProcessor inboundMessageProcessor) {
            _inboundMessageProcessor = inboundMessageProcessor;
            return this;
        }

        public Builder setClientId(final String clientId) {
            _clientId = clientId;
            return this;
        }

        public Builder setCurrentSoftwareVersion(final String currentSoftwareVersion) {
            _currentSoftwareVersion = currentSoftwareVersion;
            return this;
        }

        public Builder setServerRouteKey(final PrimaryKey serverRouteKey) {
            _serverRouteKey = serverRouteKey;
            return this;
        }

        public Builder setIsProcessingOnly(final boolean isProcessingOnly) {
            _isProcessingOnly = isProcessingOnly;
            return this;
        }

        public Builder setSelectedRegionServerKey(final PrimaryKey selectedRegionServerKey) {
            _selectedRegionServerKey = selectedRegionServerKey;
            return this;
        }

        public Builder setDriverIds(final String... driverIds) {
            _driverIds = Arrays.asList(driverIds);
            return this;
        }

        public Builder setLastCorrespondenceUpdateTime(final Date lastCorrespondenceUpdateTime) {
            _lastCorrespondenceUpdateTime = lastCorrespondenceUpdateTime;
            return this;
        }

        public MessagingClient build() {
            return new MessagingClient(_messagingClientName,
                                       _uri,
                                       _messagePersister,
                                       _inboundMessageProcessor,
                                       _clientId,
                                       _currentSoftwareVersion,
                                       _serverRouteKey,
                                       _isProcessingOnly,
                                       _selectedRegionServerKey,
                                       _driverIds,
                                       _lastCorrespondenceUpdateTime);
        }
    }

    /**
     * Private constructor to force the use of the builder.
     */
    private MessagingClient(final String messagingClientName,
                            final URI uri,
                            final IMessagePersister messagePersister,
                            final IClientMessageProcessor messageProcessor,
                            final String clientId,
                            final String currentSoftwareVersion,
                            final PrimaryKey serverRouteKey,
                            final boolean isProcessingOnly,
                            final PrimaryKey selectedRegionServerKey,
                            final List<String> driverIds,
                            final Date lastCorrespondenceUpdateTime) {

        _messagingClientName = messagingClientName;
        _uri = uri;
        _messageQueue = new MessageQueue(messagePersister);
        _messageProcessor = messageProcessor;
        _clientId = clientId;
        _currentSoftwareVersion = currentSoftwareVersion;
        // Compression is always Deflate whatever the builder was given; this value is only written
        // into the header.
        _compressionType = MessagingCompressionType.Deflate;
        _serverRouteKey = serverRouteKey;
        _isProcessingOnly = isProcessingOnly;
        _selectedRegionServerKey = selectedRegionServerKey;
        _driverIds = driverIds;
        _lastCorrespondenceUpdateTime = lastCorrespondenceUpdateTime;
    }

    /**
     * Sends one message on the non-asynchronous path and returns the first reply without passing
     * it to the message processor. Zero replies, or a null list when no connection could be
     * created, end in an exception whose message carries the reply count.
     */
    public Message sendAndReceiveMessage(final Message message) throws MessagingClientException {
        List<Message> messages = new ArrayList<Message>();
        messages.add(message);
        List<Message> receivedMessages = sendAndReceiveMessages(messages, false);

        if (receivedMessages != null && receivedMessages.size() > 0) {
            return receivedMessages.get(0);
        }

        // A null reply list is treated as an empty one and also ends in this exception.
        throw new MessagingClientException(String.format(ZenverixApplication.getInstance().getString(R.string.messaging_client_messages_expected), receivedMessages == null ? 0 : receivedMessages.size()));
    }

    /**
     * Unlike the single-message overload, this marks the header as asynchronous and processes and
     * acknowledges the replies before returning them. The returned list may be null when no
     * connection could be created.
     */
    public List<Message> sendAndReceiveMessages(final List<Message> messages) throws MessagingClientException {
        List<Message> receivedMessages = sendAndReceiveMessages(messages, true);
        processMessages(receivedMessages);
        return receivedMessages;
    }

    /**
     * Compares with 1 rather than 0, so any count below one is treated as empty.
     */
    public boolean getIsQueueEmpty() {
        return getQueueCount() < 1;
    }

    public int getQueueCount() {
        return _messageQueue.getMessageCount();
    }

    /**
     * Sends the whole queue in one call and returns true only when the count fell and messages
     * remain. For example, 5 before and 3 after gives true, while 5 to 0 and 5 to 5 both give
     * false, so a caller can repeat until it returns false. How the count falls depends on the
     * persister and the processor.
     */
    public boolean sendQueuedMessages() throws MessagingClientException {
        int currentQueuedMessagesCount = getQueueCount();
        List<Message> messages = _messageQueue.getMessages();
        sendAndReceiveMessages(messages);
        int updatedMessageQueueCount = getQueueCount();
        return updatedMessageQueueCount < currentQueuedMessagesCount && !getIsQueueEmpty();
    }

    /**
     * Fills a header with the fixed protocol version, the Deflate compression, the application
     * type, the client ID, the driver list and the last correspondence time.
     */
    private MessagingTransportHeader createTransportHeader(boolean isAsync, String currentSoftwareVersion, boolean isProcessingOnly) {
        MessagingTransportHeader incomingTransportHeader = new MessagingTransportHeader();

        incomingTransportHeader.setProtocolVersion(3);

        incomingTransportHeader.setCompressionType(_compressionType);
        incomingTransportHeader.setApplicationType(ApplicationType);
        incomingTransportHeader.setIsProcessedAsynchronously(isAsync);
        incomingTransportHeader.setSoftwareVersion(currentSoftwareVersion);
        incomingTransportHeader.setClientId(_clientId);
        incomingTransportHeader.setProcessingOnly(isProcessingOnly);
        incomingTransportHeader.setDriverIds(_driverIds);
        incomingTransportHeader.setLastCorrespondenceUpdateTime(_lastCorrespondenceUpdateTime);

        // The region key goes into the header only when it is present and holds a value; the
        // server key only needs to be non-null.
        if (_selectedRegionServerKey != null && _selectedRegionServerKey.hasValue()) {
            incomingTransportHeader.setCurrentRegionKey(_selectedRegionServerKey);
        }

        if (_serverRouteKey != null) {
            incomingTransportHeader.setServerKey(_serverRouteKey);
        }

        return incomingTransportHeader;
    }

    /**
     * Throws if the client ID is empty. May return null when no connection could be created, which
     * callers must allow for.
     */
    private List<Message> sendAndReceiveMessages(final List<Message> messages, final boolean asynchronous) throws MessagingClientException {
        _logger.infoFormat("sendAndReceiveMessage(%s) Sending %d messages. %s",
                           _messagingClientName,
                           messages.size(),
                           MessagingUtils.getAllMessagesTypeAsString(messages));

        // A missing or empty client ID fails before any connection is opened.
        if (TextUtils.isEmpty(_clientId)) {
            _logger.errorFormat("sendAndReceiveMessage(%s). Unable to retrieve client id. Throwing MessagingClientException...",
                                _messagingClientName);
            throw new MessagingClientException("Unable to retrieve Client ID");
        } else {
            MessagingTransportHeader transportHeader = createTransportHeader(asynchronous,
                                                                             _currentSoftwareVersion,
                                                                             _isProcessingOnly);
            Context context = ZenverixApplication.getInstance();
            List<Message> messagesReceived = null;
            Throwable unexpectedThrowable = null;
            IMessagingConnection connection = null;

            // Anything thrown while connecting, writing or reading, errors included, is held until
            // the connection has been closed, so the close always runs first.
            try {
                connection = MessagingConnectionFactory.createConnection(context, _uri);
                if (connection != null) {
                    connection.connect(transportHeader);
                    connection.writeMessages(transportHeader, messages);
                    messagesReceived = connection.readMessages();
                } else {
                    _logger.errorFormat("sendAndReceiveMessage(%s) Could not create connection to send messages. Creation returned null.",
                                        _messagingClientName);
                }
            } catch (final Throwable t) {
                unexpectedThrowable = t;
            }

            // Make sure we close the connection before looking at the actual exception
            try {
                // An UnknownHostException from close is rethrown at once with a localized message
                // and replaces any throwable held from the exchange. Other IOExceptions from close
                // are only logged.
                if (connection != null) {
                    connection.close();
                }
            } catch (final UnknownHostException uhe) {
                _logger.error("sendAndReceiveMessage(" + _messagingClientName + ") Caught an unknown host exception with message: " + uhe.getMessage(),
                              uhe);
                String message = context.getString(R.string.error_unknown_host_format, uhe.getLocalizedMessage());
                throw new MessagingClientException(message);
            } catch (IOException ioe) {
                _logger.error("sendAndReceiveMessage(" + _messagingClientName + ") Caught an io exception with message: " + ioe.getMessage(),
                              ioe);
                // Intentionally ignoring exceptions on close, in case an exception was also thrown in the above try/catch block
            }

            // Check for throwable from the above try/catch block
            if (unexpectedThrowable != null) {
                // Only the cause is checked for NetworkOnMainThreadException, and the result
                // changes just the log text.
                boolean networkOnMainThreadException = unexpectedThrowable.getCause() instanceof NetworkOnMainThreadException;
                _logger.errorFormat("sendAndReceiveMessage(%s) Caught a throwable of class: %s with message: %s "
                                    + (networkOnMainThreadException ? " with NetworkOnMainThreadException cause." : ""),
                                    _messagingClientName,
                                    unexpectedThrowable.getClass().getSimpleName(),
                                    unexpectedThrowable.getMessage());
                final String localizedMessage = unexpectedThrowable.getLocalizedMessage();
                // The user-facing text uses the throwable's localized message, or its simple class
                // name when that is empty. The original throwable is kept as the cause.
                final String message = TextUtils.isEmpty(localizedMessage) ? String.format(ZenverixApplication.getInstance().getString(R.string.messaging_client_error_occurred), unexpectedThrowable.getClass()
                        .getSimpleName()) :
                        String.format(ZenverixApplication.getInstance().getString(R.string.messaging_client_error_occurred), localizedMessage);
                throw new MessagingClientException(message, unexpectedThrowable);
            }

            // messagesReceived is null when the factory returned no connection, and the count is
            // then logged as 0.
            final int numMessages = messagesReceived != null ? messagesReceived.size() : 0;
            _logger.infoFormat("sendAndReceiveMessage(%s) Received %d response messages. %s",
                               _messagingClientName,
                               numMessages,
                               MessagingUtils.getAllMessagesTypeAsString(messagesReceived));

            return messagesReceived;
        }
    }

    /**
     * Runs each reply through the processor and collects the IDs it returns; a zero or negative ID
     * means there is nothing to acknowledge.
     */
    private void processMessages(final List<Message> messagesReceived) {
        final BundleResponseMessage bundleResponseMessage = new BundleResponseMessage();
        long messageId;

        if (messagesReceived != null) {
            for (final Message message : messagesReceived) {
                // Call back into the handler to process the message
                messageId = _messageProcessor.process(message);
                if (messageId > 0) {
                    bundleResponseMessage.getMessageIds().add(messageId);
                }
            }
        }

        // The acknowledgement goes out through sendAndReceiveMessage, which does not process its
        // reply, so acknowledging never triggers further acknowledgements. Its failure, including
        // a server that sends no reply at all, is logged and not passed to the caller.
        if (!bundleResponseMessage.getMessageIds().isEmpty()) {
            try {
                // Send a responses to the server
                _logger.infoFormat("processMessages(%s) Sending response message: %s", _messagingClientName, bundleResponseMessage);
                sendAndReceiveMessage(bundleResponseMessage);
            } catch (MessagingClientException e) {
                _logger.error("processMessages(" + _messagingClientName + ") Caught an exception when trying to send response message: " + e.getMessage(), e);
            }
        }
    }

}
