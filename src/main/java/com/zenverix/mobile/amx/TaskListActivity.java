/*
 * Shows a stop's or order's task list: a list of survey checklist items and, when the route rules
 * allow, a signature checklist item. The static getIntent packs the survey assignments, internal
 * stop id and order id into extras, and onCreate reads them back, falling back to the saved state
 * bundle when there are no extras. The survey list fragment is kept so that onActivityResult can
 * refresh the matching checklist item after a task screen returns. Toolbar setup and menu handling
 * are passed to a shared ToolbarHelper through the lifecycle callbacks.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.ChecklistView;
import com.zenverix.mobile.amx.ui.widget.IChecklistView;
import com.zenverix.mobile.amx.ui.widget.SignatureChecklistItem;
import com.zenverix.mobile.base.entities.OrderIdentity;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.Task;

import java.util.ArrayList;

public class TaskListActivity extends BaseActivity
{
    /**
     * Extra keys shared by getIntent and onCreate; the survey list key "SURVEY_ASSIGNMENTS" is
     * written as a literal in three places and must match in all of them.
     */
    private static final String EXTRA_INTERNAL_STOP_ID = "INTERNAL_STOP_ID";
    private static final String EXTRA_ORDER_ID = "ORDER_ID";

    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
    /**
     * Stays null when there are no survey assignments, which is why onActivityResult checks it
     * before reading checklist items.
     */
    private SurveyListFragment _surveyListFragment = null;

    private long _internalStopId;
    private String _orderId;

    public static Intent getIntent(Context context, ArrayList<SurveyAssignment> surveyAssignments, QuantityItemIdentity identity)
    {
        Intent intent = new Intent(context, TaskListActivity.class);

        intent.putParcelableArrayListExtra("SURVEY_ASSIGNMENTS", surveyAssignments);

        // Only the stop id and order id are carried, and onCreate rebuilds the identity from these
        // two values.
        intent.putExtra(EXTRA_INTERNAL_STOP_ID, identity.getInternalStopId());
        intent.putExtra(EXTRA_ORDER_ID, identity.getOrderId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        // The layout must be set before findViewById, and the toolbar must be the support action
        // bar before the helper takes it over.
        setContentView(R.layout.activity_item_task_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        ArrayList<SurveyAssignment> surveyAssignments = null;
        if (extras != null)
        {
            surveyAssignments = extras.getParcelableArrayList("SURVEY_ASSIGNMENTS");

            // If the key is missing, getLong returns 0.
            _internalStopId = extras.getLong(EXTRA_INTERNAL_STOP_ID);
            _orderId = extras.getString(EXTRA_ORDER_ID);
        }
        else if (savedInstanceState != null)
        {
            surveyAssignments = savedInstanceState.getParcelableArrayList("SURVEY_ASSIGNMENTS");

            _internalStopId = savedInstanceState.getLong(EXTRA_INTERNAL_STOP_ID);
            _orderId = savedInstanceState.getString(EXTRA_ORDER_ID);
        }

        // A null or empty list gets no fragment; the whole survey section is hidden instead, if
        // the layout has one.
        if (surveyAssignments != null && surveyAssignments.size() > 0)
        {
            _surveyListFragment = SurveyListFragment.newInstance(surveyAssignments);
            getSupportFragmentManager()
                  .beginTransaction()
                  .replace(R.id.survey_list, _surveyListFragment)
                  .commit();
        }
        else
        {
            View layoutItemSurveys = findViewById(R.id.survey_layout);
            if (layoutItemSurveys != null)
            {
                layoutItemSurveys.setVisibility(View.GONE);
            }
        }

        // The signature item appears only when signature capture is on and the stop id is not -1.
        // It then also needs a stop-level screen (empty order id) or order signatures enabled. For
        // example, order id "A1" with order signatures off shows no signature item, while an empty
        // order id with the same setting does.
        if (RouteRules.isSignatureCaptureEnabled() && _internalStopId != -1L &&
            (TextUtils.isEmpty(_orderId) || RouteRules.isOrderSignaturesEnabled()))
        {
            ChecklistView signatureTaskListView =
                findViewById(R.id.signature_checklist);

            ManifestProvider provider = new ManifestProvider();

            // An empty or null order id passes straight into the identity, giving the stop-level
            // case.
            OrderIdentity orderIdentity = new OrderIdentity(_internalStopId, _orderId);
            QuantityItemIdentity orderItemIdentity = new QuantityItemIdentity(orderIdentity);

            // Reuses the stop's signature task for this identity or creates one, so reopening the
            // screen does not add a second task.
            Task signatureTask = TaskHelper.getOrCreateOrderTask(
                provider.getStop(orderIdentity), orderIdentity, ScreenComponentType.Signature);

            // Completion is recomputed before the checklist item is built from the task, so the
            // item starts with the current state.
            TaskHelper.recalculateTaskCompletion(signatureTask);

            signatureTaskListView.addChecklistItem(
                new SignatureChecklistItem(this, signatureTask, orderItemIdentity));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The base menu is built first, but the helper's return value decides whether the menu is
        // shown.
        super.onCreateOptionsMenu(menu);
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The helper gets the first chance; unhandled items go to the base class.
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Result of completing a task
            case RouteFragment.REQUEST_CODE_CHECKLIST_TASK:

                // Only checklist task results are handled here. A missing task key reads as -1L. Only the
                // first item whose primary task key matches is refreshed.
                if (resultCode == RESULT_OK && _surveyListFragment != null)
                {
                    long taskId = data.getLongExtra(
                        "com.zenverix.mobile.amx.TaskKey",
                        -1L );

                    // Only survey fragment items are searched; the signature checklist item is not
                    // refreshed here.
                    for (IChecklistView.ChecklistItem item : _surveyListFragment.getChecklistItems())
                    {
                        if (item.getPrimaryTask().getKey().getValue() == taskId)
                        {
                            item.updateCompletionStatus();
                            item.updateRequiredStatus();

                            break;
                        }
                    }
                }

                break;

            default:

                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
