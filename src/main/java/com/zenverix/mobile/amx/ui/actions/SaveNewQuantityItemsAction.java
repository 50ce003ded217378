/*
 * Inserts a batch of new line items or orders taken from an IQuantityItemsProvider in a single
 * manipulator call. The provider's detail level picks the branch; each provider item is turned
 * into a LineItem or Order, with rule-driven quantity defaults applied, and the whole list is
 * inserted as helper-added on a shared route or driver-added otherwise. Line items in a batch
 * share one SKU, descriptor, quantity type and user-defined value from the provider, and the SKU
 * is recorded as recently used once. No id or duplicate checks run here, and an unsupported detail
 * level throws IllegalArgumentException before anything is inserted.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ClientPreferencesManager;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.IQuantityItemsProvider;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.UserDefined;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaveNewQuantityItemsAction extends Action {

    private final IQuantityItemsProvider _itemsProvider;

    public SaveNewQuantityItemsAction(Context context, IQuantityItemsProvider itemsProvider) {
        super(context, R.string.save_and_add_more);
        _itemsProvider = itemsProvider;
    }

    @Override
    public void onClick() {
        // Read once for the line-item loop; the order loop queries the rule again on each item.
        boolean copyPlanned = RouteRules.defaultPlannedToActualForDriverAddedQuantityItems();
        ManifestManipulator manifestManipulator = new ManifestManipulator();

        if (_itemsProvider.getItemsDetailLevel() == DetailLevel.LineItem){
            List<LineItem> newItems = new ArrayList<>(_itemsProvider.getQuantityItems().size());
            // One SKU applies to every line item in the batch.
            Sku sku = _itemsProvider.getSku();

            // update quantities by copying actual into planned if enabled
            for (QuantityItem item : _itemsProvider.getQuantityItems()){
                // Sets Planned from Actual on the item's own quantity before it is wrapped in a
                // LineItem.
                if (copyPlanned) {
                    item.getQuantity().set(Quantity.ComponentPart.Planned,
                            item.getQuantity().get(Quantity.ComponentPart.Actual));
                }

                if (RouteRules.areOSDQuantitiesEnabled() && !RouteRules.skipQuantityValidationIfPlannedIsZero()){
                    // Over is copied only when Actual has a value, so an empty Actual leaves Over
                    // untouched.
                    if(!item.getQuantity().get(Quantity.ComponentPart.Actual).isEmpty()){
                        item.getQuantity().set(Quantity.ComponentPart.Over,
                                item.getQuantity().get(Quantity.ComponentPart.Actual));
                    }
                }

                // The LineItem starts from the provider item, then takes descriptor, quantity
                // type, SKU and user-defined from the provider; user-defined is set here whatever
                // isEditDetailsEnabled returns.
                LineItem li = new LineItem(item);
                li.setDescriptor(_itemsProvider.getDescriptor());
                li.setQuantity(item.getQuantity());
                li.getQuantity().setType(_itemsProvider.getQuantityType());
                li.setSkuId((sku != null) ? sku.getId() : null);
                li.setSkuDescription((sku != null) ? sku.getDescription() : null);
                li.setUserDefined(_itemsProvider.getUserDefined());

                newItems.add(li);
            }

            // All line items go to the manipulator together, with one source for the whole list.
            manifestManipulator.insertNewLineItems(newItems,
                    ConfigurationManager.getInstance().isSharedRoute() ?
                            QuantityItemSource.HELPER_ADDED : QuantityItemSource.DRIVER_ADDED);

            // Recorded once per batch, not once per item.
            if (sku != null){
                // leave the SKU in the recently used list
                ClientPreferencesManager prefsManager = ClientPreferencesManager.getInstance();
                prefsManager.addOrUpdateRecentlyUsedItem(ClientPreferencesManager.RecentlyUsedItemType.SKU,
                        sku.getId(), new Date());
            }

        } else if (_itemsProvider.getItemsDetailLevel() == DetailLevel.Order){
            List<Order> newItems = new ArrayList<>(_itemsProvider.getQuantityItems().size());

            // Unlike line items, each order takes its descriptor and user-defined value from its
            // own item.
            for (QuantityItem item : _itemsProvider.getQuantityItems()){
                Quantity quantity = item.getQuantity();
                UserDefined userDefined = item.getUserDefined();
                String descriptor = item.getDescriptor();

                Order newOrder = new Order();
                newOrder.setInternalStopId(item.getInternalStopId());
                newOrder.setOrderId(item.getOrderId());
                newOrder.setDescriptor(descriptor);

                newOrder.setLineItemPreference(RouteRules.getLineItemType());

                // Only a missing quantity gets Actual marked Entered; a supplied quantity is used
                // as is, without changing its input quality.
                if (quantity == null) {
                    newOrder.setQuantity(new Quantity());
                    newOrder.getQuantity().get(Quantity.ComponentPart.Actual)
                            .setInputQuality(QuantityInputQuality.Entered);
                } else {
                    newOrder.setQuantity(quantity);
                }

                if (RouteRules.defaultPlannedToActualForDriverAddedQuantityItems()){
                    newOrder.getQuantity().set(Quantity.ComponentPart.Planned,
                            newOrder.getQuantity().get(Quantity.ComponentPart.Actual));
                }
                // Without edit-details enabled the order keeps no user-defined value.
                if (RouteRules.isEditDetailsEnabled()){
                    newOrder.setUserDefined(userDefined);
                }
                newItems.add(newOrder);
            }

            manifestManipulator.insertNewOrders(newItems,
                    ConfigurationManager.getInstance().isSharedRoute() ?
                            QuantityItemSource.HELPER_ADDED : QuantityItemSource.DRIVER_ADDED);
        } else {
            // Reached for any other level, for example Stop.
            throw new IllegalArgumentException("Unsupported items detail level: " + _itemsProvider.getItemsDetailLevel());
        }
    }
}
