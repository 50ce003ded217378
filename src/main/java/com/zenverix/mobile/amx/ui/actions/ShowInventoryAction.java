/*
 * Opens the combined list screen set to show truck inventory.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.CombinedListActivity;
import com.zenverix.mobile.amx.lib.R;

public class ShowInventoryAction extends Action {

    public ShowInventoryAction(Context context) {
        super(context, R.string.truck_inventory);
    }

    @Override
    public void onClick() {
        Intent intent = new Intent(getContext(), CombinedListActivity.class);
        // The intent action is what selects inventory content; the same activity class can show
        // other content.
        intent.setAction(CombinedListActivity.ACTION_INVENTORY);
        getContext().startActivity(intent);
    }
}
