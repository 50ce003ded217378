/*
 * Shows a non-cancelable loading dialog while navigation starts, and closes it when a local
 * broadcast asks for that. On create the activity registers dismissDialogReceiver. It then either
 * finishes at once, if requestDismiss has already set the static flag, or shows the dialog and
 * broadcasts that it is up. Because requestDismiss sets the flag before it broadcasts, a request
 * ends the screen whether it comes before or after onCreate. The flag stays set for every later
 * launch until resetDismissState clears it.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.services.NavigationService;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity to show progressbar when launching navigation
 */
public class NavigationLaunchingActivity extends AppCompatActivity {

    /**
     * Action of the local broadcast that requestDismiss sends and that the receiver registered in
     * onCreate listens for.
     */
    public static final String INTENT_DISMISS_DIALOG = "dismissNavigationLaunching";

    private final BroadcastReceiver dismissDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _logger.debug("Received broadcast for dismissing dialog.");

            boolean isFinishing = NavigationLaunchingActivity.this.isFinishing();
            boolean isDestroyed = NavigationLaunchingActivity.this.isDestroyed();

            // When onCreate returned early because of the flag, _dialog is still null, so the
            // warning branch runs here and the activity is already finishing.
            if (!isFinishing && !isDestroyed && _dialog != null) {
                _logger.debug("Dismissing dialog because we received a broadcast.");
                try {
                    _dialog.dismiss();
                } catch (Exception e) {
                    _logger.error("Caught an exception when trying to dismiss dialog: " + e.getMessage(), e);
                }
                _logger.debug("Finishing spinner dialog activity.");
                finish();
            } else {
                _logger.warnFormat("Received a broadcast for dismissing the dialog but dialog is still not shown: isFinishing: %b, isDestroyed: %b. ", isFinishing, isDestroyed);
            }

        }
    };

    /**
     * Static so that a request made while no instance exists is still seen by the next onCreate.
     */
    private static final AtomicBoolean sDismissRequested = new AtomicBoolean(false);
    private final ILog _logger = LogManager.getLogger("NavigationLaunchingActivity");
    private AlertDialog _dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zenverix.mobile.amx.lib.R.layout.activity_navigation_launching);

        // Register to receive broadcasts to dismiss the dialog
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance().getApplicationContext())
                .registerReceiver(dismissDialogReceiver, new IntentFilter(INTENT_DISMISS_DIALOG));

        // Checked after the receiver is registered: a request made before this point is caught
        // here, and one made after it still arrives as a broadcast.
        if (sDismissRequested.get()) {
            _logger.debug("Dismiss was already requested before dialog could be shown. Skipping and finishing.");
            this.finish();
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(com.zenverix.mobile.amx.lib.R.layout.dialog_loading_progressbar);
        dialogBuilder.setCancelable(false);

        _dialog = dialogBuilder.create();
        _dialog.show();

        // Tells the navigation service the dialog is up, so it may now ask for it to be dismissed.
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance().getApplicationContext())
                .sendBroadcast(new Intent(NavigationService.INTENT_NAVIGATION_LAUNCHING_SHOWN));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister broadcast receiver to prevent memory leak
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance().getApplicationContext())
                .unregisterReceiver(dismissDialogReceiver);
    }

    /**
     * Resets the state of the dismiss flag.
     */
    public static void resetDismissState() {
        sDismissRequested.set(false);
    }

    /**
     * The flag is set before broadcasting, so an activity that has not reached onCreate yet also
     * finishes when it does.
     */
    public static void requestDismiss(Context context) {
        sDismissRequested.set(true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(INTENT_DISMISS_DIALOG));
    }
}
