/*
 * Logs the employee off on a background thread while a "please wait" dialog shows. When the
 * compliance module is enabled and installed and the log-off was not triggered by compliance, the
 * task checks whether the active employee is logged in to the module. If a post-trip DVIR is
 * required and the module lists equipment, it starts that DVIR and aborts with a
 * ComplianceException; otherwise it logs the driver out of the module. ManifestManipulator.logOff
 * then runs with the compliance flag. The outcome is wrapped in an AsyncResult and passed to the
 * activity, which must implement ILogOffListener.
 */
package com.zenverix.mobile.amx.tasks;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

/**
 * Handles logging off the employee.
 */
public class LogOffTask extends ProgressDialogFragment.ProgressTask<Void, String, ResultTask.AsyncResult<Employee>> {

    public interface ILogOffListener {
        void onLogOffComplete(Employee employee);
        void onLogOffFailed(Employee employee, String reason);
    }

    private final ILog _logger = LogManager.getLogger("LogOffTask");

    private final Context _context;
    private final IModuleProvider<IComplianceModule> _complianceModuleProvider;

    private final Employee _employee;

    /**
     * When true, the compliance-module step is skipped, and the value is also passed on to logOff.
     */
    private boolean _complianceTriggered;

    public LogOffTask(ILogOffListener context, Employee employee) {
        this(context, employee, false);
    }

    public LogOffTask(ILogOffListener context, Employee employee, boolean complianceTriggered) {
        // The listener must also be a FragmentActivity, otherwise this cast throws a
        // ClassCastException during construction.
        super((FragmentActivity) context, ((FragmentActivity) context).getString(R.string.please_wait));

        _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();
        _employee = employee;
        // Module calls in doInBackground use the application context rather than the activity.
        _context = ZenverixApplication.getInstance().getApplicationContext();
        _complianceTriggered = complianceTriggered;
    }

    @Override
    protected ResultTask.AsyncResult<Employee> doInBackground(Void... params) {
        _logger.info("logging off employee: " + _employee);

        try {
            if (RouteRules.isComplianceModuleEnabled()) {
                if (_complianceModuleProvider.isModuleInstalled(_context) && !_complianceTriggered) {
                    IComplianceModule complianceModule = null;
                    try {
                        complianceModule = _complianceModuleProvider.obtainModule(_context);
                        if (complianceModule != null) {
                            ManifestProvider manifestProvider = new ManifestProvider();
                            // The module is checked using the id of the employee that
                            // ManifestProvider returns, not the id of _employee.
                            Employee activeEmployee = manifestProvider.getEmployee();

                            if (complianceModule != null && activeEmployee != null && complianceModule.isDriverLoggedIn(activeEmployee.getId())) {
                                if (RouteRules.isComplianceModulePostTripDVIRRequiredForVehicles() && !complianceModule.getEquipmentList().isEmpty()) {
                                    complianceModule.startPostTripDVIR();
                                    // Throwing here skips mm.logOff, so the employee stays logged
                                    // on. The finally block releases the module, and the outer
                                    // catch returns a failed result carrying this message.
                                    throw new ComplianceException(getActivity().getString(R.string.compliance_module_post_trip_dvir_is_required));
                                } else {
                                    complianceModule.logout(activeEmployee.getId());
                                }
                            }
                        }
                    } finally {
                        // Releases the module even when obtainModule returned null or a module
                        // call threw.
                        _complianceModuleProvider.releaseModule(complianceModule);
                    }
                }
            }

            ManifestManipulator mm = new ManifestManipulator();

            mm.logOff(_complianceTriggered);
            // A null error marks success for onPostExecute.
            return new ResultTask.AsyncResult<>(_employee, null);

        } catch (Throwable t) {
            _logger.error("Error during log off", t);
            // Every Throwable, including the DVIR ComplianceException, becomes a failed result for
            // the same employee.
            return new ResultTask.AsyncResult<>(_employee, t);
        }
    }

    @Override
    protected void onPostExecute(ResultTask.AsyncResult<Employee> result) {
        super.onPostExecute(result);
        ILogOffListener context = (ILogOffListener) getActivity();

        if (result.hasError()) {
            // Passes getMessage rather than the localized message, and the value may be null.
            context.onLogOffFailed(_employee, result.getError().getMessage());
        } else {
            context.onLogOffComplete(_employee);
        }
    }
}
