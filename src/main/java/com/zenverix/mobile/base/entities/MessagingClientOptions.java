/*
 * Holds the URI, customer key, region and brand used to reach the messaging server, substituting
 * sentinel values for a missing URI or region so those fields are never null. valueOf turns an
 * address string into a URI, retrying with an http prefix when parsing fails. areValid reports
 * whether the URI and region differ from the sentinels and a brand is present. All fields are
 * final, and equals compares all four of them.
 */
package com.zenverix.mobile.base.entities;

import java.net.URI;

/**
 * Any and all client-side options needed to communicate with the MCP.
 *
 */
public class MessagingClientOptions
{
    public MessagingClientOptions(URI uri, long custPkey, String region, ApplicationBrand brand)
    {
        // A null address becomes the sentinel null URI and a null region becomes the "*None"
        // placeholder, so areValid later reports false instead of getUri or getRegion returning
        // null.
        _uri = null == uri ? valueOf(getNullUriString()) : uri;
        _customerPkey = custPkey;
        _region = null == region ? getNullRegion() : region;
        _brand = null == brand ? ApplicationBrand.getDefaultBrand() : brand;
    }

    public MessagingClientOptions()
    {
        // The default object holds the sentinel URI and region plus a -1 key, so areValid always
        // returns false for it.
        this(null, -1L, null, null);
    }

    @Override
    public String toString()
    {
        return "MessagingClientOptions [_region=" + _region + ", _uri=" + _uri + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit key into an int by XORing its high and low halves. Brand is left out of
        // the hash, but equal objects still hash equally because equals also requires the brands
        // to match.
        result = prime * result + (int) (_customerPkey ^ (_customerPkey >>> 32));
        result = prime * result + ((_region == null) ? 0 : _region.hashCode());
        result = prime * result + ((_uri == null) ? 0 : _uri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null)
        {
            return false;
        }
        if(getClass() != obj.getClass())
        {
            return false;
        }
        final MessagingClientOptions other = (MessagingClientOptions)obj;
        if(_customerPkey != other._customerPkey)
        {
            return false;
        }
        if(_region == null)
        {
            if(other._region != null)
            {
                return false;
            }
        }
        else if(!_region.equals(other._region))
        {
            return false;
        }
        if(getUri() == null)
        {
            if(other._uri != null)
            {
                return false;
            }
        }
        else if(!_uri.equals(other._uri))
        {
            return false;
        }
        if(_brand == null)
        {
            if(other._brand != null)
            {
                return false;
            }
        }
        else if(!_brand.equals(other._brand))
        {
            return false;
        }
        return true;
    }

    /**
     * Parses the given address. If it can't be parsed and doesn't have a scheme, assume http.
     * If it still can't be parsed, the null URI is returned.
     *
     * @param inURI address to parse
     * @return the parsed URI
     */
    public static URI valueOf(String inURI)
    {
        URI uri;
        try
        {
            uri = URI.create(inURI);
        }
        catch(Exception ex)
        {
            if(!inURI.startsWith("http"))
            {
                inURI = "http://" + inURI;
            }
            try
            {
                uri = URI.create(inURI);
            }
            catch(Exception e)
            {
                uri = URI.create(getNullUriString());
            }
        }
        return uri;
    }

    public boolean areValid()
    {
        // The URI's string form and the region are compared against the sentinels ignoring letter
        // case.
        return (!getUri().toString().equalsIgnoreCase(getNullUriString()) &&
                !getRegion().equalsIgnoreCase(getNullRegion()) &&
                getBrand() != null);
    }

    public static String getNullRegion()
    {
        return NullRegionId;
    }

    public static String getNullUriString()
    {
        return NullUriString;
    }

    public String getRegion()
    {
        return _region;
    }
    public URI getUri()
    {
        return _uri;
    }
    public ApplicationBrand getBrand()
    {
        return _brand;
    }
    public long getCustomerPkey()
    {
        return _customerPkey;
    }

    private final static String NullRegionId = "*None";
    private final static String NullUriString = "http://1.1.1.1:0/";

    private final URI _uri;
    private final long _customerPkey;
    private final String _region;
    private final ApplicationBrand _brand;
}
