/*
 * Carries a logon request: user id, region id, a hashed user value and a co-driver flag. The
 * strings start empty rather than null, and the flag starts false.
 */
package com.zenverix.mobile.base.messaging.entities;

public class LogonMessage extends Message {
  public static final String START_TAG = "LogonMessage";
  private String _userId;
  private String _regionId;
  private String _hashedUser;
  private boolean _isCoDriver;

  public LogonMessage() {
    super(MessageType.Logon);
    _userId = "";
    _regionId = "";
    _hashedUser = "";
    _isCoDriver = false;
  }

  /**
   * The region comes first and the user second. Swapping the two strings still compiles, so
   * callers must keep this order.
   */
  public LogonMessage(String regionId, String userId, String hashedUser, boolean isCoDriver) {
    this();

    setRegionId(regionId);
    setUserId(userId);
    setHashedUser(hashedUser);
    setIsCoDriver(isCoDriver);
  }

  /**
   * Adds user, region and hashed user after the base text. The co-driver flag is not printed.
   */
  @Override
  public String toString() {
    return super.toString() + " LogonMessage [_userId=" + _userId + ", _regionId=" + _regionId + ", _hashedUser=" + _hashedUser + "]";
  }

  public String getUserId() {
    return _userId;
  }

  public void setUserId(String userId) {
    _userId = userId;
  }

  public String getRegionId() {
    return _regionId;
  }

  public void setRegionId(String regionId) {
    _regionId = regionId;
  }

  public String getHashedUser() {
    return _hashedUser;
  }

  public void setHashedUser(String hashedUser) {
    _hashedUser = hashedUser;
  }

  public boolean isCoDriver() {
    return _isCoDriver;
  }

  public void setIsCoDriver(boolean isCoDriver) {
    _isCoDriver = isCoDriver;
  }
}
