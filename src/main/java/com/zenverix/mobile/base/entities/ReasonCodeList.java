/*
 * Holds reason codes in a live list with an update flag and combines their hashes into one, while
 * subclasses supply a blank instance of their code type.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public abstract class ReasonCodeList<T extends IReasonCode & IHashable> implements IHashable
{
    private boolean _isUpdated;
    private List<T> _list;

    protected ReasonCodeList() {
        _list = new ArrayList<T>();
    }

    public List<T> getList()
    {
        return _list;
    }

    @Override
    public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Starts from the hash of an empty string and XORs in each entry's hash byte by byte, so
        // list order does not matter and entries with equal hashes cancel out; each entry hash
        // must be at least as long.
        PlatformIndependentHash hash = PlatformIndependentHash.create("");
        for(T reason : _list) {
            PlatformIndependentHash reasonHash = reason.getHash();
            for(int i=0; i<hash.getValue().length; ++i) {
                hash.getValue()[i] = (byte)(hash.getValue()[i] ^ reasonHash.getValue()[i]);
            }
        }
        return hash;
    }

    public boolean isUpdate() {
        return _isUpdated;
    }

    public void setUpdate(boolean isUpdate) {
        _isUpdated = isUpdate;
    }

    public abstract T getInstanceOfReasonCodeType();
}
