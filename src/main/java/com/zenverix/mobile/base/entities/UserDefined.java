/*
 * Holds six optional text fields in an array indexed by position 0 to 5. Field names those
 * positions, and Type names each slot across the route, stop, order, line item and location levels
 * and maps it to a DetailLevel. Equality, hashing and hasData all look at all six entries.
 */
package com.zenverix.mobile.base.entities;

import android.text.TextUtils;

import java.util.Arrays;

public class UserDefined
{
   /**
    * The length comes from the Field count, 6. Constructors, getters and setters all use the fixed
    * indices 0 to 5.
    */
   private final String[] _fields = new String[Field.values().length];

   public UserDefined()
   {
   }

   /**
    * Fields 4 to 6 stay null.
    */
   public UserDefined(String field1, String field2, String field3)
   {
      this();
      _fields[0] = field1;
      _fields[1] = field2;
      _fields[2] = field3;
   }

   public UserDefined(String field1, String field2, String field3,
                      String field4, String field5, String field6)
   {
      this();
      _fields[0] = field1;
      _fields[1] = field2;
      _fields[2] = field3;
      _fields[3] = field4;
      _fields[4] = field5;
      _fields[5] = field6;
   }

   /**
    * Copies the string references; strings are immutable, so the two objects stay independent. A
    * null value throws.
    */
   public UserDefined(UserDefined value)
   {
      this();
      _fields[0] = value._fields[0];
      _fields[1] = value._fields[1];
      _fields[2] = value._fields[2];
      _fields[3] = value._fields[3];
      _fields[4] = value._fields[4];
      _fields[5] = value._fields[5];
   }

   public String getField1()
   {
      return _fields[0];
   }

   public String getField2()
   {
      return _fields[1];
   }

   public String getField3()
   {
      return _fields[2];
   }

   public String getField4()
   {
      return _fields[3];
   }

   public String getField5()
   {
      return _fields[4];
   }

   public String getField6()
   {
      return _fields[5];
   }

   public String[] getFields()
   {
      // Returns the internal array itself, not a copy, so writing into it changes this object.
      return _fields;
   }

   public void setField1(String value)
   {
      _fields[0] = value;
   }

   public void setField2(String value)
   {
      _fields[1] = value;
   }

   public void setField3(String value)
   {
      _fields[2] = value;
   }

   public void setField4(String value)
   {
      _fields[3] = value;
   }

   public void setField5(String value)
   {
      _fields[4] = value;
   }

   public void setField6(String value)
   {
      _fields[5] = value;
   }

   @Override
   public int hashCode()
   {
      // Evaluates to 31 + Arrays.hashCode(_fields), so equal field arrays give equal hash codes,
      // consistent with equals.
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(_fields);
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (!(obj instanceof UserDefined))
      {
         return false;
      }

      UserDefined other = (UserDefined) obj;

      // Compares element by element, with null matching only null.
      return Arrays.equals(_fields, other._fields);
   }

   @Override
   public String toString()
   {
      return "UserDefined [_fields=" + Arrays.toString(_fields) + "]";
   }

   public boolean hasData()
   {
      // TextUtils.isEmpty treats both null and "" as empty, so this is true once any field holds
      // at least one character; a single space counts.
      return !TextUtils.isEmpty(getField1()) ||
            !TextUtils.isEmpty(getField2()) ||
            !TextUtils.isEmpty(getField3()) ||
            !TextUtils.isEmpty(getField4()) ||
            !TextUtils.isEmpty(getField5()) ||
            !TextUtils.isEmpty(getField6());
   }

   public enum Field
   {
      UDF1,
      UDF2,
      UDF3,
      UDF4,
      UDF5,
      UDF6;

      /**
       * Maps 0 to 5 onto UDF1 to UDF6; any other value throws IllegalArgumentException.
       */
      public static Field fromInteger(int ordinal)
      {
         switch (ordinal)
         {
            case 0: return UDF1;
            case 1: return UDF2;
            case 2: return UDF3;
            case 3: return UDF4;
            case 4: return UDF5;
            case 5: return UDF6;
            default: throw new IllegalArgumentException(
                  "Unknown UserDefined.Field ordinal " + ordinal + ". Must be between 0 and " + Field.values().length);
         }
      }
   }

   public enum Type
   {
      RouteUDF1,
      RouteUDF2,
      RouteUDF3,
      RouteUDF4,
      RouteUDF5,
      RouteUDF6,

      StopUDF1,
      StopUDF2,
      StopUDF3,
      StopUDF4,
      StopUDF5,
      StopUDF6,

      OrderUDF1,
      OrderUDF2,
      OrderUDF3,
      OrderUDF4,
      OrderUDF5,
      OrderUDF6,

      LineItemUDF1,
      LineItemUDF2,
      LineItemUDF3,
      LineItemUDF4,
      LineItemUDF5,
      LineItemUDF6,

      LocationUDF1,
      LocationUDF2,
      LocationUDF3,
      LocationUDF4,
      LocationUDF5,
      LocationUDF6;

      /**
       * Checks contiguous ordinal ranges: Route is 0 to 5, Stop 6 to 11, Order 12 to 17 and
       * LineItem 18 to 23. For example, StopUDF3 has ordinal 8, which falls in 6 to 11, so the
       * result is Stop. Each group's constants must stay contiguous and in order.
       */
      public DetailLevel getDetailLevel()
      {
         int ord = this.ordinal();
         if (ord >= RouteUDF1.ordinal() && ord <= RouteUDF6.ordinal())
            return DetailLevel.Route;

         if (ord >= StopUDF1.ordinal() && ord <= StopUDF6.ordinal())
            return DetailLevel.Stop;

         if (ord >= OrderUDF1.ordinal() && ord <= OrderUDF6.ordinal())
            return DetailLevel.Order;

         if (ord >= LineItemUDF1.ordinal() && ord <= LineItemUDF6.ordinal())
            return DetailLevel.LineItem;

         // The Location types, ordinals 24 to 29, match no range and return null.
         return null;
      }
   }
}
