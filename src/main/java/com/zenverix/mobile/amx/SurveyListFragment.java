/*
 * Shows a checklist of the surveys that must be completed, with one item for each survey
 * assignment handed over by the host activity. onCreateView reads the assignment list, clears the
 * checklist and starts a loader on the activity's loader manager. In the background the loader
 * reads all assignments ManifestProvider returns, records whether each is required, and caches its
 * survey description. When loading finishes, and only if the checklist is still empty, the
 * callbacks add an item for each passed-in assignment the loader also returned. Each item is
 * backed by a survey task that TaskHelper fetches or creates.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.ChecklistView;
import com.zenverix.mobile.amx.ui.widget.IChecklistView;
import com.zenverix.mobile.amx.ui.widget.SurveyChecklistItem;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyListFragment extends Fragment {
    /**
     * Loader ID on the activity's loader manager. initLoader reuses an existing loader with this
     * ID instead of creating a new one, so the ID must not clash with other loaders on that
     * activity.
     */
    private static final int LOADER_ID_SURVEYS = 0;
    public static final String EXTRA_SURVEY_ASSIGNMENTS = "SURVEY_ASSIGNMENTS";

    private List<SurveyAssignment> _surveysToComplete;
    private ChecklistView _checklist;

    public SurveyListFragment() {}

    /**
     *
     * @param surveyAssignments The list of surveys that must be completed.
     * @return A fragment with the survey assignments set as its arguments.
     */
    public static SurveyListFragment newInstance(ArrayList<SurveyAssignment> surveyAssignments) {
        // The list is stored in the fragment arguments under EXTRA_SURVEY_ASSIGNMENTS.
        // onCreateView reads the same key from the activity's intent extras rather than from these
        // arguments.
        SurveyListFragment instance = new SurveyListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_SURVEY_ASSIGNMENTS, surveyAssignments);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.activity_survey_list, container, false);

        // getExtras gives null when the intent carries no extras, and only then can the
        // saved-state branch run.
        Bundle args = getActivity().getIntent().getExtras();
        // prefer the assignments passed on the parent activity's intent, then the saved state
        if(args !=null){
            _surveysToComplete = args.getParcelableArrayList(EXTRA_SURVEY_ASSIGNMENTS);
        }
            else if(savedInstanceState!= null  && _surveysToComplete == null){
            _surveysToComplete = savedInstanceState.getParcelableArrayList(EXTRA_SURVEY_ASSIGNMENTS);
        }
        if (_surveysToComplete == null || _surveysToComplete.size() == 0) {
            // finish() does not end this method: the view is still inflated and returned, and the
            // loader is still started.
            getActivity().finish();
        }

        _checklist = view.findViewById(R.id.survey_checklist);
        // Starting from an empty checklist is what lets onLoadFinished populate it, since that
        // method only fills an empty list.
        _checklist.clear();


        getActivity().getSupportLoaderManager().initLoader(LOADER_ID_SURVEYS, null, surveyLoaderCallbacks);
        return view;
    }

    /**
     * This and the accessors below delegate to the checklist view, so onCreateView must have run
     * first; before that _checklist is null.
     */
    public boolean isChecklistComplete(){
        return _checklist.isComplete();
    }

    public List<IChecklistView.ChecklistItem> getChecklistItems(){
        return _checklist.getChecklistItems();
    }
    public List<SurveyAssignment> getSurveyAssignments(){
        return _surveysToComplete;
    }
    public void addChecklistStatusObserver(IChecklistView.IChecklistStatusObserver observer) {
        _checklist.registerStatusObserver(observer);
    }

    public void removeChecklistStatusObserver(IChecklistView.IChecklistStatusObserver observer) {
        _checklist.unregisterStatusObserver(observer);
    }

    private final LoaderManager.LoaderCallbacks<Map<PrimaryKey,Boolean>> surveyLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Map<PrimaryKey, Boolean>>() {
        @NonNull
        @Override
        public Loader<Map<PrimaryKey, Boolean>> onCreateLoader(int id, @Nullable Bundle args) {
           return new SurveyListLoader(getContext());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Map<PrimaryKey, Boolean>> loader, Map<PrimaryKey, Boolean> data) {
            HashMap<PrimaryKey, String> mapAssignmentsToDescriptions = ((SurveyListLoader) loader).getAssignmentDescriptions();

            // populate the checklist if it's empty
            if(_checklist.getItemCount() == 0) {
                for(SurveyAssignment assignment : _surveysToComplete) {
                    // Only the presence of the key matters, not the Boolean required value, so an
                    // assignment the loader marked not required is still listed. For example, with
                    // passed assignments A and B and loaded keys A and C, only A gets an item.
                    if(data.containsKey(assignment.getKey())) {
                        String description = mapAssignmentsToDescriptions.containsKey(assignment.getKey()) ?
                                mapAssignmentsToDescriptions.get(assignment.getKey()) :
                                "";

                        // Finds the stored survey task or creates one at PerformedAt.None with no
                        // stop, so a new task's required flag comes from TaskHelper.isRequired.
                        Task task = TaskHelper.getOrCreateSurveyTask(assignment, PerformedAt.None, null);
                        SurveyChecklistItem item = new SurveyChecklistItem(getContext(), task,
                                assignment, description);
                        _checklist.addChecklistItem(item);
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Map<PrimaryKey, Boolean>> loader) { }
    };

    private static class SurveyListLoader extends AsyncTaskLoader<Map<PrimaryKey, Boolean>> {
        private HashMap<PrimaryKey,String> _mapAssignmentsToDescriptions;

        SurveyListLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Calling forceLoad on every start means each start reruns loadInBackground instead of
            // redelivering an earlier result.
            forceLoad();
        }

        @Override
        public Map<PrimaryKey, Boolean> loadInBackground() {
            // Descriptions are filled only on the first load, while the map is still unset; later
            // loads reuse them and rebuild only the required map.
            boolean dataExisted = _mapAssignmentsToDescriptions != null;
            if(!dataExisted) {
                _mapAssignmentsToDescriptions = new HashMap<>();
            }

            ManifestProvider provider = new ManifestProvider();
            List<SurveyAssignment> assignments = provider.getSurveyAssignments();
            HashMap<PrimaryKey, Boolean> map = new HashMap<>();

            for (SurveyAssignment assignment : assignments) {
                Survey survey = provider.getSurvey(assignment.getSurveyKey());
                // Maps every assignment ManifestProvider returns, not just the fragment's list, to
                // whether its survey is required.
                map.put(assignment.getKey(), provider.isSurveyRequired(assignment, survey));

                if (!dataExisted) {
                    _mapAssignmentsToDescriptions.put(assignment.getKey(), survey.getDescription());
                }
            }

            return map;
        }

        private HashMap<PrimaryKey,String> getAssignmentDescriptions() {
            return _mapAssignmentsToDescriptions;
        }
    }
}
