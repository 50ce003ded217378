// Stand-in for the Zebra Link-OS printer SDK: no Zebra printer is reachable from this machine. Every connection fails to open.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageI;

import java.util.List;
import java.util.Map;

public interface ZebraPrinterLinkOs extends ZebraPrinter
{
    String getSettingValue(String setting) throws ConnectionException;

    Map<String, String> getSettingsValues(List<String> settings) throws ConnectionException;

    void setSettings(Map<String, String> settings) throws ConnectionException;

    void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException;
}
