// Stand-in for the Solvilio MX mobile barcode SDK: no MX reader on this machine. The reader stays unavailable and every connect fails.
package com.solvilio.mobile.barcode.sdk;

import java.util.List;

public class ReadResults
{
    private final List<ReadResult> _results;

    ReadResults(List<ReadResult> results)
    {
        _results = results;
    }

    public List<ReadResult> getSubResults()
    {
        return null;
    }

    public int getCount()
    {
        return _results.size();
    }

    public ReadResult getResultAt(int index)
    {
        return _results.get(index);
    }
}
