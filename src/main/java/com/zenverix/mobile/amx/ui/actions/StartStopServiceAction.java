/*
 * Confirmed action that begins servicing a stop after first showing any alerts stored for it.
 * After confirmation the stop's alerts are read from the database. With none, service starts at
 * once; otherwise all their texts appear in one dialog, and service starts when its button is
 * pressed. Both paths record the start at the original confirmation time and move to the at-stop
 * screen.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.DialogInterface;

import com.zenverix.mobile.amx.AtStopFragment;
import com.zenverix.mobile.amx.MultipleAlertDialog;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.data.access.AlertDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Stop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StartStopServiceAction extends ConfirmAction {

    private final Stop _stop;

    public StartStopServiceAction(Context context, Stop stop) {
        super(context, R.string.start_service, R.string.confirm_start_service);
        _stop = stop;
    }

    @Override
    public void onConfirmed(final Date invokedTime) {
        AlertDataAccess dao = new AlertDataAccess(DatabaseConnectionPool.getConnection());
        List<Alert> alerts = dao.getAlertsFor(_stop);
        // Example: two stored alerts produce one dialog listing both texts, and the start waits
        // for that dialog's button.
        if (alerts.size() > 0) {
            List<String> texts = new ArrayList<>();
            for (Alert alert : alerts) {
                texts.add(alert.getText());
            }
            MultipleAlertDialog alertDialog = new MultipleAlertDialog(getContext(), texts, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // invokedTime is final so the listener records the confirmation time, not the
                    // later button-press time.
                    doStartService(invokedTime);
                }
            });
            alertDialog.show();
        } else {
            doStartService(invokedTime);
        }
    }

    private void doStartService(Date invokedTime) {
        // The start is recorded as auto-captured and user-initiated before switching screens.
        new ManifestManipulator().startServicingStop(_stop, invokedTime, DataQuality.AutoCaptured, ManifestChangeSource.User);
        showNext(AtStopFragment.class);
    }
}
