/*
 * Identifies an order by its stop id, held in StopIdentity, plus an order id, and can be passed
 * through an Android Parcel. Equality and hashing extend the stop identity with the order id.
 * Parceling writes the stop part first and then the order id, and the Parcel constructor reads
 * them back in the same order.
 */
package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderIdentity
    extends StopIdentity
    implements IOrderIdentity
{
    private String _orderId;

    public OrderIdentity(long stopId, final String orderId)
    {
        super(stopId);

        _orderId = orderId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zenverix.mobile.base.entities.IOrderIdentity#getOrderId()
     */
    @Override
    public String getOrderId()
    {
        return _orderId;
    }

    public void setOrderId(String orderId)
    {
        _orderId = orderId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zenverix.mobile.base.entities.StopIdentity#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Builds on the stop identity hash, then folds in the order id with multiplier 31,
        // counting null as 0.
        int result = super.hashCode();
        result = prime * result + ((_orderId == null) ? 0 : _orderId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        /*
         * The super implementation verifies the internal stop identity.
         */
        if (!super.equals(obj))
        {
            return false;
        }

        // Checked after super.equals, so a plain StopIdentity with the same stop id is still
        // rejected here.
        if (!(obj instanceof OrderIdentity))
        {
            return false;
        }

        OrderIdentity other = (OrderIdentity)obj;

        if (_orderId == null)
        {
            return other._orderId == null;
        }
        else
        {
            return _orderId.equals(other._orderId);
        }
    }

    public static final Parcelable.Creator<OrderIdentity> CREATOR = new Parcelable.Creator<OrderIdentity>()
                                                                  {
                                                                      public OrderIdentity createFromParcel(Parcel in)
                                                                      {
                                                                          return new OrderIdentity(in);
                                                                      }

                                                                      public OrderIdentity[] newArray(int size)
                                                                      {
                                                                          return new OrderIdentity[size];
                                                                      }
                                                                  };

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order matters: the stop fields go first so that OrderIdentity(Parcel) can let
        // super(in) read them before it reads the order id. writeString accepts a null id.
        super.writeToParcel(out, flags);

        out.writeString(_orderId);
    }

    protected OrderIdentity(Parcel in)
    {
        super(in);

        _orderId = in.readString();
    }
}
