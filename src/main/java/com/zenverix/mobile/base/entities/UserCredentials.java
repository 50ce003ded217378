/*
 * An immutable id/password pair compared by value.
 */
package com.zenverix.mobile.base.entities;

import android.text.TextUtils;

public class UserCredentials
{
   private final String _id;
   private final String _password;

   public UserCredentials(String id, String password)
   {
      _id = id;
      _password = password;
   }

   public String getId()
   {
      return _id;
   }

   public String getPassword()
   {
      return _password;
   }

   @Override
   public boolean equals(Object other)
   {
      if (other == this)
      {
         return true;
      }

      if (!(other instanceof UserCredentials))
      {
         return false;
      }

      UserCredentials o = (UserCredentials) other;

      // TextUtils.equals is null-safe, so two null ids count as equal. Both id and password must
      // match.
      return TextUtils.equals(getId(), o.getId()) &&
            TextUtils.equals(getPassword(), o.getPassword());
   }

   @Override
   public String toString()
   {
      // Prints only the id and leaves the password out.
      return "UserCredentials [_id=" + _id + "]";
   }
}
