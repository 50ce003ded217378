/*
 * Shows the employee's tracking status and chooses which actions fill the primary and secondary
 * buttons, based on the employee that ManifestProvider returns. The actions are built once in
 * onActivityCreated, and refreshView then gives each action the current employee and swaps the
 * buttons to match the status. When the employee is off duty or logged off while messages are
 * still queued, it starts an unload on its own. The unload reports back through the callback
 * methods: success resets the route and then either logs off or moves to the no-route state, and
 * failure shows a retry dialog, held back until the fragment is resumed.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.MessagePersister;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.ui.actions.EndBreakAction;
import com.zenverix.mobile.amx.ui.actions.EndTrackingAction;
import com.zenverix.mobile.amx.ui.actions.LogOffAction;
import com.zenverix.mobile.amx.ui.actions.ResetRouteAction;
import com.zenverix.mobile.amx.ui.actions.StartBreakAction;
import com.zenverix.mobile.amx.ui.actions.StartTrackingAction;
import com.zenverix.mobile.amx.ui.actions.UnloadRouteAction;
import com.zenverix.mobile.amx.ui.presenters.Presenter;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.HelpSection;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

/**
 * Fragment for tracking only state
 */
public class TrackingOnlyFragment extends RouteFragment implements UnloadRouteTask.IUnloadRouteCallbacks
{
    private final ManifestProvider _provider = new ManifestProvider();
    private final IModuleProvider<IComplianceModule> _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();
    private final ILog _logger = LogManager.getLogger("TrackingOnlyFragment");

    private TextView _employeeDetails;

    private StartTrackingAction _startTrackingAction;
    private EndTrackingAction _endTrackingAction;
    private StartBreakAction _startBreakAction;
    private EndBreakAction _endBreakAction;
    private LogOffAction _logOffAction;
    private ResetRouteAction _resetAction;
    private UnloadRouteAction _unloadAction;

    private MenuItem _helpItem;
    /**
     * Holds an unload error that arrived while the fragment was not resumed; null means nothing is
     * waiting, and onResume shows the message and clears it.
     */
    private String _pendingErrorMessage;
    public TrackingOnlyFragment()
    {
        super(R.layout.fragment_trackingonly);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        ((BaseActivity) getActivity()).setHelpSection(HelpSection.Tracking);
    }

    /**
     * Dialog id given to the retry dialog in showUnloadError, so its result can be matched when it
     * returns to this fragment as target.
     */
    private static final int DIALOG_RETRY_UNLOAD = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The actions need the activity, so they are built here and not in the constructor, and
        // they must exist before refreshView below, which calls setEmployee on four of them.
        _logOffAction = new LogOffAction(getRouteActivity(), false);
        _startTrackingAction = new StartTrackingAction(getActivity());
        _endTrackingAction = new EndTrackingAction(getActivity());
        _startBreakAction = new StartBreakAction(getActivity());
        _endBreakAction = new EndBreakAction(getActivity());
        _resetAction = new ResetRouteAction(getActivity());
        _unloadAction = new UnloadRouteAction(this);

        // The view exists by this point, so the name label can be looked up before the first
        // refresh.
        _employeeDetails = (TextView) getView().findViewById(R.id.employee_details);

        refreshView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Replays an unload error that arrived while the fragment was paused or stopped, then
        // clears it so it is shown only once.
        if(_pendingErrorMessage != null)
        {
            showUnloadError(_pendingErrorMessage);
            _pendingErrorMessage = null;
        }
    }

    @Override
    public void refreshView()
    {
        final Employee e = _provider.getEmployee();

        // A missing employee is treated as LoggedOff, so the e.getName() call below is never
        // reached with a null e.
        final Employee.EmployeeStatus status = (e == null) ? Employee.EmployeeStatus.LoggedOff : e.getStatus();

        // The name is set only for a logged-in employee; otherwise the label keeps whatever text
        // it already had.
        if(status != Employee.EmployeeStatus.LoggedOff)
            _employeeDetails.setText(Presenter.formatLabelAndData(R.string.name_label, e.getName(), true));

        _startTrackingAction.setEmployee(e);
        _endTrackingAction.setEmployee(e);
        _startBreakAction.setEmployee(e);
        _endBreakAction.setEmployee(e);

        //noinspection SwitchStatementWithoutDefaultBranch
        switch(status)
        {
            case OnDuty:
                setStatusText(getString(R.string.on_duty));
                setSecondaryAction(_startBreakAction);
                setPrimaryAction(_endTrackingAction);
                break;
            // On break, both button slots hold the end-break action, so either button ends the
            // break.
            case OnBreak:
                setStatusText(getString(R.string.on_break));
                setSecondaryAction(_endBreakAction);
                setPrimaryAction(_endBreakAction);
                break;
            case OffDuty:
            case LoggedOff:
                final MessagePersister persister = new MessagePersister();

                // Queued messages must be unloaded before the employee can start tracking again,
                // so reset becomes the secondary action while the unload runs.
                if(persister.getMessageCount() > 0)
                {
                    setStatusText(getString(R.string.unloading_messages));
                    setSecondaryAction(_resetAction);

                    // Guards against starting a second unload: if refreshView runs twice while
                    // messages remain, only the first call makes unload primary and clicks it.
                    if(getPrimaryAction() != _unloadAction)
                    {
                        setPrimaryAction(_unloadAction);
                        _unloadAction.onClick();
                    }
                    break;
                }

                setStatusText(getString(R.string.off_duty));
                setSecondaryAction(_logOffAction);

                setPrimaryAction(_startTrackingAction);
                break;
        }

    }

    @Override
    public void onBeforeUnloadRoute()
    {

    }

    @Override
    public void onUnloadRouteSuccess()
    {
        // The route is reset before logging off or changing screens, so neither path is left with
        // the unloaded route in place.
        new ManifestManipulator().resetRoute();

        // Whether to log off automatically depends on whether the compliance module is installed,
        // as judged by RouteRules.
        final boolean autologoffEnabled = RouteRules.isAutoLogOffEnabled(_complianceModuleProvider.isModuleInstalled(getContext()));

        if(autologoffEnabled)
        {
            final LogOffAction logOffAction = new LogOffAction(getRouteActivity(), true);
            logOffAction.perform();
        }
        else
        {
            showNext(Route.State.NoRouteLoaded, Route.Type.Invalid);
        }
    }

    @Override
    public void onUnloadRouteFailed(String errorMessage)
    {
        showUnloadError(errorMessage);
    }

    private void showUnloadError(String errorMessage)
    {
        // A dialog fragment cannot be shown reliably once the fragment is no longer resumed, so
        // the message is kept and onResume shows it.
        if(!isResumed())
        {
            _logger.debug("not resumed, storing error message");

            _pendingErrorMessage = errorMessage;
            return;
        }

        _logger.debug("showing error message");
        _pendingErrorMessage = null;

        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                DIALOG_RETRY_UNLOAD, null, errorMessage,
                getString(R.string.retry), null, getString(android.R.string.cancel), false);

        // Setting this fragment as target sends the dialog's Retry or Cancel result back here.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), null);
    }
}
