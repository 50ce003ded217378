/*
 * Writes edited values back to an existing stop, order or line item found by the provider's
 * identity. The quantity is written only when QuantityHelper.areEquivalent reports a difference
 * from the stored one, and then the primary part is marked Entered with a timestamp first. For
 * orders and line items, when edit details are enabled, user-defined data is always written and
 * the descriptor only if non-empty. valueChanged reports whether the last click wrote anything.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.QuantityHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.ui.widget.IQuantityItemProvider;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UserDefined;

/**
 * Action that updates a stop, order or line item quantity value.
 * The quantity is updated only if it has changed.
 */
public class SaveQuantityItemAction extends Action{

    private final IQuantityItemProvider _provider;
    /**
     * Component whose input quality is stamped as Entered when a changed quantity is saved.
     */
    private Quantity.ComponentPart _primaryPart;
    /**
     * Cleared at the start of each click, so it describes only the most recent call.
     */
    private boolean _valueChanged;

    public SaveQuantityItemAction(Context context, int labelId, IQuantityItemProvider provider,
                                  Quantity.ComponentPart primaryPart) {
        super(context, labelId);
        _provider = provider;
        _primaryPart = primaryPart;
    }

    @Override
    public void onClick() {

        _valueChanged = false;

        Quantity quantity = _provider.getQuantity();
        QuantityItemIdentity identity = _provider.getQuantityItemIdentity();

        ManifestProvider manifestProvider = new ManifestProvider();
        ManifestManipulator manifestManipulator = new ManifestManipulator();
        UserDefined userDefined = _provider.getUserDefined();

        if (DetailLevel.Stop == identity.getDetailLevel()) {
            // The stop is looked up by identity; its stored quantity is the baseline for the
            // comparison.
            Stop stop = manifestProvider.getStop(identity);

            // Equivalent quantities skip the write entirely, and valueChanged stays false for a
            // stop.
            if (!QuantityHelper.areEquivalent(quantity, stop.getQuantity())) {
                // Only the primary part gets the Entered mark and timestamp; other parts are saved
                // as provided.
                quantity.get(_primaryPart).setInputQualityWithTimestamp(QuantityInputQuality.Entered);
                manifestManipulator.updateStopQuantity(stop, quantity);
                _valueChanged = true;
            }
            return;
        } else if (DetailLevel.Order == identity.getDetailLevel()) {
            Order order = manifestProvider.getOrder(identity);

            if (!QuantityHelper.areEquivalent(quantity, order.getQuantity())) {
                quantity.get(_primaryPart).setInputQualityWithTimestamp(QuantityInputQuality.Entered);
                manifestManipulator.updateOrderQuantity(order, quantity);
                _valueChanged = true;
            }
            // Under this rule user-defined data is written without comparison, so valueChanged
            // becomes true even if nothing differs.
            if (RouteRules.isEditDetailsEnabled()){
                manifestManipulator.updateOrderUserDefined(order, userDefined);
                // An empty descriptor leaves the stored one unchanged rather than clearing it.
                if (!TextUtils.isEmpty(_provider.getDescriptor())){
                    manifestManipulator.updateOrderDescriptor(order, _provider.getDescriptor());
                }
                _valueChanged = true;
            }
            return;
        } else if (DetailLevel.LineItem == identity.getDetailLevel()) {

            // Same pattern as orders: quantity by comparison, details by rule.
            LineItem item = manifestProvider.getLineItem(identity);

            if (!QuantityHelper.areEquivalent(quantity, item.getQuantity())) {
                quantity.get(_primaryPart).setInputQualityWithTimestamp(QuantityInputQuality.Entered);
                manifestManipulator.updateLineItemQuantity(item, quantity);
                _valueChanged = true;
            }
            if (RouteRules.isEditDetailsEnabled()){
                manifestManipulator.updateLineItemUserDefined(item, userDefined);
                if (!TextUtils.isEmpty(_provider.getDescriptor())){
                    manifestManipulator.updateLineItemDescriptor(item, _provider.getDescriptor());
                }
                _valueChanged = true;
            }
        }
    }


    /**
     * True when the last onClick wrote a quantity or, with edit details enabled, details.
     */
    public boolean valueChanged(){
        return _valueChanged;
    }
}
