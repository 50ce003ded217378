/*
 * Serves the current manifest state to bound clients through a Messenger. A client binds, sends a
 * register request with its own replyTo messenger, then sends state requests. Each state request
 * builds a fresh bundle with ManifestManipulator and sends a copy of it to every registered
 * client, dropping any client whose send fails. Unregistering the last client makes the service
 * stop itself. The client list is read and changed only from the inbound handler and the methods
 * it calls.
 */
package com.zenverix.mobile.amx.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ManifestStateService extends Service
{
    /**
     * Request codes read from Message.what; the value 3 is also the what of the reply sent back to
     * clients.
     */
    private static final int MSG_REGISTER_CLIENT = 1;

    private static final int MSG_UNREGISTER_CLIENT = 2;

    private static final int MSG_GET_STATE = 3;

    public ManifestStateService()
    {
        super();
        // The no-argument Handler constructor uses the looper of the thread that builds the
        // service. The weak reference keeps clients holding the binder from keeping the service
        // object alive.
        _messenger = new Messenger(new InboundMessageHandler(new WeakReference<>(this)));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        _logger.debug("Creating service...");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        _logger.debug("Binding service...");
        // Every binding client gets the same binder, so all requests reach one handler and one
        // client list.
        return _messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        _logger.debug("Unbinding service...");
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }

    private final Messenger _messenger;

    /**
     * Reply messengers of registered clients; registering does not check for an existing entry, so
     * one client can appear more than once.
     */
    private final List<Messenger> _clients = new ArrayList<>();

    private void addToClients(Messenger client)
    {
        _clients.add(client);
    }

    private void removeFromClients(Messenger client)
    {
        // List.remove(Object) drops only the first equal entry and leaves the list unchanged when
        // nothing matches.
        _clients.remove(client);
    }

    private void sendToAllClients(Message message)
    {
        // Note: this does an explicit backwards counting loop versus using an enhanced for loop since we need
        // to be able to do an in-place removal of the client on error.
        for (int index = _clients.size() - 1; index >= 0; index--)
        {
            // Removing at the current index and then decrementing moves to the previous, still
            // unvisited entry, so no client is skipped. With three clients the log reads 3, 2, 1.
            try
            {
                _logger.debug("Sending state response to client " + (index + 1));
                // A copy of the message is sent to each client in turn.
                _clients.get(index).send(Message.obtain(message));
            }
            catch (RemoteException exception)
            {
                _logger.debug("Ignoring failed attempt to send response to client");
                // No need to do anything here except remove the client from the list if send failed.
                _clients.remove(index);
            }
        }
    }

    private boolean hasClients()
    {
        return !_clients.isEmpty();
    }

    private int numberOfClients()
    {
        return _clients.size();
    }

    /**
     * Static so the handler holds no implicit reference to the service, only the weak one.
     */
    private static class InboundMessageHandler extends Handler
    {
        private final WeakReference<ManifestStateService> _service;

        InboundMessageHandler(WeakReference<ManifestStateService> service)
        {
            super();
            _service = service;
        }

        @SuppressWarnings("OverlyLongMethod")
        @Override
        public void handleMessage(Message message)
        {
            // Null once the service has been collected; the message then goes to the base handler,
            // which handles nothing.
            final ManifestStateService service = _service.get();
            if (service == null)
            {
                _logger.info("Ignoring message received by null service reference.");
                super.handleMessage(message);
                return;
            }

            _logger.debug("Received request " + message.what);

            switch (message.what)
            {
                case MSG_REGISTER_CLIENT:
                    _logger.debug("Adding client " + (service.numberOfClients() + 1));
                    service.addToClients(message.replyTo);
                    break;

                case MSG_UNREGISTER_CLIENT:
                    // With no clients an unregister does nothing, so it cannot stop the service.
                    // With two clients, one unregister leaves one and the service keeps running;
                    // only a removal that empties the list stops it.
                    if (service.hasClients())
                    {
                        _logger.debug("Removing client " + service.numberOfClients());
                        service.removeFromClients(message.replyTo);
                        if (!service.hasClients())
                        {
                            _logger.debug("No more clients. Stopping...");
                            service.stopSelf();
                        }
                    }
                    break;

                case MSG_GET_STATE:
                    _logger.debug("Handle state request for " + service.numberOfClients() + " clients");
                    // The reply carries no target and is filled with a new bundle on each request.
                    final Message stateMessage = Message.obtain(null, MSG_GET_STATE);
                    stateMessage.setData(new ManifestManipulator().bundleCurrentManifestState());
                    // Only registered clients get the reply, so a client that never registered
                    // gets nothing; with no clients nothing is sent.
                    service.sendToAllClients(stateMessage);
                    break;

                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * Shared by the service and its static handler.
     */
    private static final ILog _logger = LogManager.getLogger("ManifestStateService");
}
