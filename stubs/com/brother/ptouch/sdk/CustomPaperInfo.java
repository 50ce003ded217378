// Stand-in for the Brother Print SDK: no Brother printer is reachable from this machine. Communication never starts.
package com.brother.ptouch.sdk;

public class CustomPaperInfo
{
    private CustomPaperInfo()
    {
    }

    /**
     * All arguments are ignored here; the SDK builds the paper from them.
     */
    public static CustomPaperInfo newCustomRollPaper(PrinterInfo.Model model, Unit unit, float tapeWidth, float rightMargin, float leftMargin, float topMargin)
    {
        return new CustomPaperInfo();
    }
}
