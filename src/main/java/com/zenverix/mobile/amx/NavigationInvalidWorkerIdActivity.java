/*
 * Shows a non-cancelable error dialog naming the driver id taken from the launching intent, and
 * finishes the activity when OK is pressed.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenverix.mobile.amx.lib.R;

public class NavigationInvalidWorkerIdActivity extends AppCompatActivity
{
    /**
     * Intent extra key; its string value is put into the navge_invalid_driver_id format string.
     */
    public static final String INTENT_PARAM_INVALID_DRIVER_ID = "invalidDriverId";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_layout);

        final String invalidDriverId = getIntent().getStringExtra(INTENT_PARAM_INVALID_DRIVER_ID);
        final String message = String.format(getString(R.string.navge_invalid_driver_id), invalidDriverId);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.error_dialog);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.ok_dialog, (dialog, which) -> finish());
        // With cancel disabled the empty activity cannot be left showing without its dialog; only
        // OK ends it.
        dialogBuilder.setCancelable(false);
        dialogBuilder.create().show();
    }
}
