/*
 * Shows the quantity items under a chosen root item as a list with a header view for the root, and
 * lets the user sort, search, hide, scan and act on those items. The hosting activity loads the
 * item tree and calls onQuantityItemLoaded, which builds a CombinedListAdapter whose
 * CombinedListFilter computes the visible rows and hands them back through onValuesFiltered. Menu
 * choices and dialog results update the fragment's fields, push options into the adapter's filter,
 * and call applyFilters to run it again with the current search text. Scanned barcodes are matched
 * against the loaded root; matches are marked as scanned and then checked off or incremented
 * through the activity delegate, while misses may start background tasks that search other stops
 * or add a line item. The delegate is held only between onResume and onPause, and a static
 * quantity cache and reason-code list are shared by the fragment, its adapter and the item views.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.CombinedListFilter.CombinedListFilterOptions;
import com.zenverix.mobile.amx.CombinedListFilter.CombinedListFilterResultsValues;
import com.zenverix.mobile.amx.CombinedListFilter.ICombinedListFilterListener;
import com.zenverix.mobile.amx.businesslogic.ClientPreferencesManager;
import com.zenverix.mobile.amx.businesslogic.ClientPreferencesManager.QuantityItemSorting;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.QuantityHelper;
import com.zenverix.mobile.amx.businesslogic.ReasonCodeHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.ResultTask;
import com.zenverix.mobile.amx.ui.actions.CancelOrderAction;
import com.zenverix.mobile.amx.ui.actions.UpdateGroupStopsAction;
import com.zenverix.mobile.amx.ui.presenters.QuantityItemPresenter;
import com.zenverix.mobile.amx.ui.presenters.QuantityPresenter;
import com.zenverix.mobile.amx.ui.presenters.ServiceLocationPresenter;
import com.zenverix.mobile.amx.ui.presenters.UserDefinedPresenter;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.CombinedListItemView;
import com.zenverix.mobile.amx.ui.widget.CombinedListItemView.ICombinedListItemViewDelegate;
import com.zenverix.mobile.amx.ui.widget.QuantityReasonCodeSelectionDialog;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItem.QuantityItemField;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.hardware.Platform;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A view that shows a list of {@link QuantityItem} objects.
 */
public class CombinedListFragment extends ScannerListFragment implements MultiChoiceDialogFragment.IMultiChoiceDialogFragmentDelegate, IQuantityItemActivity.IQuantityItemFragment,
        BaseSelectionDialog.OnClickListener<QuantityReasonCode> {
    /**
     * The primary usage mode for the fragment.
     * <p/>
     * This is different than the route-wide [CombinedList:Mode], which uses [CombinedList:DetailLevel] to determine whether to show a
     * flat or hierarchical list.
     */
    public enum CombinedListMode {
        /**
         * CombinedList will show items for the current delivery stop, with order and line items.
         */
        Deliver,

        /**
         * CombinedList will show items for all pending deliveries, according to the route-wide [CombinedList:DetailLevel] setting.
         */
        ScanOn,

        /**
         * CombinedList will show items for all remaining deliveries (excluding stops with 'Deliver To Depot' delivery action), according to the route-wide
         * [CombinedList:DetailLevel] setting.
         */
        ScanOff,

        /**
         * CombinedList will show items for the current stop, order, or line item, according to the route-wide [CombinedList:DetailLevel]
         * setting.
         */
        Inventory,

        /**
         * CombinedList will show items for the current group of stops, with order and line items.
         */
        DeliverGroup,

        /**
         * CombinedList will show items for the current group of stops, with order and line items, or a single stop, according to the route-wide
         * [CombinedList:DetailLevel] setting.
         */
        PreDeliver,

        /**
         * A version of [CombinedList:ScanOn] that distinguishes between returns at mid-route depots and
         * receiving freight for the next day's route.
         */
        ScanOnMidRouteDepot;

        /**
         * Retrieve the {@see Quantity#componentPart} value appropriate for the mode.
         *
         * @return A {@see Quantity#componentPart} value.
         */
        public Quantity.ComponentPart toQuantityComponent() {
            // Both scan-on variants record the loaded part, scan-off records the unloaded part,
            // and pre-delivery records the unloaded-for-delivery part. Every other mode, including
            // any mode added later (through default), records the actual part, which is also the
            // part onSelectionClicked writes reason codes to.
            switch(this) {
                case ScanOn:
                case ScanOnMidRouteDepot:
                    return Quantity.ComponentPart.Loaded;

                case ScanOff:
                    return Quantity.ComponentPart.Unloaded;

                case PreDeliver:
                    return Quantity.ComponentPart.UnloadedForDelivery;

                case Deliver:
                case DeliverGroup:
                case Inventory:
                default:
                    return Quantity.ComponentPart.Actual;
            }
        }

        /**
         * Determine if the current mode supports surveys (either stop or item based).
         *
         * @return True if surveys are supported; else, false.
         */
        public boolean supportsSurveys() {
            // Only the three modes used at the customer's stop report survey support;
            // onQuantityItemLoaded also requires item-based surveys on the root before it shows
            // the task column for survey reasons alone.
            return this == CombinedListMode.Deliver || this == CombinedListMode.DeliverGroup || this == CombinedListMode.PreDeliver;
        }

        /**
         * Determine if the current mode supports signature capture.
         *
         * @return True if signatures are supported; else, false.
         */
        public boolean supportsSignature() {
            // Group delivery always supports signatures, single-stop delivery supports them only
            // when the route rule enables order signatures, and every other mode returns false.
            return this == CombinedListMode.DeliverGroup || (this == CombinedListMode.Deliver && RouteRules.isOrderSignaturesEnabled());
        }

        /**
         * Determine if the current mode is used for Delivery or Group Entry.
         *
         * @return True if the mode is a delivery one; otherwise, False.
         */
        public boolean isDeliveryMode() {
            return this == Deliver || this == DeliverGroup;
        }

        /**
         * Determine if the a new quantity item can be added
         *
         * @return True if item can be added; otherwise, False.
         */
        public boolean isAddAllowed() {
            // Same two modes as isDeliveryMode. The options menu and the context menu use this to
            // decide whether their add-item entries are kept.
            return this == Deliver || this == DeliverGroup;
        }
    }

    /**
     * Bundle keys for state written in onSaveInstanceState; the filter values are read back in
     * onCreate, and mode and root identity are read back in onActivityCreated.
     */
    private static final String KEY_MODE = "Mode";
    private static final String KEY_ROOT_IDENTITY = "RootIdentity";
    private static final String KEY_FILTER_QUERY = "FilterQuery";
    private static final String KEY_SELECTED_FILTERS = "SelectedFilters";
    private static final String KEY_SELECTED_HIDE_COMPLETED = "SelectedHideCompleted";
    /**
     * Argument keys written once by create and read on demand by forceOrdersWithLineItems and
     * isReadOnly, which both need the arguments bundle to be present.
     */
    private static final String ARG_FORCE_ORDERS_WITH_LINE_ITEMS = "ForceOrdersWithLineItems";
    private static final String ARG_READ_ONLY = "ReadOnly";
    /**
     * Fragment-manager tags for the two multi-choice dialogs, built from the class name so they do
     * not collide with other fragments' tags.
     */
    private static final String TAG_FILTER_PICKER_DIALOG = CombinedListFragment.class.getName() + ".FilterPicker";
    private static final String TAG_HIDE_COMPLETED_PICKER_DIALOG = CombinedListFragment.class.getName() + ".HideCompletedPicker";
    /**
     * Ids passed to MultiChoiceDialogFragment and switched on in onMultiChoiceDialogResult, which
     * is how the filter picker and the hide-completed picker are told apart when both report to
     * this fragment.
     */
    private static final int DIALOG_ID_FILTER_PICKER = 0;
    private static final int DIALOG_ID_HIDE_COMPLETED = 1;

    /**
     * Set by create, restored from saved state in onActivityCreated, and switched to DeliverGroup
     * when a scanned stop is grouped from single-stop delivery; menu, scan and filter choices all
     * read it.
     */
    private CombinedListMode _mode;
    /**
     * Header view that shows the root item itself above the list; clicking it is routed to the
     * delegate in onActivityCreated.
     */
    private CombinedListItemView _rootView;
    private View _progressContainer;
    /**
     * Column headers for the three sizes and the task column; onQuantityItemLoaded hides size
     * three when the task column and sizes one and two are all visible.
     */
    private TextView _sizeHeader1;
    private TextView _sizeHeader2;
    private TextView _sizeHeader3;
    private View _taskHeader;

    /**
     * Identifies the subtree to show; null means the whole loaded tree is the root.
     */
    private QuantityItemIdentity _rootIdentity;
    /**
     * Root item resolved by the last load. onQuantityItemLoaded compares it by reference with the
     * newly resolved root to decide whether a new adapter is needed.
     */
    private QuantityItem _rootItem;
    /**
     * Identity of the row the context menu was opened on, used by the add-item and send-note
     * actions.
     */
    private QuantityItemIdentity _identity;

    /**
     * Row chosen from the context menu; the cancel, uncancel and reason-code actions act on it
     * after their dialogs return, so it must stay set until they finish.
     */
    private QuantityItem _selectedQuantityItem;

    /**
     * Barcode waiting to be matched after the next load. FindItemForGroupTask stores it here, and
     * onQuantityItemLoaded matches it against a newly built root and then clears it.
     */
    private String _scanData;
    /**
     * First visible row and that row's top offset, saved before a reload or pause and replayed
     * afterwards so the list does not jump.
     */
    private int _scrollPosition;
    private int _scrollTop;
    /**
     * Activity callbacks for item clicks, check-offs, increments and adds; set in onResume and
     * cleared in onPause, so it is null while the fragment is paused.
     */
    private IQuantityItemActivity _delegate;
    /**
     * Single-thread executor, so manifest writes from cancel, uncancel and reason-code changes run
     * off the UI thread one at a time, in the order they were requested.
     */
    private ExecutorService _updateExecutor;
    private boolean _showTasks;

    /**
     * Local broadcast action that signals changed survey assignments; the receiver below reloads
     * the list when it arrives.
     */
    private final IntentFilter _surveysChangedFilter = new IntentFilter("com.zenverix.mobile.amx.SurveyAssignmentsUpdated");
    private final BroadcastReceiver _surveysChangedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            // The action is checked again here because the receiver object is only meaningful for
            // this one filter.
            if (_surveysChangedFilter.matchAction(intent.getAction())) {
                FragmentActivity activity = getActivity();
                if(activity != null) {
                    // Restarting loader 0 with the activity as its callbacks reloads the item
                    // tree, which leads back to onQuantityItemLoaded with the new survey data. A
                    // detached fragment has no activity and skips the reload.
                    activity.getSupportLoaderManager().restartLoader(0, new Bundle(), (CombinedListActivity)getActivity());
                }
            }
        }
    };
    /**
     * Starts as identifier sorting; onQuantityItemLoaded then applies the saved preference, or
     * identifier sorting again when the saved one is not valid at the current detail level.
     */
    private QuantityItemSorting _currentSorting = QuantityItemSorting.AlphabeticalIdentifier;
    /**
     * These flags mirror the checked state of the hide menu items; onPrepareOptionsMenu reads them
     * back so the checkboxes match after the menu is rebuilt.
     */
    private boolean _isHideCompleted = false;
    private boolean _isHideCancelled = false;
    private boolean _isHideItemsWithoutReasonCodes = false;
    private boolean _isHideItemsWithoutOSD = false;
    /**
     * Search text from the SearchView, passed to the filter on every applyFilters call and kept
     * across recreation through the saved state.
     */
    private String _filterQuery = "";
    /**
     * Lazily built lists that define the order of the filter-picker entries: all item fields
     * first, then the user-defined fields. _selectedFilters is indexed in that same combined
     * order.
     */
    private ArrayList<UserDefined.Type> _filterableUdfs;
    private ArrayList<QuantityItem.QuantityItemField> _filterableQuantityItemFields;
    private boolean[] _selectedFilters;
    /**
     * Lazily built list of levels offered in the hide-completed picker; _selectedHideCompleted is
     * indexed in the same order.
     */
    private ArrayList<DetailLevel> _detailLevelsToHide;
    private boolean[] _selectedHideCompleted;
    /**
     * Static, so every instance shares it. onQuantityItemLoaded replaces it with an empty table on
     * each load, and the adapter's filter, the item views and the already-checked test all receive
     * it, keyed by item key and detail level.
     */
    private static Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean> _quantityCache;
    /**
     * Static list loaded in onActivityCreated and handed to the header view, every row view and
     * the already-checked test in checkoffMatchingItems.
     */
    private static List<QuantityReasonCode> _reasonCodes;

    /**
     * Gathers the order-level rows currently in the list in the background, then shows a picker of
     * their order ids. Choosing one asks the delegate to add the scanned barcode as a new item
     * under that order.
     */
    private final class AddLineItemToOrderTask extends ResultTask<Void, List<QuantityItemIdentity>> {

        /**
         * The task's own copy of the barcode, so it is still available when the user picks an
         * order from the dialog.
         */
        private String _scanData;

        AddLineItemToOrderTask(String scanData) {
            _scanData = scanData;
        }

        @Override
        protected List<QuantityItemIdentity> doInBackground() {
            List<QuantityItemIdentity> orderIds = new ArrayList<>();
            // Reads the adapter's filtered rows, so orders hidden by the current search text or
            // hide options are not offered, and an empty list gives an empty picker.
            for (int i = 0; i < getListAdapter().getCount(); i++) {
                QuantityItem orderToAdd = (QuantityItem) getListAdapter().getItem(i);
                if (orderToAdd.getDetailLevel() == DetailLevel.Order) {
                    orderIds.add(orderToAdd);
                }
            }
            return orderIds;
        }

        protected void onComplete(ResultTask.AsyncResult<List<QuantityItemIdentity>> result) {
            final List<QuantityItemIdentity> orders = result.get();
            CharSequence[] ids = new CharSequence[orders.size()];
            for (int i = 0; i < orders.size(); i++) {
                // Picker entries keep the order of the collected rows, so the dialog's which index
                // maps straight back to the matching order in the list.
                ids[i] = orders.get(i).getOrderId();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.add_scanned_item_to_order);
            builder.setItems(ids, (dialog, which) -> _delegate.onAddNewItem(orders.get(which), _scanData));
            builder.show();
        }

    }

    /**
     * Searches the whole scanning item tree for the barcode and, when a match lies on a stop that
     * is neither arrived nor cancelled, offers to add that stop to the current group.
     */
    private final class FindItemForGroupTask extends ResultTask<Void, Stop> {

        public FindItemForGroupTask(String scanData) {
            // This class declares no field of its own, so the barcode is stored in the fragment's
            // _scanData, where onComplete and the next load also read it.
            _scanData = scanData;
        }

        @Override
        protected Stop doInBackground() {
            ManifestProvider manifestProvider = new ManifestProvider();
            QuantityItem quantityItem;
            // Every match is visited and the last qualifying one in iteration order wins. For
            // example, matches on an arrived stop A and pending stops B and C, visited in that
            // order, return C; if none qualify the result is null.
            Collection<QuantityItem> result = manifestProvider.getScanningQuantityItemTree(false).findItemsByBarcode(_scanData);
            Iterator<QuantityItem> it = result.iterator();
            Stop stop = null;
            while (it.hasNext()) {
                quantityItem = it.next();
                Stop scannedStop = manifestProvider.getStop(quantityItem.getInternalStopId());
                if (!scannedStop.isArrived() && !scannedStop.isCanceled()) {
                    stop = scannedStop;
                }
            }
            return stop;
        }

        protected void onComplete(ResultTask.AsyncResult<Stop> result) {
            final Stop scannedStop = result.get();
            if(scannedStop == null) {
                // No pending stop carries the barcode, so the user is told and the held barcode is
                // cleared so a later load does not match it.
                DialogHelper.showMessageBox(getContext(), getString(R.string.scanned_item_not_found_on_any_pending_stops, _scanData));
                _scanData = null;
                return;
            }

            ServiceLocationPresenter locationPresenter = new ServiceLocationPresenter(scannedStop.getLocation());

            // The mode is captured before the prompt, so the callback acts on the mode the message
            // was built for even though setMode below changes the field.
            final CombinedListMode deliverMode = _mode;
            String message = deliverMode == CombinedListMode.DeliverGroup ?
                    getString(R.string.found_scanned_item_add_stop_to_group_prompt, locationPresenter.getLongName()) :
                    getString(R.string.found_scanned_item_create_group_stop_prompt, locationPresenter.getLongName());
            DialogHelper.showConfirmationDialog(getActivity(), message, (result1) -> {
                if (result1 == DialogHelper.DialogResult.Positive) {
                    //first switch to Group mode if coming from the main Deliver view
                    if (deliverMode == CombinedListMode.Deliver) {
                        //set the correct action
                        Intent intent = getActivity().getIntent();
                        // From single-stop delivery, the activity intent action and the fragment
                        // mode both switch to group delivery. A new group-level identity then
                        // becomes the root for both, so the reload after grouping shows the whole
                        // group.
                        intent.setAction(CombinedListActivity.ACTION_DELIVER_GROUP);
                        setMode(CombinedListMode.DeliverGroup);

                        //fabricate a group level identity
                        QuantityItemIdentity groupIdentity = new QuantityItemIdentity();
                        setRootIdentity(groupIdentity);
                        ((CombinedListActivity) getActivity()).setRootIdentity(groupIdentity);
                    }

                    //get the current grouped stops
                    ManifestProvider manifestProvider = new ManifestProvider();
                    // The ids of the stops currently grouped are sent together with the scanned
                    // stop's id, so the resulting group holds all of them.
                    List<Stop> currentStops = manifestProvider.getCurrentStops();
                    List<Long> stopIds = new ArrayList<>();
                    for (Stop stop1 : currentStops) {
                        stopIds.add(stop1.getInternalStopId());
                    }
                    //add the newly grouped stop
                    stopIds.add(scannedStop.getInternalStopId());

                    //group the original stops along with newly scanned stop
                    UpdateGroupStopsAction updateGroupStopsAction = new UpdateGroupStopsAction(getContext(),
                            stopIds, new ArrayList<>(), (success, additionalInfo) -> {
                        if (success) {
                            // The loader is restarted only when the grouping succeeded, which
                            // rebuilds the list from the new group through onQuantityItemLoaded.
                            getActivity().getSupportLoaderManager().restartLoader(0, null, (CombinedListActivity) getActivity());
                        }
                    }, null);
                    updateGroupStopsAction.onClick();
                }
            });
        }

    }

    /**
     * Presents the filter's result rows as list views. The constructor runs the filter once with a
     * null constraint; each later filter pass delivers its results to onValuesFiltered, which
     * swaps the row list and notifies the list. Most option setters only change filter options and
     * take effect when the fragment next calls filter, while setSorting also calls
     * filterBasedOnCurrentOptions.
     */
    private static class CombinedListAdapter extends BaseAdapter implements ICombinedListFilterListener {
        private Route _route;
        private QuantityItem _rootItem;
        private Context _context;
        private boolean _readOnly;
        /**
         * The route's detail level, read once at construction; in a flat list only rows at this
         * level get true for the last setIndented argument.
         */
        private DetailLevel _maxDetailLevel;
        private ICombinedListItemViewDelegate _delegate;
        private CombinedListFilterResultsValues _filteredValues;
        private boolean _showTasks;
        private CombinedListFilter _filter;

        CombinedListAdapter(Context context, Route route, QuantityItem rootItem, boolean flatten, CombinedListMode mode, boolean readOnly, boolean showTasks,
                            boolean hideCancelledItems, QuantityItemSorting sorting, ICombinedListItemViewDelegate delegate) {
            _route = route;
            _delegate = delegate;
            _context = context;
            _readOnly = readOnly;
            _rootItem = rootItem;
            _maxDetailLevel = RouteRules.getCurrentDetailLevel();
            _showTasks = showTasks;
            _filteredValues = new CombinedListFilterResultsValues();

            // The shared static cache is handed to the filter, so filtering and the row views read
            // the same table until setFilterQuantityCache replaces it.
            _filter = new CombinedListFilter(this, rootItem, new CombinedListFilterOptions(mode, sorting, hideCancelledItems, flatten), _quantityCache);
            _filter.performFiltering(null);
        }

        @Override
        public int getCount() {
            return _filteredValues.getChildItems().size();
        }

        @Override
        public Object getItem(int position) {
            return _filteredValues.getChildItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the item keys, so a row keeps its id when sorting or filtering
            // moves it.
            return ((QuantityItem) getItem(position)).getKey().getValue();
        }

        /**
         * Get the adapter view for the item at provided position
         * @param position An integer that specifies the index of the item to view.
         * @param view The recycled view that may have been used to view the item; null if no recycled view exists.
         * @param parent The parent that will host this view.
         * @return A View that displays the specified item.
         */
        public View getView(int position, View view, ViewGroup parent) {
            QuantityItem item = (QuantityItem) getItem(position);

            CombinedListItemView itemView;
            // New views get the mode and delegate once; recycled views already carry both and only
            // receive the new data below.
            if (view == null) {
                itemView = new CombinedListItemView(_context);
                itemView.setMode(_filter.getOptions().getMode());
                itemView.setDelegate(_delegate);
            } else {
                itemView = (CombinedListItemView) view;
            }

            // Indent is the row's depth below the root, taken from DetailLevel ordinals. For
            // example, if a row's level ordinal is two more than the root's, the indent is 2.
            int indent = item.getDetailLevel().ordinal() - _rootItem.getDetailLevel().ordinal();
            // When the row is at the root's own level but is still one of its descendants (the
            // inventory or group subroot case), the indent is instead counted by walking up
            // parents until null; a row with three ancestors gets indent 3.
            if (indent == 0 && _rootItem.getDescendants().contains(item)) {
                // This is a cheesy way of accounting for the inventory/group subroot case.
                QuantityItem parentItem = item.getParent();
                while (parentItem != null) {
                    indent++;
                    parentItem = parentItem.getParent();
                }
            }

            itemView.setDataEntity(_route, item, _quantityCache, _reasonCodes, false, _showTasks);
            // The index comes from the filter's recorded indices when the row has one; otherwise
            // it is the row's position among its parent's children, which needs a non-null parent.
            itemView.setIndented(indent,
                    _filteredValues.getItemIndices().containsKey(item.getKey()) ? _filteredValues.getItemIndices().get(item.getKey()) : item.getParent().getChildren().indexOf(item),
                    !_filter.getOptions().flatten() || item.getDetailLevel() == _maxDetailLevel);
            // Read-only lists disable each row's checkbox after binding, since binding a recycled
            // view could otherwise leave its previous state.
            if (_readOnly) {
                itemView.setCheckboxEnabled(false);
            }

            return itemView;
        }

        @Override
        public void onValuesFiltered(CombinedListFilterResultsValues results) {
            // Called by the filter with a finished pass; replacing the list and notifying is what
            // makes the new rows visible.
            _filteredValues = results;
            notifyDataSetChanged();
        }

        /**
         * In a flat list the item is looked up directly. Otherwise the list shows only the level
         * just below the root, so the item's ancestor at that level is looked up instead. Either
         * way the result is -1 when the row is not among the filtered rows.
         */
        int getPosition(QuantityItem item) {
            if (_filter.getOptions().flatten()) {
                return _filteredValues.getChildItems().indexOf(item);
            } else {
                return _filteredValues.getChildItems().indexOf(item.getAncestor(_rootItem.getDetailLevel().getChildDetailLevel()));
            }
        }

        void setSorting(QuantityItemSorting sorting) {
            _filter.getOptions().setSorting(sorting);
            _filter.filterBasedOnCurrentOptions();
        }

        /**
         * The hide and field setters below only change filter options; the rows change on the next
         * filter call, which the fragment makes through applyFilters.
         */
        void setHideCompleted(EnumSet<DetailLevel> levels) { _filter.getOptions().setHideCompletedLevels(levels); }

        void setHideCancelled(boolean hideCancelled) {
            _filter.getOptions().setHideCancelled(hideCancelled);
        }

        void setHideItemsWithoutReasonCodes(boolean hideItemsWithoutReasonCodes) {
            _filter.getOptions().setHideItemsWithoutReasonCodes(hideItemsWithoutReasonCodes);
        }

        void setHideItemsWithoutOSD(boolean hideItemsWithoutOSD) {
            _filter.getOptions().setHideItemsWithoutOSD(hideItemsWithoutOSD);
        }

        void setFilterFields(EnumSet<QuantityItemField> fields, EnumSet<UserDefined.Type> udfs) {
            _filter.getOptions().setQuantityItemFields(fields);
            _filter.getOptions().setUserDefinedFields(udfs);
        }

        void filter(CharSequence constraint) {
            _filter.filter(constraint);
        }

        /**
         * Lets a reload that keeps the same root reuse the adapter while pointing its filter at
         * the new cache table.
         */
        void setFilterQuantityCache(Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean> cache) {
            _filter.setQuantityCache(cache);
        }
    }

    /**
     * Initialize a {!CombinedListFragment}.
     * @param rootIdentity Identifies the {!QuantityItem} that will be the root for the list; this determines what items will be seen. If null, the item tree
     *                     root will be used instead.
     * @param mode Defines the fragment's primary mode of operation.
     * @param isReadOnly True if all items should be read-only; otherwise, false.
     * @return A {!CombinedListFragment} instance; never null.
     */
    public static CombinedListFragment create(QuantityItemIdentity rootIdentity, CombinedListMode mode, boolean isReadOnly) {
        // Read-only lists also force the flat layout of orders with line items.
        return create(rootIdentity, mode, isReadOnly, isReadOnly);
    }

    /**
     * Initialize a {!CombinedListFragment}.
     *
     * @param rootIdentity Identifies the {!QuantityItem} that will be the root for the list; this determines what items will be
     *                     seen. If null, the item tree root will be used instead.
     * @param mode         Defines the fragment's primary mode of operation.
     * @param isReadOnly   True if all items should be read-only; otherwise, false.
     * @param forceOrders  True to always show a flat list of orders with line items.
     * @return A {!CombinedListFragment} instance; never null.
     */
    public static CombinedListFragment create(QuantityItemIdentity rootIdentity, CombinedListMode mode, boolean isReadOnly, boolean forceOrders) {
        // Mode and root identity are kept in fields rather than in the arguments, so after
        // recreation they come back only from onSaveInstanceState; the read-only and force-orders
        // flags live in the arguments bundle.
        CombinedListFragment fragment = new CombinedListFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_READ_ONLY, isReadOnly);
        arguments.putBoolean(ARG_FORCE_ORDERS_WITH_LINE_ITEMS, forceOrders);
        fragment.setMode(mode);
        fragment.setRootIdentity(rootIdentity);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Notifies the listener that a {!QuantityItem} was loaded.
     *
     * @param item The item that was loaded.
     *
     */
    public void onQuantityItemLoaded(QuantityItem item) {
        // The scroll position is captured before the adapter may be replaced and is restored at
        // the end of this method.
        saveScrollPosition();

        ManifestProvider manifestProvider = new ManifestProvider();
        Route currentRoute = manifestProvider.getRoute();
        // With a root identity the matching subtree is located in the loaded tree; otherwise the
        // whole loaded tree becomes the root.
        QuantityItem rootItem = _rootIdentity != null ? item.findItem(_rootIdentity) : item;

        CombinedListMode mode = getMode();
        boolean isReadOnly = isReadOnly();

        // A fresh table on each load, shared by the header view, the row views and the filter, the
        // last either through a new adapter or through setFilterQuantityCache below.
        _quantityCache = new Hashtable<>();
        _rootView.setMode(mode);
        _rootView.setDelegate(_delegate);
        // The task column is shown only for editable lists in modes that support signatures, or in
        // survey modes whose root has item-based surveys.
        _showTasks = !isReadOnly && (mode.supportsSignature() || (mode.supportsSurveys() && rootItem.hasItemBasedSurveys()));
        _rootView.setDataEntity(currentRoute, rootItem, _quantityCache, _reasonCodes, true, _showTasks);
        if (isReadOnly) {
            _rootView.setCheckboxEnabled(false);
        }

        _rootView.setVisibility(View.VISIBLE);
        _progressContainer.setVisibility(View.GONE);
        if (_showTasks) {
            _taskHeader.setVisibility(View.VISIBLE);
            // When the task column appears and sizes one and two are both visible, size three's
            // header is hidden to make room.
            if (_sizeHeader1.getVisibility() == View.VISIBLE && _sizeHeader2.getVisibility() == View.VISIBLE) {
                _sizeHeader3.setVisibility(View.GONE);
            }
        } else {
            _taskHeader.setVisibility(View.GONE);
        }

        // If this is a whole new root item, create a whole new adapter.
        if (rootItem != _rootItem) {
            CombinedListAdapter adapter = new CombinedListAdapter(getActivity(), currentRoute, rootItem, isFlatList(), mode, isReadOnly, _showTasks, _isHideCancelled, _currentSorting, _delegate);
            // Set the new sorting value.
            adapter.setSorting(_currentSorting);
            // Reset the old adapter reference. This will cause the list to be refiltered.
            setListAdapter(adapter);

            _rootItem = rootItem;

            // A barcode held by FindItemForGroupTask is matched against the newly loaded root and,
            // in this branch, cleared whether or not anything matched.
            if (_scanData != null) {
                Collection<QuantityItem> quantityItems = rootItem.findItemsByBarcode(_scanData);

                if (quantityItems.size() != 0) {
                    processScan(quantityItems);
                }
                _scanData = null;
            }
        } else {
            // Set the new Filter Quantity Cache
            if(getCombinedListAdapter() != null) {
                getCombinedListAdapter().setFilterQuantityCache(_quantityCache);
            }
        }

        // Set the current sorting order per user preference
        QuantityItemSorting savedSorting = ClientPreferencesManager.getInstance().getQuantityItemSorting();
        // A saved sorting that is not valid here, such as description sorting when descriptions
        // are hidden at this level, falls back to identifier sorting. Passing false for persist
        // keeps the stored preference unchanged.
        setSorting(!isValidSorting(savedSorting) ? QuantityItemSorting.AlphabeticalIdentifier : savedSorting, false);
        setHideCancelled(ClientPreferencesManager.getInstance().getHideCancelledItems(), false);
        setHideItemsWithoutOSD(_isHideItemsWithoutOSD);
        setHideItemsWithoutReasonCodes(_isHideItemsWithoutReasonCodes);
        // Single-stop delivery and all other modes keep separate hide-completed preferences.
        setHideCompleted(getMode() == CombinedListMode.Deliver ?
                ClientPreferencesManager.getInstance().getHideCompletedLevels() : ClientPreferencesManager.getInstance().getHideCompletedGroupLevels(), false);
        // One filter pass after all options are set applies them together with the current search
        // text.
        applyFilters();

        restureScrollPosition();

        Activity activity = getActivity();
        // Rebuilding the options menu lets the items that depend on the root's detail level, such
        // as new item and the sort choices, reflect the loaded root.
        if(activity != null)
            activity.invalidateOptionsMenu();
    }

    /**
     * @return {@link true} when the Scanner must validate and scan and added barcode to satisfy a rule, else {@link false}
     */
    @Override
    public boolean isScanningEnabled(){
        // Delegates to the route rule, so scan handling follows the current route settings.
        return RouteRules.isQuantityVerificationScanningEnabled();
    }

    /**
     * Perform an action based on a successful Verification scan
     * @param barcode The barcode that was scanned
     */
    @Override
    public void onSuccessfulScan(String barcode) {
        // Matching covers only the currently shown root subtree, so items on other stops need the
        // group search below.
        Collection<QuantityItem> result = _rootItem.findItemsByBarcode(barcode);
        if (result.size() == 0) {
            // The scan modes only report the miss and offer no search or add.
            if (_mode == CombinedListMode.ScanOn || _mode == CombinedListMode.ScanOnMidRouteDepot || _mode == CombinedListMode.ScanOff) {
                DialogHelper.showMessageBox(getActivity(), getString(R.string.no_matching_item_found, barcode));
            } else if (!isReadOnly()) {
                // With group stops enabled in a delivery mode, the user is first offered a search
                // of the remaining stops for the barcode.
                if (RouteRules.isGroupStopEnabled() && (_mode == CombinedListMode.Deliver || _mode == CombinedListMode.DeliverGroup)) {
                    // Offer to search the remaining stops for the scanned item.
                    String message = getString(R.string.search_remaing_stops_for_scanned_item_prompt, barcode);
                    DialogHelper.showConfirmationDialog(getActivity(), message, (result1) -> {
                        if (result1 == DialogHelper.DialogResult.Positive) {
                            FindItemForGroupTask findTask = new FindItemForGroupTask(barcode);
                            findTask.execute();
                        } else if (RouteRules.isAddLineItemsAllowed() && RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem) {
                            promptAddScannedOrder(barcode, true);
                        }
                    });
                } else if (RouteRules.isAddLineItemsAllowed() && RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem) {
                    promptAddScannedOrder(barcode, false);
                } else {
                    String errorMessage = getString(R.string.scanned_item_not_found_format, barcode, _rootItem.getIdentifier());
                    DialogHelper.showMessageBox(getActivity(), errorMessage);
                    getSoundManager().playBadScan();
                }
            }
        } else {
            // Any match plays the good-scan beep before the items are marked, even if checking off
            // later shows the already-checked alert.
            getSoundManager().playScanBeep();
            processScan(result);
        }
    }

    @Override
    public void onMultiChoiceDialogResult(MultiChoiceDialogFragment sender, DialogHelper.DialogResult result, boolean[] selectedValues) {
        // Any result other than Positive leaves the stored selections and filters unchanged.
        if(result == DialogHelper.DialogResult.Positive) {
            switch(sender.getDialogId()) {
                case DIALOG_ID_FILTER_PICKER:
                    onFilterCustomized(selectedValues);
                    break;
                case DIALOG_ID_HIDE_COMPLETED:
                    onHideCompletedCustomized(selectedValues);
                    break;
            }
        }
    }

    /**
     * The selection array holds the item fields first, then the user-defined fields. With 4 item
     * fields, for example, selectedValues[5] selects the second user-defined field.
     */
    private void onFilterCustomized(boolean[] selectedValues) {
        _selectedFilters = selectedValues;

        List<UserDefined.Type> userDefinedFields = getFilterableUdfs();
        List<QuantityItemField> itemFields = getFilterableQuantityItemFields();

        EnumSet<QuantityItemField> selectedFields = EnumSet.noneOf(QuantityItemField.class);
        EnumSet<UserDefined.Type> selectedUDFs = EnumSet.noneOf(UserDefined.Type.class);

        for(int i = 0; i < itemFields.size(); ++i) {
            if(selectedValues[i]) {
                selectedFields.add(itemFields.get(i));
            }
        }

        for(int i = 0; i < userDefinedFields.size(); ++i) {
            if(selectedValues[itemFields.size() + i]) {
                selectedUDFs.add(userDefinedFields.get(i));
            }
        }

        // The chosen fields replace the filter's previous field sets, and applyFilters then runs a
        // pass with them.
        getCombinedListAdapter().setFilterFields(selectedFields, selectedUDFs);

        applyFilters();
    }

    /**
     * Index i of the selection maps to getDetailLevelsToHide().get(i): in Deliver mode index 0 is
     * Order, in every other mode it is Stop.
     */
    private void onHideCompletedCustomized(boolean[] selectedValues) {
        _selectedHideCompleted = selectedValues;

        List<DetailLevel> detailLevelToHide = getDetailLevelsToHide();
        EnumSet<DetailLevel> selectedHideCompleted = EnumSet.noneOf(DetailLevel.class);

        for(int i = 0; i < detailLevelToHide.size(); ++i) {
            if(selectedValues[i]) {
                selectedHideCompleted.add(detailLevelToHide.get(i));
            }
        }

        // Persisted, so the choice is saved to the preference for the current mode before the
        // filter runs.
        setHideCompleted(selectedHideCompleted, true);

        applyFilters();
    }

    /**
     * The prompt says the group was already searched when it follows a declined group search;
     * otherwise it names the barcode.
     */
    private void promptAddScannedOrder(final String scanData, final boolean didSearchGroup) {
        String message = didSearchGroup ? getString(R.string.add_scanned_item_to_order_prompt_did_search_group) :
                getString(R.string.add_scanned_item_to_order_prompt, scanData);
        DialogHelper.showConfirmationDialog(getActivity(), message, (result1) -> {
            if (result1 == DialogHelper.DialogResult.Positive) {
                //AddLineItemToOrderTask handles the logic of adding scannedData to stop as a line item
                AddLineItemToOrderTask addTask = new AddLineItemToOrderTask(scanData);
                addTask.execute();
            }
        });
    }

    /**
     * Callers pass a non-empty collection, since first() and iterator().next() throw on an empty
     * one. Matches are ordered with QuantityItem.DETAIL_LEVEL_COMPARATOR, and the level of the
     * first item decides the check-off level; a TreeSet keeps only one of any items the comparator
     * treats as equal.
     */
    private void processScan(Collection<QuantityItem> allScannedItems) {
        DetailLevel checkoffLevel = null;

        if (!isReadOnly()) {
            TreeSet<QuantityItem> orderedItems = new TreeSet<>(QuantityItem.DETAIL_LEVEL_COMPARATOR);
            orderedItems.addAll(allScannedItems);
            // At stop level only the first item is marked: its own part becomes Scanned and its
            // group quality becomes GroupScanned for the mode's component.
            if (orderedItems.first().getDetailLevel() == DetailLevel.Stop) {
                checkoffLevel = DetailLevel.Stop;

                orderedItems.first().getQuantity().get(getMode().toQuantityComponent()).setInputQualityWithTimestamp(QuantityInputQuality.Scanned);
                orderedItems.first().setGroupInputQuality(QuantityInputQuality.GroupScanned, getMode().toQuantityComponent());
            } else if (orderedItems.first().getDetailLevel() == DetailLevel.Order) {
                // At order level, order items get Scanned on their part plus GroupScanned, while
                // items at other levels get only GroupScanned.
                checkoffLevel = DetailLevel.Order;
                TreeSet<QuantityItem> scannedItemsAtOrderLevel = orderedItems;
                // Set the InputQuality for all the scanned items
                for (QuantityItem orderedItem : scannedItemsAtOrderLevel) {
                    if (orderedItem.getDetailLevel() == DetailLevel.Order) {
                        orderedItem.getQuantity().get(getMode().toQuantityComponent()).setInputQualityWithTimestamp(QuantityInputQuality.Scanned);
                        orderedItem.setGroupInputQuality(QuantityInputQuality.GroupScanned, getMode().toQuantityComponent());
                    } else {
                        orderedItem.setGroupInputQuality(QuantityInputQuality.GroupScanned, getMode().toQuantityComponent());
                    }
                }
            } else {
                // Otherwise every match is treated as a line item and gets Scanned on the mode's
                // component part.
                checkoffLevel = DetailLevel.LineItem;
                TreeSet<QuantityItem> scannedItemsAtLineLevel = orderedItems;
                // Set the InputQuality for all the scanned items
                for (QuantityItem orderedItem : scannedItemsAtLineLevel) {
                    orderedItem.getQuantity().get(getMode().toQuantityComponent()).setInputQualityWithTimestamp(QuantityInputQuality.Scanned);
                }
            }

            // Check-off verification takes priority over increment verification when both rules
            // are on.
            if (RouteRules.isCheckoffVerificationScanningEnabled()) {
                checkoffMatchingItems(orderedItems, checkoffLevel);
            } else if(RouteRules.isIncrementVerificationScanningEnabled()) {
                incrementMatchingItems(allScannedItems);
            }
        }

        // Scrolling to the first match happens for read-only lists as well, even though nothing
        // was marked.
        final QuantityItem firstItem = allScannedItems.iterator().next();
        // Ensure that the item represented by the position is at index position. This protects against animation during scroll.
        getListView().setSelectionFromTop(getCombinedListAdapter().getPosition(firstItem), 0);
    }

    /**
     * Shows message indicating that this item has already been checked/scanned
     */
    private void showAlreadyChecked() {
        // Shows the already-checked message, used in place of a second check-off.
        DialogHelper.showMessageBox(getContext(), R.string.item_checked_or_scanned);
    }

    /**
     * Each item is checked off through the delegate unless three things hold: the double-scan
     * alert is on, the item already counts as checked, and it sits at the level the scan matched.
     * In that case the alert is shown instead, so items at other levels always reach the delegate.
     */
    private void checkoffMatchingItems(Collection<QuantityItem> scannedItems, DetailLevel matchedDetailLevel) {
        for (QuantityItem item : scannedItems) {
            boolean isLoaded = QuantityHelper.isLoaded(item.getQuantity());
            //the inner detail level
            DetailLevel innerLevel = item.getDetailLevel();
            // Only alert for items at the level that was matched by the scan.
            boolean checkedToMatchedLevel = innerLevel == matchedDetailLevel;
            //  Prompt the dialog if the item is already checked sequentially matching level.
            if (RouteRules.isDoubleScanAlertEnabled()
                    && CombinedListItemView.isChecked(item, _reasonCodes, isLoaded, _mode, _quantityCache)
                    && checkedToMatchedLevel) {
                showAlreadyChecked();
            } else {
                _delegate.onQuantityItemCheckoff(item, true, true);
            }
        }
    }

    /**
     * Descends recursively until items at the given level are reached and collects them. The
     * identity comparator drops duplicates when two scanned items share a descendant, and an item
     * already deeper than the level contributes nothing.
     */
    private Set<QuantityItem> getItemsAtDetailLevel(Collection<QuantityItem> items, DetailLevel level) {
        TreeSet<QuantityItem> children = new TreeSet<>(QuantityItem.IDENTITY_COMPARATOR);

        for (QuantityItem item : items) {
            if (item.getDetailLevel() == level) {
                children.add(item);
            } else {
                children.addAll(getItemsAtDetailLevel(item.getChildren(), level));
            }
        }

        return children;
    }

    /**
     * Performs increment verification for all provided items, presenting the user with feedback if they've exceeded limits, etc.
     * @param items Items that were scanned.
     */
    private void incrementMatchingItems(Collection<QuantityItem> items) {
        // The flags accumulate over all items, so each message is shown at most once per scan no
        // matter how many items hit it.
        boolean alertIncrementLimit = false;
        boolean alertAlreadyMatchesPlan = false;
        boolean alertOverPlan = false;

        DetailLevel incrementLevel = RouteRules.getCurrentDetailLevel();
        // Increments always happen at the route's detail level, so a scanned order increments each
        // of its items at that level.
        for (QuantityItem item : getItemsAtDetailLevel(items, incrementLevel)) {
            // In scan-off mode, items not eligible for unloading are skipped silently.
            if (!((getMode() == CombinedListMode.ScanOff) && !item.isEligibleForUnload())) {
                // In scan-on modes with all items required, an item whose part already matches
                // plan is not incremented and raises the matches-plan warning instead.
                if (!((RouteRules.isScanOnAllItemsRequired() && (getMode() == CombinedListMode.ScanOn || getMode() == CombinedListMode.ScanOnMidRouteDepot))
                        && QuantityHelper.partMatchesPlan(item.getQuantity(), getMode().toQuantityComponent()))) {
                    // A false return from onQuantityItemIncrement means the item could not be
                    // incremented further, which raises the limit message.
                    alertIncrementLimit |= !_delegate.onQuantityItemIncrement(item);
                    alertOverPlan |= QuantityHelper.isOverPlan(item, getMode().toQuantityComponent());
                } else {
                    alertAlreadyMatchesPlan = true;
                }
            }
        }

        if (alertIncrementLimit) {
            DialogHelper.showMessageBox(getActivity(), R.string.increment_limit_reached);
        }

        if(alertAlreadyMatchesPlan){
            DialogHelper.showMessageBox(getActivity(), R.string.increment_item_matches_plan_warning);
        }

        // Going over plan only plays the bad-scan sound and shows no message of its own.
        if (alertOverPlan || alertIncrementLimit || alertAlreadyMatchesPlan) {
            getSoundManager().playBadScan();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the filter values are restored here; mode and root identity are restored in
        // onActivityCreated.
        if(savedInstanceState != null) {
            _filterQuery = savedInstanceState.getString(KEY_FILTER_QUERY);
            _selectedFilters = savedInstanceState.getBooleanArray(KEY_SELECTED_FILTERS);
            _selectedHideCompleted = savedInstanceState.getBooleanArray(KEY_SELECTED_HIDE_COMPLETED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds the header row, the size and task headers, the progress container and
        // the list.
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_combinedlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // The size headers are labelled with their aliases and shown per route rule; the task
        // header stays hidden until onQuantityItemLoaded decides.
        _rootView = (CombinedListItemView)view.findViewById(R.id.rootItem);
	    _progressContainer = view.findViewById(R.id.progressContainer);
        _sizeHeader1 = view.findViewById(R.id.sizeHeader1);
        _sizeHeader2 = view.findViewById(R.id.sizeHeader2);
        _sizeHeader3 = view.findViewById(R.id.sizeHeader3);
        _taskHeader = view.findViewById(R.id.taskHeader);

        _sizeHeader1.setText(QuantityPresenter.getSizeAlias(QuantityPart.Size.One));
        _sizeHeader2.setText(QuantityPresenter.getSizeAlias(QuantityPart.Size.Two));
        _sizeHeader3.setText(QuantityPresenter.getSizeAlias(QuantityPart.Size.Three));
        _sizeHeader1.setVisibility(RouteRules.showSize(QuantityPart.Size.One) ? View.VISIBLE : View.GONE);
        _sizeHeader2.setVisibility(RouteRules.showSize(QuantityPart.Size.Two) ? View.VISIBLE : View.GONE);
        _sizeHeader3.setVisibility(RouteRules.showSize(QuantityPart.Size.Three) ? View.VISIBLE : View.GONE);
        _taskHeader.setVisibility(View.GONE);
    }


    /**
     * Called when the fragment is being started.
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the mode and root identity that create set, which are lost when the fragment is
        // recreated.
        if (savedInstanceState != null) {
            setMode((CombinedListMode)savedInstanceState.getSerializable(KEY_MODE));
         setRootIdentity((QuantityItemIdentity)savedInstanceState.getParcelable(KEY_ROOT_IDENTITY));
        }

        ListView listView = getListView();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            QuantityItem selectItem = (QuantityItem)parent.getItemAtPosition(position);
            // A click on a position with no item is treated as an error rather than ignored.
            if(selectItem == null) {
                throw new UnsupportedOperationException("no quantity item at position " + position);
            }
            // Clicks while paused are dropped, since the delegate is null then.
            if(_delegate != null) {
                _delegate.onQuantityListItemClicked(selectItem);
            }
        });
        registerForContextMenu(listView);

	    // Reason codes are loaded here, before any item view is bound in onQuantityItemLoaded.
	    _reasonCodes = new ManifestProvider().getQuantityReasonCodes();
        _rootView.setIndented(0, 0, false);
        _rootView.setOnClickListener(v -> {
            //if stop level Just page to the stop level rather than allowing additional navigation
            if (RouteRules.getCurrentDetailLevel() == DetailLevel.Stop) {
                _delegate.onQuantityListItemClicked(_rootItem);
            } else {
                _delegate.onQuantityListHeaderClicked(_rootItem);
            }
        });

        // Created once and kept, so queued manifest writes survive view recreation.
        if(_updateExecutor == null)
            _updateExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered on attach and unregistered on detach, so survey broadcasts are only acted on
        // while the fragment is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(_surveysChangedReceiver, _surveysChangedFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Context context = getContext();
        if(context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(_surveysChangedReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Mode and root identity must be saved here because they are fields, not arguments.
        out.putSerializable(KEY_MODE, _mode);
        out.putParcelable(KEY_ROOT_IDENTITY, _rootIdentity);
        out.putString(KEY_FILTER_QUERY, _filterQuery);
        out.putBooleanArray(KEY_SELECTED_FILTERS, _selectedFilters);
        out.putBooleanArray(KEY_SELECTED_HIDE_COMPLETED, _selectedHideCompleted);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_combinedlist, menu);

        // Before the first load there is no root, so Route is assumed, which removes the new-item
        // entry below.
        DetailLevel newLevel = DetailLevel.Route;
        if (_rootItem != null) {
            newLevel = _rootItem.getDetailLevel();
        }

        // Remove new item if we cannot add items
        if (!getMode().isAddAllowed() ||
                newLevel == DetailLevel.Route ||
                (newLevel == DetailLevel.Order && !RouteRules.isAddLineItemsAllowed()) ||
                (newLevel == DetailLevel.Stop && !RouteRules.isAddOrdersAllowed())) {
            menu.removeItem(R.id.menu_new_item);
        }

        // The scan entry needs a back camera and picture verification scanning, and is never
        // offered in inventory mode.
        if (!Platform.hasBackCamera(getActivity()) || !RouteRules.isPictureVerificationScanningEnabled() ||
                getMode() == CombinedListMode.Inventory) {
            // Remove scan menu items for platform/modes that do not support scanning
            menu.removeItem(R.id.menu_scan_barcode);
        }

        // Hide sorting alternatives that make no sense.
        if(!isValidSorting(QuantityItemSorting.AlphabeticalIdentifier))
            menu.removeItem(R.id.menu_sort_id);
        if(!isValidSorting(QuantityItemSorting.AlphabeticalDescription))
            menu.removeItem(R.id.menu_sort_description);
        if(!isValidSorting(QuantityItemSorting.AlphabeticalSku))
            menu.removeItem(R.id.menu_sort_sku);
        if(!isValidSorting(QuantityItemSorting.Quantity) || RouteRules.hideAllSizes())
            menu.removeItem(R.id.menu_sort_quantity);
        // Remove hide completed from inventory mode, and consolidate items from the other modes
        if(getMode() == CombinedListMode.Inventory) {
            menu.removeItem(R.id.menu_hide_completed_items);
        } else {
            menu.removeItem(R.id.menu_consolidate_items);
        }

        // Hide items without reason codes when an item is displayed that does not support reason codes, or when
        // OSD quantities are enabled
        if (!getMode().isDeliveryMode() || RouteRules.areOSDQuantitiesEnabled()) {
            menu.removeItem(R.id.menu_hide_items_without_reason_code);
        }

        // Hide items without OSD when an item is displayed that does not support reason codes, or when
        // OSD quantities are NOT enabled
        if (!getMode().isDeliveryMode() || !RouteRules.areOSDQuantitiesEnabled()) {
            menu.removeItem(R.id.menu_hide_items_without_osd);
        }

        SearchView view = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        // A saved non-empty search is put back without submitting and the view is expanded, so the
        // list filter and the visible text agree after recreation.
        if(!TextUtils.isEmpty(_filterQuery)) {
            view.setQuery(_filterQuery, false);
            view.setIconified(false);
        }

        // The search view is attached when expanded and detached when collapsed. While it is
        // expanded the scan entry moves to the overflow; on collapse it is shown again and the
        // menu is rebuilt.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View view) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getItemId() == R.id.menu_scan_barcode) {
                        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }

                Activity activity = getActivity();
                if(activity != null)
                    activity.invalidateOptionsMenu();
            }

            @Override
            public void onViewAttachedToWindow(View view) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getItemId() == R.id.menu_scan_barcode) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    }
                }
            }
        });

        // Both submit and every text change refilter, so the list narrows as the user types.
        view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                _filterQuery = query;

                applyFilters();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                _filterQuery = newText;

                applyFilters();

                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The hide-completed item exists only outside inventory mode, so looking it up there would
        // return null.
        if(getMode() != CombinedListMode.Inventory)
            menu.findItem(R.id.menu_hide_completed_items).setChecked(_isHideCompleted);

        menu.findItem(R.id.menu_hide_cancelled_items).setChecked(_isHideCancelled);

        // Delivery modes keep exactly one of the OSD and reason-code items, matching the removal
        // rule in onCreateOptionsMenu.
        if(getMode().isDeliveryMode()){
            if (RouteRules.areOSDQuantitiesEnabled()) {
                menu.findItem(R.id.menu_hide_items_without_osd).setChecked(_isHideItemsWithoutOSD);
            } else {
                menu.findItem(R.id.menu_hide_items_without_reason_code).setChecked(_isHideItemsWithoutReasonCodes);
            }
        }

        // Unset all checked sort states.
        menu.findItem(R.id.menu_sort_id).setChecked(false);
        if(isValidSorting(QuantityItemSorting.Quantity))
            menu.findItem(R.id.menu_sort_quantity).setChecked(false);
        if(isValidSorting(QuantityItemSorting.AlphabeticalDescription))
            menu.findItem(R.id.menu_sort_description).setChecked(false);
        if(isValidSorting(QuantityItemSorting.AlphabeticalSku))
            menu.findItem(R.id.menu_sort_sku).setChecked(false);

        // Set them again...
        switch(_currentSorting) {
            case AlphabeticalIdentifier:
                menu.findItem(R.id.menu_sort_id).setChecked(true);
                break;

            case AlphabeticalSku:
                menu.findItem(R.id.menu_sort_sku).setChecked(true);
                break;

            case AlphabeticalDescription:
                menu.findItem(R.id.menu_sort_description).setChecked(true);
                break;

            case Quantity:
                menu.findItem(R.id.menu_sort_quantity).setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_item) {
            _delegate.onAddNewItem(_rootItem);
            return true;
        }
        if(item.getItemId() == R.id.menu_hide_completed_items) {
            showHideCompletedOptionsDialog();
            return true;
        }
        if(item.getItemId() == R.id.menu_hide_cancelled_items) {
            // The hide toggles flip from the item's current checked state, store it, persist where
            // the setter does, and refilter.
            _isHideCancelled = !item.isChecked();
            item.setChecked(_isHideCancelled);
            setHideCancelled(_isHideCancelled, true);
            applyFilters();
            return true;
        }
        if(item.getItemId() == R.id.menu_hide_items_without_reason_code) {
            _isHideItemsWithoutReasonCodes = !item.isChecked();
            item.setChecked(_isHideItemsWithoutReasonCodes);
            setHideItemsWithoutReasonCodes(_isHideItemsWithoutReasonCodes);
            applyFilters();
            return true;
        }
        if(item.getItemId() == R.id.menu_hide_items_without_osd) {
            _isHideItemsWithoutOSD = !item.isChecked();
            item.setChecked(_isHideItemsWithoutOSD);
            setHideItemsWithoutOSD(_isHideItemsWithoutOSD);
            applyFilters();
            return true;
        }
        if (item.getItemId() == R.id.menu_sort_id) {
            setSorting(QuantityItemSorting.AlphabeticalIdentifier, true);
            return true;
        }
        if (item.getItemId() == R.id.menu_sort_sku) {
            setSorting(QuantityItemSorting.AlphabeticalSku, true);
            return true;
        }
        if (item.getItemId() == R.id.menu_sort_description) {
            setSorting(QuantityItemSorting.AlphabeticalDescription, true);
            return true;
        }
        if (item.getItemId() == R.id.menu_sort_quantity) {
            setSorting(QuantityItemSorting.Quantity, true);
            return true;
        }
        // Consolidation is not a filter option; the loader restarts with the new flag and the
        // reload comes back through onQuantityItemLoaded.
        if(item.getItemId() == R.id.menu_consolidate_items) {
            item.setChecked(!item.isChecked());

            // Restart the loader, passing whether items should be consolidated
            Bundle args = new Bundle();
            args.putBoolean(CombinedListActivity.EXTRA_CONSOLIDATE_ITEMS, item.isChecked());

            getActivity().getSupportLoaderManager().restartLoader(0, args, (CombinedListActivity) getActivity());
            return true;
        }
        // After showing the filter dialog this falls through to the superclass result.
        if (item.getItemId() == R.id.menu_search_options) {
            showFilterOptionsDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Without add permission or when read-only, no context menu entries are added at all.
        if (!getMode().isAddAllowed() || isReadOnly()) {
            // Don't add a context menu at all if new items are not allowed for this combined list.
            return;
        } else {
            getActivity().getMenuInflater().inflate(R.menu.context_menu_combinedlist, menu);

            if(!RouteRules.isAddItemNotesEnabled()) {
                menu.removeItem(R.id.menu_send_note);
            }
        }

        // The context menu is registered on the list view, so menuInfo holds the adapter position
        // of the pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final QuantityItem item = (QuantityItem) getListAdapter().getItem(info.position);

        // Remove new item if we cannot add items
        if (!getMode().isAddAllowed() || (item.getDetailLevel() == DetailLevel.Stop && !RouteRules.isAddOrdersAllowed()) ||
                (item.getDetailLevel() == DetailLevel.Order && !RouteRules.isAddLineItemsAllowed()) || RouteRules.getCurrentDetailLevel() == item.getDetailLevel()) {
            menu.removeItem(R.id.menu_add_new_item);
        }

        // Remove action reason code if we cannot add reason codes or there are no reason codes
        if (!getMode().isDeliveryMode() || RouteRules.getCurrentDetailLevel() != item.getDetailLevel() || new ManifestProvider().getQuantityReasonCodes().isEmpty()) {
            menu.removeItem(R.id.menu_add_actual_reason_code);
        }

        // Remove cancel order action if we cannot Cancel Order and vice versa.
        if (getMode().isDeliveryMode() && RouteRules.isOrderCancelAllowed(item)){
            if(item.isCancelled()){
                menu.removeItem(R.id.menu_cancel_order);
            }else {
                menu.removeItem(R.id.menu_uncancel_order);
            }
        }else{
            menu.removeItem(R.id.menu_cancel_order);
            menu.removeItem(R.id.menu_uncancel_order);
        }

        if(getMode() != CombinedListMode.ScanOn || getMode() != CombinedListMode.ScanOnMidRouteDepot)
            menu.removeItem(R.id.menu_hide_cancelled_items);

        // Set the current quantity item's identifier as the title for the context menu
        QuantityItemPresenter itemPresenter = new QuantityItemPresenter(item);
        menu.setHeaderTitle(itemPresenter.getIdentifier());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // With no menu info the previous selection is kept, so the actions below act on the last
        // chosen row.
        if(info != null) {
            _identity = (QuantityItemIdentity)getListAdapter().getItem(info.position);
            _selectedQuantityItem = (QuantityItem) getListAdapter().getItem(info.position);
        }

        if (item.getItemId() == R.id.menu_add_new_item) {
            _delegate.onAddNewItem(_identity);
            return true;
        }
        if(item.getItemId() == R.id.menu_send_note) {
            startActivity(MessagesListFragment.getIntent(getActivity(), _identity.getInternalStopId(), _identity.getOrderId(), _identity.getLineItemId()));
            return true;
        }

        // The cancel dialog runs first; its callback writes the cancellation on the executor, then
        // refreshes the list and notifies the activity's receivers on the UI thread.
        if (item.getItemId() == R.id.menu_cancel_order) {
            ManifestProvider provider = new ManifestProvider();
            final Order order = provider.getOrder(_selectedQuantityItem);
            CancelOrderAction action = new CancelOrderAction(getActivity(), order, (additionalInfo) -> {
                _updateExecutor.execute(() -> {
                    ManifestManipulator manipulator = new ManifestManipulator();
                    manipulator.cancelOrder(_selectedQuantityItem, order.getCancelCode());
                    getActivity().runOnUiThread(() -> {
                        getCombinedListAdapter().notifyDataSetChanged();
                        ((CombinedListActivity)getActivity()).notifyReceivers();
                    });
                });
            });
            action.onClick();
            return true;
        }

        // Uncancel needs no dialog and goes straight to the executor, then refreshes on the UI
        // thread the same way.
        if (item.getItemId() == R.id.menu_uncancel_order){
            _updateExecutor.execute(() -> {
                ManifestManipulator manipulator = new ManifestManipulator();
                manipulator.unCancelOrder(_selectedQuantityItem);
                getActivity().runOnUiThread(() -> {
                    getCombinedListAdapter().notifyDataSetChanged();
                    ((CombinedListActivity)getActivity()).notifyReceivers();
                });
            });
            return true;
        }

        // Allowed code types follow the quantity type: pickup quantities get pickup codes, both
        // gets both, and anything else gets delivery codes.
        if(item.getItemId() == R.id.menu_add_actual_reason_code) {
            ManifestProvider manifestProvider = new ManifestProvider();
            List<QuantityReasonCode> availableReasonCodes = manifestProvider.getQuantityReasonCodes();
            EnumSet<QuantityReasonCode.CodeType> codeType = EnumSet.of(QuantityReasonCode.CodeType.Delivery);

            if(_selectedQuantityItem.getQuantity().getType() == QuantityType.Pickup) {
                codeType = EnumSet.of(QuantityReasonCode.CodeType.Pickup);
            } else if(QuantityType.Both == _selectedQuantityItem.getQuantity().getType()) {
                codeType = EnumSet.of(QuantityReasonCode.CodeType.Pickup, QuantityReasonCode.CodeType.Delivery);
            }

            ArrayList<QuantityReasonCode> allowedReasonCodes = new ArrayList<>(ReasonCodeHelper.filterReasonCodesByType(availableReasonCodes, codeType));
	        // The dialog reports the chosen code to onSelectionClicked, since this fragment is its
	        // listener.
	        new QuantityReasonCodeSelectionDialog(getContext(), this, allowedReasonCodes).show();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onSelectionClicked(final QuantityReasonCode selection) {
        // The code is set on the in-memory item at once so the refreshed list shows it, while the
        // manifest write runs later on the executor.
        _selectedQuantityItem.getQuantity().setReasonCode(Quantity.ComponentPart.Actual, selection);
        _updateExecutor.execute(() -> {
            ManifestManipulator applyQuantityReasonCode = new ManifestManipulator();
            applyQuantityReasonCode.updateQuantityItemQuantity(_selectedQuantityItem);
        });

        getCombinedListAdapter().notifyDataSetChanged();
        ((CombinedListActivity)getActivity()).notifyReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hosting activity must implement IQuantityItemActivity; it is fetched and registered
        // only once per resume.
        if(_delegate == null) {
            _delegate = (IQuantityItemActivity) getActivity();
            _delegate.registerQuantityItemFragment(this);
        }
        restureScrollPosition();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering on pause means callbacks and clicks are ignored until onResume registers
        // again.
        if(_delegate != null) {
            _delegate.unregisterQuantityItemFragment(this);
            _delegate = null;
        }
        saveScrollPosition();

    }

    /**
     * Records the first visible row and its top offset. For example, row 12 scrolled 30 pixels
     * above the top saves position 12 and top -30, and restureScrollPosition replays both. Without
     * a view nothing is saved.
     */
    private void saveScrollPosition() {
        if(getView() != null) {
            ListView listView = getListView();
            if(listView != null) {
                _scrollPosition = listView.getFirstVisiblePosition();
                _scrollTop = listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0;
            }
        }
    }

    /**
     * Replays the saved row and offset; without a view the call is skipped.
     */
    private void restureScrollPosition() {
        if(getView() != null) {
            ListView listView = getListView();
            if(listView != null) {
                listView.setSelectionFromTop(_scrollPosition, _scrollTop);
            }
        }
    }

    /**
     * Takes effect only on the next onQuantityItemLoaded, which resolves the identity against the
     * loaded tree.
     */
    public void setRootIdentity(QuantityItemIdentity identifier) {
        _rootIdentity = identifier;
    }

    private void setMode(CombinedListMode mode) {
        _mode = mode;
    }

    private CombinedListMode getMode() {
        return _mode;
    }

    /**
     * Needs the arguments bundle set by create.
     */
    private boolean isReadOnly() {
        Bundle arguments = getArguments();
        return arguments.getBoolean(ARG_READ_ONLY);
    }

    private boolean forceOrdersWithLineItems() {
        Bundle arguments = getArguments();
        return arguments.getBoolean(ARG_FORCE_ORDERS_WITH_LINE_ITEMS);
    }

    /**
     * The list is flat when the route shows orders with line items, in inventory mode, or when the
     * caller forced it.
     */
    private boolean isFlatList() {
        return RouteRules.showOrdersWithLineItems() ||
                getMode() == CombinedListMode.Inventory ||
                forceOrdersWithLineItems();
    }

    /**
     * Level of the rows the list shows: the route's detail level for flat lists, otherwise the
     * level just below the root, or below Route before anything has loaded.
     */
    private DetailLevel getDetailLevel() {
        DetailLevel childLevel;
        if(isFlatList()) {
            childLevel = RouteRules.getCurrentDetailLevel();
        } else {
            DetailLevel level = _rootItem != null ? _rootItem.getDetailLevel() : DetailLevel.Route;
            childLevel = level.getChildDetailLevel();
        }
        return childLevel;
    }

    /**
     * Does nothing when the sorting is unchanged, so the filter and the preference are touched
     * only on real changes.
     */
    private void setSorting(QuantityItemSorting sorting, boolean persist) {
        if(_currentSorting != sorting) {
            _currentSorting = sorting;

            getCombinedListAdapter().setSorting(sorting);
            applyFilters();

            if (persist) {
                ClientPreferencesManager.getInstance().setQuantityItemSorting(sorting);
            }
        }
    }



    /**
     * Identifier sorting is always valid; description and SKU sorting depend on whether those
     * fields are shown at the listed level, and quantity sorting on whether any size is shown.
     */
    private boolean isValidSorting(QuantityItemSorting sorting) {
        switch (sorting) {
            case AlphabeticalIdentifier:
                return true;
            case AlphabeticalDescription:
                return RouteRules.showDescription(getDetailLevel());
            case AlphabeticalSku:
                return RouteRules.showSku(getDetailLevel());
            case Quantity:
                return !RouteRules.hideAllSizes();
            default:
                break;
        }
        return true;
    }

    /**
     * Updates the flag that onPrepareOptionsMenu uses to check the item, then passes the value to
     * the filter.
     */
    private void setHideCancelled(boolean hide, boolean persist) {
        _isHideCancelled = hide;

        getCombinedListAdapter().setHideCancelled(hide);

        if(persist) {
            ClientPreferencesManager.getInstance().setHideCancelledItems(hide);
        }
    }

    private void setHideItemsWithoutReasonCodes(boolean hide) {
        getCombinedListAdapter().setHideItemsWithoutReasonCodes(hide);
    }

    private void setHideItemsWithoutOSD(boolean hide) {
        getCombinedListAdapter().setHideItemsWithoutOSD(hide);
    }

    private void setHideCompleted(EnumSet<DetailLevel> levels, boolean persist) {
        // Any selected level counts as hiding completed items, which checks the menu item; an
        // empty set unchecks it.
        _isHideCompleted = !levels.isEmpty();

        getCombinedListAdapter().setHideCompleted(levels);

        // Persisting writes to the delivery preference or the group preference by mode, the same
        // pair onQuantityItemLoaded reads.
        if(persist) {
            // Are we in Delivery Mode? Save the hide completed values accordingly.
            if (getMode() == CombinedListMode.Deliver) {
                ClientPreferencesManager.getInstance().setHideCompletedLevels(levels);
            } else {
                ClientPreferencesManager.getInstance().setHideCompletedGroupLevels(levels);
            }
        }
    }

    /**
     * Returns whatever getListAdapter holds, so the adapter must have been set by a load before
     * the setters and filters here run.
     */
    private CombinedListAdapter getCombinedListAdapter() {
        return (CombinedListAdapter)getListAdapter();
    }

    /**
     * Runs a filter pass with the current search text and all options set on the adapter so far.
     */
    private void applyFilters() {
        getCombinedListAdapter().filter(_filterQuery);
    }

    private void showFilterOptionsDialog() {
        List<UserDefined.Type> userDefinedFields = getFilterableUdfs();
        List<QuantityItemField> itemFields = getFilterableQuantityItemFields();

        // Entries are item fields first, then user-defined fields, matching the indexing
        // onFilterCustomized expects.
        int size = itemFields.size() + userDefinedFields.size();
        String[] filters = new String[size];

        for(int i = 0; i < itemFields.size(); ++i) {
            filters[i] = QuantityItemPresenter.getFieldLabel(getContext(), itemFields.get(i));
        }

        for(int i = 0; i < userDefinedFields.size(); ++i) {
            filters[itemFields.size() + i] = UserDefinedPresenter.getAlias(userDefinedFields.get(i));
        }

        // Ensure all of the options are true to start with.
        if(_selectedFilters == null) {
            _selectedFilters = new boolean[size];
            for(int i = 0; i < size; ++i)
                _selectedFilters[i] = true;
        }

        final MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(DIALOG_ID_FILTER_PICKER, getString(R.string.combine_list_filter_dialog_title), filters,
                _selectedFilters, getString(android.R.string.ok), null, getString(android.R.string.cancel), true);
        // The dialog id doubles as the target request code.
        dialog.setTargetFragment(this, DIALOG_ID_FILTER_PICKER);
        dialog.show(getFragmentManager(), TAG_FILTER_PICKER_DIALOG);
    }

    private void showHideCompletedOptionsDialog() {
        List<DetailLevel> detailLevelsToHide = getDetailLevelsToHide();
        int size = detailLevelsToHide.size();
        String[] detailLevels = new String[size];

        for(int i = 0; i < detailLevels.length; ++i) {
            detailLevels[i] = QuantityItemPresenter.getDetailLevelLabel(getContext(), detailLevelsToHide.get(i));
        }

        // Start with the saved hide completed levels.
        if(_selectedHideCompleted == null) {
            EnumSet<DetailLevel> savedValues = getMode() == CombinedListMode.Deliver ?
                    ClientPreferencesManager.getInstance().getHideCompletedLevels() : ClientPreferencesManager.getInstance().getHideCompletedGroupLevels();

            _selectedHideCompleted = new boolean[size];
            for(int i = 0; i < size; ++i)
                _selectedHideCompleted[i] = savedValues.contains(detailLevelsToHide.get(i));
        }

        final MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(DIALOG_ID_HIDE_COMPLETED, getString(R.string.hide_completed_options_title), detailLevels,
                _selectedHideCompleted, getString(android.R.string.ok), null, getString(android.R.string.cancel), true);
        dialog.setTargetFragment(this, DIALOG_ID_HIDE_COMPLETED);
        dialog.show(getFragmentManager(), TAG_HIDE_COMPLETED_PICKER_DIALOG);
    }

    private List<UserDefined.Type> getFilterableUdfs() {
        if(_filterableUdfs == null) {
            _filterableUdfs = new ArrayList<>();

            UserDefined.Type[] udfTypes = UserDefined.Type.values();
            // For stop-rooted lists the stop fields are skipped. The loop walks enum ordinals from
            // the start type through LineItemUDF6, so the declaration order of UserDefined.Type
            // decides which types are included. The list is built once from the root at first use
            // and kept.
            UserDefined.Type udfStartType = (_rootItem.getDetailLevel() == DetailLevel.Stop) ? UserDefined.Type.OrderUDF1 : UserDefined.Type.StopUDF1;

            for(int i = udfStartType.ordinal(); i <= UserDefined.Type.LineItemUDF6.ordinal(); ++i) {
                if(RouteRules.showUserDefinedField(udfTypes[i])) {
                    _filterableUdfs.add(udfTypes[i]);
                }
            }
        }

        return _filterableUdfs;
    }

    private List<QuantityItemField> getFilterableQuantityItemFields() {
        if(_filterableQuantityItemFields == null) {
            _filterableQuantityItemFields = new ArrayList<>();
            // Every item field is offered, in the enum's declaration order.
            Collections.addAll(_filterableQuantityItemFields, QuantityItem.QuantityItemField.values());
        }

        return _filterableQuantityItemFields;
    }

    private List<DetailLevel> getDetailLevelsToHide() {
        if(_detailLevelsToHide == null) {
            _detailLevelsToHide = new ArrayList<>();
            // Deliver mode shows one stop, so only order and line-item levels are offered there;
            // every other mode also offers the stop level first.
            if(getMode() != CombinedListMode.Deliver) {
                _detailLevelsToHide.add(DetailLevel.Stop);
            }
            _detailLevelsToHide.add(DetailLevel.Order);
            _detailLevelsToHide.add(DetailLevel.LineItem);
        }

        return _detailLevelsToHide;
    }
}
