/*
 * Gives every message a fixed type, an id, a timestamp, a primary key, a force-send flag and a
 * data size. Subclasses pass their type to the constructor, which sets the id to -1 and takes the
 * time from Clock.currentGMT(). Equality and hashing use only id, time and type, and equals also
 * requires the exact same runtime class.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.IPrimaryKeyed;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.util.Clock;

import java.util.Date;

/**
 * Base message class for all message types.
 * 
 * 
 */
public abstract class Message implements IPrimaryKeyed {
  private final MessageType _type;
  private long _id;
  private Date _time;
  private PrimaryKey _key;
  private boolean _forceSend;
  /**
   * The constructor does not set this, so it reads 0 until setDataSize is called.
   */
  private long _dataSize;

  public Message(MessageType type) {
    _type = type;
    _id = -1;
    _time = Clock.currentGMT();
    _key = new PrimaryKey();
    _forceSend = false;
  }

  public Message(MessageType type, long id, Date time) {
    this(type);
    setId(id);
    setTime(time);
  }

  @Override
  public String toString() {
    return "Message [_type=" + _type + ", _id=" + _id + ", _time=" + _time + "]";
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Folds the 64-bit id into 32 bits. For the default id -1, -1 ^ (-1 >>> 32) is
    // 0xFFFFFFFF00000000, whose low half casts to 0, so result becomes 31 after this step.
    result = 31 * result + (int) (_id ^ (_id >>> 32));
    result = 31 * result + ((_time == null) ? 0 : _time.hashCode());
    result = 31 * result + ((_type == null) ? 0 : _type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires an exact class match, so two different subclasses never compare equal even when id,
    // time and type match.
    if (getClass() != obj.getClass()) {
      return false;
    }
    Message other = (Message) obj;
    if (_id != other._id) {
      return false;
    }
    if (_time == null) {
      if (other._time != null) {
        return false;
      }
    } else if (!_time.equals(other._time)) {
      return false;
    }
    if (_type != other._type) {
      return false;
    }
    return true;
  }

  public MessageType getType() {
    return _type;
  }

  public long getId() {
    return _id;
  }

  @Override
  public PrimaryKey getKey() {
    return _key;
  }

  public void setId(long id) {
    _id = id;
  }

  public Date getTime() {
    return _time;
  }

  public void setTime(Date time) {
    _time = time;
  }

  public void setDataSize(long dataSize) {
    _dataSize = dataSize;
  }

  public long getDataSize() {
    return _dataSize;
  }

  public void setForceSend(boolean forceSend) {
    _forceSend = forceSend;
  }

  public boolean getForceSend() {
    return _forceSend;
  }

  public long getExtraDataSize() {
    return 0;
  }
}
