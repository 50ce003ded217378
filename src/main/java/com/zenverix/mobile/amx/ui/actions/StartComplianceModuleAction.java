/*
 * Action that starts a pre-trip or post-trip DVIR in an installed compliance module. A click runs
 * a background task that checks the route rule and whether the module is installed. The task then
 * obtains the module, calls the start method matching the configured enum value and releases the
 * module. Any failure shows up as a long toast when the task completes.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.tasks.ResultTask;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

public class StartComplianceModuleAction extends Action {

    public enum ComplianceModuleAction {
        PRE_TRIP_DVIR, POST_TRIP_DVIR
    }

    /**
     * Selects which DVIR start method the background task calls.
     */
    private final ComplianceModuleAction _action;

    public StartComplianceModuleAction(Context context, ComplianceModuleAction action, int text) {
        super(context, text);
        _action = action;
    }

    @Override
    public void onClick() {
        new ComplianceModuleActionTask().execute();
    }

    private class ComplianceModuleActionTask extends ResultTask<String, Boolean> {

        private final IModuleProvider<IComplianceModule> _complianceModuleProvider;

        public ComplianceModuleActionTask() {
            _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();
        }

        @Override
        protected Boolean doInBackground() throws Throwable {
            // If the rule is off or the module is not installed, the task returns false without
            // obtaining a module, and onComplete shows nothing.
            if (RouteRules.isComplianceModuleEnabled() && _complianceModuleProvider.isModuleInstalled(getContext())) {
                IComplianceModule module = null;
                try {
                    module = _complianceModuleProvider.obtainModule(getContext());
                    // A null module becomes a ComplianceException, so its message reaches the
                    // error toast in onComplete.
                    if (module == null) {
                        throw new ComplianceException(getContext().getString(R.string.error_communicating_with_xrs));
                    }
                    if (ComplianceModuleAction.PRE_TRIP_DVIR == _action) {
                        module.startPreTripDVIR();
                    } else if (ComplianceModuleAction.POST_TRIP_DVIR == _action) {
                        module.startPostTripDVIR();
                    }
                    return true;
                } finally {
                    _complianceModuleProvider.releaseModule(module);
                }
            }
            return false;
        }

        @Override
        protected void onComplete(AsyncResult<Boolean> result) {
            // Only errors give feedback; a true or false result is silent.
            if (result.hasError()) {
                //Get User friendly error message from Module error object or else use the exception's message
                String errorMessage = result.getError().getLocalizedMessage();
                // Falls back to getMessage when the localized message is empty, and shows no toast
                // if both are empty or null.
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = result.getError().getMessage();
                }

                if (!TextUtils.isEmpty(errorMessage)) {
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
