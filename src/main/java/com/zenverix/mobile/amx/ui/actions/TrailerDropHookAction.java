/*
 * Action that opens EquipmentDropHookActivity with a plain intent when clicked.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.EquipmentDropHookActivity;
import com.zenverix.mobile.amx.lib.R;

public class TrailerDropHookAction extends Action {
    public TrailerDropHookAction(Context context) {
        super(context, R.string.trailer_drophook);
    }

    @Override
    public void onClick() {
        // The intent has no extras or flags, so the Context held by the action must be able to
        // start an activity on its own.
        Intent intent = new Intent(getContext(), EquipmentDropHookActivity.class);
        getContext().startActivity(intent);
    }
}
