/*
 * Declares compile-time String constants that name message and entity tags, grouped into static
 * nested classes. Most groups pair a START_TAG with the names of the values under it. Some groups
 * hold only child names and leave out a START_TAG. No group has state or methods, so nothing
 * depends on call order. Groups are linked only by matching text: names such as InternalStopId,
 * NotificationId or UserId are written out again in each group rather than referring to one shared
 * constant. Every field is a static final String set from a literal, so javac inlines each value
 * into the classes that read it, and changing a value means recompiling those readers.
 */
package com.zenverix.mobile.base.messaging.io;

/**
 * Only static nested classes are declared here, with no fields or methods of its own, so callers
 * never need an instance and reach a value as MessagingEntityTags.GroupTags.NAME. Repeated values
 * are independent copies: editing the InternalStopId text in one group leaves the many other
 * InternalStopId constants unchanged. Reach depends on visibility. A package-private class or
 * field can be read only inside com.zenverix.mobile.base.messaging.io, and a public field inside a
 * package-private class still cannot be reached from outside that package.
 */
public class MessagingEntityTags {
    /**
     * The class is public, but only MESSAGE_ID_TAG is public, so code outside the package can read
     * just that one constant. START_TAG and the header names stay package-private.
     */
    public static class MessageTags {
        static final String START_TAG = "Messages";

        /**
         * The header names form their own small group: HEADER_START_TAG plus three child names.
         * HEADER_MESSAGE_ID_TAG holds MessageId, while MESSAGE_ID_TAG holds Id, so an exact string
         * comparison never treats the two as the same.
         */
        static final String HEADER_START_TAG = "WmxMessageHeader";
        static final String HEADER_MESSAGE_ID_TAG = "MessageId";
        static final String HEADER_MESSAGE_TYPE_TAG = "MessageType";
        static final String HEADER_MESSAGE_TIME_TAG = "MessageTime";
        /**
         * The text Id is repeated in many groups, including LocationTags, RegionTags, RouteTags
         * and EquipmentIdentityTags. An equality test against this constant alone therefore cannot
         * tell which entity an Id belongs to.
         */
        public static final String MESSAGE_ID_TAG = "Id";
    }

    /**
     * START_TAG equals StopSignatureMessageTags.SIGNATURE_TAG, and PRIMARY_KEY equals
     * PrimaryKeyTags.START_TAG. These matching values are kept by hand; no constant refers to
     * another.
     */
    static class SignatureTags {
        static final String START_TAG = "Signature";

        static final String PRIMARY_KEY = "PrimaryKey";
        /**
         * The value is identical to StopSignatureMessageTags.SIGNATURE_STROKE_DATA_TAG, so stroke
         * data carries the same name in both groups.
         */
        static final String SIGNATURE_STROKE_DATA_TAG = "SignatureStrokeData";
        /**
         * A path name and a data name are kept apart for the delivery image. TextMessageTags does
         * the same with PicturePath and PictureData, and FileAttachmentTags with FilePath and
         * File.
         */
        static final String DELIVERY_IMAGE_PATH_TAG = "DeliveryImagePath";
        static final String DELIVERY_IMAGE_DATA_TAG = "DeliveryImageData";
        static final String DELIVERY_DESCRIPTION_TAG = "DeliveryDescription";
        static final String HELPER_CAPTURED_TAG = "HelperCaptured";
    }

    static class SignatureCaptureMessageTags {
        static final String START_TAG = "SignatureCaptureMessage";

        /**
         * Signatures is also the value of ManifestWithDetailsTags.SIGNATURES_TAG and
         * RouteSharingStopUpdateRequestMessageTags.SIGNATURES_TAG. Renaming one of them leaves the
         * other two unchanged.
         */
        static final String SIGNATURES_TAG = "Signatures";
        static final String SIGNATURE_REFERENCES_TAG = "SignatureReferences";
    }

    static class SignatureReferenceContainerTags {
        static final String START_TAG = "SignatureReferenceContainer";

        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        static final String SKIP_SIGNATURE_TAG = "SkipSignature";
        /**
         * SignatureKey is repeated in StopTags and OrderTags. Consignee at the next constant is
         * repeated in StopTags, OrderTags, SharedStopUpdateTags, StopDepartMessageTags and
         * ContactlessSignatureUpdateMessageTags.
         */
        static final String SIGNATURE_KEY_TAG = "SignatureKey";
        static final String CONSIGNEE_TAG = "Consignee";
        static final String ORDER_ID_TAG = "OrderId";
    }

    static class StopSignatureMessageTags {
        static final String START_TAG = "StopSignatureMessage";

        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        static final String SIGNATURE_STROKE_DATA_TAG = "SignatureStrokeData";
        static final String SIGNATURE_TAG = "Signature";
        static final String SKIP_SIGNATURE_TAG = "SkipSignature";
    }

    static class EndWaitMessageTags {
        static final String START_TAG = "EndWaitMessage";

        /**
         * WaitInternalStopId also appears in StopStartServiceMessageTags, StopTags and
         * StopArriveMessageTags.
         */
        static final String WAIT_INTERNAL_STOP_ID_TAG = "WaitInternalStopId";
        /**
         * ActualDistance is the same text as StopDepartMessageTags.DISTANCE_TAG, even though the
         * constant names differ.
         */
        static final String ACTUAL_DISTANCE_TAG = "ActualDistance";
        /**
         * The value is DistanceDataQuality, which differs from the DistanceQuality used by
         * StopDepartMessageTags and RouteCompleteMessageTags, so the two are not interchangeable.
         */
        static final String DISTANCE_DATA_QUALITY = "DistanceDataQuality";
        static final String END_WAIT_TIME_TAG = "EndWaitTime";
    }

    static class RedeliverStopMessageTags {
        static final String START_TAG = "RedeliverStopMessage";

        static final String ORIGINAL_STOP_ID_TAG = "OriginalStopId";
        static final String REDELIVERED_STOP_ID_TAG = "RedeliveredStopId";
        /**
         * NotificationId is repeated across many update-style groups, among them
         * UpdateStopMessageTags, TextMessageTags, StopCancelMessageTags, MassSequenceMessageTags,
         * UpdateOrderMessageTags, UpdateLineItemMessageTags, RouteTenderMessageTags and
         * RouteOptimizationSuggestionMessageTags.
         */
        static final String NOTIFICATION_ID = "NotificationId";
        static final String STOP_SEQUENCE_TAG = "StopSequence";
    }

    /**
     * The class is public, but ALERT_TAG is its only public field; the other constants can be read
     * only inside the package.
     */
    public static class UpdateStopMessageTags {
        static final String START_TAG = "UpdateStopMessage";

        static final String NOTIFICATION_ID_TAG = "NotificationId";
        /**
         * The list name and the item name differ only by the List suffix: StopWithDetailsList
         * against StopWithDetails. The item name is repeated as
         * UpdateNonServiceableStopMessageTags.STOP_WITH_DETAILS_TAG.
         */
        static final String STOP_WITH_DETAILS_LIST_TAG = "StopWithDetailsList";
        static final String STOP_WITH_DETAILS_TAG = "StopWithDetails";
        static final String SURVEY_ASSIGNMENTS_TAG = "SurveyAssignments";
        static final String SURVEY_LIST_TAG = "SurveyList";
        public static final String ALERT_TAG = "StopDriverAlert";
        /**
         * Text is also the value of QuestionTags.TEXT_TAG, CannedTextMessageTags.TEXT_TAG and
         * CorrespondenceTags.TEXT_TAG.
         */
        static final String ALERT_TEXT_TAG = "Text";
        static final String IS_MOBILE_GENERATED_TAG = "IsMobileGenerated";

        static final String ALERTS_TAG = "Alerts";
        /**
         * These three route planned time names are repeated verbatim in StopCancelMessageTags and
         * StopTransferResponseMessageTags, so all three groups must be edited together to keep the
         * names aligned.
         */
        static final String ROUTE_PLANNED_ARRIVAL_TIME_TAG = "RoutePlannedArrivalTime";
        static final String ROUTE_PLANNED_DEPARTURE_TIME_TAG = "RoutePlannedDepartureTime";
        static final String ROUTE_PLANNED_COMPLETE_TIME_TAG = "RoutePlannedCompleteTime";
    }

    /**
     * StopWithOrdersWithLineItems is the item name. The plural form StopsWithOrdersWithLineItems
     * is held by ManifestWithDetailsTags.STOP_LIST_TAG, and the two class names here differ by one
     * letter.
     */
    static class StopsWithOrdersWithLineItemsTags {
        static final String STOP_WITH_ORDERS_WITH_LINE_ITEMS_TAG = "StopWithOrdersWithLineItems";
    }

    static class StopWithOrdersWithLineItemsTags {
        static final String STOP_TAG = "Stop";
        /**
         * StopHash and OrdersWithLineItemsHash match the values in
         * StopWithOrdersWithLineItemsHashTags. ArrayOfStopWithOrdersWithLineItemsHashTags names
         * the hash item as this item name plus Hash.
         */
        static final String STOP_HASH_TAG = "StopHash";
        static final String ORDERS_WIT_LINE_ITEMS_HASH_TAG = "OrdersWithLineItemsHash";
        static final String ORDERS_WITH_LINE_ITEMS_TAG = "OrdersWithLineItems";
    }

    static class StartDayRequestMessageTags {
        static final String START_TAG = "StartDayRequestMessage";

        /**
         * HashedUser, RegionId and UserId recur in LogonMessageTags, RouteLoadRequestMessageTags
         * and AssignedRoutesRequestMessageTags. UserId appears in many more groups as well.
         */
        static final String HASHED_USER_TAG = "HashedUser";
        static final String REGION_ID_TAG = "RegionId";
        static final String USER_ID_TAG = "UserId";
        /**
         * MaintenanceItemsHash is also used by RouteLoadRequestMessageTags and
         * RouteSharingRequestMessageTags. The child names for this hash live in
         * MaintenanceItemsHashTags.
         */
        static final String MAINTENANCE_ITEMS_HASH_TAG = "MaintenanceItemsHash";
        static final String LOCATION_TAG = "Location";
        static final String POSITION_TAG = "Position";
        /**
         * The value is CanGenerateStopsFromGps, which is longer than the constant name suggests;
         * code matching the text must use the value, not a name derived from the constant.
         */
        static final String CAN_GENERATE_STOPS_TAG = "CanGenerateStopsFromGps";
    }

    static class StartDayMessageTags {
        static final String START_TAG = "StartDayMessage";

        /**
         * Manifest differs from the ManifestWithDetails used by RouteLoadMessageTags and
         * RouteSharingResponseMessageTags. MaintenanceItems is shared with both of those groups.
         */
        static final String MANIFEST_TAG = "Manifest";
        static final String MAINTENANCE_ITEMS_TAG = "MaintenanceItems";
    }

    static class EndDayMessageTags {
        static final String START_TAG = "EndDayMessage";

        static final String ARRIVE_TAG = "Arrive";
        /**
         * LOCATION_TAG holds Destination, not Location, so it is not interchangeable with
         * StopTags.LOCATION_TAG. The same text is held by RouteTags.DESTINATION_LOCATION_TAG.
         */
        static final String LOCATION_TAG = "Destination";
        /**
         * ARRIVAL_QUALITY_TAG holds TimeQuality. That is the text the route and stop event groups
         * use, not the ArrivalQuality value in StopTags.
         */
        static final String ARRIVAL_QUALITY_TAG = "TimeQuality";
    }

    static class SoftwareVersionErrorMessageTags {
        static final String START_TAG = "SoftwareVersionErrorMessage";

        /**
         * The three version names are separate strings: software, mobile and server versions each
         * have their own tag, plus SoftwareVersionInfo.
         */
        static final String CURRENT_SOFTWARE_VERSION_TAG = "CurrentSoftwareVersion";
        static final String CURRENT_MOBILE_VERSION_TAG = "CurrentMobileVersion";
        static final String CURRENT_SERVER_VERSION_TAG = "CurrentServerVersion";
        static final String SOFTWARE_VERSION_INFO_TAG = "SoftwareVersionInfo";
    }

    static class LogonMessageTags {
        static final String START_TAG = "LogonMessage";

        static final String USER_ID_TAG = "UserId";
        static final String HASHED_USER_TAG = "HashedUser";
        /**
         * IsCoDriver is a flag name here. Related names elsewhere are
         * RouteLoadRequestMessageTags.CODRIVER_IDS_TAG, which holds CoDriverIds, and
         * RetrieveRoutesRequestMessageTags.CO_DRIVER_LOGIN_LIST, which holds CoDriverLoginList.
         */
        static final String IS_CODRIVER_TAG = "IsCoDriver";
        static final String REGION_ID_TAG = "RegionId";
    }

    static class GpsMessageTags {
        static final String START_TAG = "GpsMessage";

        static final String POSITION_DATE_TAG = "PositionDate";
        /**
         * Position recurs in StartDayRequestMessageTags and StopGeocodeTags.
         */
        static final String POSITION_TAG = "Position";
        static final String SPEED_TAG = "Speed";
        static final String INFORMATION_TAG = "Information";
    }

    /**
     * Only START_TAG is public. Latitude and Longitude can be read only within the package.
     * StationaryPointTags.COORDINATE_TAG repeats the Coordinate text.
     */
    public static class CoordinateTags {
        public static final String START_TAG = "Coordinate";

        static final String LATITUDE_TAG = "Latitude";
        static final String LONGITUDE_TAG = "Longitude";
    }

    public static class BundleResponseMessageTags {
        public static final String START_TAG = "MessageBundleResponseMessage";

        /**
         * The constant is package-private inside a public class, so outside code sees only the
         * START_TAG of this group.
         */
        static final String MESSAGE_IDS_TAG = "MessageIds";
    }

    /**
     * These values are lowercase, unlike most of the file. String.equals is case sensitive, so for
     * example string does not equal String.
     */
    public static class SystemTypeTags {
        public static final String INT_TAG = "int";
        public static final String LONG_TAG = "long";
        public static final String GUID_TAG = "guid";
        public static final String STRING_TAG = "string";
    }

    public static class CollectionTags {
        static final String ARRAY_OF_INT_TAG = "ArrayOfInt";
        /**
         * KEY_TAG, VALUE_TAG and ITEM_TAG are lowercase. CollectionTags.VALUE_TAG, which holds
         * value, therefore does not equal PlatformIndependentHashTags.VALUE_TAG or
         * QuestionResponseTags.VALUE_TAG, which hold Value. ARRAY_OF_INT_TAG is package-private.
         */
        public static final String KEY_TAG = "key";
        public static final String VALUE_TAG = "value";
        public static final String ITEM_TAG = "item";
    }

    public static class PairTags {
        /**
         * START_TAG is package-private, while First and Second are public, so outside code can
         * name the two members but not the pair itself.
         */
        static final String START_TAG = "Pair";
        public static final String FIRST_TAG = "First";
        public static final String SECOND_TAG = "Second";
    }

    static class LogonResponseMessageTags {
        static final String START_TAG = "LogonResponseMessage";

        static final String USER_ID_TAG = "UserId";
        static final String FIRST_NAME_TAG = "FirstName";
        static final String LAST_NAME_TAG = "LastName";
        static final String WORKER_ID_TAG = "WorkerId";
        static final String ASSIGNED_REGIONS_TAG = "AssignedRegions";
        /**
         * UserDefinedFieldsMetadataSettings is repeated as
         * ManifestWithDetailsTags.UDF_METADATA_SETTINGS_TAG and as
         * UserDefinedFieldsMetadataSettingsTags.START_TAG.
         */
        static final String UDF_METADATA_SETTINGS_TAG = "UserDefinedFieldsMetadataSettings";
        /**
         * EquipmentTypes equals MaintenanceItemsTags.EQUIPMENT_TYPES_TAG.
         */
        static final String EQUIPMENT_TYPES_TAG = "EquipmentTypes";
        static final String IS_DRIVER_TAG = "IsDriver";
        /**
         * Options is also held by ManifestWithDetailsTags.OPTIONS_TAG and
         * StartTrackingResponseMessageTags.OPTIONS_TAG.
         */
        static final String OPTIONS_TAG = "Options";
        static final String ROUTELESS_SURVEYS_TAG = "RoutelessSurveys";
        static final String ROUTELESS_SURVEY_ASSIGNMENTS_TAG = "RoutelessSurveyAssignments";
    }

    static class ErrorMessageTags {
        static final String START_TAG = "ErrorMessage";

        /**
         * The values are Message and Code, not ErrorMessage and ErrorCode. Code also appears in
         * SurveyTags, StopCancelMessageTags and IReasonCodeTags.
         */
        static final String ERROR_MESSAGE_TAG = "Message";
        static final String ERROR_CODE_TAG = "Code";
    }

    public static class RouteLoadRequestMessageTags {
        /**
         * Only START_TAG is public here; the request's child names are package-private.
         */
        public static final String START_TAG = "RouteLoadRequestMessage";

        static final String HASHED_USER_TAG = "HashedUser";
        static final String REGION_ID_TAG = "RegionId";
        static final String USER_ID_TAG = "UserId";
        static final String CODRIVER_IDS_TAG = "CoDriverIds";
        /**
         * EQUIPMENT_IDS_TAG holds Equipment. RetrieveRoutesRequestMessageTags has a constant with
         * the same name holding EquipmentIds, so the two names are not interchangeable despite
         * matching identifiers.
         */
        static final String EQUIPMENT_IDS_TAG = "Equipment";
        static final String MAINTENANCE_ITEMS_HASH_TAG = "MaintenanceItemsHash";
        /**
         * RouteIdentity equals RouteIdentityTags.START_TAG. CurrentPosition, three lines down,
         * recurs in LocationsUpdateRequestMessageTags and RetrieveRoutesRequestMessageTags.
         */
        static final String ROUTE_IDENTITY_TAG = "RouteIdentity";
        static final String FOR_PREVIEW_TAG = "ForPreview";
        static final String FOR_ACCEPT_DECLINE_TAG = "ForAcceptDecline";
        static final String CURRENT_POSITION_TAG = "CurrentPosition";
    }

    /**
     * The fifteen values here are each the matching MaintenanceItemsTags value with Hash appended;
     * for example SkuList becomes SkuListHash and Surveys becomes SurveysHash. Adding an item in
     * one class without its partner in the other breaks this one-to-one pattern.
     */
    static class MaintenanceItemsHashTags {
        static final String SKU_LIST_HASH_TAG = "SkuListHash";
        static final String EQUIPMENT_TYPES_HASH = "EquipmentTypesHash";
        static final String STOP_CANCEL_CODES_HASH_TAG = "StopCancelCodesHash";
        static final String QUANTITIY_REASON_CODES_HASH_TAG = "QuantityReasonCodesHash";
        static final String CANNED_TEXT_MESSAGES_HASH_TAG = "CannedTextMessagesHash";
        static final String SCREEN_COMPONENTS_HASH_TAG = "ScreenComponentsHash";
        static final String TEXT_ALIASES_HASH_TAG = "TextAliasesHash";
        static final String ROUTE_TENDER_REASON_CODES_HASH_TAG = "RouteTenderReasonCodesHash";
        static final String ROUTE_OPTIMIZATION_REJECTION_REASON_CODES_HASH_TAG = "RouteOptimizationRejectionReasonCodesHash";
        static final String SURVEYS_HASH_TAG = "SurveysHash";
        static final String PRINT_TEMPLATES_HASH_TAG = "PrintTemplatesHash";
        static final String DELAY_REASON_CODES_HASH_TAG = "DelayReasonCodesHash";
        static final String BREAK_REASON_CODES_HASH_TAG = "BreakReasonCodesHash";
        static final String ORDER_CANCEL_REASON_CODES_HASH_TAG = "OrderCancelReasonCodesHash";
        static final String UNDELIVERABLE_STOP_CODES_HASH_TAG = "UndeliverableStopCodesHash";
    }

    static class RegionOptionsTags {
        /**
         * Settings is the only constant in this group, and no START_TAG is declared.
         */
        static final String SETTINGS_TAG = "Settings";
    }

    public static class PlatformIndependentHashTags {
        /**
         * The capital V value differs from the lowercase value in CollectionTags.VALUE_TAG under a
         * case-sensitive comparison. It matches PrimaryKeyTags.VALUE_TAG and
         * QuestionResponseTags.VALUE_TAG.
         */
        public static final String VALUE_TAG = "Value";
    }

    static class RouteLoadMessageTags {
        static final String START_TAG = "RouteLoadMessage";

        /**
         * The values ManifestWithDetails and MaintenanceItems are repeated verbatim in
         * RouteSharingResponseMessageTags. DrivingDirections is the only child name unique to this
         * group.
         */
        static final String MANIFEST_TAG = "ManifestWithDetails";
        static final String MAINTENANCE_ITEMS_TAG = "MaintenanceItems";
        static final String DRIVING_DIRECTIONS_TAG = "DrivingDirections";
    }

    /**
     * All fields are public, so code outside the package can read every manifest child name. Route
     * equals RouteTags.START_TAG, and SurveyResponses is repeated in SurveyResponseTags,
     * SharedStopUpdateTags and RouteSharingStopUpdateMessageTags.
     */
    public static class ManifestWithDetailsTags {
        public static final String ROUTE_TAG = "Route";
        public static final String STOP_LIST_TAG = "StopsWithOrdersWithLineItems";
        public static final String SIGNATURES_TAG = "Signatures";
        public static final String STOP_ALERTS_TAG = "StopAlerts";
        public static final String SURVEY_ASSIGNMENTS_TAG = "SurveyAssignments";
        public static final String ALERTS_TAG = "Alerts";
        public static final String EQUIPMENT_ASSIGNMENTS_TAG = "EquipmentAssignments";
        public static final String STOP_ALERT_TRIGGERS_TAG = "StopAlertTriggers";
        public static final String SURVEY_ASSIGNMENT_RULES_TAG = "SurveyAssignmentRules";
        public static final String UDF_METADATA_SETTINGS_TAG = "UserDefinedFieldsMetadataSettings";
        public static final String OPTIONS_TAG = "Options";
        public static final String SURVEY_RESPONSES_TAG = "SurveyResponses";
        /**
         * GroupStops is GroupStopTags.START_TAG with an s appended.
         */
        public static final String GROUP_STOPS_TAG = "GroupStops";
    }

    /**
     * The reason-code groups further down each hold one START_TAG that equals a list name here
     * without its trailing s. For example DelayReasonCodeTags holds DelayReasonCode against
     * DelayReasonCodes here, and StopCancelCodeTags holds StopCancelCode against StopCancelCodes.
     */
    static class MaintenanceItemsTags {
        static final String SKU_LIST_TAG = "SkuList";
        static final String EQUIPMENT_TYPES_TAG = "EquipmentTypes";
        static final String STOP_CANCEL_CODES_TAG = "StopCancelCodes";
        static final String QUANTITY_REASON_CODES_TAG = "QuantityReasonCodes";
        static final String CANNED_TEXT_MESSAGES_TAG = "CannedTextMessages";
        static final String SCREEN_COMPONENTS_TAG = "ScreenComponents";
        static final String TEXT_ALIASES_TAG = "TextAliases";
        static final String ROUTE_TENDER_REASON_CODES = "RouteTenderReasonCodes";
        static final String ROUTE_OPTIMIZATION_REJECTION_REASON_CODES = "RouteOptimizationRejectionReasonCodes";
        static final String SURVEYS_TAG = "Surveys";
        static final String PRINT_TEMPLATES_TAG = "PrintTemplates";
        static final String DELAY_REASON_CODES = "DelayReasonCodes";
        static final String BREAK_REASON_CODES = "BreakReasonCodes";
        static final String ORDER_CANCEL_REASON_CODES = "OrderCancelReasonCodes";
        static final String UNDELIVERABLE_STOP_CODES_TAG = "UndeliverableStopCodes";
    }

    static class UpdateManifestRequestMessageTags {
        static final String START_TAG = "UpdateManifestRequestMessage";

        /**
         * StopWithOrdersHashes differs from the StopWithOrdersWithLineItemsHash item name in
         * ArrayOfStopWithOrdersWithLineItemsHashTags, and from the fields of
         * StopWithOrdersWithLineItemsHashTags.
         */
        static final String STOP_WITH_ORDERS_HASHES_TAG = "StopWithOrdersHashes";
        static final String LAST_TEXT_MESSAGE_ID_TAG = "LastTextMessageId";
    }

    static class ArrayOfStopWithOrdersWithLineItemsHashTags {
        static final String STOP_WITH_ORDERS_WITH_LINE_ITEMS_HASH_TAG = "StopWithOrdersWithLineItemsHash";
    }

    static class StopWithOrdersWithLineItemsHashTags {
        static final String INTERNAL_STOP_ID = "InternalStopId";
        static final String STOP_HASH_TAG = "StopHash";
        static final String ORDERS_WITH_LINE_ITEMS_HASH_TAG = "OrdersWithLineItemsHash";
    }

    static class UpdateManifestResponseMessageTags {
        static final String START_TAG = "UpdateManifestResponseMessage";

        /**
         * TextMessages, UpdatedManifest and CanceledStopIds each occur only in this group.
         */
        static final String TEXT_MESSAGES_TAG = "TextMessages";
        static final String UPDATED_MANIFEST_TAG = "UpdatedManifest";
        static final String CANCELED_STOP_IDS = "CanceledStopIds";
    }

    static class ScreenComponentsTags {
        /**
         * Code outside MessagingEntityTags that reads this constant gets a deprecation warning
         * from javac unless it suppresses it. The value itself is unchanged and is still inlined.
         */
        @Deprecated
        static final String AT_STOP_CONFIGURATION_TAG = "AtStopConfiguration";
        static final String SCREEN_CONFIGURATION_TAG = "ScreenConfiguration";
    }

    static class ScreenComponentListTags {
        /**
         * The pair List and IsUpdated is repeated in eight list groups: ScreenComponentListTags,
         * TextAliasListTags, SurveysTags, CannedTextMessagesTags, ReasonCodeListTags,
         * PrintTemplateListTags, EquipmentTypeListTags and SkuListTags. SurveysTags and
         * CannedTextMessagesTags call the second constant ISUPDATED_TAG, but its value is the
         * same.
         */
        static final String LIST_TAG = "List";
        static final String IS_UPDATED_TAG = "IsUpdated";
    }

    static class ScreenComponentTags {
        static final String START_TAG = "ScreenComponent";

        static final String PRIORITY_TAG = "Priority";
        static final String TYPE_TAG = "Type";
        static final String CONFIGURATION_TYPE_TAG = "ConfigurationType";
        /**
         * The value is RelatedEntityKey, without the Server part of the constant name.
         */
        static final String RELATED_SERVER_ENTITY_KEY_TAG = "RelatedEntityKey";
        /**
         * Alias is also UserDefinedFieldMetadataTags.ALIAS_TAG, and Priority is also
         * CorrespondenceTags.PRIORITY_TAG.
         */
        static final String ALIAS_TAG = "Alias";
        static final String DISPLAY_TAG = "Display";
    }

    static class TextAliasListTags {
        static final String LIST_TAG = "List";
        static final String IS_UPDATED_TAG = "IsUpdated";
    }

    static class TextAliasTags {
        static final String START_TAG = "TextAlias";

        /**
         * AliasKey and AliasValue are the only child names; the list around them uses
         * TextAliasListTags.
         */
        static final String ALIAS_KEY_TAG = "AliasKey";
        static final String ALIAS_VALUE_TAG = "AliasValue";
    }

    static class UserDefinedFieldsMetadataSettingsTags {
        static final String START_TAG = "UserDefinedFieldsMetadataSettings";

        /**
         * Five entity names appear here, for line item, location, order, route and stop. Each
         * presumably holds a UserDefinedFieldsMetadata group, whose START_TAG is the
         * singular-prefix name below.
         */
        static final String LINEITEM_UDF_METADATA_TAG = "LineItemUdfMetadata";
        static final String LOCATION_UDF_METADATA_TAG = "LocationUdfMetadata";
        static final String ORDER_UDF_METADATA_TAG = "OrderUdfMetadata";
        static final String ROUTE_UDF_METADATA_TAG = "RouteUdfMetadata";
        static final String STOP_UDF_METADATA_TAG = "StopUdfMetadata";
    }

    static class UserDefinedFieldsMetadataTags {
        static final String START_TAG = "UserDefinedFieldsMetadata";
        /**
         * The six numbered metadata names line up one to one with the six numbered UserFieldN
         * names in UserDefinedFieldsTags, so adding a seventh field needs a constant in both
         * groups.
         */
        static final String FIELD_1_METADATA_TAG = "Field1Metadata";
        static final String FIELD_2_METADATA_TAG = "Field2Metadata";
        static final String FIELD_3_METADATA_TAG = "Field3Metadata";
        static final String FIELD_4_METADATA_TAG = "Field4Metadata";
        static final String FIELD_5_METADATA_TAG = "Field5Metadata";
        static final String FIELD_6_METADATA_TAG = "Field6Metadata";
    }

    static class UserDefinedFieldMetadataTags {
        static final String START_TAG = "UserDefinedFieldMetadata";

        /**
         * MinValue and MaxValue recur in QuestionTags. Length and MaxLength are separate names, as
         * are Field and Datatype.
         */
        static final String ALIAS_TAG = "Alias";
        static final String MIN_VALUE_TAG = "MinValue";
        static final String MAX_VALUE_TAG = "MaxValue";
        static final String REGULAR_EXPRESSION_TAG = "RegularExpression";
        static final String FIELD_TAG = "Field";
        static final String DATATYPE_TAG = "Datatype";
        static final String LENGTH_TAG = "Length";
        static final String MAX_LENGTH_TAG = "MaxLength";
    }

    /**
     * The class and all its fields are public. UserDefinedFields is repeated as the
     * USER_DEFINED_FIELDS_TAG in LineItemTags, DeliveryDetailItemTags and OrderTags.
     */
    public static class UserDefinedFieldsTags {
        public static final String START_TAG = "UserDefinedFields";

        public static final String USER_FIELD_1_TAG = "UserField1";
        public static final String USER_FIELD_2_TAG = "UserField2";
        public static final String USER_FIELD_3_TAG = "UserField3";
        public static final String USER_FIELD_4_TAG = "UserField4";
        public static final String USER_FIELD_5_TAG = "UserField5";
        public static final String USER_FIELD_6_TAG = "UserField6";
    }

    public static class SurveysTags {
        public static final String LIST_TAG = "List";
        /**
         * ISUPDATED_TAG holds the same IsUpdated text as the IS_UPDATED_TAG constants in the other
         * list groups.
         */
        public static final String ISUPDATED_TAG = "IsUpdated";

    }

    public static class SurveyTags {
        public static final String START_TAG = "Survey";

        public static final String CODE_TAG = "Code";
        /**
         * SurveyKey matches SurveyAssignmentTags.SURVEY_KEY_TAG. Code, on the line above, differs
         * from QuestionTags.CODE_TAG.
         */
        public static final String SERVER_SURVEY_KEY = "SurveyKey";
        public static final String DEFAULT_FOR_TAG = "DefaultFor";
        public static final String DESCRIPTION_TAG = "Description";
        public static final String IS_REQUIRED_TAG = "IsRequired";
        public static final String QUESTION_LIST_TAG = "Questions";
        public static final String FORM_CONTROL_LIST_TAG = "OtherFormControls";
        public static final String CONDITIONAL_QUESTION_LIST_TAG = "ConditionalQuestions";
    }

    public static class QuestionTags {
        public static final String START_TAG = "Question";

        /**
         * CODE_TAG here holds SurveyCode, unlike SurveyTags.CODE_TAG, which holds Code. It matches
         * QuestionResponseTags.SURVEY_CODE_TAG instead.
         */
        public static final String CODE_TAG = "SurveyCode";
        public static final String SEQUENCE_TAG = "Sequence";
        public static final String TYPE_TAG = "Type";
        public static final String TEXT_TAG = "Text";
        public static final String DESCRIPTOR_TAG = "Descriptor";
        public static final String RESPONSE_TYPE_TAG = "ResponseType";
        public static final String RESPONSE_LIST_TAG = "ResponseList";
        public static final String PROPERTY_INDEX_TAG = "PropertyIndex";
        /**
         * Sequence and ParentSequence are distinct names; a question carries both under separate
         * tags.
         */
        public static final String PARENT_SEQUENCE_TAG = "ParentSequence";
        public static final String ATTACHMENT_REQUIRED_TAG = "AttachmentRequired";
        public static final String MIN_VALUE_TAG = "MinValue";
        public static final String MAX_VALUE_TAG = "MaxValue";
        public static final String SOURCE_ENTITY_TAG = "SourceEntity";
        public static final String VALIDATION_REGEX_TAG = "ValidationRegularExpression";
        public static final String CONDITION_TAG = "Condition";
        public static final String REQUIRED_TAG = "Required";
    }

    public static class SurveyResponseMessageTags {
        public static final String START_TAG = "SurveyResponseMessage";
        /**
         * This group names the equipment member Equipment, while SurveyAssignmentTags names it
         * EquipmentIdentity. OrderId and LineItemId match the names used in SurveyAssignmentTags.
         */
        public static final String EQUIPMENT_IDENTITY_TAG = "Equipment";
        public static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        public static final String LINE_ITEM_IDENTITY_TAG = "LineItemId";
        public static final String ORDER_IDENTITY_TAG = "OrderId";
        public static final String PERFORMED_AT_TAG = "PerformedAt";
        public static final String RESPONSES_TAG = "Responses";
        /**
         * SurveyAssignmentId recurs in SurveyAssignmentTags and SurveyResponseTags.
         */
        public static final String SURVEY_ASSIGNMENT_ID_TAG = "SurveyAssignmentId";
    }

    public static class QuestionResponseTags {
        public static final String START_TAG = "QuestionResponse";

        public static final String DESCRIPTOR_TAG = "Descriptor";
        public static final String VALUE_TAG = "Value";
        public static final String SURVEY_CODE_TAG = "SurveyCode";
        /**
         * StopKey is used only here. Other groups identify stops through InternalStopId.
         */
        public static final String STOP_KEY_TAG = "StopKey";
        public static final String RESPONSE_TYPE_TAG = "ResponseType";
        public static final String IS_POSITIVE_TAG = "IsPositive";
        public static final String ANSWERED_TIME_TAG = "AnsweredTime";
        public static final String ATTACHMENT_PATH_TAG = "AttachmentPath";
        /**
         * RepetitionNumber and ExtraData occur only in this group.
         */
        public static final String REPETITION_NUMBER_TAG = "RepetitionNumber";
        public static final String EXTRA_DATA_TAG = "ExtraData";

    }

    public static class AttachmentTags {
        /**
         * Attachment is also the value of AttachmentResponseMessageTags.ATTACHMENT_TAG.
         */
        public static final String START_TAG = "Attachment";

        public static final String DATA_TAG = "Data";
        public static final String DATA_TYPE_TAG = "DataType";
    }

    public static class LocationIdentityTags {
        public static final String START_TAG = "LocationIdentity";

        /**
         * START_TAG and SERVER_KEY_TAG are public, while Id, Region and Type can be read only
         * within the package. LocationIdentity is repeated by
         * LocationServiceHistoryRequestMessageTags, LocationCommentsRequestMessageTags and
         * LocationCommentTags.
         */
        public static final String SERVER_KEY_TAG = "ServerKey";
        static final String ID_TAG = "Id";
        static final String REGION_TAG = "Region";
        static final String TYPE_TAG = "Type";
    }

    static class SurveyAssignmentRuleTags {
        static final String START_TAG = "SurveyAssignmentRule";

        /**
         * SurveyIdentity and PerformedAt match the names in SurveyAssignmentTags. PerformedAt also
         * appears in SurveyResponseMessageTags and DeliveryDetailMessageTags.
         */
        static final String SURVEY_ID_TAG = "SurveyIdentity";
        static final String PERFORMED_AT_TAG = "PerformedAt";
        static final String ASSIGNMENT_QUERY_TAG = "AssignmentQuery";
    }

    static class SurveyAssignmentTags {
        static final String START_TAG = "SurveyAssignment";

        static final String SURVEY_ASSIGNMENT_ID_TAG = "SurveyAssignmentId";
        static final String PERFORMED_AT_TAG = "PerformedAt";
        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        static final String EQUIPMENT_ID_TAG = "EquipmentIdentity";
        static final String ORDER_ID_TAG = "OrderId";
        static final String LINE_ITEM_ID_TAG = "LineItemId";
        static final String SURVEY_KEY_TAG = "SurveyKey";
        static final String SURVEY_ID_TAG = "SurveyIdentity";
    }

    static class CannedTextMessagesTags {
        static final String START_TAG = "CannedTextMessage";

        /**
         * The list name pair is the same List and IsUpdated text used by the other list groups.
         */
        static final String LIST_TAG = "List";
        static final String ISUPDATED_TAG = "IsUpdated";
    }

    static class CannedTextMessageTags {
        static final String START_TAG = "CannedTextMessage";

        static final String ID_TAG = "Id";
        static final String TEXT_TAG = "Text";
        /**
         * RegionId is one of many repeats of this name, alongside StartDayRequestMessageTags,
         * LogonMessageTags, LineItemTags and StopTransferRequestMessageTags.
         */
        static final String REGION_ID_TAG = "RegionId";
    }

    static class TextMessageTags {
        static final String START_TAG = "TextMessage";

        static final String NOTIFICATION_ID_TAG = "NotificationId";
        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        static final String SENDER_NAME_TAG = "SenderName";
        static final String MESSAGE_TEXT_TAG = "MessageText";
        /**
         * A text message carries two times: EnteredTime, and PictureTime for its picture.
         * PictureData and PicturePath are separate names.
         */
        static final String ENTERED_TIME_TAG = "EnteredTime";
        static final String PICTURE_TIME_TAG = "PictureTime";
        static final String PICTURE_DATA_TAG = "PictureData";
        static final String PICTURE_PATH_TAG = "PicturePath";
        static final String ORDER_NUMBER_TAG = "OrderNumber";
        static final String LINE_ITEM_ID_TAG = "LineItemId";
    }

    static class StopCancelMessageTags {
        static final String START_TAG = "StopCancelMessage";

        static final String NOTIFICATION_ID_TAG = "NotificationId";
        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        /**
         * InternalStopId and InternalStopIds differ only by the trailing s, so exact matching
         * keeps the single id and the id list apart. StopRemoveMessageTags has the same pair.
         */
        static final String INTERNAL_STOP_IDS_TAG = "InternalStopIds";
        static final String CANCEL_TIME_TAG = "CancelTime";
        static final String ROUTE_PLANNED_ARRIVAL_TIME_TAG = "RoutePlannedArrivalTime";
        static final String ROUTE_PLANNED_DEPARTURE_TIME_TAG = "RoutePlannedDepartureTime";
        static final String ROUTE_PLANNED_COMPLETE_TIME_TAG = "RoutePlannedCompleteTime";
        static final String CODE_TAG = "Code";
    }

    static class MassSequenceMessageTags {
        static final String START_TAG = "MassSequenceMessage";

        static final String NOTIFICATION_ID_TAG = "NotificationId";
        /**
         * SequenceList differs from RouteOptimizationTags.SEQUENCE_LIST_TAG, which holds
         * StopSequenceList.
         */
        static final String SEQUENCE_LIST_TAG = "SequenceList";
    }

    static class ArchiveFileMessageTags {
        static final String START_TAG = "ArchiveFileMessage";

        static final String ARCHIVE_FILENAME_TAG = "ArchiveFilename";
        /**
         * Contents is also PrintTemplateTags.CONTENTS_TAG.
         */
        static final String CONTENTS_TAG = "Contents";
    }

    static class StopStartServiceMessageTags {
        static final String START_TAG = "StopStartServiceMessage";

        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        static final String WAIT_INTERNAL_STOP_ID_TAG = "WaitInternalStopId";
        static final String TIME_QUALITY_TAG = "TimeQuality";
        /**
         * This group carries both an internal stop id and a wait stop id, plus its own time
         * quality and start time names.
         */
        static final String ACTUAL_START_SERVICE_TIME_TAG = "ActualStartServiceTime";
    }

    public static class SurveyResponseTags {
        public static final String START_TAG = "SurveyResponse";

        public static final String SURVEY_ASSIGNMENT_ID_TAG = "SurveyAssignmentId";
        public static final String RESPONSES_TAG = "Responses";
        /**
         * SurveyAssignment equals SurveyAssignmentTags.START_TAG.
         */
        public static final String SURVEY_ASSIGNMENT_TAG = "SurveyAssignment";
        public static final String SURVEY_RESPONSES_TAG = "SurveyResponses";
    }

    static class LocationsUpdateRequestMessageTags {
        static final String START_TAG = "LocationsUpdateRequestMessage";

        static final String REGION_ID_TAG = "RegionId";
        static final String EMPLOYEE_ID_TAG = "EmployeeId";
        /**
         * LOCATION_TYPE_TAG holds LocationUpdateType, not the LocationType held by
         * StopGeocodeTags.LOCATION_TYPE_TAG. LAST_UPDATE_TAG holds LastUpdate, not the
         * LastUpdateTime used by the correspondence groups.
         */
        static final String LOCATION_TYPE_TAG = "LocationUpdateType";
        static final String LAST_UPDATE_TAG = "LastUpdate";
        static final String CURRENT_POSITION_TAG = "CurrentPosition";
        static final String SUBSTRING_TAG = "Substring";
        static final String KNOWN_LOCATION_IDENTITIES_TAG = "KnownLocationIdentities";
    }

    static class LocationsUpdateMessageTags {
        static final String START_TAG = "LocationsUpdateMessage";

        /**
         * Three change lists are named: Added, Updated and Deleted.
         */
        static final String ADDED_TAG = "Added";
        static final String UPDATED_TAG = "Updated";
        static final String DELETED_TAG = "Deleted";
    }

    /**
     * From here several groups are declared final; that blocks subclassing but has no effect on
     * the values or their inlining. LineItem matches UpdateLineItemMessageTags.LINE_ITEM_TAG.
     */
    static final class LineItemListTags {
        static final String LINE_ITEM_TAG = "LineItem";
    }

    static final class LineItemTags {
        /**
         * StopId and InternalStopId are both declared here as separate names. RouteId and
         * ServerRouteKey are likewise both present. SkuId and PackageTypeId pair with the Id and
         * PackageTypeId values of SkuTags.
         */
        static final String STOP_ID_TAG = "StopId";
        static final String LINE_ITEM_ID_TAG = "LineItemId";
        static final String ORDER_ID_TAG = "OrderId";
        static final String REGION_ID_TAG = "RegionId";
        static final String ROUTE_ID_TAG = "RouteId";
        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        static final String QUANTITY_TAG = "Quantity";
        static final String ROUTE_DATE_TAG = "RouteDate";
        static final String DESCRIPTOR_TAG = "Descriptor";
        static final String HAZMAT_TYPE_FLAGS_TAG = "HazmatTypeFlags";
        static final String SERVER_ROUTE_KEY_TAG = "ServerRouteKey";
        static final String PACKAGE_TYPE_ID_TAG = "PackageTypeId";
        static final String SKU_ID_TAG = "SkuId";
        static final String SKU_DESCRIPTION_TAG = "SkuDescription";
        static final String HAS_DESCRIPTOR_TAG = "HasDescriptor";
        static final String USER_DEFINED_FIELDS_TAG = "UserDefinedFields";
    }

    static final class UpdateOrderMessageTags {
        static final String START_TAG = "UpdateOrderMessage";

        static final String NOTIFICATION_ID_TAG = "NotificationId";
        static final String ORDER_TYPE_TAG = "OrderType";
        static final String IS_ADD_TAG = "IsAdd";
        static final String ORDER_WITH_DETAILS_TAG = "OrderWithDetails";
        /**
         * StopModifiedValues is repeated in UpdateLineItemMessageTags, which adds
         * OrderModifiedValues.
         */
        static final String STOP_MODIFIED_VALUES_TAG = "StopModifiedValues";
    }

    static final class UpdateLineItemMessageTags {
        static final String START_TAG = "UpdateLineItemMessage";

        static final String NOTIFICATION_ID_TAG = "NotificationId";
        static final String ORDER_MODIFIED_VALUES_TAG = "OrderModifiedValues";
        static final String LINE_ITEM_TAG = "LineItem";
        static final String STOP_MODIFIED_VALUES_TAG = "StopModifiedValues";
    }

    static final class DeliveryDetailMessageTags {
        static final String START_TAG = "DeliveryDetailMessage";

        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        static final String PERFORMED_AT_TAG = "PerformedAt";
        static final String DETAIL_LEVEL = "DetailLevel";
        /**
         * DetailItems is also VerificationDetailMessageTags.DETAIL_ITEMS_TAG. Items under it use
         * DeliveryDetailItemTags.START_TAG.
         */
        static final String DETAIL_ITEMS_TAG = "DetailItems";
    }

    static final class DeliveryDetailItemTags {
        static final String START_TAG = "DeliveryDetailItem";

        static final String ORDER_STATUS_CODE_TAG = "OrderStatusCode";
        static final String ORDER_REFERENCE_NUMBER_TAG = "OrderReferenceNumber";
        static final String LINE_ITEM_ID_TAG = "LineItemId";
        static final String ORDER_NUMBER_TAG = "OrderNumber";
        static final String USER_DEFINED_FIELDS_TAG = "UserDefinedFields";
        static final String QUANTITY_TAG = "Quantity";
        static final String ORDER_CANCEL_REASON_CODE_TAG = "OrderCancelReasonCode";
        /**
         * IsCancelled matches OrderTags.IS_CANCELLED_TAG but differs from StopTags.CANCELED_TAG,
         * which holds IsCanceled; exact matching treats the two spellings as different names.
         */
        static final String IS_CANCELLED = "IsCancelled";
    }

    static final class KillRouteMessageTags {
        static final String START_TAG = "KillRouteMessage";

        static final String REASON_TAG = "Reason";
    }

    /**
     * The start tracking, end tracking, start break and end break groups share one shape: UserId,
     * a StartTime or EndTime, and DataQuality. Only START_TAG tells start tracking apart from
     * start break, and end tracking apart from end break.
     */
    static final class StartTrackingRequestMessageTags {
        static final String START_TAG = "StartTrackingRequestMessage";

        static final String USER_ID_TAG = "UserId";
        static final String START_TIME_TAG = "StartTime";
        static final String DATA_QUALITY_TAG = "DataQuality";
    }

    static final class StartTrackingResponseMessageTags {
        static final String START_TAG = "StartTrackingResponseMessage";

        static final String OPTIONS_TAG = "Options";
    }

    static final class EndTrackingMessageTags {
        static final String START_TAG = "EndTrackingMessage";

        static final String USER_ID_TAG = "UserId";
        static final String END_TIME_TAG = "EndTime";
        static final String DATA_QUALITY_TAG = "DataQuality";
    }

    static final class StartBreakMessageTags {
        static final String START_TAG = "StartBreakMessage";

        static final String USER_ID_TAG = "UserId";
        static final String START_TIME_TAG = "StartTime";
        static final String DATA_QUALITY_TAG = "DataQuality";
    }

    static final class EndBreakMessageTags {
        static final String START_TAG = "EndBreakMessage";

        static final String USER_ID_TAG = "UserId";
        static final String END_TIME_TAG = "EndTime";
        static final String DATA_QUALITY_TAG = "DataQuality";
    }

    static final class DeviceStatusMessageTags {
        static final String START_TAG = "DeviceStatusMessage";

        /**
         * CurrentBattery is this group's member. BatteryTags supplies the four names below it and
         * declares no START_TAG of its own.
         */
        static final String CURRENT_BATTERY_TAG = "CurrentBattery";
        static final String STATUS_TIMESTAMP_TAG = "StatusTimestamp";
    }

    static final class BatteryTags {
        static final String CHARGE_TAG = "Charge";
        static final String CURRENT_HEALTH_TAG = "CurrentHealth";
        static final String CHARGE_SOURCE_TAG = "ChargeSource";
        static final String CHARGE_STATUS_TAG = "ChargeStatus";
    }

    static class QuantityReasonCodeTags {
        static final String START_TAG = "QuantityReasonCode";

        /**
         * The group adds IsFreeform and Type. The shared reason-code names, Code, Description and
         * Region, sit in IReasonCodeTags.
         */
        static final String IS_FREEFORM_TAG = "IsFreeform";
        static final String TYPE_TAG = "Type";
    }

    static class DelayReasonCodeTags {
        /**
         * START_TAG is public, but the class is package-private, so outside code still cannot
         * reach it. The same holds for the other one-constant reason-code groups that follow.
         */
        public static final String START_TAG = "DelayReasonCode";
    }

    static class ReasonCodeListTags {
        /**
         * The list pair is the same List and IsUpdated text as the other list groups.
         */
        static final String LIST_TAG = "List";
        static final String IS_UPDATED_TAG = "IsUpdated";
    }

    static class BreakReasonCodeTags {
        public static final String START_TAG = "BreakReasonCode";
    }

    static class RouteTenderReasonCodeTags {
        public static final String START_TAG = "RouteTenderReasonCode";
    }

    static class RouteOptimizationRejectionReasonCodeTags {
        public static final String START_TAG = "RouteOptimizationRejectionReasonCode";
    }

    static class OrderCancelReasonCodeTags {
        public static final String START_TAG = "OrderCancelReasonCode";
    }

    static class DrivingDirectionsMessageTags {
        static final String START_TAG = "DrivingDirectionsMessage";

        /**
         * Directions differs from the DrivingDirections name in RouteLoadMessageTags.
         */
        static final String DIRECTIONS_TAG = "Directions";
    }

    static class DrivingDirectionsRequestMessageTags {
        static final String START_TAG = "DrivingDirectionsRequestMessage";

        /**
         * Origin and Destination recur in DrivingDirectionTags and RouteTags. The request adds
         * Language.
         */
        static final String ORIGIN_TAG = "Origin";
        static final String DESTINATION_TAG = "Destination";
        static final String LANGUAGE_TAG = "Language";
    }

    static class DrivingDirectionTags {
        static final String START_TAG = "DrivingDirection";

        /**
         * Instructions is the plural of DrivingDirectionsInstructionTags.START_TAG, which holds
         * Instruction. The same plural is used by StopTags and OrderTags.
         */
        static final String INSTRUCTIONS_TAG = "Instructions";
        static final String ORIGIN_TAG = "Origin";
        static final String DESTINATION_TAG = "Destination";
    }

    static class DrivingDirectionsInstructionTags {
        static final String START_TAG = "Instruction";

        static final String DESCRIPTION_TAG = "Description";
        static final String STREET_NAME_TAG = "StreetName";
        static final String IS_FOR_A_RAMP_TAG = "IsForARamp";
        static final String PATH_TAG = "Path";

    }

    static class LocationServiceHistoryRequestMessageTags {
        static final String START_TAG = "LocationServiceHistoryRequestMessage";

        static final String LOCATION_IDENTITY_TAG = "LocationIdentity";
        /**
         * Limit recurs in LocationCommentsRequestMessageTags. MaximumServiceDate caps the history
         * by date.
         */
        static final String LIMIT_TAG = "Limit";
        static final String MAXIMUM_SERVICE_DATE_TAG = "MaximumServiceDate";
    }

    static class LocationServiceHistoryMessageTags {
        static final String START_TAG = "LocationServiceHistoryMessage";

        /**
         * The item name ServiceHistoryItem and the list name ServiceHistory are distinct strings.
         */
        static final String SERVICE_HISTORY_ITEM_TAG = "ServiceHistoryItem";
        static final String SERVICE_HISTORY_TAG = "ServiceHistory";
    }

    static class UndeliverableStopCodeTags {
        static final String START_TAG = "UndeliverableStopCode";
    }

    static class StopCancelCodeTags {
        public static final String START_TAG = "StopCancelCode";
    }

    static class LocationCommentsRequestMessageTags {
        static final String START_TAG = "LocationCommentsRequestMessage";

        static final String LOCATION_IDENTITY_TAG = "LocationIdentity";
        static final String LIMIT_TAG = "Limit";
        /**
         * The request bounds comments by two key names, MinimumCommentKey and MaximumCommentKey,
         * plus Limit.
         */
        static final String MINIMUM_COMMENT_KEY_TAG = "MinimumCommentKey";
        static final String MAXIMUM_COMMENT_KEY_TAG = "MaximumCommentKey";
    }

    static class LocationCommentsMessageTags {
        static final String START_TAG = "LocationCommentsMessage";

        /**
         * Comments is also SaveLocationCommentsMessageTags.COMMENTS_TAG.
         */
        static final String COMMENTS_TAG = "Comments";
    }

    static class LocationCommentTags {
        static final String START_TAG = "LocationComment";

        static final String LOCATION_IDENTITY_TAG = "LocationIdentity";
        /**
         * Timestamp recurs in UpdateCorrespondenceMessageTags, EquipmentDropHookMessageTags and
         * WorkerStatusUpdateMessageTags. SenderName recurs in TextMessageTags and
         * CorrespondenceTags.
         */
        static final String TIMESTAMP_TAG = "Timestamp";
        static final String SENDER_NAME_TAG = "SenderName";
        static final String COMMENT_TAG = "Comment";
        static final String IDENTITY_TAG = "Identity";
    }

    static class DeleteLocationCommentsMessageTags {
        static final String START_TAG = "DeleteLocationCommentsMessage";

        /**
         * CommentKeys is the only child name in this group.
         */
        static final String COMMENT_KEYS_TAG = "CommentKeys";
    }

    static class SaveLocationCommentsMessageTags {
        static final String START_TAG = "SaveLocationCommentsMessage";

        static final String COMMENTS_TAG = "Comments";
    }

    static class UpdateProjectionsMessageTags {
        static final String START_TAG = "UpdateProjectionsMessage";

        static final String ROUTE_COMPLETE_TAG = "RouteComplete";
        static final String ROUTE_ARRIVE_TAG = "RouteArrive";
        /**
         * StopProjections is StopPojectionTags.START_TAG with an s appended. RouteComplete and
         * RouteArrive are separate route-level names.
         */
        static final String STOP_PROJECTIONS_TAG = "StopProjections";
    }

    static class StopPojectionTags {
        static final String START_TAG = "StopProjection";

        static final String PROJECTED_ARRIVAL_TAG = "ProjectedArrival";
        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
    }

    static class AssignedRoutesRequestMessageTags {
        static final String START_TAG = "AssignedRoutesRequestMessage";

        static final String REGION_ID_TAG = "RegionId";
        static final String USER_ID_TAG = "UserId";
        static final String HASHED_USER_TAG = "HashedUser";
    }

    static class AssignedRoutesMessageTags {
        static final String START_TAG = "AssignedRoutesMessage";

        /**
         * Routes is also RetrieveRoutesResponseMessageTags.ROUTES_TAG.
         */
        static final String ROUTES_TAG = "Routes";
    }

    static class RouteIdentityTags {
        static final String START_TAG = "RouteIdentity";

        /**
         * ServerRouteKey recurs in LineItemTags, StopTags, RouteTags and
         * UpdateRouteTenderRequestMessageTags.
         */
        static final String SERVER_ROUTE_KEY_TAG = "ServerRouteKey";
        static final String REGION_TAG = "Region";
        static final String DATE_TAG = "Date";
        static final String ID_TAG = "Id";
    }

    static class PrintTemplateListTags {
        static final String LIST_TAG = "List";
        static final String IS_UPDATED_TAG = "IsUpdated";
    }

    static class PrintTemplateTags {
        static final String START_TAG = "PrintTemplate";

        /**
         * SERVER_KEY_TAG here holds Key, not the ServerKey used by most other groups, such as
         * SkuTags and EquipmentTypeTags.
         */
        static final String SERVER_KEY_TAG = "Key";
        static final String NAME_TAG = "Name";
        static final String HASH_TAG = "Hash";
        static final String CONTENTS_TAG = "Contents";
    }

    static class EquipmentTypeListTags {
        static final String LIST_TAG = "List";
        static final String IS_UPDATED_TAG = "IsUpdated";
    }

    static class EquipmentTypeTags {
        static final String START_TAG = "EquipmentType";

        static final String ID_TAG = "Id";
        /**
         * The group has both Id and ServerKey, along with four dimension names and the description
         * and flag names.
         */
        static final String SERVER_KEY_TAG = "ServerKey";
        static final String WIDTH_TAG = "Width";
        static final String HEIGHT_TAG = "Height";
        static final String LENGTH_TAG = "Length";
        static final String WEIGHT_TAG = "Weight";
        static final String DESCRIPTION_TAG = "Description";
        static final String HAS_COMMERCIAL_RESTRICTIONS_TAG = "HasCommercialRestrictions";
        static final String IS_POWER_UNIT = "IsPowerUnit";
        /**
         * The name of the path settings member is defined here. The names of its contents appear
         * in CopilotEquipmentTypeTags, which declares no START_TAG.
         */
        static final String COPILOT_PATH_SETTINGS = "CopilotPathSettings";
    }

    static class CopilotEquipmentTypeTags {
        static final String VEHICLE_TYPE = "VehicleType";
        static final String ROUTING_TYPE = "RoutingType";
        static final String HAZMAT_TYPE = "HazmatType";
        static final String TOLL_ROAD_USAGE = "TollRoadUsage";
        static final String DISPLAY_ROAD_RESTRICTION_ON_MAP = "DisplayRoadRestrictionOnMap";
        static final String FAVOR_STATE_AND_NATIONAL_NETWORK = "FavorStateAndNationalNetwork";
        static final String INTERNATIONAL_BORDERS = "InternationalBorders";
        static final String AVOID_FERRIES = "AvoidFerries";
        static final String ELEVATION_DISCOURAGED_ABOVE = "ElevationDiscouragedAbove";
        /**
         * Ten settings names are defined in this group, one per constant.
         */
        static final String GOVERNOR_SPEED_LIMIT = "GovernorSpeedLimit";
    }

    static class SkuListTags {
        static final String IS_UPDATED_TAG = "IsUpdated";

        /**
         * The list pair is the same List and IsUpdated text as the other list groups.
         */
        static final String LIST_TAG = "List";
    }

    static class SkuTags {
        static final String START_TAG = "Sku";

        static final String SERVER_KEY_TAG = "ServerKey";
        static final String ID_TAG = "Id";
        /**
         * PackageTypeId matches LineItemTags.PACKAGE_TYPE_ID_TAG. ServerKey and Id are separate
         * identifiers.
         */
        static final String PACKAGE_TYPE_ID_TAG = "PackageTypeId";
        static final String DESCRIPTION_TAG = "Description";
        static final String PACKAGE_TYPE_DESCRIPTION_TAG = "PackageTypeDescription";
    }

    public static class RouteSharingRequestMessageTags {
        /**
         * Only START_TAG is public. CustomerServerKey occurs only in this group.
         */
        public static final String START_TAG = "RouteSharingRequestMessage";

        static final String USER_ID_TAG = "UserId";
        static final String CUSTOMER_SERVER_KEY_TAG = "CustomerServerKey";
        static final String MAINTENANCE_ITEMS_HASH_TAG = "MaintenanceItemsHash";
    }

    public static class RouteSharingResponseMessageTags {
        public static final String START_TAG = "RouteSharingResponseMessage";

        /**
         * Both values equal those in RouteLoadMessageTags, so the two responses share their
         * manifest and maintenance item names.
         */
        static final String MANIFEST_TAG = "ManifestWithDetails";
        static final String MAINTENANCE_ITEMS_TAG = "MaintenanceItems";
    }

    public static class RouteSharingStopUpdateMessageTags {
        public static final String START_TAG = "RouteSharingStopUpdateRequestMessage";

        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        static final String SURVEY_RESPONSES_TAG = "SurveyResponses";
        static final String DELIVERY_DETAILS_ITEMS_TAG = "DeliveryDetailsItems";
        static final String ADDED_LINE_ITEMS_TAG = "AddedLineItems";
        static final String MODIFIED_ORDERS_TAG = "ModifierOrders";
        static final String MODIFIED_LINE_ITEMS_TAG = "ModifiedLineItems";
    }

    static class RouteSharingStopUpdateRequestMessageTags {
        static final String START_TAG = "RouteSharingStopUpdateRequestMessage";

        /**
         * SharedStopUpdates is SharedStopUpdateTags.START_TAG with an s appended.
         * GroupSurveyResponses is used only here.
         */
        static final String SHARED_STOP_UPDATES_TAG = "SharedStopUpdates";
        static final String GROUP_SURVEY_RESPONSES_TAG = "GroupSurveyResponses";
        static final String SIGNATURES_TAG = "Signatures";
    }

    static class CorrespondenceRequestMessageTags {
        static final String START_TAG = "CorrespondenceRequestMessage";

        /**
         * LastUpdateTime is repeated in CorrespondenceListMessageTags.
         */
        static final String LAST_UPDATE_TIME_TAG = "LastUpdateTime";
    }

    static class CorrespondenceListMessageTags {
        static final String START_TAG = "CorrespondenceListMessage";

        static final String CORRESPONDENCES_TAG = "Correspondences";
        static final String LAST_UPDATE_TIME_TAG = "LastUpdateTime";
    }

    static class UpdateCorrespondenceMessageTags {
        static final String START_TAG = "UpdateCorrespondenceMessage";

        static final String TIMESTAMP_TAG = "Timestamp";
        static final String UPDATE_TYPE_TAG = "UpdateType";
        /**
         * CorrespondenceGuids is the plural of CorrespondenceTags.GUID_TAG, which holds Guid.
         * Correspondence, in the create group, equals CorrespondenceTags.START_TAG.
         */
        static final String CORRESPONDENCE_GUIDS_TAG = "CorrespondenceGuids";
    }

    static class CreateCorrespondenceMessageTags {
        static final String START_TAG = "CreateCorrespondenceMessage";

        static final String CORRESPONDENCE_TAG = "Correspondence";
    }

    static class AttachmentRequestMessageTags {
        static final String START_TAG = "AttachmentRequestMessage";

        static final String ATTACHMENT_KEY_TAG = "AttachmentKey";
    }

    static class AttachmentResponseMessageTags {
        static final String START_TAG = "AttachmentResponseMessage";

        /**
         * The field is public, but the enclosing class is package-private, so the constant is
         * readable only within the package.
         */
        public static final String ATTACHMENT_TAG = "Attachment";
    }

    static class LogOffMessageTags {
        static final String START_TAG = "LogOffMessage";

        /**
         * DriverId recurs in UpdateRouteTenderRequestMessageTags, RouteTenderMessageTags and
         * RouteTenderTags.
         */
        static final String DRIVER_ID_TAG = "DriverId";
        static final String EVENT_TIME_TAG = "EventTime";
    }

    static class MatchingEquipmentRequestMessageTags {
        static final String START_TAG = "MatchingEquipmentRequestMessage";

        static final String SUBSTRING_TAG = "Substring";
        /**
         * Substring is shared with LocationsUpdateRequestMessageTags. IncludePowerUnits is used
         * only here.
         */
        static final String INCLUDE_POWER_UNITS_TAG = "IncludePowerUnits";
    }

    static class EquipmentIdentityListResponseMessageTags {
        static final String START_TAG = "EquipmentIdentityListResponseMessage";

        /**
         * Equipment is the same text as RouteLoadRequestMessageTags.EQUIPMENT_IDS_TAG and
         * UpdateEquipmentAssignmentsRequestMessageTags.EQUIPMENT_IDS_TAG.
         */
        static final String EQUIPMENT_TAG = "Equipment";
    }

    static class EquipmentDropHookMessageTags {
        static final String START_TAG = "EquipmentDropHookMessage";

        /**
         * DropHookInfo names the member whose contents use EquipmentDropHookInfoTags.
         */
        static final String DROP_HOOK_INFO_TAG = "DropHookInfo";
        static final String STOP_SERVER_KEY_TAG = "StopServerKey";
        static final String TIMESTAMP_TAG = "Timestamp";
    }

    static class UpdateRouteTenderRequestMessageTags {
        static final String START_TAG = "UpdateRouteTenderRequestMessage";

        static final String SERVER_ROUTE_KEY_TAG = "ServerRouteKey";
        static final String ACCEPT_ROUTE_TAG = "AcceptRoute";
        static final String DRIVER_ID_TAG = "DriverId";
        /**
         * ReasonCode is also QuantityPartTags.REASON_CODE_TAG. AcceptRoute is used only here.
         */
        static final String REASON_CODE_TAG = "ReasonCode";
    }

    static class UpdateRouteTenderResponseMessageTags {
        static final String START_TAG = "UpdateRouteTenderResponseMessage";

        static final String IS_UPDATED_TAG = "IsUpdated";
    }

    static class RouteTenderMessageTags {
        static final String START_TAG = "RouteTenderMessage";

        static final String NOTIFICATION_ID_TAG = "NotificationId";
        static final String DRIVER_ID_TAG = "DriverId";
        static final String TENDER_NOTIFICATION_TYPE_TAG = "TenderNotificationType";
    }

    static class DriverResetRouteRequestMessageTags {
        /**
         * START_TAG is this group's only constant, so the message has no named children here.
         */
        static final String START_TAG = "DriverResetRouteRequestMessage";
    }

    static class DriverResetRouteResponseMessageTags {
        static final String START_TAG = "DriverResetRouteResponseMessage";

        static final String IS_RESET_TAG = "IsReset";
    }

    static class IReasonCodeTags {
        /**
         * Code, Description and Region are declared only once, here, rather than in each
         * reason-code group. They match SurveyTags.CODE_TAG, RouteTags.DESCRIPTION_TAG and
         * RouteIdentityTags.REGION_TAG.
         */
        static final String CODE_TAG = "Code";
        static final String DESCRIPTION_TAG = "Description";
        static final String REGION_TAG = "Region";
    }

    static class CorrespondenceTags {
        static final String START_TAG = "Correspondence";

        static final String GUID_TAG = "Guid";
        static final String SENDER_NAME_TAG = "SenderName";
        static final String SENT_TIME_TAG = "SentTime";
        static final String PRIORITY_TAG = "Priority";
        /**
         * The field is public inside a package-private class, so it is not reachable from outside
         * the package.
         */
        public static final String SERVER_KEY_TAG = "ServerKey";
        static final String IS_TRASH_TAG = "IsTrash";
        static final String IS_READ_TAG = "IsRead";
        static final String IS_NEW_TAG = "IsNew";
        static final String IS_OUTBOUND_TAG = "IsOutbound";
        static final String TEXT_TAG = "Text";
        /**
         * Attachments is the only collection name in this group; FileAttachmentTags supplies the
         * item names.
         */
        static final String ATTACHMENTS_TAG = "Attachments";
    }

    static class FileAttachmentTags {
        static final String START_TAG = "FileAttachment";

        static final String FILE_NAME_TAG = "FileName";
        static final String SERVER_KEY_TAG = "ServerKey";
        static final String IMAGE_THUMBNAIL_TAG = "ImageThumbnail";
        static final String FILE_TAG = "File";
        /**
         * FilePath and File are distinct names, alongside FileName, ServerKey and ImageThumbnail.
         */
        static final String FILE_PATH = "FilePath";
    }

    static class EquipmentDropHookInfoTags {
        static final String IS_EMPTY_TAG = "IsEmpty";
        /**
         * EquipmentIdentity equals EquipmentIdentityTags.START_TAG.
         */
        static final String EQUIPMENT_IDENTITY_TAG = "EquipmentIdentity";
        static final String IS_HOOK_TAG = "IsHook";
    }

    static class SurveyWithQuestionsTags {
        /**
         * START_TAG is this group's only constant.
         */
        static final String START_TAG = "SurveyWithQuestions";
    }

    static class SharedStopUpdateTags {
        static final String START_TAG = "SharedStopUpdate";

        static final String STOP_SIGNATURE_KEY_TAG = "StopSignatureKey";
        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        static final String SURVEY_RESPONSES_TAG = "SurveyResponses";
        /**
         * DeliveryDetailsItems matches
         * RouteSharingStopUpdateMessageTags.DELIVERY_DETAILS_ITEMS_TAG. AddedOrders appears only
         * in this group.
         */
        static final String DELIVERY_DETAIL_ITEMS_TAG = "DeliveryDetailsItems";
        static final String ADDED_LINE_ITEMS_TAG = "AddedLineItems";
        static final String ADDED_ORDERS_TAG = "AddedOrders";
        static final String MODIFIED_ORDERS_TAG = "ModifiedOrders";
        static final String MODIFIED_LINE_ITEMS_TAG = "ModifiedLineItems";
        static final String CONSIGNEE_TAG = "Consignee";
    }

    static class GroupStopTags {
        static final String START_TAG = "GroupStop";

        /**
         * GroupStopId matches StopDepartMessageTags.GROUP_STOP_ID_TAG but not the
         * DeviceGroupStopId used by the group stop arrive and depart groups.
         */
        static final String GROUP_STOP_ID_TAG = "GroupStopId";
        static final String ACTUAL_ARRIVE_TAG = "ActualArrive";
        static final String ACTUAL_DEPART_TAG = "ActualDepart";
        static final String ARRIVAL_QUALITY_TAG = "ArrivalQuality";
        static final String DEPARTURE_QUALITY_TAG = "DepartureQuality";
    }

    static class UpdateEquipmentAssignmentsRequestMessageTags {
        static final String START_TAG = "UpdateEquipmentAssignmentsRequestMessage";

        static final String EQUIPMENT_IDS_TAG = "Equipment";
        /**
         * ExistingSurveys appears only in this request. SurveyAssignments and Surveys in the
         * response group match ManifestWithDetailsTags and MaintenanceItemsTags.
         */
        static final String EXISTING_SURVEYS_TAG = "ExistingSurveys";
    }

    static class UpdateEquipmentAssignmentsResponseMessageTags {
        static final String START_TAG = "UpdateEquipmentAssignmentsResponseMessage";

        static final String SURVEY_ASSIGNMENTS_TAG = "SurveyAssignments";
        static final String SURVEYS_TAG = "Surveys";
    }

    public static class RetrieveRoutesRequestMessageTags {
        /**
         * START_TAG holds RetrieveRoutesRequest, without a Message suffix; the response group
         * below follows the same form.
         */
        public static final String START_TAG = "RetrieveRoutesRequest";

        static final String CO_DRIVER_LOGIN_LIST = "CoDriverLoginList";
        static final String EQUIPMENT_IDS_TAG = "EquipmentIds";
        static final String CURRENT_POSITION_TAG = "CurrentPosition";
        /**
         * ROUTE_ID_TAG holds ParentRouteId, not the RouteId in LineItemTags.
         */
        static final String ROUTE_ID_TAG = "ParentRouteId";
        static final String USER_ID_TAG = "UserId";
        static final String RETRIEVE_TYPE_TAG = "RetrieveType";
    }

    public static class RetrieveRoutesResponseMessageTags {
        public static final String START_TAG = "RetrieveRoutesResponse";

        static final String ROUTES_TAG = "Routes";
    }

    static class EmployeeTags {
        static final String START_TAG = "Employee";

        static final String ID_TAG = "Id";
        /**
         * FirstName and LastName match the values in LogonResponseMessageTags, and IsDriver
         * matches as well.
         */
        static final String FIST_NAME_TAG = "FirstName";
        static final String LAST_NAME_TAG = "LastName";
        static final String IS_DRIVER_TAG = "IsDriver";
        static final String REGION_TAG = "Region";
    }

    static class RouteSuspendRequestMessageTags {
        static final String START_TAG = "RouteSuspendRequestMessage";
    }

    static class RouteSuspendResponseMessageTags {
        static final String START_TAG = "RouteSuspendResponseMessage";

        /**
         * IsSuspended recurs in StopTags, RouteTags and StopDepartMessageTags.
         */
        static final String IS_SUSPENDED_TAG = "IsSuspended";
    }

    static class ArrayOfStopAlertTriggerProximityTags {
        /**
         * ARRAY_TAG and the item name differ only by the ArrayOf prefix.
         */
        static final String ARRAY_TAG = "ArrayOfStopAlertTriggerProximity";

        static final String STOP_ALERT_TRIGGER_PROXIMITY_TAG = "StopAlertTriggerProximity";
    }

    public static class ConsigneeHistoryTags {
        public static final String START_TAG = "ConsigneeHistory";

        /**
         * Consignees is the plural of the Consignee name used in several stop and order groups.
         */
        public static final String CONSIGNEES_TAG = "Consignees";
    }

    static class StopTags {
        /**
         * StopTags declares no START_TAG, unlike RouteTags or OrderTags.
         */
        static final String TYPE_TAG = "Type";
        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        static final String LOCATION_TAG = "Location";
        static final String INSTRUCTIONS_TAG = "Instructions";
        static final String QUANTITY_TAG = "Quantity";
        /**
         * Window1 and Window2 hold time windows whose child names are TimeWindowTags Open and
         * Close.
         */
        static final String TIME_WINDOW1_TAG = "Window1";
        static final String TIME_WINDOW2_TAG = "Window2";
        static final String SIGNATURE_KEY_TAG = "SignatureKey";
        static final String IS_SUSPENDED_TAG = "IsSuspended";
        static final String PLANNED_SEQUENCE_TAG = "PlannnedSequence";
        static final String ACTUAL_SEQUENCE_TAG = "ActualSequence";
        static final String PLANNED_DISTANCE_TAG = "PlannedDistance";
        static final String WAIT_INTERNAL_STOP_ID_TAG = "WaitInternalStopId";
        /**
         * Arrive and Depart match RouteTags and the route arrive and depart messages. ServiceStart
         * appears only here.
         */
        static final String ARRIVE_TAG = "Arrive";
        static final String DEPART_TAG = "Depart";
        static final String SERVICE_START_TAG = "ServiceStart";
        static final String ARRIVAL_QUALITY_TAG = "ArrivalQuality";
        /**
         * IsCanceled here has one l, while OrderTags and DeliveryDetailItemTags use IsCancelled;
         * exact matching treats these as different names.
         */
        static final String CANCELED_TAG = "IsCanceled";
        static final String CONSIGNEE_TAG = "Consignee";
        static final String HOURS_TAG = "Hours";
        static final String STOP_REASON_CODE = "StopReasonCode";
        static final String CHAINED_INTERNAL_STOP_ID_TAG = "ChainedInternalStopId";
        /**
         * GroupStopKey differs from the GroupStopId used by GroupStopTags and
         * StopDepartMessageTags.
         */
        static final String GROUP_STOP_KEY = "GroupStopKey";
        static final String HIDE_SIGNATURE_TASK_TAG = "HideSignatureTask";
        static final String IS_CONSIGNEE_REQUIRED_TAG = "IsConsigneeRequired";
        static final String IS_SIGNATURE_REQUIRED_TAG = "IsSignatureRequired";
        static final String SERVER_ROUTE_KEY_TAG = "ServerRouteKey";
    }

    static class OrdersWithLineItemsTags {
        /**
         * The item name is OrderWithLineItems. Inside it, OrderWithLineItemsTags.ORDER_TAG equals
         * OrderTags.START_TAG and LINE_ITEMS_TAG holds LineItems.
         */
        static final String ORDER_WITH_LINE_ITEMS_TAG = "OrderWithLineItems";
    }

    static class OrderWithLineItemsTags {
        static final String ORDER_TAG = "Order";
        static final String LINE_ITEMS_TAG = "LineItems";
    }

    public static class OrderTags {
        /**
         * Every field here is public, so outside code can read all order names.
         * OrderTags.QUANTITY_TAG sits beside separate pickup and delivery quantity names.
         */
        public static final String START_TAG = "Order";

        public static final String ORDER_ID_TAG = "OrderId";
        public static final String PICKUP_QUANTITY_TAG = "PickupQuantity";
        public static final String DELIVERY_QUANTITY_TAG = "DeliveryQuantity";
        public static final String QUANTITY_TAG = "Quantity";
        public static final String HAZMAT_TYPE_FLAGS_TAG = "HazmatTypeFlags";
        public static final String USER_DEFINED_FIELDS_TAG = "UserDefinedFields";
        public static final String IS_CANCELLED_TAG = "IsCancelled";
        public static final String CONSIGNEE_TAG = "Consignee";
        public static final String DESCRIPTOR_TAG = "Descriptor";
        public static final String SIGNATURE_KEY_TAG = "SignatureKey";
        public static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        public static final String INSTRUCTIONS_TAG = "Instructions";
        public static final String IS_CONSIGNEE_HELPER_CAPTURED_TAG = "IsConsigneeHelperCaptured";
        public static final String LINE_ITEM_PREFERENCE_TAG = "LineItemPreference";
    }

    public static class QuantityTags {
        /**
         * All fields are public. Planned and Actual match DateTimeSetTags.
         */
        public static final String TYPE_TAG = "Type";
        public static final String PLANNED_QUANTITY_PART_TAG = "Planned";
        public static final String LOADED_QUANTITY_PART_TAG = "Loaded";
        public static final String UNLOADED_FOR_DELIVERY_QUANTITY_PART_TAG = "UnloadedForDelivery";
        public static final String ACTUAL_QUANTITY_PART_TAG = "Actual";
        public static final String OVER_QUANTITY_PART_TAG = "Over";
        public static final String SHORT_QUANTITY_PART_TAG = "Short";
        public static final String DAMAGED_QUANTITY_PART_TAG = "Damaged";
        /**
         * INPUT_TIMESTAMP_TAG and INPUT_QUALITY_TAG here hold ScanTimestamp and ScanQuality.
         * QuantityPartTags has constants with the same names holding InputTimestamp and
         * InputQuality, so the two pairs are not interchangeable.
         */
        public static final String INPUT_TIMESTAMP_TAG = "ScanTimestamp";
        public static final String INPUT_QUALITY_TAG = "ScanQuality";
    }

    static class QuantityPartTags {
        /**
         * Count plus three sizes describe each quantity part. ReasonCode recurs in
         * UpdateRouteTenderRequestMessageTags.
         */
        static final String COUNT_TAG = "Count";
        static final String SIZE1_TAG = "Size1";
        static final String SIZE2_TAG = "Size2";
        static final String SIZE3_TAG = "Size3";
        static final String INPUT_TIMESTAMP_TAG = "InputTimestamp";
        static final String INPUT_QUALITY_TAG = "InputQuality";
        static final String REASON_CODE_TAG = "ReasonCode";
    }

    static class RouteTags {
        static final String START_TAG = "Route";

        static final String ID_TAG = "Id";
        static final String DATE_TAG = "Date";
        static final String DESCRIPTION_TAG = "Description";
        static final String SERVER_ROUTE_KEY_TAG = "ServerRouteKey";
        static final String LAST_STOP_IS_DESTINATION_TAG = "LastStopIsDestination";
        /**
         * Start, Arrive, Complete and Depart equal the time names in the RouteStartMessageTags,
         * RouteArriveMessageTags, RouteCompleteMessageTags and RouteDepartMessageTags groups.
         * Their contents use DateTimeSetTags.
         */
        static final String START_TIME_SET_TAG = "Start";
        static final String ARRIVE_TIME_SET_TAG = "Arrive";
        static final String COMPLETE_TIME_SET_TAG = "Complete";
        static final String DEPART_TIME_SET_TAG = "Depart";
        static final String PLANNED_DISTANCE_TAG = "PlannedDistance";
        static final String DEAD_HEAD_MILES = "DeadHeadMiles";
        static final String IS_LOADED_TAG = "IsLoaded";
        static final String IS_SUSPENDED_TAG = "IsSuspended";
        static final String ORIGIN_LOCATION_TAG = "Origin";
        static final String DESTINATION_LOCATION_TAG = "Destination";
        /**
         * RouteTenders is RouteTenderTags.START_TAG with an s appended.
         */
        static final String ROUTE_TENDERS_TAG = "RouteTenders";
        static final String ASSIGNED_DRIVERS_TAG = "AssignedDrivers";
        static final String LAST_MESSAGE_ID = "LastMessageId";
    }

    static class RouteTenderTags {
        static final String START_TAG = "RouteTender";

        static final String DRIVER_ID_TAG = "DriverId";
        static final String TENDER_STATE_TAG = "TenderState";
    }

    public static class RegionTags {
        /**
         * The class and all its fields are public. Region recurs as a child name in several
         * identity groups.
         */
        public static final String START_TAG = "Region";

        public static final String SERVER_KEY_TAG = "ServerKey";
        public static final String ID_TAG = "Id";
        public static final String DESCRIPTION_TAG = "Description";
    }

    static class DateTimeSetTags {
        /**
         * The three time parts, Planned, Actual and Projected, are shared names; the first two
         * recur in QuantityTags.
         */
        static final String PLANNED_TAG = "Planned";
        static final String ACTUAL_TAG = "Actual";
        static final String PROJECTED_TAG = "Projected";
    }

    public static class LocationTags {
        /**
         * All fields are public. PhoneNumber and AlternatePhoneNumber each presumably carry the
         * three PhoneNumberTags names.
         */
        public static final String START_TAG = "Location";

        public static final String ID_TAG = "Id";
        public static final String NAME_TAG = "Name";
        public static final String CONTACT_NAME_TAG = "ContactName";
        public static final String PHONE_NUMBER_TAG = "PhoneNumber";
        public static final String ALTERNATE_CONTACT_NAME_TAG = "AlternateContactName";
        public static final String ALTERNATE_PHONE_NUMBER_TAG = "AlternatePhoneNumber";
        public static final String URL_TAG = "Url";
        public static final String SERVICE_AREA_TAG = "ServiceArea";
        public static final String ENTRY_POINT_TAG = "EntryPoint";
        public static final String DELIVERY_RADIUS_TAG = "DeliveryRadius";
        public static final String LAST_ORDER_DATE_TAG = "LastOrderDate";
        public static final String TYPE_TAG = "Type";
    }

    public static class AddressTags {
        /**
         * Only START_TAG is public. The seven address part names are package-private.
         */
        public static final String START_TAG = "Address";

        static final String LINE1_TAG = "Line1";
        static final String LINE2_TAG = "Line2";
        static final String POSTAL_CODE_TAG = "PostalCode";
        static final String REGION1_TAG = "Region1";
        static final String REGION2_TAG = "Region2";
        static final String REGION3_TAG = "Region3";
        static final String COUNTRY_TAG = "Country";
    }

    static class TimeWindowTags {
        static final String OPEN_TAG = "Open";
        static final String CLOSE_TAG = "Close";
    }

    static class PhoneNumberTags {
        static final String FOR_CALL_TAG = "ForCall";
        static final String FOR_DISPLAY_TAG = "ForDisplay";
        /**
         * Three forms of a number are named: ForCall, ForDisplay and ForConfigurationRequest.
         */
        static final String FOR_CONFIGURATION_REQUEST_TAG = "ForConfigurationRequest";
    }

    static class RouteStartMessageTags {
        static final String START_TAG = "RouteStartMessage";

        static final String START_TIME_TAG = "Start";
        /**
         * TimeQuality recurs in every route and stop arrive or depart group here, and in
         * EndDayMessageTags.
         */
        static final String TIME_QUALITY_TAG = "TimeQuality";
    }

    static class RouteDepartMessageTags {
        static final String START_TAG = "RouteDepartMessage";

        static final String DEPART_TIME_TAG = "Depart";
        static final String TIME_QUALITY_TAG = "TimeQuality";
    }

    static class RouteArriveMessageTags {
        static final String START_TAG = "RouteArriveMessage";

        static final String ARRIVE_TIME_TAG = "Arrive";
        static final String TIME_QUALITY_TAG = "TimeQuality";
    }

    static class RouteCompleteMessageTags {
        static final String START_TAG = "RouteCompleteMessage";

        static final String COMPLETE_TIME_TAG = "Complete";
        static final String TIME_QUALITY_TAG = "TimeQuality";
        /**
         * DistanceQuality and ActualLegDistance appear together in this group; DistanceQuality
         * recurs in StopDepartMessageTags.
         */
        static final String DISTANCE_QUALITY_TAG = "DistanceQuality";
        static final String ACTUAL_LEG_DISTANCE_TAG = "ActualLegDistance";
    }

    static class StopArriveMessageTags {
        static final String START_TAG = "StopArriveMessage";

        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        /**
         * ActualArrivalTime differs from GroupStopArriveMessageTags ArrivalTime and
         * RouteArriveMessageTags Arrive.
         */
        static final String ARRIVE_TIME_TAG = "ActualArrivalTime";
        static final String TIME_QUALITY_TAG = "TimeQuality";
        static final String IS_WAITING_TAG = "IsWaiting";
        static final String WAIT_INTERNAL_STOP_ID_TAG = "WaitInternalStopId";
        /**
         * IsWaiting, IsWaitPlanned and IsWaitPaid are three separate flags beside
         * WaitInternalStopId.
         */
        static final String IS_WAIT_PLANNED_TAG = "IsWaitPlanned";
        static final String IS_WAIT_PAID_TAG = "IsWaitPaid";
    }

    static class StopDepartMessageTags {
        static final String START_TAG = "StopDepartMessage";

        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        static final String DEPART_TIME_TAG = "ActualDepartTime";
        static final String TIME_QUALITY_TAG = "TimeQuality";
        static final String DISTANCE_TAG = "ActualDistance";
        static final String DISTANCE_QUALITY_TAG = "DistanceQuality";
        static final String IS_SUSPENDED_TAG = "IsSuspended";
        /**
         * Undeliverable, UndeliverableCode and RedeliveryId are distinct names.
         */
        static final String UNDELIVERABLE_TAG = "Undeliverable";
        static final String CONSIGNEE_TAG = "Consignee";
        static final String UNDELIVERABLE_CODE_TAG = "UndeliverableCode";
        static final String REDELIVERY_ID_TAG = "RedeliveryId";
        static final String GROUP_STOP_ID_TAG = "GroupStopId";
    }

    static class GroupStopArriveMessageTags {
        static final String START_TAG = "GroupStopArriveMessage";

        /**
         * DeviceGroupStopId is shared with the group stop depart group but not with GroupStopTags.
         */
        static final String DEVICE_GROUP_STOP_ID_TAG = "DeviceGroupStopId";
        static final String ARRIVE_TIME_TAG = "ArrivalTime";
        static final String TIME_QUALITY_TAG = "TimeQuality";
    }

    static class GroupStopDepartMessageTags {
        static final String START_TAG = "GroupStopDepartMessage";

        static final String DEVICE_GROUP_STOP_ID_TAG = "DeviceGroupStopId";
        static final String DEPART_TIME_TAG = "DepartureTime";
        static final String TIME_QUALITY_TAG = "TimeQuality";
    }

    static class StopGeocodeTags {
        /**
         * START_TAG holds StopGeocodeMessage, although the class name lacks Message.
         */
        static final String START_TAG = "StopGeocodeMessage";

        static final String LOCATION_TYPE_TAG = "LocationType";
        static final String LOCATION_ID_TAG = "LocationId";
        static final String POSITION_TAG = "Position";
        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
    }

    static class PrimaryKeyTags {
        static final String START_TAG = "PrimaryKey";

        /**
         * Value with a capital V matches PlatformIndependentHashTags.VALUE_TAG.
         */
        static final String VALUE_TAG = "Value";
    }

    static class UpdateNonServiceableStopMessageTags {
        static final String START_TAG = "UpdateNonServiceableStopMessage";

        static final String STOP_WITH_DETAILS_TAG = "StopWithDetails";
        /**
         * RelatedStopInternalId and PlacementMethod appear only in this group.
         */
        static final String RELATED_STOP_INTERNAL_ID_TAG = "RelatedStopInternalId";
        static final String PLACEMENT_METHOD_TAG = "PlacementMethod";
    }

    static class StationaryPointTags {
        static final String START_TAG = "StationaryPoint";

        /**
         * Coordinate equals CoordinateTags.START_TAG. StartTime and EndTime match the tracking and
         * break groups.
         */
        static final String COORDINATE_TAG = "Coordinate";
        static final String START_TIME_TAG = "StartTime";
        static final String END_TIME_TAG = "EndTime";
    }

    static class AssociateStationaryPointMessageTags {
        static final String START_TAG = "AssociateStationaryPointMessage";

        /**
         * StopIdentifiers, Geocode and InProgress appear only in this group.
         */
        static final String STOP_IDENTIFIERS_TAG = "StopIdentifiers";
        static final String GEOCODE_TAG = "Geocode";
        static final String IN_PROGRESS_TAG = "InProgress";
        static final String EVENT_COOORDINATE = "EventCoordinate";
        static final String EVENT_START_TIMESTAMP_TAG = "EventStartTimestamp";
        static final String EVENT_END_TIMESTAMP_TAG = "EventEndTimestamp";
    }

    static class EquipmentIdentityTags {
        static final String START_TAG = "EquipmentIdentity";

        static final String SERVER_KEY_TAG = "ServerKey";
        /**
         * EQUIPMENT_ID_TAG holds Id, and EquipmentTypeId sits beside it.
         */
        static final String EQUIPMENT_ID_TAG = "Id";
        static final String EQUIPMENT_TYPE_ID_TAG = "EquipmentTypeId";
    }

    static class ContactlessSignatureUpdateMessageTags {
        static final String START_TAG = "ContactlessSignatureUpdateMessage";

        static final String NOTIFICATION_ID_TAG = "NotificationId";
        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        /**
         * Consignee recurs across the stop, order and shared stop groups.
         */
        static final String CONSIGNEE_TAG = "Consignee";
    }

    static class RouteOptimizationTags {
        static final String SERVER_KEY_TAG = "ServerKey";
        static final String GENERATED_TIME_TAG = "GeneratedTime";
        static final String SEQUENCE_LIST_TAG = "StopSequenceList";
        /**
         * Five previous and new pairs are named: cost, distance, time, missed window count and
         * missed window duration. The distance values carry Miles and the time and duration values
         * carry Milliseconds in their text.
         */
        static final String PREVIOUS_TOTAL_COST_TAG = "PreviousTotalCost";
        static final String NEW_TOTAL_COST_TAG = "NewTotalCost";
        static final String PREVIOUS_TOTAL_DISTANCE_TAG = "PreviousTotalDistanceMiles";
        static final String NEW_TOTAL_DISTANCE_TAG = "NewTotalDistanceMiles";
        static final String PREVIOUS_TOTAL_TIME_TAG = "PreviousTotalTimeMilliseconds";
        static final String NEW_TOTAL_TIME_TAG = "NewTotalTimeMilliseconds";
        static final String PREVIOUS_MISSED_TIME_WINDOW_COUNT_TAG = "PreviousMissedTimeWindowCount";
        static final String NEW_MISSED_TIME_WINDOW_COUNT_TAG = "NewMissedTimeWindowCount";
        static final String PREVIOUS_MISSED_TIME_WINDOW_DURATION_TAG = "PreviousMissedTimeWindowDurationMilliseconds";
        static final String NEW_MISSED_TIME_WINDOW_DURATION_TAG = "NewMissedTimeWindowDurationMilliseconds";
    }

    static class StopRemoveMessageTags {
        static final String START_TAG = "StopRemoveMessage";

        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        /**
         * The singular and plural stop id names match the pair in StopCancelMessageTags.
         */
        static final String INTERNAL_STOP_IDS_TAG = "InternalStopIds";
    }

    static class RouteOptimizationResponseMessageTags {
        static final String START_TAG = "RouteOptimizationResponseMessage";

        static final String SERVER_OPTIMIZATION_KEY_TAG = "ServerOptimizationKey";
        /**
         * ResponseStatus, ResponseTime and RejectionReasonCode sit with ServerOptimizationKey;
         * RejectionReasonCode appears only here.
         */
        static final String RESPONSE_STATUS_TAG = "ResponseStatus";
        static final String RESPONSE_TIME_TAG = "ResponseTime";
        static final String REJECTION_REASON_CODE_TAG = "RejectionReasonCode";
    }

    static class RouteOptimizationSuggestionMessageTags {
        static final String START_TAG = "RouteOptimizationSuggestionMessage";

        static final String NOTIFICATION_ID_TAG = "NotificationId";
        /**
         * Optimization names the member whose contents presumably use RouteOptimizationTags.
         */
        static final String OPTIMIZATION_TAG = "Optimization";
    }

    static class VerificationDetailItemTags {
        static final String START_TAG = "VerificationDetailItem";

        static final String ORDER_ID_TAG = "OrderId";
        static final String LINE_ITEM_ID_TAG = "LineItemId";
        /**
         * Quantity recurs in LineItemTags, DeliveryDetailItemTags, StopTags and OrderTags.
         */
        static final String QUANTITY_TAG = "Quantity";
    }

    static class VerificationDetailMessageTags {
        static final String START_TAG = "VerificationDetailMessage";

        static final String INTERNAL_STOP_ID_TAG = "InternalStopId";
        /**
         * VerificationType and VerificationLocationType are separate names.
         */
        static final String VERIFICATION_TYPE_TAG = "VerificationType";
        static final String VERIFICATION_LOCATION_TYPE_TAG = "VerificationLocationType";
        static final String DETAIL_ITEMS_TAG = "DetailItems";
    }

    static class StopTransferRequestMessageTags {
        static final String START_TAG = "StopTransferRequestMessage";

        static final String REGION_ID_TAG = "RegionId";
        static final String SOURCE_ROUTE_KEY_TAG = "SourceRouteKey";
        static final String DESTINATION_ROUTE_KEY_TAG = "DestinationRouteKey";
        /**
         * The request names its destination route twice, by DestinationRouteKey and by
         * DestinationRouteId. StopIds appears only here.
         */
        static final String DESTINATION_ROUTE_ID_TAG = "DestinationRouteId";
        static final String STOP_IDS_TAG = "StopIds";
    }

    static class StopTransferResponseMessageTags {
        static final String START_TAG = "StopTransferResponseMessage";

        static final String DESTINATION_ROUTE_ID_TAG = "DestinationRouteId";
        /**
         * UntransferredStopInfo appears only in this group. The three route planned time names
         * match UpdateStopMessageTags.
         */
        static final String UNTRANSFERRED_STOP_INFO = "UntransferredStopInfo";
        static final String ROUTE_PLANNED_ARRIVAL_TIME_TAG = "RoutePlannedArrivalTime";
        static final String ROUTE_PLANNED_DEPARTURE_TIME_TAG = "RoutePlannedDepartureTime";
        static final String ROUTE_PLANNED_COMPLETE_TIME_TAG = "RoutePlannedCompleteTime";
    }

    static class WorkerStatusUpdateMessageTags {
        static final String START_TAG = "WorkerStatusUpdateMessage";

        static final String USER_ID_TAG = "UserId";
        /**
         * IsOnDuty appears only here. UserId and Timestamp recur elsewhere.
         */
        static final String IS_ON_DUTY_TAG = "IsOnDuty";
        static final String TIMESTAMP_TAG = "Timestamp";
    }

    static class PolygonTags {
        /**
         * Points is this group's only constant, and no START_TAG is declared.
         */
        static final String POINTS_TAG = "Points";
    }
}
