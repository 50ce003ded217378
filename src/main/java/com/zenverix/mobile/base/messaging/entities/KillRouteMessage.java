/*
 * Tells a client its route is ended, with a reason that starts as KillRoute and can be changed
 * through setReason.
 */
package com.zenverix.mobile.base.messaging.entities;

public class KillRouteMessage extends Message {
  private ReasonCode _reason;

  public KillRouteMessage() {
    super(MessageType.KillRoute);
    setReason(ReasonCode.KillRoute);
  }

  public enum ReasonCode {
    KillRoute, NoRoute, NoDevice, InvalidWorker
  }

  public ReasonCode getReason() {
    return _reason;
  }

  public void setReason(ReasonCode reason) {
    _reason = reason;
  }

}
