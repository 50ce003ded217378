package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Represents a previously composed or inbound text message.
 */
public class CannedTextMessage
        implements
        IPrimaryKeyed,
        IHashable
{
    //--------------------------------------------------------------------------------------------
    //Constants
    //--------------------------------------------------------------------------------------------

    /**
     * Identifies an invalid canned text message ID.
     */
    public static final int NULL_CANNED_TEXT_MESSAGE_ID = -1;

    //--------------------------------------------------------------------------------------------
    //Construction
    //--------------------------------------------------------------------------------------------
    /**
     * CannedTextMessage constructor.
     */
    public CannedTextMessage()
    {
        // A new message carries the -1 id to mark it as unassigned.
        this(new PrimaryKey(), NULL_CANNED_TEXT_MESSAGE_ID, "", "");
    }

    /**
     * CannedTextMessage constructor.
     * @param source CannedTextMessage to copy from.
     */
    public CannedTextMessage(CannedTextMessage source)
    {
        // The copy shares the source's PrimaryKey instance, so the copy and the original carry the
        // same key.
        this(source.getKey(), source.getId(), source.getRegionId(), source.getText());
    }

    /**
     * CannedTextMessage constructor.
     * @param key Primary key of CannedTextMessage.
     * @param id The id of the CannedTextMessage.
     * @param regionId The region id of the CannedTextMessage.
     * @param text The text of the CannedTextMessage.
     */
    public CannedTextMessage(PrimaryKey key, long id, String regionId, String text)
    {
        _key = key;
        _id = id;
        _regionId = regionId;
        _text = text;
    }
    //--------------------------------------------------------------------------------------------
    //Methods
    //--------------------------------------------------------------------------------------------
    

    /**
     * The region Id of the CannedTextMessage.
     */
    public String getRegionId()
    {
        return _regionId;
    }

    /**
     * The id of the CannedTextMessage.
     */
    public long getId()
    {
        return _id;
    }

    public void setRegionId(String value)
    {
        _regionId = value;
    }

    public String getText()
    {
        return _text;
    }

    public void setText(String value)
    {
        _text = value;
    }

    public void setId(long value)
    {
        _id = value;
    }

    @Override
    public PrimaryKey getKey()
    {
        return _key;
    }

    public void setKey(PrimaryKey value)
    {
        _key = value;
    }

    @Override
    public String toString()
    {
        // Nulls are printed as empty strings, and Locale.US keeps the digit format fixed, so
        // getHash gets the same input on every device. For example, id 5, region "R", text "Hi"
        // becomes "5|R|Hi".
        return String.format(Locale.US, "%d|%s|%s", getId(), (getRegionId() == null) ? "" : getRegionId(),
                             (getText() != null) ? getText() : "");
    }

    @Override
    public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        return PlatformIndependentHash.create(toString());
    }

    //--------------------------------------------------------------------------------------------
    //Members
    //--------------------------------------------------------------------------------------------
    private PrimaryKey _key;
    private long _id;
    private String _regionId;
    private String _text;
}
