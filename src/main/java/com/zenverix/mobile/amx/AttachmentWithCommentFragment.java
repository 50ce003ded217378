package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.data.providers.ZenverixFileProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.ImageUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Fragment responsible for managing attachments with comments associated with a view.
 */
public class AttachmentWithCommentFragment extends Fragment {
    private static final String EXTRA_COMMENT = "com.zenverix.mobile.amx.Comment";
    private static final String EXTRA_FILENAME = "com.zenverix.mobile.amx.Filename";
    private static final String EXTRA_FILE_PREFIX = "com.zenverix.mobile.amx.FilePrefix";

    private static final String IMAGE_EXTENSION = ".jpg";
    private static final String IMAGE_MIME_TYPE = "image/*";

    private static final String PENDING_ATTACHMENT_NAME = "PendingImage.jpg";

    private EditText _commentField;
    private Uri _currentAttachmentUri;
    private ImageView _thumbnailView;
    private int _maxThumbnailPixels;

    private String _filePrefix = "";

    /**
     * File that receives newly captured pictures.
     */
    private final File _defaultAttachment = new File(ZenverixApplication.getInstance().getImagesDirectory(), PENDING_ATTACHMENT_NAME);

    private static final int REQUEST_CODE_TAKE_PICTURE = 10;
    private static final int REQUEST_CODE_ATTACH_IMAGE = 11;

    private final ILog _logger = LogManager.getLogger("AttachmentWithCommentActivity");

    /**
     * Factory method to create a new instance for the fragment.
     *
     * @param attachmentFile the URI string of the attachment file
     * @param comment        the comment string to prepopulate the comment field
     * @param filePrefix     the full name prefix of the file
     * @return a new fragment for a certain attachment file with an optional comment.
     */
    public static AttachmentWithCommentFragment newInstance(String attachmentFile,
                                                            String comment, String filePrefix) {
        Bundle args = new Bundle();

        args.putString(EXTRA_COMMENT, comment);
        args.putString(EXTRA_FILENAME, attachmentFile);
        args.putString(EXTRA_FILE_PREFIX, filePrefix);

        return newInstance(args);
    }

    /**
     * Factory method to create a new instance for the fragment.
     *
     * @param args arguments for the fragment (EXTRA_FILENAME, EXTRA_COMMENT, EXTRA_FILE_PREFIX)
     * @return a new fragment for a certain attachment file with an optional comment.
     */
    public static AttachmentWithCommentFragment newInstance(Bundle args) {
        AttachmentWithCommentFragment fragment = new AttachmentWithCommentFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attachment_with_comment, container, false);

        _commentField = (EditText) view.findViewById(R.id.comment);
        _thumbnailView = (ImageView) view.findViewById(R.id.image_thumbnail);

        final ImageButton attachImageButton = view.findViewById(R.id.attach_image);
        final ImageButton takePictureButton = view.findViewById(R.id.take_picture);
        final ImageButton clearAttachmentButton = view.findViewById(R.id.clear_attachment);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The side is 80% of the shorter screen edge, rounded to nearest; on 1080x1920 that is
        // 864, so the pixel budget on the next line is 864*864 = 746496 pixels, not bytes.
        int maxThumbnailWidthHeight = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.8 + 0.5);
        _maxThumbnailPixels = maxThumbnailWidthHeight * maxThumbnailWidthHeight;

        clearAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DeleteAttachmentTask().execute();
            }
        });

        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes into the pending file through a provider URI, so a new
                // capture overwrites any earlier pending image.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, ZenverixFileProvider.getUriForFile(_defaultAttachment));
                AttachmentWithCommentFragment.this.startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
            }
        });

        attachImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .setType(IMAGE_MIME_TYPE);
                AttachmentWithCommentFragment.this.startActivityForResult(intent, REQUEST_CODE_ATTACH_IMAGE);
            }
        });

        // Initialize with previous instance state
        if (savedInstanceState != null && savedInstanceState.getString(EXTRA_FILENAME) != null) {
            _currentAttachmentUri = Uri.parse(savedInstanceState.getString(EXTRA_FILENAME));
        }
        // Initialize with arguments
        else if (getArguments() != null && getArguments().getString(EXTRA_FILENAME) != null) {
            _currentAttachmentUri = Uri.parse(getArguments().getString(EXTRA_FILENAME));
        }
        // Just initialize using the default attachment file location
        else {
            _currentAttachmentUri = ZenverixFileProvider.getUriForFile(_defaultAttachment);
        }

        updateThumbnail();

        // containsKey is used so a saved empty comment still overrides the argument comment.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_COMMENT)) {
            _commentField.setText(savedInstanceState.getString(EXTRA_COMMENT));
        } else if (getArguments() != null && getArguments().getString(EXTRA_COMMENT) != null) {
            _commentField.setText(getArguments().getString(EXTRA_COMMENT));
        }

        // Initialize with custom filePrefix
        if (getArguments() != null && getArguments().getString(EXTRA_FILE_PREFIX) != null) {
            _filePrefix = getArguments().getString(EXTRA_FILE_PREFIX);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(EXTRA_COMMENT, getComment());
        // The URI is never null here because onCreateView always assigns one.
        savedInstanceState.putString(EXTRA_FILENAME, _currentAttachmentUri.toString());
    }

    /**
     * Gets the URI to the attachment file.
     *
     * @return an Uri pointing to a file, or null if no attachment exists.
     */
    public Uri getAttachmentUri() {
        return currentAttachmentExists() ? _currentAttachmentUri : null;
    }

    /**
     * Determines whether the current attachment exists and is not yet saved under the file prefix.
     * This could happen because an image was just created or the user chose it.
     * @return true, if so.
     */
    public boolean isCurrentAttachmentPending() {
        // An attachment already saved under the file prefix counts as not pending; one still at
        // the pending file or chosen from elsewhere counts as pending, provided it exists.
        return _currentAttachmentUri != null && !_currentAttachmentUri.getLastPathSegment().startsWith(_filePrefix)
                  && currentAttachmentExists();
    }

    public int getImageOrientationAngle() {
        // The rotation is always read from the pending capture file, not from the current URI, so
        // it fits only freshly taken pictures.
        return ImageUtils.getImageRotationAngle(_defaultAttachment);
    }

    /**
     * Gets the comment string associated with the selected attachment file.
     *
     * @return the comment string
     */
    public String getComment() {
        return _commentField.getText().toString();
    }

    /**
     * Removes the PendingImage attachment from disk.
     *
     * @return true, if the file was removed successfully.
     */
    public boolean removePendingImage() {
        // A missing file counts as removed, so this returns false only when a delete fails.
        if (_defaultAttachment.exists()) {
            return _defaultAttachment.delete();
        }

        return true;
    }

    /**
     * Determines whether the attachment Uri is pointing to a file that actually exists.
     *
     * @return true if the attachment exists
     */
    public boolean currentAttachmentExists() {
        if (_currentAttachmentUri == null) return false;
        // Only content and file URIs are checked against the resolver; any other scheme is
        // reported as not existing.
        if (!(URLUtil.isContentUrl(_currentAttachmentUri.toString()) || URLUtil.isFileUrl(_currentAttachmentUri.toString()))) {
            return false;
        }

        // A stream that reports zero available bytes is treated as no attachment, and any
        // failure to open or read it, including a null context, counts as missing.
        try (InputStream stream = getContext().getContentResolver().openInputStream(_currentAttachmentUri)) {
            return stream.available() > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    private void updateThumbnail() {
        updateThumbnail(0);
    }

    private void updateThumbnail(final int orientationAngle) {
        // When nothing exists the thumbnail is left untouched rather than cleared.
        if (currentAttachmentExists()) {
            final Bitmap resizedBitmap = ImageUtils.getResizedBitmap(getContext(), _currentAttachmentUri, _maxThumbnailPixels, orientationAngle);
            if (resizedBitmap != null) {
                _logger.infoFormat("Showing thumbnail image retrieved with maxThumbnailPixels: %d bytes, with resized bitmap size %d bytes", _maxThumbnailPixels, resizedBitmap.getByteCount());
            } else {
                _logger.infoFormat("No thumbnail image to show using maxThumbnailPixels: %d bytes, no bitmap set, image chosen might be too large.", _maxThumbnailPixels);
            }

            _thumbnailView.setImageBitmap(resizedBitmap);
            // A null bitmap, such as for an image too large to decode within the budget, hides the
            // view.
            _thumbnailView.setVisibility(resizedBitmap == null ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The URI is reset to the pending file because a chosen gallery image may have
                    // replaced it before the capture.
                    _currentAttachmentUri = ZenverixFileProvider.getUriForFile(_defaultAttachment);
                    // Camera images can carry a rotation in their metadata, so the thumbnail is
                    // rotated to match; gallery picks use angle zero.
                    updateThumbnail(getImageOrientationAngle());
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case REQUEST_CODE_ATTACH_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // A successful pick without data keeps the previous attachment and only
                    // refreshes its thumbnail.
                    if (data.getData() != null) {
                        _currentAttachmentUri = data.getData();
                    } else {
                        _logger.warn("No URI provided when attaching an image.");
                    }
                    updateThumbnail();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private class DeleteAttachmentTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Both the pending capture and the file saved as prefix plus .jpg are removed, so
            // clearing drops the attachment wherever it currently lives.
            removePendingImage();

            final File newImageFile = new File(ZenverixApplication.getInstance().getImagesDirectory()
                    + File.separator + _filePrefix + IMAGE_EXTENSION);
            // And delete the final file at the previous location
            if (newImageFile.exists()) {
                newImageFile.delete();
            }

            // This runs on a background thread; afterwards the URI points at the now deleted
            // pending file, so getAttachmentUri returns null.
            _currentAttachmentUri = ZenverixFileProvider.getUriForFile(_defaultAttachment);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // View changes wait for the UI thread in onPostExecute.
            _thumbnailView.setImageBitmap(null);
            _thumbnailView.setVisibility(View.GONE);
        }
    }
}
