/*
 * Holds one order on a stop as a mutable record: its identity (internal stop id plus order id),
 * descriptive text, quantity, consignee, signature key, user-defined fields, signature and
 * cancellation flags, line item default, source and hazmat types. Through IItemDetail it presents
 * itself like a line item, using the order id as identifier and returning null for the SKU and
 * package type fields. Value equality and hashing cover most content fields, while IDENTITY_ORDER
 * sorts orders by stop and then by order id.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.amx.businesslogic.RouteRules;

import java.util.Comparator;
import java.util.EnumSet;

public class Order
    implements IPrimaryKeyed, IOrderIdentity, IItemDetail
{
    /**
     * Starts as an unset key (value -1, so hasValue() is false) until a stored record's key is
     * assigned through setKey.
     */
    private PrimaryKey _key = new PrimaryKey();

    private long _internalStopId;
    private String _orderId;
    private String _descriptor;
    private String _instructions;
    /**
     * Stays null until setQuantity is called; getQuantity and equals both handle the null.
     */
    private Quantity _quantity;
    private String _consignee;
    /**
     * Created unset and never replaced, since there is no setter; callers can only change it
     * through the instance getSignatureKey returns.
     */
    private PrimaryKey _signatureKey = new PrimaryKey();
    private UserDefined _userDefinedFields = new UserDefined();
    private boolean _skipSignature;
    private boolean _isConsigneeHelperCaptured;
    private boolean _isCancelled;
    private OrderCancelReasonCode _orderCancelReasonCode;
    /**
     * Read from RouteRules once for each new Order, so a later change to that rule does not alter
     * orders that already exist.
     */
    private LineItemTypeDefault _lineItemPreference = RouteRules.getLineItemType();
    /**
     * Defaults to NONE so a new order never starts with a null source.
     */
    private QuantityItemSource _source = QuantityItemSource.NONE;
    /**
     * Null until setHazmatTypes is called; the setter stores the caller's set itself and the
     * getter returns that same set.
     */
    private EnumSet<HazmatType> _hazmatTypes;

    /**
     * An enumeration representing the default line item type of an order
     */
    public enum LineItemTypeDefault
    {
        /**
         * Line items default to pickup.
         */
        Pickup,

        /**
         * Line items default to delivery.
         */
        Delivery
    }

    /* (non-Javadoc)
     * @see com.zenverix.mobile.base.entities.IPrimaryKeyed#getKey()
     */
    @Override
    public PrimaryKey getKey()
    {
        return _key;
    }

    public void setKey(PrimaryKey key)
    {
        _key = key;
    }

    /* (non-Javadoc)
     * @see com.zenverix.mobile.base.entities.IOrderIdentity#getInternalStopId()
     */
    @Override
    public long getInternalStopId()
    {
        return _internalStopId;
    }

    public void setInternalStopId(long stopId)
    {
        _internalStopId = stopId;
    }

    /* (non-Javadoc)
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

    /* (non-Javadoc)
     * @see com.zenverix.mobile.base.entities.IItemDetail#getDescriptor()
     */
    @Override
    public String getDescriptor()
    {
        return _descriptor;
    }

    public void setDescriptor(String descriptor)
    {
        _descriptor = descriptor;
    }

    /* (non-Javadoc)
     * @see com.zenverix.mobile.base.entities.IItemDetail#getInstructions()
     */
    @Override
    public String getInstructions()
    {
        return _instructions;
    }

    public void setInstructions(String instructions)
    {
        _instructions = instructions;
    }

    /* (non-Javadoc)
     * @see com.zenverix.mobile.base.entities.IItemDetail#getUserDefined()
     */
    @Override
    public UserDefined getUserDefined()
    {
        return _userDefinedFields;
    }

    public void setUserDefined(UserDefined userDefined)
    {
        _userDefinedFields = userDefined;
    }

    /* (non-Javadoc)
     * @see com.zenverix.mobile.base.entities.IItemDetail#getQuantity()
     */
    @Override
    public Quantity getQuantity()
    {
        return _quantity;
    }

    public void setQuantity(Quantity quantity)
    {
        _quantity = quantity;
    }

    /* (non-Javadoc)
     * @see com.zenverix.mobile.base.entities.IItemDetail#getIdentifier()
     */
    @Override
    public String getIdentifier()
    {
        // The order id serves as the item identifier, so callers that go through IItemDetail
        // identify an order by its order id.
        return getOrderId();
    }

    /**
     * Orders carry no SKU, SKU description or package type, so these IItemDetail members return
     * null and callers must allow for that.
     */
    @Override
    public String getSkuId()
    {
        return null;
    }

    @Override
    public String getSkuDescription()
    {
        return null;
    }

    @Override
    public String getPackageTypeId()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.zenverix.mobile.base.entities.IItemDetail#getConsignee()
     */
    @Override
    public String getConsignee()
    {
        return _consignee;
    }

    @Override
    public PrimaryKey getSignatureKey()
    {
        return _signatureKey;
    }

    public void setConsignee(String consignee)
    {
        _consignee = consignee;
    }

    public boolean getSkipSignature()
    {
        return _skipSignature;
    }

    public void setSkipSignature(boolean skipSignature)
    {
        _skipSignature = skipSignature;
    }

    public boolean isConsigneeHelperCaptured()
    {
        return _isConsigneeHelperCaptured;
    }

    public void setConsigneeHelperCaptured(boolean consigneeHelperCaptured)
    {
        _isConsigneeHelperCaptured = consigneeHelperCaptured;
    }

    public boolean isCancelled()
    {
        return _isCancelled;
    }

    /**
     * Setter for the cancelled flag, written as an isCancelled overload taking a boolean; it
     * leaves the cancel code alone, which is set separately through setCancelCode.
     */
    public void isCancelled(boolean isCancelled)
    {
        _isCancelled = isCancelled;
    }

    public void setCancelCode(OrderCancelReasonCode cancelReasonCode)
    {
        _orderCancelReasonCode = cancelReasonCode;
    }

    public OrderCancelReasonCode getCancelCode()
    {
        return _orderCancelReasonCode;
    }

    public LineItemTypeDefault getLineItemPreference()
    {
        return _lineItemPreference;
    }

    public void setLineItemPreference(LineItemTypeDefault lineItemPreference)
    {
        _lineItemPreference = lineItemPreference;
    }

    public QuantityItemSource getSource()
    {
        return _source;
    }

    public void setSource(QuantityItemSource source)
    {
        _source = source;
    }

    public EnumSet<HazmatType> getHazmatTypes()
    {
        return _hazmatTypes;
    }

    public void setHazmatTypes(EnumSet<HazmatType> hazmatTypes)
    {
        _hazmatTypes = hazmatTypes;
    }

    /**
     * Sorts by internal stop id first, then by order id within the same stop; for example stop 3
     * sorts before stop 5 because 3 - 5 gives -2. Order ids are compared only when the stop ids
     * tie, and both must then be non-null, since compareTo is called on the left id with the right
     * id as its argument.
     */
    public static final Comparator<Order> IDENTITY_ORDER = new Comparator<Order>()
    {
        @Override
        public int compare(Order lhs, Order rhs)
        {
            int comp = (int) (lhs._internalStopId - rhs._internalStopId);
            if (comp == 0)
                return lhs._orderId.compareTo(rhs._orderId);
            else
                return comp;
        }
    };

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o)
    {
        // Compares identity, flags and content, including the key, but not the cancel code or
        // hazmat types; hashCode covers a subset of these fields so it stays consistent.
        if (this == o)
            return true;
        // instanceof also accepts subclasses of Order and returns false for null.
        if (!(o instanceof Order))
            return false;

        Order order = (Order) o;

        if (_internalStopId != order._internalStopId)
            return false;
        if (_isConsigneeHelperCaptured != order._isConsigneeHelperCaptured)
            return false;
        if (_skipSignature != order._skipSignature)
            return false;
        if (_isCancelled != order._isCancelled)
            return false;
        if (_lineItemPreference != order._lineItemPreference)
            return false;
        // Null-safe comparisons: two nulls match, while a null and a non-null value differ.
        if (_key != null ? !_key.equals(order._key) : order._key != null)
            return false;
        if (_orderId != null ? !_orderId.equals(order._orderId) : order._orderId != null)
            return false;
        if (_descriptor != null ? !_descriptor.equals(order._descriptor) : order._descriptor != null)
            return false;
        if (_instructions != null ? !_instructions.equals(order._instructions) : order._instructions != null)
            return false;
        if (_consignee != null ? !_consignee.equals(order._consignee) : order._consignee != null)
            return false;
        if (_signatureKey != null ? !_signatureKey.equals(order._signatureKey) : order._signatureKey != null)
            return false;
        if (_userDefinedFields != null ? !_userDefinedFields.equals(order._userDefinedFields) : order._userDefinedFields != null)
            return false;
        if (_quantity != null ? !_quantity.equals(order._quantity) : order._quantity != null)
            return false;
        // Source is an enum, so identity comparison is enough.
        return _source == order._source;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Only fields with known value-based hashes are used, so equal orders always hash alike.
        int result = (int) (_internalStopId ^ (_internalStopId >>> 32));
        // The first term folds the 64-bit stop id into an int by XOR of its high and low halves.
        // Each later field is added after multiplying the running total by 31, with null counted
        // as 0.
        result = 31 * result + (_orderId != null ? _orderId.hashCode() : 0);
        result = 31 * result + (_descriptor != null ? _descriptor.hashCode() : 0);
        result = 31 * result + (_instructions != null ? _instructions.hashCode() : 0);
        result = 31 * result + (_consignee != null ? _consignee.hashCode() : 0);
        result = 31 * result + (_lineItemPreference != null ? _lineItemPreference.hashCode() : 0);
        result = 31 * result + (_source != null ? _source.hashCode() : 0);
        return result;
    }
}
