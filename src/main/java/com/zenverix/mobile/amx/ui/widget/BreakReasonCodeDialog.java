/*
 * Reason-code selection dialog for break reason codes; the header is the fixed "select reason
 * code" string resource, and the listener and code list go straight to the parent.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.BreakReasonCode;

import java.util.List;

public class BreakReasonCodeDialog extends ReasonCodeSelectionDialog<BreakReasonCode> {
    public BreakReasonCodeDialog(Context context, OnClickListener<BreakReasonCode> listener, List<BreakReasonCode> reasonCodeList) {
        super(context, listener, reasonCodeList);
    }

    @Override
    public String getLabel() {
        return getContext().getString(R.string.select_reason_code);
    }
}
