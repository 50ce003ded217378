/*
 * Specializes the reason-code selection dialog for delay reason codes, passing the listener and
 * codes straight to the parent and supplying only its label.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.DelayReasonCode;

import java.util.List;

public class DelayReasonCodeDialog extends ReasonCodeSelectionDialog<DelayReasonCode>
{

    public DelayReasonCodeDialog(Context context,
                                 BaseSelectionDialog.OnClickListener<DelayReasonCode> onOkClickListener,
                                 List<DelayReasonCode> reasonCodes)
    {
        super(context, onOkClickListener, reasonCodes);
    }

    @Override
    public String getLabel()
    {
        // The label comes from a string resource, so it follows the device locale.
        return getContext().getString(R.string.select_reason_code);
    }
}
