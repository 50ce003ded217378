package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
  * @class ScreenComponentList
  *
  * @brief This class houses the methods to manage the list of the screen components. 
 */
public class ScreenComponentList
        implements IHashable
{
    private boolean _isUpdated;
    private List<ScreenComponent> _list;


    /**
     * @brief The ScreenComponentList class constructor.
     * 
     * <b>
     * The ScreenComponentList method instantiates a new ScreenComponentList object 
     * to hold the list of ScreenComponent entities for use by components throughout the application. 
     * </b>
     */
    public ScreenComponentList()
    {
		// The list starts empty and not updated.
		this(new ArrayList<ScreenComponent>(), false);
    }
    

    /**
     * @brief The ScreenComponentList class constructor with the list and _isUpdated parameters.
     * 
     * <b>
     * This method handles storing values for the ScreenComponentList. 
	 * </b>
     * 
     * @param list is the ArrayList object to be stored in the ScreenComponentList object. 
	 * @param isUpdated is a parameter that represents the _isUpdated value of the ScreenComponentList. True for updated false for NOT updated. 
     */
    public ScreenComponentList(List<ScreenComponent> list, boolean isUpdated)
    {
        _isUpdated = isUpdated;
        // The caller's list is kept as is, not copied, so changes made through either reference
        // show in both.
        _list = list;
    }

    /**
     * @brief An accessor method that returns the stored value of the _isUpdated property.
     * 
     * 
     * @return a boolean representing the _isUpdated property.
     */
    public boolean isUpdated()
    {
        return _isUpdated;
    }

    /**
     * @brief A mutator method used to set the _isUpdated property.
     * 
     * 
     * @param isUpdated boolean status to assign to the _isUpdated property.
     */
    public void setIsUpdated(boolean isUpdated)
    {
        _isUpdated = isUpdated;
    }

    /**
     * @brief An accessor method that returns the stored value of the _list property.
     * 
     * 
     * @return an ArrayList representing the _list property.
     */
    public List<ScreenComponent> getList()
    {
        return _list;
    }

    /**
     * @brief A mutator method used to set the _list property.
     * 
     * 
     * @param list ArrayList to assign to the _list property.
     */
    public void setList(List<ScreenComponent> list)
    {
        _list = list;
    }

    /**
     * Each component hash is XORed into the result, so list order does not change the hash, and
     * two components with the same hash cancel each other out.
     */
    @Override
    public PlatformIndependentHash getHash()
            throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // The ScreenComponentList entity object does not have an entry for a Hash property.
        // The return value is created based on the current property values of contained ScreenComponent objects
        // and returned to the calling statement.

        PlatformIndependentHash hash = PlatformIndependentHash.create("");

        for (ScreenComponent component : getList())
        {
            PlatformIndependentHash componenthash = component.getHash();

            // Assumes every component hash has the same length as this starting hash.
            for (int i = 0; i < hash.getValue().length; ++i)
            {
                hash.getValue()[i] ^= componenthash.getValue()[i];
            }
        }

        return hash;
    }
}
