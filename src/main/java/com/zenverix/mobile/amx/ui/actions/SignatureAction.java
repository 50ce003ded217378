/*
 * Signature action for a quantity item that either sends the driver to an item selection screen or
 * opens signature capture for a single stop. onClick first sorts the items found under the
 * identity. On the single-item path it gathers the stop's consignee history as name choices. When
 * the route rules require it, it blocks signing until order verification is complete.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.zenverix.mobile.amx.SignatureActivity;
import com.zenverix.mobile.amx.SignatureItemSelectionActivity;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.ConsigneeHistory;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;

import java.util.ArrayList;
import java.util.List;

public class SignatureAction extends Action {

    /**
     * Root identity that is searched for items; the key-only constructor builds one with both
     * other parts null.
     */
    private QuantityItemIdentity _itemIdentity;

    public SignatureAction(Context context, long quantityItemKey) {
        this(context, new QuantityItemIdentity(quantityItemKey, null, null));
    }

    public SignatureAction(Context context, QuantityItemIdentity itemIdentity) {
        super(context, R.string.signature);
        _itemIdentity = itemIdentity;
    }

    @Override
    public void onClick() {
        // Several signable items, or a single order with order signatures enabled, need a selection first
        List<QuantityItemIdentity> orderItems = _itemIdentity.findAll(item -> item.getDetailLevel() == DetailLevel.Stop);
        // Signable items are those whose detail level offers stop-level detail, while order items
        // are those at exactly the Stop level.
        List<QuantityItemIdentity> signatureItems = _itemIdentity.findAll(item -> item.getDetailLevel().isStopLevelDetailAvailable());
        // Example: two signable items, or one order item while order signatures are enabled, both
        // go to the selection screen instead of straight to capture.
        if (signatureItems.size() > 1 || (orderItems.size() == 1 && RouteRules.isOrderSignaturesEnabled())) {
            getContext().startActivity(SignatureItemSelectionActivity.getIntent(getContext(), _itemIdentity));
            return;
        }

        ManifestProvider provider = new ManifestProvider();
        // Precondition: exactly one signable item remains here, since get(0) is read without a
        // size check.
        Stop stop = provider.getStop(signatureItems.get(0).getInternalStopId());
        List<String> consignees = new ArrayList<>();
        for (ConsigneeHistory item : stop.getLocation().getConsigneeHistory()) {
            consignees.add(item.getConsignee());
        }

        // When quantity changes require a new signature, the first order item with unfinished
        // verification shows a non-cancelable alert and returns without starting anything.
        if (RouteRules.isNewSignatureRequiredForQuantityChanges()) {
            for (QuantityItemIdentity item : orderItems) {
                if (!provider.isOrderVerificationComplete(new StopIdentity(item.getInternalStopId()))) {
                    new AlertDialog.Builder(getContext())
                            .setCancelable(false)
                            .setMessage(getContext().getString(R.string.signature_before_orders_alert))
                            .setPositiveButton(android.R.string.ok, (d, arg1) -> d.dismiss()).show();
                    return;
                }
            }
        }
        // The stop's current consignee is passed alongside the history names and the original item
        // identity.
        getContext().startActivity((SignatureActivity.getIntent(getContext(), stop.getConsignee(), consignees, _itemIdentity)));
    }
}
