/*
 * Supplies the Apex product family's fixed answers to IProductFamilyConfiguration: an https
 * homebase endpoint, protocol version 51, help links built from HELP_URL_FORMAT, and filters for
 * new identifiers that cap the length, upper-case the text and then reject it by Unicode category.
 * Most feature switches return true. The class has no instance fields, and ProductFamily.Apex
 * holds an instance of it.
 */
package com.zenverix.mobile.base.build;

import android.text.InputFilter;
import android.text.Spanned;

import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.HelpSection;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class ApexConfiguration implements IProductFamilyConfiguration {
    /**
     * Positional arguments are 1 the host base, 2 the section path, 3 the version and 4 the
     * language code; the base is inserted as given, so it must carry its own scheme, and a
     * trailing slash on it yields a doubled slash.
     */
    private static final String HELP_URL_FORMAT = "%1$s/help/mobile/%2$s/%3$s/%4$s/";
    private static final String HOMEBASE_URL = "https://dispatch-server.example:443";
    /**
     * Protocol version reported for Apex; RTSConfiguration uses 50.
     */
    private static final int _homebaseProtocolVersion = 51;
    private static final int _maxConsigneeLength = 64;
    /**
     * Login ID and password caps are 32 each here, against 15 and 9 in RTSConfiguration.
     */
    private static final int _maxMobileIdLength = 32;
    private static final int _maxMobilePasswordLength = 32;
    /**
     * Public caps used by getInputFiltersForNewItemIdentifier: 32 characters for line items, 60
     * for orders.
     */
    public static final int MAX_LINE_ITEM_ID_LENGTH = 32;
    public static final int MAX_ORDER_ID_LENGTH = 60;

    // Unicode character categories rejected in new item identifiers
    public static List<Byte> INVALID_CHARACTER_TYPES = Arrays.asList(Character.LOWERCASE_LETTER, Character.TITLECASE_LETTER,
            Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR, Character.SPACE_SEPARATOR,
            Character.FORMAT, Character.CONTROL, Character.PRIVATE_USE, Character.UNASSIGNED,
            Character.SURROGATE, Character.OTHER_SYMBOL, Character.OTHER_NUMBER);

    /**
     * Drops an entire insertion when any of its chars falls in INVALID_CHARACTER_TYPES by
     * returning an empty string; returning null keeps the insertion unchanged. Example: pasting
     * "AB-7" passes because the dash is dash punctuation, which is not listed, while "AB 7" is
     * dropped whole because the space is a SPACE_SEPARATOR. Chars are checked one UTF-16 unit at a
     * time, so each half of a surrogate pair reports SURROGATE and is rejected.
     */
    public static final InputFilter ID_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(final CharSequence source, int start, final int end, final Spanned dest, final int dstart, final int dend) {
            CharSequence returnVal = null;

            for (int i = start; i < end; i++) {
                // The cast is needed because the list holds Byte values; an int would autobox to
                // Integer and never equal any element.
                final byte type = (byte) Character.getType(source.charAt(i));
                if (INVALID_CHARACTER_TYPES.contains(type)) {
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
    public URI getHelpURI(final String servicesHostName, final SoftwareVersion version,
                          final HelpSection section, final Locale locale) {
        return URI.create(String.format(Locale.US, HELP_URL_FORMAT, servicesHostName, getPathForHelpSection(section),
                version.toString(2), locale.getLanguage()));
    }

    /**
     * A section not listed here falls out of the switch to the exception, and a null section
     * throws NullPointerException at the switch itself.
     */
    private String getPathForHelpSection(final HelpSection section) {
        switch(section) {
            case Delivery:
                return "AMXMobile";

            case Login:
                return "login";

            case Tracking:
                return "A-Tracking";
        }

        throw new IllegalArgumentException("Unsupported help section: " + section);
    }

    /**
     * Filters run in array order: length is capped first, then AllCaps upper-cases the text, then
     * ID_FILTER rejects disallowed characters.
     */
    @Override
    public InputFilter[] getInputFiltersForNewItemIdentifier(final DetailLevel detailLevel) {
        // Only Order and LineItem are accepted, so a level such as Stop throws. Each call builds
        // new filter instances.
        switch (detailLevel) {
            case Order:
                return new InputFilter[] {new InputFilter.LengthFilter(MAX_ORDER_ID_LENGTH), new InputFilter.AllCaps(), ID_FILTER};

            case LineItem:
                return new InputFilter[] {new InputFilter.LengthFilter(MAX_LINE_ITEM_ID_LENGTH), new InputFilter.AllCaps(), ID_FILTER};

            default:
                throw new IllegalArgumentException("Cannot get input filters for detail level " + detailLevel);
        }
    }

    @Override
    public DemoMode[] getAvailableDemoModes() {
        // Offers FinalMile, LongHaul and TrackingOnly in that order; OnTrack is left out here.
        return new DemoMode[] { DemoMode.FinalMile, DemoMode.LongHaul, DemoMode.TrackingOnly };
    }

    @Override
    public DetailLevel getDefaultDetailLevel() {
        // Order is one of the two levels that getInputFiltersForNewItemIdentifier accepts.
        return DetailLevel.Order;
    }

    /**
     * From here on each method returns a fixed value. The switches that answer false here are
     * areQuantityItemDescriptionsSupported,
     * isDefaultPlannedToActualForDriverAddedQuantityItemsSupported,
     * isDifferentialServiceLocationUpdateSupported, isEndWaitMessageSupported,
     * isGeocodeServiceLocationSupported and isOrderDescriptionSupported, and RTSConfiguration
     * answers true to each of them.
     */
    @Override
    public boolean areQuantityItemDescriptionsSupported() {
        return false;
    }

    @Override
    public boolean areSplitAddItemOptionsSupported() {
        return true;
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
        return true;
    }

    @Override
    public boolean isAddingStopSupported() {
        return true;
    }

    @Override
    public boolean isAnytimeSurveySupported() { return true; }

    @Override
    public boolean isClearTextPasswordsEnabled() {
        return true;
    }

    @Override
    public boolean isComplianceModuleSupported() {
        return true;
    }

    @Override
    public boolean isDefaultPlannedToActualForDriverAddedQuantityItemsSupported() {
        return false;
    }

    @Override
    public boolean isDeliveryImageCaptureSupported() {
        return true;
    }

    @Override
    public boolean isDifferentialServiceLocationUpdateSupported() {
        return false;
    }

    @Override
    public boolean isDispatcherModifyingCurrentStopSupported() {
        return true;
    }

    @Override
    public boolean isDriverLogoutActionSupported() {
        return true;
    }

    @Override
    public boolean isEndWaitMessageSupported() {
        return false;
    }

    @Override
    public boolean isEquipmentAssignmentSupported() {
        return true;
    }

    @Override
    public boolean isGeocodeServiceLocationSupported() {
        return false;
    }

    @Override
    public boolean isGroupStopSurveySupported() {
        return true;
    }

    @Override
    public boolean isLocationSmartSearchSupported() {
        return true;
    }

    @Override
    public boolean isLongIdSupported() {
        return true;
    }

    @Override
    public boolean isMidStopRedeliverySupported() {
        return true;
    }

    @Override
    public boolean isMidstopBreakSupported() {
        return true;
    }

    @Override
    public boolean isMultiCustomer() {
        return true;
    }

    @Override
    public boolean isMultipleStopsPerUpdateSupported() {
        return true;
    }

    @Override
    public boolean isOptionalFormsSupported() {
        return true;
    }

    @Override
    public boolean isOrderAndLineItemSurveySupported() { return true; }

    @Override
    public boolean isOrderDescriptionSupported() {
        return false;
    }

    @Override
    public boolean isOrderSignaturesSupported() {
        return true;
    }

    @Override
    public boolean isResetRouteOnServerSupported() {
        return true;
    }

    @Override
    public boolean isScreenConfigurationSupported() {
        return true;
    }

    @Override
    public boolean isSelectRouteSupported() {
        return true;
    }

    @Override
    public boolean isSharedSignatureCaptureSupported() {
        return true;
    }

    @Override
    public boolean isSingleModeTrackingSupported() {
        return true;
    }

    @Override
    public boolean isSkuSupported() {
        return true;
    }

    @Override
    public boolean isUnknownStopSupportedOnServer() { return true; }

    @Override
    public boolean isVerificationHistorySupported() {
        return true;
    }

    @Override
    public boolean useNegativeNumbersForDriverAddedStops() {
        return true;
    }
}
