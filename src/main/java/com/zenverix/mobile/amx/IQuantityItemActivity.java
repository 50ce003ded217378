package com.zenverix.mobile.amx;

import com.zenverix.mobile.amx.ui.widget.CombinedListItemView;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;

/**
 * An interface that defines the contract any component that would like to display quantity items should support
 *
 */
public interface IQuantityItemActivity extends CombinedListItemView.ICombinedListItemViewDelegate
{
    /**
     * Defines the contract for fragments that want to handle the mechanics of displaying quantities and data entries
     *
     */
    interface IQuantityItemFragment
    {
        /**
         * Called when the quantity item data has been retrieved
         *
         * @param quantityItem the retrieved quantity item data
         */
        void onQuantityItemLoaded(QuantityItem quantityItem);
    }

    /**
     * Registers the fragment for quantity item events.
     *
     * @param fragment the fragment.
     */
    void registerQuantityItemFragment(IQuantityItemFragment fragment);

    /**
     * Unregisters the fragment from quantity item events.
     *
     * @param fragment the fragment
     */
    void unregisterQuantityItemFragment(IQuantityItemFragment fragment);

    /**
     * Called when a quantity list item has been clicked
     *
     * @param quantityItem the clicked item
     */
    void onQuantityListItemClicked(QuantityItem quantityItem);

    /**
     * Called when a quantity list header has been clicked
     *
     * @param quantityItem the clicked header
     */
    void onQuantityListHeaderClicked(QuantityItem quantityItem);

    /**
     * Called when the user adds quantity to an item
     *
     * @param identity the item identity
     */
    void onAddNewItem(QuantityItemIdentity identity);

    /**
     * Called when the user adds quantity to an item
     *
     * @param identity the item identity
     * @param barcode the barcode
     */
    void onAddNewItem(QuantityItemIdentity identity, String barcode);

    /**
     * Attempts to increment the quantity item.
     *
     * @param quantityItem the item to increment
     * @return true if no discrepancy to handle, or there is a discrepancy that requires a decision
     */
    boolean onQuantityItemIncrement(QuantityItem quantityItem);
}
