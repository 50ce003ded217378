package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * The Class EquipmentType.
 */
public class EquipmentType implements IPrimaryKeyed, IHashable
{

   /** The _key. */
   private final PrimaryKey _key;

   /** The _description. */
   private String           _description;

   /** The _id. */
   private String           _id;

   /** The _height. */
   private double           _height;

   /** The _has commercial restrictions. */
   private boolean          _hasCommercialRestrictions;

   /** The _is power unit. */
   private boolean          _isPowerUnit;

   /** The _length. */
   private double           _length;

   /** The _weight. */
   private double           _weight;

   /** The _server key. */
   private long             _serverKey;

   /** The _width. */
   private double           _width;

   private CopilotEquipmentType _copilotEquipmentType;

   /**
    * Instantiates a new equipment.
    */
   public EquipmentType()
   {
      // The default instance has an empty id and description and a new PrimaryKey.
      this(new PrimaryKey(),
           "",
           "",
           -1);
   }

   /**
    * Instantiates a new equipment.
    *
    * @param primaryKey the primary key
    * @param type the type
    * @param description the description
    * @param serverKey the server key
    */
   public EquipmentType(final PrimaryKey primaryKey,
                        final String type,
                        final String description,
                        final long serverKey)
   {
      this._id = type;
      this._description = description;
      this._serverKey = serverKey;
      // The key is final and is set only here.
      this._key = primaryKey;
   }

   /*
    * (non-Javadoc)
    *
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      // Gives "id - description", for example "T1 - Tractor". A null id becomes "". A null
      // description drops the separator, while an empty description still leaves "T1 - ".
      return String.format("%s%s%s",
                           getId() == null ? "" : getId(),
                           getDescription() == null ? "" : " - ",
                           getDescription() != null ? getDescription() : "");
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.util.IHashable#getHash()
    */
   @Override
   public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException
   {
      // Fields joined by '|'; %f writes each double with six decimals, so 12.5 becomes 12.500000.
      // Any change to field order or format changes every resulting hash.
      final String hashString = String.format("%s|%s|%d|%f|%f|%f|%f|%s|%s|%s",
                                              this._id,
                                              this._description,
                                              this._serverKey,
                                              this._weight,
                                              this._width,
                                              this._height,
                                              this._length,
                                              this._hasCommercialRestrictions,
                                              this._isPowerUnit,
                                              getCopilotEquipmentTypeHashString());
      // The string is handed to PlatformIndependentHash.create as is.
      return PlatformIndependentHash.create(hashString);
   }

   /**
    * Getter for id.
    *
    * @return the _id
    */
   public String getId()
   {
      return this._id;
   }

   /**
    * Getter for description.
    *
    * @return the _description
    */
   public String getDescription()
   {
      return this._description;
   }

   /**
    * Setter for id.
    *
    * @param equipmentId the new id
    */
   public void setId(final String equipmentId)
   {
      this._id = equipmentId;
   }

   /**
    * Setter for description.
    *
    * @param description the new description
    */
   public void setDescription(final String description)
   {
      this._description = description;
   }

   /**
    * Getter for weight.
    *
    * @return the _weight
    */
   public double getWeight()
   {
      return this._weight;
   }

   /**
    * Setter for weight.
    *
    * @param weight the new weight
    */
   public void setWeight(final double weight)
   {
      this._weight = weight;
   }

   /**
    * Getter for width.
    *
    * @return the _width
    */
   public double getWidth()
   {
      return this._width;
   }

   /**
    * Setter for width.
    *
    * @param width the new width
    */
   public void setWidth(final double width)
   {
      this._width = width;
   }

   /**
    * Getter for height.
    *
    * @return the _height
    */
   public double getHeight()
   {
      return this._height;
   }

   /**
    * Setter for height.
    *
    * @param height the new height
    */
   public void setHeight(final double height)
   {
      this._height = height;
   }

   /**
    * Getter for length.
    *
    * @return the _length
    */
   public double getLength()
   {
      return this._length;
   }

   /**
    * Setter for length.
    *
    * @param length the new length
    */
   public void setLength(final double length)
   {
      this._length = length;
   }

   /**
    * Checks for commercial restrictions.
    *
    * @return the _HasCommercialRestrictions
    */
   public boolean hasCommercialRestrictions()
   {
      return this._hasCommercialRestrictions;
   }

   /**
    * Setter for has commercial restrictions.
    *
    * @param hasCommercialRestrictions the _has commercial restrictions property to set
    */
   public void setHasCommercialRestrictions(final boolean hasCommercialRestrictions)
   {
      this._hasCommercialRestrictions = hasCommercialRestrictions;
   }

   /**
    * Checks if is power unit.
    *
    * @return the _IsPowerUnit
    */
   public boolean isPowerUnit()
   {
      return this._isPowerUnit;
   }

   /**
    * Setter for is power unit.
    *
    * @param isPowerUnit the _is power unit property to set
    */
   public void setIsPowerUnit(final boolean isPowerUnit)
   {
      this._isPowerUnit = isPowerUnit;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.entities.IPrimaryKeyed#getKey ()
    */
   @Override
   public PrimaryKey getKey()
   {
      return this._key;
   }

   /**
    * Getter for serverKey.
    *
    * @return the _serverKey
    */
   public long getServerKey()
   {
      return this._serverKey;
   }

   /**
    * Setter for serverKey.
    *
    * @param serverKey the _serverKey property to set
    */
   public void setServerKey(final long serverKey)
   {
      this._serverKey = serverKey;
   }

   public CopilotEquipmentType getCopilotEquipmentType()
   {
      return _copilotEquipmentType;
   }

   public String getCopilotEquipmentTypeAsString()
   {
      // Empty string when no CoPilot type is set.
      return (_copilotEquipmentType == null) ? "" : _copilotEquipmentType.toString();
   }

   public String getCopilotEquipmentTypeHashString()
   {
      String hash = "";
      try
      {
         // With no CoPilot type, or when its hash fails, the hash part is an empty string, and
         // those two cases hash alike.
         if (_copilotEquipmentType != null)
         {
            hash = _copilotEquipmentType.getHash().getValueAsString();
         }
      }
      catch (final Exception ignore)
      {
      }

      return hash;
   }

   public void setCopilotEquipmentType(final CopilotEquipmentType _copilotEquipmentType)
   {
      this._copilotEquipmentType = _copilotEquipmentType;
   }

}
