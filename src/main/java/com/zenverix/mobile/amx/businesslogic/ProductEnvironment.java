/*
 * Holds one product environment as three mutable strings (an id, a name and a URL), set in the
 * constructor and changeable through setters. ProductEnvironmentHelper matches environments by
 * getId. toString prints all three fields.
 */
package com.zenverix.mobile.amx.businesslogic;

public class ProductEnvironment
{
    private String _id;
    private String _name;
    private String _url;

    public ProductEnvironment(String inId, String inName, String inUrl)
    {
        _id = inId;
        _name = inName;
        _url = inUrl;
    }

    public String getId()
    {
        return _id;
    }

    public void setId(String inId)
    {
        _id = inId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String inName)
    {
        _name = inName;
    }

    public String getUrl()
    {
        return _url;
    }

    public void setUrl(String inUrl)
    {
        _url = inUrl;
    }

    @Override
    public String toString()
    {
        return "ProductEnvironment{" +
                "_id='" + _id + '\'' +
                ", _name='" + _name + '\'' +
                ", _url='" + _url + '\'' +
                '}';
    }
}
