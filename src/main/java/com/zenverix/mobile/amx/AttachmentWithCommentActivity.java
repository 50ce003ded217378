package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.data.providers.ZenverixFileProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.AsyncTaskFragment;
import com.zenverix.mobile.amx.tasks.CompressImageTask;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.File;
import java.util.Locale;

/**
 * The Activity for the AttachmentWithCommentFragment view. If the image is still pending when the user hits the back button,
 * the image compression task is started (or awaited) and a toast message is displayed. Otherwise the comment, the file prefix and,
 * if an attachment exists, the attachment path are returned with a result code of RESULT_OK.
 */
public class AttachmentWithCommentActivity extends SingleFragmentActivity implements AsyncTaskFragment.AsyncTaskFragmentListener
{
    /**
     * These keys are shared between the calling intent, the saved instance state and the result
     * intent.
     */
    public static final String EXTRA_ATTACHMENT_FILENAME = "com.zenverix.mobile.amx.AttachmentPath";
    public static final String EXTRA_COMMENT = "com.zenverix.mobile.amx.Comment";
    public static final String EXTRA_FILE_PREFIX = "com.zenverix.mobile.amx.FilePrefix";
    public static final String COMPRESS_IMAGE_TASK_TAG = "CompressImageTask";

    private final ILog _logger = LogManager.getLogger("AttachmentWithCommentActivity");

    private String _filename = "";
    private String _filePrefix = "";

    /**
     * On back, the result is sent only once any pending image compression has finished. While it
     * runs, each press shows a toast and is consumed. When the task completes, onAsyncTaskComplete
     * sets the result and finishes.
     */
    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed()
        {
            AttachmentWithCommentFragment fragment = getFragment();

            // If a compression task is running, check its status
            if (fragment.isCurrentAttachmentPending())
            {
                // Check if a task fragment has already been added
                AsyncTaskFragment<File> compressImageFragment = (AsyncTaskFragment)getSupportFragmentManager().findFragmentByTag(COMPRESS_IMAGE_TASK_TAG);

                // Need to create and add task fragment to perform the task
                if (compressImageFragment == null)
                {
                    CompressImageTask task = new CompressImageTask(fragment.getAttachmentUri(), fragment.getImageOrientationAngle());

                    compressImageFragment = new AsyncTaskFragment(task, COMPRESS_IMAGE_TASK_TAG);
                    // The task fragment is added under the same tag that onAsyncTaskComplete later
                    // uses to find and remove it.
                    getSupportFragmentManager().beginTransaction().add(compressImageFragment, COMPRESS_IMAGE_TASK_TAG).commit();

                    compressImageFragment.execute();

                    _logger.info("Currently compressing image, user hit back. Creating new task fragment and showing toast. Angle: " + fragment.getImageOrientationAngle());

                    showToast(getText(R.string.compressing_image));
                    return;
                }
                // task is currently running
                else if (!compressImageFragment.isComplete())
                {
                    _logger.info("Currently compressing image, user hit back. Task is set and not complete yet, showing toast.");

                    showToast(getText(R.string.compressing_image));
                    return;
                }
            }
            // Set response with the values being displayed
            else
            {
                Intent responseIntent = new Intent();

                if (fragment.currentAttachmentExists())
                {
                    responseIntent.putExtra(EXTRA_ATTACHMENT_FILENAME, _filename);
                }

                responseIntent.putExtra(EXTRA_COMMENT, fragment.getComment());
                responseIntent.putExtra(EXTRA_FILE_PREFIX, _filePrefix);

                // The result is set to OK so that the calling activity receives the values as they currently exist.
                setResult(RESULT_OK, responseIntent);
            }

            // The callback is disabled before re-dispatching; otherwise the dispatcher would call
            // this handler again in a loop.
            onBackPressedCallback.setEnabled(false);

            getOnBackPressedDispatcher().onBackPressed();
        }
    };

    /**
     * Gets the calling intent utilized by external classes to open the {@link AttachmentWithCommentActivity}
     *
     * @param context The calling context.
     * @param instance The source control instance that is being manipulated.
     * @return The attachment with comment intent.
     */
    public static Intent getIntent(Context context, FormControlInstance instance)
    {
        Intent intent = new Intent(context, AttachmentWithCommentActivity.class);

        intent.putExtra(EXTRA_FILE_PREFIX, instance.getFilePrefix());
        intent.putExtra(EXTRA_COMMENT, instance.getQuestionResponse().getValue());

        return intent;
    }

    /**
     * Gets the file that the activity will use to place the image that the user selects.
     *
     * @param filePrefix The file prefix, unique to the {@link FormControlInstance}.
     * @return The full file.
     */
    public static File getFile(String filePrefix)
    {
        // The prefix "abc" gives abc.jpg in the application's images directory. The same prefix
        // always maps to the same file.
        String filename = String.format(Locale.US, "%s%s", filePrefix, ".jpg");
        return new File(ZenverixApplication.getInstance().getImagesDirectory(), filename);
    }

    // LIFECYCLE METHODS

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Handle back presses
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected Fragment onCreateFragment(Bundle savedInstanceState)
    {
        // Build the attachment file and comment from the calling intent.
        _filePrefix = getIntent().getStringExtra(EXTRA_FILE_PREFIX);

        File attachment = getFile(_filePrefix);
        _filename = attachment.getAbsolutePath();

        String comment = getIntent().getStringExtra(EXTRA_COMMENT);

        // The fragment gets a file provider URI, not the raw path. The raw path is kept in
        // _filename for the rename and the result.
        return AttachmentWithCommentFragment.newInstance(ZenverixFileProvider.getUriForFile(attachment).toString(),
                comment, _filePrefix);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_ATTACHMENT_FILENAME, _filename);
        outState.putString(EXTRA_FILE_PREFIX, _filePrefix);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if(savedInstanceState.containsKey(EXTRA_ATTACHMENT_FILENAME))
        {
            _filename = savedInstanceState.getString(EXTRA_ATTACHMENT_FILENAME);
        }

        if(savedInstanceState.containsKey(EXTRA_FILE_PREFIX))
        {
            _filePrefix = savedInstanceState.getString(EXTRA_FILE_PREFIX);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The callback is detached explicitly so it no longer refers to this activity once the
        // activity is destroyed.
        onBackPressedCallback.remove();
    }

    /**
     * Handles completion of the image compression task: moves the compressed file to the attachment path and returns the result.
     */
    @Override
    public void onAsyncTaskComplete(String tag, Object result)
    {
        if (tag != null && tag.equals(COMPRESS_IMAGE_TASK_TAG))
        {
            _logger.debug("Attachment file compress finished");

            Fragment imageTask = getSupportFragmentManager().findFragmentByTag(COMPRESS_IMAGE_TASK_TAG);

            if (imageTask != null)
            {
                // commitAllowingStateLoss is used because completion can arrive after the state
                // has been saved, when a plain commit would throw.
                getSupportFragmentManager().beginTransaction().remove(imageTask).commitAllowingStateLoss();
                _logger.debug("Removed task container fragment");
            }
            else
            {
                _logger.warn("Unable to remove task container fragment: fragment not found");
            }

            boolean compressSuccess;
            File compressedFile = (File)result;
            File originalFile = new File(_filename);

            // The destination is deleted first because renameTo may fail onto an existing file. If
            // the delete fails, no path is returned, and the old file stays in place.
            if (compressedFile == null)
            {
                _logger.info("No file exists to be attached");
                compressSuccess = false;
            }
            else if (originalFile.exists() && !originalFile.delete())
            {
                _logger.error(String.format("Could not delete destination file %s", originalFile.getAbsolutePath()));
                compressSuccess = false;
            }
            else if (compressedFile.renameTo(originalFile))
            {
                compressSuccess = true;
                _logger.info(String.format(Locale.US, "Renamed compressed file from %s to %s, with new file size %d",
                        compressedFile.getAbsolutePath(), originalFile.getAbsolutePath(), originalFile.length()));
            }
            else
            {
                _logger.error(String.format("Could not rename file from %s to %s", compressedFile.getAbsolutePath(),
                        originalFile.getAbsolutePath()));
                compressSuccess = false;
            }

            AttachmentWithCommentFragment fragment = getFragment();

            Intent responseIntent = new Intent();
            responseIntent.putExtra(EXTRA_COMMENT, fragment.getComment());
            responseIntent.putExtra(EXTRA_FILE_PREFIX, _filePrefix);
            // A null path tells the caller no attachment was produced. The comment and prefix are
            // still returned with RESULT_OK.
            responseIntent.putExtra(EXTRA_ATTACHMENT_FILENAME, (compressSuccess ? originalFile.getAbsolutePath() : null));

            // The pending flag is cleared so a later back press will not start compression again.
            fragment.removePendingImage();

            setResult(RESULT_OK, responseIntent);
            finish();
        }
    }

    private AttachmentWithCommentFragment getFragment()
    {
        // This throws IllegalArgumentException, not returning null, when the container holds any
        // other fragment, so callers need no null check.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (!(f instanceof AttachmentWithCommentFragment))
        {
            throw new IllegalArgumentException("AttachmentWithCommentActivity must have AttachmentWithCommentFragment");
        }

        return (AttachmentWithCommentFragment)f;
    }
}
