/*
 * Holds one compliance module provider, an XRSClientProvider created when the class loads. It
 * returns that same instance to every caller, such as HosClockReader.
 */
package com.zenverix.mobile.amx.module;

import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;
import com.zenverix.mobile.xrs.XRSClientProvider;

public class ModuleProvider
{
    private final static IModuleProvider<IComplianceModule> _complianceModuleProvider = new XRSClientProvider();

    public static IModuleProvider<IComplianceModule> getComplianceModuleProvider()
    {
        return _complianceModuleProvider;
    }
}
