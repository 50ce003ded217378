/*
 * Writes a report's image and HTML into the external cache as files and opens an email chooser
 * with them attached. doInBackground writes each attachment only if its route rule enables it and
 * its content is present, collecting content URIs from the file provider. Failures are stored in
 * _errorMessage or signalled by a null URI list and handled in onPostExecute on the UI thread. The
 * context and listener are held weakly, so a collected context silently ends the task and a
 * collected listener simply misses the error.
 */
package com.zenverix.mobile.amx.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.providers.ZenverixFileProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@SuppressWarnings("RedundantSuppression")
public class SendReportTask extends AsyncTask<Void, Void, Void> {

    /**
     * Fixed file names, so each run overwrites the attachments of the previous run in the same
     * cache directory.
     */
    private static final String ATTACHMENT_HTML = "receipt.html";
    private static final String ATTACHMENT_IMG = "receipt.png";

    private static final ILog _logger = LogManager.getLogger("SendReportTask");

    private final String _html;
    private final Bitmap _image;

    /**
     * Null means attachment writing failed; an empty list means no attachment was enabled or
     * available, and the chooser still opens.
     */
    private ArrayList<Uri> _attachmentUris;
    /**
     * Set only in the background step and read in onPostExecute; when non-null it takes precedence
     * over everything else.
     */
    private String _errorMessage;

    private final WeakReference<Context> _contextRef;
    private final WeakReference<ISendReportListener> _listenerRef;

    public interface ISendReportListener {
        void onSendReportError(String errorMessage);
    }

    public SendReportTask(Context context, ISendReportListener listener, Bitmap image, String html) {
        _html = html;
        _image = image;
        _contextRef = new WeakReference<>(context);
        _listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected Void doInBackground(final Void... parameters) {
        Context context = _contextRef.get();

        if (context == null) {
            _logger.warn("doInBackground: context has been garbage collected, aborting report send");
            return null;
        }

        // The external cache directory can be null, for example when shared storage is not
        // mounted.
        File externalCacheDir = context.getExternalCacheDir();

        if (externalCacheDir == null) {
            _logger.error("doInBackground: external cache dir unavailable — cannot write report attachments");
            _errorMessage = "External storage is not available — cannot send report";
            return null;
        }

        File htmlReportFile = new File(externalCacheDir, ATTACHMENT_HTML);
        File imgReportFile = new File(externalCacheDir, ATTACHMENT_IMG);
        FileOutputStream fileStream = null;
        // Created fresh on each run so attachments from an earlier run never carry over.
        _attachmentUris = new ArrayList<>();

        try {
            if (RouteRules.isAttachImageToReportEmailEnabled()) {
                if (_image != null) {
                    fileStream = new FileOutputStream(imgReportFile.getAbsolutePath());
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    _image.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
                    _attachmentUris.add(ZenverixFileProvider.getUriForFile(imgReportFile));
                    // The stream is closed and then cleared so the finally block does not close it
                    // a second time.
                    fileStream.close();
                    fileStream = null;
                } else {
                    _logger.warn("doInBackground: report image is null, skipping image attachment");
                }
            }

            if (RouteRules.isAttachHtmlToReportEmailEnabled()) {
                if (_html != null && !_html.isEmpty()) {
                    fileStream = new FileOutputStream(htmlReportFile.getAbsolutePath());
                    // Written as UTF-8 bytes so the file matches the encoding expected for the
                    // HTML.
                    fileStream.write(_html.getBytes(StandardCharsets.UTF_8));
                    _attachmentUris.add(ZenverixFileProvider.getUriForFile(htmlReportFile));
                    fileStream.close();
                    fileStream = null;
                } else {
                    _logger.warn("doInBackground: HTML report content is null or empty, skipping HTML attachment");
                }
            }
        } catch (IOException ioException) {
            /* If there is any problem with file, discard any uri processed */
            _attachmentUris = null;
            _errorMessage = "Could not save receipt attachment";
            _logger.error("doInBackground: could not save receipt attachment", ioException);
        } finally {
            // Closes a stream left open by an exception midway through a write; errors on this
            // close are ignored.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(final Void response) {
        // If the context has been collected, neither the chooser nor any error callback is shown.
        Context context = _contextRef.get();

        if (context == null) {
            _logger.warn("onPostExecute: context has been garbage collected, aborting report send");
            return;
        }

        if (_errorMessage != null) {
            _logger.warn("onPostExecute: background error — " + _errorMessage);
            ISendReportListener listener = _listenerRef.get();
            if (listener != null) {
                listener.onSendReportError(_errorMessage);
            }
            return;
        }

        // Only reachable when the URI list was cleared with no message; the catch block above
        // always sets a message, so this acts as a guard.
        if (_attachmentUris == null) {
            _logger.warn("onPostExecute: attachment preparation failed with no error message, skipping email chooser");
            return;
        }

        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.report_email_default_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.report_email_default_body));
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, _attachmentUris);
        // Lets the chosen email app read the provider URIs of the attachments.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // startActivity can throw when no app can handle the send; that failure is reported to
            // the listener, or logged when the listener is gone.
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (Exception e) {
            ISendReportListener listener = _listenerRef.get();
            if (listener != null) {
                listener.onSendReportError("No email clients are installed or configured on device");
            } else {
                _logger.error("onPostExecute: no email clients available and no listener to report the error", e);
            }
        }
    }
}
