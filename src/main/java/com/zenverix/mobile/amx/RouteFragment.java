package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.tasks.SuspendRouteTask;
import com.zenverix.mobile.amx.ui.actions.Action;
import com.zenverix.mobile.amx.ui.actions.ConfirmAction;
import com.zenverix.mobile.amx.ui.actions.LogOffAction;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.IChecklistView.ChecklistItem;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;
import com.zenverix.mobile.base.util.Clock;

import java.util.List;

/** Sub-class for all fragments within {@link RouteActivity} */
public abstract class RouteFragment extends ScannerFragment implements SuspendRouteTask.ISuspendRouteCallbacks
{
    /**
     * The layout id travels in the arguments bundle, not a field, so the framework restores it
     * when it re-creates the fragment.
     */
    private static final String EXTRA_ARG_LAYOUT_ID = "com.zenverix.mobile.amx.LayoutId";
    /** Intent extra key for task key */
    public static final String EXTRA_TASK_KEY       = "com.zenverix.mobile.amx.TaskKey";
    /**
     * Bound to the looper of the thread that constructs the fragment; auto-execute runnables are
     * posted here.
     */
    protected final Handler _handler                = new Handler();
    /**
     * Request codes are matched in onActivityResult, so each one must stay distinct, including
     * REQUEST_CODE_CHECKLIST_TASK.
     */
    protected static final int REQUEST_CODE_ADD_STOP = 0;
    protected static final int REQUEST_CODE_END_DAY = 1;
    protected static final int REQUEST_CODE_START_DAY = 2;
    protected static final int REQUEST_CODE_CHANGE_REGION = 3;
    /** intent request code for checklist task requests */
    public static final int REQUEST_CODE_CHECKLIST_TASK = 4;
    private final IModuleProvider<IComplianceModule> _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();

    private final ILog _logger = LogManager.getLogger("RouteFragment");
    /**
     * Holds the one pending auto-execute runnable, so a newer primary action can cancel it before
     * it runs.
     */
    private AutoExecuteRunnable _runnable;
    protected Route.State _state;

    /** Constructor.  Creates an Android Bundle to pass the layout id to the Android framework
     * @param layoutId ID of the layout to be supplied to the Android framework.
     */
    public RouteFragment(final int layoutId)
    {
        Bundle args = new Bundle();
        args.putInt(EXTRA_ARG_LAYOUT_ID, layoutId);
        setArguments(args);
    }

    /**
     * Scanning is off by default; subclasses that accept scans override this.
     */
    @Override
    public boolean isScanningEnabled()
    {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Load the layout referenced by the 'EXTRA_ARG_LAYOUT_ID' key from the bundle created in the 
        // constructor.
        return inflater.inflate(getArguments().getInt(EXTRA_ARG_LAYOUT_ID), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Refresh all of the views on the screen.  This is called when data changes that should be displayed
     * on the screen.
     */
    public abstract void refreshView();

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only checklist task results are handled here; every other request code goes to the
        // superclass unchanged.
        switch (requestCode)
        {
            case RouteFragment.REQUEST_CODE_CHECKLIST_TASK:
            {
                // if this fragment is taking an action on the checklist, handle updating it on return
                if (resultCode == Activity.RESULT_OK)
                {
                    // A result without the task key extra yields -1.
                    refreshChecklistTask(data.getLongExtra(EXTRA_TASK_KEY, -1));
                }
                break;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Hook for refreshing the checklist item for the task with the given key after a task
     * or external request returns. Does nothing by default.
     * @param taskKey The key of the task to have it's checklist item refreshed
     */
    protected void refreshChecklistTask(final long taskKey)
    {}

    /** {@inheritDoc} */
    @Override
    public void onSuccessfulScan(final String data)
    {
        // we don't have scanning availble in all states
    }

    /**
     * Refresh the checklist item whose primary task has the given key, along with its sibling task.
     * @param taskKey The key of the primary task of the checklist item to refresh
     * @param checklist The list of checklist items to search
     */
    protected final void refreshChecklistTask(final long taskKey, final List<ChecklistItem> checklist)
    {
        // Stops at the first item whose primary task key matches; later duplicates are not
        // refreshed.
        for (final ChecklistItem task : checklist)
        {
            if (task.getPrimaryTask().getKey().getValue() == taskKey)
            {
                refreshChecklistTask(task, checklist);
                break;
            }
        }
    }

    /**
     * Refresh the checklist item for the given task. The values must reflect
     * if the task is new or completed.  Also check for a sibling task of the given one and update that. Primarily
     * used for passing the response data back from tasks or external requests.
     * @param task The checklist task to refresh
     * @param checklist The list of checklist items to search for siblings to the task
     */
    protected void refreshChecklistTask(final ChecklistItem task, final List<ChecklistItem> checklist)
    {
        // The item itself is refreshed before its sibling is looked up.
        refreshChecklistTask(task);
        // if this is a scan task, or order task, it could have a sibling. Handle synchronizing it's state
        ScreenComponentType siblingComponent = null;
        // VerifyOrders and PreDeliveryScan are paired both ways, so refreshing either one also
        // refreshes the other type.
        if(task.getType() == ScreenComponentType.VerifyOrders)
        {
            siblingComponent = ScreenComponentType.PreDeliveryScan;
        }
        else if(task.getType() == ScreenComponentType.PreDeliveryScan)
        {
            siblingComponent = ScreenComponentType.VerifyOrders;
        }

        // if we have a sibling comp type we need to find the task in the list to update
        if(siblingComponent != null)
        {
            // Only the first item of the sibling type is refreshed.
            for (final ChecklistItem siblingTask : checklist)
            {
                if(siblingTask.getType() == siblingComponent)
                {
                    refreshChecklistTask(siblingTask);
                    break;
                }
            }
        }
    }

    /**
     * Refresh the checklist item for the tasks within a checklist item. The values must reflect
     * if the task is new or completed
     * @param checkListItem The item to refresh
     */
    protected void refreshChecklistTask(final ChecklistItem checkListItem)
    {
        checkListItem.updateCompletionStatus();
        checkListItem.updateRequiredStatus();
    }

    /** @return View resource for the secondary button */
    protected final ImageButton getSecondaryButton()
    {
        // These button helpers look up views on the host activity, so they work only while the
        // fragment is attached.
        return (ImageButton)getActivity().findViewById(R.id.route_action_secondary);
    }

    /** @return View resource for the primary button */
    protected final View getPrimaryButton()
    {
        return getActivity().findViewById(R.id.include_forward_button);
    }

    /** @return {@link Action} associated with the secondary button */
    protected final Action getSecondaryAction()
    {
        // The tag holds whatever Action was last set on the button; before that it is null.
        return (Action)(getSecondaryButton().getTag());
    }

    /** @return {@link Action} associated with the primary button */
    protected final Action getPrimaryAction()
    {
        return (Action)(getPrimaryButton().getTag());
    }

    /** Set the visibility of the secondary button to GONE so that it does not take up space in the 
     * UI.
     */
    protected final void hideSecondaryAction()
    {
        getActivity().findViewById(R.id.route_action_secondary).setVisibility(View.GONE);
    }

    /** Set the visibility of the primary button to GONE so that it does not take up space in the 
     * UI.
     */
    protected final void hidePrimaryAction()
    {
        getActivity().findViewById(R.id.include_forward_button).setVisibility(View.GONE);
    }

    /**
     * Associate the given {@link Action} with the secondary button and make it visible
     * @param action action to associate with the secondary button
     */
    protected final void setSecondaryAction(final Action action)
    {
        setImageButtonAction(R.id.route_action_secondary, action.getImageResourceId(), action);
    }

    /**
     * Associate the given {@link Action} with the primary button and make it visible
     * @param action action to associate with the primary button
     */
    protected final void setPrimaryAction(final Action action)
    {
        setAction(R.id.include_forward_button, action.getLabel(), action);
        // Auto-execute never applies to LoadRouteFragment, even when the configuration enables it.
        if (ConfigurationManager.getInstance().isAutoExecuteRouteEnabled() && !(this instanceof LoadRouteFragment))
        {
            // Cancels any auto-execute still waiting from an earlier call, so only the latest
            // primary action runs automatically.
            if (_runnable != null)
            {
                _handler.removeCallbacks(_runnable);
            }
            _runnable = new AutoExecuteRunnable(action, getPrimaryButton().findViewById(R.id.forward_button_background));
            // Posted rather than run inline, so the action fires after the current message has
            // finished wiring the button.
            _handler.post(_runnable);
        }
    }

    /**
     * @param statusText
     *            Text to display as status for the fragment
     */
    protected final void setStatusText(final CharSequence statusText)
    {
        getToolbarHelper().setTitle(statusText);
    }

    /**
     * Transition to the given status within the same task, launch the activity with the new fragment instance
     * 
     * @param state
     *            the {@link Route.State} to transition to
     * @param taskType
     *            the task type
     */
    public final void showNext(final Route.State state, final Route.Type taskType)
    {
        // Listeners are cleared before the transition so a further tap cannot fire this screen's
        // actions again.
        getSecondaryButton().setOnClickListener(null);
        getPrimaryButton().findViewById(R.id.forward_button_background).setOnClickListener(null);
        RouteActivity.showNextFrom(getActivity(), state, taskType);
    }

    /**
     * Transition to the fragment type within the same route, launch the activity with the new fragment instance
     * @param fragmentClass next fragment class
     */
    public final void showNext(final Class<? extends RouteFragment> fragmentClass)
    {
        getSecondaryButton().setOnClickListener(null);
        getPrimaryButton().findViewById(R.id.forward_button_background).setOnClickListener(null);
        RouteActivity.showNextFrom(getActivity(), fragmentClass);
    }

    /**
     * Called as callback from SuspendRouteTask when the route has completed its suspension
     */
    @Override
    public void onSuspendRouteSuccess()
    {
        _logger.info("onSuspendRouteSuccess");
        // The route is reset before choosing between log-off and the no-route screen.
        new ManifestManipulator().resetRoute(); // this should probably move into the task.
        // Whether the compliance module is installed feeds the auto-log-off rule.
        boolean complianceInstalled = _complianceModuleProvider.isModuleInstalled(getContext());
        if (RouteRules.isAutoLogOffEnabled(complianceInstalled))
        {
            new LogOffAction(getRouteActivity(), true).perform();
        }
        else
        {
            // Without auto log-off, the next screen is the no-route state with an invalid route
            // type.
            showNext(Route.State.NoRouteLoaded, Route.Type.Invalid);
        }
    }

    /**
     * Called as callback from SuspendRouteTask when the route has failed to suspend
     * @param error - detailed error message, if there's any
     */
    @Override
    public void onSuspendRouteFailure(String error)
    {
        _logger.info("onSuspendRouteFailure");
        // With alias text "X" and error "E" this gives "X: E"; a null or empty error gives "X "
        // with a trailing space and no colon.
        String errorMessage = String.format("%s%s %s", getStringAlias(R.string.suspend_route_failed),
                TextUtils.isEmpty(error) ? "" : ":",
                error == null ? "" : error);

        Context context = getContext();
        // The callback can arrive after the fragment is detached, when there is no context; the
        // toast is then skipped.
        if (context != null)
        {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }

    }

    /** @return Casted Activity in case anything is needed from {@link RouteActivity} */
    protected final RouteActivity getRouteActivity()
    {
        // the parent activity for all route details
        return (RouteActivity)getActivity();
    }

    /**
     * @return a reference to the toolbar helper that manages the support activity action bar
     */
    protected final ToolbarHelper getToolbarHelper()
    {
        // Requires the host to be a RouteActivity; any other host makes the cast throw.
        return getRouteActivity().getToolbarHelper();
    }

    /**
     * Helper method to resolve the client aliases in cases that we have a string resource
     * @param resId Resource id of the string that needs alias resolved
     * @param formatArgs Optional queue of arguments to populate the string format
     * @return Client alias of the source string
     */
    public String getStringAlias(final int resId, final Object... formatArgs)
    {
        return TextAliasHelper.getInstance().getString(resId, formatArgs);
    }

    /**
     * Set the text view associated with the given resource id on the current activity
     * @param resourceId id of the text view to be populated
     * @param text text to set in the view
     */
    private void setTextView(final int resourceId, final CharSequence text)
    {
        TextView textView = getActivity().findViewById(resourceId);
        if (text == null)
        {
            textView.setVisibility(View.GONE);
            return;
        }
        if (textView.getVisibility() != View.VISIBLE)
        {
            textView.setVisibility(View.VISIBLE);
        }
        textView.setText(text);
    }

    /**
     * Associate the given {@link Action} with an image button resource of the current activity
     * @param buttonId resource id of the button to be populated
     * @param drawableId the resource id of the drawable image to be display when for the button
     * @param action action associated with the button
     */
    private void setImageButtonAction(final int buttonId, final int drawableId, final Action action)
    {
        ImageButton button = getActivity().findViewById(buttonId);
        // The tag is set first so getSecondaryAction returns this action.
        button.setTag(action);
        
        // Visibility and enabled state are restored because hideSecondaryAction or an earlier
        // state may have changed them.
        if (button.getVisibility() != View.VISIBLE)
        {
            button.setVisibility(View.VISIBLE);
        }
        
        if (button.isEnabled() == false)
        {
            button.setEnabled(true);
        }
        button.setImageResource(drawableId);
        button.setOnClickListener(action);
        button.setContentDescription(action.getLabel());
        // The action keeps a reference to the button it is bound to.
        action.setView(button);
    }

    /**
     * Associate the given {@link Action} with an button resource of the current activity
     * @param buttonId resource id of the button to be populated
     * @param label text description to display for the button
     * @param action action associated with the button
     */
    private void setAction(final int buttonId, final String label, final Action action)
    {
        // The primary button is a container: the action is tagged on the container but the click
        // listener sits on the inner background view.
        View viewContainer = getActivity().findViewById(buttonId);
        View button = viewContainer.findViewById(R.id.forward_button_background);
        TextView labelView = viewContainer.findViewById(R.id.forward_button_text);
        viewContainer.setTag(action);

        if (viewContainer.getVisibility() != View.VISIBLE)
        {
            viewContainer.setVisibility(View.VISIBLE);
        }

        if (button.isEnabled() == false)
        {
            button.setEnabled(true);
        }
        labelView.setText(label);
        button.setOnClickListener(action);
        // The action is bound to the inner background view, not the container.
        action.setView(button);
    }

    /**
     * Static, so a pending runnable holds only the action and view, not the fragment.
     */
    private static final class AutoExecuteRunnable implements Runnable
    {
        private final Action _action;
        private final View _actionView;

        public AutoExecuteRunnable(final Action action, final View actionView)
        {
            _action = action;
            _actionView = actionView;
        }

        /** {@inheritDoc} */
        @Override
        public void run()
        {
            // Hack to handle confirm action which does not have a button
            if (_action instanceof ConfirmAction)
            {
                ((ConfirmAction)_action).onConfirmed(Clock.currentGMT());
            }
            else
            {
                _actionView.performClick();
            }
        }
    }
}
