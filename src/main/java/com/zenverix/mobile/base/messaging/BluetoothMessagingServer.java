/*
 * Accepts Bluetooth RFCOMM connections on a background accept thread and gives each accepted
 * socket its own thread. That thread reads one batch of messages, passes each to the
 * IServerMessageProcessor, writes back any non-null responses and then closes the connection.
 * start() builds and starts a fresh accept thread, and stop() cancels it along with every
 * registered client thread. The _running flag decides whether a socket accepted late is kept or
 * closed. The accept thread, the client threads and stop() all share the client thread list and
 * synchronize on the list itself.
 */
package com.zenverix.mobile.base.messaging;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.connection.BluetoothMessagingConnection;
import com.zenverix.mobile.base.messaging.entities.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A server that accepts bluetooth connections and processes messages with given message processor.
 */
public abstract class BluetoothMessagingServer {

    private static final ILog _logger = LogManager.getLogger("BluetoothMessagingServer");

    /**
     * Held by start() and stop() while they change the running flag and the accept thread, so
     * neither can interleave with the other's thread setup or teardown.
     */
    private final Object _serverThreadLock = new Object();

    private final String _serviceName;
    private final UUID _uuid;
    private final BluetoothAdapter _bluetoothAdapter;
    /**
     * Guarded by synchronizing on the list: the accept thread adds to it, each client thread
     * removes itself, and stop() cancels and clears it.
     */
    private final List<ClientMessagingThread> _clientMessagingThreads = new ArrayList<>();
    private IServerMessageProcessor _messageProcessor;
    private AcceptConnectionThread _connectionThread;
    private OnServerStateChangeListener _listener;
    /**
     * Set true before the accept thread starts and false before it is cancelled, so
     * onClientAccepted closes any socket that arrives after stop() has begun.
     */
    private boolean _running = false;

    /**
     * Receives three kinds of failure: opening the listening socket, listening ending because
     * Bluetooth was turned off, and closing the server socket.
     */
    public interface OnServerStateChangeListener {
        void onError(Exception exception);
    }

    public BluetoothMessagingServer(final String serviceName, final UUID uuid, final IServerMessageProcessor messageProcessor) {
        _serviceName = serviceName;
        _uuid = uuid;
        _messageProcessor = messageProcessor;
        _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A second call while running only logs and returns. Otherwise a new accept thread is built,
     * and its constructor opens the listening socket on the calling thread before the thread
     * starts.
     */
    public void start() {
        _logger.info("Starting " + _serviceName);

        if (_running) {
            _logger.info(_serviceName + " is already running.");
            return;
        }

        synchronized (_serverThreadLock) {
            _running = true;
            _connectionThread = new AcceptConnectionThread();
            _connectionThread.start();
        }

        _logger.info(_serviceName + " is listening for new connections.");
    }

    /**
     * Clears the flag first, then closes the server socket through the accept thread's cancel(),
     * then cancels every client thread (closing its connection) and empties the list.
     */
    public void stop() {
        _logger.info("Stopping " + _serviceName);

        if (!_running) {
            _logger.info(_serviceName + " is already stopped.");
            return;
        }

        synchronized (_serverThreadLock) {
            _running = false;
            _connectionThread.cancel();

            synchronized (_clientMessagingThreads) {
                for (ClientMessagingThread clientThread : _clientMessagingThreads) {
                    clientThread.cancel();
                }

                _clientMessagingThreads.clear();
            }
        }

        _logger.info(_serviceName + " stopped.");
    }

    public boolean isRunning() {
        return _running;
    }

    /**
     * Set it before start(), because the accept thread's constructor reports a failure to open the
     * listening socket to this listener while start() is running.
     */
    public void setOnServerStateChangeListener(OnServerStateChangeListener listener) {
        _listener = listener;
    }

    /**
     * Called on the accept thread. Checking _running while holding the list lock pairs with
     * stop(). A thread added before stop() takes the lock is cancelled there, and a socket
     * arriving after that sees the flag cleared and is closed.
     */
    private void onClientAccepted(final BluetoothSocket socket) {
        synchronized (_clientMessagingThreads) {
            if (!_running) {
                _logger.info("A connection was accepted, but server is no longer running. Attempting to close the connection.");
                try {
                    socket.close();
                } catch (IOException e) {
                    _logger.error("Failed to close a connection.");
                }
                return;
            }

            _logger.debug("Starting new messaging thread for " + socket.getRemoteDevice().getName());
            ClientMessagingThread clientThread = new ClientMessagingThread(socket);
            // Each thread removes itself from this list when run() ends; stop() clears the rest.
            _clientMessagingThreads.add(clientThread);
            clientThread.start();
        }
    }

    /**
     * Serves exactly one read, process and write round per connection; the connection is closed
     * afterwards, so a client must reconnect to send more.
     */
    private class ClientMessagingThread extends Thread {

        private final BluetoothSocket _remoteSocket;
        private final BluetoothMessagingConnection _connection;
        /**
         * Cleared by cancel(), which is called either from stop() on another thread or from run()
         * itself at the end.
         */
        private boolean _alive = true;

        private ClientMessagingThread(final BluetoothSocket socket) {
            _remoteSocket = socket;
            _connection = new BluetoothMessagingConnection(socket);
        }

        public void run() {
            // Stays null when the read fails, which skips processing and leaves no responses to
            // write.
            List<Message> incomingMessages = null;
            List<Message> responseMessages = new ArrayList<>();

            // _alive is checked between steps so that a cancel stops the remaining work; the
            // socket is closed by cancel(), which run() also calls when the exchange ends.
            if (_alive) {
                try {
                    _logger.debug("Attempting to read incoming messages.");
                    incomingMessages = _connection.readMessages();
                } catch (MessagingClientException e) {
                    _logger.error("Failed to read incoming messages.", e);
                }
            }

            // process incoming messages
            if (_alive && incomingMessages != null) {
                _logger.debug("Processing incoming messages.");
                for (Message message : incomingMessages) {
                    // Messages are processed in the order read. A null result means no reply and
                    // is dropped, so the response list can be shorter than the input.
                    Message response = _messageProcessor.process(message);
                    if (response != null) {
                        responseMessages.add(response);
                    }
                }
            }

            // return any responses
            if (_alive && responseMessages.size() > 0) {
                try {
                    _logger.debug("Writing responses.");
                    _connection.writeMessages(null, responseMessages);
                } catch (MessagingClientException e) {
                    _logger.error("Failed to write responses.", e);
                }
            }

            // The connection is closed before the thread leaves the list, so the list never holds
            // a finished thread whose connection is still open.
            cancel();
            synchronized (_clientMessagingThreads) {
                _clientMessagingThreads.remove(this);
            }
        }

        public void cancel() {
            _alive = false;
            try {
                _connection.close();
            } catch (IOException e) {
                _logger.error("Failed to close connection when cancelling a messaging thread.", e);
            }
        }
    }

    /**
     * Opens the listening socket in its constructor. When that fails the socket stays null and
     * run() returns at once without accepting anything.
     */
    private class AcceptConnectionThread extends Thread {

        private boolean _alive = true;
        private BluetoothServerSocket _serverSocket;

        AcceptConnectionThread() {
            // Listen on an authenticated and encrypted link
            try {
                _serverSocket = _bluetoothAdapter.listenUsingRfcommWithServiceRecord(_serviceName, _uuid);
            } catch (IOException e) {
                // we were not able to start listening for connections
                _logger.error("Unable to start listening for connections.", e);
                _listener.onError(e);
            }
        }

        public void run() {
            // keep listening until we are intentionally canceled
            BluetoothSocket socket;
            while (_alive && _serverSocket != null) {
                socket = null;
                try {
                    _logger.debug("Waiting for a connection request...");
                    // The timeout is in milliseconds, so 300000 is five minutes. A timeout throws
                    // an IOException and the loop simply waits again.
                    socket = _serverSocket.accept(300000);
                } catch (IOException e) {
                    // times out on a regular basis.
                    if (_alive && !_bluetoothAdapter.isEnabled()) {
                        _logger.error("Bluetooth is off; stopped listening for connections.", e);
                        _alive = false;
                        _listener.onError(e);
                    }
                }

                // socket stays null after a timeout or an error, so nothing is handed on.
                if (socket != null) {
                    _logger.info("Connection accepted.");
                    onClientAccepted(socket);
                }
            }

            _logger.debug("Connection accepting thread finished executing due to being cancelled.");
        }

        /**
         * Cancel listening and close server socket.
         */
        public void cancel() {
            // _alive is cleared before the socket is closed, so the accept() that the close aborts
            // is not reported as an error.
            try {
                _alive = false;
                if (_serverSocket != null) {
                    _serverSocket.close();
                }
                interrupt();
            } catch (IOException e) {
                // failed to close server socket
                _logger.error("Could not close the server socket.", e);
                _listener.onError(e);
            }
        }
    }
}
