/*
 * Holds fixed demo content (store names, addresses, contacts, codes, messages, custom-field labels
 * and values) in static fields and hands it out through static getters. Entries that have an
 * Android string resource are resolved through getStringResource, which returns the built-in
 * English text when no application instance exists yet. Every getter returns the field itself, not
 * a copy, so all callers share one set of arrays and lists. DemoRegionOptionBuilder reads the
 * custom-field alias arrays by index when it fills region option settings.
 */
package com.zenverix.mobile.amx.data.demo;

import android.content.Context;

import com.zenverix.mobile.base.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.spatial.Coordinate;

import java.util.Arrays;
import java.util.List;

/**
 * Every field is static and initialized once, in declaration order, the first time the class is
 * used. Localized strings are therefore fixed at that moment and are not re-resolved if the locale
 * changes later.
 */
public class DemoValueBuilder
{
	private static final double deadHeadMiles = 74.3;
	private static String firstName = "Phil";
	private static String lastName = "Fry";
	/**
	 * store, coordinate, storeLine1, storeRegion1, storePostalCode and contacts each hold 16
	 * entries, so an index that is in range for one is in range for all of them. Adding or
	 * removing an entry in only one of them breaks that.
	 */
	private static String[] store = { "Acme Logistics",
			"Simons Bakery",
			"Le Saut",
			"Karl's",
			"Payne's Tavern",
			"Green Door",
			"Young's",
			"Modern Art",
			"Stormy Seas",
			"Sierra's",
			"Jerry's",
			"No Horse Saloon",
			"Claws",
			"Batman's",
			"Casus Belli",
			"Dave's Oyster"};
	/**
	 * Built from integer pairs passed straight to the Coordinate constructor, with the same count
	 * as store.
	 */
	private static Coordinate[] coordinate = { new Coordinate(39405610, -76598792),
			new Coordinate(39405385, -76602171),
			new Coordinate(39401944, -76600615),
			new Coordinate(38653080, -75927000),
			new Coordinate(39592560, -79397690),
			new Coordinate(39692050, -79430240),
			new Coordinate(39314720, -77330530),
			new Coordinate(39395740, -76038020),
			new Coordinate(38323660, -75477410),
			new Coordinate(39663970, -76505430),
			new Coordinate(38435300, -75493180),
			new Coordinate(38354129, -75800001),
			new Coordinate(39623140, -77609600),
			new Coordinate(39510990, -78938220),
			new Coordinate(38764340, -76324200),
			new Coordinate(39632560, -76930270) };
	/**
	 * The five values differ only in their leading digit (0 to 4), so each barcode is distinct.
	 */
	private static String[] barcodes = { "0BB20B45FD4D95138",
			"1BB20B45FD4D95138",
			"2BB20B45FD4D95138",
			"3BB20B45FD4D95138",
			"4BB20B45FD4D95138" };
	private static String[] storeLine1 = { "100 Sample Ave",
			"101 Example Rd",
			"102 Sample Rd",
			"103 Example Ave",
			"104 Sample Ln",
			"105 Example Ln",
			"106 Sample Way",
			"107 Example Way",
			"108 Sample Blvd",
			"109 Example Blvd",
			"110 Sample Ct",
			"111 Example Ct",
			"112 Sample Dr",
			"113 Example Dr",
			"114 Sample St",
			"115 Example St"};
	private static String[] storeRegion1 = { "Towson",
			"Annapolis",
			"Sparrows Point",
			"Hurlock",
			"Friendsville",
			"Friendsville",
			"Ijamsville",
			"Earleville",
			"Salisbury",
			"White Hall",
			"Delmar",
			"Quantico",
			"Smithsburg",
			"Rawlings",
			"Sherwood",
			"Westminster" };
	private static String[] storePostalCode = { "21286",
			"21403",
			"21219",
			"21643",
			"21531",
			"21531",
			"21754",
			"21919",
			"21804",
			"21161",
			"21875",
			"21856",
			"21783",
			"21557",
			"21665",
			"21157" };
	/**
	 * Each name is written surname first, followed by a comma and a space. Some surnames contain a
	 * space, so splitting on whitespace gives the wrong parts for those entries; splitting on ", "
	 * gives the right two parts.
	 */
	private static String[] contacts = { "Rodríguez, Bender",
			"Farnsworth, Hubert",
			"Brannigan, Zapp",
			"Kroker, Kif",
			"Zoidberg, John",
			"Leela, Turanga",
			"Wong, Amy",
			"Conrad, Hermes",
			"McKenzie, Slurms",
			"Clampazzo, Francis",
			"Calculon, Antonio",
			"Farnsworth, Cubert",
			"McDoogal, Hattie",
			"Barbados, Slim",
			"Van Schoonhoven, Linda",
			"Fry, Yancy" };
	/**
	 * This is the first initializer that calls getStringResource. If the application instance is
	 * null when the class loads, this field and every later localized field keep their English
	 * default for the life of the process.
	 */
	private static String orderInstructions = getStringResource(R.string.demo_instruction_fragile, "Fragile. Handle with care.");
	private static String[] textMessages = { getStringResource(R.string.demo_text_message_flat_tire, "Flat Tire"),
			getStringResource(R.string.demo_text_message_running_late, "Running Late"),
			getStringResource(R.string.demo_text_message_dog_on_premises, "Dog On Premises"),
			getStringResource(R.string.demo_text_message_yes, "Yes"),
			getStringResource(R.string.demo_text_message_no, "No"),
			getStringResource(R.string.demo_text_message_siesta_time, "Siesta Time"),
			getStringResource(R.string.demo_text_message_traffic_jam, "Traffic Jam"),
			getStringResource(R.string.demo_text_message_gone_surfing, "Gone Surfing"),
			getStringResource(R.string.demo_text_message_cathing_zs, "Catching Some Zs") };
	private static String[] cancelCodes = { getStringResource(R.string.demo_cancel_code_behind_schedule, "Behind schedule"),
			getStringResource(R.string.demo_cancel_code_owner_cancelled_order, "Owner canceled order") };
	/**
	 * Arrays.asList returns a fixed-size list backed by an array. Replacing an element with set
	 * works, but add or remove throws UnsupportedOperationException.
	 */
	private static List<String> allAlerts = Arrays.asList(getStringResource(R.string.demo_alert_beware_dog, "Beware of dog."),
			getStringResource(R.string.demo_alert_trip_alarm, "Don't trip the alarm."),
			getStringResource(R.string.demo_alert_side_entrance, "Use side entrance."),
			getStringResource(R.string.demo_alert_cash_on_delivery, "Cash on delivery."),
			getStringResource(R.string.demo_alert_call_dispatcher, "Call dispatcher when you arrive."));
	private static String[] undeliverableCodes = { getStringResource(R.string.demo_undeliverable_code_another_truck_unloading, "Another truck unloading"),
			getStringResource(R.string.demo_quantity_code_door_locked, "Door are locked order") };
	private static String[] routeTenderReasonCodes = { getStringResource(R.string.demo_route_tender_reason_code_low_revenue, "Low revenue"),
			getStringResource(R.string.demo_route_tender_reason_code_does_not_fit_schedule, "Does not fit schedule") };
	private static String[] quantityCodes = { getStringResource(R.string.demo_quantity_code_customer_refused, "Customer Refused"),
			getStringResource(R.string.demo_quantity_code_door_locked, "Door are locked order"),
			getStringResource(R.string.demo_quantity_code_damaged_item, "Damaged item, not delivered"),
			getStringResource(R.string.demo_quantity_code_incorrect_item, "Incorrect item, item not delivered"),
			getStringResource(R.string.demo_quantity_code_item_issue, "Customer Service contact requested - issue with item") };
	private static String[] UDFs = { getStringResource(R.string.demo_udf_customize_optional, "Optional - customize to meet your needs"),
			getStringResource(R.string.demo_udf_example, "Example: COD required, shipment #, instructions"),
			getStringResource(R.string.demo_udf_link_to_external_sites, "Link to view external sites") };
	private static String region3 = "MD";
	private static String[] udf = { "http://www.demo-carrier.example",
			"REF14725",
			"ORD000231827823",
			"CR99213318934",
			"SHIPMENT 1435432",
			"CALLED IN",
			"COD",
			"URGENT",
			"FROZEN",
			"#2724599787",
			"0000000234532",
			"000023556931",
			"$1722",
			"$389.43" };
	private static String[] instructions = { getStringResource(R.string.demo_instruction_avoid_dog, "Avoid the dog."),
			getStringResource(R.string.demo_instruction_deliver_around_back, "Deliver around back."),
			getStringResource(R.string.demo_instruction_cod, "COD"),
			getStringResource(R.string.demo_instruction_update_geo, "Update geocode"),
			getStringResource(R.string.demo_instruction_obtain_updated_contact_information, "Obtain updated contact information."),
			getStringResource(R.string.demo_instruction_urgent, "Urgent."),
			getStringResource(R.string.demo_instruction_contact_dispatch_if_issues, "Contact dispatch if any issues with delivery."),
			getStringResource(R.string.demo_instruction_service_required, "Service required."),
			getStringResource(R.string.demo_instruction_signature_required, "Signature required.") };
	private static String[] urls = { "example.com", "http://google.com", "" };
	private static PhoneNumber[] phoneNumbers = { new PhoneNumber("5555550100"),
			new PhoneNumber("5555551234"),
			new PhoneNumber(),
			new PhoneNumber("5550812812") };

	private static String[] messageFromDispatch = {getStringResource(R.string.demo_dispatch_message_driver_meeting, "Don't forget the driver meeting is at 4 today."),
			getStringResource(R.string.demo_dispatch_message_roads_slick, "Watch your speed out there! The roads are slick."),
			getStringResource(R.string.demo_dispatch_message_paycheck, "Make sure to stop by the office to pick up your paycheck."),
			getStringResource(R.string.demo_dispatch_message_contact_dispatch, "Contact dispatch before heading back.")};

	private static String[] locationCommentMessages = {getStringResource(R.string.demo_location_comment_talk_to_jim, "Talk to manager Jim. He's much more helpful than Tim."),
		getStringResource(R.string.demo_location_comment_best_time, "It's best to go here at 10am."),
		getStringResource(R.string.demo_location_comment_serving_drinks, "Now serving tea along with coffee and soda.")};

	/**
	 * Holds four senders against three comment messages. Code that uses one index for both arrays
	 * has to keep it within the shorter array.
	 */
	private static String[] locationCommentSenders = {"Edgar", "Debbie", "Steve", "Joseph"};

	private static final String[] consignees = { "Jane Doe", "John Smith", "George Washington" };

	/**
	 * DemoRegionOptionBuilder reads element 0 of each single-entry alias array. An empty array
	 * there would throw ArrayIndexOutOfBoundsException while region options are being built.
	 */
	private static final String[] routeUdfAliases = { getStringResource(R.string.demo_aliases_route_custom_fields, "Route Custom Fields")};
	private static final String[] tripUdfAliases = { getStringResource(R.string.demo_aliases_trip_udf_amount_paid, "Amount Paid $")};
	private static final String[] locationUdfAliases = { getStringResource(R.string.demo_aliases_location_udf_custom_fields, "Location Custom Fields")};
	private static final String[] orderUdfAliases = { getStringResource(R.string.demo_aliases_order_udf_custom_fields, "Order Custom Fields")};
	/**
	 * Two entries are required, because DemoRegionOptionBuilder reads index 0 for UDF1LINEITEM and
	 * index 1 for UDF2LINEITEM.
	 */
	private static final String[] lineItemUdfAliases = { getStringResource(R.string.demo_aliases_udf_line_item_custom_fields, "Line Item Custom Fields"),
			getStringResource(R.string.demo_aliases_udf_line_item_barcode, "Barcode")};

	/**
	 * Each value array holds one entry, matching its one-entry alias array (route, trip, location,
	 * order, line item).
	 */
	private static final String[] routeUdfs = { getStringResource(R.string.demo_route_udf_customizable_fields,
			"Optional - Customize up to 3 fields to meet your needs, such as Instructions, Notes, URL links, and more") };
	/**
	 * The value is a string and is not a resource, so it is the same in every locale. It pairs
	 * with the single trip alias, which labels it as an amount paid.
	 */
	private static final String[] tripUdfs = { "486.50" };

	private static final String[] locationUdfs = { getStringResource(R.string.demo_location_udf_customizable_fields,
			"Optional - Customize up to 3 fields to meet your needs, such as COD required, Instructions, and shipment info") };
	private static final String[] orderUdfs = { getStringResource(R.string.demo_order_udf_customizable_fields,
			"Optional - Customize up to 3 fields to meet your needs for each order scheduled during the day") };
	private static final String[] lineItemUdfs = { getStringResource(R.string.demo_line_item_udf_customizable_fields,
			"Optional - Customize up to 3 fields to meet your needs for items on each order, such as mapping to your ERP") };

	/**
	 * Matched by position with packageTypeIds: "BX" goes with the cardboard box and "PB" with the
	 * plastic bag. Reordering one array without the other mismatches the pairs.
	 */
	private static final String[] packageTypeDescriptions = { getStringResource(R.string.demo_package_cardboard_box, "cardboard box"), getStringResource(R.string.demo_package_plastic_bag, "plastic bag")};
	private static final String[] packageTypeIds = { "BX", "PB"};
	/**
	 * Matched by position with skuIds in the same way: "BXEGGS1" is the box of eggs and
	 * "PBMARBLES1" is the bag of marbles.
	 */
	private static final String[] skuDescriptions = { getStringResource(R.string.demo_package_description_box_eggs, "cardboard box of eggs"), getStringResource(R.string.demo_package_description_bag_marbles, "plastic bag of marbles")};
	private static final String[] skuIds = { "BXEGGS1", "PBMARBLES1"};


	public static String getFirstName() {
		return firstName;
	}

	public static String getLastName() {
		return lastName;
	}

	/**
	 * Array getters return the live static array. A caller that writes an element changes it for
	 * every later caller until the process restarts.
	 */
	public static String[] getStore() {
		return store;
	}

	public static Coordinate[] getCoordinate() {
		return coordinate;
	}

	public static String[] getBarcodes() {
		return barcodes;
	}

	public static String[] getStoreLine1() {
		return storeLine1;
	}

	public static String[] getStoreRegion1() {
		return storeRegion1;
	}

	public static String[] getStorePostalCode() {
		return storePostalCode;
	}

	public static String[] getContacts() {
		return contacts;
	}

	public static String getOrderInstructions() {
		return orderInstructions;
	}

	public static String[] getTextMessages() {
		return textMessages;
	}

	public static String[] getConsignees() {
		return consignees;
	}

	public static String[] getCancelCodes() {
		return cancelCodes;
	}

	/**
	 * The list returned here is the shared fixed-size list, so callers must not try to add or
	 * remove alerts.
	 */
	public static List<String> getAllAlerts() {
		return allAlerts;
	}

	public static String[] getUndeliverableCodes() {
		return undeliverableCodes;
	}

	public static String[] getRouteTenderReasonCodes() {
		return routeTenderReasonCodes;
	}

	public static String[] getQuantityCodes() {
		return quantityCodes;
	}

	public static String[] getUDFs() {
		return UDFs;
	}

	public static String getRegion3() {
		return region3;
	}

	public static String[] getUdf() {
		return udf;
	}

	public static String[] getInstructions() {
		return instructions;
	}

	public static PhoneNumber[] getPhoneNumbers() {
		return phoneNumbers;
	}

	public static String[] getMessageFromDispatch() {return messageFromDispatch;}

	public static String[] getLocationCommentMessages() {return locationCommentMessages;}

	public static String[] getLocationCommentSenders() {return locationCommentSenders;}

	public static String[] getRouteUdfAliases() { return routeUdfAliases; }

	public static String[] getTripUdfAliases() { return tripUdfAliases; }

	public static String[] getLocationUdfAliases() { return locationUdfAliases; }

	public static String[] getOrderUdfAliases() { return orderUdfAliases; }

	public static String[] getLineItemUdfAliases() { return lineItemUdfAliases; }

	public static String[] getRouteUdfs() { return routeUdfs; }

	public static String[] getTripUdfs() { return tripUdfs; }

	public static String[] getLocationUdfs() { return locationUdfs; }

	public static String[] getOrderUdfs() { return orderUdfs; }

	public static String[] getLineItemUdfs() { return lineItemUdfs; }

	public static String[] getSkuDescriptions() {
		return skuDescriptions;
	}

	public static String[] getSkuIds() {
		return skuIds;
	}

	public static String[] getPackageTypeDescriptions() { return packageTypeDescriptions; }

	public static String[] getPackageTypeIds() { return packageTypeIds; }

	/**
	 * Called only from static field initializers. It looks up the application instance on every
	 * call and, when that instance exists, uses it as the Context that resolves the resource id.
	 */
	private static String getStringResource(int resId, final String defaultValue)
	{
		Context context = ZenverixApplication.getInstance();
		// The application instance can be null when the class is loaded outside a running app, so
		// the fallback text keeps class initialization from failing with a NullPointerException.
		if (context != null)
		{
			return context.getString(resId);
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * Returns the fixed 74.3 constant. Unlike the array getters, it exposes nothing that a caller
	 * can change.
	 */
	public static double getDeadHeadMiles() {
		return deadHeadMiles;
	}

}
