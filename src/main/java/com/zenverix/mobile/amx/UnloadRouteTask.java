/*
 * Sends the route's queued outbound messages in the background, showing a progress dialog with a
 * sent-of-total count. If the run was not cancelled and the queue ends up empty, it sends a usage
 * notification. The messenger service is stopped while the queue is drained and started again
 * before the result is returned. The hosting fragment must implement IUnloadRouteCallbacks, which
 * receives the before, success and failure events on the UI thread. DemoUnloadRouteTask replaces
 * the background work with a timed simulation.
 */
package com.zenverix.mobile.amx;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.HomebaseManipulator;
import com.zenverix.mobile.amx.businesslogic.MessageHelper;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.util.Clock;

public class UnloadRouteTask extends ProgressDialogFragment.ProgressTask<Void, Integer, Boolean>
{
    /**
     * Set only from a messaging exception. onPostExecute uses a default message when it is null or
     * empty, then clears it for the next run.
     */
    protected String _errorMessage;
    private final ILog _logger = LogManager.getLogger("UnloadRouteTask");

    public UnloadRouteTask(Fragment fragment)
    {
        super(fragment, fragment.getString(R.string.unloading_messages));
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        getListener().onBeforeUnloadRoute();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean success = false;

        // The service is restarted after the try/catch once sending and the notification step are
        // done.
        MessengerService.stop();

        // Initialize route info
        ManifestProvider provider = new ManifestProvider();
        PrimaryKey serverRouteKey = provider.getServerRouteKey();
        ConfigurationManager config = ConfigurationManager.getInstance();
        MessagingClient messagingClient = MessageHelper.configureMessagingClient(
            "UnloadRouteTask", config, serverRouteKey);

        // A snapshot of the queue size at the start; sent counts are derived from it. For example,
        // a total of 10 with 4 still queued reports 6 of 10.
        int totalCount = messagingClient.getQueueCount();

        try
        {
            _logger.infoFormat("doInBackground. Unloading %d messages.", totalCount);

            boolean wasCanceled = false;

            do
            {
                int sentCount = totalCount - messagingClient.getQueueCount();
                publishProgress(R.string.unloading_messages_format, sentCount, totalCount);
                // Cancellation is read before each send, so a send already under way completes and
                // the loop stops after that pass.
                wasCanceled = isCancelled();
                success = messagingClient.sendQueuedMessages();

                if (success)
                {
                    _logger.debugFormat("doInBackground. Remaining messages: %d", messagingClient.getQueueCount());
                }
            }
            // Keep trying to send messages as long as the last message was sent successfully and we haven't been
            // canceled.
            while (success && !wasCanceled);

            _logger.infoFormat(
                "doInBackground. Finish sending messages. Remaining: %d, Total: %d, Canceled: %b",
                messagingClient.getQueueCount(),
                totalCount,
                wasCanceled);
        }
        catch (MessagingClientException mce)
        {
            _logger.error(
                "doInBackground. Caught a messaging exception when trying to unload routes with message: " + mce, mce);

            // Only messaging exceptions give a message for the user; other exceptions are logged
            // and fall back to the default failure text.
            _errorMessage = mce.getLocalizedMessage();
        }
        catch (Exception e)
        {
            _logger.error(
                "doInBackground. Caught an exception when trying to unload routes with message: " + e.getMessage(), e);
        }

        // The count is reported once more after the loop, so the dialog shows the final figure
        // even after an exception.
        int sentCount = totalCount - messagingClient.getQueueCount();
        publishProgress(R.string.unloading_messages_format, sentCount, totalCount);

        // Only send the usage notification if we weren't canceled and the queue has been emptied.
        if (!isCancelled() && messagingClient.getIsQueueEmpty())
        {
            MessengerService.stop();

            // A single progress value switches the dialog to indeterminate mode with this message.
            publishProgress(R.string.sending_usage_notification);

            Route route = provider.getRoute();

            // A missing route or demo configuration skips the notification, but the run still
            // counts as a success.
            if (route != null && !config.isDemo())
            {
                HomebaseManipulator manipulator = new HomebaseManipulator();
                manipulator.sendUsageNotification(route, Clock.currentGMT());
            }

            // The result depends only on cancellation and an empty queue, not on the loop's last
            // send result. If the last call returned false but the queue is empty, the result is
            // true.
            success = true;
        }
        else
        {
            success = false;
        }

        MessengerService.start();

        return success;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // Progress values are either one string resource, which sets indeterminate mode, or a
        // format resource followed by sent and total counts, which are used as both the bar values
        // and the format arguments; any other length is ignored.
        if (values.length == 1)
        {
            setProgressMessage(ZenverixApplication.getInstance().getString(values[0]));
            setProgressIndeterminate(true);
        }
        else if (values.length == 3)
        {
            setProgressValue(values[1]);
            setProgressMax(values[2]);
            setProgressMessage(ZenverixApplication.getInstance().getString(values[0], values[1], values[2]));
            setProgressIndeterminate(false);
        }
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        super.onPostExecute(success);

        if (success)
        {
            getListener().onUnloadRouteSuccess();
        }
        else
        {
            if (_errorMessage == null || _errorMessage.length() == 0)
            {
                _errorMessage = TextAliasHelper.getInstance().getString(R.string.unload_route_failed);
            }

            getListener().onUnloadRouteFailed(_errorMessage);
        }

        // reset error message
        _errorMessage = null;
    }

    private IUnloadRouteCallbacks getListener()
    {
        // Throws ClassCastException if the hosting fragment does not implement
        // IUnloadRouteCallbacks.
        return (IUnloadRouteCallbacks)getFragment();
    }

    /**
     * Callbacks for the unload route task.
     */
    public interface IUnloadRouteCallbacks
    {
        void onBeforeUnloadRoute();

        void onUnloadRouteSuccess();

        void onUnloadRouteFailed(String errorMessage);
    }

    /**
     * Keeps the parent's pre and post steps but sends nothing. It reports 0 through 20 of 20 in 21
     * steps of about 500 ms, shows the notification step, then returns true.
     */
    public static class DemoUnloadRouteTask extends UnloadRouteTask
    {
        public DemoUnloadRouteTask(Fragment fragment)
        {
            super(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            for (int i = 20; i >= 0; --i)
            {
                try
                {
                    publishProgress(R.string.unloading_messages_format, 20 - i, 20);
                    synchronized (this)
                    {
                        // A timed wait on this object acts as a sleep; an interrupt is printed and
                        // the loop carries on, and cancellation is not checked.
                        wait(500);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            publishProgress(R.string.sending_usage_notification);

            try
            {
                synchronized (this)
                {
                    wait(500);
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            MessengerService.stop();
            return Boolean.TRUE;
        }
    }
}
