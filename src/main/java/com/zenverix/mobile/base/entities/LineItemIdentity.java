/*
 * Identifies an order line by adding a line item id string to the inherited order key and order
 * id. Equality and hashing first apply the inherited rules, then compare the line item id, so two
 * instances match only when both parts agree. Parceling writes the inherited fields and then the
 * id, and the Parcel constructor reads them back in that same order.
 */
package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Uniquely identifies a line item of an order.
 */
public class LineItemIdentity extends OrderIdentity implements ILineItemIdentity
{
   private String _lineItemId;


   public LineItemIdentity(final long orderKey,
                           final String orderId,
                           final String lineItemId)
   {
      super(orderKey, orderId);
      this._lineItemId = lineItemId;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.entities.ILineItemIdentity#getLineItemId()
    */
   @Override
   public String getLineItemId()
   {
      return this._lineItemId;
   }

   /**
    * Setter for lineItemId.
    *
    * @param lineItemId the _lineItemId property to set
    */
   public void setLineItemId(final String lineItemId)
   {
      this._lineItemId = lineItemId;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.entities.OrderIdentity#hashCode()
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = super.hashCode();
      // A null line item id adds 0, so a null id hashes the same as an identity that has only the
      // inherited fields.
      result = prime * result + ((this._lineItemId == null) ? 0 : this._lineItemId.hashCode());
      return result;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.entities.OrderIdentity#equals(java.lang.Object)
    */
   @Override
   public boolean equals(final Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      // Inherited fields are checked first, so the line item id is compared only when the order
      // parts match.
      if (!super.equals(obj))
      {
         return false;
      }
      // Guards the cast below, so a plain order identity returns false here instead of throwing.
      if (!(obj instanceof LineItemIdentity))
      {
         return false;
      }
      final LineItemIdentity other = (LineItemIdentity)obj;
      // Two null ids count as equal, which keeps this consistent with the zero used in hashCode.
      if (this._lineItemId == null)
      {
         if (other._lineItemId != null)
         {
            return false;
         }
      }
      else if (!this._lineItemId.equals(other._lineItemId))
      {
         return false;
      }
      return true;
   }

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		// This string must be written after the inherited fields, because the Parcel constructor
		// reads it after them.
		dest.writeString(_lineItemId);
	}

	protected LineItemIdentity(Parcel in)
	{
		super(in);
		_lineItemId = in.readString();
	}

	/**
	 * Android uses this static creator to rebuild instances from a Parcel through the protected
	 * constructor.
	 */
	public static final Parcelable.Creator<LineItemIdentity> CREATOR
		= new Parcelable.Creator<LineItemIdentity>()
	{
		@Override
		public LineItemIdentity createFromParcel(Parcel in)
		{
			return new LineItemIdentity(in);
		}

		@Override
		public LineItemIdentity[] newArray(int size)
		{
			return new LineItemIdentity[size];
		}
	};
}
