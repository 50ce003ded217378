/*
 * Loads, in the background, the survey response for the assignment on the host activity's intent,
 * and hands the result to the activity through SurveyLoadCallbacks. The fragment retains its
 * instance, so the task, the running flag and the last response survive activity recreation.
 * onAttach points the callbacks at the newly attached activity each time. A cached response is
 * reused unless onAttach saw a different assignment object; that marks the cache invalid and
 * forces a fresh load on the next start.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyResponse;

public class SurveyLoadFragment extends Fragment {
    public static final String TAG = "SurveyLoadFragment";
    private SurveyAssignment _surveyAssignment;
    private LoadSurveyTask _task;
    private SurveyResponse _response;
    private SurveyLoadCallbacks _callbacks;
    private boolean _running;
    private boolean _invalid;

    /**
     * Interface methods for load callbacks.
     */
    public interface SurveyLoadCallbacks {
        /**
         * Called when loading of the survey response starts.
         */
        void onLoadStarted();

        /**
         * Called when loading of the survey response has finished.
         * @param response The loaded survey response.
         */
        void onLoadComplete(SurveyResponse response);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        if(!(activity instanceof SurveyLoadCallbacks)) {
            throw new IllegalStateException("Activity must implement the SurveyLoadCallbacks interface.");
        }

        _invalid = false;

        SurveyAssignment assignmentFromParentActivity = activity.getIntent().getParcelableExtra("com.zenverix.mobile.amx.SurveyAssignment");
        // This is a reference comparison, so a different object instance counts as a new
        // assignment even when its contents are equal.
        if(_surveyAssignment != assignmentFromParentActivity){
            _invalid = true;
            _surveyAssignment = assignmentFromParentActivity;
        }

        _callbacks = (SurveyLoadCallbacks)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(_running) {
            // cancel(false) lets a running doInBackground finish without interruption;
            // onPostExecute is then skipped and onCancelled clears _running.
            _task.cancel(false);
            _task = null;
        }
    }

    public void start() {
        // Calls made while a load is in progress are ignored, so at most one task runs at a time.
        if(!_running) {
            _task = new LoadSurveyTask();
            _task.execute();
            _running = true;
        }
    }

    public boolean isRunning() {
        return _running;
    }

    private class LoadSurveyTask extends AsyncTask<Void, Integer, SurveyResponse> {
        @Override
        protected void onPreExecute() {
            _callbacks.onLoadStarted();
            _running = true;
        }

        @Override
        protected SurveyResponse doInBackground(Void... params) {
            // When the assignment is unchanged, the cached response is returned without asking the
            // provider again.
            if (_response != null && !_invalid) {
                return _response;
            }
            _invalid = false;

            ManifestProvider provider = new ManifestProvider();

            return provider.getSurveyResponseFor(_surveyAssignment);
        }

        @Override
        protected void onCancelled() {
            _running = false;
        }

        @Override
        protected void onPostExecute(SurveyResponse response) {
            _response  = response;
            _callbacks.onLoadComplete(_response);
            _running = false;
        }
    }
}
