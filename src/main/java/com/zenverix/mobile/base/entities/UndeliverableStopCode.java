/*
 * An undeliverable-stop reason code tied to a region, with a code and a description. It hashes
 * from a fixed type label plus the region id, code and description, and it carries its own primary
 * key.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class UndeliverableStopCode implements IReasonCode, IHashable
{
   /**
    * A fresh key is created for each instance and is never replaced.
    */
   private final PrimaryKey _key = new PrimaryKey();

   private Region _region;
   private String _code;
   private String _description;

   public UndeliverableStopCode()
   {
      // Starts with a new Region and empty strings instead of nulls.
      this(new Region(), new String(), new String());
   }

   public UndeliverableStopCode(Region region, String code, String description)
   {
      _region = region;
      _code = code;
      _description = description;
   }

   @Override
   public void setRegion(Region region)
   {
      _region = region;
   }

   @Override
   public void setCode(String code)
   {
      _code = code;
   }

   @Override
   public void setDescription(String description)
   {
      _description = description;
   }

   @Override
   public Region getRegion()
   {
      return _region;
   }

   @Override
   public String getCode()
   {
      return _code;
   }

   @Override
   public String getDescription()
   {
      return _description;
   }

   @Override
   public PrimaryKey getKey()
   {
      return _key;
   }

   @Override
   public PlatformIndependentHash getHash() throws UnsupportedEncodingException,
         NoSuchAlgorithmException
   {
      // Code "A1" with description "Gate" formats as "[UndeliverableStopCode]<region id>/A1/Gate".
      // A null region throws; a null code or description prints as "null".
      String hashData = String.format("[%1$s]%2$s/%3$s/%4$s", "UndeliverableStopCode", _region.getId(), _code, _description);

      return PlatformIndependentHash.create(hashData);
   }

   @Override
   public String toString()
   {
      // Code "A1" with description "Gate" displays as "A1: Gate".
      return String.format("%1$s: %2$s", _code, _description);
   }
}
