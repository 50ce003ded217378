/*
 * A reason-code selection dialog for undeliverable stop codes, titled with the select-reason-code
 * string.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.UndeliverableStopCode;

import java.util.List;

public class UndeliverableStopDialog extends ReasonCodeSelectionDialog<UndeliverableStopCode>
{
    public UndeliverableStopDialog(Context context, List<UndeliverableStopCode> adapter, final BaseSelectionDialog.OnClickListener<UndeliverableStopCode> listener)
    {
        // The base constructor takes the listener before the code list, the reverse of this
        // constructor's order.
        super(context, listener, adapter);
    }

    @Override
    public String getLabel()
    {
        return getContext().getResources().getString(R.string.select_reason_code);
    }
}
