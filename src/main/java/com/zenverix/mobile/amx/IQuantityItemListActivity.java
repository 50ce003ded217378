package com.zenverix.mobile.amx;

import com.zenverix.mobile.base.entities.QuantityItem;

import java.util.List;

/**
 * An interface that defines the contract any component that would like to display a list of quantity items should
 * support
 *
 */
interface IQuantityItemListActivity
{
    /**
     * Registers the fragment for quantity item events.
     *
     * @param fragment the fragment.
     */
    void registerQuantityItemListFragment(IQuantityItemListFragment fragment);

    /**
     * Unregisters the fragment from quantity item events.
     *
     * @param fragment the fragment
     */
    void unregisterQuantityItemListFragment(IQuantityItemListFragment fragment);

    /**
     * Called when the action is clicked
     *
     */
    void onPrimaryActionClicked();

    /**
     * Defines the contract for fragments that want to handle the mechanics of displaying quantities and data entries
     *
     */
    interface IQuantityItemListFragment
    {
        /**
         * Called when the quantity items data has been retrieved
         *
         * @param quantityItems the retrieved quantity item data
         */
        void onQuantityItemsLoaded(List<? extends IQuantityItemListActivity.IQuantityItemViewModel> quantityItems);

        /**
         * Retrieves all the selected items
         * <p>
         * Not all activities allow selection, but if they do this is the callback for that.
         * </p>
         *
         * @return the items that are currently selected.
         */
        List<? extends IQuantityItemViewModel> getSelectedItems();
    }

    /**
     * The quantity item viewmodel.
     */
    interface IQuantityItemViewModel
    {
        /**
         * Gets a value indicating the index
         *
         * @return the index of the item
         */
        int getIndex();

        /**
         * Gets the quantity item
         *
         * @return the item
         */
        QuantityItem getItem();

        /**
         * Gets a value indicating whether the view model is read only.
         *
         * @return true if read only, false if not
         */
        boolean isReadOnly();

        /**
         * Gets the indentation for the item.
         * <p>
         * This controls how far in the item is displayed from the left.
         * </p>
         *
         * @return the indentation.
         */
        int getIndentation();
    }
}
