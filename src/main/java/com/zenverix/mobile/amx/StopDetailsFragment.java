/*
 * Shows a single stop in a details view and offers a menu of stop actions, filtered by route rules
 * and by read-only mode. The fragment holds a one-stop Manifest. That manifest is either passed to
 * create() or rebuilt from the activity's shared StopListData whenever onDataChange delivers it,
 * and the stop is found by the internal id kept in the fragment arguments. Selected actions run
 * through action classes whose callbacks edit the shared list data. After a cancel or move, the
 * callback pops the back stack so the list shows the result.
 */
package com.zenverix.mobile.amx;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.CancelStopAction;
import com.zenverix.mobile.amx.ui.actions.MoveStopNextAction;
import com.zenverix.mobile.amx.ui.actions.SendNoteAction;
import com.zenverix.mobile.amx.ui.actions.SignatureAction;
import com.zenverix.mobile.amx.ui.actions.StopRedeliverAction;
import com.zenverix.mobile.amx.ui.actions.ViewReportsAction;
import com.zenverix.mobile.amx.ui.presenters.QuantityPresenter;
import com.zenverix.mobile.amx.ui.widget.StopDetailsView;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.Stop;

import java.util.ArrayList;
import java.util.List;

public class StopDetailsFragment extends Fragment implements StopListActivity.IStopListChangeListener
{
    /**
     * Keys are prefixed with the class name, so they are distinct from other entries in the same
     * arguments bundle.
     */
    private static final String EXTRA_INTERNAL_STOP_ID = StopDetailsFragment.class.getName() + ".InternalStopId";
    private static final String EXTRA_READ_ONLY = StopDetailsFragment.class.getName() + ".ReadOnly";

    private StopDetailsView _view;

    /**
     * Read from the arguments in onCreate and used to look the stop up in the shared stop map on
     * each data change.
     */
    private long _internalStopId;
    /**
     * One-stop manifest whose first stop is the one shown. It is null after newInstance until data
     * arrives, and null again when the id is not in the delivered data.
     */
    private Manifest _manifest;
    private boolean _readonly;
    /**
     * Shared activity data that the action callbacks edit in place, so the list fragment sees
     * those edits without a reload.
     */
    private StopListActivity.StopListData _data;

    public static StopDetailsFragment create(Manifest manifest)
    {
        return create(manifest, false);
    }

    /**
     * Only the first stop's id goes into the arguments, so the manifest needs at least one stop or
     * get(0) throws. The manifest itself is kept in a field, not the bundle, so a recreated
     * fragment shows nothing until onDataChange supplies data.
     */
    public static StopDetailsFragment create(Manifest manifest, boolean readonly)
    {
        Bundle args = new Bundle();
        args.putLong(EXTRA_INTERNAL_STOP_ID, manifest.getStops().get(0).getInternalStopId());
        args.putBoolean(EXTRA_READ_ONLY, readonly);

        StopDetailsFragment fragment = new StopDetailsFragment();
        fragment.setArguments(args);
        fragment._manifest = manifest;

        return fragment;
    }

    /**
     * The bundle should carry the stop id key. A missing read-only flag reads as false, and a
     * missing id reads as 0.
     */
    public static StopDetailsFragment newInstance(Bundle args)
    {
        StopDetailsFragment fragment = new StopDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _internalStopId = getArguments().getLong(EXTRA_INTERNAL_STOP_ID);
        _readonly = getArguments().getBoolean(EXTRA_READ_ONLY);

        // Without this the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is built anew each time the fragment view is created. Any manifest already
        // known is shown at once, instead of waiting for the next data change.
        _view = new StopDetailsView(getActivity(), null);

        if(_manifest != null)
        {
            _view.setDataEntity1(_manifest);

            if(_manifest.getStops() != null && _manifest.getStops().size() > 0)
            {
                setDefaultStatusImage(_manifest.getStops().get(0).getQuantity());
            }
        }

        return _view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.stop_actions, menu);
        // Navigation is never offered on this screen, whatever the stop.
        menu.removeItem(R.id.navigate_to_location);

        if (_manifest != null)
        {
            Stop stop = _manifest.getStops().get(0);

            // Cancel, move-next, redeliver and signature are also hidden in read-only mode.
            // History, comments, note and receipt depend only on the rules.
            if (!RouteRules.isStopCancelAllowed(_manifest.getRoute(), stop) || _readonly)
            {
                menu.removeItem(R.id.cancel_stop);
            }
            if (!RouteRules.isStopSequenceAllowed(_manifest.getRoute(), stop) || _readonly)
            {
                menu.removeItem(R.id.move_stop_next);
            }
            if(!RouteRules.isViewServiceHistoryAllowed(stop))
            {
                menu.removeItem(R.id.view_history);
            }
            if (!RouteRules.isViewLocationCommentsAllowed(stop))
            {
                menu.removeItem(R.id.view_comments);
            }
            if (!RouteRules.isStopRedeliverAllowed(_manifest.getRoute(), stop) || _readonly)
            {
                menu.removeItem(R.id.stop_redeliver);
            }
            // The note rule also gets the current stationary point, taken from this manifest's
            // stationary points.
            if (!RouteRules.isAddStopNoteAllowed(_manifest.getRoute(), stop, ManifestHelper.currentStationaryPoint(_manifest.getStationaryPoints())))
            {
                menu.removeItem(R.id.send_stop_note);
            }
            if (!RouteRules.isViewReceiptAllowed(_manifest.getRoute(), stop, new ManifestProvider().arePrintTemplatesAvailable()))
            {
                menu.removeItem(R.id.view_receipt);
            }
            // Signature has two extra conditions: the stop must be in the current group and its
            // signature task must not be hidden.
            if (!RouteRules.isSignatureAllowed(_manifest.getRoute(), stop) || !stop.isCurrentGroupStop() || stop.shouldHideSignatureTask() || _readonly)
            {
                menu.removeItem(R.id.signature);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // When _manifest is null the menu keeps all its items, so selection is passed to the
        // default handling.
        if (_manifest == null)
        {
            return super.onOptionsItemSelected(item);
        }

        // This is the same first stop the menu was filtered against, so only items allowed for it
        // can arrive here.
        final Stop stop = _manifest.getStops().get(0);

        int itemId = item.getItemId();

        if (itemId == R.id.cancel_stop)
        {
            new CancelStopAction(getActivity(), stop, new CancelStopAction.ICancelStopCallbacks()
            {
                @Override
                public void onStopCanceled(Stop stop)
                {
                    // The callback updates the shared activity data rather than the local
                    // single-stop copy, so the list fragment sees the change after the back stack
                    // is popped. Without data, or without the stop in it, the next load shows
                    // the change.
                    Stop dataStop = (_data != null) ? _data.getStopMap().get(stop.getInternalStopId()) : null;
                    if (dataStop != null)
                    {
                        dataStop.isCanceled(true);
                    }
                    getFragmentManager().popBackStack();
                }
            }).onClick();
            return true;
        }
        else if (itemId == R.id.move_stop_next)
        {
            new MoveStopNextAction(getActivity(), stop, new MoveStopNextAction.IMoveStopNextCallbacks()
            {
                @Override
                public void onMovedStopNext(Stop stop)
                {
                    Stop dataStop = (_data != null) ? _data.getStopMap().get(stop.getInternalStopId()) : null;
                    if (dataStop == null)
                    {
                        getFragmentManager().popBackStack();
                        return;
                    }

                    // dataStop came from the map, which holds the same objects as the list, so
                    // indexOf finds it.
                    _data.getStops().remove(_data.getStops().indexOf(dataStop));

                    // Reinsert after the leading canceled or arrived stops
                    int i = 0;
                    for (Stop s : _data.getStops())
                    {
                        if (!s.isCanceled() && !s.isArrived())
                            break;
                        i++;
                    }

                    _data.getStops().add(i, dataStop);

                    // Popping triggers the activity's back-stack listener, which re-sends the
                    // edited data to the list fragment.
                    getFragmentManager().popBackStack();
                }
            }).onClick();
            return true;
        }
        else if (itemId == R.id.view_history)
        {
            Intent intent = ViewServiceHistoryActivity.getIntent(getActivity(), stop.getLocation());
            startActivity(intent);

            return true;
        }
        else if (itemId == R.id.view_comments)
        {
            Intent intent = LocationCommentsActivity.getIntent(getActivity(), stop.getLocation());
            startActivity(intent);

            return true;
        }
        else if (itemId == R.id.stop_redeliver)
        {
            new StopRedeliverAction(getActivity(), stop, _manifest.getRoute(), new StopRedeliverAction.IStopRedeliverCallbacks()
            {
                @Override
                public void onStopRedeliver(Stop redeliverStop)
                {
                    if (_data != null)
                    {
                        // The new stop goes at the end of the list and into the map, so later id
                        // lookups find it. Unlike cancel and move, this callback leaves the
                        // details screen open.
                        _data.getStops().add(redeliverStop);
                        _data.getStopMap().put(redeliverStop.getInternalStopId(), redeliverStop);
                    }
                }
            }).onClick();

            return true;
        }
        else if (itemId == R.id.view_receipt)
        {
            new ViewReportsAction(getContext(), stop).onClick();
            return true;
        }
        else if (itemId == R.id.send_stop_note)
        {
            new SendNoteAction(getContext(), stop).onClick();
            return true;
        }
        else if (itemId == R.id.signature)
        {
            new SignatureAction(getContext(), stop.getInternalStopId()).onClick();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDataChange(StopListActivity.StopListData data)
    {
        // _data is stored even when it is null, and the menu callbacks then leave the list to the
        // next reload. The shown view and _manifest are left as they were while a reload
        // is in progress.
        _data = data;

        if(data == null)
        {
            return;
        }

        // Reset first, so a stop id missing from the new data leaves _manifest null and the view
        // keeps its last content.
        _manifest = null;

        Stop stop = data.getStopMap().get(_internalStopId);

        if(stop != null)
        {
            List<Stop> stops = new ArrayList<>();
            stops.add(stop);

            // The manifest holds only this stop, which keeps get(0) in the menu code pointing at
            // it.
            _manifest = new Manifest(data.getRoute(), stops);

            setDefaultStatusImage(stop.getQuantity());
        }

        if(_manifest != null)
        {
            _view.setDataEntity1(_manifest);
        }

        // Rebuilds the menu for the new manifest. With _manifest null, no item is removed except
        // navigation, and selections fall through to default handling.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Does nothing when the stop has no quantity. Otherwise the status image comes from the
     * quantity type via QuantityPresenter.
     */
    private void setDefaultStatusImage(final Quantity quantity)
    {
        if(quantity == null)
        {
            return;
        }

        QuantityPresenter quantityPresenter = new QuantityPresenter(quantity);
        _view.setStatusImage(quantityPresenter.getQuantityTypeImage(getContext()));
    }
}
