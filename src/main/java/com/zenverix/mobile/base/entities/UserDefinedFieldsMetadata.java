/*
 * Holds optional metadata for each of six user-defined field slots, with each slot set on its own.
 * getMetadataList gathers the filled slots in slot order. equals compares the two objects slot by
 * slot.
 */
package com.zenverix.mobile.base.entities;

import java.util.ArrayList;
import java.util.List;

public class UserDefinedFieldsMetadata
{
   /**
    * Each slot may be null, meaning it has no metadata; every setter accepts null to clear its
    * slot.
    */
   private UserDefinedFieldMetadata _field1Metadata;
   private UserDefinedFieldMetadata _field2Metadata;
   private UserDefinedFieldMetadata _field3Metadata;
   private UserDefinedFieldMetadata _field4Metadata;
   private UserDefinedFieldMetadata _field5Metadata;
   private UserDefinedFieldMetadata _field6Metadata;

   public UserDefinedFieldMetadata getField1Metadata()
   {
      return _field1Metadata;
   }

   public void setField1Metadata(UserDefinedFieldMetadata field1Metadata)
   {
      _field1Metadata = field1Metadata;
   }

   public UserDefinedFieldMetadata getField2Metadata()
   {
      return _field2Metadata;
   }

   public void setField2Metadata(UserDefinedFieldMetadata field2Metadata)
   {
      _field2Metadata = field2Metadata;
   }

   public UserDefinedFieldMetadata getField3Metadata()
   {
      return _field3Metadata;
   }

   public void setField3Metadata(UserDefinedFieldMetadata field3Metadata)
   {
      _field3Metadata = field3Metadata;
   }

   public UserDefinedFieldMetadata getField4Metadata()
   {
      return _field4Metadata;
   }

   public void setField4Metadata(UserDefinedFieldMetadata field4Metadata)
   {
      _field4Metadata = field4Metadata;
   }

   public UserDefinedFieldMetadata getField5Metadata()
   {
      return _field5Metadata;
   }

   public void setField5Metadata(UserDefinedFieldMetadata field5Metadata)
   {
      _field5Metadata = field5Metadata;
   }

   public UserDefinedFieldMetadata getField6Metadata()
   {
      return _field6Metadata;
   }

   public void setField6Metadata(UserDefinedFieldMetadata field6Metadata)
   {
      _field6Metadata = field6Metadata;
   }

   public List<UserDefinedFieldMetadata> getMetadataList()
   {
      // Builds a fresh list on each call, so adding to or removing from it leaves the slots
      // unchanged.
      List<UserDefinedFieldMetadata> returnList = new ArrayList<>();

      // Null slots are skipped but slot order is kept, so list positions shift. With only slots 2
      // and 5 set, the list is [field2, field5] and index 1 holds slot 5. With no slots set, the
      // list is empty.
      if (_field1Metadata != null)
      {
         returnList.add(_field1Metadata);
      }
      if (_field2Metadata != null)
      {
         returnList.add(_field2Metadata);
      }
      if (_field3Metadata != null)
      {
         returnList.add(_field3Metadata);
      }
      if (_field4Metadata != null)
      {
         returnList.add(_field4Metadata);
      }
      if (_field5Metadata != null)
      {
         returnList.add(_field5Metadata);
      }
      if (_field6Metadata != null)
      {
         returnList.add(_field6Metadata);
      }

      return returnList;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      UserDefinedFieldsMetadata that = (UserDefinedFieldsMetadata) o;

      // Two nulls count as equal and one null as unequal; otherwise
      // UserDefinedFieldMetadata.equals decides, which ignores each entry's key and cached
      // pattern.
      if (_field1Metadata != null ? !_field1Metadata.equals(that._field1Metadata) : that._field1Metadata != null)
         return false;
      if (_field2Metadata != null ? !_field2Metadata.equals(that._field2Metadata) : that._field2Metadata != null)
         return false;
      if (_field3Metadata != null ? !_field3Metadata.equals(that._field3Metadata) : that._field3Metadata != null)
         return false;
      if (_field4Metadata != null ? !_field4Metadata.equals(that._field4Metadata) : that._field4Metadata != null)
         return false;
      if (_field5Metadata != null ? !_field5Metadata.equals(that._field5Metadata) : that._field5Metadata != null)
         return false;
      // The last slot's comparison is returned directly, so all six slots must match for a true
      // result.
      return !(_field6Metadata != null ? !_field6Metadata.equals(that._field6Metadata) : that._field6Metadata != null);
   }
}
