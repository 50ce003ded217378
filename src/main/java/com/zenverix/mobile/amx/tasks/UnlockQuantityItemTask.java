/*
 * Releases the lock on a quantity item off the UI thread, then calls the caller's onSuccess on the
 * UI thread.
 */
package com.zenverix.mobile.amx.tasks;

import android.os.AsyncTask;

import com.zenverix.mobile.amx.util.LockHelper;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;

public class UnlockQuantityItemTask extends AsyncTask<Void, Void, Void>
{
    private final QuantityItemIdentity _identity;
    private final IUnlockQuantityItemCallback _callback;

    public UnlockQuantityItemTask(QuantityItemIdentity identity, IUnlockQuantityItemCallback callback)
    {
        _callback = callback;
        _identity = identity;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        LockHelper.unlock(_identity);

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        // The callback must not be null. onSuccess only runs if LockHelper.unlock returned without
        // throwing.
        _callback.onSuccess();
    }

    public interface IUnlockQuantityItemCallback
    {
        void onSuccess();
    }
}
