/*
 * Adds one new order or line item to the manifest from the values an IQuantityItemProvider holds.
 * onClick chooses the branch by the identity's detail level, checks the id, the SKU where required
 * and duplicates, builds the entity, and inserts it as helper-added on a shared route or
 * driver-added otherwise. The outcome is not returned: callers read isValid and getErrorCode after
 * onClick. Any detail level other than Order or LineItem does nothing and leaves the action
 * invalid with EmptyId.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.ClientPreferencesManager;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.ui.widget.IQuantityItemProvider;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.UserDefined;

import java.util.Date;

/**
 * Action that attempts to add a new order or line item. If insertion fails, a reason is available.
 */
public class SaveNewQuantityItemAction extends Action {
    /**
     * Set in onClick whenever an item is rejected; EmptyId is also the default before any check
     * runs.
     */
    public enum FailureReason {
        DuplicateId,
        EmptyId,
        InvalidSku
    }

    private final IQuantityItemProvider _provider;
    /**
     * Used only in the line-item branch, as the component copied into Planned and Over.
     */
    private final Quantity.ComponentPart _primaryPart;

    /**
     * Reset to false at the start of every click, so it describes only the most recent call.
     */
    private boolean _isValid;
    /**
     * Meaningful only when _isValid is false; after a successful insert it still holds EmptyId
     * from the reset.
     */
    private FailureReason _errorCode;

    public SaveNewQuantityItemAction(Context context, int labelId, IQuantityItemProvider provider, Quantity.ComponentPart primaryPart) {
        super(context, labelId);
        _provider = provider;
        _primaryPart = primaryPart;
    }

    @Override
    public void onClick() {

        // These defaults are what a caller sees when the detail level matches neither branch, for
        // example a stop.
        _isValid = false;
        _errorCode = FailureReason.EmptyId;

        Quantity quantity = _provider.getQuantity();
        QuantityItemIdentity identity = _provider.getQuantityItemIdentity();
        UserDefined userDefined = _provider.getUserDefined();
        String descriptor = _provider.getDescriptor();

        ManifestProvider manifestProvider = new ManifestProvider();
        ManifestManipulator manifestManipulator = new ManifestManipulator();
        // is order
        if (DetailLevel.Order == identity.getDetailLevel()) {

            // Orders need a non-empty order id; this check runs before anything is built or looked
            // up.
            if(TextUtils.isEmpty(identity.getOrderId())) {
                _isValid = false;
                _errorCode = FailureReason.EmptyId;
                return;
            }

            Order newOrder = new Order();
            newOrder.setInternalStopId(identity.getInternalStopId());
            newOrder.setOrderId(identity.getOrderId());
            newOrder.setDescriptor(descriptor);

            newOrder.setLineItemPreference(RouteRules.getLineItemType());

            // With no quantity from the provider a blank Quantity is created; in both cases the
            // Actual component is marked Entered, here without a timestamp, unlike the line-item
            // branch.
            if (quantity == null) {
                newOrder.setQuantity(new Quantity());
                newOrder.getQuantity().get(Quantity.ComponentPart.Actual).setInputQuality(QuantityInputQuality.Entered);
            } else {
                quantity.get(Quantity.ComponentPart.Actual).setInputQuality(QuantityInputQuality.Entered);
                newOrder.setQuantity(quantity);
            }

            // Orders always copy Actual into Planned, whereas line items copy the configured
            // primary part.
            if (RouteRules.defaultPlannedToActualForDriverAddedQuantityItems()){
                newOrder.getQuantity().set(Quantity.ComponentPart.Planned,  newOrder.getQuantity().get(Quantity.ComponentPart.Actual));
            }
            if (RouteRules.isEditDetailsEnabled()){
                newOrder.setUserDefined(userDefined);
            }

            // Duplicate lookup uses the fully built order, so the identity fields must be set
            // before this call; a match rejects with DuplicateId and nothing is inserted.
            if (manifestProvider.getOrder(newOrder) != null) {
                _isValid = false;
                _errorCode = FailureReason.DuplicateId;
                return;
            }

            manifestManipulator.insertNewOrder(newOrder,
                    ConfigurationManager.getInstance().isSharedRoute() ?
                            QuantityItemSource.HELPER_ADDED : QuantityItemSource.DRIVER_ADDED);
            _isValid = true;

            return;
        }
        // is line item
        else if (DetailLevel.LineItem == identity.getDetailLevel()) {

            // Only the line item id is checked for emptiness in this branch.
            if(TextUtils.isEmpty(identity.getLineItemId())) {
                _isValid = false;
                _errorCode = FailureReason.EmptyId;
                return;
            }

            LineItem newLineItem = new LineItem();

            Sku sku = _provider.getSku();
            // A SKU is required only when RouteRules shows SKUs at line-item level; otherwise a
            // null SKU is accepted and both SKU fields are stored as null.
            if (RouteRules.showSku(DetailLevel.LineItem) && sku == null) {
                _isValid = false;
                _errorCode = FailureReason.InvalidSku;
                return;
            }

            newLineItem.setInternalStopId(identity.getInternalStopId());
            newLineItem.setOrderId(identity.getOrderId());
            newLineItem.setLineItemId(identity.getLineItemId());
            newLineItem.setDescriptor(descriptor);

            // Marks Actual as entered with a timestamp before the quantity is attached.
            quantity.get(Quantity.ComponentPart.Actual).setInputQualityWithTimestamp(QuantityInputQuality.Entered);
            newLineItem.setQuantity(quantity);

            newLineItem.setSkuId((sku != null) ? sku.getId() : null);
            newLineItem.setSkuDescription((sku != null) ? sku.getDescription() : null);

            if (RouteRules.defaultPlannedToActualForDriverAddedQuantityItems()){
                newLineItem.getQuantity().set(Quantity.ComponentPart.Planned,
                        newLineItem.getQuantity().get(_primaryPart));
            }
            // With OSD quantities on and the zero-planned skip rule off, Over starts equal to the
            // primary part, e.g. a primary value of 5 gives Over 5.
            if (RouteRules.areOSDQuantitiesEnabled() && !RouteRules.skipQuantityValidationIfPlannedIsZero()){
                newLineItem.getQuantity().set(Quantity.ComponentPart.Over,
                        newLineItem.getQuantity().get(_primaryPart));
            }
            if (RouteRules.isEditDetailsEnabled()){
                newLineItem.setUserDefined(userDefined);
            }

            // On a duplicate the item is rejected, but execution continues to the SKU bookkeeping
            // below.
            if (manifestProvider.getLineItem(newLineItem) != null) {
                _isValid = false;
                _errorCode = FailureReason.DuplicateId;
            } else {
                manifestManipulator.insertNewLineItem(newLineItem,
                        ConfigurationManager.getInstance().isSharedRoute() ?
                                QuantityItemSource.HELPER_ADDED : QuantityItemSource.DRIVER_ADDED);
                _isValid = true;
            }

            // Runs for both a successful insert and a duplicate, so a rejected duplicate still
            // refreshes the SKU's recently used date.
            if (sku != null){
                // leave the SKU in the recently used list
                ClientPreferencesManager prefsManager = ClientPreferencesManager.getInstance();
                prefsManager.addOrUpdateRecentlyUsedItem(ClientPreferencesManager.RecentlyUsedItemType.SKU,
                        sku.getId(), new Date());
            }
        }
    }

    /**
     * Result of the last onClick; false before any click.
     */
    public boolean isValid(){
        return _isValid;
    }

    /**
     * Check only when isValid returns false.
     */
    public FailureReason getErrorCode(){
        return _errorCode;
    }
}
