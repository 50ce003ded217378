/*
 * Confirmation-guarded action labelled as accepting a route. Its UpdateRouteTenderTask is built
 * from the fragment, id and note in the constructor, and runs only after the user confirms.
 */
package com.zenverix.mobile.amx.ui.actions;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.UpdateRouteTenderTask;

import java.util.Date;

public class AcceptRouteTenderAction extends ConfirmAction {
    private UpdateRouteTenderTask _task;

    public AcceptRouteTenderAction(Fragment fragment, long id, String note) {
        super(fragment.getContext(), R.string.accept_route, R.string.accept_route_confirmation);
        _task = new UpdateRouteTenderTask(fragment, true, id, null, note);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onConfirmed(Date date) {
        // The date supplied by the confirmation is not passed on to the task.
        _task.execute();
    }
}
