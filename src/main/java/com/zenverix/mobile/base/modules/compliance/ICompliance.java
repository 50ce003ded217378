package com.zenverix.mobile.base.modules.compliance;

import android.location.Location;

import com.zenverix.mobile.base.entities.DutyClocks;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.EquipmentIdentity;

import java.util.List;

/**
 * Interface for a module implementing compliance functionality.
 *
 * Compliance implementations may or may not support a particular call.  The associated
 * is<X>InfoAvailable methods indicate whether or not the implementation supports the
 * particular call.
 */
public interface ICompliance {

    /**
     * Provider name set on locations that come from the compliance module; LocationValidator
     * exempts it from accuracy checks and ranks it highest.
     */
    public static final String LOCATION_PROVIDER_ID = "Compliance";

    /**
     * Activates the module.
     */
    void activate();

    /**
     * Logs the specified driver into the device.
     * @param driverId The driver to log in.
     * @param password The password to validate.
     * @exception ComplianceException Thrown when the specified driver cannot login.
     */
    void login(String driverId, String password) throws ComplianceException;

    /**
     * Logs the specified driver off the device.  Use an empty or null string
     * to log all drivers off the device.
     * @param driverId The driver to log off or a null/empty string to log all
     *                 drivers off the device.
     */
    void logout(String driverId) throws ComplianceException;

    /**
     * Checks whether any driver is logged into the device.
     * @return Returns true if at least one driver is logged into the device,
     * otherwise false if no drivers are logged into the device.
     * @exception ComplianceException Thrown when the call is not supported by the
     *   compliance plug in.
     */
    boolean isAnyDriverLoggedIn() throws ComplianceException;

    /**
     * Checks whether the specified driver is logged into the device.
     * @param driverId The driver to check the login state.
     * @return Returns true if the driver is logged into the device, otherwise false.
     * @exception ComplianceException Thrown when the call is not supported by the
     *   compliance plug in.
     */
    boolean isDriverLoggedIn(String driverId) throws ComplianceException;

    /**
     * Checks whether the ELD view is available.
     * @return Returns true if switchToUVAScreen() is supported by the compliance plug
     *   in implementing this interface.  Returns false if the call is not supported.
     *
     */
    boolean isUVAInfoAvailable() throws ComplianceException;

    /**
     * Shows the ELD configuration view if one is available.
     */
    void switchToUVAScreen();

    /**
     * Checks whether a view is available for adding driver edits certification.
     * @return Returns true if a view is available, false if an edits certification view
     *  is not available.
     */
    boolean isCarrierEditsInfoAvailable() throws ComplianceException;

    /**
     * Shows the carrier edits certification view.
     */
    void switchToCarrierEditsScreen();

    /**
     * Checks whether the compliance module supports querying whether the tablet powered
     * by compliance is in motion.
     * @return Returns true if isVehicleInMotion() will work, false if isVehicleInMotion()
     *  does not work and will throw an exception.
     */
    boolean isMotionStateAvailable() throws ComplianceException;

    /**
     * Checks whether the tablet is currently in motion.
     * @return Returns true if the tablet is in motion, otherwise false.
     * @exception ComplianceException Thrown when the call is not supported by the
     *   compliance plug in.
     */
    boolean isVehicleInMotion() throws ComplianceException;

    /**
     * Gets the driver HOS clocks for the specified driver.
     * @param driverId The driver to get the HOS clocks for.
     * @return Returns the driver HOS clocks for the specified driver.
     * @exception ComplianceException Thrown if the clocks cannot be obtained.
     */
    DutyClocks getHosClockByDriverId(String driverId) throws ComplianceException;

    /**
     * Gets the driver that initiates the duty status, primary (true) or secondary (false).
     * @param primary Specifies the driver that initiated the duty status is desired.
     * @return Returns the primary driver or secondary driver that initiated the duty status.
     * @exception ComplianceException Thrown if the primary or secondary driver that
     *  initiated the duty status cannot be determined.
     */
    Employee getDriver(boolean primary) throws ComplianceException;

    /**
     * Retrieves the primary or secondary driver that initiated the duty status.
     * @param primary Specifies the driver that initiated the duty status is desired.
     * @return Returns the driver Id for the primary driver or secondary driver that initiated
     *  the duty status.
     * @exception ComplianceException Thrown if the primary or secondary driver that
     *  initiated the duty status cannot be determined.
     */
    String getDriverId(boolean primary) throws ComplianceException;

    /**
     * Checks whether the device powered by compliance supports driver co-driver
     * duty status.
     * @return Returns true if co-driver duty status is supported, otherwise false.
     */
    boolean isCoDriverInfoAvailable() throws ComplianceException;

    /**
     * Gets the equipment identity for the equipment currently being used.
     * @return Returns the equipment identity for the equipment currently being used.
     * @exception ComplianceException Thrown if the equipment identity list cannot be
     *  determined.
     */
    List<EquipmentIdentity> getEquipmentList() throws ComplianceException;

    /**
     * Gets the total consecutive time off as a string.
     * @return The total consecutive time off as a string.
     * @exception ComplianceException Thrown if consecutive time off information is not
     *   available.
     */
    String getConsecutiveTimeOffText() throws ComplianceException;

    /**
     * Gets the current duty status.
     * @return The current duty status.
     * @exception ComplianceException Thrown if the current duty status cannot be determined.
     */
    DutyStatus getDutyStatus() throws ComplianceException;

    /**
     * Gets the last known location for the compliance module.
     * @return The last known location.
     */
    Location getLatestLocation() throws ComplianceException;

    /**
     * Checks whether the implementation supports retrieving the current consecutive
     * time off.
     * @return Returns true if the getConsecutiveTimeOffText() call works on this
     *   implementation, false if the call is not available and will throw an exception.
     */
    boolean isConsecutiveTimeOffAvailable() throws ComplianceException;

    /**
     * Initiates a pre-trip DVIR.
     * @exception ComplianceException Thrown when the DVIR could not be started.
     */
    void startPreTripDVIR() throws ComplianceException;

    /**
     * Initiates a post-trip DVIR.
     * @exception ComplianceException Thrown when the DVIR could not be started.
     */
    void startPostTripDVIR() throws ComplianceException;

    /**
     * Initiates a trailer pre-trip DVIR for the specified trailer.
     * @param trailerId The trailer Id for the trailer to perform the pre-trip DVIR.
     * @exception ComplianceException Thrown when the trailer pre-trip DVIR fails for any
     *   reason.
     */
    void startPreTripTrailerDVIR(String trailerId) throws ComplianceException;

    /**
     * Starts a trailer post-trip DVIR for the trailer.
     * @param trailerId The trailer Id for the trailer to be used for the post-trip DVIR.
     * @exception ComplianceException Thrown when the trailer post-trip DVIR fails for any
     *   reason.
     */
    void startPostTripTrailerDVIR(String trailerId) throws ComplianceException;

    /**
     * Send unhooking trailer message
     * @param trailerId trailer Id;
     * @throws ComplianceException Thrown when the start unhooking message process fails for any reason.
     */
    void dropTrailer(String trailerId) throws ComplianceException;

    /**
     * Send hooking trailer message
     * @param trailerId trailer Id;
     * @throws ComplianceException Thrown when the start hooking message process fails for any reason.
     */
    void hookTrailer(String trailerId) throws ComplianceException;
}
