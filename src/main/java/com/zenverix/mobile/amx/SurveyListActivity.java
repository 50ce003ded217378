/*
 * Hosts the survey checklist for a set of survey assignments handed over in the launching intent,
 * and controls whether the user may leave it. The intent carries the assignments and a flag that
 * says whether response messages must be sent. The back-press callback checks the fragment's
 * completion state first: a complete checklist sends one response message per assignment when the
 * flag is set; an incomplete one blocks leaving when the flag is set and otherwise lets the user
 * go. Results from checklist tasks refresh only the matching checklist item.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.IChecklistView;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.ArrayList;

/**
 * Builds its single fragment through onCreateFragment and later finds it in
 * R.id.fragment_container through getFragment.
 */
public class SurveyListActivity extends SingleFragmentActivity
{
    private static final String EXTRA_SEND_SURVEY_RESPONSE_MESSAGE = "SEND_SURVEY_RESPONSE_MESSAGE";
    /**
     * Set in onCreateFragment and read only by the back-press callback.
     */
    private boolean _sendResponseMessage;

    /**
     * Registered in onCreate; it intercepts every back press while it is enabled.
     */
    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            // getFragment throws if the container does not hold a SurveyListFragment.
            SurveyListFragment fragment = getFragment();

            //If the checklist is complete, send the survey response messages
            //If it isn't and responses must be sent, show a toast and stay on the screen
            if (fragment.isChecklistComplete())
            {
                if (_sendResponseMessage)
                {
                    ManifestManipulator manifestManipulator = new ManifestManipulator();

                    // Sends one survey response message per assignment held by the fragment.
                    for (SurveyAssignment surveyAssignment : fragment.getSurveyAssignments())
                    {
                        manifestManipulator.sendSurveyResponseMessage(surveyAssignment);
                    }

                }
            }
            else if (_sendResponseMessage)
            {
                Toast.makeText(SurveyListActivity.this, R.string.required_survey_unanswered, Toast.LENGTH_SHORT)
                     .show();
                return;
            }

            // Turning the callback off before re-dispatching lets the next handler take the back
            // press, so this callback does not catch the same event again.
            onBackPressedCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    };

    /**
     * The assignments go in under "SURVEY_ASSIGNMENTS" and are read back under the same key in
     * onCreateFragment.
     */
    public static Intent getIntent(Context context, ArrayList<SurveyAssignment> assignments, boolean sendResponseMessage)
    {
        Intent intent = new Intent(context, SurveyListActivity.class);
        intent.putParcelableArrayListExtra("SURVEY_ASSIGNMENTS", assignments);
        intent.putExtra(EXTRA_SEND_SURVEY_RESPONSE_MESSAGE, sendResponseMessage);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Tied to this activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected Fragment onCreateFragment(@Nullable Bundle savedInstanceState)
    {
        // Intent extras are used first; saved state is read only when the intent has no extras.
        ArrayList<SurveyAssignment> parcels = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            parcels = extras.getParcelableArrayList("SURVEY_ASSIGNMENTS");
            _sendResponseMessage = extras.getBoolean(EXTRA_SEND_SURVEY_RESPONSE_MESSAGE);
        }
        else if (savedInstanceState != null)
        {
            parcels = savedInstanceState.getParcelableArrayList("SURVEY_ASSIGNMENTS");
            _sendResponseMessage = savedInstanceState.getBoolean(EXTRA_SEND_SURVEY_RESPONSE_MESSAGE);
        }

        // finish() only schedules closing, so a fragment is still built and returned from the null
        // or empty list.
        if (parcels == null || parcels.isEmpty())
        {
            finish();
        }

        return SurveyListFragment.newInstance(parcels);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        onBackPressedCallback.remove();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only checklist task results are handled here. All other results go to the
        // superclass.
        if (requestCode == RouteFragment.REQUEST_CODE_CHECKLIST_TASK)
        {
            // refresh the checklist item of the task that was returned
            if (resultCode == Activity.RESULT_OK)
            {
                // A missing task key defaults to -1.
                long taskKey = data.getLongExtra("com.zenverix.mobile.amx.TaskKey", -1);
                SurveyListFragment fragment = getFragment();
                // Only the first item whose primary task key matches is refreshed, and the loop
                // stops there.
                for (IChecklistView.ChecklistItem item : fragment.getChecklistItems())
                {
                    if (item.getPrimaryTask()
                            .getKey()
                            .getValue() == taskKey)
                    {
                        item.updateCompletionStatus();
                        item.updateRequiredStatus();
                        break;
                    }
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * get the survey list fragment, throws if the fragment doesn't exist or isn't the right type
     *
     * @return SurveyListFragment
     */
    private SurveyListFragment getFragment()
    {
        // Throws IllegalArgumentException if the container is empty or holds another fragment
        // type.
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment fragment = supportFragmentManager.findFragmentById(R.id.fragment_container);
        if (!(fragment instanceof SurveyListFragment))
        {
            throw new IllegalArgumentException("SurveyListActivity must have SurveyListFragment");
        }
        return ((SurveyListFragment) fragment);

    }
}
