/*
 * Downloads the contents of a FileAttachment off the UI thread through CorrespondenceHelper and
 * hands the result to a listener. Any failure is logged and turned into a message that is shown as
 * a long toast instead of calling the listener.
 */
package com.zenverix.mobile.amx.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.zenverix.mobile.amx.businesslogic.CorrespondenceHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.FileAttachment;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;

public class AttachmentFileDownloadTask extends AsyncTask<Void, Void, FileAttachment> {
  
	private final ILog _logger;
    private FileAttachment _attachment;
    private IAttachmentDownloadListener _listener;
    /**
     * Non-null only after a caught failure; onPostExecute uses it to choose between the toast and
     * the listener.
     */
    private String _errorMessage;
    
    public AttachmentFileDownloadTask(FileAttachment attachment, IAttachmentDownloadListener listener) {
        _logger = LogManager.getLogger("AttachmentFileDownloadTask");
        _attachment = attachment;
        _listener = listener;
    }

    @Override
    protected FileAttachment doInBackground(Void... args) {
        _logger.debug("doInBackground Attachment File Load");

        try {
            CorrespondenceHelper helper = new CorrespondenceHelper();
            return helper.getAttachmentFile(_attachment);
        } catch (ManifestRequestException e) {
            _logger.error("Error during attachment download", e);
            _errorMessage = e.getLocalizedMessage();
        }  catch (MessagingClientException e) {
        	_logger.error("Error during attachment download", e);
	        _errorMessage = e.getLocalizedMessage();
    	} catch (Exception e) {
            e.printStackTrace();
            _logger.error("Error during attachment download", e);
            _errorMessage = "Unhandled error occurred Exception: " + e.getClass().getName();
        }

        return null;
    }

    @Override
    public void onPostExecute(FileAttachment attachment) {
        super.onPostExecute(attachment);

        // The check is on the message, not the result, so a null attachment returned without an
        // exception still reaches the listener, while after a failure the listener is never
        // called.
        if(_errorMessage != null)
            Toast.makeText(ZenverixApplication.getInstance(), _errorMessage, Toast.LENGTH_LONG).show();
        else
            _listener.onDownloadComplete(attachment);
    }

    public interface IAttachmentDownloadListener {
        void onDownloadComplete(FileAttachment attachment);
    }
}
