// Stand-in for the Brother Print SDK: no Brother printer is reachable from this machine. Communication never starts.
package com.brother.ptouch.sdk;

public enum Unit
{
    Mm
}
