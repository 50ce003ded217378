/*
 * Lists kinds of screen component and converts each to and from its ordinal, so inserting or
 * reordering constants changes the integer of every later constant.
 */
package com.zenverix.mobile.base.entities;

public enum ScreenComponentType
{
    Unknown,
	Surveys,
	About,
	ShowFormResults,
	UpdateEquipment,
	UndeliverStop,
	SendStopNote,
	ViewLocationHistory,
	ViewLocationComments,
	ViewReceipt,
	UpdateNonServiceableStop,
	Signature,
	VerifyOrders,
	Geocode,
	Survey,
	AddBreak,
	AddDelay,
	AddLayover,
	AddServiceableStop,
	AddUnplannedStop,
	ArriveAndWait,
	TruckInventory,
	AddEditForm,
	RouteSharingServer,
	RedeliverCurrentStop,
	TransferStops,
    CreateGroupStop,
    EditGroupStop, 
    TrailerDropHook,
    PreDeliveryScan,
    AcceptDeclineRoutes,
    ScanOn,
    ScanOff,
    ScanOnMidRouteDepots;

    /**
     * Indexes values() directly: 0 gives Unknown, 1 gives Surveys, and a negative or too-large x
     * throws ArrayIndexOutOfBoundsException.
     */
    public static ScreenComponentType fromInteger(int x) {
        return values()[x];
    }

    public int toInteger() {
        return ordinal();
    }
}
