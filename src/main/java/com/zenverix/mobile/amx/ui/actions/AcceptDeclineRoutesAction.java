/*
 * Menu action labelled with the accept/decline routes string. A click opens
 * AcceptDeclineRoutesActivity from the action's context with no extra flags.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.AcceptDeclineRoutesActivity;
import com.zenverix.mobile.amx.lib.R;

public class AcceptDeclineRoutesAction extends Action {
    public AcceptDeclineRoutesAction(Context context) {
        super(context, R.string.accept_decline_routes);
    }

    @Override
    public void onClick() {
        getContext().startActivity(new Intent(getContext(), AcceptDeclineRoutesActivity.class));
    }
}
