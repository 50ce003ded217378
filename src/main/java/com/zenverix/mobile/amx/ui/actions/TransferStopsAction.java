/*
 * Transfers a set of stops from the current route to a receiving route and reports the outcome to
 * the user and to a result receiver. A click starts a progress task. Its background step requests
 * the transfer and turns each stop the request could not move into display text. Results and
 * errors are kept in task fields and read once the task finishes. A failure, or a transfer in
 * which no stop moved, shows a toast and reports false. Otherwise a message box lists the outcome
 * and reports true when it is dismissed.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.IResultReceiver;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;

import java.util.ArrayList;
import java.util.List;

public class TransferStopsAction extends Action
{
    private List<Long> _transferStopIds;
    private long _receivingRouteKey;
    /**
     * Receiving route id shown in the result text; the task replaces its own copy with the id
     * returned by the transfer request.
     */
    private String _receivingRouteId;
    private IResultReceiver<Boolean> _resultReceiver;

    public TransferStopsAction(FragmentActivity context, List<Long> transferStopIds, long receivingRouteKey, String receivingRouteId, IResultReceiver<Boolean> resultReceiver)
    {
        super(context, R.string.transfer_stops);

        _transferStopIds = transferStopIds;
        _receivingRouteKey = receivingRouteKey;
        _receivingRouteId = receivingRouteId;
        _resultReceiver = resultReceiver;
    }

    @Override
    public void onClick()
    {
        Context context = getContext();
        // The cast relies on the context being the FragmentActivity given to the constructor. A
        // new task is built on each click, so each click sends its own request.
        new TransferStopsTask((FragmentActivity)context, _transferStopIds, _receivingRouteKey, _receivingRouteId, _resultReceiver).execute();
    }

    private static class TransferStopsTask extends ProgressDialogFragment.ProgressTask<Void, Void, Void>
    {
        private final ILog _logger = LogManager.getLogger(TransferStopsTask.class.getSimpleName());

        /**
         * Header text for each stop the transfer refused. It stays null if an exception is thrown
         * before it is created, which onPostExecute checks for.
         */
        private List<String> _untransferredStops;
        /**
         * Set only by the catch blocks or the all-failed check; a non-null value makes
         * onPostExecute report a failure.
         */
        private String _errorMessage;
        private List<Long> _transferStopIds;
        private long _receivingRouteKey;
        private String _receivingRouteId;
        private IResultReceiver<Boolean> _resultReceiver;

        public TransferStopsTask(FragmentActivity context, List<Long> transferStopIds, long receivingRouteKey, String receivingRouteId, IResultReceiver<Boolean> resultReceiver)
        {
            super(context, context.getString(R.string.please_wait));
            _transferStopIds = transferStopIds;
            _receivingRouteKey = receivingRouteKey;
            _receivingRouteId = receivingRouteId;
            _resultReceiver = resultReceiver;
        }

        @Override
        protected Void doInBackground(Void... inputs)
        {
            try
            {
                _logger.debug("doInBackground Transferring stops");
                ManifestProvider provider = new ManifestProvider();

                Route route = provider.getRoute();
                // The origin key comes from the route the provider currently holds, so the stops
                // are taken to belong to that route.
                long originRouteKey = route.getServerRouteKey().getValue();

                List<Long> untransferableStopIds = new ArrayList<>();
                _untransferredStops = new ArrayList<>();

                // Returns the receiving route id that the confirmation text shows, and fills
                // untransferableStopIds with the ids of the stops the transfer did not move.
                _receivingRouteId = new ManifestManipulator().requestStopTransfer(_transferStopIds, originRouteKey, _receivingRouteKey, _receivingRouteId, untransferableStopIds);

                provider = new ManifestProvider();
                for (Long stopId : untransferableStopIds)
                {

                    // Each refused stop is looked up again and shown by its serviceable-stop
                    // header, so the user sees stop headers rather than raw ids.
                    Stop stop = provider.getStop(stopId);
                    StopPresenter presenter = new StopPresenter(stop);
                    _untransferredStops.add(presenter.getServiceableStopHeader().toString());
                }
            }
            catch (ManifestRequestException ex)
            {
                _errorMessage = ex.getMessage();
            }
            catch(MessagingClientException ex)
            {
                _errorMessage = ex.getLocalizedMessage();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                _logger.error("Error during stop transfer", ex);
                // Only the exception class name reaches the user; the full stack trace goes to the
                // log.
                _errorMessage = "Unhandled error occurred Exception: " + ex.getClass().getName();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // When every requested stop was refused, the transfer counts as a failure. With 3 ids
            // requested and 3 refused, the all-failed text replaces any other message. With 3
            // requested and 1 refused, the code falls through to the partial-completion dialog.
            if(_untransferredStops != null && _untransferredStops.size() == _transferStopIds.size())
            {
                _errorMessage = getActivity().getString(R.string.stop_transfer_all_stops_failed_to_transfer);
            }

            if(_errorMessage != null)
            {
                Toast toast = Toast.makeText(getActivity(), _errorMessage, Toast.LENGTH_LONG);
                // Places the toast near the top of the screen, 75 pixels down.
                toast.setGravity(Gravity.TOP, 0, 75);
                toast.show();

                _resultReceiver.setResult(false, null);
                return;
            }

            String dialogBody;
            if(_untransferredStops.isEmpty())
            {
                dialogBody = getStringAlias(R.string.stops_transferred_confirmation, _receivingRouteId);
            }
            else
            {
                StringBuilder builder = new StringBuilder();
                // Joins the headers with a newline between them and none after the last, so ["A",
                // "B"] becomes "A\nB".
                for(int i = 0; i < _untransferredStops.size(); ++i)
                {
                    builder.append(_untransferredStops.get(i));
                    if(i != (_untransferredStops.size() - 1))
                        builder.append('\n');
                }

                dialogBody = getStringAlias(R.string.stop_transfer_partial_completion, _receivingRouteId, builder.toString());
            }


            DialogHelper.showMessageBox(getActivity(), dialogBody, new DialogHelper.IDialogResultListener()
            {
                @Override
                public void onDialogResult(DialogHelper.DialogResult dialogResult)
                {
                    // The receiver gets true only after the user dismisses the box, whichever
                    // button closes it.
                    if(_resultReceiver != null)
                    {
                        _resultReceiver.setResult(true, null);
                    }
                }
            });
        }
    }
}
