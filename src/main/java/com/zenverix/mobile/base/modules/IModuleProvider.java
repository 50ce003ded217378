package com.zenverix.mobile.base.modules;

import android.content.Context;

/**
* Module provider interface
*/

public interface IModuleProvider<T extends IModule> {

    /**
     * Checks if the module is installed and configured.
     * @return Returns true if the module is installed and configured, otherwise false.
     */
    boolean isModuleInstalled(Context context);

    /**
     * Obtains a new module instance as configured.
     * @param context
     * @return The module instance.
     */
    T obtainModule(Context context);

    /**
     * Releases the module.
     * This method must be called during the module lifecycle
     * to free any unmanaged and managed resource.
     * @param module
     */
    void releaseModule(T module);

    /**
     * Start the module as configured
     * @param context
     */
    void startModule(Context context);
}
