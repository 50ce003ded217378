/*
 * Opens the stop list in its default mode, with no mode extra.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.StopListActivity;
import com.zenverix.mobile.amx.lib.R;

public class ShowStopsAction extends Action {

    public ShowStopsAction(Context context) {
        // Supplies both a label and an icon for this action.
        super(context, R.string.stops, R.drawable.ic_numbered_list);
    }

    @Override
    public void onClick() {
        getContext().startActivity(new Intent(getContext(), StopListActivity.class));
    }
}
