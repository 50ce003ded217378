package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides data in a hierarchical manner, combining Route, Stop, Order and LineItem details and giving
 * each level access to quantities and user defined fields as well
 *
 */
public class QuantityItem extends QuantityItemIdentity implements IItemDetail, IPrimaryKeyed
{
    /**
     * Enum for referencing fields on a QuantityItem. Provides a way of generically referencing a
     * field without having to know whether the field exists on an order, lineItem, or free standing item
     */
    public enum QuantityItemField
    {
        Identifier,
        Description
    }


    /**
     * Default comparator for QuantityItems comparing on the identifier of the underlying data
     */
    public static final Comparator<QuantityItem> IDENTIFIER_COMPARATOR = new Comparator<QuantityItem>()
    {
        @Override
        public int compare(final QuantityItem lhs, final QuantityItem rhs)
        {
            // There is no null guard here, so a null identifier on the left item throws.
            return lhs.getIdentifier().compareTo(rhs.getIdentifier());
        }
    };

    public static final Comparator<QuantityItem> DESCRIPTION_COMPARATOR = new Comparator<QuantityItem>()
    {
        @Override
        public int compare(final QuantityItem lhs, final QuantityItem rhs)
        {
            String l = lhs.getDescriptor();
            String r = rhs.getDescriptor();

            // Empty or null descriptors sort before any non-empty descriptor, and two empty
            // descriptors count as equal. Without these checks a null descriptor would throw in
            // compareTo.
            if (TextUtils.isEmpty(l) && TextUtils.isEmpty(r))
            {
                return 0;
            }
            if (TextUtils.isEmpty(l))
            {
                return -1;
            }
            if (TextUtils.isEmpty(r))
            {
                return 1;
            }

            return l.compareTo(r);
        }
    };

    public static final Comparator<QuantityItem> SKU_COMPARATOR = new Comparator<QuantityItem>()
    {
        @Override
        public int compare(final QuantityItem lhs, final QuantityItem rhs)
        {
            String l = lhs.getSkuId();
            String r = rhs.getSkuId();

            // As with descriptors, a null or empty SKU sorts first, so items with no SKU are
            // grouped at the front.
            if (TextUtils.isEmpty(l) && TextUtils.isEmpty(r))
            {
                return 0;
            }
            if (TextUtils.isEmpty(l))
            {
                return -1;
            }
            if (TextUtils.isEmpty(r))
            {
                return 1;
            }

            return l.compareTo(r);
        }
    };

    public static final Comparator<QuantityItem> REMAINING_QUANTITY_COMPARATOR = new Comparator<QuantityItem>()
    {
        QuantityPartComparator _quantityPartComparator = new QuantityPartComparator();

        @Override
        public int compare(QuantityItem lhs, QuantityItem rhs)
        {
            // Remaining quantities are compared on one size only, the first size the configuration
            // shows. Differences in other sizes are ignored.
            return _quantityPartComparator.compare(lhs.getRemaining(), rhs.getRemaining());
        }
    };

    public static final Comparator<QuantityItem> PLANNED_QUANTITY_COMPARATOR = new Comparator<QuantityItem>()
    {
        QuantityPartComparator _quantityPartComparator = new QuantityPartComparator();

        @Override
        public int compare(QuantityItem lhs, QuantityItem rhs)
        {
            return _quantityPartComparator.compare(
                    lhs.getQuantity().get(Quantity.ComponentPart.Planned),
                    rhs.getQuantity().get(Quantity.ComponentPart.Planned));
        }
    };

    public static final Comparator<QuantityItem> IDENTITY_COMPARATOR = (lhs, rhs) ->
    {
        int result = 0;
        // Ties are broken only as deeply as the left item's detail level allows. Two stops tie on
        // stop id, two orders on stop then order id, and two line items on all three ids. Routes
        // tie as soon as their levels match.
        DetailLevel level = lhs.getDetailLevel();

        result = level.compareTo(rhs.getDetailLevel());

        if (result == 0 && level.isStopLevelDetailAvailable())
        {
            // Subtracting two longs and narrowing to int can wrap for stop ids more than about
            // 2^31 apart, giving the wrong sign. Equal ids still give 0.
            result = (int) (lhs.getInternalStopId() - rhs.getInternalStopId());

            if (result == 0 && level.isOrderLevelDetailAvailable())
            {
                result = lhs.getOrderId().compareTo(rhs.getOrderId());

                if (result == 0 && level.isLineItemDetailAvailable())
                {
                    result = lhs.getLineItemId().compareTo(rhs.getLineItemId());
                }
            }
        }

        return result;
    };

    public static final Comparator<QuantityItem> DETAIL_LEVEL_COMPARATOR = new Comparator<QuantityItem>()
    {
        @Override
        public int compare(final QuantityItem lhs, final QuantityItem rhs)
        {
            // Orders by the declared position of DetailLevel only, so items at the same level
            // compare equal whatever their ids.
            if (lhs.getDetailLevel().ordinal() < rhs.getDetailLevel().ordinal())
            {
                return -1;
            }

            if (lhs.getDetailLevel().ordinal() > rhs.getDetailLevel().ordinal())
            {
                return 1;
            }

            return 0;
        }
    };

    public static final Parcelable.Creator<QuantityItem> CREATOR = new Parcelable.Creator<QuantityItem>()
    {
        @Override
        public QuantityItem createFromParcel(final Parcel source)
        {
            // Only the identity part of a QuantityItem is written to a parcel, and it cannot be
            // rebuilt as a QuantityItem. Unparcel through QuantityItemIdentity.CREATOR instead.
            throw new UnsupportedOperationException();
        }

        public QuantityItem[] newArray(int size)
        {
            return new QuantityItem[size];
        }
    };

    private final PrimaryKey _key;
    private QuantityItem _parent;

    private final ArrayList<QuantityItem> _children = new ArrayList<>();
    /**
     * Keys are identities, and lookups with a plain QuantityItemIdentity match because equality
     * compares only the stop, order and line item ids. A second descendant with the same ids
     * replaces the first.
     */
    private final HashMap<QuantityItemIdentity, QuantityItem> _descendantMap = new HashMap<>();
    /**
     * Maps each searchable value, such as stop id, order id, line item id, descriptor or user
     * fields 1 to 6, to every item in this subtree that carries it. One value can match several
     * items.
     */
    private final HashMap<String, Set<QuantityItem>> _barcodeLookup = new HashMap<>();
    private final List<SurveyAssignment> _surveyAssignments = new ArrayList<>();

    private IItemDetail _item;

    /**
     * Construct a QuantityItem to wrap the given custom item
     *
     * @param item The CustomItem that underlies this QuantityItem
     */
    public QuantityItem(final CustomItemDetail item)
    {
        super();
        _key = new PrimaryKey();
        _item = item;
    }

    /**
     * Construct a QuantityItem to wrap the given route.
     *
     * @param route The route to be wrapped
     */
    public QuantityItem(final Route route)
    {
        super();
        _key = route.getKey();
        _item = route;
    }

    /**
     * Construct a quantity item to wrap the given stop
     *
     * @param stop The stop to be wrapped
     */
    public QuantityItem(final Stop stop)
    {
        super(stop);
        _key = stop.getKey();
        _item = stop;
        // A stop, order or line item registers its own values, so a barcode lookup on an item can
        // also return that item. Routes and custom items register nothing for themselves.
        registerBarcodeResults(this);
    }

    /**
     * Construct a quantity item to wrap the given order
     *
     * @param order The order to be wrapped
     */
    public QuantityItem(final Order order)
    {
        super(order);
        _key = order.getKey();
        _item = order;
        registerBarcodeResults(this);
    }

    /**
     * Construct a quantity item to wrap the given line item
     *
     * @param item The LineItem to be wrapped
     */
    public QuantityItem(final LineItem item)
    {
        super(item);
        _key = item.getKey();
        _item = item;
        registerBarcodeResults(this);
    }

    public QuantityItem getParent()
    {
        return _parent;
    }

    /**
     * Walks up through the parents until it finds the requested level. Returns null if no ancestor
     * is at that level, for example asking a stop for a line item level.
     */
    public QuantityItem getAncestor(final DetailLevel detailLevel)
    {
        if (detailLevel == getDetailLevel())
        {
            return this;
        }
        if (_parent != null)
        {
            return _parent.getAncestor(detailLevel);
        }
        return null;

    }

    /**
     * Adds the given quantity item as a child of this quantity item and links the child back to this quantity item
     *
     * @param child The quantity item to add
     */
    public void addChild(final QuantityItem child)
    {
        // The order of these steps matters. The parent link must be set before addDescendent,
        // because that method recurses through _parent to register the child in every ancestor.
        // Grandchildren added before this call are not propagated, so build the tree from the top
        // down.
        child._parent = this;
        _children.add(child);
        addChildIdentity(child);
        addDescendent(child);
    }

    /**
     * Lists all the children directly tied to this quantity item
     *
     * @return An unmodifiable list of children attached to this quantity item
     */
    public List<QuantityItem> getChildren()
    {
        return Collections.unmodifiableList(_children);
    }

    /**
     * Lists all of the descendants of any level for this quantity item. This can be used to get all of the underlying
     * order and line item quantity items for a route or a stop.
     *
     * @return A list of all of the QuantityItems that are a child of this QuantityItem
     */
    public Collection<QuantityItem> getDescendants()
    {
        return Collections.unmodifiableCollection(_descendantMap.values());
    }

    /**
     * Find the quantity item with the given identity, looking in the list of this item's descendants.
     *
     * @param childIdentity The identity to find
     * @return The quantity item with the given identity
     */
    public QuantityItem findItem(final QuantityItemIdentity childIdentity)
    {
        // Matches on identity equality, so an identity rebuilt from a parcel finds the live item.
        if (childIdentity.equals(this))
        {
            return this;
        }
        return _descendantMap.get(childIdentity);
    }

    public Set<QuantityItem> findItemsByBarcode(final String barcodeValue)
    {
        Set<QuantityItem> items = _barcodeLookup.get(barcodeValue);
        if (items == null)
        {
            // A miss returns a new, modifiable empty set, while a hit returns a read-only view.
            return new HashSet<>();
        }

        return Collections.unmodifiableSet(items);
    }

    public PrimaryKey getKey()
    {
        return _key;
    }

    public Quantity getQuantity()
    {
        return _item.getQuantity();
    }

    public UserDefined getUserDefined()
    {
        return _item.getUserDefined();
    }

    public String getIdentifier()
    {
        return _item.getIdentifier();
    }

    public String getInstructions()
    {
        return _item.getInstructions();
    }

    public String getPackageTypeId()
    {
        return _item.getPackageTypeId();
    }

    public String getSkuId()
    {
        return _item.getSkuId();
    }

    public String getSkuDescription()
    {
        return _item.getSkuDescription();
    }

    public String getDescriptor()
    {
        return _item.getDescriptor();
    }

    public String getConsignee()
    {
        return _item.getConsignee();
    }

    public PrimaryKey getSignatureKey()
    {
        return _item.getSignatureKey();
    }

    /**
     * Retrieve the actual underlying item detail that this quantity item represents (route, stop, order, or line item)
     *
     * @return The actual underlying item of this QuantityItem
     */
    public IItemDetail getDetailItem()
    {
        return _item;
    }

    /**
     * Finds the number of descendants associated with this quantity item
     *
     * @return The number of children attached to this item and any of this items children
     */
    public int getDescendantCount()
    {
        return _descendantMap.size();
    }

    /**
     * The increment starts at the root and works down. If an ancestor's increment returns false,
     * the && short-circuits and this item's own quantity is left unchanged.
     */
    public boolean increment(final Quantity.ComponentPart part)
    {

        if(_parent==null)
        {
            return getQuantity().increment(part);
        }

        // When this returns true, the same part has been incremented at every level of the path,
        // which keeps the parents' totals consistent.
        return _parent.increment(part) && getQuantity().increment(part);
    }

    /**
     * When the unload is pending, Unloaded is set to each item's remaining quantity; otherwise it
     * is set to an empty part. The parent chain is then re-totalled from its children.
     */
    public void setIsUnloaded(final boolean isUnloadPending)
    {
        QuantityPart qty;
        for (QuantityItem item : _descendantMap.values())
        {
            // getRemaining on a non-leaf sums its children, so this value does not depend on the
            // order in which the map is visited.
            qty = isUnloadPending ? item.getRemaining() : new QuantityPart();

            item.getQuantity().set(Quantity.ComponentPart.Unloaded, qty);
        }

        qty = isUnloadPending ? getRemaining() : new QuantityPart();

        getQuantity().set(Quantity.ComponentPart.Unloaded, qty);

        if (_parent != null)
        {
            _parent.onChildQuantityChanged(this);
        }
    }

    public void setIsLoaded(final boolean isLoadPending)
    {
        for (QuantityItem item : _descendantMap.values())
        {
            item.getQuantity().resetLoaded(isLoadPending);
        }

        getQuantity().resetLoaded(isLoadPending);

        if (_parent != null)
        {
            _parent.onChildQuantityChanged(this);
        }
    }

    /**
     * When delivered, UnloadedForDelivery is reset; otherwise it is cleared, for every descendant
     * and for this item. Ancestors are then re-summed.
     */
    public void setIsUnloadedForDelivery(final boolean isDelivered)
    {
        for (QuantityItem item : _descendantMap.values())
        {
            if (isDelivered == true)
            {
                item.getQuantity().resetUnloadedForDelivery(isDelivered);
            }
            else
            {
                item.getQuantity().clearUnloadedForDelivery();
            }
        }

        if (isDelivered == true)
        {
            getQuantity().resetUnloadedForDelivery(isDelivered);
        }
        else
        {
            getQuantity().clearUnloadedForDelivery();
        }

        if (_parent != null)
        {
            _parent.onChildQuantityChanged(this);
        }
    }

    /**
     * The actual quantity is chosen by the first part that is not empty: UnloadedForDelivery, then
     * Loaded, then Planned. Cancelled items and un-reconciling clear the actuals instead.
     */
    public void setIsReconciled(final boolean isReconciled)
    {
        final ArrayList<Quantity> orderQuantities = new ArrayList<>();

        for (QuantityItem item : _descendantMap.values())
        {
            if ((isReconciled == false) || item.isCancelled())
            {
                item.getQuantity().clearActuals();
            }
            else
            {
                if (!item.getQuantity().get(Quantity.ComponentPart.UnloadedForDelivery).isEmpty())
                {
                    item.getQuantity().setActualToUnloadedForDelivery();
                }
                else if (!item.getQuantity().get(Quantity.ComponentPart.Loaded).isEmpty())
                {
                    item.getQuantity().setActualToLoaded();
                }
                else
                {
                    item.getQuantity().setAsPlanned();
                }
            }
        }

        for (QuantityItem item : _children)
        {
            if ((item.getDetailLevel() == DetailLevel.Order) && !item.isCancelled())
            {
                orderQuantities.add(item.getQuantity());
            }
        }

        // A stop's actuals are rebuilt from its non-cancelled direct order children, so cancelled
        // orders add nothing to the stop's total. The stop's own data is not used.
        if (getDetailLevel() == DetailLevel.Stop)
        {
            final Quantity orderQuantity = new Quantity();

            // Actuals are cleared before combining, because combine adds to existing values and
            // would otherwise double count.
            getQuantity().clearActuals();

            for (Quantity item : orderQuantities)
            {
                orderQuantity.combine(item, false);
            }

            getQuantity().combine(orderQuantity, false);
        }
        else if (isReconciled == true)
        {
            if (!getQuantity().get(Quantity.ComponentPart.UnloadedForDelivery).isEmpty())
            {
                getQuantity().setActualToUnloadedForDelivery();
            }
            else if (!getQuantity().get(Quantity.ComponentPart.Loaded).isEmpty())
            {
                getQuantity().setActualToLoaded();
            }
            else
            {
                getQuantity().setAsPlanned();
            }
        }
        else
        {
            getQuantity().clearActuals();
        }

        if (_parent != null)
        {
            _parent.onChildQuantityChanged(this);
        }

    }

    /**
     * Get a sorted list of this QuantityItem's children
     *
     * @return A list of children based on the passed in comparator
     */
    public List<QuantityItem> getSortedChildren(final Comparator<QuantityItem> comparator)
    {
        final List<QuantityItem> sorted = new ArrayList<>(_children);
        Collections.sort(sorted, comparator);

        return sorted;
    }

    /**
     * Retrieves the remaining quantity for this QuantityItem - this will vary based on whether or not your configuration has
     * stop level scan on or not, and remaining quantity for a pickup will be different than for a delivery
     *
     * @return The remaining quantity for this QuantityItem
     */
    public QuantityPart getRemaining()
    {
        QuantityPart result = new QuantityPart();
        final Quantity quantity = _item.getQuantity();

        // A leaf computes its own remaining quantity. A parent's remaining quantity is only the
        // sum of its children's, so it ignores its own quantity record.
        if (getChildren().size() == 0)
        {
            if (quantity.getType() == QuantityType.Pickup)
            {
                // For a pickup, the remaining quantity is the actual amount collected so far.
                result = quantity.get(Quantity.ComponentPart.Actual);
            }
            else if (quantity.getType() == QuantityType.Delivery)
            {
                // Deliveries count down from Planned unless either scan-on rule is enabled, in
                // which case they count down from Loaded. For example, Loaded 10 and Actual 4
                // gives 6.
                final Quantity.ComponentPart part = ((!RouteRules.isScanOnEnabled() && !RouteRules.isMidRouteDepotScanOnEnabled()) ?
                        Quantity.ComponentPart.Planned : Quantity.ComponentPart.Loaded);

                result = new QuantityPart(quantity.get(part));
                // Over-delivery makes this negative, for example Planned 5 and Actual 7 gives -2,
                // which the loop below clamps to 0.
                result.subtract(quantity.get(Quantity.ComponentPart.Actual));

                // Floor-out values at zero.  Remaining quantity should never be < 0.0
                for (QuantityPart.Size size : QuantityPart.Size.values())
                {
                    if (result.get(size) < 0)
                    {
                        result.set(size, 0.0);
                    }
                }
            }
        }
        else
        {
            for (QuantityItem item : getChildren())
            {
                result.combine(item.getRemaining());
            }
        }

        return result;
    }

    public void addSurveyAssignments(final List<SurveyAssignment> assignments)
    {
        _surveyAssignments.addAll(assignments);
    }

    public List<SurveyAssignment> getSurveyAssignments()
    {
        // This returns the live list, so callers can modify the assignments.
        return _surveyAssignments;
    }

    public boolean isEligibleForUnload()
    {
        return !getRemaining().isEmpty();
    }

    public boolean isCancelled()
    {
        // Cancellation comes down from the parent: a cancelled stop cancels all of its orders and
        // line items.
        if (_parent != null)
        {
            if (_parent.isCancelled())
            {
                return true;
            }
        }

        if (_item instanceof Stop)
        {
            final Stop stop = (Stop)_item;
            return stop.isCanceled();
        }
        else if (_item instanceof Order)
        {
            final Order order = (Order)_item;
            return order.isCancelled();
        }
        else if (_item instanceof LineItem)
        {
            // A line item has no flag of its own and takes its state only from its parents.
            return _parent != null && _parent.isCancelled();
        }

        return false;
    }

    /**
     * Only orders store a cancelled flag. Calls on any other level are silently ignored.
     */
    public void setIsCancelled(final boolean cancelled)
    {
        if (_item instanceof Order)
        {
            Order order = (Order)_item;
            order.isCancelled(cancelled);
        }
    }

    public void setGroupInputQuality(final QuantityInputQuality quality, final Quantity.ComponentPart part)
    {
        // Every descendant updated in one call gets the same timestamp. Items whose quality is
        // already set are left unchanged, and this item's own quantity is not updated.
        final Date groupDate = new Date();
        for (QuantityItem item : getDescendants())
        {
            if (item.getQuantity().get(part).getInputQuality() == QuantityInputQuality.None)
            {
                item.getQuantity().get(part).setInputQuality(quality);
                item.getQuantity().get(part).setInputTimestamp(groupDate);
            }
        }
    }

    public boolean hasItemBasedSurveys()
    {
        if (_surveyAssignments.size() > 0)
        {
            return true;
        }

        for (QuantityItem childItem : _children)
        {
            if (childItem.hasItemBasedSurveys())
            {
                return true;
            }
        }

        return false;
    }

    public boolean areItemBasedSurveysComplete(final ManifestProvider manifestProvider)
    {
        for (SurveyAssignment assignment : _surveyAssignments)
        {
            if (manifestProvider.isSurveyRequired(assignment) && !manifestProvider.isSurveyComplete(assignment))
            {
                return false;
            }
        }

        for (QuantityItem childItem : _children)
        {
            if (!childItem.areItemBasedSurveysComplete(manifestProvider))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Gets the value of the given field for this quantity item
     *
     * @param field The field to read
     * @return The field's value
     */
    public String get(final QuantityItemField field)
    {
        switch (field)
        {
            case Identifier:
                return getIdentifier();
            case Description:
                return getDescriptor();
            default:
                throw(new IllegalArgumentException("Unknown quantity item field: " + field));
        }
    }

    /**
     * Gets the manifest preference for line item display based on configuration and current quantity item detail level.
     */
    public Order.LineItemTypeDefault getLineItemPreference()
    {
        if (_item instanceof Order)
        {
            return ((Order)_item).getLineItemPreference();
        }
        else
        {
            return RouteRules.getLineItemType();
        }
    }

    protected void onChildQuantityChanged(final QuantityItem child)
    {
        final Quantity quantity = getQuantity();
        // Recomputes this item's totals as the sum of its children, then passes the change up so
        // every ancestor to the root stays consistent.
        quantity.clear(false);

        for (QuantityItem childItem : _children)
        {
            quantity.combine(childItem.getQuantity(), false);
        }

        if (_parent != null)
        {
            _parent.onChildQuantityChanged(this);
        }
    }

    private void addDescendent(final QuantityItem descendent)
    {
        _descendantMap.put(descendent, descendent);
        // Each ancestor indexes the new item's values, so a barcode search from the route reaches
        // the whole tree.
        registerBarcodeResults(descendent);
        if (_parent != null)
        {
            _parent.addDescendent(descendent);
        }
    }

    private void registerBarcodeResults(final QuantityItem item)
    {
        // A stop id of -1 on items without a stop is still registered as "-1". Null ids and fields
        // are skipped by addBarcodeResult.
        addBarcodeResult(String.valueOf(item.getInternalStopId()), item);
        addBarcodeResult(item.getOrderId(), item);
        addBarcodeResult(item.getLineItemId(), item);
        addBarcodeResult(item.getDescriptor(), item);

        addBarcodeResult(item.getUserDefined().getField1(), item);
        addBarcodeResult(item.getUserDefined().getField2(), item);
        addBarcodeResult(item.getUserDefined().getField3(), item);
        addBarcodeResult(item.getUserDefined().getField4(), item);
        addBarcodeResult(item.getUserDefined().getField5(), item);
        addBarcodeResult(item.getUserDefined().getField6(), item);
    }

    private void addBarcodeResult(final String barcodeValue, final QuantityItem item)
    {
        if (barcodeValue == null)
        {
            return;
        }

        Set<QuantityItem> matchingItems = _barcodeLookup.get(barcodeValue);
        if (matchingItems == null)
        {
            matchingItems = new HashSet<>();
            _barcodeLookup.put(barcodeValue, matchingItems);
        }

        matchingItems.add(item);
    }

    private static class QuantityPartComparator implements Comparator<QuantityPart>
    {
        /**
         * This field is static, so it is resolved once per process by the first comparator built.
         * Later changes to which sizes are shown do not affect it. If no size is shown it stays
         * null, and compare then passes null to QuantityPart.get.
         */
        private static QuantityPart.Size _firstVisibleSize;

        QuantityPartComparator()
        {
            if (_firstVisibleSize == null)
            {
                for (QuantityPart.Size size : QuantityPart.Size.values())
                {
                    // Find first visible quantity size set per configuration for comparison purposes.
                    if (RouteRules.showSize(size))
                    {
                        _firstVisibleSize = size;
                        break;
                    }
                }
            }
        }

        @Override
        public int compare(QuantityPart lhs, QuantityPart rhs)
        {
            // The sign of a double difference is mapped to -1, 0 or 1 rather than cast to int. A
            // cast would truncate fractional differences such as 0.4 to 0 and report them as
            // equal.
            double result = lhs.get(_firstVisibleSize) - rhs.get(_firstVisibleSize);

            if (result < 0)
            {
                return -1;
            }

            if (result > 0)
            {
                return 1;
            }

            return 0;
        }
    }
}
