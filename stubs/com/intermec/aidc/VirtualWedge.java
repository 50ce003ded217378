// Stand-in for the Intermec AIDC scanner SDK: a device that is not on this machine. Reports no scanner service.
package com.intermec.aidc;

public class VirtualWedge
{
    public VirtualWedge() throws VirtualWedgeException
    {
        throw new VirtualWedgeException("No virtual wedge on this device");
    }

    public boolean isEnabled() throws VirtualWedgeException
    {
        return false;
    }

    public void setEnable(boolean enable) throws VirtualWedgeException
    {
    }
}
