/*
 * Asks for assigned routes for a region and user, all three values set separately through setters.
 */
package com.zenverix.mobile.base.messaging.entities;

public class AssignedRoutesRequestMessage extends Message {

    private String _regionId;
    private String _userId;
    /**
     * Stored independently of _userId; nothing here derives one from the other.
     */
    private String _hashedUser;

    public AssignedRoutesRequestMessage() {
        super(MessageType.AssignedRoutesRequest);
    }

    public String getRegionId() {
        return _regionId;
    }

    public void setRegionId(String regionId) {
        _regionId = regionId;
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }

    public String getHashedUser() {
        return _hashedUser;
    }

    public void setHashedUser(String hashedUser) {
        _hashedUser = hashedUser;
    }
}
