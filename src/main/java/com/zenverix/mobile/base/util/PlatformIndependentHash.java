/*
 * Holds an MD5 digest as a value object that can be created from text or bytes and round-tripped
 * through Base64 with no line wrapping. The create overloads go from string to bytes, UTF8 by
 * default, then through MessageDigest. Their 16-byte result passes through setValue, which rejects
 * null or arrays of the wrong length.
 */
package com.zenverix.mobile.base.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Wraps a 16-byte MD5 digest. equals and hashCode are both based on the bytes.
 */
public class PlatformIndependentHash
{
    private byte[] _hash;

    public PlatformIndependentHash()
    {
        // The default value is 16 zero bytes, which fromString then replaces.
        _hash = new byte[16];
    }

    public PlatformIndependentHash(byte[] value)
    {
        setValue(value);
    }

    public byte[] getValue()
    {
        // Returns the internal array itself, so writing into it changes what equals and hashCode
        // see.
        return _hash;
    }

    public String getValueAsString()
    {
        return Base64.encodeToString(_hash, Base64.NO_WRAP);
    }

    public static PlatformIndependentHash fromString(String value)
    {
        PlatformIndependentHash hash = new PlatformIndependentHash();
        // Assigns the decoded bytes directly, so the stored length is whatever the Base64 decodes
        // to. A string from getValueAsString decodes back to 16 bytes.
        hash._hash = Base64.decode(value, Base64.NO_WRAP);

        return hash;
    }

    public static PlatformIndependentHash create(String string) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        return create(string, "UTF8");
    }

    public static PlatformIndependentHash create(String string, String encoding) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // An encoding name that is not recognised throws UnsupportedEncodingException before any
        // hashing happens.
        byte[] bytes = string.getBytes(encoding);

        return create(bytes);
    }

    public static PlatformIndependentHash create(byte[] bytes) throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(bytes);

        return new PlatformIndependentHash(md.digest());
    }

    private void setValue(byte[] value)
    {
        if(null == value)
        {
            throw new java.lang.IllegalArgumentException("Hash value cannot be null");
        }

        if(16 != value.length)
        {
            throw new IllegalArgumentException("MD5 hash must be 16-bytes long");
        }

        // Keeps a reference to the caller's array rather than a copy.
        _hash = value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        PlatformIndependentHash that = (PlatformIndependentHash) o;

        return Arrays.equals(_hash, that._hash);

    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(_hash);
    }
}
