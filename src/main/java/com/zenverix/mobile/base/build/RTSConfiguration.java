/*
 * Supplies the RTS product family's answers to IProductFamilyConfiguration: a tcp homebase
 * endpoint, protocol version 50, shorter login and order ID caps, no help links, and new
 * identifiers limited to letters and digits that are upper-cased last. Most feature switches
 * return false. ProductFamily.RTS holds an instance of it.
 */
package com.zenverix.mobile.base.build;

import android.text.InputFilter;
import android.text.Spanned;

import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.HelpSection;

import java.net.URI;
import java.util.Locale;

class RTSConfiguration implements IProductFamilyConfiguration {
    private static final String HOMEBASE_URL = "tcp://relay-host.example:22012";

    private static final int _homebaseProtocolVersion = 50;
    private static final int _maxConsigneeLength = 64;
    /**
     * Login ID and password caps of 15 and 9 are tighter than ApexConfiguration's 32 each; the
     * consignee cap of 64 matches it.
     */
    private static final int _maxMobileIdLength = 15;
    private static final int _maxMobilePasswordLength = 9;
    /**
     * The order ID cap of 15 is well below Apex's 60, while the line item cap of 32 is the same.
     */
    public static final int MAX_ORDER_ID_LENGTH = 15;
    public static final int MAX_LINE_ITEM_ID_LENGTH = 32;

    /**
     * Accepts an insertion only if every char is a letter or digit, returning null to keep it;
     * otherwise it returns an empty string and the whole insertion is dropped. Example: typing
     * "ab1" passes, but pasting "AB-12" inserts nothing because of the dash. Each half of a
     * surrogate pair fails the test, so supplementary-plane letters are rejected too.
     */
    public static final InputFilter ID_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(final CharSequence source, int start, final int end, final Spanned dest, final int dstart, final int dend) {
            CharSequence returnVal = null;

            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    returnVal = "";
                    break;
                }
            }
            return returnVal;
        }
    };

    @Override
    public String getHomebaseURL() {
        return HOMEBASE_URL;
    }

    @Override
    public URI getHelpURI(String urlBase, SoftwareVersion version, HelpSection section, Locale locale) {
        //RTS doesn't support help.
        return null;
    }

    @Override
    public InputFilter[] getInputFiltersForNewItemIdentifier(final DetailLevel detailLevel) {
        // Unlike ApexConfiguration, ID_FILTER runs before AllCaps and checks the text as typed;
        // lower-case letters pass the letter test and are then upper-cased, so "ab1" becomes
        // "AB1". Only Order and LineItem are accepted, so this class's own default level, Stop,
        // would throw.
        switch (detailLevel) {
            case Order:
                return new InputFilter[] {new InputFilter.LengthFilter(MAX_ORDER_ID_LENGTH), ID_FILTER, new InputFilter.AllCaps()};

            case LineItem:
                return new InputFilter[] {new InputFilter.LengthFilter(MAX_LINE_ITEM_ID_LENGTH), ID_FILTER, new InputFilter.AllCaps()};

            default:
                throw new IllegalArgumentException("Cannot get input filters for detail level " + detailLevel);
        }
    }

    @Override
    public DemoMode[] getAvailableDemoModes() {
        // Offers only FinalMile and OnTrack; LongHaul and TrackingOnly appear only in
        // ApexConfiguration.
        return new DemoMode[] { DemoMode.FinalMile, DemoMode.OnTrack };
    }

    @Override
    public DetailLevel getDefaultDetailLevel() {
        // Stop is the default here, whereas ApexConfiguration defaults to Order.
        return DetailLevel.Stop;
    }

    /**
     * From here on each method returns a fixed value. Only areQuantityItemDescriptionsSupported,
     * isAddingStopSupported, isDefaultPlannedToActualForDriverAddedQuantityItemsSupported,
     * isDifferentialServiceLocationUpdateSupported, isEndWaitMessageSupported,
     * isGeocodeServiceLocationSupported and isOrderDescriptionSupported answer true, and every
     * other switch answers false.
     */
    @Override
    public boolean areQuantityItemDescriptionsSupported() { return true; }

    @Override
    public boolean areSplitAddItemOptionsSupported() {
        return false;
    }

    @Override
    public int getHomebaseProtocolVersion() {
        return _homebaseProtocolVersion;
    }

    @Override
    public int getMaxConsigneeLength() {
        return _maxConsigneeLength;
    }

    @Override
    public int getMaxMobileLoginIdLength() {
        return _maxMobileIdLength;
    }

    @Override
    public int getMaxMobileLoginPasswordLength() {
        return _maxMobilePasswordLength;
    }

    @Override
    public boolean includeLocationForDriverAddedBreaks() {
        return false;
    }

    @Override
    public boolean isAddingStopSupported() {
        return true;
    }

    @Override
    public boolean isAnytimeSurveySupported() {
        return false;
    }

    @Override
    // RTS doesn't support usernames/passwords that are cleartext
    public boolean isClearTextPasswordsEnabled() {
        return false;
    }

    @Override
    public boolean isComplianceModuleSupported() {
        return false;
    }

    @Override
    // RTS can auto accept all the stops quantities from the dispatcher. Apex expects drivers to pick/accept them.
    public boolean isDefaultPlannedToActualForDriverAddedQuantityItemsSupported() {
        return true;
    }

    @Override
    public boolean isDeliveryImageCaptureSupported() {
        return false;
    }

    @Override
    public boolean isDifferentialServiceLocationUpdateSupported() {
        return true;
    }

    @Override
    public boolean isDispatcherModifyingCurrentStopSupported() {
        return false;
    }

    @Override
    public boolean isDriverLogoutActionSupported() {
        return false;
    }

    @Override
    public boolean isEndWaitMessageSupported() {
        return true;
    }

    @Override
    public boolean isEquipmentAssignmentSupported() {
        return false;
    }

    @Override
    public boolean isGeocodeServiceLocationSupported() {
        return true;
    }

    @Override
    public boolean isGroupStopSurveySupported() {
        return false;
    }

    @Override
    public boolean isLocationSmartSearchSupported() {
        return false;
    }

    @Override
    public boolean isLongIdSupported() {
        return false;
    }

    @Override
    public boolean isMidStopRedeliverySupported() {
        return false;
    }

    @Override
    public boolean isMidstopBreakSupported() {
        return false;
    }

    @Override
    public boolean isMultiCustomer() {
        return false;
    }

    @Override
    public boolean isMultipleStopsPerUpdateSupported() {
        return false;
    }

    @Override
    public boolean isOptionalFormsSupported() {
        return false;
    }

    @Override
    public boolean isOrderAndLineItemSurveySupported() {
        return false;
    }

    @Override
    public boolean isOrderDescriptionSupported() { return true; }

    @Override
    public boolean isOrderSignaturesSupported() {
        return false;
    }

    @Override
    public boolean isResetRouteOnServerSupported() {
        return false;
    }

    @Override
    public boolean isScreenConfigurationSupported() {
        return false;
    }

    @Override
    public boolean isSelectRouteSupported() {
        return false;
    }

    @Override
    public boolean isSharedSignatureCaptureSupported() {
        return false;
    }

    @Override
    public boolean isSingleModeTrackingSupported() {
        return false;
    }

    @Override
    public boolean isSkuSupported() {
        return false;
    }

    @Override
    public boolean isUnknownStopSupportedOnServer() { return false; }

    @Override
    public boolean isVerificationHistorySupported() {
        return false;
    }

    @Override
    public boolean useNegativeNumbersForDriverAddedStops() {
        return false;
    }
}
