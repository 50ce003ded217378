/*
 * Declares what differs between product families: the homebase endpoint and protocol version, help
 * links, filters for new identifiers, length caps, demo modes, the default detail level and a set
 * of boolean feature switches. ProductFamily pairs each family with one implementation, and its
 * getConfiguration() hands that implementation out.
 */
package com.zenverix.mobile.base.build;

import android.text.InputFilter;

import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.HelpSection;

import java.net.URI;
import java.util.Locale;

public interface IProductFamilyConfiguration {

    boolean areQuantityItemDescriptionsSupported();

    boolean areSplitAddItemOptionsSupported();

    DemoMode[] getAvailableDemoModes();

    DetailLevel getDefaultDetailLevel();

    /**
     * Implementations may return null, and RTSConfiguration always does; ApexConfiguration inserts
     * urlBase as given in front of the help path.
     */
    URI getHelpURI(String urlBase, SoftwareVersion version, HelpSection section, Locale locale);

    String getHomebaseURL();

    int getHomebaseProtocolVersion();

    /**
     * The returned filters run in array order, each one seeing the previous one's output; both
     * shown implementations throw IllegalArgumentException for any level other than Order and
     * LineItem.
     */
    InputFilter[] getInputFiltersForNewItemIdentifier(DetailLevel detailLevel);

    int getMaxConsigneeLength();

    int getMaxMobileLoginIdLength();

    int getMaxMobileLoginPasswordLength();

    boolean includeLocationForDriverAddedBreaks();

    boolean isAddingStopSupported();

    boolean isAnytimeSurveySupported();

    boolean isClearTextPasswordsEnabled();

    boolean isComplianceModuleSupported();

    boolean isDefaultPlannedToActualForDriverAddedQuantityItemsSupported();

    boolean isDeliveryImageCaptureSupported();

    boolean isDifferentialServiceLocationUpdateSupported();

    boolean isDispatcherModifyingCurrentStopSupported();

    boolean isDriverLogoutActionSupported();

    boolean isEndWaitMessageSupported();

    boolean isEquipmentAssignmentSupported();

    boolean isGeocodeServiceLocationSupported();

    boolean isGroupStopSurveySupported();

    boolean isLocationSmartSearchSupported();

    boolean isLongIdSupported();

    boolean isMidStopRedeliverySupported();

    boolean isMidstopBreakSupported();

    boolean isMultiCustomer();

    boolean isMultipleStopsPerUpdateSupported();

    boolean isOptionalFormsSupported();

    boolean isOrderAndLineItemSurveySupported();

    boolean isOrderDescriptionSupported();

    boolean isOrderSignaturesSupported();

    boolean isResetRouteOnServerSupported();

    boolean isScreenConfigurationSupported();

    boolean isSelectRouteSupported();

    boolean isSharedSignatureCaptureSupported();

    boolean isSingleModeTrackingSupported();

    boolean isSkuSupported();

    boolean isUnknownStopSupportedOnServer();

    boolean isVerificationHistorySupported();

    boolean useNegativeNumbersForDriverAddedStops();
}
