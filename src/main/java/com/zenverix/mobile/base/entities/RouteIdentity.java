package com.zenverix.mobile.base.entities;

import java.util.Date;

/**
 * Represents a route identity object.
 */
public class RouteIdentity implements IRouteIdentity {

    /** The region. */
    private String _region;

    /** The identifier for the route. */
    private String _id;

    /** The date. */
    private Date _date;

    /** The server route key. */
    private PrimaryKey _serverRouteKey;

    /** Ctor that initializes a new instance of the RouteIdentity class. */
    public RouteIdentity() {
    }

    /**
     * Ctor that initializes a new instance of the RouteIdentity class.
     * @param region The region.
     * @param id The identifier.
     * @param date The date.
     */
    public RouteIdentity(String region, String id, Date date) {
        // The server route key starts as an empty key here. The no-argument constructor leaves it
        // and every other field null.
        _region = region;
        _id = id;
        _date = date;
        _serverRouteKey = new PrimaryKey();
    }

    /**
     * Gets the region.
     *
     * @return The region.
     */
    @Override
    public String getRegion() {
        return _region;
    }

    /**
     * Gets the identifier for the route.
     *
     * @return The identifier for the route.
     */
    @Override
    public String getId() {
        return _id;
    }

    /**
     * Gets the date.
     *
     * @return The date.
     */
    @Override
    public Date getDate() {
        return _date;
    }

    public void setRegion(String region) {
        _region = region;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setDate(Date date) {
        _date = date;
    }

    @Override
    public String toString() {
        // There is no "=" after the server route key label, so the value follows the name
        // directly.
        return "RouteIdentity [_region=" + _region + ", _id=" + _id + ", _date=" + _date + ", _serverRouteKey" + _serverRouteKey + "]";
    }

    public PrimaryKey getServerRouteKey() {
        return _serverRouteKey;
    }

    public void setServerRouteKey(PrimaryKey serverKey) {
        this._serverRouteKey = serverKey;
    }
}
