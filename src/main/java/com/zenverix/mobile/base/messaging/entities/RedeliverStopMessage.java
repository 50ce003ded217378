/*
 * Carries the details of a redelivered stop in a message of type RedeliverStop. It holds the id of
 * the redelivered stop, the id of the original stop, a notification id and a stop sequence. Each
 * value is a plain field read and written through its own accessor pair. Nothing is checked or
 * derived, and each number stays zero until its setter runs.
 */
package com.zenverix.mobile.base.messaging.entities;

public class RedeliverStopMessage extends Message {

   private long _redeliveredStopId;
   private long _originalStopId;
   private int _notificationId;
   private int _stopSequence;

   public RedeliverStopMessage() {
      super(MessageType.RedeliverStop);
   }

   public long getRedeliveredStopId() {
      return _redeliveredStopId;
   }

   public void setRedeliveredStopId( long redeliveredStopId ) {
      _redeliveredStopId = redeliveredStopId;
   }

   public long getOriginalStopId() {
      return _originalStopId;
   }

   public void setOriginalStopId( long originalStopid ) {
      _originalStopId = originalStopid;
   }

   public int getNotificationId() {
      return _notificationId;
   }

   public void setNotificationId( int notificationId ) {
      _notificationId = notificationId;
   }

   public int getStopSequence() {
      return _stopSequence;
   }

   public void setStopSequence( int stopSequence ) {
      this._stopSequence = stopSequence;
   }

   @Override
   public String toString() {
      // Only the two stop ids and the notification id appear in this text; the stop sequence is
      // not part of it.
      return "RedeliverStopMessage [_redeliveredStopId=" + _redeliveredStopId + ", _originalStopId=" + _originalStopId + ", _notificationId=" + _notificationId + "]";
   }
}
