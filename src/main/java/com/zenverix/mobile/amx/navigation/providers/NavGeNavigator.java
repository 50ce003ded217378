package com.zenverix.mobile.amx.navigation.providers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenverix.mobile.amx.NavigationInvalidWorkerIdActivity;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.navigation.INavigator;
import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.HazmatType;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.EnumSet;

/**
 * Navigator for launching the NavGE navigator
 */
public class NavGeNavigator implements INavigator {

    /**
     * The logger is registered under a different name than this class, so log filters must use
     * that name.
     */
    private static final ILog _logger = LogManager.getLogger("CoPilotOT1Navigator");
    private static final String NAV_GE_PACKAGE_NAME = "com.telogis.nav6";
    private static final String RN_PACKAGE_NAME = "com.zenverix.mobile.amx";
    private static final String COMMAND_NAVIGATE = "navigate";
    private static final String COMMAND_LOGIN = "login";

    // Number of inches in a foot.
    private static final double INCHES_IN_FT = 12;

    // Units to use for navigation.
    private static final String UNIT_FT = "ft";   // Unit of length (feet).
    private static final String UNIT_LB = "lb";   // Unit of weight (pounds).

    private static final int MIN_CHAR_LENGTH_DRIVER_ID = 3;
    private static final int MAX_CHAR_LENGTH_DRIVER_ID = 20;

    private static final String NAME = "com.zenverix.mobile.NavGeNavigator";

    /**
     * Get the name of the navigator
     * @return name
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Checks to see if the navigator is installed and available for launching
     * @param context Context
     * @return is installed boolean
     */
    @Override
    public boolean isInstalled(Context context) {
        return isNavGeInstalled(context);
    }

    /**
     * Check to see if the NavGe navigation software is installed
     * @param context context
     * @return success of checking if it is installed
     */
    private boolean isNavGeInstalled(Context context) {
        boolean isInstalled;
        _logger.debug("Checking NavGE installation...");
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(NAV_GE_PACKAGE_NAME, 0);
            // The package name is passed as an argument, but the message contains no format
            // placeholder.
            _logger.debugFormat("NavGE is installed.", NAV_GE_PACKAGE_NAME);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            _logger.debugFormat("NavGE is not installed.", NAV_GE_PACKAGE_NAME);
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Navigate to a destination
     *
     * @return whether the NavGe application has been successfully launched
     */
    @Override
    public NavigatorRequestCode navigateToLocation(Context context, NavigationInformation navigationInformation) {
        // The result stays "not installed" unless every step below succeeds, including when the
        // package check fails.
        NavigatorRequestCode result = NavigatorRequestCode.FailureNotInstalled;
        if (isNavGeInstalled(context)) {
            try {
                ConfigurationManager configuration = ConfigurationManager.getInstance();
                String clientId = configuration.getInternalClientId();
                // The equipment id is sent as the vehicle id as it is, with no length or character
                // checks.
                String vehicleId = navigationInformation.getEquipmentId();  // Identifier of vehicle being navigated

                String locationId = "";     // Identifier of the destination location
                String fullAddress = ""; // Address of destination formatted to a single string
                ServiceLocation location = navigationInformation.getDestination().getLocation();
                // With no location, the location id and address are sent as empty strings.
                if (location != null) {
                    locationId = location.getId();
                    fullAddress = getFullAddress(location.getAddress());
                }

                String customerId = getCustomerId(); // ID of the customer this instance is for
                // Latitude and longitude are sent in radians, unlike the degree formats used by
                // the URI navigators.
                String latitude = String.valueOf(navigationInformation.getCoordinate().getLatitudeRadians());
                String longitude = String.valueOf(navigationInformation.getCoordinate().getLongitudeRadians());
                // Converting an invalid employee id also opens the error screen, so a null here
                // has already been reported to the user.
                String driverId = convertToNavGeDriverId(new ManifestProvider().getEmployee().getId());    // ID of the driver of the vehicle being navigated

                if (driverId == null) {
                    result = NavigatorRequestCode.FailureInvalidWorkerId;
                } else {
                    String dimensionUnits = "ft";
                    String length = getTotalLengthInFt(navigationInformation); // Length of the vehicle in ft.
                    String width = getMaxWidthInFt(navigationInformation);  // Width of the vehicle in ft.
                    String height = getMaxHeightInFt(navigationInformation); // Height of the vehicle in ft.

                    String weightUnits = "lb";
                    String weight = getTotalWeightInPounds(navigationInformation);
                    String hazmatClasses = getHazmatSeries(navigationInformation.getHazmatTypes()); // List of Hazmat classes, e.g. 1,3,8

                    // These values must stay in the same order as the placeholders in the debug
                    // message below; they are used only for logging.
                    Object[] argmuments = new Object[]{RN_PACKAGE_NAME,
                            clientId,
                            vehicleId,
                            COMMAND_NAVIGATE,
                            locationId,
                            latitude,
                            longitude,
                            fullAddress,
                            customerId,
                            driverId,
                            dimensionUnits,
                            length,
                            width,
                            height,
                            weightUnits,
                            weight,
                            hazmatClasses};

                    // A missing launch intent is reported as ActivityNotFoundException, which is
                    // caught below.
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(NAV_GE_PACKAGE_NAME);
                    if (intent == null) {
                        throw new ActivityNotFoundException("No launch intent for " + NAV_GE_PACKAGE_NAME);
                    }
                    intent.putExtra("appid", RN_PACKAGE_NAME);   // The package (id) of the RN application
                    intent.putExtra("deviceid", clientId);   // Identifier of the device it's running on
                    intent.putExtra("vehicleid", vehicleId); // Identifier of vehicle being navigated
                    intent.putExtra("command", COMMAND_NAVIGATE);    // Command to execute
                    intent.putExtra("locationid", locationId);   // Identifier of destination
                    intent.putExtra("latitude", latitude);  // Latitude of destination
                    intent.putExtra("longitude", longitude);  // Longitude of destination
                    intent.putExtra("address", fullAddress);  // The full address of destination, if available
                    intent.putExtra("customerid", customerId);    // ID of the customer this instance is for
                    intent.putExtra("driverid", driverId);    // ID of the driver
                    intent.putExtra("dimensionunits", dimensionUnits);    // Units of the dimensions being passed in
                    intent.putExtra("length", length);    // Length of the vehicle.
                    intent.putExtra("width", width); // Width of the vehicle.
                    intent.putExtra("height", height);    // Height of the vehicle.
                    intent.putExtra("weightunit", weightUnits);   // Unit of the weight being passed in
                    intent.putExtra("grossweight", weight);   // Gross weight of the vehicle, measured in the unit passed in the weightunit parameter.
                    // "none" is sent when no hazmat class is set, never an empty string.
                    intent.putExtra("hazmat", hazmatClasses);   // Comma-separated numeric list of Hazmat classes, e.g. 1,3,8 for classes 1, 3 and 8

                    _logger.debugFormat("Trying to launch NavGE with the following options: " +
                                    "appid=%s, deviceid=%s, vehicleid=%s, command=%s, locationid=%s, latitude=%s, longitude=%s, address=%s, customerid=%s, driverid=%s, " +
                                    "dimensionunits=%s, length=%s, width=%s, height=%s, weightunit=%s, grossweight=%s, hazmat=%s",
                            argmuments);
                    context.startActivity(intent);
                    result = NavigatorRequestCode.Success;
                }
            } catch (ActivityNotFoundException ane) {
                _logger.error(String.format("Error Launching NavGE %s", ane.getMessage()), ane);
                result = NavigatorRequestCode.FailureNotInstalled;
            }
        }
        return result;
    }

    /**
     * Initialize the App
     * @param context Context
     * @param navInfo Information including destination
     * @return Success if it was well intialized, the failure if otherwise
     */
    @Override
    public NavigatorRequestCode initializeApp(Context context, NavigationInformation navInfo) {
        // Uses the same installed check and driver id rules as navigation, but sends only the
        // login command and identity values.
        NavigatorRequestCode result = NavigatorRequestCode.FailureNotInstalled;
        if (isNavGeInstalled(context)) {
            try {
                ConfigurationManager configuration = ConfigurationManager.getInstance();
                String clientId = configuration.getInternalClientId();
                String customerId = getCustomerId(); // ID of the customer this instance is for
                String driverId = convertToNavGeDriverId(new ManifestProvider().getEmployee().getId());    // ID of the driver of the vehicle being navigated

                if (driverId == null) {
                    result = NavigatorRequestCode.FailureInvalidWorkerId;
                } else {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(NAV_GE_PACKAGE_NAME);
                    if (intent == null) {
                        throw new ActivityNotFoundException("No launch intent for " + NAV_GE_PACKAGE_NAME);
                    }
                    intent.putExtra("appid", RN_PACKAGE_NAME);   // The package (id) of the RN application
                    intent.putExtra("command", COMMAND_LOGIN); // Command to execute.
                    intent.putExtra("deviceid", clientId);   // Identifier of the device it's running on
                    intent.putExtra("customerid", customerId);    // ID of the customer this instance is for
                    intent.putExtra("driverid", driverId);    // ID of the driver
                    _logger.debugFormat("Trying to launch NavGE with the following options: " +
                                    "appid=%s, deviceid=%s, command=%s, customerid=%s, driverid=%s",
                            RN_PACKAGE_NAME, clientId, COMMAND_LOGIN, customerId, driverId);
                    context.startActivity(intent);
                    result = NavigatorRequestCode.Success;
                }
            } catch (ActivityNotFoundException ane) {
                // Unlike navigation, the failure code is not set again here; it stays at its
                // initial value, which is "not installed".
                _logger.error(String.format("Error Initializing NavGE %s", ane.getMessage()), ane);
            }
        }

        return result;
    }

    /**
     * Get the customer Id Formatted to send to NavGE.
     *    - the CoPilot tenant identifier, or the customer identifier if no tenant identifier is set
     *    - followed by "/" and the mobile environment name when the environment is not "prod"
     *    - The Customer ID will be in all capitals
     * @return customerId String
     */
    private String getCustomerId() {
        ConfigurationManager configuration = ConfigurationManager.getInstance();
        String customerIdentifier = configuration.getCopilotTenantIdentifier();

        // The tenant identifier wins when set; an empty or null one falls back to the customer
        // identifier.
        if (TextUtils.isEmpty(customerIdentifier)) {
            customerIdentifier = configuration.getCustomerIdentifier();
        }

        String environmentName = ZenverixApplication.getInstance().getMobileEnvironmentName();
        // Any environment other than "prod" is appended, for example tenant "acme" in environment
        // "qa" becomes "ACME/QA". The compare is case-sensitive, so "PROD" would also be appended.
        if (!environmentName.equals("prod")) {
            customerIdentifier += "/" + environmentName;
        }

        customerIdentifier = customerIdentifier.toUpperCase();
        return customerIdentifier;
    }

    /**
     * Convert the drivers ID to a NavGE compliant Driver ID.
     *    - if the new driver ID is longer than 20 characters, only the first 20 characters are returned
     *    - the driver ID can only be number and alphabets. All symbols are taken out
     * @param driverId String
     * @return NavGe driverId String
     */
    private String convertToNavGeDriverId(String driverId) {
        // All characters other than ASCII letters and digits are removed before the length rules
        // are applied; for example "ab-12_cd" becomes "ab12cd".
        String NavGeDriverId = driverId.replaceAll("[^A-Za-z0-9]", "");

        // The id is cut to 20 characters after removing symbols, so the limit counts only the kept
        // characters.
        if (NavGeDriverId.length() > MAX_CHAR_LENGTH_DRIVER_ID) {
            NavGeDriverId = NavGeDriverId.substring(0, MAX_CHAR_LENGTH_DRIVER_ID);
        }

        _logger.debugFormat("Driver ID: %s, New Driver ID: %s", driverId, NavGeDriverId);

        // IF the new driver ID is NOT empty AND its length achieves the minimum character
        // requirement, return new Navge Driver ID else display an error message and return null
        if (NavGeDriverId.isEmpty() || NavGeDriverId.length() < MIN_CHAR_LENGTH_DRIVER_ID) {
            _logger.errorFormat("Driver ID: %s is not able to be converted to be compliant " +
                    "with the format NavGE requires (converted Driver ID: %s)",
                    driverId, NavGeDriverId);
            showInvalidNavGeDriverIdError(NavGeDriverId);
            NavGeDriverId = null;
        }

        return NavGeDriverId;
    }

    /**
     * Starts the activity showing the invalid driver ID error.
     * @param invalidNavGeDriverId String
    * */
    private void showInvalidNavGeDriverIdError(String invalidNavGeDriverId){
        Context appliationContext = ZenverixApplication.getInstance().getApplicationContext();
        // putting invalid NavGe driverId to message argument
        Intent invalidWorkerIdIntent = new Intent(appliationContext, NavigationInvalidWorkerIdActivity.class);
        invalidWorkerIdIntent.putExtra("invalidDriverId", invalidNavGeDriverId);
        // A new task is needed because the activity is started from the application context rather
        // than an activity.
        invalidWorkerIdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appliationContext.startActivity(invalidWorkerIdIntent);
    }

    /**
     * Convenience method to get a full address formatted for NavGe. Includes Line1, Line2, Region1 to Region3, Country and Postal Code,
     * separated by spaces.
     *
     * @param address Address object to get the string of
     * @return Full address
     */
    private String getFullAddress(Address address) {
        StringBuilder fullAddress = new StringBuilder();
        // A null or blank address yields an empty string.
        if(address != null && !address.isAddressBlank()) {
            // The first part is added without a space and the final trim removes a leading space,
            // so the result never starts or ends with a space. Unlike the Google Maps format, the
            // country comes before the postal code here.
            String formattedString = address.getLine1().trim();
            if (!formattedString.isEmpty()) {
                fullAddress.append(formattedString);
            }

            formattedString = address.getLine2().trim();
            if (!formattedString.isEmpty()) {
                fullAddress.append(" ").append(formattedString);    // Adds a space before the text
            }

            formattedString = address.getRegion1().trim();
            if (!formattedString.isEmpty()) {
                fullAddress.append(" ").append(formattedString);    // Adds a space before the text
            }

            formattedString = address.getRegion2().trim();
            if (!formattedString.isEmpty()) {
                fullAddress.append(" ").append(formattedString);    // Adds a space before the text
            }

            formattedString = address.getRegion3().trim();
            if (!formattedString.isEmpty()) {
                fullAddress.append(" ").append(formattedString);    // Adds a space before the text
            }

            formattedString = address.getCountry().trim();
            if (!formattedString.isEmpty()) {
                fullAddress.append(" ").append(formattedString);    // Adds a space before the text
            }

            formattedString = address.getPostalCode().trim();
            if (!formattedString.isEmpty()) {
                fullAddress.append(" ").append(formattedString);
            }
        }

        return fullAddress.toString().trim();
    }

    /**
     * Convenience method to get the weight of the truck in lbs - if that isn't defined then return 80000
     *
     * @param navInfo The NavigationInforamtion object to use
     * @return Weight of the truck in lbs
     */
    private String getTotalWeightInPounds(NavigationInformation navInfo) {
        // When there is no equipment, or the weight is zero or negative, 80000 lb is sent;
        // String.valueOf gives "80000.0".
        double defaultWeightInPounds = 80000.0;

        String weight = String.valueOf(defaultWeightInPounds);
        if (navInfo.hasEquipment() && navInfo.getTotalWeight() > 0) {
            weight = String.valueOf(navInfo.getTotalWeight());
        }
        return weight;
    }

    /**
     * Convenience method to get the max width of the truck in ft - if that isn't defined then return 8.5
     * @param navInfo The NavigationInforamtion object to use
     * @return Width of the truck in ft
     */
    private String getMaxWidthInFt(NavigationInformation navInfo) {
        double defaultWidthInFt = 8.5 ;
        String width = String.valueOf(defaultWidthInFt);
        if(navInfo.hasEquipment() && navInfo.getMaxWidth() > 0) {
            // The width is stored in inches and converted to feet, for example 102 in becomes
            // "8.5"; the default is 8.5 ft.
            width = String.valueOf(navInfo.getMaxWidth() / INCHES_IN_FT);    // Convert to Ft
        }
        return width;
    }

    /**
     * Convenience method to get the max heightof the truck in ft - if that isn't defined then return 13.5
     * @param navInfo navInfo The NavigationInforamtion object to use
     * @return Height of the truck in ft
     */
    private String getMaxHeightInFt(NavigationInformation navInfo) {
        double defaultHeightInFt = 13.5;
        String height = String.valueOf(defaultHeightInFt);
        if(navInfo.hasEquipment() && navInfo.getMaxHeight() > 0) {
            // For example 162 in becomes "13.5"; with no equipment, or no positive height, 13.5 ft
            // is sent.
            height = String.valueOf(navInfo.getMaxHeight() / INCHES_IN_FT);  // Convert to Ft
        }

        return height;
    }

    /**
     * Convenience method to get the total length of the truck in ft - if that isn't defined then return 65
     * @param navInfo The NavigationInforamtion object to use
     * @return Length of the truck in ft
     */
    private String getTotalLengthInFt(NavigationInformation navInfo) {
        double defaultLengthInFt =  65;
        String length = String.valueOf(defaultLengthInFt);
        if(navInfo.hasEquipment() && navInfo.getTotalLength() > 0) {
            // For example 780 in becomes "65.0"; the default is 65 ft.
            length = String.valueOf(navInfo.getTotalLength() / INCHES_IN_FT);    // Convert to Ft
        }

        return length;
    }

    /**
     * Convenience method to get the Hazmat series as a string.  The hazmat types are converted to a flag integer
     * with one bit for each hazmat class.  <br/>
     * <br/>
     * So for exmaple: 122 = 001111010 and those would be the classes 2,4,5,6,7  <br/>
     * <br/>
     * 000000001 => 1 Class One<br/>
     * 000000010 => 2 Class Two<br/>
     * 000000100 => 3 Class Three<br/>
     * 000001000 => 4 Class Four<br/>
     * 000010000 => 5 Class Five<br/>
     * 000100000 => 6 Class Six<br/>
     * 001000000 => 7 Class Seven<br/>
     * 010000000 => 8 Class Eight<br/>
     * 100000000 => 9 Class Nine<br/>
     *
     * @param hazmatTypes Hazmant Types object to convert into a series
     * @return Strig representation of the Hazmat series (Example: 2,4,5,6,7), or "none" if no class is set
     */
    private String getHazmatSeries(EnumSet<HazmatType> hazmatTypes) {
        StringBuilder hazmatSeries = new StringBuilder();

        // Convert back to integer so we can check which HazmatType ids are set by using a bitwise operation
        int intHazmat = HazmatType.toInt(hazmatTypes);
        // A value of zero or less means no class is set, and "none" is returned instead of an
        // empty list.
        if (intHazmat > 0)
        {
            // The flag actually marks that a number has already been written, so the comma goes
            // only between numbers.
            boolean firstNumber = false;
            // Loop through the nine hazmat class bits
            for (int i = 1; i <= 9; i++)
            {
                // See if this bit is set by the converted value of the hazmatTypes variable
                if ((intHazmat & (int) Math.pow(2, i - 1)) != 0)
                {
                    // If this is the first number add the number, else add the comma and the number
                    if (!firstNumber)
                    {
                        hazmatSeries.append(i);
                        firstNumber = true;
                    }
                    else
                    {
                        hazmatSeries.append(",").append(i);
                    }
                }
            }
        }
        else
        {
            hazmatSeries.append("none");
        }

        return hazmatSeries.toString();
    }

    /**
     * Flag if hazmat is supported or not
     *
     * Hazmat is supported with NavGE installations
     * @return true
     */
    @Override
    public boolean supportsHazmat() {
        return true;
    }

    /**
     * If this navigation provider supports getting information from our routing engines return true otherwise false
     *
     * @return false as route information is not passed to NavGE
     */
    @Override
    public boolean supportsRouteInformation() {
        return false;
    }

    /**
     * Short hand way to declare a drivig provider as one that requires Vehice Information
     *
     * @return information regarding the vehicle is supported
     */
    @Override
    public boolean supportsVehicleInformation() {
        return true;
    }

    /**
     * Flag determining if the navigation application supports direction by driving.
     *
     * @return boolean value saying if it currently supports driving directions
     */
    @Override
    public boolean supportsDrivingDirections() {
        // This navigator always reports false here, even though it does launch navigation.
        return false;
    }

    /**
     * Invalidate Navigator. Nothing to do for NavGE.
     */
    @Override
    public void invalidateNavigator() {
    }

    /***
     * Stop navigation. Nothing to do for NavGE.
     *
     * @param context to ensure we interact with the correct interaction client
     */
    @Override
    public void stopNavigation(Context context) {
    }
}
