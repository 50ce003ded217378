/*
 * Carries one position report: a coordinate, the time it was taken, a speed and a free-text note,
 * under the Gps message type. Every field starts with a value, so none reads as null until a
 * setter stores one.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.util.Clock;

import java.util.Date;

public class GpsMessage extends Message {
  public static final String START_TAG = "GpsMessage";
  private Coordinate _position;
  private Date _positionDate;
  private int _speed;
  private String _information;

  /**
   * Defaults are an empty Coordinate, a position date from its own Clock.currentGMT() call
   * (separate from the base message time), speed -1 and empty information.
   */
  public GpsMessage() {
    super(MessageType.Gps);

    _position = new Coordinate();
    _positionDate = Clock.currentGMT();
    _speed = -1;
    _information = "";
  }

  public Coordinate getPosition() {
    return _position;
  }

  public void setPosition(Coordinate position) {
    _position = position;
  }

  public Date getPositionDate() {
    return _positionDate;
  }

  public void setPositionDate(Date positionDate) {
    _positionDate = positionDate;
  }

  public int getSpeed() {
    return _speed;
  }

  public void setSpeed(int speed) {
    _speed = speed;
  }

  public String getInformation() {
    return _information;
  }

  public void setInformation(String information) {
    _information = information;
  }
}
