/*
 * Contract for talking to the homebase service, implemented over HTTP and over a raw TCP socket.
 * Only getConfigOptions declares HomebaseException, and both clients return null when no usable
 * reply arrives.
 */
package com.zenverix.mobile.base.messaging.homebase;

import com.zenverix.mobile.base.entities.ConfigOptions;

import java.util.Date;

public interface IHomebaseClient
{
    String getMobileUpgradeUrl(String clientId, String mobileSoftwareVersion, String serverSoftwareVersion);

    ConfigOptions getConfigOptions(String clientId) throws HomebaseException;

    boolean sendUsageNotification(String routeId, Date routeDate, boolean isAdminRoute, int usageType,
            Date usageTime, Date startTime, Date completeTime, String phoneNumber);
}
