package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.businesslogic.CorrespondenceHelper;
import com.zenverix.mobile.amx.data.providers.ZenverixFileProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.AttachmentFileDownloadTask;
import com.zenverix.mobile.base.entities.FileAttachment;

import java.io.File;

/**
 * A view which represents a FileAttachment and
 * provides user interactions which perform different
 * actions depending on the attachments current state
 */
public class AttachmentView extends LinearLayout implements AttachmentFileDownloadTask.IAttachmentDownloadListener {

    private FileAttachment _attachment;
    private boolean _loading;
    private AttachmentFileDownloadTask _attachmentDownloadTask;
    private ImageView _imageThumbnail;
    private ImageView _attachmentStatusImageView;
    private ProgressBar _loadingProgress;

    /**
     * Creates an AttachmentView
     * @param context The context in which the view is created
     * @param attachment The file attachment to be represented by the view
     */
    public AttachmentView(Context context, FileAttachment attachment) {
        super(context);
        _attachment = attachment;

        init(context);
    }

    /**
     * Called when the download task finishes. A null result keeps the old attachment, and an image
     * opens straight away.
     */
    @Override
    public void onDownloadComplete(FileAttachment attachment) {

        // If there is an updated attachment, use it
        if (attachment != null) {
            _attachment = attachment;
        }

            _loading = false;
            _attachmentDownloadTask = null;

            // Make sure the layout is updated
            refreshUi();

            // If the attachment is an image then open it
            if (_attachment.hasThumbnail() && _attachment.getFilePath() != null) {
                openAttachmentFile();
            }

    }

    @Override
    protected void onDetachedFromWindow() {
        // The download is cancelled here so the task can't update a view that has been removed.
        super.onDetachedFromWindow();

        // Make sure any ongoing download is cancelled when
        // the view is no longer needed.
        cancelAttachmentDownload();
    }



    private void init(Context context) {
        // A null attachment leaves the view empty, with no layout and no click handler.
        if(_attachment == null) {
            return;
        }

        // Get a layout inflater
        LayoutInflater inflater = LayoutInflater.from(context);

        // If the attachment has an image thumbnail
        // inflate a layout for displaying the thumbnail
        // otherwise use a layout for displaying the attachment
        if (_attachment.hasThumbnail()) {
            // Inflate a layout for the thumbnail
            inflater.inflate(R.layout.view_attachment_image, this);

            // Get the thumbnail and display it
            _imageThumbnail = (ImageView) findViewById(R.id.image_thumbnail);
            _imageThumbnail.setImageBitmap(_attachment.getImageThumbnail());

            // Scale the thumbnail
            setThumbnailSize();
        } else {
            // Inflate a layout for the attachment
            inflater.inflate(R.layout.view_attachment, this);

            // Update the file name with the attachment name
            TextView fileName = findViewById(R.id.attachment_file_name);
            fileName.setText(_attachment.getFileName());
            fileName.setVisibility(View.VISIBLE);

            // Get the image view for the status icon
            _attachmentStatusImageView = (ImageView) findViewById(R.id.attachment_file_status);
            _attachmentStatusImageView.setImageDrawable(getStatusIcon());
        }

        // Get the progress bar for the layout
        _loadingProgress = (ProgressBar) findViewById(R.id.attachment_download_progress);

        // Set the onclick listener for the attachment container
        RelativeLayout attachmentContainer = findViewById(R.id.attachment_container);
        // While a download runs, taps are ignored. Otherwise the first tap downloads the file and
        // a later tap opens it.
        attachmentContainer.setOnClickListener(view -> {
            // If any operations are running cancel this click
            if (_loading) {
                return;
            }

            // Determine the action to be performed
            if (!_attachment.hasFileSaved()) {
                // Save a local copy of the file
                executeAttachmentDownload();
            } else {
                // Open the attachment in an appropriate viewer
                openAttachmentFile();
            }
        });

        // Set the layout parameters for the view
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }



    // Get the icon which reflects the current status of the FileAttachment
    private Drawable getStatusIcon(){
        // If the File Attachment is saved use an open icon
        // otherwise use a download icon
        if(_attachment.getFilePath() != null) {
            return getResources().getDrawable(R.drawable.ic_file_open);
        } else {
            return getResources().getDrawable(R.drawable.ic_file_download);
        }
    }

    // Update the layout to reflect the current state of the view
    private void refreshUi() {
        if (_loading) {
            // Indicate the a process is running by hiding some
            // views and making the image semi-transparent
            if (_attachmentStatusImageView != null) {
                _attachmentStatusImageView.setVisibility(GONE);
            }
            if (_imageThumbnail != null) {
                // Image alpha runs from 0 to 255, so 50 makes the thumbnail faint while loading,
                // and 255 afterward makes it fully opaque again.
                _imageThumbnail.setImageAlpha(50);
            }
            _loadingProgress.setVisibility(VISIBLE);
        } else {
            // Hide the progress bar and allow any hidden views
            // to be shown
            _loadingProgress.setVisibility(GONE);

            // Update and show the status icon
            if (_attachmentStatusImageView != null) {
                _attachmentStatusImageView.setImageDrawable(getStatusIcon());
                _attachmentStatusImageView.setVisibility(VISIBLE);
            }

            // Reset the image transparency
            if (_imageThumbnail != null) {
                _imageThumbnail.setImageAlpha(255);
            }
        }
    }

    // Execute a background task for downloading the attachments file
    private void executeAttachmentDownload() {

        // A new download starts only if none is running and none is still pending; a task that was
        // cancelled may be replaced.
        if (!_loading && (_attachmentDownloadTask == null || _attachmentDownloadTask.isCancelled())) {
            // Set the view in a loading state
            _loading = true;

            // Create a new task to retrieve the file attachment
            _attachmentDownloadTask = new AttachmentFileDownloadTask(_attachment, this);

            // Execute the task
            _attachmentDownloadTask.execute();

            // Update the layout to represent the loading state
            refreshUi();
        }
    }

    // Cancel the background task which is downloading the attachments file if one is running
    private void cancelAttachmentDownload() {
        // Cancelling clears the loading state at once rather than waiting for a completion
        // callback.
        if ((_attachmentDownloadTask != null) && !_attachmentDownloadTask.isCancelled()) {
            // Cancel the task
            _attachmentDownloadTask.cancel(true);
            _loading = false;
            refreshUi();
        }
    }

    // Do an action with the file based on its type
    private void openAttachmentFile() {
        // Get the file
        File file = new File(_attachment.getFilePath());

        // Check the file exists
        if (file.exists()) {
            // Get the file type
            final String extension = MimeTypeMap.getFileExtensionFromUrl(_attachment.getFileName().replaceAll("\\s", ""));
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            // If the mime type is unknown. Use a default type to force a user choice
            if (mimeType == null) {
                // A wildcard type lets the user pick any app when the extension is unknown.
                mimeType = "*/*";
            }

            // A content URI from the file provider, together with the read grant flag, lets the
            // viewer app open the file without direct access to the path.
            Uri path = ZenverixFileProvider.getUriForFile(file);

            // Create an Intent to view the file
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Provide the content provider URI (not file URI!!!) and the mime type and fire it up!
            viewIntent.setDataAndType(path, mimeType);
                // start from this context
                getContext().startActivity(viewIntent);

        } else {
            // The saved file is gone, so the stored path is cleared and kept, and the icon changes
            // back to download.
            _attachment.setFilePath(null);

            CorrespondenceHelper correspondenceHelper = new CorrespondenceHelper();

            // Update the repository
            correspondenceHelper.updateAttachmentPath(_attachment);

            // Update the layout
            refreshUi();
        }
    }

    // Set the size of the attachments image thumbnail
    private void setThumbnailSize(){
        // Get the device metrics
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Get the density and width of the device
        float density = metrics.density;
        int screenWidth = metrics.widthPixels;

        // Use the density to scale up the thumbnail size for display
        // and make the value a pixel value
        double thumbnailWidth = Math.ceil(_attachment.getImageThumbnail().getWidth() * density);
        double thumbnailHeight = Math.ceil(_attachment.getImageThumbnail().getHeight() * density);

        // Example: a 1080 px wide screen gives a 702 px limit; a 300 px thumbnail at density 3.0
        // is 900 px wide, so it shrinks to 702 px and its height scales by 0.78.
        double maximumWidth = (int) (screenWidth * 0.65);

        // If the width is greater than 65% of the screen width then scale the
        // thumbnail so that it isn't any more than 65% of the screen width
        if(thumbnailWidth > maximumWidth ) {

            // Get the multiplier for reducing the width to 65%
            double multiplier = maximumWidth / thumbnailWidth;

            // Multiply by the the multiplier to resize the image
            thumbnailWidth = maximumWidth;
            thumbnailHeight *= multiplier;
        }

        // Set the size of the thumbnail
        _imageThumbnail.setMinimumHeight((int) Math.ceil(thumbnailHeight));
        _imageThumbnail.setMinimumWidth((int) Math.ceil(thumbnailWidth));
    }
}
