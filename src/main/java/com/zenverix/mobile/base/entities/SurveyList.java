/*
 * Holds a list of surveys with their questions and an updated flag, and gives the list one
 * combined hash built from its surveys' hashes.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SurveyList implements IHashable
{
    public SurveyList()
    {
        _list = new ArrayList<SurveyWithQuestions>();
        _isUpdated = false;

    }

    /**
     * The given list is kept as is, not copied, so later changes to it show up here.
     */
    public SurveyList(List<SurveyWithQuestions> list, boolean isUpdated)
    {
        _list = new ArrayList<SurveyWithQuestions>();
        _isUpdated = isUpdated;
        _list = list;
    }

    @Override
    public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // Seeded with the hash of an empty string, which is also what an empty list returns.
        PlatformIndependentHash hash = PlatformIndependentHash.create("");

        // Each survey's hash is XORed in byte by byte, so the result does not depend on list
        // order. Two surveys with equal hashes cancel each other out.
        for (SurveyWithQuestions swq : getList())
        {
            PlatformIndependentHash target = swq.getHash();
            for (int i = 0; i < target.getValue().length; i++)
            {
                hash.getValue()[i] = (byte)(hash.getValue()[i] ^ (target.getValue()[i]));
            }
        }

        return hash;
    }

    public List<SurveyWithQuestions> getList()
    {
        return _list;
    }

    public void setList(List<SurveyWithQuestions> list)
    {
        _list = list;
    }

    public boolean isUpdated()
    {
        return _isUpdated;
    }

    public void setIsUpdated(boolean isUpdated)
    {
        _isUpdated = isUpdated;
    }

    private List<SurveyWithQuestions> _list;
    private boolean _isUpdated;
}
