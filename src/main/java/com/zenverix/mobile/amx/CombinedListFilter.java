/*
 * Builds the list of quantity items that the combined list shows by walking a quantity item tree
 * from a fixed root, dropping items that the mode-dependent options hide and, when search text is
 * given, items that neither match it nor have a matching descendant. A call to filter(...) or
 * filterBasedOnCurrentOptions starts the Android Filter cycle. performFiltering runs
 * buildDescendants recursively off the UI thread and packs the kept items plus a key-to-index map
 * into a CombinedListFilterResultsValues, which publishResults hands to the listener. The options
 * object is mutable and is read during each pass, so changes take effect on the next filter call.
 * A cache table keyed by item key and detail level is passed to the reconciliation checks, and the
 * caller may supply or replace it.
 */
package com.zenverix.mobile.amx;

import android.text.TextUtils;
import android.util.Pair;
import android.widget.Filter;

import androidx.annotation.NonNull;

import com.zenverix.mobile.amx.businesslogic.ClientPreferencesManager;
import com.zenverix.mobile.amx.businesslogic.QuantityHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.UserDefined;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Logic for changing the items available for display in the Combined List for instance when the filter text is
 * changed
 */
public class CombinedListFilter extends Filter
{
    @NonNull
    private final CombinedListFilterOptions _options;
    @NonNull
    private final QuantityItem _rootItem;
    /**
     * Only handed to QuantityHelper.isReconciled in delivery and pre-deliver modes; this class
     * never reads or writes it directly, and it is not final so setQuantityCache can swap it.
     */
    private Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean> _quantityCache;
    private ICombinedListFilterListener _listener;

    public CombinedListFilter(@NonNull ICombinedListFilterListener listener, @NonNull QuantityItem rootItem, @NonNull CombinedListFilterOptions options)
    {
        // Starts with an empty cache table that this filter alone holds.
        this(listener, rootItem, options, new Hashtable<>());
    }

    public CombinedListFilter(@NonNull ICombinedListFilterListener listener, @NonNull QuantityItem rootItem, @NonNull CombinedListFilterOptions options, @NonNull Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean> quantityCache)
    {
        _listener = listener;
        _options = options;
        _rootItem = rootItem;
        _quantityCache = quantityCache;
    }

    @NonNull
    public CombinedListFilterOptions getOptions()
    {
        return _options;
    }

    /**
     * Re-execute filter against {@link #_rootItem} using the current values of {@link #_options}
     */
    public void filterBasedOnCurrentOptions()
    {
        // Filters on the current options only. Options must be set in advance.
        filter(null);
    }

    @Override
    public FilterResults performFiltering(CharSequence constraintCharSequence)
    {
        // Convert constraint to a string for matching. Is null when filtering on options only.
        String filterString = constraintCharSequence == null ? "" : constraintCharSequence.toString();

        FilterResults results = new FilterResults();
        // Filled by buildDescendants as items are kept; see the counter there for what each index
        // means.
        Map<PrimaryKey, Integer> itemIndices = new HashMap<>();
        // The root itself never appears in the result, only its descendants.
        List<QuantityItem> filteredChildItems = buildDescendants(_rootItem, itemIndices, filterString);

        results.values = new CombinedListFilterResultsValues(filteredChildItems, itemIndices);

        return results;
    }

    /**
     * Android's Filter calls this on the UI thread with what performFiltering returned; the cast
     * relies on values having been set there.
     */
    @Override
    // Notify the items list fragment when results are available to display
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        if (results.values != null)
        {
            CombinedListFilterResultsValues values = (CombinedListFilterResultsValues) results.values;
            _listener.onValuesFiltered(values);
        }
    }

    /**
     * Recursively traverse {@link QuantityItem}s, checking filter options, sorting children, and building the resulting
     * list of descendants to display.
     *
     * @param parent Parent with unfiltered items to search for children to include in results list
     * @param itemIndices Mapping of QuantityItem primary key to index to make random access faster later
     * @param filterString Allows searching QuantityItems for a string
     * @return The descendents of {@link QuantityItem} that should be made available in the ListView
     */
    private ArrayList<QuantityItem> buildDescendants(QuantityItem parent, Map<PrimaryKey, Integer> itemIndices, String filterString)
    {
        // Each call returns its own list, and the caller either splices it in (flatten) or uses
        // only its emptiness to decide whether the parent is shown.
        final ArrayList<QuantityItem> childItems = new ArrayList<>();
        List<QuantityItem> children = parent.getChildren();

        // if we're working on the invisible root node, we want to keep the children's current sort order.
        if (parent.getParent() != null)
        {
            // Non-root parents are re-sorted on every pass by the chosen sorting; a sorting not
            // listed here keeps the order from getChildren.
            switch (getOptions().getSorting())
            {
                case AlphabeticalIdentifier:
                    children = parent.getSortedChildren(QuantityItem.IDENTIFIER_COMPARATOR);
                    break;
                case AlphabeticalDescription:
                    children = parent.getSortedChildren(QuantityItem.DESCRIPTION_COMPARATOR);
                    break;
                case AlphabeticalSku:
                    children = parent.getSortedChildren(QuantityItem.SKU_COMPARATOR);
                    break;
                case Quantity:
                    // Quantity sorting depends on mode: Inventory sorts by remaining quantity,
                    // every other mode by planned quantity.
                    children = getOptions().getMode() == CombinedListFragment.CombinedListMode.Inventory
                            ? parent.getSortedChildren(QuantityItem.REMAINING_QUANTITY_COMPARATOR)
                            : parent.getSortedChildren(QuantityItem.PLANNED_QUANTITY_COMPARATOR);
                    break;
                default:
                    break;
            }
        }

        // Counts kept items among this parent's children only, so indices restart at 0 under each
        // parent. Example: root keeps A and B, and A keeps A1 and A2; the map gets A=0, B=1, A1=0,
        // A2=1, while the flattened list is A, A1, A2, B.
        int currentIndex = 0;

        for (QuantityItem item : children)
        {
            // Completion hiding applies only at detail levels in hideCompletedLevels, and what
            // counts as complete depends on the mode; a mode not matched below hides nothing here.
            if (getOptions().getHideCompletedLevels().contains(item.getDetailLevel()))
            {
                if (getOptions().getMode() == CombinedListFragment.CombinedListMode.ScanOn ||
                        getOptions().getMode() == CombinedListFragment.CombinedListMode.ScanOnMidRouteDepot)
                {
                    if (QuantityHelper.isLoaded(item.getQuantity()))
                    {
                        continue;
                    }
                }
                else if (getOptions().getMode() == CombinedListFragment.CombinedListMode.ScanOff)
                {
                    if (QuantityHelper.isUnloaded(item))
                    {
                        continue;
                    }
                }
                else if (getOptions().getMode().isDeliveryMode())
                {
                    // In delivery modes an item also counts as complete when its Actual quantity
                    // carries a reason code, even if it is not reconciled.
                    if (QuantityHelper.isReconciled(item, null, Quantity.ComponentPart.Actual, _quantityCache)
                            || item.getQuantity().get(Quantity.ComponentPart.Actual).getReasonCode() != null)
                    {
                        continue;
                    }
                }
                else if (getOptions().getMode() == CombinedListFragment.CombinedListMode.PreDeliver)
                {
                    if (QuantityHelper.isReconciled(item, null, Quantity.ComponentPart.UnloadedForDelivery, _quantityCache))
                    {
                        continue;
                    }
                }
            }

            // Cancelled items are hidden only in ScanOn and ScanOnMidRouteDepot modes; other modes
            // still show them when hideCancelled is set.
            if (getOptions().hideCancelled() && (getOptions().getMode() == CombinedListFragment.CombinedListMode.ScanOn || getOptions().getMode() == CombinedListFragment.CombinedListMode.ScanOnMidRouteDepot) && item.isCancelled())
            {
                continue;
            }

            // && binds tighter than ||, so the reason-code and OSD filters apply to line items
            // when line-item detail is available and to orders otherwise; items at other levels
            // are not checked here.
            if (RouteRules.isLineItemDetailAvailable() && item.getDetailLevel() == DetailLevel.LineItem ||
                    !RouteRules.isLineItemDetailAvailable() && item.getDetailLevel() == DetailLevel.Order) {
                if (getOptions().hideItemsWithoutReasonCodes() && !item.getQuantity().hasReasonCode())
                {
                    continue;
                }

                if (getOptions().hideItemsWithoutOSD() && !item.getQuantity().hasOSD())
                {
                    continue;
                }
            }

            // Hide items which aren't eligible for unloading if we're in ScanOff mode.
            if (getOptions().getMode() == CombinedListFragment.CombinedListMode.ScanOff)
            {
                if (!item.isEligibleForUnload())
                {
                    continue;
                }
            }

            // Recursion happens only after the checks above, so a skipped item takes its whole
            // subtree with it, and a parent can be kept because a descendant matched the search
            // even when the parent does not match.
            ArrayList<QuantityItem> descendants = buildDescendants(item, itemIndices, filterString);
            // With an empty search string every item that passed the option checks is kept, even
            // with no kept children; otherwise it needs a kept descendant or its own match. Once
            // kept, descendants holds the item followed by its kept subtree in depth-first order,
            // so the list is non-empty exactly when the item is kept.
            if (TextUtils.isEmpty(filterString) || !descendants.isEmpty() || itemMatchesQuery(item, filterString))
            {
                descendants.add(0, item);
                itemIndices.put(item.getKey(), currentIndex++);
            }

            // When flatten is off, only the kept item itself is added, without its descendants. The
            // index map is still filled.
            if (getOptions().flatten())
            {
                childItems.addAll(descendants);
            }
            else if (!descendants.isEmpty())
            {
                childItems.add(item);
            }
        }

        return childItems;
    }

    private boolean itemMatchesQuery(QuantityItem item, String filterString)
    {
        // Matching is a case-insensitive substring test: both sides are upper-cased with the
        // default locale and field values are trimmed first. For example, search "ab" matches "
        // xAbc ". It is only reached with a non-empty search string.
        String filterStringUpper = filterString.toUpperCase(Locale.getDefault());
        DetailLevel detailLevel = item.getDetailLevel();
        String[] values = item.getUserDefined().getFields();
        // Built-in fields are tried first; the first field that contains the text returns true,
        // and null fields are skipped.
        for (QuantityItem.QuantityItemField quantityItemField : _options.getQuantityItemFields())
        {
            String value = item.get(quantityItemField);
            if (value == null)
            {
                continue;
            }

            value = value.trim();  //getting rid of whitespace before matching case.
            if (value.toUpperCase(Locale.getDefault()).contains(filterStringUpper))
            {
                return true;
            }
        }

        for (UserDefined.Type udfType : _options.getUserDefinedFields())
        {
            // Only user-defined types at the item's own detail level are checked.
            if (udfType.getDetailLevel() != item.getDetailLevel())
            {
                continue;
            }

            UserDefined.Type mapType;
            switch (detailLevel)
            {
                case LineItem:
                    mapType = UserDefined.Type.LineItemUDF1;
                    break;
                case Order:
                    mapType = UserDefined.Type.OrderUDF1;
                    break;
                case Stop:
                    mapType = UserDefined.Type.StopUDF1;
                    break;
                case Route:
                    mapType = UserDefined.Type.RouteUDF1;
                    break;
                default:
                    mapType = null;
            }

            // The fields array is indexed by the type's offset from the first UDF type of its
            // level. For example, a type two places after OrderUDF1 reads index 2, which needs
            // each level's types to sit together in the enum.
            String value = values[udfType.ordinal() - mapType.ordinal()];

            if (value == null)
            {
                continue;
            }

            value = value.trim();
            if (value.toUpperCase(Locale.getDefault()).contains(filterStringUpper))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Implemented by the consumer of the filtered list; it is called from publishResults on the UI
     * thread.
     */
    public interface ICombinedListFilterListener
    {
        void onValuesFiltered(CombinedListFilterResultsValues filterResultsValues);
    }

    /**
     * Result of one filtering pass: the items to display and the key-to-index map built alongside
     * them. Both collections are stored as given, not copied.
     */
    public static class CombinedListFilterResultsValues
    {
        @NonNull
        private final List<QuantityItem> _childItems;

        @NonNull
        private final Map<PrimaryKey, Integer> _itemIndices;

        CombinedListFilterResultsValues()
        {
            _childItems = new ArrayList<>();
            _itemIndices = new HashMap<>();
        }

        CombinedListFilterResultsValues(@NonNull List<QuantityItem> childItems, @NonNull Map<PrimaryKey, Integer> itemIndices)
        {
            _childItems = childItems;
            _itemIndices = itemIndices;
        }

        @NonNull
        public List<QuantityItem> getChildItems()
        {
            return _childItems;
        }

        @NonNull
        public Map<PrimaryKey, Integer> getItemIndices()
        {
            return _itemIndices;
        }
    }

    /**
     * Mutable settings read by CombinedListFilter on each pass. The search fields default to all
     * item fields and all UDF types, and no levels are hidden for completion. Flatten is fixed at
     * construction since it has no setter, and the two hide-without flags start as false.
     */
    public static class CombinedListFilterOptions
    {
        @NonNull
        private EnumSet<QuantityItem.QuantityItemField> _quantityItemFields = EnumSet.allOf(QuantityItem.QuantityItemField.class); // By default look for a search string in all quantity item fields

        @NonNull
        private EnumSet<UserDefined.Type> _userDefinedFields = EnumSet.allOf(UserDefined.Type.class); // By default look for a search string in all UDFs

        @NonNull
        private EnumSet<DetailLevel> _hideCompletedLevels = EnumSet.noneOf(DetailLevel.class); // By default no items hidden entirely based on completion status.

        @NonNull
        private CombinedListFragment.CombinedListMode _mode;
        private boolean _hideCancelled;
        private ClientPreferencesManager.QuantityItemSorting _sorting;
        private boolean _flatten;
        private boolean _hideItemsWithoutReasonCodes;
        private boolean _hideItemsWithoutOSD;

        public CombinedListFilterOptions(@NonNull CombinedListFragment.CombinedListMode mode, ClientPreferencesManager.QuantityItemSorting sorting, boolean hideCancelled, boolean flatten)
        {
            _mode = mode;
            _sorting = sorting;
            _hideCancelled = hideCancelled;
            _flatten = flatten;
        }

        @NonNull
        public CombinedListFragment.CombinedListMode getMode()
        {
            return _mode;
        }

        public void setMode(@NonNull CombinedListFragment.CombinedListMode mode)
        {
            _mode = mode;
        }

        @NonNull
        public EnumSet<QuantityItem.QuantityItemField> getQuantityItemFields()
        {
            return _quantityItemFields;
        }

        public void setQuantityItemFields(@NonNull EnumSet<QuantityItem.QuantityItemField> quantityItemFields)
        {
            _quantityItemFields = quantityItemFields;
        }

        @NonNull
        public EnumSet<UserDefined.Type> getUserDefinedFields()
        {
            return _userDefinedFields;
        }

        public void setUserDefinedFields(@NonNull EnumSet<UserDefined.Type> userDefinedFields)
        {
            _userDefinedFields = userDefinedFields;
        }

        @NonNull
        public EnumSet<DetailLevel> getHideCompletedLevels()
        {
            return _hideCompletedLevels;
        }

        public void setHideCompletedLevels(@NonNull EnumSet<DetailLevel> detailLevels)
        {
            _hideCompletedLevels = detailLevels;
        }

        ClientPreferencesManager.QuantityItemSorting getSorting()
        {
            return _sorting;
        }

        void setSorting(ClientPreferencesManager.QuantityItemSorting sorting)
        {
            _sorting = sorting;
        }

        boolean hideCancelled()
        {
            return _hideCancelled;
        }

        void setHideCancelled(boolean hideCancelled)
        {
            _hideCancelled = hideCancelled;
        }

        boolean hideItemsWithoutReasonCodes()
        {
            return _hideItemsWithoutReasonCodes;
        }

        void setHideItemsWithoutReasonCodes(boolean hideItemsWithoutReasonCodes)
        {
            _hideItemsWithoutReasonCodes = hideItemsWithoutReasonCodes;
        }

        boolean hideItemsWithoutOSD()
        {
            return _hideItemsWithoutOSD;
        }

        void setHideItemsWithoutOSD(boolean hideItemsWithoutOSD)
        {
            _hideItemsWithoutOSD = hideItemsWithoutOSD;
        }

        boolean flatten()
        {
            return _flatten;
        }
    }

    /**
     * Replaces the table used by later reconciliation checks; it is read again on each filtering
     * pass.
     */
    void setQuantityCache(Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean> quantityCache)
    {
        this._quantityCache = quantityCache;
    }
}
