/*
 * Implemented by messages that write their own fields onto a NetworkDataOutputStream.
 */
package com.zenverix.mobile.base.messaging.homebase;

import java.io.IOException;

public interface INetworkStreamable
{
    void stream(NetworkDataOutputStream outputStream) throws IOException;
}
