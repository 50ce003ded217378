/*
 * Connects the app to a compliance module, which useComplianceModule obtains from a provider,
 * passes to a callback, and always releases. Compliance events are sent as local broadcasts.
 * Consecutive time off text is cached here and broadcast only when it changes. Duty status changes
 * go through an asynchronous task that asks for the compliance module's current status and applies
 * the change to the manifest only when the two statuses match.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.tasks.RequestComplianceModuleDutyStatusTask;
import com.zenverix.mobile.amx.ui.presenters.EmployeePresenter;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

import java.util.Date;

public class ComplianceHelper
{
    /**
     * Receivers register with LocalBroadcastManager for these actions. Only the time-off action
     * carries an extra, holding the new text.
     */
    public static final String ACTION_COMPLIANCE_CONSECUTIVE_TIME_OFF_CHANGED =
            "com.zenverix.mobile.amx.ComplianceConsecutiveTimeOffChanged";
    public static final String ACTION_COMPLIANCE_CARRIER_EDITS_DETECTED =
            "com.zenverix.mobile.amx.ComplianceCarrierEditsDetected";
    public static final String ACTION_COMPLIANCE_CARRIER_EDITS_RESOLVED =
            "com.zenverix.mobile.amx.ComplianceCarrierEditsResolved";
    public static final String ACTION_COMPLIANCE_UNHANDLED_UVA_DETECTED =
            "com.zenverix.mobile.amx.ComplianceUnhandledUVADetected";
    public static final String ACTION_COMPLIANCE_UNHANDLED_UVA_RESOLVED =
            "com.zenverix.mobile.amx.ComplianceUnhandledUVAResolved";

    public static final String EXTRA_CONSECUTIVE_TIME_OFF_CHANGED =
            "com.zenverix.mobile.amx.ConsecutiveTimeOffChanged";

    /**
     * Because the cache starts at this text, a first update of "0:00" sends no broadcast.
     */
    private static final String INITIAL_TIME_OFF_DISPLAY = "0:00";

    private final IModuleProvider<IComplianceModule> _complianceModuleProvider;
    private final ILog _logger;
    private final Context _context;
    private String _consecutiveTimeOffText = INITIAL_TIME_OFF_DISPLAY;

    /**
     * The constructor is also public, so instances made directly keep their own cached text,
     * separate from this one.
     */
    private static ComplianceHelper INSTANCE;

    public static ComplianceHelper getInstance()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new ComplianceHelper();
        }
        return INSTANCE;
    }

    public void syncWithComplianceApp()
    {
        // Runs on the caller's thread and does the same co-driver logon as
        // logonComplianceCoDriver.
        useComplianceModule(this::logonComplianceCoDriver);
    }

    public void onHostEditsReceived()
    {
        final Intent intent = new Intent(ACTION_COMPLIANCE_CARRIER_EDITS_DETECTED);
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(intent);
    }

    public void onHostEditsResolved()
    {
        final Intent intent = new Intent(ACTION_COMPLIANCE_CARRIER_EDITS_RESOLVED);
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(intent);
    }

    public void onUVAReceived()
    {
        final Intent intent = new Intent(ACTION_COMPLIANCE_UNHANDLED_UVA_DETECTED);
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(intent);
    }

    public void onUVAResolved()
    {
        final Intent intent = new Intent(ACTION_COMPLIANCE_UNHANDLED_UVA_RESOLVED);
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(intent);
    }

    public void logonComplianceCoDriver()
    {
        // The method reference resolves to the private overload that takes a module, so this is
        // not recursion.
        useComplianceModule(this::logonComplianceCoDriver);
    }

    public void switchToUVAScreen()
    {
        // Runs on AsyncTask's background executor, so this returns before the module is used.
        AsyncTask.execute(() -> useComplianceModule(IComplianceModule::switchToUVAScreen));
    }

    public void switchToCarrierEditsScreen()
    {
        AsyncTask.execute(() -> useComplianceModule(IComplianceModule::switchToCarrierEditsScreen));
    }

    public void updateConsecutiveTimeOff()
    {
        useComplianceModule((module) -> {
            try {
                final String timeOffText;

                // Prefers the module's own text; otherwise it formats the time off from the
                // manifest's current employee.
                if (module.isConsecutiveTimeOffAvailable()) {
                    timeOffText = module.getConsecutiveTimeOffText();
                } else {
                    final Employee currentDriver = new ManifestProvider().getEmployee();
                    timeOffText = new EmployeePresenter(currentDriver).getFormattedConsecutiveTimeOff();
                }

                updateConsecutiveTimeOff(timeOffText);
            } catch (ComplianceException e) {
                // Only ComplianceException is handled here; other exceptions reach the catch in
                // useComplianceModule.
                _logger.error(e.getLocalizedMessage(), e);
            }
        });
    }

    public String getConsecutiveTimeOffText()
    {
        return _consecutiveTimeOffText;
    }

    public void updateEmployeeDutyStatus(final DutyStatus incomingStatus, final Date changeTime)
    {
        final Context context = ZenverixApplication.getInstance().getApplicationContext();
        final RequestComplianceModuleDutyStatusTask.IRequestListener listener =
                new RequestComplianceModuleDutyStatusTask.IRequestListener()
        {
            @Override
            public void onRequestDutyStatusComplete(DutyStatus currentDutyStatus)
            {
                // Only go further if the DutyStatus provided by Compliance matches the incoming DutyStatus
                if (currentDutyStatus == incomingStatus)
                {
                    new ManifestManipulator().updateEmployeeDutyStatus(currentDutyStatus, changeTime);
                }
                else
                {
                    _logger.warn(String.format("Ignoring duty status change to %s that occurred at %s because the " +
                            "current duty status is actually %s", incomingStatus, changeTime.toString(), currentDutyStatus));
                }
            }

            @Override
            public void onRequestDutyStatusError(String errorMessage)
            {
            }
        };

        // The task runs asynchronously, and the listener is called when it finishes, so this
        // method returns before any manifest update.
        final RequestComplianceModuleDutyStatusTask task = new RequestComplianceModuleDutyStatusTask(context, listener);
        task.execute();
    }

    public ComplianceHelper()
    {
        _logger = LogManager.getLogger("ComplianceHelper");
        _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();
        _context = ZenverixApplication.getInstance();
    }

    private void updateConsecutiveTimeOff(String consecutiveTimeOffText)
    {
        // Broadcasts only on a real change, so repeated polls with the same text stay silent.
        if (!_consecutiveTimeOffText.equals(consecutiveTimeOffText))
        {
            _consecutiveTimeOffText = consecutiveTimeOffText;
            final Intent intent = new Intent(ACTION_COMPLIANCE_CONSECUTIVE_TIME_OFF_CHANGED);
            intent.putExtra(EXTRA_CONSECUTIVE_TIME_OFF_CHANGED, _consecutiveTimeOffText);
            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(intent);
        }
    }

    private void logonComplianceCoDriver(IComplianceModule complianceModule)
    {
        try
        {
            // A ComplianceException here skips the logon and is only logged.
            final Employee coDriver = complianceModule.getDriver(false);
            new ManifestManipulator().logonCoDriver(coDriver);
        }
        catch (ComplianceException e)
        {
            _logger.error("Failed to login compliance co-driver", e);
        }
    }

    private void useComplianceModule(final IComplianceModuleUser moduleUser)
    {
        // When compliance is disabled, the provider is never touched and the callback never runs.
        if(!RouteRules.isComplianceModuleEnabled())
        {
            return;
        }

        // Starting at null lets the finally block release even when obtainModule throws, so
        // releaseModule can receive null.
        IComplianceModule module = null;
        try
        {
            module = _complianceModuleProvider.obtainModule(_context);
            if(module != null)
            {
                moduleUser.useComplianceModule(module);
            }
            else
            {
                _logger.error("Unable to obtain the compliance module.");
            }
        }
        catch (Exception e)
        {
            // Any exception, including one from the callback, is logged instead of thrown, and the
            // module is still released.
            _logger.error("Unknown error occurred during compliance processing", e);
        }
        finally
        {
            _complianceModuleProvider.releaseModule(module);
        }
    }

    /**
     * Single-method interface, so callers pass lambdas or method references.
     */
    interface IComplianceModuleUser
    {
        void useComplianceModule(IComplianceModule module);
    }
}
