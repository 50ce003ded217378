/*
 * Holds one comment on a service location: its text, sender, timestamp, deleted flag and location
 * identity. It also carries a local key created at construction and an optional key from the
 * server.
 */
package com.zenverix.mobile.base.entities;

import java.util.Date;

/**
 * A comment on a service location. Besides its own key in the mobile
 * database, a comment may carry a key assigned by the server.
 */
public class LocationComment implements IPrimaryKeyed
{

   /**
    * The key used for this comment within the mobile database.
    */
   private PrimaryKey _key;
   
   /**
    * May be null or hold no value; hasServerKey treats both cases as absent.
    */
   private PrimaryKey _serverKey;

   private Date _timestamp;
   private String _content;
   private String _senderName;
   private ServiceLocationIdentity _locationIdentity;
   private boolean _isDeleted;
   
   public LocationComment()
   {
      _key = new PrimaryKey();
   }
   
   @Override
   public PrimaryKey getKey()
   {
      return _key;
   }

   public PrimaryKey getServerKey()
   {
      return _serverKey;
   }

   public void setServerKey(final PrimaryKey key)
   {
      _serverKey = key;
   }

   public boolean hasServerKey()
   {
      return (_serverKey != null) && (_serverKey.hasValue());
   }

   /**
    * Replaces the local key created by the constructor.
    */
   public void setKey(PrimaryKey key)
   {
      _key = key;
   }

   public Date getTimestamp()
   {
      return _timestamp;
   }

   public void setTimestamp(final Date timestamp)
   {
      _timestamp = timestamp;
   }

   public String getContent()
   {
      return _content;
   }

   public void setContent(final String content)
   {
      _content = content;
   }

   public String getSenderName()
   {
      return _senderName;
   }

   public void setSenderName(final String senderName)
   {
      _senderName = senderName;
   }

   public ServiceLocationIdentity getLocationIdentity()
   {
      return _locationIdentity;
   }

   public void setLocationIdentity(final ServiceLocationIdentity locationIdentity)
   {
      _locationIdentity = locationIdentity;
   }
   
   public boolean isDeleted()
   {
      return _isDeleted;
   }

   public void setDeleted(boolean isDeleted)
   {
      _isDeleted = isDeleted;
   }

   @Override
   public int hashCode()
   {
      // Needs location identity, sender name, content and timestamp all set, since each is
      // dereferenced. The timestamp enters as whole seconds, so 1500 ms and 1999 ms both
      // contribute 1 and times within one second hash alike. Keys and the deleted flag are
      // ignored.
      int result = 31 + _locationIdentity.hashCode();
      result = 31 * result + _senderName.hashCode();
      result = 31 * result + _content.hashCode();
      result = 31 * result + (int) (_timestamp.getTime() / 1000);
      return result;
   }
}
