/*
 * Retained fragment that wraps an AsyncTaskBase, registers itself as the task's weak listener, and
 * forwards the finished result with its tag to a listener. That listener is the one given to the
 * constructor or, failing that, the host activity captured in onAttach and dropped in onDetach. If
 * neither is present at completion, the result is held and delivered in onActivityCreated once an
 * activity is attached again. Call execute once after construction; destroying the fragment
 * cancels a running task.
 */
package com.zenverix.mobile.amx.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class AsyncTaskFragment<TResult> extends Fragment implements AsyncTaskBase.AsyncTaskListener<TResult> {

    public interface AsyncTaskFragmentListener {
        void onAsyncTaskComplete(String tag, Object result);
    }

    private final String _tag;
    private AsyncTaskFragmentListener _activityListener;
    private final AsyncTaskFragmentListener _listener;
    private Object _result;
    private final AsyncTaskBase<TResult> _task;

    public AsyncTaskFragment(AsyncTaskBase<TResult> task, String tag) {
        this(task, tag, null);
    }

    /**
     * Used by the framework when restoring state; the task itself does not survive process death.
     */
    public AsyncTaskFragment() {
        _tag = null;
        _listener = null;
        _task = null;
    }

    public AsyncTaskFragment(AsyncTaskBase<TResult> task, String tag, AsyncTaskFragmentListener listener) {
        _tag = tag;
        _listener = listener;
        _task = task;
        _task.setWeakListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the task reference and any held result, across activity
        // recreation on configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a non-null held result is delivered, and clearing it afterwards stops a later
        // recreation from delivering it again.
        if (_result != null && _activityListener != null) {
            _activityListener.onAsyncTaskComplete(_tag, _result);
            _result = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // With a constructor listener the host activity is never captured, so completion goes only
        // to that listener.
        if (_listener == null) {
            if (context instanceof AsyncTaskFragmentListener) {
                _activityListener = (AsyncTaskFragmentListener)context;
            } else {
                throw new IllegalStateException("Parent activity must implement AsyncTaskFragmentListener or provide one in a constructor");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _activityListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background thread, and a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so no result is forwarded.
        if (_task != null && _task.getStatus() == AsyncTask.Status.RUNNING) {
            _task.cancel(true);
        }
    }

    @Override
    public void onTaskCompleted(AsyncTaskBase<TResult> task, TResult result) {
        if (_listener != null) {
            _listener.onAsyncTaskComplete(_tag, result);
        } else if (_activityListener != null) {
            _activityListener.onAsyncTaskComplete(_tag, result);
        } else {
            _result = result;
        }
    }

    public void execute() throws IllegalStateException {
        _task.execute();
    }

    public boolean isComplete() {
        return _task.getStatus() == AsyncTask.Status.FINISHED;
    }
}
