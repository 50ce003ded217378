package com.zenverix.mobile.base.entities;

/**
 * Represents an Address associated with a service location.
 */
public class Address
{
    //--------------------------------------------------------------------------------------------
    //Construction
    //--------------------------------------------------------------------------------------------
    /**
     * Address contructor.
     */
    public Address()
    {
        // Every field starts as an empty string rather than null, so isAddressBlank can call
        // isEmpty on each field without a null check.
        this("", "", "", "", "", "", "");
    }

    /**
     * Address constructor.
     * @param line1 The first line of the address.
     * @param line2 The second line of the address.
     * @param region1 The first region the address is located in.
     * @param region2 The second region the address is located in.
     * @param region3 The third region the address is located in.
     * @param country The country the address is located in.
     * @param postalCode The postal code of the address.
     */
    public Address(String line1, String line2, String region1, String region2, String region3,
                   String country, String postalCode)
    {
        _line1 = line1;
        _line2 = line2;
        _region1 = region1;
        _region2 = region2;
        _region3 = region3;
        _country = country;
        _postalCode = postalCode;
    }

    /**
     * Address constructor.
     * @param address Address to copy information from.
     */
    public Address(Address address)
    {
        // Strings are immutable, so sharing the source's references gives an independent copy;
        // later setters on either object do not affect the other.
        this(address._line1, address._line2, address._region1, address._region2, address._region3,
             address._country, address._postalCode);
    }
    //--------------------------------------------------------------------------------------------
    //Methods
    //--------------------------------------------------------------------------------------------
    

    public String getLine1()
    {
        return _line1;
    }

    public void setLine1(String line1)
    {
        _line1 = line1;
    }

    public String getLine2()
    {
        return _line2;
    }

    public void setLine2(String line2)
    {
        _line2 = line2;
    }

    public String getRegion1()
    {
        return _region1;
    }

    public void setRegion1(String region1)
    {
        _region1 = region1;
    }

    public String getRegion2()
    {
        return _region2;
    }

    public void setRegion2(String region2)
    {
        _region2 = region2;
    }

    public String getRegion3()
    {
        return _region3;
    }

    public void setRegion3(String region3)
    {
        _region3 = region3;
    }

    public String getPostalCode()
    {
        return _postalCode;
    }

    public void setPostalCode(String postalCode)
    {
        _postalCode = postalCode;
    }

    public String getCountry()
    {
        return _country;
    }

    public void setCountry(String country)
    {
        _country = country;
    }

    /**
     * Country is left out of the check, so an address holding only a country still counts as
     * blank. A field set to null through a setter makes this throw.
     */
    public boolean isAddressBlank()
    {
        return _line1.isEmpty() && _line2.isEmpty() && _region1.isEmpty() && _region2.isEmpty() &&
               _region3.isEmpty() && _postalCode.isEmpty();
    }

    //--------------------------------------------------------------------------------------------
    //Members
    //--------------------------------------------------------------------------------------------
    private String _line1;
    private String _line2;
    private String _region1;
    private String _region2;
    private String _region3;
    private String _country;
    private String _postalCode;
}
