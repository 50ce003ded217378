/*
 * Implemented by messages that fill their own fields by reading from a NetworkDataInputStream.
 */
package com.zenverix.mobile.base.messaging.homebase;

import java.io.IOException;

public interface INetworkParsable
{
    void parse(NetworkDataInputStream inputStream) throws IOException;
}
