package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.zenverix.mobile.amx.data.providers.ZenverixFileProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.util.ImageUtils;

import java.io.File;

/**
 * View to display a thumbnail for an imported attachment.
 */
public class PendingAttachmentThumbnailView extends AppCompatImageView
{
  /**
   * A wildcard image type lets the viewer pick a handler without knowing the exact format.
   */
  private static final String IMAGE_MIME_TYPE = "image/*";

  private IPendingAttachmentCallback _callback;
  private File _file;

  /**
   * Basic constructor
   *
   * @param context
   * @param attributes
   */
  public PendingAttachmentThumbnailView(Context context, AttributeSet attributes)
  {
    super(context, attributes);
    // The click listener is attached in both constructors, but it does nothing until a file that
    // exists has been set.
    init();
  }

  /**
   * Constructor to create the Attachment Thumbnail View.
   *
   * @param context
   * @param attributes
   * @param file A reference to the attachment on the files system.
   * @param callback Implementation of IPendingAttachmentCallback interface
   */
  public PendingAttachmentThumbnailView(Context context, AttributeSet attributes, File file, IPendingAttachmentCallback callback)
  {
    this(context, attributes);
    _callback = callback;
    _file = file;
    // Runs after _file is assigned, since refreshThumbnailView does nothing while the file is
    // null.
    refreshThumbnailView();
  }

  /**
   * Call to modify the file reference of this view.
   */
  @SuppressWarnings("unused")
  public void setFile(File f)
  {
    // This does not refresh the thumbnail; the old bitmap stays until the view is rebuilt.
    _file = f;
  }

  /**
   * Call to get the underlying file reference
   */
  public File getFile()
  {
    return _file;
  }

  /**
   * Set the click listener
   */
  private void init()
  {
    setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // A file removed in the meantime makes the tap a no-op rather than offering to open or
        // delete it.
        if (_file == null || !_file.exists())
        {
          return;
        }

        new AlertDialog.Builder(getContext()).
            setMessage(R.string.message_list_attachment_question).
            setPositiveButton(R.string.open, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // The URI comes from the file provider, and the read grant lets the viewing app
                // open it without direct storage access.
                getContext().startActivity(new Intent().
                    setAction(android.content.Intent.ACTION_VIEW).
                    setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).
                    setDataAndType(ZenverixFileProvider.getUriForFile(_file), IMAGE_MIME_TYPE));
              }
            }).
            setNegativeButton(R.string.delete, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // The view is hidden and the callback notified only when the delete succeeds; on
                // failure the thumbnail stays and a toast is shown.
                if (_file.delete())
                {
                  setVisibility(View.GONE);
                  if (_callback != null)
                  {
                    _callback.onDelete(_file);
                  }
                }
                else
                {
                  Toast.makeText(getContext(), R.string.message_list_unable_delete_attachment, Toast.LENGTH_LONG).show();
                }
              }
            }).show();
      }
    });
  }

  /**
   * Refresh the thumbnail view
   */
  private void refreshThumbnailView()
  {
    if (_file != null)
    {
      Bitmap bitmap = ImageUtils.getThumbnailForFile(_file);
      setImageBitmap(bitmap);
      // A file that yields no thumbnail hides the view entirely.
      setVisibility(bitmap == null ? GONE : VISIBLE);
    }
  }

  /**
   * Callback used to notify the client that this attachment has been deleted. The client may wish to update the
   * UI accordingly
   */
  public interface IPendingAttachmentCallback
  {
    /**
     * @param deleted The file that was deleted from the system
     */
    void onDelete(File deleted);
  }
}
