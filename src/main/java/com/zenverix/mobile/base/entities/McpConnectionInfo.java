/*
 * Records one messaging address together with when it was last used and when connection and
 * network attempts last ran and last succeeded. Each instance is keyed by a PrimaryKey that it
 * creates for itself. All dates start null and change only through their setters, and toString
 * lists every field including the key.
 */
package com.zenverix.mobile.base.entities;

import java.util.Date;

public class McpConnectionInfo implements IPrimaryKeyed
{
    private String _address;
    private Date _lastUsed;
    private Date _lastConnectionAttempt;
    private Date _lastConnectionSuccess;
    private Date _lastNetworkAttempt;
    private Date _lastNetworkSuccess;
    /**
     * Final and created with the object, so getKey never returns null and returns the same
     * instance on every call.
     */
    private final PrimaryKey _key = new PrimaryKey();
    
    @Override
    public PrimaryKey getKey()
    {
        return _key;
    }
    
    public String getAddress()
    {
        return _address;
    }
    public void setAddress(String address)
    {
        _address = address;
    }
    
    public Date getLastConnectionAttempt()
    {
        return _lastConnectionAttempt;
    }
    public void setLastConnectionAttempt(Date lastConnectionAttempt)
    {
        _lastConnectionAttempt = lastConnectionAttempt;
    }

    public Date getLastConnectionSuccess()
    {
        return _lastConnectionSuccess;
    }
    public void setLastConnectionSuccess(Date lastConnectionSuccess)
    {
        _lastConnectionSuccess = lastConnectionSuccess;
    }
    
    public Date getLastNetworkAttempt()
    {
        return _lastNetworkAttempt;
    }
    public void setLastNetworkAttempt(Date lastNetworkAttempt)
    {
        _lastNetworkAttempt = lastNetworkAttempt;
    }
    
    public Date getLastNetworkSuccess()
    {
        return _lastNetworkSuccess;
    }
    public void setLastNetworkSuccess(Date lastNetworkSuccess)
    {
        _lastNetworkSuccess = lastNetworkSuccess;
    }

    public Date getLastUsed()
    {
        return _lastUsed;
    }
    public void setLastUsed(Date lastUsed)
    {
        _lastUsed = lastUsed;
    }

    /**
     * Dates print through Date.toString, and unset fields print as null.
     */
    @Override
	public String toString() {
		return "McpConnectionInfo{" +
				"_address='" + _address + '\'' +
				", _lastUsed=" + _lastUsed +
				", _lastConnectionAttempt=" + _lastConnectionAttempt +
				", _lastConnectionSuccess=" + _lastConnectionSuccess +
				", _lastNetworkAttempt=" + _lastNetworkAttempt +
				", _lastNetworkSuccess=" + _lastNetworkSuccess +
				", _key=" + _key +
				'}';
	}
}
