/*
 * Identifies one node of the route, stop, order and line item tree by its stop id, order id and
 * line item id, and holds the identities of its children so a whole subtree can be parcelled and
 * searched. The detail level is fixed at construction from which ids are set. Equality and hashing
 * use only the wrapped id triple, so child lists and detail level never affect them. A parcel
 * carries the three ids first and then the child list, and the private parcel constructor reads
 * them back in that order.
 */
package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides the data necessary to reconcile back to a specific QuantityItem within a route
 *
 */
public class QuantityItemIdentity implements Parcelable, ILineItemIdentity
{
    public static final Parcelable.Creator<QuantityItemIdentity> CREATOR = new Parcelable.Creator<QuantityItemIdentity>()
    {
        @Override
        public QuantityItemIdentity createFromParcel(final Parcel source)
        {
            return new QuantityItemIdentity(source);
        }

        public QuantityItemIdentity[] newArray(int size)
        {
            return new QuantityItemIdentity[size];
        }
    };

    private final LineItemIdentity _identity;
    private final ArrayList<QuantityItemIdentity> _children;
    /**
     * Derived from the constructor arguments and never changed afterwards.
     */
    private final DetailLevel _detailLevel;

    public QuantityItemIdentity(final long internalStopId, final String orderId, final String lineItemId)
    {
        _children = new ArrayList<>();

        // The most specific id that is present decides the level. For example, (12, "A1", null)
        // gives Order and (-1, null, null) gives Route. A line item id alone still yields
        // LineItem, even when the order id is null.
        if (lineItemId != null)
        {
            _detailLevel = DetailLevel.LineItem;
        }
        else if (orderId != null)
        {
            _detailLevel = DetailLevel.Order;
        }
        else if (-1L != internalStopId)
        {
            _detailLevel = DetailLevel.Stop;
        }
        else
        {
            _detailLevel = DetailLevel.Route;
        }

        _identity = new LineItemIdentity(internalStopId, orderId, lineItemId);
    }

    public QuantityItemIdentity()
    {
        // A stop id of -1 with null order and line item ids is the Route-level identity.
        this(-1L, null, null);
    }

    public QuantityItemIdentity(final IStopIdentity stopIdentity)
    {
        this(stopIdentity.getInternalStopId(), null, null);
    }

    public QuantityItemIdentity(final IOrderIdentity orderIdentity)
    {
        this(orderIdentity.getInternalStopId(), orderIdentity.getOrderId(), null);
    }

    public QuantityItemIdentity(final ILineItemIdentity lineItemIdentity)
    {
        this(lineItemIdentity.getInternalStopId(), lineItemIdentity.getOrderId(), lineItemIdentity.getLineItemId());
    }

    public QuantityItemIdentity(final QuantityItem item)
    {
        // Copies the identities of the item's whole subtree once, at construction. Children added
        // to the item later do not appear in this snapshot.
        this(item.getInternalStopId(), item.getOrderId(), item.getLineItemId());

        for (QuantityItem child : item.getChildren())
        {
            addChildIdentity(new QuantityItemIdentity(child));
        }
    }

    /**
     * Retrieves a list of the identities of the child items for a QuantityItem.
     *
     * @return A list of identities of its children
     */
    public List<QuantityItemIdentity> getChildrenIdentities()
    {
        return Collections.unmodifiableList(_children);
    }

    /**
     * Adds the given child identity to this QuantityItemIdentity's children
     */
    public void addChildIdentity(final QuantityItemIdentity childIdentity)
    {
        _children.add(childIdentity);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The hash depends only on _identity, which keeps it consistent with equals. Because of
        // this, a QuantityItem and a plain identity with the same ids find the same hash map
        // entry.
        result = prime * result + ((_identity == null) ? 0 : _identity.hashCode());

        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof QuantityItemIdentity))
        {
            return false;
        }

        QuantityItemIdentity other = (QuantityItemIdentity)obj;
        if (_identity == null)
        {
            return other._identity == null;
        }

        return _identity.equals(other._identity);
    }

    public DetailLevel getDetailLevel()
    {
        return _detailLevel;
    }

    public long getInternalStopId()
    {
        return _identity.getInternalStopId();
    }

    public String getOrderId()
    {
        return _identity.getOrderId();
    }

    public String getLineItemId()
    {
        return _identity.getLineItemId();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeLong(_identity.getInternalStopId());
        dest.writeString(_identity.getOrderId());
        dest.writeString(_identity.getLineItemId());
        // Field order here must match the private Parcel constructor: long, string, string, then
        // the typed list of children.
        dest.writeTypedList(_children);

    }

    /**
     * Depth-first, pre-order search that checks this node before its children. It returns the
     * first match, or null when nothing in the subtree matches.
     */
    public QuantityItemIdentity find(Predicate<QuantityItemIdentity> query)
    {
        if (query.test(this))
        {
            return this;
        }
        for (QuantityItemIdentity item : _children)
        {
            QuantityItemIdentity result = item.find(query);
            if (result != null)
            {
                return result;
            }
        }

        return null;
    }

    /**
     * Walks the same order as find but collects every match, with each parent ahead of its
     * descendants. It returns an empty list when nothing matches.
     */
    public List<QuantityItemIdentity> findAll(Predicate<QuantityItemIdentity> query)
    {
        final List<QuantityItemIdentity> list = new ArrayList<>();
        if (query.test(this))
        {
            list.add(this);
        }

        for (QuantityItemIdentity item : _children)
        {
            list.addAll(item.findAll(query));
        }

        return list;
    }

    private QuantityItemIdentity(final Parcel parcel)
    {
        this(parcel.readLong(), parcel.readString(), parcel.readString());

        // Fills the list that this(...) just created, reading the children after the three ids, as
        // writeToParcel wrote them.
        parcel.readTypedList(_children, QuantityItemIdentity.CREATOR);
    }

    public boolean hasChildIdentities()
    {
        return _children != null && _children.size() > 0;
    }
}
