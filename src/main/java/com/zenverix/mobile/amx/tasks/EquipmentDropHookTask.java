/*
 * Records a trailer drop or hook through ManifestManipulator. When the compliance module is
 * enabled and installed, it also sends the same drop or hook to that module, then reports the
 * outcome to the hosting activity. The constructor requires the activity to implement
 * ITrailerDropHookListener, because onPostExecute casts getActivity() to that interface. Any
 * Throwable from the background work is stored in _error and turned into a message for
 * onEquipmentDropHookError.
 */
package com.zenverix.mobile.amx.tasks;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.EquipmentDropHookInfo;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

public class EquipmentDropHookTask extends ProgressDialogFragment.ProgressTask<Void, Void, Void> {

    public interface ITrailerDropHookListener {
        void onEquipmentDropHookComplete();
        void onEquipmentDropHookError(String error);
    }

    /**
     * isHook() on this value chooses between hookTrailer and dropTrailer.
     */
    private EquipmentDropHookInfo _equipment;

    protected Throwable _error;

    public EquipmentDropHookTask(FragmentActivity context, EquipmentDropHookInfo equipment) {
        super(context, context.getString(R.string.updating_assigned_equipment));

        _equipment = equipment;

        FragmentActivity listener = context;

        // Checks the listener contract at construction, so a wrong host fails immediately instead
        // of with a ClassCastException in onPostExecute.
        if (!(listener instanceof ITrailerDropHookListener)) {
            throw new UnsupportedOperationException("UpdateEquipmentTask must be attached to a "
                    + ITrailerDropHookListener.class.getSimpleName() + " instance.");
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            ManifestManipulator manifestManipulator = new ManifestManipulator();
            manifestManipulator.performEquipmentDropHook(_equipment);
            // Reached only after the manifest drop or hook completes, because an exception from
            // performEquipmentDropHook skips it.
            processComplianceModuleDropHook();

        } catch (Throwable error) {
            _error = error;
        }

        return null;
    }

    private void processComplianceModuleDropHook() throws ComplianceException {
        IModuleProvider<IComplianceModule> complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();

        // If the module is disabled or not installed, the method returns without obtaining a
        // module.
        if (!RouteRules.isComplianceModuleEnabled() || !complianceModuleProvider.isModuleInstalled(getActivity()))
            return;

        IComplianceModule complianceModule = null;
        try {
            // When obtainModule returns null, nothing is sent to the module.
            complianceModule = complianceModuleProvider.obtainModule(getActivity());

            if (complianceModule != null) {
                if (_equipment.isHook()) {
                    complianceModule.hookTrailer(_equipment.getEquipmentIdentity().getId());
                } else {
                    complianceModule.dropTrailer(_equipment.getEquipmentIdentity().getId());
                }
            }
        } finally {
            // Runs whether the module call succeeds or throws, and also when complianceModule is
            // still null.
            complianceModuleProvider.releaseModule(complianceModule);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        ITrailerDropHookListener listener = (ITrailerDropHookListener)getActivity();

        if (_error == null) {
            listener.onEquipmentDropHookComplete();
        } else {
            String errorString;
            // Picks the message in order: the localized message, then the raw message, then a
            // generic client-error string resource.
            if (!TextUtils.isEmpty(_error.getLocalizedMessage()))
                errorString = _error.getLocalizedMessage();
            else if (!TextUtils.isEmpty(_error.getMessage()))
                errorString = _error.getMessage();
            else
                errorString = ZenverixApplication.getInstance().getString(R.string.error_client_exception);

            listener.onEquipmentDropHookError(errorString);
        }
    }
}
