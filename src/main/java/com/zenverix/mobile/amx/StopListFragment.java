/*
 * Shows the stops of one route as a sectioned list and lets the driver act on them, with behaviour
 * switched by the host activity's mode. The host pushes data in through onDataChange, which sorts
 * stops into sections (unknown stationary points, current, added, pending, completed, canceled)
 * and hands the flattened rows to a StopListAdapter. Context-menu actions, drag reordering and
 * group-stop selection change the stops in place or through actions whose callbacks come back
 * here. Those paths then rebuild the list from the same data and, for user edits, broadcast a
 * manifest-changed event. Drag edits live only in the adapter rows until they are saved or thrown
 * away.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.DialogHelper.DialogResult;
import com.zenverix.mobile.amx.StopListActivity.StopListData;
import com.zenverix.mobile.amx.businesslogic.ClientPreferencesManager;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.ui.IResultReceiver;
import com.zenverix.mobile.amx.ui.actions.AssociateStationaryPointAction;
import com.zenverix.mobile.amx.ui.actions.CancelStopAction;
import com.zenverix.mobile.amx.ui.actions.MoveStopNextAction;
import com.zenverix.mobile.amx.ui.actions.NavigateAction;
import com.zenverix.mobile.amx.ui.actions.SelectRouteForTransferAction;
import com.zenverix.mobile.amx.ui.actions.SendNoteAction;
import com.zenverix.mobile.amx.ui.actions.SignatureAction;
import com.zenverix.mobile.amx.ui.actions.StopRedeliverAction;
import com.zenverix.mobile.amx.ui.actions.UpdateGroupStopsAction;
import com.zenverix.mobile.amx.ui.actions.ViewReportsAction;
import com.zenverix.mobile.amx.ui.adapter.StopListAdapter;
import com.zenverix.mobile.amx.ui.adapter.StopListAdapter.StopListHeaderItem;
import com.zenverix.mobile.amx.ui.adapter.StopListAdapter.StopListItem;
import com.zenverix.mobile.amx.ui.adapter.StopListAdapter.StopListItemType;
import com.zenverix.mobile.amx.ui.adapter.StopListAdapter.StopListNonServiceableItem;
import com.zenverix.mobile.amx.ui.adapter.StopListAdapter.StopListServiceableItem;
import com.zenverix.mobile.amx.ui.adapter.StopListAdapter.StopListStationaryPointItem;
import com.zenverix.mobile.amx.ui.presenters.RoutePresenter;
import com.zenverix.mobile.amx.ui.widget.DraggableListView;
import com.zenverix.mobile.amx.ui.widget.UndeliverableStopDialog;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.StopSequenceResult;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UndeliverableStopCode;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;
import com.zenverix.mobile.base.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Displays a list of stops.
 * <p/>
 * Functionality is influenced by the #StopListActivity.Mode that is set
 */
public class StopListFragment extends ListFragment implements CancelStopAction.ICancelStopCallbacks, MoveStopNextAction.IMoveStopNextCallbacks,
        StopListActivity.IStopListChangeListener, StopRedeliverAction.IStopRedeliverCallbacks, AlertDialogFragment.IAlertDialogFragmentDelegate,
        StopListAdapter.IStopListAdapterDelegate, DraggableListView.OnItemDragListener {

    public static final String KEY_TRANSFER_STOPS_IDS = "TRANSFER_STOPS_IDS";
    private static final ILog _logger = LogManager.getLogger("StopListFragment");
    /**
     * Dialog id used both as the alert id and as the target request code, so onAlertDialogResult
     * can tell the save-sequence prompt apart.
     */
    private static final int DIALOG_SAVE_STOP_SEQUENCE = 0;
    private static final int DIALOG_REDELIVER_STOP = 1;

    /**
     * Tags on section headers; onSelectedStopsChanged searches for these tags to find where a
     * checked or unchecked stop must be reinserted.
     */
    private static final int TAG_CURRENT_STOP = 1;
    private static final int TAG_REMAINING_STOPS = 2;
    private static final int TAG_ADDED_STOPS = 3;

    /**
     * Bundle key under which the extra group-stop selections survive recreation.
     */
    private static final String KEY_ADDITIONAL_STOP_IDS = "KEY_ADDITIONAL_STOP_IDS";

    /**
     * Latest data pushed by the host; every rebuild, stop lookup and rule check reads from it, and
     * it is null until the first push.
     */
    private StopListData _data;
    private TextView _routeDetails, _routeDetailsHeader;
    private ProgressBar _progressBar;
    /**
     * Set when a drag has reordered adapter rows that are not yet saved; every rebuild clears it
     * because rebuilding throws the dragged order away.
     */
    private boolean _pendingSequence;
    private boolean _printTemplatesAvailable;
    /**
     * First pending stop after the last rebuild, or null when there are no pending stops; used by
     * the sequencing menu rule and the group-stop actions.
     */
    private Stop _nextStop;
    /**
     * Ids of current, deliverable stops found by the last rebuild; they become the initial checked
     * set in the group modes.
     */
    private ArrayList<Long> _currentStopIds;
    private List<StopListAdapter.StopListItem> _items = new ArrayList<>();
    private final IModuleProvider<IComplianceModule> _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();
    /**
     * Stops the driver checked in addition to the current stops while in a group mode; with the
     * group-selected preference on, these stops are moved into the added section.
     */
    private HashSet<Long> _additionalStopIds = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Whether print templates exist is read once here and reused for every receipt check in
        // the context menu.
        super.onCreateView(inflater, container, savedInstanceState);

        ManifestProvider manifestProvider = new ManifestProvider();
        _printTemplatesAvailable = manifestProvider.arePrintTemplatesAvailable();

        return inflater.inflate(R.layout.fragment_stoplist, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with the unregister in onDetach, so location updates reach the adapter only while
        // the fragment is attached.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(_locationChangedReceiver, new IntentFilter("com.zenverix.mobile.amx.services.LocationService.LocationUpdated"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(_locationChangedReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // An adapter exists only after onDataChange has run once. On a restart, for example when
        // coming back from stop details, the list is shown right away and not left behind the
        // progress bar.
        if (getListAdapter() != null) {
            getListView().setVisibility(View.VISIBLE);
            _progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restored before any rebuild so that onDataChange puts stops that were already chosen
        // back into the added section.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ADDITIONAL_STOP_IDS)) {
            _additionalStopIds = (HashSet<Long>) savedInstanceState.getSerializable(KEY_ADDITIONAL_STOP_IDS);
        }

        _progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        // Shared by both group-stop actions: the activity closes only when the action reports
        // success, and on failure the user stays on the list.
        IResultReceiver<Boolean> resultReceiver = (success, resultData) -> {
            if (success) {
                getActivity().finish();
            }
        };

        View forwardButton = getView().findViewById(R.id.include_forward_button);
        TextView forwardButtonText = forwardButton.findViewById(R.id.forward_button_text);
        // The forward button appears only in the three selection modes; in any other mode it is
        // hidden.
        switch (getMode()) {
            case StopTransfer:
                showButtonText(forwardButtonText, R.string.transfer_stops);
                forwardButton.setOnClickListener(v -> {
                    // The selected ids are read when the button is clicked, not when it is set up,
                    // so the action sees the selection as it is then.
                    if (getSelectedStopIds().size() != 0) {
                        new SelectRouteForTransferAction(getActivity(), getSelectedStopIds(), getActivity(), 1).onClick();
                    } else {
                        Toast.makeText(getActivity(), R.string.select_at_least_one_stop, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case SelectGroupStops:
                showButtonText(forwardButtonText, R.string.create_and_arrive_group_stop);
                forwardButton.setOnClickListener(v -> {
                    if (getSelectedStopIds().size() != 0) {
                        // The next stop is passed only when there are no current stops. In that
                        // case the action has to arrive at a new stop; otherwise null is passed.
                        new UpdateGroupStopsAction(getActivity(), getSelectedStopIds(), new ArrayList<Stop>(), resultReceiver, _currentStopIds.isEmpty() ? _nextStop : null).onClick();
                    } else {
                        Toast.makeText(getActivity(), R.string.select_at_least_one_stop, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case EditGroupStop:
                showButtonText(forwardButtonText, R.string.confirm_edits);
                forwardButton.setOnClickListener(v -> {
                    ArrayList<Long> checkedStopIds = new ArrayList<>(getSelectedStopIds());
                    // Stops the user unchecked and marked undeliverable in onStopCheckedChanged
                    // become the removal list for the edit.
                    final List<Stop> undeliveredStops = getUndeliveredStops();
                    new UpdateGroupStopsAction(getActivity(), checkedStopIds, undeliveredStops, resultReceiver, null) {
                        @Override
                        protected String confirmMessage() {
                            int addStopCount = _additionalStopIds.size();
                            int removeStopCount = undeliveredStops.size();

                            // Picks the confirmation text from both counts. For example, 2 added
                            // and 1 removed uses the combined message with 2 and 1, 2 added and 0
                            // removed uses the add-only text, and returning null means there is
                            // nothing to confirm.
                            if (addStopCount > 0 && removeStopCount > 0) {
                                return String.format(getString(R.string.confirm_edit_group_stop), addStopCount, removeStopCount);
                            }

                            if (addStopCount > 0) {
                                return String.format(getString(R.string.confirm_edit_group_stop_add_only), addStopCount);
                            }

                            if (removeStopCount > 0) {
                                return String.format(getString(R.string.confirm_edit_group_stop_remove_only), removeStopCount);
                            }

                            // Nothing to confirm
                            return null;
                        }
                    }.onClick();
                });
                break;
            default:
                forwardButton.setVisibility(View.GONE);
                break;
        }

        _routeDetails = (TextView) getView().findViewById(R.id.route_details);
        _routeDetailsHeader = (TextView) getView().findViewById(R.id.route_details_header);
        _routeDetailsHeader.setText(TextAliasHelper.getInstance().getString(R.string.route_details));
        // Both route detail views stay hidden until onDataChange decides whether the route has
        // details to show.
        _routeDetails.setVisibility(View.GONE);
        _routeDetailsHeader.setVisibility(View.GONE);

        setHasOptionsMenu(true);

        // A context menu and drag start both use the long press, so the menu is registered only
        // while dragging is off; onEditStoplistSelected and onSaveStoplistSelected switch this
        // later.
        if (!getListView().isDragEnabled()) {
            registerForContextMenu(getListView());
        }

        getListView().setOnItemDragListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The set is saved as a serializable; onActivityCreated casts it back to a HashSet.
        outState.putSerializable(KEY_ADDITIONAL_STOP_IDS, _additionalStopIds);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_stoplist, menu);

        // The group toggle makes sense only in the selection modes; its checked state mirrors the
        // stored client preference.
        if (getMode() == StopListActivity.Mode.EditGroupStop || getMode() == StopListActivity.Mode.SelectGroupStops) {
            menu.findItem(R.id.group_selected_stops).setChecked(ClientPreferencesManager.getInstance().getStopListGroupSelectedStops());
        } else {
            menu.removeItem(R.id.group_selected_stops);
        }

        if (!RouteRules.isMapStopsAllowed()) {
            menu.removeItem(R.id.map_stops);
        }

        if (!RouteRules.isComplianceModuleEnabled() || !_complianceModuleProvider.isModuleInstalled(getActivity())) {
            menu.removeItem(R.id.compliance);
        }

        // Edit and save swap with the drag state: edit shows while the list is static and save
        // shows while dragging. Both appear only in Standard mode, with drag support present and
        // sequencing allowed for the route and its next stop.
        if (_data != null && DraggableListView.isDragSupported() && RouteRules.isStopSequenceAllowed(_data.getRoute(), _nextStop)) {
            if (getMode() == StopListActivity.Mode.Standard) {
                if (getListView().isDragEnabled()) {
                    menu.removeItem(R.id.stoplist_edit);
                } else {
                    menu.removeItem(R.id.stoplist_save);
                }
            } else {
                menu.removeItem(R.id.stoplist_edit);
                menu.removeItem(R.id.stoplist_save);
            }
        } else {
            menu.removeItem(R.id.stoplist_edit);
            menu.removeItem(R.id.stoplist_save);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.stoplist_edit) {
            onEditStoplistSelected();
        } else if (id == R.id.stoplist_save) {
            onSaveStoplistSelected();
        } else if (id == R.id.map_stops) {
            onMapStopsSelected();
        } else if (id == R.id.compliance) {
            _complianceModuleProvider.startModule(getActivity());
        } else if (id == R.id.group_selected_stops) {
            // The new checked state is stored and then the list is rebuilt, so the added section
            // appears or disappears at once.
            menuItem.setChecked(!menuItem.isChecked());
            ClientPreferencesManager.getInstance().setStopListGroupSelectedStops(menuItem.isChecked());
            onDataChange(_data);
        } else {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public boolean isItemValidForDrag(int pos) {
        // Header and other non-stop rows have no stop, so they can never be dragged.
        Stop stop = getListAdapter().getItem(pos).getStop();
        return stop != null && RouteRules.isStopSequenceAllowed(stop);
    }

    @Override
    public boolean isItemValidForDrop(int from, int to) {
        // 'to' is the gap the row would be dropped into, so moving from 3 to 3 or to 4 leaves the
        // row where it is. Gap 0 sits above the first header and is rejected.
        if (from == to || from + 1 == to || to < 1 || to >= getListAdapter().getCount()) {
            // No-op moves and out-of-range targets are not allowed.
            return false;
        }

        // The item that we are moving onto is at (to - 1).
        Stop toStop = getListAdapter().getItem(to - 1).getStop();
        if (toStop == null) {
            // We are dragging onto a header view; only the position right below the first header is valid.
            return 1 == to;
        }

        // Dropping is blocked when the row that would end up just below the dropped stop has fixed
        // sequencing.
        Stop toNextStop = getListAdapter().getItem(to).getStop();
        if (toNextStop != null && !RouteRules.isStopSequenceAllowed(toNextStop)) {
            return false;
        }

        // Only drop after stops that are still pending
        return !toStop.isCanceled() && !toStop.isCompleted();
    }

    @Override
    public void onItemDropped(int from, int to) {
        // Only the adapter's rows are reordered here; _data.getStops() is untouched, so a rebuild
        // from _data restores the old order.
        StopListAdapter adapter = getListAdapter();
        List<StopListItem> items = adapter.getItems();
        StopListItem tgt = items.get(from);

        items.remove(from);
        // Removing the row first shifts later rows up by one. Dropping from 2 into gap 5 therefore
        // inserts at index 4, while a drop into a gap above the source uses the gap index
        // unchanged.
        items.add((to > from) ? to - 1 : to, tgt);

        adapter.notifyDataSetChanged();
        _pendingSequence = true;
    }

    @Override
    public void onAlertDialogResult(AlertDialogFragment alertFragment, DialogResult result) {
        switch (alertFragment.getDialogId()) {
            case DIALOG_SAVE_STOP_SEQUENCE:
                // The context menu was unregistered for editing, so it is registered again
                // whatever the user answers.
                registerForContextMenu(getListView());
                switch (result) {
                    case Positive:
                        applyPendingStopSequence();
                        break;
                    case Negative:
                    default:
                        // Discarding, or dismissing by any other route, rebuilds from _data; since
                        // the drag changed only adapter rows, this restores the saved order.
                        onDataChange(_data);
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Without a route there is nothing to act on
        if (_data == null || _data.getRoute() == null) {
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu is built only for rows that carry a stop; long-pressing a header gives an empty
        // menu.
        StopListItem listItem = getListAdapter().getItem(info.position);
        Stop targetStop = listItem.getStop();

        if (targetStop != null) {
            if (_pendingSequence && showUnsavedSequenceWarning()) {
                // The stop list can't be reordered while the context menu is available, but just in case,
                // warn about the unsaved sequence.
                showUnsavedSequenceWarning();
            }

            // The full action menu is inflated first, and then each action whose rule fails for
            // this stop, route or mode is removed.
            getActivity().getMenuInflater().inflate(R.menu.stop_actions, menu);
            menu.setHeaderTitle(listItem.getContextMenuHeaderTitle());

            if (_data == null || !RouteRules.isStopCancelAllowed(_data.getRoute(), targetStop) || getMode() != StopListActivity.Mode.Standard) {
                menu.removeItem(R.id.cancel_stop);
            }

            // Position 0 is never a stop row in a built list, so move-next is removed there as a
            // guard.
            if (_data == null || !RouteRules.isStopSequenceAllowed(_data.getRoute(), targetStop) || info.position == 0 || getMode() != StopListActivity.Mode.Standard) {
                menu.removeItem(R.id.move_stop_next);
            }

            if (!RouteRules.isViewServiceHistoryAllowed(targetStop)) {
                menu.removeItem(R.id.view_history);
            }

            if (!RouteRules.isViewLocationCommentsAllowed(targetStop)) {
                menu.removeItem(R.id.view_comments);
            }

            if (_data == null || !RouteRules.isStopRedeliverAllowed(_data.getRoute(), targetStop)) {
                menu.removeItem(R.id.stop_redeliver);
            }

            if (!RouteRules.isAddStopNoteAllowed(_data.getRoute(), targetStop, ManifestHelper.currentStationaryPoint(_data.getStationaryPoints()))) {
                menu.removeItem(R.id.send_stop_note);
            }

            if (!RouteRules.isViewReceiptAllowed(_data.getRoute(), targetStop, _printTemplatesAvailable)) {
                menu.removeItem(R.id.view_receipt);
            }

            // Navigation needs all of these: the preferred navigator installed, navigation to the
            // stop allowed, manual navigation enabled, a route whose actual start time is set, and
            // sequencing allowed for the stop.
            if (!Navigator.getPreferredNavigator(getActivity()).isInstalled(getActivity()) || !RouteRules.isNavigateToStopAllowed(targetStop)
                    || !RouteRules.isManualNavigationEnabled() || _data.getRoute().getStart().getActual() == null || !RouteRules.isStopSequenceAllowed(_data.getRoute(), targetStop))
                menu.removeItem(R.id.navigate_to_location);

            // Signature is never offered from the stop list
            menu.removeItem(R.id.signature);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is read from the long-pressed row again, and its stop feeds the chosen
        // action.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        StopListItem listItem = getListAdapter().getItem(info.position);
        Stop targetStop = listItem.getStop();
        int id = item.getItemId();
        if (id == R.id.move_stop_next) {
            // Move-next, cancel and redeliver pass this fragment as callbacks; their results come
            // back through onMovedStopNext, onStopCanceled and onStopRedeliver.
            new MoveStopNextAction(getActivity(), targetStop, this).onClick();
            return true;
        } else if (id == R.id.cancel_stop) {
            new CancelStopAction(getActivity(), targetStop, this).onClick();
            return true;
        } else if (id == R.id.view_history) {
            startActivity(ViewServiceHistoryActivity.getIntent(getActivity(), targetStop.getLocation()));
            return true;
        } else if (id == R.id.view_comments) {
            Intent intent = LocationCommentsActivity.getIntent(getActivity(), targetStop.getLocation());
            startActivity(intent);
            return true;
        } else if (id == R.id.stop_redeliver) {
            new StopRedeliverAction(getActivity(), targetStop, _data.getRoute(), this).onClick();
            return true;
        } else if (id == R.id.navigate_to_location) {
            new NavigateAction(getActivity(), targetStop, _data.getRoute()).onClick();
            return true;
        } else if (id == R.id.view_receipt) {
            new ViewReportsAction(getContext(), targetStop).onClick();
            return true;
        } else if (id == R.id.send_stop_note) {
            new SendNoteAction(getContext(), targetStop).onClick();
            return true;
        } else if (id == R.id.signature) {
            new SignatureAction(getContext(), targetStop.getInternalStopId()).onClick();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onStopCanceled(Stop stopCanceled) {
        // The stop is looked up by internal id in the data's map, so the flag is set on the
        // instance that the list is built from, not on the copy the action returned.
        Stop toUpdate = _data.getStopMap().get(stopCanceled.getInternalStopId());
        toUpdate.isCanceled(true);
        onDataChange(_data);

        // Notify listeners that the manifest changed.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(
                new Intent("com.zenverix.mobile.amx.ManifestChanged").putExtra("com.zenverix.mobile.amx.ManifestChangeSource",
                        ManifestChangeSource.User));
    }

    @Override
    public void onMovedStopNext(Stop stopMovedNext) {
        Stop toUpdate = _data.getStopMap().get(stopMovedNext.getInternalStopId());
        // Counts the leading canceled or arrived stops to find the first open slot. For stops
        // [canceled, arrived, A, B, C], moving C gives index 2 and the order becomes [canceled,
        // arrived, C, A, B].
        int nextIndex = 0;
        for (Stop stop : _data.getStops()) {
            if (stop.isCanceled() || stop.isArrived()) {
                nextIndex++;
            } else {
                break;
            }
        }
        // Removal runs before insertion, so the index computed above is applied to the list
        // without the moved stop.
        _data.getStops().remove(_data.getStops().indexOf(toUpdate));
        _data.getStops().add(nextIndex, toUpdate);
        onDataChange(_data);

        // Notify listeners that the manifest changed.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(
                new Intent("com.zenverix.mobile.amx.ManifestChanged").putExtra("com.zenverix.mobile.amx.ManifestChangeSource",
                        ManifestChangeSource.User));
    }

    @Override
    public void onStopRedeliver(Stop redeliveredStop) {
        // The added stop is appended to the stops list and the list is rebuilt.
        _data.getStops().add(redeliveredStop);
        // Adding the stop to the map as well lets later cancel or move callbacks find it by
        // internal id.
        _data.getStopMap().put(redeliveredStop.getInternalStopId(), redeliveredStop);
        onDataChange(_data);

        // Notify listeners that the manifest changed.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(
                new Intent("com.zenverix.mobile.amx.ManifestChanged").putExtra("com.zenverix.mobile.amx.ManifestChangeSource",
                        ManifestChangeSource.User));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // While dragging, a click must not open details or start an action.
        if (getListView().isDragEnabled()) {
            return;
        }

        StopListItem listItem = getListAdapter().getItem(position);
        // Header rows match none of these cases and are ignored.
        switch (listItem.getItemType()) {
            case ServiceableStop:
            case NonServiceableStop:
                if (listItem.getStop() != null) {
                    showStopDetails(listItem.getStop());
                }
                break;
            case StationaryPoint:
                StopListStationaryPointItem stationaryPointItem = (StopListStationaryPointItem) listItem;
                // A stationary point row opens the action that links the point to a stop.
                new AssociateStationaryPointAction(getContext(), stationaryPointItem.getPoint()).onClick();
                break;
        }
    }

    @Override
    public void onDataChange(StopListData data) {
        _data = data;
        // Null data means the host is still loading; only the progress bar is shown, and the
        // existing rows stay as they are.
        if (data == null) {
            _progressBar.setVisibility(View.VISIBLE);
            return;
        }

        List<StopListItem> canceledItems = new ArrayList<>();
        List<StopListItem> completedItems = new ArrayList<>();
        List<StopListItem> pendingItems = new ArrayList<>();

        // Current stops.
        List<StopListItem> currentItems = new ArrayList<>();
        List<StopListItem> addedItems = new ArrayList<>();

        // IDs of the current stops, used for the initial selection.
        _currentStopIds = new ArrayList<>();

        // Separate the list into canceled stops, completed stops, remaining stops, and place a header token for each segment
        int newSequence = 0;
        // Maps each internal stop id to the new sequence number given in this pass, so later stops
        // can look up the number of their original stop.
        LongSparseArray<Integer> sequences = new LongSparseArray<>();
        for (Stop stop : _data.getStops()) {

            StopListItem item;
            // The row type comes from the stop type or the canceled flag, while the section is
            // chosen below from the stop's status; a non-serviceable stop still lands in a status
            // section.
            if (stop.getType().isABWL()) {
                item = new StopListNonServiceableItem(_data.getRoute(), stop);
            } else if (stop.isCanceled()) {
                // Canceled stops use up no sequence number, so the numbers of the other stops stay
                // consecutive.
                item = new StopListServiceableItem(_data.getRoute(), stop, -1 /* no new sequence number */, 0);
            } else {
                newSequence++;
                sequences.put(stop.getInternalStopId(), newSequence);
                // Gives the number already assigned to the stop named by this stop's original id,
                // or 0 if that stop has not appeared yet. For example, an original numbered 3 and
                // a copy numbered 7 give the copy firstSequence 3.
                int firstSequence = sequences.get(stop.getOriginalInternalStopId(), 0);
                item = new StopListServiceableItem(_data.getRoute(), stop, newSequence, firstSequence);
            }

            // Canceled is tested first, so a stop that is both canceled and completed goes to the
            // canceled section.
            if (stop.isCanceled()) {
                canceledItems.add(item);
            } else if (stop.isCompleted()) {
                completedItems.add(item);
            } else if (stop.isCurrent()) {
                currentItems.add(item);
            } else if (_additionalStopIds.contains(stop.getInternalStopId()) && ClientPreferencesManager.getInstance().getStopListGroupSelectedStops()) {
//              Stop to be added as part of the group stop.
                addedItems.add(item);
            } else {
                pendingItems.add(item);
            }
        }

        // Start re-building the list with the headers and buckets of items
        List<StopListAdapter.StopListItem> items = new ArrayList<>();
        // Reset so that a rebuild with no pending stops leaves no stale next stop.
        _nextStop = null;

        // Unknown stops
        if (!data.getStationaryPoints().isEmpty()) {
            items.add(new StopListAdapter.StopListHeaderItem(getString(R.string.unknown_stops)));
            for (StationaryPoint point : data.getStationaryPoints()) {
                // Each stationary point row also carries the location of the stop whose location
                // is nearest to it, if there is one.
                Stop closest = findClosestStop(point.getCoordinate(), _data.getStops());
                items.add(new StopListAdapter.StopListStationaryPointItem(point, closest != null ? closest.getLocation() : null));
            }
        }

        // Current Stops
        if (currentItems.size() > 0) {
            int headerStringResId;
            if (getMode() == StopListActivity.Mode.EditGroupStop) {
                headerStringResId = R.string.current_grouped_stop;
            } else {
                headerStringResId = R.string.current_stop;
            }

            items.add(new StopListAdapter.StopListHeaderItem(getString(headerStringResId), TAG_CURRENT_STOP));
            for (StopListItem item : currentItems) {
                if (item.getStop() != null) {
                    // Undeliverable current stops are never added to the initial selection. They
                    // are shown only in Standard and EditGroupStop modes and are left out in the
                    // other modes.
                    if (!item.getStop().isUndeliverable()) {
                        items.add(item);
                        _currentStopIds.add(item.getStop().getInternalStopId());
                    } else if (getMode() == StopListActivity.Mode.Standard || getMode() == StopListActivity.Mode.EditGroupStop) {
                        items.add(item);
                    }
                }
            }
        }

        // Added Stops
        if (!_additionalStopIds.isEmpty() || getMode() == StopListActivity.Mode.EditGroupStop || getMode() == StopListActivity.Mode.SelectGroupStops) {
            if (ClientPreferencesManager.getInstance().getStopListGroupSelectedStops()) {
                items.add(new StopListAdapter.StopListHeaderItem(getString(R.string.added_stops), TAG_ADDED_STOPS));
            }
            items.addAll(addedItems);
        }

        // Pending Stops
        if (pendingItems.size() > 0) {
            items.add(new StopListAdapter.StopListHeaderItem(getString(R.string.pending_stops), TAG_REMAINING_STOPS));

            // pending items are populated in sequence order, so first item is next stop
            _nextStop = pendingItems.get(0).getStop();

            items.addAll(pendingItems);
        }

        // Completed Stops
        if (completedItems.size() > 0) {
            items.add(new StopListAdapter.StopListHeaderItem(getString(R.string.completed_stops)));
            items.addAll(completedItems);
        }

        // Canceled Stops
        if (canceledItems.size() > 0) {
            items.add(new StopListAdapter.StopListHeaderItem(getString(R.string.canceled_stops)));
            items.addAll(canceledItems);
        }

        StopListAdapter adapter = getListAdapter();
        ArrayList<Long> initialCheckedStopIds = null;

        // Set checked stops.
        if (getMode() == StopListActivity.Mode.SelectGroupStops || getMode() == StopListActivity.Mode.EditGroupStop) {
            // Scenario 1: Current stops are present
            if (_currentStopIds.size() > 0) {
                // Pass the current stop IDs as checked to adapter.
                initialCheckedStopIds = new ArrayList<>(_currentStopIds);
            }
            // Scenario 2: No current stop, pending stops are present
            else {
                // Pass the next stop ID as checked to adapter.
                initialCheckedStopIds = new ArrayList<>();
                if (_nextStop != null) {
                    initialCheckedStopIds.add(_nextStop.getInternalStopId());
                }
            }
        }

        // No adapter yet, create one.
        if (adapter == null) {
            LocationWithDetails location = LocationService.getCurrentLocation();
            adapter = new StopListAdapter(getActivity(), items, getMode(), initialCheckedStopIds);

            if (location != null) {
                adapter.setCurrentCoordinate(CoordinateUtil.convertFromLocation(location));
            }

            setListAdapter(adapter);
        } else {
            if (initialCheckedStopIds != null) {
                adapter.setInitialSelectedStopIds(initialCheckedStopIds);
            }

            adapter.swapItems(items);
        }

        adapter.setDelegate(this);

        getListView().setVisibility(View.VISIBLE);
        _progressBar.setVisibility(View.GONE);
        // Any rebuild replaces dragged rows with the data's order, so no unsaved sequence is left.
        _pendingSequence = false;

        if (RouteRules.displayRouteDetailsOnStopList()) {
            Route route = _data.getRoute();
            // The short route name is set as the header text even when the details turn out empty
            // and both views are hidden.
            RoutePresenter routePresenter = new RoutePresenter(route);
            _routeDetailsHeader.setText(routePresenter.getShortName());

            RoutePresenter presenter = new RoutePresenter(route);
            CharSequence routeDetails = presenter.getDetails(false);
            if (routeDetails.length() > 0) {
                _routeDetailsHeader.setVisibility(View.VISIBLE);
                _routeDetails.setVisibility(View.VISIBLE);
                _routeDetails.setText(routeDetails);
            } else {
                _routeDetailsHeader.setVisibility(View.GONE);
                _routeDetails.setVisibility(View.GONE);
            }
        }

        // A rebuild always ends edit mode, and the menu is invalidated so that edit and save are
        // worked out again for the new next stop.
        getListView().setDragEnabled(false);

        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onSelectedStopsChanged(StopListItem fromItem, Long stopId, boolean itemChecked) {
        _logger.debugFormat("onSelectedStopsChanged: %s, %d, %s", fromItem.toString(), stopId, String.valueOf(itemChecked));

//      Check for relevant modes only. Standard mode doesn't allow for selections.
        if (getMode() != StopListActivity.Mode.EditGroupStop && getMode() != StopListActivity.Mode.SelectGroupStops) {
            return;
        }

//      Check for stop and ID.
        Stop stop = fromItem.getStop();
        if (stop == null || stopId == null) {
            _logger.warnFormat("onSelectedStopsChanged, item doesn't have a stop attached or stop ID is missing.");
            return;
        }

        // Current stops always stay selected and never enter _additionalStopIds.
        boolean isCurrentStop = fromItem.getStop().isCurrent();
//      Addition logic
        if (isCurrentStop) {
//          Current stop is always selected, this is a no-op.
            _logger.debug("onSelectedStopsChanged, a current stop is (un)checked, no action is necessary.");
            return;
        } else if (itemChecked) {
            // Duplicate checks and unchecks are logged and ignored, so the set stays consistent
            // with the adapter's checks.
            if (_additionalStopIds.contains(stopId)) {
                _logger.warnFormat("onSelectedStopsChanged, stop %d was checked, but it's already present in _additionalStopIds.", stopId);
            } else {
                _additionalStopIds.add(stopId);
            }
        } else {
            if (!_additionalStopIds.contains(stopId)) {
                _logger.warnFormat("onSelectedStopsChanged, stop %d was unchecked, but wasn't present in _additionalStopIds.", stopId);
            } else {
                _additionalStopIds.remove(stopId);
            }
        }

//      Re-sort items only if grouped list is enabled.
        if (ClientPreferencesManager.getInstance().getStopListGroupSelectedStops()) {
//          Remove from the list; it is re-inserted into its new section below.
            StopListAdapter adapter = getListAdapter();
            // The row is taken out before the search so the scan does not find it; it is then put
            // back in the section that matches its new state.
            adapter.remove(fromItem);

            // Place the stop to its place in the list.
            // Do a simple search through all the items. We need to find the first item that is a stop
            // and has higher sequence number.
            List<StopListItem> items = adapter.getItems();
            int firstItemIndex = -1;

//          Find the section we're currently searching in.
            for (int i = 0; i < items.size(); i++) {
                StopListItem item = items.get(i);

//              Only headers mark sections
                if (item.getItemType() != StopListItemType.Header) {
                    continue;
                }

                int tag = ((StopListHeaderItem) item).getTag();

//              Judging only from header, we can tell if we're in the correct section.
                // A checked stop goes to the added stops section, an unchecked one back to the pending stops section.
                if (itemChecked && tag == TAG_ADDED_STOPS || !itemChecked && tag == TAG_REMAINING_STOPS) {
                    firstItemIndex = i;
                    break;
                }
            }

            // With no matching section header, the search starts from the top of the list.
            if (firstItemIndex < 0) {
                _logger.warnFormat("onSelectedStopsChanged, can't find a section for stop %d.", stopId);
                firstItemIndex = 0;
            }

//          Search through remaining items in the list and store insert index in front of the first item with higher sequence number.
            int insertIndex = -1;
            // Stops at the first row in the section with a higher actual sequence. For a checked
            // stop with sequence 5, where the added header at 4 is followed by sequences 3 and 7,
            // the search gives index 6, just before the 7.
            for (int i = firstItemIndex; i < items.size() - 1; i++) {
                StopListItem currentItem = items.get(i);
                StopListItem nextItem = items.get(i + 1);

//              Two adjacent non-stop items mark an empty section; insert here.
                if ((currentItem.getStop() == null && nextItem.getStop() == null)) {
                    // A header directly followed by a non-stop row is an empty section, so the
                    // stop becomes its only row.
                    insertIndex = i + 1;

                    break;
                }

                // A following header or other non-stop row ends the section, so the stop goes last
                // within it.
                if (nextItem == null || nextItem.getStop() == null) {
                    insertIndex = i + 1;

                    break;
                }

//              Search for the next node in the sequence. We need to find the first item with higer sequence number.
                if (nextItem.getStop().getActualSequence() > stop.getActualSequence()) {
                    insertIndex = i + 1;

                    break;
                }
            }

            // With no higher-sequence stop or later header found, the item goes at the end of the list.
            if (insertIndex < 0) {
                // No stop with a higher sequence and no later header were found, which happens
                // when the section is at the bottom of the list.
                insertIndex = items.size();
            }

            if (insertIndex == items.size()) {
                getListAdapter().add(fromItem);
            } else {
                getListAdapter().insert(fromItem, insertIndex);
            }
        }
    }

    @Override
    public void onStopCheckedChanged(StopListItem item, boolean itemChecked) {
        _logger.debugFormat("onCurrentStopDeselected: %s", item);

        Stop stop = item.getStop();
        if (stop == null) {
            _logger.warnFormat("Stop item doesn't have a stop assigned.");
            return;
        }

        // Check changes matter only when editing an existing group stop; in the other modes this
        // method does nothing.
        if (getMode() == StopListActivity.Mode.EditGroupStop) {
            if (itemChecked) {
                // Reset the undeliverable flags on the stop
                stop.setUndeliverableCode(null);
                stop.isRedelivered(false);
                stop.isUndeliverable(false);
            } else if (stop.isCurrentGroupStop()) {
                if (RouteRules.isDriverAllowedToUndeliverStops()) {
                    AlertDialogFragment stopRedeliverFragment = AlertDialogFragment.newInstance(0, null,
                            getString(R.string.prompt_redeliver_stop),
                            getString(R.string.yes),
                            getString(R.string.cancel_dialog),
                            getString(R.string.no),
                            true,
                            (dialog, which) -> {
                                // The neutral button is Cancel and leaves the flags unchanged; the
                                // final callback re-selects the stop, so its row goes back to
                                // checked.
                                if (which == DialogInterface.BUTTON_NEUTRAL) {
                                    dialog.cancel();
                                } else {
                                    // YES: redeliver and undeliver
                                    // NO: undeliver
                                    stop.isRedelivered(which == DialogInterface.BUTTON_POSITIVE);
                                    stop.isUndeliverable(true);

                                    // Launch undeliverable dialog
                                    ManifestProvider provider = new ManifestProvider();
                                    // If there are no undeliverable codes to pick from, the stop
                                    // is left undeliverable with no code; otherwise the picked
                                    // code is stored on the stop.
                                    List<UndeliverableStopCode> loadedCodes = provider.getUndeliverableStopCodes();
                                    if (loadedCodes.size() > 0) {
                                        UndeliverableStopDialog undeliverableStopDialog = new UndeliverableStopDialog(getContext(), loadedCodes,
                                                undeliverableStopCode -> stop.setUndeliverableCode(undeliverableStopCode.getCode()));
                                        undeliverableStopDialog.show();
                                    } else {
                                        stop.setUndeliverableCode(null);
                                    }
                                }
                            },
                            (dialogInterface) -> getListAdapter().setStopSelected(stop.getInternalStopId(), true));
                    stopRedeliverFragment.show(getFragmentManager(), null);
                    stopRedeliverFragment.setTargetFragment(this, 0);
                } else {
                    // Not allowed to prompt: redeliver and undeliver.
                    stop.isRedelivered(true);
                    stop.isUndeliverable(true);
                }
            }
        }
    }

    private void showButtonText(TextView textView, int resourceId) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(TextAliasHelper.getInstance().getString(resourceId));
    }

    private ArrayList<Long> getSelectedStopIds() {
        // The adapter keeps the checked state; this getter reads the adapter's checked ids.
        return getListAdapter().getSelectedStopIds();
    }

    private List<Stop> getUndeliveredStops() {
        // Scans the rows shown now, so only undeliverable stops still in the list are returned.
        List<StopListItem> listItems = getListAdapter().getItems();
        List<Stop> result = new ArrayList<>();
        for (StopListItem item : listItems) {
            if (item.getStop() != null && item.getStop().isUndeliverable()) {
                result.add(item.getStop());
            }
        }
        return result;
    }

    @Override
    public DraggableListView getListView() {
        // The layout is expected to hold a DraggableListView; the cast gives access to drag state
        // and listeners.
        return (DraggableListView) super.getListView();
    }

    @Override
    public StopListAdapter getListAdapter() {
        return (StopListAdapter) super.getListAdapter();
    }

    /**
     * Handles the onBackPressed event
     *
     * @return true if the back press was consumed. false if the activity should handle the back press
     * <p/>
     * The back press will be consumed if there is an unsaved stop sequence change that needs resolution
     */
    public boolean onBackPressed() {
        // When confirmation dialogs are disabled, the warning saves at once and returns false, so
        // the back press still goes through.
        return _pendingSequence && showUnsavedSequenceWarning();
    }

    private final BroadcastReceiver _locationChangedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            // Updates without a location extra are ignored.
            Location location = intent.getParcelableExtra("com.zenverix.mobile.amx.services.LocationService.CurrentLocation");
            if (location != null) {
                onCurrentLocationChanged(CoordinateUtil.convertFromLocation(location));
            }
        }
    };

    private void showStopDetails(Stop stop) {

        // Create a fake 'manifest' that just contains the stop to display.
        Manifest fakeManifest = new Manifest(_data.getRoute(), new ArrayList<Stop>());
        fakeManifest.getStops().add(stop);

        // In any selection mode the details screen opens with its action bar disabled.
        boolean disableActionBar = getMode() != StopListActivity.Mode.Standard;

        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.fragment_container,
                StopDetailsFragment.create(fakeManifest, disableActionBar))
                .addToBackStack(null)
                .commit();
        // Runs the replace at once, so the details fragment is in place when this method returns.
        fm.executePendingTransactions();
    }

    /**
     * Displays a warning to the user that they have unsaved stop sequence changes
     *
     * @return true if the dialog is shown, false if no dialog was shown.
     */
    private boolean showUnsavedSequenceWarning() {
        // With confirmations off, the pending order is saved without asking.
        if (!RouteRules.areConfirmationDialogsEnabled()) {
            applyPendingStopSequence();
            return false;
        } else {
            AlertDialogFragment saveChangesFragment = AlertDialogFragment.newInstance(DIALOG_SAVE_STOP_SEQUENCE, null,
                    getString(R.string.warning_unsaved_stop_sequence),
                    getString(R.string.yes), null, getString(R.string.discard), false);
            // The request code matches the dialog id, so onAlertDialogResult routes the answer to
            // the save-sequence case.
            saveChangesFragment.setTargetFragment(this, DIALOG_SAVE_STOP_SEQUENCE);
            saveChangesFragment.show(getFragmentManager(), null);
            return true;
        }
    }

    /**
     * Persists the stop sequence changes to the manifest.
     */
    private void applyPendingStopSequence() {
        // collect the stops and reset their sequence
        ArrayList<Stop> pendingStops = new ArrayList<>();
        ArrayList<Long> sequences = new ArrayList<>();

        // Starts after the completed stops. With 2 completed and 3 pending rows, the pending stops
        // later get sequences 2, 3 and 4 in their dragged order, and canceled stops are skipped.
        int sequence = 0;
        for (StopListAdapter.StopListItem item : getListAdapter().getItems()) {
            Stop stop = item.getStop();

            if (stop != null && !stop.isCanceled()) {
                if (stop.isCompleted()) {
                    sequence++;
                } else {
                    pendingStops.add(stop);
                    sequences.add(stop.getInternalStopId());
                }
            }
        }

        // Validate the sequence
        ManifestProvider mp = new ManifestProvider();
        // An invalid order is rejected and the list is rebuilt from _data, which throws the drag
        // away.
        if (!mp.isStopSequenceValid(sequences, ManifestChangeSource.User)) {
            String msg = String.format(getString(R.string.chained_order_invalid_sequence));
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

            onDataChange(_data);
            return;
        }

        // Persist the sequence
        for (Stop stop : pendingStops) {
            // Sequences are written onto the same stop objects held in _data, so the sort below
            // follows the new order.
            stop.setActualSequence(sequence++);
        }

        // If the action is allowed save it.
        if (sequences.size() > 1) {
            ManifestManipulator manipulator = new ManifestManipulator();
            if (manipulator.updateStopSequence(sequences, ManifestChangeSource.User) == StopSequenceResult.Updated) {
                Toast.makeText(getActivity(), getString(R.string.stop_sequence_updated), Toast.LENGTH_SHORT).show();
            }
        }

        // Re-sort the stops
        Collections.sort(_data.getStops(), Stop.ACTUAL_SEQUENCE_ORDER);
        onDataChange(_data);
    }

    private void onEditStoplistSelected() {
        // Dropping the context menu frees the long press for starting drags, and the menu is
        // invalidated so edit turns into save.
        unregisterForContextMenu(getListView());
        getListView().setDragEnabled(true);

        getListAdapter().notifyDataSetChanged();
        getActivity().supportInvalidateOptionsMenu();
    }

    private void onSaveStoplistSelected() {
        // Ends edit mode before saving; applyPendingStopSequence then rebuilds the list from
        // _data.
        registerForContextMenu(getListView());
        getListView().setDragEnabled(false);

        applyPendingStopSequence();
        getListAdapter().notifyDataSetChanged();
        getActivity().supportInvalidateOptionsMenu();
    }

    private void onMapStopsSelected() {
        Route route = _data.getRoute();
        Uri rmvUri = ConfigurationManager.getInstance().getRmvUri();

        // With no route or no configured map address, the menu action does nothing.
        if (route == null || rmvUri == null)
            return;

        String date = DateUtil.formatDateByLocale(route.getDate(), 3, Locale.getDefault());

        // The address is the configured base plus the path RouteDetailsMap, the employee region
        // and the formatted route date, with the route id as a query parameter.
        Intent mapStops = new Intent(Intent.ACTION_VIEW,
                rmvUri.buildUpon()
                        .appendEncodedPath("RouteDetailsMap")
                        .appendEncodedPath(new ManifestProvider().getEmployee().getRegion())
                        .appendEncodedPath(date)
                        .appendQueryParameter("routeId", route.getId())
                        .build());

        PackageManager pm = getActivity().getPackageManager();
        // The intent is started only if some installed app can handle it, so a missing viewer
        // makes the action a no-op.
        if (mapStops.resolveActivity(pm) != null)
            startActivity(mapStops);
    }

    private void onCurrentLocationChanged(Coordinate coordinate) {
        StopListAdapter adapter = getListAdapter();
        // Location updates that arrive before the first data push are dropped; the adapter gets
        // the current location when it is created.
        if (adapter == null) {
            return;
        }

        adapter.setCurrentCoordinate(coordinate);
        adapter.notifyDataSetChanged();
    }

    private Stop findClosestStop(Coordinate targetCoordinate, List<Stop> stops) {
        Stop closestStop = null;
        // Linear scan where a strictly smaller distance wins, so on a tie the earlier stop is
        // kept. An empty list returns null.
        double closestDistance = Double.MAX_VALUE;
        for (Stop stop : stops) {
            Coordinate stopCoordinate = stop.getLocation().getCoordinate();
            double distance = CoordinateUtil.distanceBetween(stopCoordinate, targetCoordinate);
            if (distance < closestDistance) {
                closestDistance = distance;
                closestStop = stop;
            }
        }
        return closestStop;
    }

    private StopListActivity.Mode getMode() {
        // A detached fragment falls back to Standard so that lifecycle callbacks after detach do
        // not fail on a null activity.
        if (getActivity() == null) {
            return StopListActivity.Mode.Standard;
        }

        return ((StopListActivity) getActivity()).getMode();
    }
}
