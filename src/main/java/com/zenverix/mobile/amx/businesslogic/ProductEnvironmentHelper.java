/*
 * Looks up entries in the application's environment array by id: getEnvironment takes the id from
 * the caller, and getCurrentEnvironment takes it from ConfigurationManager. Both return the first
 * match, or null if none matches.
 */
package com.zenverix.mobile.amx.businesslogic;

import com.zenverix.mobile.base.ZenverixApplication;

import java.util.Arrays;

public class ProductEnvironmentHelper
{
    public static ProductEnvironment getEnvironment(String inEnvironmentId)
    {
        // Each environment's id is the receiver of equals, so a null inEnvironmentId matches
        // nothing and yields null.
        return Arrays
                .stream(ZenverixApplication.getInstance().getEnvironments())
                .filter(productEnvironment -> productEnvironment.getId().equals(inEnvironmentId))
                .findFirst()
                .orElse(null);
    }

    public static ProductEnvironment getCurrentEnvironment()
    {
        // The configured id is read once, before the stream is built.
        String environmentId = ConfigurationManager.getInstance().getProductEnvironmentId();
        return Arrays
                .stream(ZenverixApplication.getInstance().getEnvironments())
                .filter(productEnvironment -> productEnvironment.getId().equals(environmentId))
                .findFirst()
                .orElse(null);
    }
}
