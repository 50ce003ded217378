/*
 * Synchronizes correspondence for one driver in the background and, if that fails, shows the error
 * as a long toast once the task finishes. doInBackground turns each exception into a message
 * stored in _errorMessage, and onPostExecute reads it on the UI thread. Success produces no
 * visible output.
 */
package com.zenverix.mobile.amx.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.zenverix.mobile.amx.businesslogic.CorrespondenceHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;

public class SyncCorrespondenceTask extends AsyncTask<Void, Void, Void>
{
    private final ILog _logger = LogManager.getLogger("SyncCorrespondenceTask");

    private final String _driverId;
    private String _errorMessage;

    public SyncCorrespondenceTask(String driverId)
    {
        _driverId = driverId;
    }

    @Override
    protected Void doInBackground(Void... backgroundVoid)
    {
        try
        {
            _logger.debugFormat("Starting synchronize correspondence task for driver: %s", _driverId);

            CorrespondenceHelper correspondenceHelper = new CorrespondenceHelper();
            correspondenceHelper.synchronizeCorrespondences(_driverId);
        }
        catch (ManifestRequestException e)
        {
            _logger.error("Caught a ManifestRequestException when trying to start synchronize correspondence with message: " + e.getMessage(), e);
            // Manifest and messaging failures both show their localized message to the user.
            _errorMessage = e.getLocalizedMessage();
        }
        catch (MessagingClientException e)
        {
            _logger.error("Caught a MessagingClientException when trying to start synchronize correspondence with message: " + e.getMessage(), e);
            _errorMessage = e.getLocalizedMessage();
        }
        catch (Exception e)
        {
            _logger.error("Caught an exception when trying to start synchronize correspondence with message: " + e.getMessage(), e);
            // Unexpected exceptions reach the user only as a class name, while the log above keeps
            // the message and stack trace.
            _errorMessage = "Unhandled error occurred Exception: " + e.getClass().getName();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void reason)
    {
        super.onPostExecute(reason);

        if(_errorMessage != null)
        {
            // The application instance serves as the toast's context because this task holds no
            // activity or fragment.
            Toast.makeText(ZenverixApplication.getInstance(), _errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
