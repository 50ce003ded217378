/*
 * Holds one routing profile for a vehicle under a primary key and an equipment type key. The
 * profile covers vehicle, routing, toll, hazmat and map-display settings as strings, plus flags
 * and limits. A new instance starts from a fixed set of defaults, the copy constructor duplicates
 * every field of another instance, and getHash reduces only the routing settings to a content
 * hash. Every setter stores its value unchecked, so the strings are whatever the caller supplies.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Represents the CopilotEquipmentType.
 */

public class CopilotEquipmentType
        implements
        IPrimaryKeyed,
        IHashable
{
    //--------------------------------------------------------------------------------------------
    //Construction
    //--------------------------------------------------------------------------------------------
    /**
     * CopilotEquipmentType constructor.
     */
    public CopilotEquipmentType()
    {
        // Defaults to a heavy-duty truck, quickest routing, no toll restriction and no hazmat,
        // with road restrictions shown per profile. Ferries are avoided, borders and the state and
        // national network are allowed, and the speed limit and elevation are zero.
        // _equipmentTypeKey is not assigned here, so it stays 0.
        _key = new PrimaryKey();
        _governorSpeedLimitInMph = 0;
        _favorStateAndNationalNetwork = true;
        _elevationDiscouragedAboveInFeet = 0.0;
        _vehicleType = "TRUCK_HEAVY_DUTY";
        _routingType = "QUICKEST";
        _tollRoadUsage = "NO_RESTRICTION";
        _displayRoadRestrictionOnMap = "BASED_ON_PROFILE";
        _hazmatType = "NONE";
        _avoidFerries = true;
        _allowInternationalBorders = true;
    }

    /**
     * Copy CopilotEquipmentType constructor.
     */
    public CopilotEquipmentType(CopilotEquipmentType source)
    {
        // The copy shares the source's key and copies _equipmentTypeKey.
        _key = source.getKey();
        _equipmentTypeKey = source.getEquipmentTypeKey();
        // String fields share the same String instances as the source; Java strings are immutable,
        // so later setter calls on either object do not affect the other.
        _vehicleType = source.getVehicleType();
        _routingType = source.getRoutingType();
        _favorStateAndNationalNetwork = source.isFavorStateAndNationalNetwork();
        _tollRoadUsage = source.getTollRoadUsage();
        _avoidFerries = source.isAvoidFerries();
        _allowInternationalBorders = source.isAllowInternationalBorders();
        _displayRoadRestrictionOnMap = source.getDisplayRoadRestrictionOnMap();
        _elevationDiscouragedAboveInFeet = source.getElevationDiscouragedAboveInFeet();
        _governorSpeedLimitInMph = source.getGovernorSpeedLimitInMph();
        _hazmatType = source.getHazmatType();
    }

    //--------------------------------------------------------------------------------------------
    //Methods
    //--------------------------------------------------------------------------------------------
    

    @Override
    public String toString()
    {
        // Includes both keys, unlike getHash, so two instances with equal hashes can still print
        // differently.
        return "CopilotEquipmentType [_key=" + _key + "', _equipmentTypeKey='" + _equipmentTypeKey + "', " +
               "_vehicleType='" + _vehicleType + "', _routingType='" + _routingType + "', " +
               "_favorStateAndNationalNetwork=" + _favorStateAndNationalNetwork +
               ", _tollRoadUsage='" + _tollRoadUsage + "', _avoidFerries=" + _avoidFerries +
               ", _allowInternationalBorders=" + _allowInternationalBorders +
               ", _displayRoadRestrictionOnMap=" + _displayRoadRestrictionOnMap +
               ", _elevationDiscouragedAboveInFeet=" + _elevationDiscouragedAboveInFeet +
               ", _governorSpeedLimitInMph=" + _governorSpeedLimitInMph +
               ", _hazmatType=" + _hazmatType +
               "]";
    }

    @Override
    public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException
    {

        // Joins the ten routing settings with | in a fixed order that differs from the field
        // order, leaving both keys out, so profiles that differ only in keys hash the same. With
        // the defaults the input is
        // TRUCK_HEAVY_DUTY|QUICKEST|true|NO_RESTRICTION|true|0.0|0.0|NONE|BASED_ON_PROFILE|true.
        // Reordering or adding a segment changes every hash.
        return PlatformIndependentHash.create(
                _vehicleType + "|" + _routingType + "|" + _allowInternationalBorders + "|" + _tollRoadUsage
                + "|" + _avoidFerries + "|" + _elevationDiscouragedAboveInFeet + "|" + _governorSpeedLimitInMph
                + "|" + _hazmatType + "|" + _displayRoadRestrictionOnMap + "|"
                + _favorStateAndNationalNetwork);
    }

    @Override
    public PrimaryKey getKey()
    {
        return _key;
    }

    /**
     * The Copilot Equipment Type key.
     */
    public long getEquipmentTypeKey()
    {
        return _equipmentTypeKey;
    }

    /**
     * Not part of getHash, so changing it leaves the hash unchanged.
     */
    public void setEquipmentTypeKey(long value)
    {
        _equipmentTypeKey = value;
    }

    /**
     * The vehicle type.
     */
    public String getVehicleType()
    {
        return _vehicleType;
    }

    public void setVehicleType(String value)
    {
        _vehicleType = value;
    }

    /**
     * The routing type.
     */
    public String getRoutingType()
    {
        return _routingType;
    }

    public void setRoutingType(String value)
    {
        _routingType = value;
    }

    /**
     * If the state and national network is favored.
     */
    public boolean isFavorStateAndNationalNetwork()
    {
        return _favorStateAndNationalNetwork;
    }

    /**
     * Forms the last segment of the getHash input and prints as true or false.
     */
    public void setFavorStateAndNationalNetwork(boolean value)
    {
        _favorStateAndNationalNetwork = value;
    }

    /**
     * The toll road usage.
     */
    public String getTollRoadUsage()
    {
        return _tollRoadUsage;
    }

    public void setTollRoadUsage(String value)
    {
        _tollRoadUsage = value;
    }

    /**
     * If ferries are to be avoided.
     */
    public boolean isAvoidFerries()
    {
        return _avoidFerries;
    }

    public void setAvoidFerries(boolean value)
    {
        _avoidFerries = value;
    }

    /**
     * If international borders are allowed
     */
    public boolean isAllowInternationalBorders()
    {
        return _allowInternationalBorders;
    }

    public void setAllowInternationalBorders(boolean value)
    {
        _allowInternationalBorders = value;
    }

    /**
     * How road restrictions are displayed on the map.
     */
    public String getDisplayRoadRestrictionOnMap()
    {
        return _displayRoadRestrictionOnMap;
    }

    public void setDisplayRoadRestrictionOnMap(String value)
    {
        _displayRoadRestrictionOnMap = value;
    }

    /**
     * The elevation for which roads should be discouraged.
     */
    public double getElevationDiscouragedAboveInFeet()
    {
        return _elevationDiscouragedAboveInFeet;
    }

    public void setElevationDiscouragedAboveInFeet(double value)
    {
        _elevationDiscouragedAboveInFeet = value;
    }

    /**
     * The governor speed limit in MPH.
     */
    public double getGovernorSpeedLimitInMph()
    {
        return _governorSpeedLimitInMph;
    }

    /**
     * Stored as a double even though the default assigns the integer 0, so both toString and
     * getHash render it as 0.0.
     */
    public void setGovernorSpeedLimitInMph(double value)
    {
        _governorSpeedLimitInMph = value;
    }

    /**
     * The type of HAZMAT.
     */
    public String getHazmatType()
    {
        return _hazmatType;
    }

    /**
     * Any string is accepted; getHash places it between the governor limit and the map-display
     * setting.
     */
    public void setHazmatType(String value)
    {
        _hazmatType = value;
    }

    //--------------------------------------------------------------------------------------------
    //Members
    //--------------------------------------------------------------------------------------------
    private final PrimaryKey _key;
    private long _equipmentTypeKey;
    private String _vehicleType;
    private String _routingType;
    private boolean _favorStateAndNationalNetwork;
    private String _tollRoadUsage;
    private boolean _avoidFerries;
    private boolean _allowInternationalBorders;
    private String _displayRoadRestrictionOnMap;
    private double _elevationDiscouragedAboveInFeet;
    private double _governorSpeedLimitInMph;
    private String _hazmatType;
}
