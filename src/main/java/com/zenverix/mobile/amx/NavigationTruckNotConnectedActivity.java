/*
 * Asks the user whether to continue when the vehicle is not found and reports the answer as a
 * local broadcast, then finishes. The action is "truckNotConnectedResult" and the boolean extra
 * "result" is true for continue and false for cancel. A receiver must register for that action
 * with LocalBroadcastManager to get the answer.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;

public class NavigationTruckNotConnectedActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_truck_not_connected);
        // The application context is captured for LocalBroadcastManager, so the button callbacks
        // do not rely on the activity's own context.
        final Context applicationContext = ZenverixApplication.getInstance().getApplicationContext();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.warning_dialog);
        dialogBuilder.setMessage(R.string.copilot_vehicle_not_found_warning);
        dialogBuilder.setPositiveButton(R.string.continue_dialog, (dialog, which) ->
        {
            // The action and extra names are plain strings, so they must match the receiver
            // exactly.
            Intent intent = new Intent("truckNotConnectedResult");
            intent.putExtra("result", true);
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
            finish();
        });
        dialogBuilder.setNegativeButton(R.string.cancel_dialog, (dialog, which) ->
        {
            Intent intent = new Intent("truckNotConnectedResult");
            intent.putExtra("result", false);
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
            finish();
        });
        // Disabling cancel ensures that the dialog closes only through one of the two buttons, and
        // so always sends exactly one result broadcast.
        dialogBuilder.setCancelable(false);
        dialogBuilder.create().show();
    }
}
