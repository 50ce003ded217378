/*
 * Re-evaluates dynamic survey assignment rules through ManifestManipulator whenever the route or
 * manifest changes. start() registers one static receiver with LocalBroadcastManager for four
 * route and manifest actions, then runs an initial evaluation. Each matching local broadcast
 * starts this IntentService with a copy of that broadcast, and onHandleIntent performs the
 * evaluation. stop() unregisters the receiver and stops the service. The filter and receiver are
 * built once when the class initializes and are shared by every start and stop call.
 */
package com.zenverix.mobile.amx.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

public class DynamicFormEvaluatorService extends IntentService {
    private static final String TAG = "DynamicFormEvaluatorService";
    private static final ILog _logger = LogManager.getLogger(TAG);

    private static final IntentFilter _updateFilter;
    private static final BroadcastReceiver _receiver;

    static {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenverix.mobile.amx.RouteLoaded");
        filter.addAction("com.zenverix.mobile.amx.ManifestChanged");
        filter.addAction("com.zenverix.mobile.amx.ServerRouteReset");
        filter.addAction("com.zenverix.mobile.amx.QuantityItemUpdated");
        _updateFilter = filter;

        _receiver = new BroadcastReceiverExt() {
            @Override
            public void onReceived(Context context, Intent intent) {
                // Copying the incoming intent keeps its action and extras, and setClass makes the
                // copy explicit to this service.
                context.startService(new Intent(intent).setClass(context, DynamicFormEvaluatorService.class));
            }
        };
    }

    public static void start(Context context) {
        // The receiver is registered before the first run, so changes made during that run trigger
        // another evaluation.
        LocalBroadcastManager.getInstance(context).registerReceiver(_receiver, _updateFilter);

        context.startService(new Intent(context, DynamicFormEvaluatorService.class));
    }

    public static void stop(Context context) {
        // Unregistering removes every registration of this receiver, whatever its filter.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(_receiver);

        context.stopService(new Intent(context, DynamicFormEvaluatorService.class));
    }

    public DynamicFormEvaluatorService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (shouldStop()) {
            stopSelf();
        }
        _logger.debug("Updating dynamic form assignments");
        new ManifestManipulator().evaluateDynamicSurveyAssignmentRules();
        _logger.debug("Finished updating dynamic form assignments");
    }

    private boolean shouldStop() {
        boolean shouldStop;

        ManifestProvider manifestProvider = new ManifestProvider();

        // The route state is derived from the manifest of the current stop.
        Route.State currentState = ManifestHelper.currentState(manifestProvider.getManifest(Stop.Status.Current));
        // Unknown, Unloaded, NoRouteLoaded and RouteCompleted count as having no active route;
        // every other state depends on the rule count.
        switch(currentState) {
            case Unknown:
            case Unloaded:
            case NoRouteLoaded:
            case RouteCompleted:
                shouldStop = true;
                _logger.debug("no active route");
                break;
            default:

                int count = manifestProvider.getSurveyAssignmentRules().size();
                // With an active route, the service stops only when there are zero survey
                // assignment rules.
                shouldStop = (count == 0);

        }

        return shouldStop;
    }
}
