/*
 * Shows a retained ProgressDialog for the duration of an AsyncTask. ProgressTask builds the
 * fragment in its constructor and links it back to the task. The task shows the dialog in
 * onPreExecute and dismisses it after it finishes or is cancelled, but only while the fragment is
 * resumed. Every dialog setting is written into the fragment's arguments, so a dialog rebuilt
 * after a configuration change shows the latest values. The fragment in turn dismisses a leftover
 * dialog in onResume once its task is no longer running, and cancels the task when the fragment is
 * destroyed.
 */
package com.zenverix.mobile.amx;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.lang.ref.WeakReference;

public class ProgressDialogFragment extends DialogFragment {
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Constants and Enums
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String ARG_MESSAGE = ProgressDialogFragment.class.getName() + ".Message";
    /**
     * Argument keys are prefixed with this class's name so they cannot clash with other entries in
     * the bundle. The arguments act as the stored state of the dialog's settings.
     */
    private static final String ARG_STYLE = ProgressDialogFragment.class.getName() + ".ProgressStyle";

    private static final String ARG_IS_INDETERMINATE = ProgressDialogFragment.class.getName() + ".IsIndetermindate";

    private static final String ARG_PROGRESS_MAX = ProgressDialogFragment.class.getName() + ".ProgressMax";
    private static final String ARG_PROGRESS_VALUE = ProgressDialogFragment.class.getName() + ".ProgressValue";

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Fields
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    // internal
    private ProgressTask<?, ?, ?> _task;

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Constructors
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public ProgressDialogFragment()
    {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Accessors/Mutators
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ProgressDialog getDialog() { return (ProgressDialog)super.getDialog(); }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Event Handling
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A new dialog is built each time from whatever the setters last wrote into the arguments.
        ProgressDialog dialog = new ProgressDialog(getActivity());

        // isCancelable is false for instances made by newInstance, so back presses and outside
        // taps do not close the dialog.
        dialog.setCancelable(isCancelable());
        // The arguments must already be set, as newInstance does. The message is always applied;
        // each later setting is applied only when its key is present, so the ProgressDialog
        // default holds otherwise.
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));

        Bundle args = getArguments();

        if (args.containsKey(ARG_IS_INDETERMINATE))
        {
            dialog.setIndeterminate(args.getBoolean(ARG_IS_INDETERMINATE));
        }

        if (args.containsKey(ARG_STYLE))
        {
            dialog.setProgressStyle(args.getInt(ARG_STYLE));
        }

        if (args.containsKey(ARG_PROGRESS_MAX))
        {
            dialog.setMax(args.getInt(ARG_PROGRESS_MAX));
        }

        if (args.containsKey(ARG_PROGRESS_VALUE))
        {
            dialog.setProgress(args.getInt(ARG_PROGRESS_VALUE));
        }

        return dialog;
    }

    @Override
    public void onDestroyView()
    {
        // Only a retained fragment outlives its view, so the dismiss message is cleared only in
        // that case, before the base class tears the view down.
        if (getDialog() != null && getRetainInstance())
        {
            // Keep the retained dialog from being dismissed along with the view.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The dialog is kept while its task is running, or when there is nothing showing to
        // dismiss. For example, a RUNNING task returns here, and a FINISHED task whose dialog is
        // no longer showing also returns.
        if (_task != null &&
                (AsyncTask.Status.RUNNING == _task.getStatus() ||
                        getDialog() == null ||
                        !getDialog().isShowing()))
        {
            return;
        }

        // Reached when no task is linked, or when the task is pending or finished while its dialog
        // still shows. A task that finished while the screen was paused skipped its own dismiss in
        // onPostExecute, so the dialog is closed here instead.
        dismiss();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (_task != null)
        {
            // cancel(false) does not interrupt doInBackground's thread. The task then receives
            // onCancelled instead of onPostExecute.
            _task.cancel(false);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Utility Functions
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    protected void setProgressMessage(CharSequence message)
    {
        // Each setter stores its value in the arguments first, so a dialog later rebuilt by
        // onCreateDialog shows it, and then updates the live dialog if one exists.
        getArguments().putString(ARG_MESSAGE, message.toString());

        if (getDialog() != null)
        {
            getDialog().setMessage(message);
        }
    }

    protected void setProgressStyle(int style)
    {
        getArguments().putInt(ARG_STYLE, style);

        if (getDialog() != null)
        {
            getDialog().setProgressStyle(style);
        }
    }

    protected void setProgressMax(int max)
    {
        getArguments().putInt(ARG_PROGRESS_MAX, max);

        if (getDialog() != null)
        {
            getDialog().setMax(max);
        }
    }

    protected void setProgressValue(int value)
    {
        getArguments().putInt(ARG_PROGRESS_VALUE, value);

        if (getDialog() != null)
        {
            getDialog().setProgress(value);
        }
    }

    protected void setProgressIndeterminate(boolean indeterminate)
    {
        getArguments().putBoolean(ARG_IS_INDETERMINATE, indeterminate);

        if (getDialog() != null)
        {
            getDialog().setIndeterminate(indeterminate);
        }
    }

    protected void setProgressTask(ProgressTask<?, ?, ?> task)
    {
        // Set by the ProgressTask constructor; onResume and onDestroy read it.
        _task = task;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Public Static Functions
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static ProgressDialogFragment newInstance(String message)
    {
        // The instance is not cancelable and is retained across configuration changes, so the
        // dialog's settings and its _task link survive a rotation.
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);

        ProgressDialogFragment instance = new ProgressDialogFragment();
        instance.setArguments(args);
        instance.setCancelable(false);
        instance.setRetainInstance(true);

        return instance;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// ProgressTask Class Definition
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static abstract class ProgressTask<TParam, TProgress, TResult>
        extends AsyncTask<TParam, TProgress, TResult>
    {
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////// Constants and Enums
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        private static final String TAG_PROGRESS_FRAGMENT = ProgressDialogFragment.class.getName();
        private static final ILog _logger = LogManager.getLogger(ProgressTask.class.getSimpleName());

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////// Fields
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        // internal
        private final ProgressDialogFragment _progressFragment;
        /**
         * Held weakly so that the pending task does not keep the fragment manager reachable.
         * onPreExecute skips the dialog once the manager is gone.
         */
        private final WeakReference<FragmentManager> _fragmentManager;

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////// Accessors/Mutators
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        protected FragmentActivity getActivity() { return _progressFragment.getActivity(); }

        /**
         * Returns the fragment given to the Fragment constructor, or null when the task was built
         * from an activity.
         */
        protected Fragment getFragment() { return _progressFragment.getTargetFragment(); }

        private ProgressDialogFragment getDialogFragment() { return _progressFragment; }

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////// Constructors
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        private ProgressTask(FragmentManager fragmentManager, String message)
        {
            _fragmentManager = new WeakReference<>(fragmentManager);

            _progressFragment = ProgressDialogFragment.newInstance(message);
            // The back link lets the fragment check the task's status in onResume and cancel it in
            // onDestroy.
            _progressFragment.setProgressTask(this);
        }

        public ProgressTask(FragmentActivity activity, String message)
        {
            // Uses the activity's support fragment manager to show the dialog.
            this(activity.getSupportFragmentManager(), message);
        }

        public ProgressTask(Fragment fragment, String message)
        {
            // Uses the manager that holds the given fragment, so the dialog is added to that same
            // manager.
            this(fragment.getFragmentManager(), message);

            // remember the fragment as the dialog's target
            _progressFragment.setTargetFragment(fragment, 0);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////// Event Handling
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // onPreExecute runs on the main thread before doInBackground. If either check below
            // fails, the task still runs, only without a dialog.
            FragmentManager fm = _fragmentManager.get();
            if (fm == null)
            {
                _logger.warn("onPreExecute: FragmentManager is null, skipping progress dialog");
                return; // We don't have any other recourse but to ignore the task
            }

            if (fm.isStateSaved())
            {
                _logger.warn("onPreExecute: state already saved, skipping progress dialog to avoid IllegalStateException");
                return; // We cannot show a dialog because this can cause IllegalStateExceptions
            }

            // Otherwise, we can show the dialog
            _progressFragment.show(fm, TAG_PROGRESS_FRAGMENT);
        }

        @Override
        protected void onPostExecute(TResult result)
        {
            super.onPostExecute(result);

            // Dismisses only while the fragment is resumed. Otherwise the fragment's own onResume
            // sees the finished task and dismisses the dialog then.
            if (_progressFragment.isResumed())
            {
                _progressFragment.dismiss();
            }
        }

        @Override
        protected void onCancelled(TResult result)
        {
            super.onCancelled(result);

            // Uses the same rule as onPostExecute, since a cancelled task gets this callback
            // instead.
            if (_progressFragment.isResumed())
            {
                _progressFragment.dismiss();
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////// Utility Functions
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        protected void setProgressMessage(String message)
        {
            // Values set before onPreExecute shows the dialog are kept in the arguments and
            // applied when the dialog is created.
            getDialogFragment().setProgressMessage(message);
        }

        protected void setProgressStyle(int style)
        {
            getDialogFragment().setProgressStyle(style);
        }

        protected void setProgressMax(int max)
        {
            getDialogFragment().setProgressMax(max);
        }

        protected void setProgressValue(int value)
        {
            getDialogFragment().setProgressValue(value);
        }

        protected void setProgressIndeterminate(boolean indeterminate)
        {
            getDialogFragment().setProgressIndeterminate(indeterminate);
        }
    }
}
