CREATE TABLE IF NOT EXISTS ApplicationState (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Name TEXT,
    Value TEXT
);

CREATE TABLE IF NOT EXISTS Alert (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    InternalStopId INTEGER,
    Text TEXT,
    TriggerProximity INTEGER,
    IsAcknowledged INTEGER
);

CREATE TABLE IF NOT EXISTS BreakReasonCode (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    RegionId TEXT,
    Code TEXT,
    Description TEXT
);

CREATE TABLE IF NOT EXISTS DelayReasonCode (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    RegionId TEXT,
    Code TEXT,
    Description TEXT
);

CREATE TABLE IF NOT EXISTS OrderCancelReasonCode (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    RegionId TEXT,
    Code TEXT,
    Description TEXT
);

CREATE TABLE IF NOT EXISTS RouteOptimizationRejectionReasonCode (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    RegionId TEXT,
    Code TEXT,
    Description TEXT
);

CREATE TABLE IF NOT EXISTS RouteTenderReasonCode (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    RegionId TEXT,
    Code TEXT,
    Description TEXT
);

CREATE TABLE IF NOT EXISTS StopCancelCode (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    RegionId TEXT,
    Code TEXT,
    Description TEXT
);

CREATE TABLE IF NOT EXISTS UndeliverableStopCode (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    RegionId TEXT,
    Code TEXT,
    Description TEXT
);

CREATE TABLE IF NOT EXISTS CannedTextMessage (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Id INTEGER,
    RegionId TEXT,
    Text TEXT
);

CREATE TABLE IF NOT EXISTS ConsigneeHistory (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    LocationRegionId TEXT,
    LocationType TEXT,
    LocationId TEXT,
    Consignee TEXT
);

CREATE TABLE IF NOT EXISTS Correspondence (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerKey INTEGER,
    Guid TEXT,
    SenderName TEXT,
    Text TEXT,
    Timestamp INTEGER,
    Priority TEXT,
    Read INTEGER
);

CREATE TABLE IF NOT EXISTS FileAttachment (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    FilePath TEXT,
    FileName TEXT,
    ServerKey INTEGER,
    ImageThumbnail BLOB,
    CorrespondenceGuid TEXT
);

CREATE TABLE IF NOT EXISTS DrivingDirection (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    OriginLatitude INTEGER,
    OriginLongitude INTEGER,
    DestinationLatitude INTEGER,
    DestinationLongitude INTEGER,
    DataPath TEXT
);

CREATE TABLE IF NOT EXISTS Employee (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    EmployeeId TEXT,
    WorkerId TEXT,
    IsDriver INTEGER,
    FirstName TEXT,
    LastName TEXT,
    RegionId TEXT,
    Password TEXT,
    EmployeeStatus TEXT,
    DutyStatus INTEGER,
    DutyStatusChangeTime INTEGER,
    IsPrimary INTEGER
);

CREATE TABLE IF NOT EXISTS EntityLock (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    SignatureId INTEGER,
    InternalStopId INTEGER,
    SurveyAssignmentId INTEGER,
    OrderId TEXT,
    LineItemId TEXT
);

CREATE TABLE IF NOT EXISTS Equipment (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    EquipmentId TEXT,
    EquipmentTypeId TEXT,
    IsAssigned INTEGER,
    ServerKey INTEGER
);

CREATE TABLE IF NOT EXISTS EquipmentType (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    EquipmentTypeId TEXT,
    Description TEXT,
    Weight REAL,
    Width REAL,
    Length REAL,
    Height REAL,
    HasCommercialRestrictions INTEGER,
    IsPowerUnit INTEGER,
    ServerKey INTEGER
);

CREATE TABLE IF NOT EXISTS GroupStop (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    ActualArrive INTEGER,
    ArrivalQuality INTEGER,
    ActualDepart INTEGER,
    DepartureQuality INTEGER,
    GroupStopId INTEGER
);

CREATE TABLE IF NOT EXISTS LineItem (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    InternalRouteId INTEGER,
    InternalStopId INTEGER,
    OrderId TEXT,
    LineItemId TEXT,
    Descriptor TEXT,
    PackageTypeId TEXT,
    SkuId TEXT,
    SkuDescription TEXT,
    IsModified INTEGER,
    Source INTEGER,
    HazmatTypes INTEGER,
    UserField1 TEXT,
    UserField2 TEXT,
    UserField3 TEXT,
    UserField4 TEXT,
    UserField5 TEXT,
    UserField6 TEXT,
    QuantityType INTEGER,
    PlannedSize1 REAL,
    PlannedSize2 REAL,
    PlannedSize3 REAL,
    PlannedCount REAL,
    ActualSize1 REAL,
    ActualSize2 REAL,
    ActualSize3 REAL,
    ActualCount REAL,
    ActualCode TEXT,
    ActualReasonCodeDescription TEXT,
    ActualReasonCodeIsFreeform INTEGER,
    ActualQuantityInputQuality INTEGER,
    ActualQuantityInputTimestamp INTEGER,
    UnloadedForDeliverySize1 REAL,
    UnloadedForDeliverySize2 REAL,
    UnloadedForDeliverySize3 REAL,
    UnloadedForDeliveryCount REAL,
    UnloadedForDeliveryCode TEXT,
    UnloadedForDeliveryReasonCodeDescription TEXT,
    UnloadedForDeliveryReasonCodeIsFreeform INTEGER,
    UnloadedForDeliveryQuantityInputQuality INTEGER,
    UnloadedForDeliveryQuantityInputTimestamp INTEGER,
    OverSize1 REAL,
    OverSize2 REAL,
    OverSize3 REAL,
    OverCount REAL,
    OverCode TEXT,
    OverReasonCodeDescription TEXT,
    OverReasonCodeIsFreeform INTEGER,
    ShortSize1 REAL,
    ShortSize2 REAL,
    ShortSize3 REAL,
    ShortCount REAL,
    ShortCode TEXT,
    ShortReasonCodeDescription TEXT,
    ShortReasonCodeIsFreeform INTEGER,
    DamagedSize1 REAL,
    DamagedSize2 REAL,
    DamagedSize3 REAL,
    DamagedCount REAL,
    DamagedCode TEXT,
    DamagedReasonCodeDescription TEXT,
    DamagedReasonCodeIsFreeform INTEGER,
    LoadedSize1 REAL,
    LoadedSize2 REAL,
    LoadedSize3 REAL,
    LoadedCount REAL,
    LoadedCode TEXT,
    LoadedReasonCodeDescription TEXT,
    LoadedReasonCodeIsFreeform INTEGER,
    LoadedQuantityInputQuality INTEGER,
    LoadedQuantityInputTimestamp INTEGER,
    UnloadedSize1 REAL,
    UnloadedSize2 REAL,
    UnloadedSize3 REAL,
    UnloadedCount REAL,
    UnloadedCode TEXT,
    UnloadedReasonCodeDescription TEXT,
    UnloadedReasonCodeIsFreeform INTEGER,
    UnloadedQuantityInputQuality INTEGER,
    UnloadedQuantityInputTimestamp INTEGER
);

CREATE TABLE IF NOT EXISTS LocationComment (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerKey INTEGER,
    CommentHash INTEGER,
    LocationRegionId TEXT,
    LocationId TEXT,
    LocationType TEXT,
    Content TEXT,
    SenderName TEXT,
    Timestamp INTEGER,
    Deleted INTEGER
);

CREATE TABLE IF NOT EXISTS Message (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Type INTEGER,
    MessageBytes BLOB
);

CREATE TABLE IF NOT EXISTS Notification (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Text TEXT,
    IsAcknowledged INTEGER,
    IsRouteless INTEGER,
    Sender TEXT,
    Timestamp INTEGER,
    Direction INTEGER,
    InternalStopId INTEGER,
    OrderNumber TEXT,
    LineItemId TEXT,
    AttachmentPath TEXT,
    ServerKey INTEGER,
    Type INTEGER,
    ExternalId TEXT
);

CREATE TABLE IF NOT EXISTS PrintTemplate (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerKey INTEGER,
    Name TEXT,
    Hash TEXT
);

CREATE TABLE IF NOT EXISTS ProductOrder (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    OrderId TEXT,
    InternalStopId INTEGER,
    Descriptor TEXT,
    Instructions TEXT,
    Consignee TEXT,
    SignatureId INTEGER,
    IsConsigneeHelperCaptured INTEGER,
    LineItemPreference INTEGER,
    IsModified INTEGER,
    Source INTEGER,
    HazmatTypes INTEGER,
    IsCanceled INTEGER,
    CancelCode TEXT,
    CancelDescription TEXT,
    UserField1 TEXT,
    UserField2 TEXT,
    UserField3 TEXT,
    UserField4 TEXT,
    UserField5 TEXT,
    UserField6 TEXT,
    QuantityType INTEGER,
    PlannedSize1 REAL,
    PlannedSize2 REAL,
    PlannedSize3 REAL,
    PlannedCount REAL,
    ActualSize1 REAL,
    ActualSize2 REAL,
    ActualSize3 REAL,
    ActualCount REAL,
    ActualCode TEXT,
    ActualReasonCodeDescription TEXT,
    ActualReasonCodeIsFreeform INTEGER,
    ActualQuantityInputQuality INTEGER,
    ActualQuantityInputTimestamp INTEGER,
    UnloadedForDeliverySize1 REAL,
    UnloadedForDeliverySize2 REAL,
    UnloadedForDeliverySize3 REAL,
    UnloadedForDeliveryCount REAL,
    UnloadedForDeliveryCode TEXT,
    UnloadedForDeliveryReasonCodeDescription TEXT,
    UnloadedForDeliveryReasonCodeIsFreeform INTEGER,
    UnloadedForDeliveryQuantityInputQuality INTEGER,
    UnloadedForDeliveryQuantityInputTimestamp INTEGER,
    OverSize1 REAL,
    OverSize2 REAL,
    OverSize3 REAL,
    OverCount REAL,
    OverCode TEXT,
    OverReasonCodeDescription TEXT,
    OverReasonCodeIsFreeform INTEGER,
    ShortSize1 REAL,
    ShortSize2 REAL,
    ShortSize3 REAL,
    ShortCount REAL,
    ShortCode TEXT,
    ShortReasonCodeDescription TEXT,
    ShortReasonCodeIsFreeform INTEGER,
    DamagedSize1 REAL,
    DamagedSize2 REAL,
    DamagedSize3 REAL,
    DamagedCount REAL,
    DamagedCode TEXT,
    DamagedReasonCodeDescription TEXT,
    DamagedReasonCodeIsFreeform INTEGER,
    LoadedSize1 REAL,
    LoadedSize2 REAL,
    LoadedSize3 REAL,
    LoadedCount REAL,
    LoadedCode TEXT,
    LoadedReasonCodeDescription TEXT,
    LoadedReasonCodeIsFreeform INTEGER,
    LoadedQuantityInputQuality INTEGER,
    LoadedQuantityInputTimestamp INTEGER,
    UnloadedSize1 REAL,
    UnloadedSize2 REAL,
    UnloadedSize3 REAL,
    UnloadedCount REAL,
    UnloadedCode TEXT,
    UnloadedReasonCodeDescription TEXT,
    UnloadedReasonCodeIsFreeform INTEGER,
    UnloadedQuantityInputQuality INTEGER,
    UnloadedQuantityInputTimestamp INTEGER
);

CREATE TABLE IF NOT EXISTS QuantityReasonCode (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Region TEXT,
    Code TEXT,
    Description TEXT,
    Type TEXT
);

CREATE TABLE IF NOT EXISTS Region (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Identifier TEXT,
    Description TEXT,
    ServerKey INTEGER
);

CREATE TABLE IF NOT EXISTS Route (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    RegionId TEXT,
    RouteId TEXT,
    RouteDate INTEGER,
    InternalRouteId INTEGER,
    Description TEXT,
    OriginLocationId TEXT,
    OriginDescription TEXT,
    OriginLocationType TEXT,
    OriginAddressLine1 TEXT,
    OriginAddressLine2 TEXT,
    OriginRegion1 TEXT,
    OriginRegion2 TEXT,
    OriginRegion3 TEXT,
    OriginPostalCode TEXT,
    OriginCountry TEXT,
    OriginLatitude INTEGER,
    OriginLongitude INTEGER,
    OriginDeliveryRadius REAL,
    OriginServiceArea TEXT,
    OriginPhoneNumber TEXT,
    OriginLastOrderDate INTEGER,
    OriginUrl TEXT,
    OriginUserField1 TEXT,
    OriginUserField2 TEXT,
    OriginUserField3 TEXT,
    OriginUserField4 TEXT,
    OriginUserField5 TEXT,
    OriginUserField6 TEXT,
    DestinationLocationId TEXT,
    DestinationDescription TEXT,
    DestinationLocationType TEXT,
    DestinationAddressLine1 TEXT,
    DestinationAddressLine2 TEXT,
    DestinationRegion1 TEXT,
    DestinationRegion2 TEXT,
    DestinationRegion3 TEXT,
    DestinationPostalCode TEXT,
    DestinationCountry TEXT,
    DestinationLatitude INTEGER,
    DestinationLongitude INTEGER,
    DestinationDeliveryRadius REAL,
    DestinationServiceArea TEXT,
    DestinationPhoneNumber TEXT,
    DestinationLastOrderDate INTEGER,
    DestinationUrl TEXT,
    DestinationUserField1 TEXT,
    DestinationUserField2 TEXT,
    DestinationUserField3 TEXT,
    DestinationUserField4 TEXT,
    DestinationUserField5 TEXT,
    DestinationUserField6 TEXT,
    PlannedStart INTEGER,
    ActualStart INTEGER,
    StartQuality INTEGER,
    PlannedDepart INTEGER,
    ActualDepart INTEGER,
    DepartureQuality INTEGER,
    PlannedArrive INTEGER,
    ProjectedArrive INTEGER,
    ActualArrive INTEGER,
    ArrivalQuality INTEGER,
    PlannedComplete INTEGER,
    ProjectedComplete INTEGER,
    ActualComplete INTEGER,
    CompletionQuality INTEGER,
    UserField1 TEXT,
    UserField2 TEXT,
    UserField3 TEXT,
    UserField4 TEXT,
    UserField5 TEXT,
    UserField6 TEXT,
    IsLoaded INTEGER,
    IsUnloaded INTEGER,
    Type TEXT,
    HasCoDriver INTEGER,
    DeadHeadMiles REAL,
    IsActive INTEGER,
    NextInternalStopId INTEGER,
    DeviceLoadTime INTEGER,
    PlannedDistance REAL,
    LastStopIsDestination INTEGER,
    RouteTender1_DriverId TEXT,
    RouteTender1_TenderState TEXT,
    RouteTender2_DriverId TEXT,
    RouteTender2_TenderState TEXT
);

CREATE TABLE IF NOT EXISTS RouteOptimization (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerKey INTEGER,
    GeneratedTime INTEGER,
    StopSequenceList TEXT,
    PreviousTotalTime INTEGER,
    NewTotalTime INTEGER,
    PreviousTotalDistance REAL,
    NewTotalDistance REAL,
    PreviousMissedTimeWindowCount INTEGER,
    NewMissedTimeWindowCount INTEGER,
    PreviousMissedTimeWindowDuration INTEGER,
    NewMissedTimeWindowDuration INTEGER,
    PreviousTotalCost REAL,
    NewTotalCost REAL
);

CREATE TABLE IF NOT EXISTS ScreenComponent (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Priority INTEGER,
    Display TEXT,
    Alias TEXT,
    Type TEXT,
    ConfigurationType TEXT,
    RelatedServerEntityKey INTEGER
);

CREATE TABLE IF NOT EXISTS ServiceHistory (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    RegionId TEXT,
    RouteId TEXT,
    RouteDate INTEGER,
    InternalStopId INTEGER,
    LocationRegionId TEXT,
    LocationType TEXT,
    LocationId TEXT,
    ActualArrive INTEGER,
    IsDeliveryRoute INTEGER
);

CREATE TABLE IF NOT EXISTS ServiceLocation (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    ServerKey INTEGER,
    RegionId TEXT,
    LocationType TEXT,
    LocationId TEXT,
    Description TEXT,
    AddressLine1 TEXT,
    AddressLine2 TEXT,
    Region1 TEXT,
    Region2 TEXT,
    Region3 TEXT,
    PostalCode TEXT,
    Country TEXT,
    Latitude INTEGER,
    Longitude INTEGER,
    LatitudeRadians REAL,
    LongitudeRadians REAL,
    CosHalfLatitude REAL,
    SinHalfLatitude REAL,
    PhoneNumber TEXT,
    AlternatePhoneNumber TEXT,
    DeliveryRadius REAL,
    Url TEXT,
    UserField1 TEXT,
    UserField2 TEXT,
    UserField3 TEXT,
    UserField4 TEXT,
    UserField5 TEXT,
    UserField6 TEXT,
    LastOrderDate INTEGER,
    ServiceArea TEXT
);

CREATE TABLE IF NOT EXISTS Signature (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    SkipSignature INTEGER,
    HasSignature INTEGER,
    HelperCaptured INTEGER,
    DeliveryImagePath TEXT,
    DeliveryDescription TEXT
);

CREATE TABLE IF NOT EXISTS Sku (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    SkuId TEXT,
    Description TEXT,
    PackageTypeId TEXT,
    PackageTypeDescription TEXT,
    ServerKey INTEGER
);

CREATE TABLE IF NOT EXISTS StationaryPoint (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Latitude INTEGER,
    Longitude INTEGER,
    Description TEXT,
    StartTime INTEGER,
    EndTime INTEGER,
    Ignored INTEGER,
    UnknownStopKey INTEGER
);

CREATE TABLE IF NOT EXISTS StationaryPointStopAssociation (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    StationaryPoint INTEGER,
    InternalStopId INTEGER
);

CREATE TABLE IF NOT EXISTS Stop (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    InternalRouteId INTEGER,
    InternalStopId INTEGER,
    WaitInternalStopId INTEGER,
    ChainedInternalStopId INTEGER,
    Type INTEGER,
    PlannedSequence INTEGER,
    ActualSequence INTEGER,
    Instructions TEXT,
    Consignee TEXT,
    IsConsigneeHelperCaptured INTEGER,
    IsSignatureRequired INTEGER,
    IsConsigneeRequired INTEGER,
    SignatureId INTEGER,
    PlannedDistance REAL,
    ActualDistance REAL,
    ServerStopHash INTEGER,
    ServerDetailsHash INTEGER,
    Source INTEGER,
    IsMidStopBreak INTEGER,
    HasContactlessSignature INTEGER,
    PlannedArrive INTEGER,
    ProjectedArrive INTEGER,
    ActualArrive INTEGER,
    ArrivalQuality INTEGER,
    PlannedServiceStart INTEGER,
    ActualServiceStart INTEGER,
    ServiceStartQuality INTEGER,
    PlannedDepart INTEGER,
    ActualDepart INTEGER,
    DepartureQuality INTEGER,
    PlannedServiceEnd INTEGER,
    ActualServiceEnd INTEGER,
    ServiceEndQuality INTEGER,
    TimeWindow1OpenTime INTEGER,
    TimeWindow1CloseTime INTEGER,
    TimeWindow2OpenTime INTEGER,
    TimeWindow2CloseTime INTEGER,
    OpenTime INTEGER,
    CloseTime INTEGER,
    IsCanceled INTEGER,
    CancelCode TEXT,
    CancelTime INTEGER,
    IsGeocoded INTEGER,
    IsUndeliverable INTEGER,
    UndeliverableCode TEXT,
    StopReasonCode TEXT,
    IsRedelivered INTEGER,
    OriginalInternalStopId INTEGER,
    IsUnplanned INTEGER,
    GroupStopKey INTEGER,
    AddedByDriver INTEGER,
    IsSuspended INTEGER,
    HideSignatureTask INTEGER,
    UserField1 TEXT,
    UserField2 TEXT,
    UserField3 TEXT,
    UserField4 TEXT,
    UserField5 TEXT,
    UserField6 TEXT,
    LocationRegionId TEXT,
    LocationId TEXT,
    LocationType TEXT,
    Description TEXT,
    AddressLine1 TEXT,
    AddressLine2 TEXT,
    Region1 TEXT,
    Region2 TEXT,
    Region3 TEXT,
    PostalCode TEXT,
    Country TEXT,
    Latitude INTEGER,
    Longitude INTEGER,
    EntryLatitude INTEGER,
    EntryLongitude INTEGER,
    PhoneNumber TEXT,
    AlternatePhoneNumber TEXT,
    ContactName TEXT,
    AlternateContactName TEXT,
    LocationUrl TEXT,
    DeliveryRadius REAL,
    ServiceArea TEXT,
    LastOrderDate INTEGER,
    LocationUserField1 TEXT,
    LocationUserField2 TEXT,
    LocationUserField3 TEXT,
    LocationUserField4 TEXT,
    LocationUserField5 TEXT,
    LocationUserField6 TEXT,
    QuantityType INTEGER,
    PlannedSize1 REAL,
    PlannedSize2 REAL,
    PlannedSize3 REAL,
    PlannedCount REAL,
    ActualSize1 REAL,
    ActualSize2 REAL,
    ActualSize3 REAL,
    ActualCount REAL,
    ActualCode TEXT,
    ActualReasonCodeDescription TEXT,
    ActualReasonCodeIsFreeform INTEGER,
    ActualQuantityInputQuality INTEGER,
    ActualQuantityInputTimestamp INTEGER,
    UnloadedForDeliverySize1 REAL,
    UnloadedForDeliverySize2 REAL,
    UnloadedForDeliverySize3 REAL,
    UnloadedForDeliveryCount REAL,
    UnloadedForDeliveryCode TEXT,
    UnloadedForDeliveryReasonCodeDescription TEXT,
    UnloadedForDeliveryReasonCodeIsFreeform INTEGER,
    UnloadedForDeliveryQuantityInputQuality INTEGER,
    UnloadedForDeliveryQuantityInputTimestamp INTEGER,
    OverSize1 REAL,
    OverSize2 REAL,
    OverSize3 REAL,
    OverCount REAL,
    OverCode TEXT,
    OverReasonCodeDescription TEXT,
    OverReasonCodeIsFreeform INTEGER,
    ShortSize1 REAL,
    ShortSize2 REAL,
    ShortSize3 REAL,
    ShortCount REAL,
    ShortCode TEXT,
    ShortReasonCodeDescription TEXT,
    ShortReasonCodeIsFreeform INTEGER,
    DamagedSize1 REAL,
    DamagedSize2 REAL,
    DamagedSize3 REAL,
    DamagedCount REAL,
    DamagedCode TEXT,
    DamagedReasonCodeDescription TEXT,
    DamagedReasonCodeIsFreeform INTEGER,
    LoadedSize1 REAL,
    LoadedSize2 REAL,
    LoadedSize3 REAL,
    LoadedCount REAL,
    LoadedCode TEXT,
    LoadedReasonCodeDescription TEXT,
    LoadedReasonCodeIsFreeform INTEGER,
    LoadedQuantityInputQuality INTEGER,
    LoadedQuantityInputTimestamp INTEGER,
    UnloadedSize1 REAL,
    UnloadedSize2 REAL,
    UnloadedSize3 REAL,
    UnloadedCount REAL,
    UnloadedCode TEXT,
    UnloadedReasonCodeDescription TEXT,
    UnloadedReasonCodeIsFreeform INTEGER,
    UnloadedQuantityInputQuality INTEGER,
    UnloadedQuantityInputTimestamp INTEGER
);

CREATE TABLE IF NOT EXISTS Survey (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Code TEXT,
    Description TEXT,
    DefaultFor INTEGER,
    IsRequired INTEGER,
    SurveyKey INTEGER
);

CREATE TABLE IF NOT EXISTS SurveyAssignment (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    SurveyKey INTEGER,
    PerformedAt INTEGER,
    ResultsSent INTEGER,
    InternalStopId INTEGER,
    GroupStopKey INTEGER,
    OrderId TEXT,
    LineItemId TEXT,
    EquipmentKey INTEGER,
    GeneratedDynamically INTEGER,
    StartedDuringRoute INTEGER
);

CREATE TABLE IF NOT EXISTS SurveyAssignmentRule (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    PerformedAt INTEGER,
    SurveyKey INTEGER,
    AssignmentQuery TEXT
);

CREATE TABLE IF NOT EXISTS SurveyQuestion (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    SurveyCode TEXT,
    Descriptor TEXT,
    Sequence INTEGER,
    ParentSequence TEXT,
    Condition TEXT,
    Type INTEGER,
    Text TEXT,
    ResponseType INTEGER,
    ValidResponses TEXT,
    ResponseRequired INTEGER,
    AttachmentRequired INTEGER,
    SourceEntity INTEGER,
    PropertyIndex INTEGER,
    MinValue TEXT,
    MaxValue TEXT,
    ValidationRegularExpression TEXT
);

CREATE TABLE IF NOT EXISTS SurveyQuestionResponse (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    QuestionKey INTEGER,
    SurveyAssignmentKey INTEGER,
    RepetitionNumber INTEGER,
    Value TEXT,
    AnsweredTime INTEGER,
    IsPositive INTEGER,
    AttachmentPath TEXT,
    ExtraData TEXT
);

CREATE TABLE IF NOT EXISTS Task (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    PerformedAt INTEGER,
    Type INTEGER,
    IsComplete INTEGER,
    IsRequired INTEGER,
    SurveyAssignmentKey INTEGER,
    InternalStopId INTEGER,
    OrderId TEXT
);

CREATE TABLE IF NOT EXISTS TextAlias (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    AliasKey TEXT,
    AliasValue TEXT
);

CREATE TABLE IF NOT EXISTS UserDefinedFieldMetadata (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Field TEXT,
    Alias TEXT,
    Length INTEGER,
    RegularExpression TEXT,
    MinValue TEXT,
    MaxValue TEXT,
    Datatype TEXT
);

CREATE VIEW IF NOT EXISTS SurveyAssignmentView AS
SELECT a.*, e.EquipmentId AS EquipmentId, e.EquipmentTypeId AS EquipmentTypeId,
    (SELECT MAX(r.AnsweredTime) FROM SurveyQuestionResponse r WHERE r.SurveyAssignmentKey = a._id) AS TimeUpdated
FROM SurveyAssignment a
LEFT JOIN Equipment e ON e._id = a.EquipmentKey;

CREATE VIEW IF NOT EXISTS SurveyView AS
SELECT DISTINCT s.*, a.PerformedAt AS PerformedAt, a.InternalStopId AS InternalStopId
FROM Survey s
INNER JOIN SurveyAssignment a ON a.SurveyKey = s.SurveyKey;

CREATE VIEW IF NOT EXISTS SurveyQuestionResponseView AS
SELECT r._id AS _id, r.QuestionKey AS QuestionKey, r.SurveyAssignmentKey AS SurveyAssignmentKey,
    r.RepetitionNumber AS RepetitionNumber, r.Value AS Value, r.AnsweredTime AS AnsweredTime,
    r.IsPositive AS IsPositive, r.AttachmentPath AS AttachmentPath, r.ExtraData AS ExtraData,
    a.SurveyKey AS SurveyKey, a.PerformedAt AS PerformedAt, a.InternalStopId AS InternalStopId,
    a.EquipmentKey AS EquipmentKey, a.OrderId AS OrderId, a.LineItemId AS LineItemId,
    q.SurveyCode AS SurveyCode, q.Descriptor AS Descriptor, q.Sequence AS Sequence,
    q.ParentSequence AS ParentSequence, q.Condition AS Condition, q.Type AS Type, q.Text AS Text,
    q.ResponseType AS ResponseType, q.ValidResponses AS ValidResponses,
    q.ResponseRequired AS ResponseRequired, q.AttachmentRequired AS AttachmentRequired,
    q.SourceEntity AS SourceEntity, q.PropertyIndex AS PropertyIndex, q.MinValue AS MinValue,
    q.MaxValue AS MaxValue, q.ValidationRegularExpression AS ValidationRegularExpression
FROM SurveyQuestionResponse r
INNER JOIN SurveyAssignment a ON a._id = r.SurveyAssignmentKey
INNER JOIN SurveyQuestion q ON q._id = r.QuestionKey;

CREATE VIEW IF NOT EXISTS UnpairedOrders AS
SELECT o.* FROM ProductOrder o
WHERE NOT EXISTS (SELECT 1 FROM ProductOrder p WHERE p.OrderId = o.OrderId AND p.InternalStopId <> o.InternalStopId);

CREATE VIRTUAL TABLE IF NOT EXISTS ServiceLocationSearch USING fts3(Description, LocationId, AddressLine1, AddressLine2, Region1, PostalCode);
