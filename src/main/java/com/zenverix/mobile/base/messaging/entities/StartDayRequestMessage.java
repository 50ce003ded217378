/*
 * Builds the request sent to start the day, as a StartDayRequest message. The full constructor
 * takes a region, user credentials, a service location and a maintenance items hash. From the
 * credentials it keeps only the user ID and a hashed form produced by UserCredentialsHash, not the
 * credentials object. That constructor always sets canGenerateStopsFromGps to true, while the
 * no-argument constructor leaves it false and starts the position as a new Coordinate.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.MaintenanceItemsHash;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.util.UserCredentialsHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class StartDayRequestMessage extends Message
{
    private String _regionId;

    private String _userId;

    private String _hashedUser;

    private ServiceLocationIdentity _location;

    private boolean _canGenerateStopsFromGps;

    private Coordinate _position;

    private MaintenanceItemsHash _maintenanceItemsHash;

    /**
     * Used on its own, this leaves the flag false and every field except the position null.
     */
    public StartDayRequestMessage()
    {
        super(MessageType.StartDayRequest);
        _position = new Coordinate();
    }

    public StartDayRequestMessage(String regionId, UserCredentials userCredentials, ServiceLocationIdentity location, MaintenanceItemsHash maintenanceItemsHash)
    {
        // Runs the no-argument constructor first, so the message type and the default position are
        // set before the other fields.
        this();

        setRegionId(regionId);
        setUserCredentials(userCredentials);
        setLocation(location);
        setCanGenerateStopsFromGps(true);
        setMaintenanceItemsHash(maintenanceItemsHash);
    }

    public String getRegionId()
    {
        return _regionId;
    }

    public void setRegionId(String regionId)
    {
        _regionId = regionId;
    }

    public String getUserId()
    {
        return _userId;
    }

    public void setUserId(String userId)
    {
        _userId = userId;
    }

    public String getHashedUser()
    {
        return _hashedUser;
    }

    public void setHashedUser(String hashedUser)
    {
        _hashedUser = hashedUser;
    }

    public ServiceLocationIdentity getLocation()
    {
        return _location;
    }

    public void setLocation(ServiceLocationIdentity location)
    {
        _location = location;
    }

    /**
     * Sets the user ID before hashing. If hashing throws NoSuchAlgorithmException or
     * UnsupportedEncodingException, the stack trace is printed, the user ID stays set and the
     * hashed user keeps its previous value, which is null on a new message. A null credentials
     * argument throws NullPointerException at the first line.
     */
    public void setUserCredentials(UserCredentials credentials)
    {
        setUserId(credentials.getId());
        try
        {
            setHashedUser(new UserCredentialsHash(credentials).getValueAsString());
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Flag that tells whether Stops may be generated from GPS
     */
    public boolean canGenerateStopsFromGps()
    {
        return _canGenerateStopsFromGps;
    }

    public void setCanGenerateStopsFromGps(boolean canGenerateStopsFromGps)
    {
        _canGenerateStopsFromGps = canGenerateStopsFromGps;
    }

    public MaintenanceItemsHash getMaintenanceItemsHash()
    {
        return _maintenanceItemsHash;
    }

    public void setMaintenanceItemsHash(MaintenanceItemsHash maintenanceItemsHash)
    {
        _maintenanceItemsHash = maintenanceItemsHash;
    }

    public Coordinate getPosition()
    {
        return _position;
    }

    public void setPosition(Coordinate position)
    {
        _position = position;
    }
}
