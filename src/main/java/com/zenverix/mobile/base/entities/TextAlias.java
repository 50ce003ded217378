/*
 * A key/value text pair that carries its own primary key. It hashes as "key|value", with a missing
 * part treated as empty.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class TextAlias implements IPrimaryKeyed, IHashable
{
   private final PrimaryKey _primaryKey;
   private String _aliasKey;
   private String _aliasValue;

   public TextAlias()
   {
      // A default alias has an empty key and a null value, so it hashes as "|".
      this("", null);
   }

   public TextAlias(String key, String value)
   {
      _aliasKey = key;
      _aliasValue = value;
      _primaryKey = new PrimaryKey();
   }

   @Override
   public PlatformIndependentHash getHash() throws UnsupportedEncodingException,
      NoSuchAlgorithmException
   {
      // A null key or value becomes "". Key "A" with a null value gives "A|", the same string and
      // hash as key "A" with value "".
      String hashData = String.format("%s|%s", getAliasKey() == null ? "" : getAliasKey(), getAliasValue() != null ? getAliasValue() : "");

      return PlatformIndependentHash.create(hashData);
   }

   public String getAliasKey()
   {
      return _aliasKey;
   }

   public void setAliasKey(String key)
   {
      _aliasKey = key;
   }

   public String getAliasValue()
   {
      return _aliasValue;
   }

   public void setAliasValue(String value)
   {
      _aliasValue = value;
   }

   @Override
   public PrimaryKey getKey()
   {
      return _primaryKey;
   }

   @Override
   public String toString()
   {
      // Uses the same null-to-empty rule for display, so key "A" with a null value shows as "A :
      // ".
      return String.format("%s : %s", getAliasKey() == null ? "" : getAliasKey(), getAliasValue() != null ? getAliasValue() : "");
   }
}
