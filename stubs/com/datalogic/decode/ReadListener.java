// Stand-in for the Datalogic decode SDK: a device that is not on this machine. Has no decoder.
package com.datalogic.decode;

public interface ReadListener
{
    void onRead(DecodeResult result);
}
