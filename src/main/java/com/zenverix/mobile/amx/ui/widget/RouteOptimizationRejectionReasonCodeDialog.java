/*
 * Reason-code selection dialog for rejecting a route optimization, labelled with its own prompt.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCode;

import java.util.List;

public class RouteOptimizationRejectionReasonCodeDialog extends ReasonCodeSelectionDialog<RouteOptimizationRejectionReasonCode> {

    public RouteOptimizationRejectionReasonCodeDialog(final Context context,
                                           final OnClickListener<RouteOptimizationRejectionReasonCode> listener,
                                           final List<RouteOptimizationRejectionReasonCode> codes) {
        super(context, listener, codes);
    }

    @Override
    public String getLabel() {
        // The prompt text is looked up through TextAliasHelper's shared instance by resource id,
        // rather than read directly from the context's resources.
        return TextAliasHelper.getInstance().getString(R.string.optimization_decline_reason_code_prompt);
    }
}
