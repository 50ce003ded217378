/*
 * Links a consignee name to a service location identity and gives the record a primary key. Only
 * the key is set at construction; the location identity and consignee stay null until their
 * setters are called.
 */
package com.zenverix.mobile.base.entities;

/**
 * Represents the consignee history.
 */
public class ConsigneeHistory
        implements
        IPrimaryKeyed
{
    //--------------------------------------------------------------------------------------------
    //Construction
    //--------------------------------------------------------------------------------------------
    /**
     * ConsigneeHistory constructor
     */
    public ConsigneeHistory()
    {
        // A fresh key for each instance; there is no setter, so it never changes after
        // construction.
        _primaryKey = new PrimaryKey();
    }
    //--------------------------------------------------------------------------------------------
    //Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public PrimaryKey getKey()
    {
        return _primaryKey;
    }

    /**
     * The identity of the service location.
     */
    public ServiceLocationIdentity getLocationIdentity()
    {
        return _locationIdentity;
    }

    public void setLocationIdentity(ServiceLocationIdentity value)
    {
        // Stored as given, not copied, so the caller and this record share the same identity
        // object.
        _locationIdentity = value;
    }

    public String getConsignee()
    {
        return _consignee;
    }

    public void setConsignee(String value)
    {
        _consignee = value;
    }

    //--------------------------------------------------------------------------------------------
    //Members
    //--------------------------------------------------------------------------------------------
    private ServiceLocationIdentity _locationIdentity;
    private String _consignee;
    private PrimaryKey _primaryKey;
}
