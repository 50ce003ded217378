/*
 * Holds one line of an order: its quantity, user-defined fields, the ids that place it on a route
 * stop, and its SKU, package and hazmat details, each in a mutable field with a getter and setter.
 * Every constructor gives the item its own new PrimaryKey, kept apart from the server route key
 * passed in. Items sort by stop id, then order id, then line item id. Equality and hashing instead
 * compare field values, including the item's own key.
 */
package com.zenverix.mobile.base.entities;

import java.util.EnumSet;

/**
 * This class represents an order line item.
 */
public class LineItem implements IPrimaryKeyed, ILineItemIdentity, IItemDetail, Comparable<LineItem>
{
   /**
    * Created anew in every constructor, including the copying one, and never reassigned; equals
    * and hashCode both include it.
    */
   private final PrimaryKey _key;
   /**
    * Never null: the main constructor and setQuantity both reject null, and every other
    * constructor passes a Quantity in.
    */
   private Quantity _quantity;
   private String _descriptor;
   /**
    * Never null, for the same reasons as the quantity.
    */
   private UserDefined _userDefinedFields;
   private String _lineItemId;
   private String _orderId;
   /**
    * Set to -1 by the no-argument constructor.
    */
   private long _internalStopId;
   private PrimaryKey _serverRouteKey;
   private String _packageTypeId;
   /**
    * Starts as QuantityItemSource.NONE in every constructor, since they all delegate to the main
    * one.
    */
   private QuantityItemSource _source;
   private String _skuId;
   private String _skuDescription;
   private EnumSet<HazmatType> _hazmatTypes;

   public LineItem()
   {
      // Defaults are a fresh server route key, stop id -1, no order, line item or descriptor, and
      // an empty Quantity and UserDefined.
      this(new PrimaryKey(), -1, null, null, null, new Quantity(), new UserDefined());
   }

   public LineItem(PrimaryKey serverRouteKey, final long internalStopId, final String orderId, final String lineItemId,
                   final String descriptor, final Quantity quantity, final UserDefined userDefinedFields)
   {
      // Rejecting null here, together with the checks in the setters, keeps quantity and
      // user-defined fields non-null for the item's whole life.
      if (quantity == null) {
         throw new IllegalArgumentException("quantity cannot be null");
      }
      if (userDefinedFields == null) {
         throw new IllegalArgumentException("userDefinedFields cannot be null");
      }
      _quantity = quantity;
      _userDefinedFields = userDefinedFields;
      _descriptor = descriptor;
      _lineItemId = lineItemId;
      _orderId = orderId;
      _internalStopId = internalStopId;
      _serverRouteKey = serverRouteKey;
      
      // The item's own key is always new, while the server route key above is the caller's object
      // as passed.
      _key = new PrimaryKey();
      _source = QuantityItemSource.NONE;
   }

   public LineItem(ILineItemIdentity orderIdentity)
   {
      // Only the stop, order and line item ids come from the identity; the descriptor is null and
      // quantity and user-defined fields start empty.
      this(new PrimaryKey(), orderIdentity.getInternalStopId(), orderIdentity.getOrderId(), orderIdentity.getLineItemId(),
           null, new Quantity(), new UserDefined());
   }

   /**
    * Copying constructor
    */
   public LineItem(LineItem original)
   {
      // The copy holds the same Quantity, UserDefined and server route key objects as the original
      // rather than copies of them. It gets a new own key, and of the remaining fields only the
      // package type is carried over, so SKU fields, hazmat types and source stay at their
      // defaults.
      this(original._serverRouteKey, original._internalStopId, original._orderId, original._lineItemId, original._descriptor,
           original._quantity, original._userDefinedFields);
      _packageTypeId = original._packageTypeId;
   }

   public PrimaryKey getKey()
   {
      return _key;
   }

   public Quantity getQuantity()
   {
      return _quantity;
   }

   public void setQuantity(final Quantity quantity)
   {
      if (quantity == null) {
         throw new IllegalArgumentException("quantity cannot be null");
      }
      _quantity = quantity;
   }

   public String getDescriptor()
   {
      return _descriptor;
   }

   public void setDescriptor(final String descriptor)
   {
      _descriptor = descriptor;
   }

   public UserDefined getUserDefined()
   {
      return _userDefinedFields;
   }

   public void setUserDefined(final UserDefined userDefined)
   {
      if (userDefined == null) {
         throw new IllegalArgumentException("userDefined cannot be null");
      }
      _userDefinedFields = userDefined;
   }

   public String getLineItemId()
   {
      return _lineItemId;
   }

   public void setLineItemId(final String lineItemId)
   {
      _lineItemId = lineItemId;
   }

   @Override
   public String getOrderId()
   {
      return _orderId;
   }

   public void setOrderId(final String orderId)
   {
      _orderId = orderId;
   }

   public long getInternalStopId()
   {
      return _internalStopId;
   }

   public void setInternalStopId(final long internalStopId)
   {
      _internalStopId = internalStopId;
   }

   public PrimaryKey getServerRouteKey()
   {
      return _serverRouteKey;
   }

   public void setServerRouteKey(final PrimaryKey serverRouteKey)
   {
      _serverRouteKey = serverRouteKey;
   }

   @Override
   public int compareTo(final LineItem another)
   {
      if (this == another) {
         return 0;
      }
      // Orders by stop id first; stop 3 against stop 5 gives -2, so this item sorts first. Ties
      // fall to order id and then line item id, compared as strings, so both must be non-null once
      // stop ids match.
      long c = _internalStopId - another._internalStopId;
      if (0 == c) {
         c = _orderId.compareTo(another._orderId);
         if (0 == c) {
            c = _lineItemId.compareTo(another._lineItemId);
         }
      }
      return (int) c;
   }

   /**
    * The identifier is the line item id alone.
    */
   @Override
   public String getIdentifier()
   {
      return getLineItemId();
   }

   public String getPackageTypeId()
   {
      return _packageTypeId;
   }

   public void setPackageTypeId(String packageTypeId)
   {
      _packageTypeId = packageTypeId;
   }

   public String getSkuId()
   {
      return _skuId;
   }

   public void setSkuId(String skuId)
   {
      _skuId = skuId;
   }

   public String getSkuDescription()
   {
      return _skuDescription;
   }

   public void setSkuDescription(String value)
   {
      _skuDescription = value;
   }

   public QuantityItemSource getSource()
   {
      return _source;
   }

   public void setSource(final QuantityItemSource source)
   {
      _source = source;
   }

   @Override
   public PrimaryKey getSignatureKey()
   {
      // Builds a new PrimaryKey on each call instead of returning one stored on the item.
      return new PrimaryKey();
   }

   @Override
   public String getConsignee() {
      return null;
   }

   public EnumSet<HazmatType> getHazmatTypes()
   {
      return _hazmatTypes;
   }

   public void setHazmatTypes(final EnumSet<HazmatType> value)
   {
      _hazmatTypes = value;
   }

   @Override
   public String toString()
   {
      // Leaves out the own key, package type, SKU fields and hazmat types.
      return "LineItem [_quantity=" + _quantity + ", _descriptor=" + _descriptor + ", _userDefinedFields=" + _userDefinedFields + ", _lineItemId=" +
             _lineItemId + ", _orderId=" + _orderId + ", _internalStopId=" + _internalStopId + ", _serverRouteKey=" + _serverRouteKey + ", _source=" +
             _source + "]";
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // Hashes the fields that equals compares, except package type and the SKU fields, so equal
      // items hash alike as long as the field types keep that contract. Setters can change these
      // fields, which changes the hash of an item already stored in a hash-based collection.
      result = prime * result + ((_orderId == null) ? 0 : _orderId.hashCode());
      result = prime * result + ((_lineItemId == null) ? 0 : _lineItemId.hashCode());
      result = prime * result + ((_descriptor == null) ? 0 : _descriptor.hashCode());
      result = prime * result + ((_quantity == null) ? 0 : _quantity.hashCode());
      result = prime * result + ((_userDefinedFields == null) ? 0 : _userDefinedFields.hashCode());
      result = prime * result + ((_serverRouteKey == null) ? 0 : _serverRouteKey.hashCode());
      // Folds the 64-bit stop id into 32 bits by XOR-ing its high and low halves. The default -1
      // gives 0xFFFFFFFF00000000, which casts to 0.
      result = prime * result + (int) (_internalStopId ^ (_internalStopId >>> 32));
      result = prime * result + _key.hashCode();
      return result;
   }

   @Override
   public boolean equals(final Object obj)
   {
      if (this == obj) {
         return true;
      }
      // Uses instanceof, so an instance of a subclass can compare equal. Source and hazmat types
      // take no part in equality.
      if (!(obj instanceof LineItem)) {
         return false;
      }
      final LineItem other = (LineItem) obj;
      if (_orderId == null) {
         if (other._orderId != null) {
            return false;
         }
      }
      else if (!_orderId.equals(other._orderId)) {
         return false;
      }
      if (_lineItemId == null) {
         if (other._lineItemId != null) {
            return false;
         }
      }
      else if (!_lineItemId.equals(other._lineItemId)) {
         return false;
      }
      if (_descriptor == null) {
         if (other._descriptor != null) {
            return false;
         }
      }
      else if (!_descriptor.equals(other._descriptor)) {
         return false;
      }
      if (_quantity == null) {
         if (other._quantity != null) {
            return false;
         }
      }
      else if (!_quantity.equals(other._quantity)) {
         return false;
      }
      if (_userDefinedFields == null) {
         if (other._userDefinedFields != null) {
            return false;
         }
      }
      else if (!_userDefinedFields.equals(other._userDefinedFields)) {
         return false;
      }
      if (_serverRouteKey == null) {
         if (other._serverRouteKey != null) {
            return false;
         }
      }
      else if (!_serverRouteKey.equals(other._serverRouteKey)) {
         return false;
      }
      if (_internalStopId != other._internalStopId) {
         return false;
      }
      if (_packageTypeId == null) {
         if (other._packageTypeId != null) {
            return false;
         }
      }
      else if (!_packageTypeId.equals(other._packageTypeId)) {
         return false;
      }
      if (_skuId == null) {
         if (other._skuId != null) {
            return false;
         }
      }
      else if (!_skuId.equals(other._skuId)) {
         return false;
      }
      if (_skuDescription == null) {
         if (other._skuDescription != null) {
            return false;
         }
      }
      else if (!_skuDescription.equals(other._skuDescription)) {
         return false;
      }
      // Compared last and with no null check, since the field is final and set by every
      // constructor.
      if (!_key.equals(other._key)) {
         return false;
      }
      return true;
   }

   @Override
   public String getInstructions()
   {
      return null;
   }
}
