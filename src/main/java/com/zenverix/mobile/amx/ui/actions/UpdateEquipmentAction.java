/*
 * Opens the equipment update screen when clicked, starting it from the action's context with a
 * plain intent that carries no extras.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.UpdateEquipmentActivity;
import com.zenverix.mobile.amx.lib.R;

public class UpdateEquipmentAction extends Action
{
    public UpdateEquipmentAction(Context context)
    {
        super(context, R.string.update_equipment);
    }

    @Override
    public void onClick()
    {
        Intent intent = new Intent(getContext(), UpdateEquipmentActivity.class);
        getContext().startActivity(intent);
    }
}
