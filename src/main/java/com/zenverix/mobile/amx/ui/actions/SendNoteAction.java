/*
 * Opens the messages screen for the given stop's internal id so a note can be sent about that
 * stop.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.MessagesListFragment;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Stop;

public class SendNoteAction extends Action {

    /**
     * Must be non-null when clicked; only its internal stop id is used.
     */
    private final Stop _stop;

    public SendNoteAction(Context context, Stop sourceStop) {
        super(context, R.string.send_stop_note);

        _stop = sourceStop;
    }

    @Override
    public void onClick() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing messages screen and closes activities above
        // it instead of stacking another copy.
        Intent intent = MessagesListFragment.getIntent(getContext(), _stop.getInternalStopId())
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getContext().startActivity(intent);
    }
}
