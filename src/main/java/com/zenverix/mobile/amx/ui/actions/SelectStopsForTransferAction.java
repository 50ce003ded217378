/*
 * Opens the stop list in stop-transfer mode from a button click.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.StopListActivity;
import com.zenverix.mobile.amx.lib.R;

/**Initiates a stop transfer by starting StopListActivity and putting it into StopTransfer mode.
 *
 */
public class SelectStopsForTransferAction extends Action {

    public SelectStopsForTransferAction(Context context) {
        super(context, R.string.transfer_stops);
    }

    @Override
    public void onClick() {
        Intent intent = new Intent(getContext(), StopListActivity.class);
        // The mode is passed as the enum name under this string key, so StopListActivity must read
        // the same key and parse the name.
        intent.putExtra("com.zenverix.mobile.amx.StopListMode", StopListActivity.Mode.StopTransfer.toString());
        getContext().startActivity(intent);
    }
}
