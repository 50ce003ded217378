/*
 * Keeps a list of text aliases together with an updated flag. Its hash starts as the hash of an
 * empty string, and each alias's hash is XORed into it.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class TextAliasList implements IHashable
{
   private boolean _isUpdated;
   private List<TextAlias> _list;

   public TextAliasList()
   {
      // Starts with an empty, modifiable ArrayList, marked as not updated.
      this(new ArrayList<TextAlias>(), false);
   }

   public TextAliasList(List<TextAlias> list, boolean isUpdated)
   {
      _isUpdated = isUpdated;
      // Keeps the caller's list reference as given, so later changes to that list show up here.
      _list = list;
   }

   public boolean isUpdated()
   {
      return _isUpdated;
   }

   public void setIsUpdated(boolean value)
   {
      _isUpdated = value;
   }

   public List<TextAlias> getList()
   {
      return _list;
   }

   public void setList(List<TextAlias> value)
   {
      _list = value;
   }

   @Override
   public PlatformIndependentHash getHash()
         throws UnsupportedEncodingException, NoSuchAlgorithmException
   {
      // An empty list yields exactly the hash of "". A null list throws when the loop starts.
      PlatformIndependentHash result = PlatformIndependentHash.create("");

      for(TextAlias alias : getList())
      {
         PlatformIndependentHash hash = alias.getHash();

         // XOR is commutative, so alias order does not matter. Each alias hash must be at least as
         // long as the starting hash.
         for (int i = 0; i < result.getValue().length; i++)
         {
            result.getValue()[i]^= hash.getValue()[i];
         }
      }

      return result;
   }
}
