/*
 * Turns device configuration values, product-family capabilities and the current route, stop and
 * message state into the yes/no answers, limits and enum settings the mobile app uses to enable or
 * hide features. Nearly every method calls ConfigurationManager.getInstance() on each call and
 * caches nothing, so every answer reflects the configuration at the moment it is asked. Many rules
 * are built from others. isPreferredDataSourceForRouteStateChanges gates editing, signatures,
 * geocoding, redelivery, suspend and message queuing. areQuantitiesEnabled gates the quantity
 * features, and getCurrentDetailLevel steers the order and line-item decisions. Shared-route mode
 * turns off most driver actions; some methods accept null arguments and return false, while others
 * dereference them directly.
 */
package com.zenverix.mobile.amx.businesslogic;

import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.base.build.ProductFamily;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.DriverStats;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteAlias;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.UnitOfDistance;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.messaging.entities.MessageType;

import java.util.Collections;
import java.util.List;

/**
 * Represents various rules associated with the enabling/disabling of functionality
 */
public class RouteRules {

    /**
     * Returns whether confirmation dialogs are enabled
     *
     * @return True if the confirmation dialog option is enabled.  False if disabled.
     */
    public static boolean areConfirmationDialogsEnabled() {
        // The key is read with true passed as the default value, unlike most driver-action keys
        // below that pass false.
        return ConfigurationManager.getInstance().getValue("CONFIRMDIALOG", true);
    }

    public static boolean isAutoLogOffEnabled(boolean activeTime) {
        // When activeTime is true and the compliance module is enabled, auto log-off is reported
        // off whatever AUTOLOGOFF holds. In every other case AUTOLOGOFF decides, read with a
        // default of true. For example, activeTime=false with compliance on returns the AUTOLOGOFF
        // value.
        return (activeTime && isComplianceModuleEnabled()) ? false : ConfigurationManager.getInstance().getValue("AUTOLOGOFF", true);
    }

    public static boolean isAutoNavigationEnabled(Route route) {
        // Only delivery routes can auto-navigate. The route is dereferenced without a null check,
        // so callers must pass a real route.
        if (!route.isDeliveryRoute()) {
            return false;
        }

        // The loaded flag picks the key: a loaded route uses the primary key, any other delivery
        // route uses the secondary key. Both keys default to false.
        return route.isLoaded() ? isAutoNavigationOnPrimaryEnabled() : isAutoNavigationOnSecondaryEnabled();
    }

    public static boolean isAutoNavigationOnPrimaryEnabled() {
        return ConfigurationManager.getInstance().getValue("AUTONAVONPRIMARY", false);
    }

    public static boolean isAutoNavigationOnSecondaryEnabled() {
        return ConfigurationManager.getInstance().getValue("AUTONAVONSECONDARY", false);
    }

    /**
     * Returns true if the feature to print reports via template are enabled for the given route
     *
     * @param route Route that the enable/disable check is for
     * @return True if print templates are enabled
     */
    public static boolean arePrintTemplatesEnabled(Route route) {
        // A null route yields false rather than throwing, which lets isViewReceiptAllowed pass
        // whatever route it holds.
        return route != null && route.isDeliveryRoute();
    }

    /**
     * Returns TRUE if the configuration allows quantity verification scanning AND the stop type is serviceable
     */
    public static boolean isQuantityVerificationScanningEnabled(Stop stop) {
        // The null check comes first, so a null stop returns false before getType() is reached.
        // The per-stop serviceability test is combined with the global scanning rule below.
        return stop != null && stop.getType().isServiceable() && isQuantityVerificationScanningEnabled();
    }

    /**
     * Returns true if the increment and/or checkoff scanning options are enabled.
     *
     * @return True if scanning of individual quantities is enabled
     */
    public static boolean isQuantityVerificationScanningEnabled() {
        // True only when this device is the preferred source for route state changes, quantities
        // are on, and at least one of increment or checkoff scanning is on. Both scanning helpers
        // repeat the quantities check themselves.
        return isPreferredDataSourceForRouteStateChanges() & areQuantitiesEnabled() && (isIncrementVerificationScanningEnabled() || isCheckoffVerificationScanningEnabled());
    }

    public static boolean isPictureVerificationScanningEnabled() {
        // Picture verification has exactly the conditions of quantity verification scanning, so
        // changing either rule changes both.
        return isQuantityVerificationScanningEnabled();
    }

    /**
     * Returns true if the increment scanning is enabled.
     *
     * @return True if scanning of increments is enabled
     */
    public static boolean isIncrementVerificationScanningEnabled() {
        // Increment scanning needs the quantities master switch as well as ALLOWINCREMENTSCANNING,
        // which defaults to false.
        return areQuantitiesEnabled() && ConfigurationManager.getInstance().getValue("ALLOWINCREMENTSCANNING", false);
    }

    /**
     * Returns true if the checkoff verification scanning is enabled
     *
     * @return True if scanning to mark as entire quantity verified
     */
    public static boolean isCheckoffVerificationScanningEnabled() {
        // Checkoff scanning needs the quantities master switch as well as ALLOWCHECKOFFSCANNING,
        // which defaults to false.
        return areQuantitiesEnabled() && ConfigurationManager.getInstance().getValue("ALLOWCHECKOFFSCANNING", false);
    }

    public static boolean isDoubleScanAlertEnabled() {
        return ConfigurationManager.getInstance().getValue("ALERTDOUBLESCANCHECKOFF", false);
    }

    /**
     * Returns true if the manual check verification feature is enabled
     *
     * @return True if these actions are supported
     */
    public static boolean isManualCheckQuantityVerificationEnabled() {
        // Manual checkoff needs all three: the preferred data source, quantities on, and
        // ALLOWOSDBYMANUALCHECK (default true). isCheckoffAllowed and showQuantityItemCheckBox
        // both rely on this result.
        return isPreferredDataSourceForRouteStateChanges() && areQuantitiesEnabled() && ConfigurationManager.getInstance().getValue("ALLOWOSDBYMANUALCHECK", true);
    }

    public static boolean areQuantitiesEnabled() {
        // Master switch for quantities. Scanning, editing, checkoff, showQuantity and
        // showLineItemsOnSignatureScreen all return false when this is false.
        return ConfigurationManager.getInstance().getValue("ENABLEQUANTITIESONDEVICE", true);
    }

    public static boolean areVerboseStopUpdatesEnabled() {
        return ConfigurationManager.getInstance().getValue("ENABLEVERBOSESTOPUPDATES", false);
    }

    /**
     * Determines whether the user can modify quantities at any point in the route
     *
     * @return Returns true if the quantities can be edited on the device
     */
    public static boolean isEditQuantitiesEnabled() {
        // Quantity editing is the base for areOSDQuantitiesEnabled, isReasonCodeRequired and the
        // stop-level branch of isVerifyOrdersAllowed. Turning it off disables all of those.
        return isPreferredDataSourceForRouteStateChanges() && areQuantitiesEnabled() && ConfigurationManager.getInstance().getValue("EDITQUANTITIES", true);
    }

    /**
     * Returns true if the user can add new OSD quantities
     *
     * @return True if new OSD quantities can be added
     */
    public static boolean areOSDQuantitiesEnabled() {
        // Adding OSD quantities first needs editing. So EDITQUANTITIES=false turns this off even
        // when ENABLEOSDQUANTITIES is true.
        return isEditQuantitiesEnabled() && ConfigurationManager.getInstance().getValue("ENABLEOSDQUANTITIES", true);
    }

    /**
     * Returns true if receipt images should be attached to report emails
     *
     * @return True if the image should be attached
     */
    public static boolean isAttachImageToReportEmailEnabled() {
        return ConfigurationManager.getInstance().getValue("ATTACHIMAGETOREPORTEMAIL", true);
    }

    /**
     * Returns true if report emails should be sent in HTML templated body format
     *
     * @return True if the body of the email should have formatted HTML
     */
    public static boolean isAttachHtmlToReportEmailEnabled() {
        return ConfigurationManager.getInstance().getValue("ATTACHHTMLTOREPORTEMAIL", false);
    }

    /**
     * Returns true if scanoff functionality is enabled.
     *
     * @return True if scanoff is enabled
     */
    public static boolean isScanOffEnabled() {
        return ConfigurationManager.getInstance().getValue("ISSCANOFFENABLED", true);
    }

    /**
     * Returns true if order sourcing functionality is enabled.
     *
     * @return True if order sourcing is enabled
     */
    public static boolean isOrderSourcingEnabled() {
        return ConfigurationManager.getInstance().getValue("ISORDERSOURCINGENABLED", false);
    }

    /**
     * Returns true if scanon functionality is enabled.
     *
     * @return True if scanon is enabled
     */
    public static boolean isScanOnEnabled() {
        return ConfigurationManager.getInstance().getValue("ISSCANONENABLED", true);
    }

    public static boolean isMidRouteDepotScanOnEnabled() {
        return ConfigurationManager.getInstance().getValue("ISMIDROUTEDEPOTSCANENABLED", false);
    }

    /**
     * Returns true if quantity validation functionality is enabled.
     * Requires either Quantity OSD is enabled or Quantity ReasonCodes are being used.
     *
     * @return True if key is enabled
     */
    public static boolean isValidateQuantitiesEnabled(Iterable<QuantityReasonCode> allReasonCodes) {
        // Validation needs a source of rules, either OSD quantities or at least one required
        // reason code, plus the validateQuantities key. isAnyReasonCodeRequired runs only when OSD
        // is off, and it may walk allReasonCodes once per type/component pair. Example: OSD off,
        // no reason code required and validateQuantities=true gives false.
        return (areOSDQuantitiesEnabled() || isAnyReasonCodeRequired(allReasonCodes)) && ConfigurationManager.getInstance().getValue("validateQuantities", false);
    }


    /**
     * Returns whether or not an Empty Order should be considered reconciled when requiring the driver to take action on such orders.
     *
     * @return True if empty orders are considered reconciled
     */
    public static boolean isEmptyOrderConsideredReconciled() {
        // Empty orders count as unreconciled only when all three hold: EMPTYORDERSREQUIREACTION is
        // true, the detail level is LineItem, and line items may be added. If any one fails the
        // result is true. For example, detail level Order always yields true.
        return !(ConfigurationManager.getInstance().getValue("EMPTYORDERSREQUIREACTION", false)
            && getCurrentDetailLevel() == DetailLevel.LineItem && isAddLineItemsAllowed());
    }

    /**
     * Returns true if the configuration is set to prompt verify functionality
     * by whether it should be verified or an exception.  If it is false then it
     * prompts by whether the item is complete.
     *
     * @return Returns true if the quantity is prompted based on verification status.
     */
    public static boolean isVerifyByExceptionEnabled() {
        // Defaults to true, so prompting by verification status is the behaviour unless the key is
        // set to false.
        return ConfigurationManager.getInstance().getValue("verifyLineItemsByException", true);
    }

    /**
     * Returns true if the configuration is set to prompt and allow ratio quantity products.
     *
     * @return Returns true if the ratio mode is enabled.
     */
    public static boolean isRatioModeEnabled() {
        // Ratio mode needs RATIOMODE (default true) and also needs quantity size 1 to be visible.
        // Setting HIDEQUANTITYSIZE1 therefore turns ratio mode off whatever RATIOMODE holds.
        return ConfigurationManager.getInstance().getValue("RATIOMODE", true) && !ConfigurationManager.getInstance().getValue("HIDEQUANTITYSIZE1", false);
    }


    /**
     * Returns true if the device only sends tracking messages.
     *
     * @return True if tracking only is configured and OnTrack passive mode is not
     */
    public static boolean isTrackingOnlyEnabled() {
        // Tracking-only mode requires the passive-mode key to be off, while
        // isPassiveModeOnTrackEnabled requires it to be on. For any one configuration the two
        // methods are never both true.
        return ConfigurationManager.getInstance().getValue("TRACKINGONLY", false) && !ConfigurationManager.getInstance().getValue("ONTRACKPASSIVEMODE", false);
    }

    /**
     * Returns true if OnTrack Passive Mode is enabled.
     *
     * @return True if the device is configured for OnTrack passive mode and the tracking worker may not add stops.
     */
    public static boolean isPassiveModeOnTrackEnabled() {
        // Passive mode needs the passive-mode key on and the tracking worker not allowed to add
        // stops. It also needs either product-family support for single-mode tracking or the AAD
        // key off. Example: passive on, add-stops off, single mode unsupported and AAD on gives
        // false.
        return ConfigurationManager.getInstance().getValue("ONTRACKPASSIVEMODE", false)
                && !ConfigurationManager.getInstance().getValue("ALLOWTRACKINGWORKERTOADDSTOPS", false)
                && (ConfigurationManager.getInstance().getProductFamily().getConfiguration().isSingleModeTrackingSupported()
                || !ConfigurationManager.getInstance().getValue("USEAADFORONTRACK", false));
    }

    /**
     * Indicates if position tracking is allowed during breaks and layovers or not.
     */
    public static boolean isPositionTrackingDuringBreaksAndLayoversEnabled() {
        // The key disables tracking, so it is negated. With its default of false, tracking during
        // breaks and layovers is allowed.
        return !ConfigurationManager.getInstance().getValue("DISABLEGPSTRACKINGDURINGBREAKSANDLAYOVERS", false);
    }

    public static boolean isSignatureCaptureEnabled() {
        // Signature capture needs the preferred data source. isSignatureRequired and both
        // isDeliveryImageRequired overloads return false whenever this is false.
        return isPreferredDataSourceForRouteStateChanges() && ConfigurationManager.getInstance().getValue("ALLOWSIGNATURECAPTURE", true);
    }

    public static boolean isSkipSignatureAllowed() {
        // Skipping is offered only when a signature or consignee requirement is on (both private
        // helpers default to true) and ALLOWSKIPSIGNATURE is on. The product family must also
        // differ from the single family excluded here.
        return (isSignatureRequiredEnabled() || isConsigneeRequiredEnabled()) && ConfigurationManager.getInstance().getValue("ALLOWSKIPSIGNATURE", false) && ConfigurationManager.getInstance().getProductFamily() != ProductFamily.RTS;
    }

    public static boolean isNewSignatureRequiredForQuantityChanges() {
        return ConfigurationManager.getInstance().getValue("NEWSIGNATUREREQUIREDFORQUANTITYCHANGES", false);
    }

    public static boolean isCallLocationEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOCALLLOCATION", true);
    }

    /**
     * Returns true if driver's can add pictures to item notes
     */
    private static boolean isAddPicturesToItemNotesEnabled() {
        // Used only by isAddPicturesToNotesAllowed when a non-null detail level is passed.
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOADDPIXTONOTES", false);
    }

    /**
     * Returns true if driver's can add pictures to route notes (general messages)
     */
    private static boolean isAddPicturesToRouteNotesEnabled() {
        // Used only by isAddPicturesToNotesAllowed when the detail level is null.
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOADDPIXTOTEXTS", false);
    }

    public static boolean isAddItemNotesEnabled() {
        // Item notes depend on text messaging, so shared routes, where sending texts is off, also
        // lose notes, whatever ALLOWDRIVERTOADDNOTES holds.
        return isSendTextMessagesEnabled() && ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOADDNOTES", true);
    }

    public static boolean isGeocodingEnabled() {
        // Reads the same ALLOWDRIVERGEOCODE key as isUnknownStopAssociationGeocodingEnabled but
        // with the opposite data-source condition. For a given configuration at most one of the
        // two is true.
        return isPreferredDataSourceForRouteStateChanges() && ConfigurationManager.getInstance().getValue("ALLOWDRIVERGEOCODE", true);
    }

    public static boolean isGeocodingDepotsDisallowed() {
        return ConfigurationManager.getInstance().getValue("DISALLOWDRIVERGEOCODINGDEPOTS", false);
    }

    public static boolean isUnknownStopAssociationGeocodingEnabled() {
        // True only when this device is not the preferred data source for route state changes,
        // which is the mirror image of isGeocodingEnabled.
        return !isPreferredDataSourceForRouteStateChanges() && ConfigurationManager.getInstance().getValue("ALLOWDRIVERGEOCODE", true);
    }

    public static boolean isViewLocationServiceHistoryEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOVIEWSERVICEHISTORY", false);
    }

    public static boolean isViewLocationCommentsEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOVIEWLOCATIONCOMMENTS", false);
    }

    /**
     * Returns true if driver editing of item details (UDF's) is allowed
     */
    public static boolean isEditDetailsEnabled() {
        // Editing item details needs the preferred data source as well as the key, which defaults
        // to true.
        return isPreferredDataSourceForRouteStateChanges() && ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOEDITITEMDETAILS", true);
    }

    /**
     * Returns true if either style of email report is allowed
     */
    public static boolean isEmailReportEnabled() {
        // True when either report style is enabled. The image style defaults to true, so this is
        // true unless ATTACHIMAGETOREPORTEMAIL is turned off and HTML stays off.
        return isAttachHtmlToReportEmailEnabled() || isAttachImageToReportEmailEnabled();
    }

    /**
     * Returns true if sending text messages is enabled
     */
    public static boolean isSendTextMessagesEnabled() {
        // Shared routes never send texts. isAddItemNotesEnabled, isSendTextMessageAllowed and the
        // picture-note checks all inherit this.
        return !ConfigurationManager.getInstance().isSharedRoute() && ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOSENDTEXTMESSAGES", true);
    }

    /**
     * This indicates that the driver may send a text message while in transit.
     */
    public static boolean isSendTextMessagesWhileDrivingEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOTEXTMESSAGEWHILEDRIVING", true);
    }

    public static boolean isStopRedeliveryEnabled() {
        // The base for isStopRedeliverAllowed; it needs the preferred data source.
        return isPreferredDataSourceForRouteStateChanges() && ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOREDELIVERSTOPS", true);
    }

    public static boolean isStopSuspendEnabled() {
        // The base for isStopSuspendAllowed; it needs the preferred data source.
        return isPreferredDataSourceForRouteStateChanges() && ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOSUSPENDSTOPS", true);
    }

    public static boolean isStopResequenceEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTORESEQUENCESTOPS", true);
    }

    public static boolean isStopCancelEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOCANCELSTOPS", true);
    }

    public static boolean isOrderCancelEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOCANCELORDERS", true);
    }

    public static boolean isAddBreaksLayoversEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOADDBREAKSLAYOVERS", true);
    }

    public static boolean isAddDelaysEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOADDDELAYS", false);
    }

    public static boolean isAddServiceableStopsEnabled() {
        // The product family must support adding stops before the key is consulted. Both
        // isAddServiceableStopAllowed and isAddDepotAllowed use this.
        return ConfigurationManager.getInstance().getProductFamily().getConfiguration().isAddingStopSupported() && ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOADDSERVICEABLESTOPS", true);
    }

    public static boolean isArriveAndWaitEnabled() {
        // Arrive-and-wait needs the preferred data source; isArriveAndWaitAtStopAllowed adds the
        // per-stop checks.
        return isPreferredDataSourceForRouteStateChanges() && ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOARRIVEANDWAIT", true);
    }

    public static boolean isNavTriggeredAutoArriveEnabled() {
        return ConfigurationManager.getInstance().getValue("ENABLENAVTRIGGEREDAUTOARRIVE", false);
    }

    /**
     * Indicates if the Compliance Module has been enabled or not, which determines if it should be shown.
     */
    public static boolean isComplianceModuleEnabled() {
        // The compliance module needs all four: not a shared route, product-family support, the
        // integration flag from the configuration manager, and ENABLECOMPLIANCEMODULE (default
        // true). Auto log-off and useComplianceAsLocationSource depend on it.
        return !ConfigurationManager.getInstance().isSharedRoute()
                && ConfigurationManager.getInstance().getProductFamily().getConfiguration().isComplianceModuleSupported()
                && ConfigurationManager.getInstance().isXRSIntegrationEnabled()
                && ConfigurationManager.getInstance().getValue("ENABLECOMPLIANCEMODULE", true);
    }

    /**
     * Indicates if the compliance module is to be used as the source of location data.
     */
    public static boolean useComplianceAsLocationSource() {
        // The location-source key has no effect unless the compliance module itself is enabled.
        return isComplianceModuleEnabled() && ConfigurationManager.getInstance().getValue("USECOMPLIANCEASLOCATIONSOURCE", false);
    }

    /**
     * Indicates if equipment may be updated or not
     */
    public static boolean isEquipmentUpdateEnabled() {
        // Product-family equipment support is checked before the driver key, which defaults to
        // false.
        return ConfigurationManager.getInstance().getProductFamily().getConfiguration().isEquipmentAssignmentSupported()
                && ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOUPDATEEQUIPMENT", false);
    }

    /**
     * Returns true if the current driver has update equipment checked
     *
     * @param driver Driver being checked for update equipment rights
     * @return True if the driver can update
     */
    public static boolean isEquipmentUpdateEnabled(Employee driver) {
        // The employee must be non-null. Non-driver employees are refused before the configuration
        // is read.
        return driver.isDriver() && isEquipmentUpdateEnabled();
    }

    public static boolean isManualNavigationEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTONAVIGATE", true);
    }

    public static boolean isRouteSuspendEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOSUSPENDROUTE", false);
    }

    public static boolean isUnknownStopAssociationEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOASSOCIATEUNKNOWNSTOPS", false);
    }

    public static boolean isGroupStopEnabled() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOCREATEGROUPSTOPS", false);
    }

    public static boolean isOrderSignaturesEnabled() {
        // Order-level signatures need product support and the key. isSignatureAllowed consults
        // this only for the Order detail level.
        return ConfigurationManager.getInstance().getProductFamily().getConfiguration().isOrderSignaturesSupported() &&
                ConfigurationManager.getInstance().getValue("ENABLEORDERSIGNATURES", false);
    }

    public static boolean isGroupStopSignaturesEnabled() {
        return ConfigurationManager.getInstance().getValue("ENABLEGROUPSTOPSIGNATURES", false);
    }

    public static boolean isBulkScanOnEnabled() {
        return ConfigurationManager.getInstance().getValue("BULKSCANONENABLED", true);
    }

    public static boolean isBulkScanOffEnabled() {
        return ConfigurationManager.getInstance().getValue("BULKSCANOFFENABLED", true);
    }

    public static boolean isDriverAllowedToUndeliverStops() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOUNDELIVERSTOPS", true);
    }

    /**
     * Returns true if the driver can request that the current route be deleted
     *
     * @param route The route being evaluated.  Null is a valid value which indicates no route is loaded.
     * @return True if the driver can delete the route.  False if they cannot
     */
    public static boolean isRouteResetAllowed(Route route) {

        // The checks run in order. No route gives false. A route whose start event is incomplete,
        // or whose completion event is complete, can always be reset. In the middle of a route,
        // only demo mode, the AlwaysAllowRouteReset key or a shared route permits it.
        if (route == null) {
            return false;
        } else if (!route.getStart().isComplete()) {
            return true;
        } else if (route.getComplete().isComplete()) {
            return true;
        } else if (DemoFactory.isDemo()) {
            return true;
        } else if (ConfigurationManager.getInstance().getValue("AlwaysAllowRouteReset", false)) {
            return true;
        } else {
            return ConfigurationManager.getInstance().isSharedRoute();
        }
    }

    /**
     * Returns true if the driver can enter consignee information
     *
     * @param route The route that the stop is servicing for
     * @param stop  The stop that the driver is service on
     * @return True if the driver can enter consignee information
     */
    public static boolean isConsigneeEntryAllowed(Route route, Stop stop) {
        // The null checks come before the dereferences, so null route or stop simply yields false.
        // Only normal stops on delivery routes accept consignee data.
        return route != null && route.isDeliveryRoute() && stop != null && stop.getType().isANormalStop();
    }

    /**
     * Returns true if driver allowed to geocode the stop during the specified route state.
     *
     * @param stop The stop that the driver is servicing for
     * @return True if the driver can geocode the stop
     */
    public static boolean isStopGeocodeAllowed(Route.State state, Route route, Stop stop) {
        // Geocoding is limited to the AtStop and ServiceEnded states and excludes BWL, load and
        // maintenance stop types. A depot is allowed unless depot geocoding is disallowed.
        // Example: a depot with DISALLOWDRIVERGEOCODINGDEPOTS=true gives false, while a normal
        // stop in AtStop passes.
        return !ConfigurationManager.getInstance().isSharedRoute()
                && isGeocodingEnabled() && route != null && route.isDeliveryRoute() && stop != null
                && (state == Route.State.AtStop || state == Route.State.ServiceEnded)
                && !stop.getType().isABWL() && !stop.getType().isALoadType()
                && !stop.getType().isMaintenance() && (!stop.getType().isADepot() || !isGeocodingDepotsDisallowed());
    }

    public static boolean isStopSequenceAllowed(Route route, Stop stop) {
        // The route must be loaded and started before any stop can be resequenced. The stop-only
        // overload then applies the per-stop rules.
        return isStopResequenceEnabled() && route != null && route.isLoaded() && route.getStart().isComplete()
                && stop != null && isStopSequenceAllowed(stop);
    }

    public static boolean isStopSequenceAllowed(Stop stop) {
        // Only stops that have not been touched yet can move: not arrived (checked by both the
        // arrive event and the flag), and not completed, canceled, servicing, undeliverable or
        // grouped. The stop must be non-null.
        return !stop.getArrive().isComplete() && !stop.isCompleted() && !stop.isCanceled() && !stop.isArrived()
                && !stop.isServicing() && !stop.isUndeliverable() && !stop.isGroupStop();
    }

    public static boolean isSurveyAllowed(Route route, Stop stop) {
        // Surveys apply to normal stops and depots on delivery routes; null arguments give false.
        return route != null && route.isDeliveryRoute() && stop != null && (stop.getType().isANormalStop() || stop.getType().isADepot());
    }

    public static boolean isStopRedeliverAllowed(Route route, Stop stop) {
        // Redelivery applies to a stop that has been both arrived and departed while the route has
        // not yet arrived back. That is the opposite of suspend, which needs the departure to be
        // incomplete.
        return !ConfigurationManager.getInstance().isSharedRoute()
                && isStopRedeliveryEnabled() && route != null && route.isLoaded() && !route.isArrived() && stop != null
                && stop.getArrive().isComplete() && stop.getDepart().isComplete() && stop.getType().isANormalStop()
                && !stop.isCurrentGroupStop() && !stop.isCanceled() && !stop.isUndeliverable();
    }

    /**
     * Returns true if the driver is allowed to suspend the given stop.
     *
     * @param route The current route
     * @param stop  The current stop
     * @return True if the driver may suspend the stop before completion of it
     */
    public static boolean isStopSuspendAllowed(Route route, Stop stop) {
        // Suspend applies to the stop in progress: arrived but not departed. Current group stops,
        // canceled stops and undeliverable stops are excluded, as they are for redelivery.
        return !ConfigurationManager.getInstance().isSharedRoute()
                && isStopSuspendEnabled() && route != null && route.isLoaded() && !route.isArrived() && stop != null
                && stop.getArrive().isComplete() && !stop.getDepart().isComplete() && stop.getType().isANormalStop()
                && !stop.isCurrentGroupStop() && !stop.isCanceled() && !stop.isUndeliverable();
    }

    /**
     * Returns true if the associated routes stops may be suspended or not.  This check includes if the
     * product configuration supports the action and if it is a delivery route.
     *
     * @param route Route being evaluated.  Must not be null
     * @param stop  Stop being evaluated
     * @return True if the driver can perform suspends on the route
     */
    public static boolean isSuspendStopAllowed(Route route, Stop stop) {
        // route.isDeliveryRoute() runs before the null check inside isStopSuspendAllowed, so route
        // must be non-null. isAddBreakAllowed and isAddDelayAllowed use this as one of their
        // alternatives.
        return ConfigurationManager.getInstance().getProductFamily().getConfiguration().isMidStopRedeliverySupported() && route.isDeliveryRoute()
                && isStopSuspendAllowed(route, stop);
    }

    public static boolean isStopCancelAllowed(Route route, Stop stop) {
        // The route must be loaded and started. The stop overload then repeats the configuration
        // check and applies the per-stop exclusions.
        return isStopCancelEnabled() && route != null && route.isLoaded() && route.getStart().isComplete()
                && stop != null && isStopCancelAllowed(stop);
    }

    public static boolean isStopCancelAllowed(Stop stop) {
        // Stops that are current, arrived, servicing, completed, canceled, undeliverable, grouped
        // or of a load type cannot be canceled. A null stop gives false.
        return isStopCancelEnabled() && stop != null && !stop.isCompleted() && !stop.isCurrent() && !stop.isCanceled()
                && !stop.isArrived() && !stop.isServicing() && !stop.isUndeliverable() && !stop.isGroupStop()
                && !stop.getType().isALoadType();
    }

    public static boolean isOrderCancelAllowed(QuantityItem item) {
        // Cancel applies only to items whose own detail level is Order, whatever the configured
        // level; item must be non-null.
        return isOrderCancelEnabled() && item.getDetailLevel() == DetailLevel.Order;
    }

    public static boolean isAddBreakAllowed(Route route, Stop currentStop, boolean engineOverride) {
        // Shared routes and disabled configuration refuse first. After that the current stop
        // decides: none means allowed, BWL or load types are refused, and arrived stops need extra
        // conditions.
        if (ConfigurationManager.getInstance().isSharedRoute()) {
            return false;
        } else if (!isAddBreaksLayoversEnabled()) {
            return false;
        } else {
            if (currentStop == null) {
                // With no current stop, a break can be added at any point of the route.
                return true;
            } else if ((currentStop.getType().isABWL()) || (currentStop.getType().isALoadType())) {
                return false;
            } else {
                if (currentStop.isArrived()) {
                    // At an arrived stop the product family must support mid-stop breaks. At least
                    // one of these must also hold: suspend allowed, undeliver allowed, the engine
                    // override, or a current group stop. Example: mid-stop supported and only
                    // undeliver allowed gives true.
                    return
                            ConfigurationManager.getInstance().getProductFamily().getConfiguration().isMidstopBreakSupported() &&
                                    (isSuspendStopAllowed(route, currentStop) || isUndeliverAllowed(route, currentStop) || engineOverride || currentStop.isCurrentGroupStop());
                }
            }
        }
        // Reached for an existing, non-BWL, non-load stop that has not been arrived at, so a break
        // is allowed before arrival.
        return true;
    }

    public static boolean isAddLayoverAllowed(Route route, Stop currentStop) {
        // A null current stop counts as allowed. route must be non-null once the first two
        // conditions pass.
        return isAddBreaksLayoversEnabled() && isPreferredDataSourceForRouteStateChanges() && route.isDeliveryRoute()
                && (currentStop == null || (!currentStop.getType().isABWL() && !currentStop.getType().isALoadType()));
    }

    public static boolean isAddServiceableStopAllowed(Route route) {
        // Same conditions as isAddDepotAllowed; only the product support, the key and the route
        // type matter.
        return isAddServiceableStopsEnabled() && route.isDeliveryRoute();
    }

    public static boolean isAddDepotAllowed(Route route) {
        // Same conditions as isAddServiceableStopAllowed; a depot gets no stop-specific rule.
        return isAddServiceableStopsEnabled() && route.isDeliveryRoute();
    }

    public static boolean isAddDelayAllowed(Route route, Stop currentStop, boolean engineOverride) {
        // Order of checks: non-delivery or shared route is refused, then disabled delays, then no
        // current stop is allowed, then BWL or load types are refused. Otherwise one of suspend
        // allowed, undeliver allowed or the override is needed, and last the stop must not be
        // completed.
        if (!route.isDeliveryRoute() || ConfigurationManager.getInstance().isSharedRoute()) {
            return false;
        } else if (!isAddDelaysEnabled()) {
            return false;
        } else if (currentStop == null) {
            return true;
        } else if (currentStop.getType().isABWL() || currentStop.getType().isALoadType()) {
            return false;
        } else if ((!isSuspendStopAllowed(route, currentStop))
                && (!isUndeliverAllowed(route, currentStop))
                && (!engineOverride)) {
            // Example: the engine override is false and the stop can be neither suspended nor
            // undelivered, so the delay is refused here before completion is checked.
            return false;
        }
        return !currentStop.isCompleted();
    }

    /**
     * Returns true if any part of the Add Stop functionality is allowed.
     *
     * @param route          The current route
     * @param currentStop    The current stop
     * @param arrivalForced  Override flag passed on to the break and delay checks
     * @return True if any of the stop categories can be added
     */
    public static boolean isAddStopAllowed(Route route, Stop currentStop, boolean arrivalForced) {
        // Evaluation stops at the first category that allows adding. arrivalForced is passed
        // through as the engine override for both the break and the delay checks.
        return (isAddBreakAllowed(route, currentStop, arrivalForced))
                || (isAddLayoverAllowed(route, currentStop))
                || (isAddDelayAllowed(route, currentStop, arrivalForced))
                || (isAddServiceableStopAllowed(route));
    }

    public static boolean isArriveAndWaitAtStopAllowed(Stop stop) {
        // A normal stop can carry one wait; once a wait is associated, another arrive-and-wait is
        // refused.
        return (isArriveAndWaitEnabled()) && (stop != null) && (stop.getType().isANormalStop())
                && (!stop.hasAnAssociatedWait());
    }

    public static boolean isSendTextMessageAllowed(Manifest routeDetails) {
        // The manifest must be non-null; only its route is null-checked.
        if (routeDetails.getRoute() == null) {
            return false;
        } else if (!isSendTextMessagesEnabled()) {
            return false;
        }

        // Both states are derived from the whole manifest by ManifestHelper. The general state
        // decides the driving case, and the loaded state decides whether a route is active at all.
        Route.State state = ManifestHelper.currentState(routeDetails);
        Route.State loadedState = ManifestHelper.currentLoadedState(routeDetails);

        if (Route.State.NoRouteLoaded == loadedState || Route.State.RouteCompleted == loadedState) {
            return false;
        }

        // While in transit to a stop or to the depot, texting needs the texting-while-driving key.
        // In every other active state it is allowed.
        return isSendTextMessagesWhileDrivingEnabled() || (Route.State.InTransitToDepot != state && Route.State.InTransitToStop != state);
    }

    public static boolean isUndeliverAllowed(Route route, Stop currentStop) {
        // Shared routes are refused first. Otherwise the route must be non-null, because
        // isDeliveryRoute() is called before the stop null check.
        if (ConfigurationManager.getInstance().isSharedRoute()) {
            return false;
        } else if (route.isDeliveryRoute() && currentStop != null) {
            // Waits, BWL, depots, maintenance, load types and the current group stop are never
            // undeliverable.
            if (currentStop.getType().isAWait() || currentStop.getType().isABWL() || currentStop.getType().isADepot()
                    || currentStop.getType().isMaintenance() || currentStop.getType().isALoadType()
                    || currentStop.isCurrentGroupStop()) {
                return false;
            } else if (currentStop.isArrived() && !currentStop.isServicing()) {
                return false;
            } else {
                return isDriverAllowedToUndeliverStops();
            }
        }
        return false;
    }

    public static boolean alwaysRedeliverUndeliveredStops() {
        return ConfigurationManager.getInstance().getValue("ALWAYSREDELIVERUNDELIVEREDSTOPS", false);
    }

    public static boolean isAddOrdersAllowed() {
        // driverAddOrders is read in every case but used only when the product family supports
        // split add-item options. Otherwise the combined ALLOWADDORDERLINEITEM key decides for
        // both orders and line items.
        boolean driverAddOrders = ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOADDORDERS", false);
        boolean addOrders = (!ConfigurationManager.getInstance().getProductFamily().getConfiguration().areSplitAddItemOptionsSupported())
                ? ConfigurationManager.getInstance().getValue("ALLOWADDORDERLINEITEM", false) : driverAddOrders ;

        // Adding orders is refused at Stop detail level and whenever pre-delivery scanning is on,
        // whichever key granted it.
        return (DetailLevel.Stop != getCurrentDetailLevel()
                && addOrders && !isPreDeliveryScanEnabled());
    }

    public static boolean isAddLineItemsAllowed() {
        boolean driverAddLineItems = ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOADDLINEITEMS", false);
        // Same key selection as isAddOrdersAllowed: a family without split support uses the shared
        // combined key.
        boolean addLineItems = (!ConfigurationManager.getInstance().getProductFamily().getConfiguration().areSplitAddItemOptionsSupported())
                ? ConfigurationManager.getInstance().getValue("ALLOWADDORDERLINEITEM", false) : driverAddLineItems;

        // Unlike orders, line items can be added only at exactly the LineItem detail level.
        return (DetailLevel.LineItem == getCurrentDetailLevel()
                && addLineItems && !isPreDeliveryScanEnabled());
    }

    public static boolean isQuickAddGroupingBySkuEnabled() {
        // Grouping by SKU follows product-family SKU support alone; there is no separate key.
        return areSkusEnabled();
    }

    public static boolean isQuickAddOrderAndLineItemEnabled() {
        // Quick add of order plus line item needs the LineItem detail level as well as its key.
        return getCurrentDetailLevel() == DetailLevel.LineItem
                && ConfigurationManager.getInstance().getValue("ISQUICKADDORDERANDLINEITEMENABLED", false);
    }

    public static boolean isQuickAddGroupingByUdfEnabled(UserDefined.Field field) {
        // Always false, whatever field is passed.
        return false;
    }

    public static boolean isCheckoffAllowed(DetailLevel detailLevel) {
        // Both quantities and manual checkoff verification must be on before the detail level is
        // considered.
        if (!areQuantitiesEnabled()) {
            return false;
        } else if (!isManualCheckQuantityVerificationEnabled()) {
            return false;
        }

        ConfigurationManager configManager = ConfigurationManager.getInstance();
        // Switching on a null enum throws NullPointerException, so detailLevel must be non-null
        // here.
        switch (detailLevel) {
            // Stop and Route levels share one key.
            case Stop:
            case Route:
                return configManager.getValue("ALLOWCHECKOFFATSTOPLEVEL", true);
            // The line-item level is always allowed once the two checks above pass.
            case LineItem:
                return true;
            case Order:
                return configManager.getValue("ALLOWCHECKOFFATORDERLEVEL", true);
            default:
                // Any other level cannot be checked off.
                return false;
        }
    }

    /**
     * Returns true if the current state of the route is such
     * that form results may be shown to the driver.
     *
     * @param state The devices current route state
     * @param hasFormResults Flag indicating if there are form results associated to the manifest
     * @return True if in the given states that the driver can potentially interact with forms
     */
    public static boolean isShowFormResultsAllowed(Route.State state, boolean hasFormResults) {
        // Results are shown only in five states (at a stop, at a group stop, in transit to a stop
        // or the depot, service ended) and only when there are results.
        return (state == Route.State.AtStop || state == Route.State.AtGroupStop
                || state == Route.State.InTransitToDepot || state == Route.State.InTransitToStop || state == Route.State.ServiceEnded) && hasFormResults;
    }

    public static boolean isViewReceiptAllowed(Route currentRoute, Stop driverAddedStop, boolean hasReceipt) {
        // The single stop is wrapped so both overloads share one rule.
        return isViewReceiptAllowed(currentRoute, Collections.singletonList(driverAddedStop), hasReceipt);
    }

    public static boolean isViewReceiptAllowed(Route currentRoute, List<Stop> stops, boolean hasReceipt) {
        // Exactly one stop is required; an empty or multi-stop list gives false. That stop must be
        // normal and either arrived or current, on a delivery route with a receipt.
        return arePrintTemplatesEnabled(currentRoute) && hasReceipt && stops != null && stops.size() == 1 && stops.get(0).getType().isANormalStop() && (stops.get(0).isArrived() || stops.get(0).isCurrent());
    }

    /**
     * Returns true if the signature can be taken for the given detail level.  Only the stop
     * level and, when order signatures are enabled, the order level allow a signature.
     *
     * @param route      The route currently being serviced
     * @param stop       The physical stop where delivery was made
     * @param showDetail Tuned level of detail being shown / serviced
     * @return True if a signature may be taken
     */
    public static boolean isSignatureAllowed(Route route, Stop stop, DetailLevel showDetail) {
        // stop.isCurrent() runs only after isConsigneeEntryAllowed has confirmed stop is non-null.
        // Signing therefore needs a current, serviceable, normal stop on a delivery route.
        boolean canEnterConsignee = isConsigneeEntryAllowed(route, stop) && stop.isCurrent() && stop.getType().isServiceable();

        // Stop level signs whenever consignee entry is possible. Order level also needs order
        // signatures enabled, and every other level, including LineItem, gives false.
        if (showDetail == DetailLevel.Stop) {
            return canEnterConsignee;
        } else if (showDetail == DetailLevel.Order) {
            return isOrderSignaturesEnabled() && canEnterConsignee;
        }
        return false;
    }

    public static boolean isSignatureAllowed(Route route, Stop stop) {
        // Defaults to the stop level.
        return isSignatureAllowed(route, stop, DetailLevel.Stop);
    }

    public static boolean isSendPictureNotesAllowed(Manifest routeDetails, DetailLevel detailLevel) {
        // Picture notes need every text-message condition plus the picture key matching the note
        // level.
        return isSendTextMessageAllowed(routeDetails) && isAddPicturesToNotesAllowed(detailLevel);
    }

    public static boolean isAddPicturesToNotesAllowed(DetailLevel detailLevel) {
        // A null level means a route note (general message) and uses the route-notes key; any
        // non-null level uses the item-notes key.
        if (detailLevel == null) {
            return isAddPicturesToRouteNotesEnabled();
        }
        return isAddPicturesToItemNotesEnabled();
    }

    public static boolean isMapStopsAllowed() {
        // Maps are offered whenever a URI is configured; only its presence is checked.
        return ConfigurationManager.getInstance().getRmvUri() != null;
    }

    public static boolean isVerifyOrdersAllowed(Route.State currentState, Route currentRoute, Stop currentStop, List<Order> associatedOrders) {
        // The state must be AtStop, ServiceEnded or AtGroupStop, with a normal current stop whose
        // quantities are shown.
        if ((currentState == Route.State.AtStop || currentState == Route.State.ServiceEnded || currentState == Route.State.AtGroupStop) && currentStop != null && currentStop.getType().isANormalStop() && RouteRules.showQuantity(currentRoute, currentStop)) {
            // At Stop detail level verifying means editing quantities, so editing must be enabled.
            if (DetailLevel.Stop == RouteRules.getCurrentDetailLevel()) {
                if (RouteRules.isEditQuantitiesEnabled()) {
                    return true;
                }
            } else {
                // At other levels there must be orders to verify or a way to add one;
                // associatedOrders must be non-null here.
                if (associatedOrders.size() > 0 || RouteRules.isAddOrdersAllowed()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPreviewRouteAllowed(Employee employee) {
        // Null employees and non-drivers are refused before the configuration key is read.
        if (employee == null) {
            return false;
        } else if (!employee.isDriver()) {
            return false;
        }

        return ConfigurationManager.getInstance().getValue("ALLOWPREVIEWROUTE", false);
    }

    public static boolean isModifyLocationCommentAllowed(Route currentRoute) {
        // Location comments can be modified only on a loaded, started route when viewing them is
        // enabled.
        return (currentRoute != null && currentRoute.isLoaded() && currentRoute.isStarted() && RouteRules.isViewLocationCommentsEnabled());
    }

    /**
     * Returns true if navigation to the specified stop is allowed or not.
     *
     * @param stop The current stop, target of navigation
     */
    public static boolean isNavigateToStopAllowed(Stop stop) {
        // Breaks, waits and delays have no destination to navigate to; a null stop gives false.
        return stop != null && !stop.getType().isABreak() && !stop.getType().isAWait() && !stop.getType().isDelay();
    }

    public static boolean areDriverStatsAllowed(Manifest manifest) {
        // Shared routes never show driver stats, and the metric None disables them.
        if (ConfigurationManager.getInstance().isSharedRoute()) {
            return false;
        }

        if (getDriverStatMetric() == DriverStats.Metric.None) {
            return false;
        } else if (manifest == null) {
            return false;
        } else if (manifest.getRoute() == null) {
            return false;
        } else if (!manifest.getRoute().isStarted()) {
            return false;
        } else {
            // Only the Delivery route type qualifies here; the type is compared directly instead
            // of calling isDeliveryRoute().
            return manifest.getRoute().getType() == Route.Type.Delivery;
        }
    }

    public static boolean isScanOnAllowed(Route currentRoute) {
        // Scan-on is possible after the route has started and before it departs.
        return isScanOnEnabled() && currentRoute != null && currentRoute.isStarted() && !currentRoute.isDeparted();
    }

    public static boolean isMidRouteDepotScanOnAllowed(Stop stop) {
        // stop must be non-null; only the exact Depot stop type qualifies.
        return isMidRouteDepotScanOnEnabled() && stop.getType() == StopType.Depot;
    }

    public static boolean isScanOffAllowed(Route currentRoute) {
        // Scan-off is possible after the route has arrived back and before it is complete.
        return isScanOffEnabled() && currentRoute != null
                && currentRoute.isArrived() && !currentRoute.isComplete();
    }

    public static boolean isAddEditAnytimeFormAllowed() {
        // Anytime forms depend only on the route not being shared.
        return !ConfigurationManager.getInstance().isSharedRoute();
    }

    /**
     * Returns true if an explicit action to view an item's service history can be loaded.
     *
     * @param location The location who's service history is being evaluated
     * @return True if the driver can view the service
     */
    public static boolean isViewServiceHistoryAllowed(Stop location) {
        // Service history is hidden for breaks, delays, layovers and the current group stop.
        return (location != null && !location.getType().isABreak()
                && !location.getType().isDelay()
                && !location.getType().isALayover()
                && !location.isCurrentGroupStop()
                && RouteRules.isViewLocationServiceHistoryEnabled());
    }

    public static boolean isViewLocationCommentsAllowed(Stop location) {
        // A stop with no location is refused before its type is read.
        return location != null &&
                location.getLocation() != null &&
                !location.getType().isABreak() &&
                !location.getType().isDelay() &&
                !location.getType().isALayover() &&
                !ConfigurationManager.getInstance().isSharedRoute() &&
                RouteRules.isViewLocationCommentsEnabled();
    }

    public static boolean isDistanceAccumulationAllowed(boolean isInTransit) {
        // Passing true always allows accumulation. Otherwise ACCUMULTEDISTANCEONLYINTRANSIT
        // (spelled as in the key) decides, so with the key on, calls made outside transit are
        // refused.
        if (isInTransit) {
            // In this case, isInTransit is used to forcibly accumulate.
            return true;
        } else if (ConfigurationManager.getInstance().getValue("ACCUMULTEDISTANCEONLYINTRANSIT", false)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isAddStopNoteAllowed(Route currentRoute, Stop stop, StationaryPoint location) {

        // A null stop becomes a one-element list holding null. The list overload then treats it as
        // having no current stop, which can allow the note.
        return isAddStopNoteAllowed(currentRoute, Collections.singletonList(stop), location);
    }

    public static boolean isAddStopNoteAllowed(Route currentRoute, List<Stop> stops, StationaryPoint location) {

        if (ConfigurationManager.getInstance().isSharedRoute()) {
            // Not available on shared routes
            return false;
        }

        if (!isAddItemNotesEnabled()) {
            return false;
        } else if (currentRoute == null) {
            return false;
        } else if (!currentRoute.isDeliveryRoute()) {
            return false;
        } else if (stops != null && stops.size() > 1) {
            // A note attaches to at most one stop, so two or more stops are refused.
            return false;
        }

        Stop stop = null;
        // A null or empty list leaves stop null, meaning no current stop.
        if (stops != null && stops.size() != 0) {
            stop = stops.get(0);
        }

        // The state is derived from the route, the stop and the location, so it can differ from
        // the manifest-based state used by isSendTextMessageAllowed.
        Route.State state = ManifestHelper.currentState(currentRoute, stop, location);

        if (Route.State.InTransitToDepot == state) {
            return false;
        }

        Route.State loadedState = ManifestHelper.currentLoadedState(currentRoute, stop, location);

        // No note can be added without an active route, before loading or after completion.
        if (Route.State.NoRouteLoaded == loadedState || Route.State.RouteCompleted == loadedState) {
            return false;
        }

        // In transit to a stop, notes need texting while driving. In the other states, and in that
        // one when texting is allowed, the stop rules below apply.
        if (isSendTextMessagesWhileDrivingEnabled() || Route.State.InTransitToStop != state) {
            //if the current stop is null then the note can be added.
            return (stop == null || (!stop.getType().isABreak() && !stop.getType().isALayover()
                    && !stop.getType().isMaintenance() && !stop.getType().isDelay() && stop.isCurrent()));
        }

        return false;
    }

    /**
     * Indicates if position tracking is possible or not based on the app state.
     */
    public static boolean isPositionTrackingAllowed(Stop currentStop) {
        // Only false when tracking during breaks is disabled and the driver has arrived at a break
        // or layover. Example: disabled, arrived at a layover gives false; the same layover before
        // arrival gives true.
        return (isPositionTrackingDuringBreaksAndLayoversEnabled() || (currentStop == null)
                || ((!currentStop.getType().isABreak() && !currentStop.getType().isALayover())
                || !currentStop.isArrived()));
    }

    public static boolean isEquipmentUpdateAllowed(Route currentRoute, Route.State state) {
        // state must be non-null once a delivery route is passed; tracking is allowed while in
        // progress or just loaded.
        if (ConfigurationManager.getInstance().isSharedRoute()) {
            return false;
        }
        return currentRoute != null && currentRoute.isDeliveryRoute()
                && (state.isInProgress() || state == Route.State.RouteLoaded) && isEquipmentUpdateEnabled();
    }

    public static boolean isRouteSelectAllowed(Employee employee) {
        // Route selection is offered when either the select key or route tendering is on, only to
        // drivers.
        return employee != null && employee.isDriver() && (ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOSELECTROUTE", false)
                || ConfigurationManager.getInstance().getValue("ENABLEROUTETENDERING", false));
    }

    public static boolean isRouteSuspendAllowed(Route currentRoute, Route.State state) {
        // Suspending the route is limited to four states: in transit to the depot or a stop, at a
        // stop, and service ended.
        return ((!ConfigurationManager.getInstance().isSharedRoute())
                && (isRouteSuspendEnabled() && currentRoute != null && currentRoute.isDeliveryRoute()
                && (state == Route.State.InTransitToDepot || state == Route.State.InTransitToStop
                || state == Route.State.AtStop || state == Route.State.ServiceEnded)));
    }

    public static boolean isUnknownStopAssociationAllowed(Route currentRoute) {
        // Needs a delivery route in addition to the key.
        return isUnknownStopAssociationEnabled() && currentRoute != null && currentRoute.isDeliveryRoute();
    }

    public static boolean isAdjustDelaysAllowed(Stop delay) {
        // Only stops of the delay type can be adjusted, and only when adding delays is enabled.
        if (ConfigurationManager.getInstance().isSharedRoute()) {
            return false;
        }
        return delay != null && isAddDelaysEnabled() && delay.getType().isDelay();
    }

    public static boolean isRouteSharingAllowed(Manifest manifest) {
        // Feature off or a shared route refuses. A null manifest is allowed, so sharing can be
        // offered without a manifest.
        if (!ConfigurationManager.getInstance().getValue("ISROUTESHARINGENABLED", false)) {
            return false;
        }

        if (ConfigurationManager.getInstance().isSharedRoute()) {
            return false;
        }

        if (null == manifest) {
            return true;
        }

        // The first entry of getStops() is treated as the current stop. It must be a normal stop
        // being serviced on a delivery route.
        Stop current = manifest.getStops().get(0);
        return manifest.getRoute().isDeliveryRoute() && (current != null)
                && (current.getType().isANormalStop()) && (current.isServicing());
    }

    public static boolean isRouteSharingAllowed(Employee loggedInUser, Manifest currentManifest) {
        // loggedInUser must be non-null; non-drivers are refused before the manifest is examined.
        return loggedInUser.isDriver() && isRouteSharingAllowed(currentManifest);
    }

    public static boolean displayQuantityReasonCodesOnSignatureScreen() {
        return ConfigurationManager.getInstance().getValue("DISPLAYQUANTITYREASONCODESONSIGNATURESCREEN", false);
    }

    public static boolean displayRouteDetailsOnStopList() {
        return ConfigurationManager.getInstance().getValue("DISPLAYROUTEDETAILSONSTOPLIST", false);
    }

    public static boolean isGeocodingServiceLocationAllowed(boolean locationHasIsGeocoded) {

        // The caller's flag is required in addition to geocoding being enabled and product-family
        // support.
        return isGeocodingEnabled() && ConfigurationManager.getInstance().getProductFamily().getConfiguration().isGeocodeServiceLocationSupported() && locationHasIsGeocoded;
    }

    public static boolean isConsigneeRequired(Stop targetStop) {
        // The global REQUIRECONSIGNEE key overrides the stop. targetStop is dereferenced only when
        // that key is off.
        if (ConfigurationManager.getInstance().getValue("REQUIRECONSIGNEE", false)) {
            return true;
        }

        return targetStop.isConsigneeRequired();
    }

    public static boolean isSignatureRequired(Stop targetStop) {
        // With capture off no signature is ever required, even if REQUIRESIGNATURE or the stop
        // asks for one.
        if (!isSignatureCaptureEnabled()) {
            return false;
        }

        if (ConfigurationManager.getInstance().getValue("REQUIRESIGNATURE", false)) {
            return true;
        }

        return targetStop.isSignatureRequired();
    }

    public static boolean isReasonCodeRequired(QuantityType quantityType, Quantity.ComponentPart forComponent, Iterable<QuantityReasonCode> allReasonCodes) {

        // Reason codes are required only when quantities can be edited.
        if (!RouteRules.isEditQuantitiesEnabled()) {
            return false;
        }

        // The first code valid for the type/component pair decides. Later codes cannot change the
        // answer, which depends only on configuration once any match exists. If none match, the
        // method returns false.
        for (QuantityReasonCode reasonCode : allReasonCodes) {
            if (reasonCode.isValidFor(quantityType, forComponent)) {
                ConfigurationManager configMgr = ConfigurationManager.getInstance();

                // Over, Short and Damaged each have their own key. UnloadedForDelivery and Actual
                // use the key for the quantity type.
                switch (forComponent) {
                    case Over:
                        return configMgr.getValue("OVERREASONCODEREQUIRED", false);

                    case Short:
                        return configMgr.getValue("SHORTREASONCODEREQUIRED", false);

                    case Damaged:
                        return configMgr.getValue("DAMAGEDREASONCODEREQUIRED", false);

                    case UnloadedForDelivery:
                    case Actual:
                        switch (quantityType) {
                            case Pickup:
                                return configMgr.getValue("PICKUPREASONCODEREQUIRED", false);

                            case Delivery:
                                return configMgr.getValue("DELIVERYREASONCODEREQUIRED", false);

                            // Both needs either key. Example: pickup false and delivery true gives
                            // true for a Both quantity.
                            case Both:
                                return configMgr.getValue("PICKUPREASONCODEREQUIRED", false) || configMgr.getValue("DELIVERYREASONCODEREQUIRED", false);

                            default:
                                return false;
                        }

                    default:
                        break;
                }
                // Components not listed in the switch never require a reason code.
                return false;
            }
        }


        return false;
    }

    public static boolean isAnyReasonCodeRequired(Iterable<QuantityReasonCode> allReasonCodes) {
        // Tries every QuantityType and ComponentPart pair and stops at the first pair that
        // requires a code. allReasonCodes is iterated once per pair, so it must be iterable more
        // than once.
        for (QuantityType quantityType : QuantityType.values()) {
            for (Quantity.ComponentPart forComponent : Quantity.ComponentPart.values()) {
                if (isReasonCodeRequired(quantityType, forComponent, allReasonCodes)) {
                    return true;
                }
            }
        }

        return false;
    }


    public static boolean isScanOnRequired() {
        return ConfigurationManager.getInstance().getValue("ISSCANONREQUIRED", false);
    }

    public static boolean isScanOffRequired() {
        return ConfigurationManager.getInstance().getValue("ISSCANOFFREQUIRED", false);
    }

    public static boolean isComplianceModulePreTripDVIRRequiredForVehicles() {
        return ConfigurationManager.getInstance().getValue("ISCOMPLIANCEMODULEPRETRIPDVIRREQUIRED", true);
    }

    public static boolean isComplianceModulePostTripDVIRRequiredForVehicles() {
        return ConfigurationManager.getInstance().getValue("ISCOMPLIANCEMODULEPOSTTRIPDVIRREQUIRED", true);
    }

    public static boolean isComplianceModulePreTripDVIRRequiredForTrailers() {
        return ConfigurationManager.getInstance().getValue("ISCOMPLIANCEMODULEPRETRIPDVIRREQUIREDFORTRAILERS", true);
    }

    public static boolean isComplianceModulePostTripDVIRRequiredForTrailers() {
        return ConfigurationManager.getInstance().getValue("ISCOMPLIANCEMODULEPOSTTRIPDVIRREQUIREDFORTRAILERS", true);
    }

    public static boolean showOrdersWithLineItems() {
        return ConfigurationManager.getInstance().getValue("SHOWORDERSWITHLINEITEMS", true);
    }

    public static boolean showLineItemsOnSignatureScreen() {
        // The signature-screen line items also need quantities to be enabled.
        return areQuantitiesEnabled() && ConfigurationManager.getInstance().getValue("SHOWLINEITEMSONSIGNATURESCREEN", true);
    }

    public static boolean showConsigneeHistory() {
        return ConfigurationManager.getInstance().getValue("SHOWCONSIGNEEHISTORY", true);
    }

    public static boolean showBreakType() {
        return ConfigurationManager.getInstance().getValue("SHOWBREAKTYPE", false);
    }

    public static boolean showQuantity(Route route, Stop stop) {
        // Canceled stops and non-normal stops never show quantities; null route or stop gives
        // false.
        return areQuantitiesEnabled() && route != null && route.isDeliveryRoute() && stop != null && !stop.isCanceled() && stop.getType().isANormalStop();
    }

    public static boolean showStopETA() {
        return ConfigurationManager.getInstance().getValue("ALLOWSTOPETADISPLAY", false);
    }

    public static boolean showSize(QuantityPart.Size size) {
        // Sizes One to Three are shown unless their hide key is set. size must be non-null,
        // because a switch on a null enum throws NullPointerException.
        boolean isShown = false;

        switch (size) {
            case One:
                isShown = !ConfigurationManager.getInstance().getValue("HIDEQUANTITYSIZE1", false);
                break;

            case Two:
                isShown = !ConfigurationManager.getInstance().getValue("HIDEQUANTITYSIZE2", false);
                break;

            case Three:
                isShown = !ConfigurationManager.getInstance().getValue("HIDEQUANTITYSIZE3", false);
                break;

            case Count:
                // The count is shown only when all three sizes are hidden, so it replaces them.
                return hideAllSizes();

            default:
                // Any size not handled above is rejected rather than hidden.
                throw new IllegalArgumentException("Unsupported size " + size);
        }

        return isShown;
    }

    public static boolean hideAllSizes() {
        // True only when sizes One, Two and Three are all hidden. getUnitOfService then switches
        // to Count.
        return !showSize(QuantityPart.Size.One)
                && !showSize(QuantityPart.Size.Two)
                && !showSize(QuantityPart.Size.Three);
    }

    public static boolean showQuantityItemCheckBox() {
        return isManualCheckQuantityVerificationEnabled() || isQuantityVerificationScanningEnabled();
    }

    public static boolean showPlannedServiceTime(Stop stop) {
        // Unplanned stops never show planned times; null stops give false.
        return stop != null && !stop.isUnplanned() && ConfigurationManager.getInstance().getValue("SHOWPLANNEDSERVICETIME", true);
    }

    public static boolean showPlannedDepartureTime(Stop stop) {
        // The planned departure is hidden once the departure event is complete.
        return stop != null && !stop.isUnplanned() && !stop.getDepart().isComplete() && ConfigurationManager.getInstance().getValue("SHOWPLANNEDDEPARTURETIME", true);
    }

    public static boolean showPlannedArriveTime(Stop stop) {
        // The planned arrival is hidden once the arrival event is complete.
        return stop != null && !stop.isUnplanned() && !stop.getArrive().isComplete() && ConfigurationManager.getInstance().getValue("SHOWPLANNEDARRIVALTIME", true);
    }

    public static boolean showUserDefinedField(UserDefined.Type type) {
        String configKey;
        // Maps each of the thirty UDF types (six each for route, location, stop, order and line
        // item) to its show key. A type outside those throws IllegalArgumentException.
        switch (type) {
            case RouteUDF1:
                configKey = "SHOWUDF1ROUTE";
                break;

            case RouteUDF2:
                configKey = "SHOWUDF2ROUTE";
                break;

            case RouteUDF3:
                configKey = "SHOWUDF3ROUTE";
                break;

            case RouteUDF4:
                configKey = "SHOWUDF4ROUTE";
                break;

            case RouteUDF5:
                configKey = "SHOWUDF5ROUTE";
                break;

            case RouteUDF6:
                configKey = "SHOWUDF6ROUTE";
                break;

            case LocationUDF1:
                configKey = "SHOWUDF1LOCATION";
                break;

            case LocationUDF2:
                configKey = "SHOWUDF2LOCATION";
                break;

            case LocationUDF3:
                configKey = "SHOWUDF3LOCATION";
                break;

            case LocationUDF4:
                configKey = "SHOWUDF4LOCATION";
                break;

            case LocationUDF5:
                configKey = "SHOWUDF5LOCATION";
                break;

            case LocationUDF6:
                configKey = "SHOWUDF6LOCATION";
                break;

            case StopUDF1:
                configKey = "SHOWUDF1STOP";
                break;

            case StopUDF2:
                configKey = "SHOWUDF2STOP";
                break;

            case StopUDF3:
                configKey = "SHOWUDF3STOP";
                break;

            case StopUDF4:
                configKey = "SHOWUDF4STOP";
                break;

            case StopUDF5:
                configKey = "SHOWUDF5STOP";
                break;

            case StopUDF6:
                configKey = "SHOWUDF6STOP";
                break;

            case OrderUDF1:
                configKey = "SHOWUDF1ORDER";
                break;

            case OrderUDF2:
                configKey = "SHOWUDF2ORDER";
                break;

            case OrderUDF3:
                configKey = "SHOWUDF3ORDER";
                break;

            case OrderUDF4:
                configKey = "SHOWUDF4ORDER";
                break;

            case OrderUDF5:
                configKey = "SHOWUDF5ORDER";
                break;

            case OrderUDF6:
                configKey = "SHOWUDF6ORDER";
                break;

            case LineItemUDF1:
                configKey = "SHOWUDF1LINEITEM";
                break;

            case LineItemUDF2:
                configKey = "SHOWUDF2LINEITEM";
                break;

            case LineItemUDF3:
                configKey = "SHOWUDF3LINEITEM";
                break;

            case LineItemUDF4:
                configKey = "SHOWUDF4LINEITEM";
                break;

            case LineItemUDF5:
                configKey = "SHOWUDF5LINEITEM";
                break;

            case LineItemUDF6:
                configKey = "SHOWUDF6LINEITEM";
                break;

            default:
                throw new IllegalArgumentException("Unknown UDF: " + type);
        }
        // Every key defaults to false, so fields are hidden unless configuration turns them on.
        return ConfigurationManager.getInstance().getValue(configKey, false);
    }

    public static boolean showLineItemUserDefinedFieldOnVerifyOrderScreen(UserDefined.Field udfField) {
        String configKey;
        // Maps the six line-item UDFs to their verify-order-screen keys; an unknown field throws.
        switch (udfField) {
            case UDF1:
                configKey = "ISUSERDEFINEDFIELDLINEITEM1VISIBLEONVERIFYORDERSCREEN";
                break;

            case UDF2:
                configKey = "ISUSERDEFINEDFIELDLINEITEM2VISIBLEONVERIFYORDERSCREEN";
                break;

            case UDF3:
                configKey = "ISUSERDEFINEDFIELDLINEITEM3VISIBLEONVERIFYORDERSCREEN";
                break;

            case UDF4:
                configKey = "ISUSERDEFINEDFIELDLINEITEM4VISIBLEONVERIFYORDERSCREEN";
                break;

            case UDF5:
                configKey = "ISUSERDEFINEDFIELDLINEITEM15VISIBLEONVERIFYORDERSCREEN";
                break;

            case UDF6:
                configKey = "ISUSERDEFINEDFIELDLINEITEM6VISIBLEONVERIFYORDERSCREEN";
                break;
            default:
                throw new IllegalArgumentException("Invalid UDF: " + udfField);
        }
        return ConfigurationManager.getInstance().getValue(configKey, false);
    }

    public static boolean showSku(DetailLevel viewLevel) {
        // SKUs appear only at a view level offering line-item detail and only when the product
        // family supports them.
        return viewLevel != null && viewLevel.isLineItemDetailAvailable() && ConfigurationManager.getInstance().getProductFamily().getConfiguration().isSkuSupported();
    }

    public static boolean areSkusEnabled() {
        return ConfigurationManager.getInstance().getProductFamily().getConfiguration().isSkuSupported();
    }

    public static boolean showDescription(DetailLevel viewLevel) {
            // Null gives false. The Order level depends on product support for descriptions, and
            // every other level shows them.
            if (viewLevel == null) {
            return false;
        } else if (viewLevel == DetailLevel.Order) {
            return ConfigurationManager.getInstance().getProductFamily().getConfiguration().isOrderDescriptionSupported();
        }

        return true;
    }

    public static int getMessagePollingTimeout() {
        // Default 120; the unit depends on the caller.
        return ConfigurationManager.getInstance().getValue("MESSAGEPOLLINGTIMEOUT", 120);
    }

    public static boolean shouldQueueMessage(MessageType messageType) {
        // Demo mode and shared routes never queue.
        if (DemoFactory.isDemo() || ConfigurationManager.getInstance().isSharedRoute()) {
            return false;
        }

        // These three types always queue, whatever the data-source settings, even though two of
        // them are also route state messages.
        if ((messageType == MessageType.RouteComplete) || (messageType == MessageType.RouteArrive) || (messageType == MessageType.LogOff)) {
            return true;
        } else if (isPreferredDataSourceForRouteStateChanges() && messageType == MessageType.AssociateStationaryPoint) {
            return false;
        } else if (isRouteStateChangeMessage(messageType)) {
            // Route state messages are queued only when this device is the preferred data source.
            // Example: StopArrive with that key false gives false.
            if (isPreferredDataSourceForRouteStateChanges()) {
                return true;
            } else {
                return false;
            }
        } else if (isWorkerStatusMessage(messageType)) {
            // Worker status messages follow their own preferred-source key, which defaults to
            // false.
            return isPreferredDataSourceForWorkerStatus();
        }

        // Any message type not caught above is queued.
        return true;
    }

    /**
     * Tells if a message is triggered by a route state change or not.
     */
    public static boolean isRouteStateChangeMessage(MessageType messageType) {
        // Nine route events count as state changes, which makes shouldQueueMessage depend on the
        // data source for them.
        switch (messageType) {
            case RouteStart:
            case RouteDepart:
            case StartBreak:
            case EndBreak:
            case StopArrive:
            case StopDepart:
            case StopStartService:
            case RouteArrive:
            case RouteComplete:
                return true;
            default:
                return false;
        }
    }

    /**
     * Tells if a message is a worker status update message or not.
     */
    public static boolean isWorkerStatusMessage(MessageType messageType) {
        // Only WorkerStatusUpdate matches.
        switch (messageType) {
            case WorkerStatusUpdate:
                return true;
            default:
                return false;
        }
    }

    public static boolean isUrgentMessage(MessageType messageType) {
        // Five types are non-urgent; any type not listed, including ones added later, is urgent.
        switch (messageType) {
            case DeviceStatus:
            case Gps:
            case ArchiveFile:
            case RouteComplete:
            case MessageBundleResponse:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns the current detail level that is assigned
     *
     * @return Current detail level
     */
    public static DetailLevel getCurrentDetailLevel() {
        // The level is stored as text, defaults to the name of Stop, and is parsed on every call.
        return DetailLevel.convertFromString(ConfigurationManager.getInstance()
                .getValue("DETAILLEVEL", DetailLevel.Stop.name()));
    }

    /**
     * Checks that the detail level of the provided item matches the current
     * level of service assigned in the configuration rules
     *
     * @param itemCheck Item that the check is performed on
     * @return True if the item is of the same level of detail
     */
    public static boolean doesItemMatchDetailLevel(QuantityItemIdentity itemCheck) {
        // itemCheck must be non-null; the item's own level is compared with the configured level
        // by identity.
        return getCurrentDetailLevel() == itemCheck.getDetailLevel();
    }

    /**
     * Checks if the current detail level is set to the same feature level as
     * the Order definition or higher (Line Item)
     *
     * @return True if the configuration is set to line item or order
     */
    public static boolean isOrderDetailAvailable() {
        // Delegates to the configured level, so Order and LineItem qualify, as the contract above
        // describes.
        return getCurrentDetailLevel().isOrderLevelDetailAvailable();
    }

    /**
     * Checks if the current detail level is set to the same feature level as
     * the Line Item definition
     *
     * @return True if the configuration is set to line item
     */
    public static boolean isLineItemDetailAvailable() {
        // True only when the configured level itself offers line-item detail.
        return getCurrentDetailLevel().isLineItemDetailAvailable();
    }

    public static boolean includeOverValueInQuantityValidation() {
        // Defaults to true, so over quantities take part in validation unless turned off.
        return ConfigurationManager.getInstance().getValue("INCLUDEOVERVALUEINQUANTITYVALIDATION", true);
    }

    public static boolean skipQuantityValidationIfPlannedIsZero() {
        // Defaults to false, so items with a planned value of zero are still validated.
        return ConfigurationManager.getInstance().getValue("SKIPQUANTITYVALIDATIONIFPLANNEDVALUEISZERO", false);
    }

    public static boolean defaultPlannedToActualForDriverAddedQuantityItems() {
        // Both product-family support and the key (default true) are needed.
        return ConfigurationManager.getInstance().getProductFamily().getConfiguration().isDefaultPlannedToActualForDriverAddedQuantityItemsSupported() &&
                ConfigurationManager.getInstance().getValue("DEFAULTPLANNEDTOACTUALFORNEWQUANTITYITEMS", true);
    }

    public static boolean isIndefiniteDurationAllowed(StopType stopType) {
        // Only delays may have an open-ended duration.
        return ((stopType == StopType.Delay));
    }

    public static int getGpsFrequency() {
        // Default 30; the unit depends on the caller.
        return ConfigurationManager.getInstance().getValue("GPSFREQUENCY", 30);
    }

    /**
     * Returns the unit of service that is set for the current route
     *
     * @return The current configured unit of service
     */
    public static QuantityPart.Size getUnitOfService() {

        // When every size is hidden, Count replaces the configured unit, so UNITOFSERVICE is
        // ignored in that case.
        if (RouteRules.hideAllSizes()) {
            return QuantityPart.Size.Count;
        } else {
            // Otherwise the configured unit applies, with One as the default.
            return ConfigurationManager.getInstance().getValue("UNITOFSERVICE", QuantityPart.Size.One);
        }
    }

    public static UnitOfDistance getUnitOfDistance() {
        // Distances default to miles.
        return ConfigurationManager.getInstance().getValue("UNITOFDISTANCE", UnitOfDistance.Miles);
    }

    public static DriverStats.Metric getDriverStatMetric() {
        // Defaults to None, which makes areDriverStatsAllowed return false.
        return ConfigurationManager.getInstance().getValue("DRIVERSTATMETRIC", DriverStats.Metric.None);
    }

    public static boolean designateUnplannedStopsAsPaid() {
        return ConfigurationManager.getInstance().getValue("DESIGNATEUNPLANNEDSTOPSASPAID", false);
    }

    public static boolean isMcpIntegrationEnabled() {
        return ConfigurationManager.getInstance().isMCPIntegrationEnabled();
    }

    public static boolean isAutomaticLoginFromMcpEnabled() {
        // Automatic login needs the integration check above plus its own key, which defaults to
        // false.
        return isMcpIntegrationEnabled()
                && ConfigurationManager.getInstance().getValue("ISAUTOMATICLOGINFROMMCPENABLED", false);
    }

    public static double approachProximity() {
        // Default 1.0, ten times the arriving default of 0.1, so the approach radius is the larger
        // of the two unless configured otherwise.
        return ConfigurationManager.getInstance().getValue("APPROACHPROXIMITY", 1.0);
    }

    public static double arrivingProximity() {
        // Default 0.1, in the same unit as approachProximity.
        return ConfigurationManager.getInstance().getValue("ARRIVINGPROXIMITY", 0.1);
    }

    public static boolean isEndOfServiceEnabledForStops() {
        return ConfigurationManager.getInstance().getValue("ENABLEENDOFSERVICEFORSTOPS", false);
    }

    public static boolean isPreferredDataSourceForWorkerStatus() {
        // Defaults to false, so worker status messages are not queued unless this key is set.
        return ConfigurationManager.getInstance().getValue("ISPREFERREDDATASOURCEFORWORKERSTATUS", false);
    }

    public static boolean isDispatcherModifyingCurrentStopEnabled() {
        // Decided by the product family alone; no configuration key is read.
        return ConfigurationManager.getInstance().getProductFamily().getConfiguration().isDispatcherModifyingCurrentStopSupported();
    }

    public static boolean isRequiredUpdateEquipmentBeforeDepartingRoute() {
        return ConfigurationManager.getInstance().getValue("REQUIREUPDATEEQUIPMENTBEFOREDEPARTINGROUTE", false);
    }

    public static boolean isTransferStopsAllowed(Route route) {
        // route must be non-null once the route is not shared.
        return (!ConfigurationManager.getInstance().isSharedRoute())
                && (route.isDeliveryRoute())
                && ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOTRANSFERSTOPS", false);

    }

    public static boolean isGroupStopsAllowed(Route route, Route.State state, Stop currentStop) {
        // Grouping needs a current serviceable stop and a state of either AtStop or
        // InTransitToStop; state must be non-null.
        return (!ConfigurationManager.getInstance().isSharedRoute())
                && (route.isDeliveryRoute())
                && (isGroupStopEnabled())
                && (currentStop != null)
                && (currentStop.getType().isServiceable())
                && (state.equals(Route.State.AtStop) || state.equals(Route.State.InTransitToStop));
    }

    public static boolean isEditGroupStopsAllowed(Route.State state) {
        // Editing groups is possible only while at a group stop.
        return isGroupStopEnabled() && state.equals(Route.State.AtGroupStop) && (!ConfigurationManager.getInstance().isSharedRoute());
    }

    public static boolean isConfirmGroupCheckOffEnabled() {
        return ConfigurationManager.getInstance().getValue("DISPLAYGROUPCHECKOFFCONFIRMATION", false);
    }

    public static int getInMotionSpeed() {
        // Default Integer.MAX_VALUE; a configured value replaces it.
        return ConfigurationManager.getInstance().getValue("DISABLEAPPDRIVESPEEDTRIGGER", Integer.MAX_VALUE);
    }

    public static boolean isInMotionTriggersNavigateToNextStopEnabled() {
        return ConfigurationManager.getInstance().getValue("INMOTIONTRIGGERSNAVIGATETONEXTSTOP", false);
    }

    public static boolean isScreenLockingEnabled() {
        return ConfigurationManager.getInstance().getValue("DISABLEAPPWHILEDRIVING", false);
    }

    public static boolean isReversingChainedStopsAllowed() {
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTOREVERSECHAINEDSTOPS", false);
    }

    public static boolean isCentralizedMessagingEnabled() {
        return ConfigurationManager.getInstance().getValue("ENABLECENTRALIZEDMESSAGING", false);
    }

    public static boolean isTrailerDropHookAllowed(Route currentRoute, Route.State state, Stop currentStop) {
        // With no current stop, drop/hook is allowed only in the RouteLoaded or RouteStarted
        // states. With a stop, the route must be non-null and a delivery route, and the stop must
        // be current and serviceable.
        return ConfigurationManager.getInstance().getValue("ALLOWDRIVERTODROPHOOKTRAILER", false) &&
                !ConfigurationManager.getInstance().isSharedRoute() &&
                (currentStop == null ? (state == Route.State.RouteLoaded || state == Route.State.RouteStarted) :
                        (currentRoute.isDeliveryRoute() && currentStop.isCurrent() && currentStop.getType().isServiceable()));
    }

    public static boolean isPreDeliveryScanEnabled() {
        return ConfigurationManager.getInstance().getValue("ISPREDELIVERYSCANENABLED", false);
    }

    public static boolean isPreDeliveryScanRequired() {
        return ConfigurationManager.getInstance().getValue("ISPREDELIVERYSCANREQUIRED", false);
    }

    public static Order.LineItemTypeDefault getLineItemType() {
        // Line items default to the Delivery type.
        return ConfigurationManager.getInstance().getValue("LINEITEMTYPEDEFAULT", Order.LineItemTypeDefault.Delivery);
    }

    /**
     * Gets the maximum quantity allowed for a size
     *
     * @param size Configured size to evaluate
     * @return Max quantity allowed
     */
    public static int getMaximumQuantity(QuantityPart.Size size) {

        // size must be non-null. Sizes One to Three default to Integer.MAX_VALUE, meaning no
        // configured limit.
        switch (size) {
            case One:
                return ConfigurationManager.getInstance().getValue("MAXIMUMQUANTITYSIZE1", Integer.MAX_VALUE);

            case Two:
                return ConfigurationManager.getInstance().getValue("MAXIMUMQUANTITYSIZE2", Integer.MAX_VALUE);

            case Three:
                return ConfigurationManager.getInstance().getValue("MAXIMUMQUANTITYSIZE3", Integer.MAX_VALUE);

            default:
                // Any other size, such as Count, is capped at 1.
                return 1;
        }
    }

    /**
     * Gets the maximum percent above planned allowed for a size
     *
     * @param size Configured size to evaluate
     * @return Max percent above planned allowed
     */
    public static int getMaximumPercentAbovePlanned(QuantityPart.Size size) {
        // Sizes One to Three default to Integer.MAX_VALUE; any other size allows 0 percent above
        // planned.
        switch (size) {
            case One:
                return ConfigurationManager.getInstance().getValue("MAXIMUMPERCENTABOVEPLANNEDSIZE1", Integer.MAX_VALUE);

            case Two:
                return ConfigurationManager.getInstance().getValue("MAXIMUMPERCENTABOVEPLANNEDSIZE2", Integer.MAX_VALUE);

            case Three:
                return ConfigurationManager.getInstance().getValue("MAXIMUMPERCENTABOVEPLANNEDSIZE3", Integer.MAX_VALUE);

            default:
                return 0;
        }
    }

    /**
     * Gets the terminology alias to use when referencing the current route
     *
     * @return Current route alias
     */
    public static RouteAlias getRouteAlias() {
        // Defaults to the Route alias.
        return ConfigurationManager.getInstance().getValue("ROUTEALIAS", RouteAlias.Route);
    }

    /**
     * Returns true if route tendering may be performed or not.
     */
    public static boolean isRouteTenderingEnabled(Route currentRoute) {
        // A null route is accepted, so tendering can be offered before any route is loaded.
        return (currentRoute == null || currentRoute.isDeliveryRoute())
                && ConfigurationManager.getInstance().getValue("ENABLEROUTETENDERING", false);
    }

    public static boolean showRouteUserDefinedFieldOnLoadRouteScreen(UserDefined.Field udfField) {
        // Only UDF1 is configurable on the load route screen; UDF2 to UDF6 are always hidden.
        switch (udfField) {
            case UDF1:
                return ConfigurationManager.getInstance().getValue("ISUSERDEFINEFIELDROUTE1VISIBLEONLOADROUTESCREEN", false);
            case UDF2:
                return false;
            case UDF3:
                return false;
            case UDF4:
                return false;
            case UDF5:
                return false;
            case UDF6:
                return false;
            default:
                throw new IllegalArgumentException("Invalid UDF: " + udfField);
        }
    }

    public static boolean showOrderUserDefinedFieldOnVerifyOrderScreen(UserDefined.Field udfField) {
        String configKey;
        // UDF1 to UDF3 are configurable; UDF4 to UDF6 are always hidden.
        switch (udfField) {
            case UDF1:
                configKey = "ISUSERDEFINEDFIELDORDER1VISIBLEONVERIFYORDERSCREEN";
                break;
            case UDF2:
                configKey = "ISUSERDEFINEDFIELDORDER2VISIBLEONVERIFYORDERSCREEN";
                break;
            case UDF3:
                configKey = "ISUSERDEFINEDFIELDORDER3VISIBLEONVERIFYORDERSCREEN";
                break;
            case UDF4:
                return false;
            case UDF5:
                return false;
            case UDF6:
                return false;
            default:
                throw new IllegalArgumentException("Invalid UDF: " + udfField);
        }
        return ConfigurationManager.getInstance().getValue(configKey, false);
    }

    public static boolean isDeliveryImageRequired(Stop stop, boolean deliveryImageSkipped) {

        // Needs capture on and product support. Then either a contactless signature on the stop
        // with images required for contactless, or the skipped-image rule. Example: contactless
        // signature present, requirement on and nothing skipped gives true.
        return isSignatureCaptureEnabled() && isDeliveryImageCaptureEnabled() &&
                ((stop.hasContactlessSignature() && isDeliveryImageRequiredWithContactlessSignature()) || isDeliveryImageRequired(deliveryImageSkipped));
    }

    public static boolean isDeliveryImageRequired(boolean deliveryImageSkipped)  {
        // True only when the image was actually skipped and REQUIREDELIVERYIMAGEIFSKIPPED is on,
        // plus capture and support.
        return isSignatureCaptureEnabled() && isDeliveryImageCaptureEnabled() && deliveryImageSkipped &&
                ConfigurationManager.getInstance().getValue("REQUIREDELIVERYIMAGEIFSKIPPED", false);
    }
    public static boolean isDeliveryImageCaptureEnabled() {
        // Decided by the product family alone.
        return ConfigurationManager.getInstance().getProductFamily().getConfiguration().isDeliveryImageCaptureSupported();
    }

    public static double getDefaultDriverAddedItemQuantitySize() {
        // Driver-added items default to a quantity of 1.0.
        return ConfigurationManager.getInstance().getValue("DRIVERADDEDITEMDEFAULTQUANTITY", 1.0d);
    }

    public static boolean areFreeformReasonCodesAllowed() {
        return ConfigurationManager.getInstance().getValue("ALLOWWORKERTOADDFREEFORMREASONCODES", false);
    }

    public static boolean showCancelReasonCodeConfirmation() {
        return ConfigurationManager.getInstance().getValue("DISPLAYCANCELREASONCODECONFIRMATION", false);
    }

    public static boolean addUnknownStopAllowed(Route.State state) {
        // Unknown stops can be added only while in transit to a stop or depot, or while at an
        // unknown stop.
        return ((state == Route.State.InTransitToStop) || (state == Route.State.InTransitToDepot) || (state == Route.State.AtUnknownStop));
    }

    public static boolean useAddressForUriNavigation() {
        return ConfigurationManager.getInstance().getValue("USEADDRESSFORURINAVIGATION", false);
    }

    public static boolean addServiceableStopsNext() {
        return ConfigurationManager.getInstance().getValue("ADDSERVICEABLESTOPSNEXT", false);
    }

    public static boolean disableRouteUpdateAlerts() {
        return ConfigurationManager.getInstance().getValue("DISABLEROUTEUPDATEALERTS", false);
    }

    public static boolean addUnknownStopToServer() {
        // Needs server support from the product family and the preferred data source.
        return (ConfigurationManager.getInstance().getProductFamily().getConfiguration().isUnknownStopSupportedOnServer()
                && isPreferredDataSourceForRouteStateChanges());

    }

    public static boolean isContactlessSignatureAllowed() {
        return ConfigurationManager.getInstance().getValue("ALLOWCONTACTLESSSIGNATURE", false);
    }

    public static boolean isDeliveryImageRequiredWithContactlessSignature() {
        // The contactless image requirement has no effect unless contactless signatures are
        // allowed.
        return isContactlessSignatureAllowed() && ConfigurationManager.getInstance().getValue("REQUIREDELIVERYIMAGEWITHCONTACTLESSSIGNATURE", false);
    }

    public static boolean isNetworkGpsDisabled() {
        return ConfigurationManager.getInstance().getValue("DISABLENETWORKGPS", false);
    }

    public static boolean isScanOnAllItemsRequired() {
        return ConfigurationManager.getInstance().getValue("SCANONREQUIREALLTOBELOADED", false);
    }

    public static boolean isSingleSignOnEnabled() {
        // Both the discovery endpoint and the client id must be non-empty; they must be non-null
        // strings, because isEmpty() is called on them.
        return (!ConfigurationManager.getInstance().getDiscoveryEndpoint().isEmpty())
                && (!ConfigurationManager.getInstance().getSingleSignOnClientId().isEmpty());
    }

    public static boolean isSingleSignOnProviderPingFed() {
        // Decided only by a non-empty flow id, independent of isSingleSignOnEnabled.
        return (!ConfigurationManager.getInstance().getPingFedFlowId().isEmpty());
    }

    public static boolean sendFormResultsOnUndeliver() {
        return ConfigurationManager.getInstance().getValue("SENDFORMRESULTSONUNDELIVER", false);
    }

    public static boolean shouldResetEquipmentOnRouteCompletion() {
        return ConfigurationManager.getInstance().getValue("RESETEQUIPMENTONROUTECOMPLETION", false);
    }

    public static boolean isPreferredDataSourceForRouteStateChanges() {
        // Defaults to true. Editing, signature capture, geocoding, redelivery, suspend,
        // arrive-and-wait, layovers, unknown stops and message queuing all depend on this key.
        return ConfigurationManager.getInstance().getValue("ISPREFERREDDATASOURCEFORROUTESTATECHANGES", true);
    }

    private static boolean isConsigneeRequiredEnabled() {
        // Used only by isSkipSignatureAllowed; the default is true.
        return ConfigurationManager.getInstance().getValue("REQUIRECONSIGNEE", true);
    }

    private static boolean isSignatureRequiredEnabled() {
        // Used only by isSkipSignatureAllowed; the default is true.
        return ConfigurationManager.getInstance().getValue("REQUIRESIGNATURE", true);

    }
}
