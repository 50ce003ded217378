/*
 * Holds one task's state: where it is performed, its screen component type, whether it is required
 * or complete, and the stop, order and survey assignment it belongs to. The performed-at value,
 * the type and the primary key are fixed at construction. Every other field changes through
 * setters.
 */
package com.zenverix.mobile.base.entities;

public class Task implements IPrimaryKeyed
{
   /**
    * A fresh key is created for each instance and is never replaced.
    */
   private final PrimaryKey _key = new PrimaryKey();

   private final PerformedAt _performedAt;
   private boolean _isRequired;
   private boolean _isComplete;
   private long _internalStopId;
   private String _orderId;
   private long _internalSurveyAssignmentId;

   private final ScreenComponentType _type;

   /**
    * This constructor leaves the stop id and the survey assignment id at 0 and the order id null.
    * The task is not complete until setIsComplete(true) is called.
    */
   public Task(PerformedAt performedAt,
               ScreenComponentType type,
               boolean isRequired)
   {
      _type = type;
      _performedAt = performedAt;
      _isRequired = isRequired;
   }

   public Task(PerformedAt performedAt,
               IStopIdentity stopId,
               ScreenComponentType type,
               boolean isRequired)
   {
      // Delegates first so the three shared fields are set. It then copies only the internal stop
      // id from the identity; a null stopId throws here.
      this(performedAt, type, isRequired);
      _internalStopId = stopId.getInternalStopId();
   }

   @Override
   public PrimaryKey getKey()
   {
      return _key;
   }

   public PerformedAt getPerformedAt()
   {
      return _performedAt;
   }

   public boolean isComplete()
   {
      return _isComplete;
   }

   public void setIsComplete(boolean isComplete)
   {
      _isComplete = isComplete;
   }

   public void setIsRequired(boolean isRequired)
   {
      _isRequired = isRequired;
   }

   public boolean isRequired()
   {
      return _isRequired;
   }

   public void setSurveyAssignmentId(long surveyAssignmentId)
   {
      _internalSurveyAssignmentId = surveyAssignmentId;
   }

   public long getSurveyAssignmentId()
   {
      return _internalSurveyAssignmentId;
   }

   public void setInternalStopId(long internalStopId)
   {
      _internalStopId = internalStopId;
   }

   public long getInternalStopId()
   {
      return _internalStopId;
   }

   public String getOrderId()
   {
      return _orderId;
   }

   public void setOrderId(String orderId)
   {
      _orderId = orderId;
   }

   public ScreenComponentType getType()
   {
      return _type;
   }

   @Override
   public String toString()
   {
      // Lists every field, including the primary key, and wraps the order id in single quotes.
      return "Task{" +
         "_performedAt=" + _performedAt +
         ", _isRequired=" + _isRequired +
         ", _isComplete=" + _isComplete +
         ", _internalStopId=" + _internalStopId +
         ", _orderId='" + _orderId + '\'' +
         ", _internalSurveyAssignmentId=" + _internalSurveyAssignmentId +
         ", _type=" + _type +
         ", _key=" + _key +
         '}';
   }
}
