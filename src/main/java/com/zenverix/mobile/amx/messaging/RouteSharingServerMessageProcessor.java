/*
 * Answers route-sharing requests received by the server by dispatching on the message type to a
 * RouteSharingManipulator and returning its reply.
 */
package com.zenverix.mobile.amx.messaging;

import com.zenverix.mobile.amx.businesslogic.RouteSharingManipulator;
import com.zenverix.mobile.base.messaging.IServerMessageProcessor;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RouteSharingRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSharingStopUpdateRequestMessage;

class RouteSharingServerMessageProcessor implements IServerMessageProcessor
{
    @Override
    public Message process(Message message)
    {
        // A new manipulator is made per message, so this class keeps no state between messages.
        RouteSharingManipulator manipulator = new RouteSharingManipulator();

        switch (message.getType())
        {
            case RouteSharingRequest:
                // The casts rely on each message type value being carried by the matching message
                // class.
                return manipulator.onRouteShareRequest((RouteSharingRequestMessage)message);
            case RouteSharingStopUpdateRequest:
                return manipulator.onStopUpdateRequest((RouteSharingStopUpdateRequestMessage) message);
            // Any other message type gets a null reply.
            default:
                return null;
        }
    }
}
