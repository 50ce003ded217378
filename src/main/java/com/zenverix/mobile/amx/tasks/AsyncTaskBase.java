/*
 * Base class for parameterless background tasks that report their result to a listener held only
 * through a weak reference, so the task never keeps that listener alive. Subclasses supply
 * doInBackground, and on the UI thread onPostExecute passes the result to the listener if one was
 * set and it has not been garbage collected.
 */
package com.zenverix.mobile.amx.tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class AsyncTaskBase<TResult> extends AsyncTask<Void, Void, TResult> {

    public interface AsyncTaskListener<TResult> {
        void onTaskCompleted(AsyncTaskBase<TResult> task, TResult result);
    }

    private WeakReference<AsyncTaskListener<TResult>> _weakListener;

    public void setWeakListener(AsyncTaskListener<TResult> weakListener) {
        _weakListener = new WeakReference<>(weakListener);
    }

    @Override
    protected abstract TResult doInBackground(Void... params);

    @Override
    protected void onPostExecute(TResult result) {
        if (_weakListener != null) {
            AsyncTaskListener<TResult> listener = _weakListener.get();
            if (listener != null) {
                listener.onTaskCompleted(this, result);
            }
        }
    }
}
