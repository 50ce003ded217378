/*
 * Runs a subclass's background work on an AsyncTask and hands every outcome to the single
 * onComplete hook on the UI thread. doInBackground wraps the returned value or any thrown
 * Throwable into an AsyncResult, and both onPostExecute and onCancelled forward to onComplete, the
 * latter after flagging the result as cancelled. Subclasses therefore check hasError and
 * isCancelled instead of overriding the AsyncTask callbacks, which are final here.
 */
package com.zenverix.mobile.amx.tasks;

import android.os.AsyncTask;

public abstract class ResultTask<Progress,Result> extends AsyncTask<Void, Progress, ResultTask.AsyncResult<Result>>
{
    @Override
    protected final AsyncResult<Result> doInBackground(Void... voids)
    {
        Result result = null;
        Throwable error = null;

        try
        {
            result = doInBackground();
        }
        catch (Throwable t)
        {
            //Abstract base type throws a generic Throwable butn catching Exception just covers the checked exceptions
            error = t;
        }

        return new AsyncResult<>(result, error);
    }

    @Override
    protected final void onCancelled(AsyncResult<Result> result)
    {
        super.onCancelled(result);

        // The framework can pass null here when the task was cancelled before doInBackground
        // produced a value, so an empty result is built to keep onComplete's argument non-null.
        if (result == null)
        {
            result = new AsyncResult<>(null, null);
        }
        result.setCancelled(true);

        onComplete(result);
    }

    protected abstract void onComplete(AsyncResult<Result> result);

    protected abstract Result doInBackground() throws Throwable;

    @Override
    protected final void onPostExecute(AsyncResult<Result> result)
    {
        super.onPostExecute(result);

        onComplete(result);
    }

    public static class AsyncResult<Type>
    {
        private final Type _result;

        private boolean _isCancelled = false;

        private final Throwable _error;

        protected AsyncResult(Type result, Throwable error)
        {
            _error = error;
            _result = result;
        }

        public boolean hasError()
        {
            return _error != null;
        }

        public Throwable getError()
        {
            return _error;
        }

        public Type get()
        {
            return _result;
        }

        public boolean isCancelled()
        {
            return _isCancelled;
        }

        private void setCancelled(boolean cancelled)
        {
            _isCancelled = cancelled;
        }
    }
}
