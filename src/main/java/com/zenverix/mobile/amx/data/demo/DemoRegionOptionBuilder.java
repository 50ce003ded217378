package com.zenverix.mobile.amx.data.demo;

import com.zenverix.mobile.base.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.ProductFamily;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.DriverStats;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.RouteAlias;

/**
 * Generates {@link RegionOptions} for demo data
 */
public class DemoRegionOptionBuilder
{
	private static final String DEMO_PW_MOBILECAST_AAD = "AAD";
	private static final String DEMO_PW_ONTRACK_PASSIVE = "PASSIVE";
	private static final String DEMO_ONTRACK_ID = "DEMOONTRACK";
	private static final String DEMO_TRACKING_ID = "DEMOTRACKING";
	/**
	 * Read once when the class loads. A product family that changes after that is never seen by
	 * createRegionOptions.
	 */
	private static ProductFamily _productFamily = ZenverixApplication.getInstance().getProductFamily();
	private static RegionOptions _options;

	private static RegionOptions _regionOptionOverride = null;
	private static final Object _regionOptionsOverrideSyncObject = new Object();

	public static RegionOptions createRegionOptions(Employee employee)
	{
		// Each call replaces the shared static instance, and the private set methods all write
		// into whatever _options holds at that moment. So the helpers must run only from here,
		// after this assignment.
		_options = new RegionOptions();

		// Order matters because later puts replace earlier ones for the same key. The general
		// options come first, then the product-family options, then long haul, and the override
		// last.
		setOptionsStrings(employee);
		setGeneralOptions();


		if (_productFamily == ProductFamily.Apex)
		{
			setApexOptions();
		}

		if(_productFamily == ProductFamily.RTS)
		{
			setRTSOptions();
		}

		// This runs after the Apex block, so a long-haul Apex demo ends up with group-stop
		// creation and stop transfer set to false. It also replaces the UDF1ROUTE alias set in
		// setOptionsStrings.
		if (DemoFactory.isLongHaulDemo(employee))
		{
			setLongHaulOptions();
		}


		// The override is applied last and only adds or replaces keys. Settings it does not
		// contain keep their built values, so it cannot remove a key.
		synchronized (_regionOptionsOverrideSyncObject)
		{
			if (_regionOptionOverride != null)
			{
				// putAll copies the override's current entries into the new options. Later changes
				// to the override object do not reach options that were already returned.
				_options.getSettings().putAll(_regionOptionOverride.getSettings());
			}
		}

		return _options;
	}

	/**
	 * Defaults for every product family. setApexOptions and setLongHaulOptions may overwrite some
	 * of these keys afterwards.
	 */
	private static void setGeneralOptions()
	{
		//Confirmation dialog turned off
		_options.getSettings().put("CONFIRMDIALOG", String.valueOf(false));

		//Allow driver to add pictures to notes and texts
		_options.getSettings().put("ALLOWDRIVERTOADDPIXTONOTES", String.valueOf(true));
		_options.getSettings().put("ALLOWDRIVERTOADDPIXTOTEXTS", String.valueOf(true));

		//Detail level down to line items
		_options.getSettings().put("DETAILLEVEL", String.valueOf(DetailLevel.LineItem));

		//Allow the driver to enter quantity as ratio or total
		_options.getSettings().put("RATIOMODE", String.valueOf(true));

		//Allow Driver to Add A Order and Line Item
		_options.getSettings().put("ALLOWADDORDERLINEITEM", String.valueOf(true));

		//Allow Driver to See Orders With Line Items
		_options.getSettings().put("SHOWORDERSWITHLINEITEMS", String.valueOf(true));

		//Allow Driver to Use CheckOff Scanning
		_options.getSettings().put("ALLOWCHECKOFFSCANNING", String.valueOf(true));

		//Allow Driver to View Service History
		_options.getSettings().put("ALLOWDRIVERTOVIEWSERVICEHISTORY", String.valueOf(true));

		//Allow Driver to View Location Comments
		_options.getSettings().put("ALLOWDRIVERTOVIEWLOCATIONCOMMENTS", String.valueOf(true));

		//Allow Driver to see stop ETAs
		_options.getSettings().put("ALLOWSTOPETADISPLAY", String.valueOf(true));

		//Allow Driver to Edit Line Item Details
		_options.getSettings().put("ALLOWDRIVERTOEDITITEMDETAILS", String.valueOf(false));

		//Allow Line Items to be verified by exception only
		_options.getSettings().put("verifyLineItemsByException", String.valueOf(false));

		//User Defined Fields
		_options.getSettings().put("SHOWUDF1ROUTE", String.valueOf(true));
		_options.getSettings().put("SHOWUDF1ORDER", String.valueOf(true));
		_options.getSettings().put("SHOWUDF1LINEITEM", String.valueOf(true));
		_options.getSettings().put("SHOWUDF2LINEITEM", String.valueOf(true));
		_options.getSettings().put("SHOWUDF1LOCATION", String.valueOf(true));

		//Scan On/Scan Off
		_options.getSettings().put("ISSCANOFFREQUIRED", String.valueOf(false));
		_options.getSettings().put("ISSCANONREQUIRED", String.valueOf(false));
	}

	/**
	 * Runs after setGeneralOptions, so ALLOWDRIVERTOVIEWSERVICEHISTORY ends up false for Apex even
	 * though the general value is true. The scan flags are written with the same values as the
	 * general defaults.
	 */
	private static void setApexOptions()
	{
		//Set Scan On/Scan Off to false
		_options.getSettings().put("ISSCANOFFREQUIRED", String.valueOf(false));
		_options.getSettings().put("ISSCANONREQUIRED", String.valueOf(false));

		//Allow drivers to add delays
		_options.getSettings().put("ALLOWDRIVERTOADDDELAYS",  String.valueOf(true));

		//Allow driver to view service history
		_options.getSettings().put("ALLOWDRIVERTOVIEWSERVICEHISTORY",  String.valueOf(false));

		//Allow driver to redeliver a stop
		_options.getSettings().put("ALLOWDRIVERTOREDELIVERSTOPS",  String.valueOf(false));

		//Allow driver to view quick add
		_options.getSettings().put("ISQUICKADDORDERANDLINEITEMENABLED",  String.valueOf(true));

		//Allow drivers to create stop groups
		_options.getSettings().put("ALLOWDRIVERTOCREATEGROUPSTOPS",  String.valueOf(true));

		//Allow drivers to transfer single stops.
		_options.getSettings().put("ALLOWDRIVERTOTRANSFERSTOPS",  String.valueOf(true));

		//Allow Drivers To Add Breaks & layovers
		_options.getSettings().put("ALLOWDRIVERTOADDBREAKSLAYOVERS",  String.valueOf(true));

		//Allow Drivers To Suspend Stops
		_options.getSettings().put("ALLOWDRIVERTOSUSPENDSTOPS",  String.valueOf(true));

		//Allow Drivers To Add Orders
		_options.getSettings().put("ALLOWDRIVERTOADDORDERS",  String.valueOf(true));

		//Allow Drivers To Add Line Items
		_options.getSettings().put("ALLOWDRIVERTOADDLINEITEMS",  String.valueOf(true));

		//Allow capture signatures at order level
		_options.getSettings().put("ENABLEORDERSIGNATURES",  String.valueOf(true));
	}

	private static void setLongHaulOptions()
	{
		_options.getSettings().put("ALLOWDRIVERTOSELECTROUTE", String.valueOf(true));
		_options.getSettings().put("ROUTEALIAS", String.valueOf(RouteAlias.Trip));
		_options.getSettings().put("DISPLAYROUTEDETAILSONSTOPLIST", String.valueOf(true));
		// Replaces the route alias written in setOptionsStrings with the trip alias. It requires
		// getTripUdfAliases() to hold at least one entry.
		_options.getSettings().put("UDF1ROUTE", DemoValueBuilder.getTripUdfAliases()[0]);
		_options.getSettings().put("ISUSERDEFINEFIELDROUTE1VISIBLEONLOADROUTESCREEN", String.valueOf(true));

		// These two false values override the true values set by setApexOptions for long-haul
		// demos.
		_options.getSettings().put("ALLOWDRIVERTOCREATEGROUPSTOPS", String.valueOf(false));
		_options.getSettings().put("ALLOWDRIVERTOTRANSFERSTOPS", String.valueOf(false));
		_options.getSettings().put("ALLOWPREVIEWROUTE", String.valueOf(true));
		_options.getSettings().put("ALLOWDRIVERTODROPHOOKTRAILER", String.valueOf(true));

		_options.getSettings().put("ENABLEROUTETENDERING", String.valueOf(true));
	}

	private static void setRTSOptions(){
		_options.getSettings().put("DRIVERSTATMETRIC", String.valueOf(DriverStats.Metric.StopsCompletedVsPlan));
	}

	private static void setOptionsStrings(Employee employee)
	{
		// Matching is case-insensitive, so the password "aad" also turns on auto arrive and
		// depart. getPassword() and getId() must not return null, or equalsIgnoreCase throws a
		// NullPointerException.
		boolean useAAD = employee.getPassword().equalsIgnoreCase(DEMO_PW_MOBILECAST_AAD);
		boolean useOntrack = employee.getId().equalsIgnoreCase(DEMO_ONTRACK_ID);
		boolean offlineMode = employee.getPassword().equalsIgnoreCase(DEMO_PW_ONTRACK_PASSIVE);
		boolean trackingOnlyMode = employee.getId().equalsIgnoreCase(DEMO_TRACKING_ID);

		String customerAgreement = ZenverixApplication.getInstance().getString(R.string.demo_customer_agreement);

		_options.getSettings().put("CUSTOMERAGREEMENT", customerAgreement);

		_options.getSettings().put("AUTOARRIVESTOPS", String.valueOf(useAAD));
		_options.getSettings().put("AUTODEPARTSTOPS", String.valueOf(useAAD));

		// Both OnTrack flags need the DEMOONTRACK id as well as the matching password. For
		// example, id "demoontrack" with password "AAD" sets USEAADFORONTRACK, AUTOARRIVESTOPS and
		// AUTODEPARTSTOPS to true. The same id with "PASSIVE" sets only ONTRACKPASSIVEMODE.
		_options.getSettings().put("USEAADFORONTRACK", String.valueOf(useOntrack && useAAD));
		_options.getSettings().put("ONTRACKPASSIVEMODE", String.valueOf(useOntrack && offlineMode));
		_options.getSettings().put("TRACKINGONLY", String.valueOf(trackingOnlyMode));

		_options.getSettings().put("UDF1ROUTE", DemoValueBuilder.getRouteUdfAliases()[0]);
		_options.getSettings().put("UDF1LOCATION", DemoValueBuilder.getLocationUdfAliases()[0]);
		_options.getSettings().put("UDF1ORDER", DemoValueBuilder.getOrderUdfAliases()[0]);
		_options.getSettings().put("UDF1LINEITEM", DemoValueBuilder.getLineItemUdfAliases()[0]);
		// Index 1 requires getLineItemUdfAliases() to hold at least two entries, or this throws
		// ArrayIndexOutOfBoundsException.
		_options.getSettings().put("UDF2LINEITEM", DemoValueBuilder.getLineItemUdfAliases()[1]);
	}

	/**
	 * Passing null removes the override for later createRegionOptions calls. Options that were
	 * already built keep any values merged from it.
	 */
	public static void setRegionOptionsOverride(RegionOptions options)
	{
		synchronized (_regionOptionsOverrideSyncObject)
		{
			_regionOptionOverride = options;
		}
	}

	public static void clearRegionOptionsOverride()
	{
		setRegionOptionsOverride(null);
	}
}
