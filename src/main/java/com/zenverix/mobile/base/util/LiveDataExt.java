/*
 * A LiveData that loads its own value as soon as it is constructed. RetrieveDataTask runs the
 * subclass's retrieveData on an AsyncTask background thread and hands the result to setValue in
 * onPostExecute on the main thread.
 */
package com.zenverix.mobile.base.util;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

/**
 * Beginnings of a generic LiveData class for async retrieval of data.
 */
public abstract class LiveDataExt<T> extends LiveData<T>
{

    protected LiveDataExt()
    {
        // Starts before any subclass constructor body runs, so retrieveData must not depend on
        // fields that the subclass assigns there.
        RetrieveDataTask<T> retrieveDataTask = new RetrieveDataTask<>(this);
        retrieveDataTask.execute();
    }

    protected abstract T retrieveData();

    private void setData(T data)
    {
        super.setValue(data);
    }

    private static class RetrieveDataTask<T> extends AsyncTask<Void, Void, T>
    {
        private LiveDataExt<T> _liveData;

        RetrieveDataTask(LiveDataExt<T> liveData)
        {
            _liveData = liveData;
        }

        public void execute()
        {
            super.execute();
        }

        @Override
        protected T doInBackground(Void... voids)
        {
            return _liveData.retrieveData();
        }

        @Override
        protected void onPostExecute(T data)
        {
            _liveData.setData(data);
        }
    }
}
