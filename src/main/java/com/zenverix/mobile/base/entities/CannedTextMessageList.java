/*
 * Wraps a list of canned text messages with a flag saying whether the list is an update, and
 * reduces the whole list to one hash. The list passed in is kept as given, not copied, so later
 * changes to it show up in getList and in the hash.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a list of CannedTextMessages.
 */
public class CannedTextMessageList
        implements
        IHashable
{
    //--------------------------------------------------------------------------------------------
    //Construction
    //--------------------------------------------------------------------------------------------
    /**
     * CannedTextMessageList constructor.
     */
    public CannedTextMessageList()
    {
        // Defaults to an empty, mutable list that is not marked as an update.
        this(new ArrayList<CannedTextMessage>(), false);
    }

    /**
     * CannedTextMessageList constructor.
     * @param list List of CannedTextMessages.
     * @param isUpdated If is an update message.
     */
    public CannedTextMessageList(List<CannedTextMessage> list, boolean isUpdated)
    {
        _isUpdated = isUpdated;
        _list = list;
    }
    //--------------------------------------------------------------------------------------------
    //Methods
    //--------------------------------------------------------------------------------------------
    

    @Override
    public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // Starts from the hash of the empty string, so an empty list yields exactly that hash.
        PlatformIndependentHash result = PlatformIndependentHash.create("");
        PlatformIndependentHash compositeHash;

        // Combine the hashes of all messages by XOR so that the order of the list does not matter
        for (CannedTextMessage message : getList())
        {
            compositeHash = message.getHash();
            for (int i = 0; i < result.getValue().length; ++i)
            {
                // For messages A then B the value is H("") ^ H(A) ^ H(B), the same as for B then
                // A. Because x ^ x is zero, a message listed twice contributes nothing to the
                // result.
                result.getValue()[i] ^= compositeHash.getValue()[i];
            }
        }

        return result;
    }

    public List<CannedTextMessage> getList()
    {
        return _list;
    }

    public void setList(List<CannedTextMessage> value)
    {
        _list = value;
    }

    public boolean getIsUpdated()
    {
        return _isUpdated;
    }

    public void setIsUpdated(boolean value)
    {
        _isUpdated = value;
    }

    //--------------------------------------------------------------------------------------------
    //Members
    //--------------------------------------------------------------------------------------------
    private List<CannedTextMessage> _list;
    private boolean _isUpdated;
}
