/*
 * Asks the user to confirm, then runs RetrieveRouteForAcceptDeclineTask for the given route and
 * employee. The task reports back through launchAcceptDeclineRoute, which opens
 * AcceptDeclineRoutesActivity for that employee's id.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.AcceptDeclineRoutesActivity;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.RetrieveRouteForAcceptDeclineTask;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.RouteIdentity;

import java.util.Date;

/**
 * Workflow for Accept/Decline Route Action
 */
public class AcceptDeclineRouteAction extends ConfirmAction implements RetrieveRouteForAcceptDeclineTask.IRetrieveRouteForAcceptDeclineCallback {
    private final RouteIdentity _routeIdentity;
    private final Employee _employee;
    private final Fragment _fragment;

    public AcceptDeclineRouteAction(Fragment fragment, Employee employee, RouteIdentity routeIdentity) {
        // The confirmation text comes from TextAliasHelper rather than a plain resource id, and
        // the fragment's activity serves as the action's context.
        super(fragment.getActivity(), R.string.accept_decline_route, TextAliasHelper.getInstance().getString(R.string.confirm_accept_decline_route));
        _employee = employee;
        _routeIdentity = routeIdentity;
        _fragment = fragment;
    }

    @Override
    public void onConfirmed(Date arriveTime) {
        // The time passed in by the confirmation is not used. This action is handed to the task as
        // its callback.
        new RetrieveRouteForAcceptDeclineTask(_fragment, this, _routeIdentity, _employee).execute();
    }

    @Override
    public void launchAcceptDeclineRoute() {
        Intent intent = AcceptDeclineRoutesActivity.getIntent(_fragment.getContext(), _employee.getId());
        // The activity is started only while the fragment still returns a context.
        if (_fragment.getContext() != null) {
            _fragment.getContext().startActivity(intent);
        }
    }
}
