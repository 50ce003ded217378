/*
 * Shows the survey assignments that are checked before logging off, with a forward button that
 * runs the log-off action. The assignments arrive as a parcelable list in the launch intent and
 * are handed to a SurveyListFragment; if there are none, the survey section is hidden instead.
 * While the activity is started it observes the fragment's checklist status. Status changes and
 * returned task results re-evaluate whether the button is enabled. Toolbar and menu handling go to
 * a shared ToolbarHelper.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.LogOffAction;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.IChecklistView;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Presents the user with a uncompleted tasks present in the Survey.
 */
public class LogOffTaskListActivity extends BaseActivity implements IChecklistView.IChecklistStatusObserver {
    /**
     * Toolbar helper instance.
     */
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

    /**
     * Created only when a non-empty assignment list is supplied; otherwise it stays null, which is
     * why the lifecycle callbacks check it first.
     */
    private SurveyListFragment _surveyListFragment;

    /**
     * Reference to the action button.
     */
    private View _logoffBtn;

    /**
     * Puts the list under the "SURVEY_ASSIGNMENTS" key, the same key onCreate reads back.
     */
    public static Intent getIntent(Context context, ArrayList<SurveyAssignment> surveyAssignments) {
        Intent intent = new Intent(context, LogOffTaskListActivity.class);
        intent.putParcelableArrayListExtra("SURVEY_ASSIGNMENTS", surveyAssignments);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getIntent().getExtras();
        ArrayList<SurveyAssignment> surveyAssignments = null;
        setContentView(R.layout.activity_logoff_task_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        // Intent extras win: the saved state is consulted only when the intent carries no extras
        // at all.
        if (args != null) {
            surveyAssignments = args.getParcelableArrayList("SURVEY_ASSIGNMENTS");
        } else if (savedInstanceState != null) {
            surveyAssignments = savedInstanceState.getParcelableArrayList("SURVEY_ASSIGNMENTS");
        }

        // A null or empty list creates no fragment and hides the survey layout, so no observer is
        // registered.
        if (surveyAssignments != null && surveyAssignments.size() > 0) {
            _surveyListFragment = SurveyListFragment.newInstance(surveyAssignments);
            getSupportFragmentManager().beginTransaction().replace(R.id.survey_list, _surveyListFragment).commit();
        } else {
            View surveryLayout = findViewById(R.id.survey_layout);
            if (surveryLayout != null) {
                surveryLayout.setVisibility(View.GONE);
            }
        }

        // A click builds a new LogOffAction for this activity with the flag set to true and runs
        // it.
        _logoffBtn = findViewById(R.id.include_forward_button);
        _logoffBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new LogOffAction(LogOffTaskListActivity.this, true).onClick();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so status callbacks reach this activity only between
        // onStart and onStop.
        if (_surveyListFragment != null) {
            _surveyListFragment.addChecklistStatusObserver(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_surveyListFragment != null) {
            _surveyListFragment.removeChecklistStatusObserver(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper gets the first chance; the superclass sees the item only when the helper
        // returns false.
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * The passed flag is not used; updateActionButton asks the fragment for the current state
     * instead.
     */
    @Override
    public void onChecklistStatusChanged(boolean isChecklistComplete) {
        updateActionButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // survey task request
            case RouteFragment.REQUEST_CODE_CHECKLIST_TASK:
                if (resultCode == RESULT_OK) {
                    // A missing extra yields -1.
                    long taskKey = data.getLongExtra("com.zenverix.mobile.amx.TaskKey", -1);

                    // Linear scan over the fragment's items. The first item whose primary task key
                    // equals taskKey refreshes its completion and required status, then the button
                    // is re-evaluated, and the return skips the break. If nothing matches, nothing
                    // changes.
                    for (Iterator<IChecklistView.ChecklistItem> it = _surveyListFragment.getChecklistItems().iterator(); it.hasNext(); ) {
                        IChecklistView.ChecklistItem listItem = it.next();
                        if (listItem.getPrimaryTask().getKey().getValue() == taskKey) {
                            listItem.updateCompletionStatus();
                            listItem.updateRequiredStatus();
                            updateActionButton();
                            return;
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateActionButton() {
        // Enables the log-off button only while the fragment reports the whole checklist as
        // complete, and disables it otherwise.
        _logoffBtn.setEnabled(_surveyListFragment.isChecklistComplete());
    }
}
