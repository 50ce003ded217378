package com.zenverix.mobile.base.entities;

/**
 * The Class EquipmentDropHookInfo.
 */
public class EquipmentDropHookInfo
{

   /** The _equipment identity. */
   private EquipmentIdentity _equipmentIdentity;

   /** The _is empty. */
   private boolean           _isEmpty;

   /** The _is hook. */
   private boolean           _isHook;

   /**
    * Instantiates a new equipment drop hook info.
    *
    * @param equipmentIdentity the equipment identity
    * @param isEmpty the is empty
    * @param isHook the is hook
    */
   public EquipmentDropHookInfo(final EquipmentIdentity equipmentIdentity, final boolean isEmpty, final boolean isHook)
   {
      this._equipmentIdentity = equipmentIdentity;
      this._isEmpty = isEmpty;
      this._isHook = isHook;
   }

   /**
    * Instantiates a new equipment drop hook info.
    */
   public EquipmentDropHookInfo()
   {
      // A fresh identity means getEquipmentIdentity is non-null after default construction; both
      // flags start false.
      this._equipmentIdentity = new EquipmentIdentity();
   }

   /**
    * Getter for equipment identity.
    *
    * @return the _equipment identity
    */
   public EquipmentIdentity getEquipmentIdentity()
   {
      return this._equipmentIdentity;
   }

   /**
    * Setter for equipment identity.
    *
    * @param equipmentIdentity the _equipment identity property to set
    */
   public void setEquipmentIdentity(final EquipmentIdentity equipmentIdentity)
   {
      this._equipmentIdentity = equipmentIdentity;
   }

   /**
    * Getter for is empty.
    *
    * @return the _is empty
    */
   public boolean isEmpty()
   {
      return this._isEmpty;
   }

   /**
    * Setter for is empty.
    *
    * @param isEmpty the _is empty property to set
    */
   public void setIsEmpty(final boolean isEmpty)
   {
      this._isEmpty = isEmpty;
   }

   /**
    * Getter for is hook.
    *
    * @return the _is hook
    */
   public boolean isHook()
   {
      return this._isHook;
   }

   /**
    * Setter for is hook.
    *
    * @param isHook the _is hook property to set
    */
   public void setIsHook(final boolean isHook)
   {
      this._isHook = isHook;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      // Requires the exact same class, so an instance of a subclass never equals an instance of
      // this class.
      if (obj == null || getClass() != obj.getClass())
      {
         return false;
      }
      EquipmentDropHookInfo that = (EquipmentDropHookInfo) obj;


      if (this._isEmpty != that._isEmpty)
      {
         return false;
      }
      if (this._isHook != that._isHook)
      {
         return false;

      }
      // Null-safe: two null identities count as equal once the flags match.
      if (this._equipmentIdentity != null)
      {
         return this._equipmentIdentity.equals(that._equipmentIdentity);
      }
      else
      {
         return that._equipmentIdentity == null;
      }
   }
}
