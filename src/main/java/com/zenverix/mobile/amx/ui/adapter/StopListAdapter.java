/*
 * Binds a list of stop-related rows (section headers, stationary points, non-serviceable stops and
 * serviceable stops) into recycled Android list views, choosing one of four layouts per row from
 * the row's item type. The adapter also keeps two lists of internal stop ids. The initial
 * selection dims or locks checkboxes, and the live selection is changed by checkbox clicks,
 * setStopSelected, setInitialSelectedStopIds and swapItems. The mode passed at construction fixes
 * which controls every row shows, such as start buttons, checkboxes or stop numbers. Selection
 * changes made by clicks go to an optional adapter delegate, and start-button clicks go to each
 * item's own action delegate. Serviceable rows also read route rules and the manifest to show
 * quantity previews, depot or maintenance icons and the sequence of a chained stop.
 */
package com.zenverix.mobile.amx.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zenverix.mobile.amx.StopListActivity;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.QuantityPresenter;
import com.zenverix.mobile.amx.ui.presenters.ServiceLocationPresenter;
import com.zenverix.mobile.amx.ui.presenters.StationaryPointPresenter;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.util.ServiceLocationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter over StopListItem rows. Every row type has its own layout and binding method, and the
 * item classes below supply the text and icons those methods show.
 */
@SuppressWarnings("WeakerAccess")
public class StopListAdapter extends ArrayAdapter<StopListAdapter.StopListItem>
{

    /**
     * Shared logger used to record ignored attempts to reselect or deselect a stop.
     */
    private static final ILog _logger = LogManager.getLogger(StopListAdapter.class.getSimpleName());
    /**
     * The same list object given to the constructor; getItems hands it back.
     */
    private final List<StopListItem> _items;
    /**
     * Device position used only to add the in-range note to serviceable headers; while it is null
     * no row gets that note.
     */
    private Coordinate _currentCoordinate;
    /**
     * Optional receiver of selection events; fireStopSelectionChanged skips it when null.
     */
    private IStopListAdapterDelegate _delegate;
    /**
     * Stop ids that were selected when the screen opened. They lock serviceable checkboxes in
     * SelectGroupStops mode and dim non-serviceable checkboxes in both group selection modes. The
     * constructor keeps the caller's list itself rather than a copy.
     */
    private ArrayList<Long> _initialSelectedStopIds;
    /**
     * Live selection of internal stop ids, seeded from the initial ids and then changed by clicks
     * and the public setters. getSelectedStopIds returns this list as is.
     */
    private ArrayList<Long> _selectedStopIds;
    /**
     * Fixed for the adapter's lifetime, so every row is bound with the same set of visible
     * controls.
     */
    private final StopListActivity.Mode _mode;

    @SuppressWarnings("unused")
    public StopListAdapter(final Context context, final List<StopListItem> items)
    {
        // Defaults to the standard mode, which shows stop numbers and no selection checkboxes.
        this(context, items, StopListActivity.Mode.Standard);
    }

    @SuppressWarnings("WeakerAccess")
    public StopListAdapter(final Context context, final List<StopListItem> items, final StopListActivity.Mode mode)
    {
        // No preselected stops, so the initial and live selections both start empty.
        this(context, items, mode, null);
    }

    public StopListAdapter(final Context context, 
                           final List<StopListItem> items,
                           final StopListActivity.Mode mode,
                           final ArrayList<Long> selectedStopIds)
    {
        // Resource id 0 is passed because getView inflates its own layouts per row type and never
        // falls back to the default ArrayAdapter view.
        super(context, 0, items);
        _items = items;
        _mode = mode;
        // A null selection is replaced by an empty list so later contains calls need no null
        // checks.
        _initialSelectedStopIds = selectedStopIds == null ? new ArrayList<>(0) : selectedStopIds;
        // The live selection is a separate list, so checking or unchecking rows never changes the
        // initial ids.
        _selectedStopIds = new ArrayList<>(_initialSelectedStopIds);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // Check the tag instead of converting the objects to determine if the view can be used.
        final Integer viewType = getItemViewType(position);
        // Starts from the recycled view, which is kept only when it was inflated for the same row
        // type.
        View view = convertView;

        // The tag holds the row type set when the view was inflated. A null view or a different
        // tag means the recycled layout cannot hold this row, so a new one is inflated.
        if (convertView == null || convertView.getTag() != viewType)
        {
            int layoutResourceId = getViewTypeLayoutId(viewType);

            // Inflating with attachToRoot false lets the ListView attach the row itself while
            // still applying the parent's layout params.
            view = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
            view.setTag(viewType);
        }

        // Binding runs on every call, fresh or recycled, so each bind method must set every
        // control it uses rather than rely on layout defaults.
        bindView(getItem(position), view, viewType);

        return view;
    }

    @Override
    public int getItemViewType(final int position)
    {
        // The enum ordinal serves as the view type, so values always lie between 0 and
        // getViewTypeCount minus 1; for example, a Header row yields 2.
        return getItem(position).getItemType().ordinal();
    }

    @Override
    public int getViewTypeCount()
    {
        // One view type per StopListItemType constant, four in all, matching the ordinals used
        // above.
        return StopListItemType.values().length;
    }

    /**
     * Replaces all rows and drops selected ids whose stops are no longer present. For example,
     * selected ids {4, 7} and new rows with stops 4 and 9 leave the selection as {4}. The initial
     * selection is not pruned.
     */
    public void swapItems(final List<StopListItem> stops)
    {
        // Change notifications are held back during the clear and the adds, so the list is
        // refreshed once at the end.
        setNotifyOnChange(false);
        clear();

        // A null list just leaves the adapter empty and keeps the current selection unchanged.
        if (stops != null)
        {
            // A set drops duplicate ids when the same stop appears in more than one row.
            Set<Long> stopIds = new HashSet<>(_selectedStopIds.size());
            for (StopListItem item : stops)
            {
                add(item);
                
                // Headers and stationary points return no stop, so they are skipped before an id
                // is read.
                if (item.getStop() != null && _selectedStopIds.contains(item.getStop().getInternalStopId()))
                {
                    stopIds.add(item.getStop().getInternalStopId());
                }
            }
            
            // Built from a HashSet, so the order in which ids were selected is not kept.
            _selectedStopIds = new ArrayList<>(stopIds);
        }

        // Sends the single refresh that was held back above.
        notifyDataSetChanged();
    }

    public List<StopListItem> getItems()
    {
        // Returns the list given to the constructor, not a snapshot.
        return _items;
    }

    public void setCurrentCoordinate(final Coordinate coordinate)
    {
        // Takes effect at the next bind; no refresh is requested here, so the caller must trigger
        // one to update visible rows.
        _currentCoordinate = coordinate;
    }

    /**
     * Replaces the initial ids with a copy of stopIds, which must not be null, and adds them to
     * the live selection without removing anything already selected. For example, initial {1, 2}
     * and selected {2, 5} give a live selection of {1, 2, 5}, in no fixed order. No refresh is
     * requested.
     */
    public void setInitialSelectedStopIds(final ArrayList<Long> stopIds)
    {
        _initialSelectedStopIds = new ArrayList<>(stopIds);
        
        // Merge the initial selection with the stops that are already selected.
        Set<Long> combinedStopIds = new HashSet<>(_initialSelectedStopIds);
        combinedStopIds.addAll(_selectedStopIds);
        
        _selectedStopIds = new ArrayList<>(combinedStopIds);
    }

    public ArrayList<Long> getSelectedStopIds()
    {
        // The live list itself, so changes made by the caller affect the adapter's later binds.
        return _selectedStopIds;
    }

    /**
     * Selects or deselects a stop by internal id and refreshes the list. Requests for the state
     * the stop is already in are logged and ignored, so the list never holds an id twice. Unlike
     * checkbox clicks, this does not call the adapter delegate.
     */
    public void setStopSelected(final long internalStopId, final boolean isSelected)
    {
        if (isSelected)
        {
            if (_selectedStopIds.contains(internalStopId))
            {
                _logger.warnFormat("Prevented an attempt to reselect an already selected stop %d", internalStopId);
            }
            else
            {
                _selectedStopIds.add(internalStopId);
            }
        }
        else
        {
            if (_selectedStopIds.contains(internalStopId))
            {
                // remove current selection
                _selectedStopIds.remove(Long.valueOf(internalStopId));
            }
            else
            {
                _logger.warnFormat("Prevented an attempt to deselect an already deselected stop %d", internalStopId);
            }
        }

        // Redraws the rows so their checkboxes match the updated selection.
        notifyDataSetChanged();
    }

    /**
     * Stored for later selection events. EditGroupStop rows also call it directly from their
     * checked-change listener.
     */
    public void setDelegate(final IStopListAdapterDelegate delegate)
    {
        _delegate = delegate;
    }

    private void bindView(final StopListItem item, final View convertView, final int viewType)
    {
        // Turns the view-type ordinal back into its enum constant; the default branch cannot be
        // reached with a value from getItemViewType.
        final StopListItemType itemType = StopListItemType.values()[viewType];

        switch (itemType)
        {
            case Header:
                bindHeaderView(item, convertView);
                break;
            case StationaryPoint:
                bindStationaryPointView(item, convertView);
                break;
            case NonServiceableStop:
                bindNonServiceableView(item, convertView);
                break;
            case ServiceableStop:
                bindServiceableView(item, convertView);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported view type " + viewType);
        }
    }

    private void bindHeaderView(final StopListItem item, final View view)
    {
        // A header with empty text hides its title view through bindTextView.
        bindTextView(view, R.id.list_header_title, item.getHeader());
    }

    private void bindStationaryPointView(final StopListItem item, final View view)
    {
        // The cast relies on rows of the StationaryPoint type being StopListStationaryPointItem
        // instances.
        StopListStationaryPointItem stationaryPointItem = (StopListStationaryPointItem) item;

        bindTextView(view, R.id.point_timestamps, stationaryPointItem.getHeader());
        bindTextView(view, R.id.point_description, stationaryPointItem.getDescription());
        // Empty strings, such as the description when there is no closest location, hide the
        // matching view.
        bindTextView(view, R.id.point_duration, stationaryPointItem.getDuration());
    }

    private void bindNonServiceableView(final StopListItem item, final View view)
    {
        // Alpha for checkboxes of stops that were already in the initial selection.
        float emptyCheckAlpha = 0.25f;
        
        final StopListNonServiceableItem nonServiceableItem = (StopListNonServiceableItem) item;

        bindTextView(view, R.id.bwl_type_with_duration, nonServiceableItem.getHeader());
        bindImage(view, R.id.bwl_type_icon, nonServiceableItem.getBWLTypeIcon(getContext()));
        bindTextView(view, R.id.location_address, nonServiceableItem.getLocationAddress());

        // Center the type vertically only when there is no address line below it.
        int centerVertical = nonServiceableItem.getLocationAddress().length() > 0 ? 0 : -1;

        final TextView bwlType = view.findViewById(R.id.bwl_type_with_duration);
        // The label's layout params are changed in place and set again so the layout picks up the
        // new rule.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bwlType.getLayoutParams();
        // Rule value -1 is RelativeLayout.TRUE and 0 turns the rule off. For example, an empty
        // address gives -1 and the type label is centered in the row, while any address gives 0
        // and the label sits above it. Setting a value on every bind resets a recycled row.
        params.addRule(RelativeLayout.CENTER_VERTICAL, centerVertical);
        bwlType.setLayoutParams(params);

        final View startButton = view.findViewById(R.id.bwl_start_button);

        // The listener is set on every bind even when the button ends up hidden. It does nothing
        // if the item has no action delegate.
        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (nonServiceableItem.getItemActionDelegate() != null)
                {
                    nonServiceableItem.getItemActionDelegate().onStopListItemActionClicked(nonServiceableItem);
                }
            }
        });
        // Group selection rows swap the start button for a checkbox.
        if (isSelectingGroupStops())
        {
            startButton.setVisibility(View.GONE);

            final CheckBox stopCheckBox = view.findViewById(R.id.bwl_check_box);

            // Completed stops get no checkbox; the alpha, state and listener are still applied to
            // the hidden box.
            if (nonServiceableItem.getStop().isCompleted())
            {
                hideView(view, R.id.bwl_check_box);
            }
            else
            {
                stopCheckBox.setVisibility(View.VISIBLE);
            }
            // The dimming is visual only here; a click on an initially selected row still toggles
            // it.
            stopCheckBox.setAlpha(_initialSelectedStopIds.contains(nonServiceableItem.getStop().getInternalStopId()) ? emptyCheckAlpha : 1.0f);
            // The checked state comes from the live selection, so a recycled row never shows the
            // previous row's state.
            stopCheckBox.setChecked(_selectedStopIds.contains(nonServiceableItem.getStop().getInternalStopId()));
            stopCheckBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    Stop stop = nonServiceableItem.getStop();
                    // The checkbox has already toggled when onClick runs, so isChecked is the new
                    // state.
                    boolean checked = ((CheckBox) v).isChecked();
                    long stopId = stop.getInternalStopId();

                    // The contains check keeps the id from being added twice, and the delegate is
                    // told only when the list changed.
                    if (checked && !_selectedStopIds.contains(stopId))
                    {
                        _selectedStopIds.add(stopId);
                        fireStopSelectionChanged(nonServiceableItem, stopId, true);
                    }
                    else if (!checked)
                    {
                        // Removing an absent id changes nothing, but the delegate is still told of
                        // the deselection.
                        _selectedStopIds.remove(stopId);
                        fireStopSelectionChanged(nonServiceableItem, stopId, false);
                    }
                }
            });
        }
        else if (_mode == StopListActivity.Mode.GroupStopList)
        {
            View leftBar = view.findViewById(R.id.left_bar);
            ViewGroup.LayoutParams layoutParams = leftBar.getLayoutParams();
            // The width is set in pixels on every bind, so group stop list rows show a narrow left
            // bar.
            layoutParams.width = 5;
            leftBar.setLayoutParams(layoutParams);

            hideView(view, R.id.bwl_check_box);
            // In the group stop list the start button is offered only until the stop is arrived.
            startButton.setVisibility(nonServiceableItem.getStop().isArrived() ? View.GONE : View.VISIBLE);
        }
        else
        {
            // The remaining modes show neither the start button nor a checkbox on these rows.
            startButton.setVisibility(View.GONE);
            hideView(view, R.id.bwl_check_box);
        }
    }

    /**
     * True for the two modes where the user picks stops for a group; both show checkboxes on
     * non-serviceable rows.
     */
    private boolean isSelectingGroupStops() {
        return _mode == StopListActivity.Mode.SelectGroupStops || _mode == StopListActivity.Mode.EditGroupStop;
    }

    private void bindServiceableView(final StopListItem item, final View view)
    {
        // Alpha used for checkboxes the user may not change.
        float alpha = 0.25f;

        StopListServiceableItem serviceableItem = (StopListServiceableItem) item;

        // The header gets a space-led note only when a coordinate is known and the stop's location
        // is in service range. For example, header "Stop 3" becomes "Stop 3 " followed by the
        // in-range text; otherwise it stays "Stop 3".
        final String inRangeString = _currentCoordinate == null ||
                                     !serviceableItem.isInRange(_currentCoordinate) ? "" :
                                                                        String.format(" %s", getContext().getString(R.string.location_is_in_range));
        final String headerString = String.format("%s%s", serviceableItem.getHeader(), inRangeString);

        bindTextView(view, R.id.location_id, headerString);
        bindTextView(view, R.id.location_address, serviceableItem.getLocationAddress());

        final Stop stop = serviceableItem.getStop();

        // Any mode other than Standard shows selection controls, but only for stops that are
        // neither completed nor canceled. Those stops fall to the last branch and show their
        // numbers instead.
        if (_mode != StopListActivity.Mode.Standard &&
            !stop.isCompleted() && !stop.isCanceled())
        {
            // The group stop list shows neither stop numbers nor a checkbox, only a narrowed left
            // bar.
            if (_mode == StopListActivity.Mode.GroupStopList)
            {
                hideView(view, R.id.stop_identifier);
                hideView(view, R.id.original_stop_number);
                hideView(view, R.id.stop_check_box);

                View leftBar = view.findViewById(R.id.left_bar);
                ViewGroup.LayoutParams layoutParams = leftBar.getLayoutParams();
                layoutParams.width = 5;
                leftBar.setLayoutParams(layoutParams);
            }
            else
            {
                // All remaining selection modes replace the stop numbers with a checkbox.
                hideView(view, R.id.stop_identifier);
                hideView(view, R.id.original_stop_number);

                final CheckBox stopCheck = view.findViewById(R.id.stop_check_box);
                // Made visible explicitly because a recycled row may have hidden it.
                stopCheck.setVisibility(View.VISIBLE);

                // When editing group stops, every check change is reported to the delegate.
                if (_mode == StopListActivity.Mode.EditGroupStop)
                {
                    // This listener is attached before setChecked below, so restoring a state that
                    // differs from the recycled row's state also reports to the delegate. In this
                    // mode _delegate must be set before rows are bound.
                    stopCheck.setOnCheckedChangeListener((buttonView, isChecked) -> _delegate.onStopCheckedChanged(serviceableItem, isChecked));
                }

                // A locked checkbox is drawn semi-transparent.
                boolean isCheckBoxLocked = false;

                // In stop transfer the current stop is locked. In SelectGroupStops the stops that
                // were in the group at the start are locked. EditGroupStop locks nothing.
                if (_mode == StopListActivity.Mode.StopTransfer)
                {
                    isCheckBoxLocked = stop.isCurrent();
                }
                else if (_mode == StopListActivity.Mode.SelectGroupStops)
                {
                    isCheckBoxLocked = _initialSelectedStopIds.contains(serviceableItem.getStop().getInternalStopId());
                }

                stopCheck.setAlpha(isCheckBoxLocked ? alpha : 1.0f);

                // The checked state always comes from the live selection, even for locked rows.
                stopCheck.setChecked(_selectedStopIds.contains(serviceableItem.getStop().getInternalStopId()));

                // A final copy is needed because the anonymous listener can only capture
                // effectively final locals, and isCheckBoxLocked is reassigned above.
                final boolean isCheckboxDisabled = isCheckBoxLocked;

                stopCheck.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        Stop stop = serviceableItem.getStop();

                        // A click on a locked box is undone, a message explains why, and the
                        // selection list is left untouched. In transfer the box is forced back
                        // off; in group selection it is forced back on.
                        if(isCheckboxDisabled)
                        {
                            if (_mode == StopListActivity.Mode.StopTransfer)
                            {
                                Toast.makeText(getContext(), R.string.cannot_transfer_current_stop_message, Toast.LENGTH_SHORT).show();
                                stopCheck.setChecked(false);
                            }
                            else if (_mode == StopListActivity.Mode.SelectGroupStops ||
                                     _mode == StopListActivity.Mode.EditGroupStop)
                            {
                                Toast.makeText(getContext(), R.string.cannot_remove_stop_from_group, Toast.LENGTH_SHORT).show();
                                stopCheck.setChecked(true);
                            }
                        }
                        else
                        {
                            // The box has already toggled, so this is the state the user asked
                            // for.
                            boolean currentlyChecked = ((CheckBox)v).isChecked();
                            long stopId = stop.getInternalStopId();

                            // check if the current stop has a chained stop  - to prevent partial transfer or selection
                            if (!RouteRules.isReversingChainedStopsAllowed() &&
                                stop.hasChainedStop())
                            {
                                // The chained stop is loaded from the manifest on each click, so
                                // its current group and completion state are used.
                                Stop chainedStop = new ManifestProvider().getStop(stop.getChainedInternalStopId());
                                boolean isInvalidSelection = (stop.getQuantity().getType() == QuantityType.Delivery && !_selectedStopIds.contains(stop.getChainedInternalStopId()) && !chainedStop.isCurrentGroupStop() && !chainedStop.isCompleted()) // Delivery stop needs its chained stop selected, in the current group or completed
                                                                   || (stop.getQuantity().getType() == QuantityType.Pickup && _selectedStopIds.contains(chainedStop.getInternalStopId())); // Pickup stop must not change while its chained stop is selected

                                // The rule applies to checking and unchecking alike. Take delivery
                                // stop D chained to pickup stop P. Checking D while P is
                                // unselected, outside the current group and not completed lands
                                // here, and so does unchecking P while D is selected.
                                if (isInvalidSelection)
                                {
                                    if (_mode == StopListActivity.Mode.StopTransfer)
                                    {
                                        Toast.makeText(getContext(), R.string.chained_stop_invalid_transfer, Toast.LENGTH_LONG).show();
                                    }
                                    else if (_mode == StopListActivity.Mode.SelectGroupStops ||
                                            _mode == StopListActivity.Mode.EditGroupStop)
                                    {
                                        Toast.makeText(getContext(), R.string.chained_stop_invalid_group, Toast.LENGTH_LONG).show();
                                    }

                                    // Update the current stop checkbox
                                    stopCheck.setChecked(!currentlyChecked);

                                    // Prevented the change, abort.
                                    return;
                                }
                            }
                            
                            // Same update rule as non-serviceable rows: the id is added only when
                            // absent, removed on uncheck, and the delegate is told either way.
                            if (currentlyChecked && !_selectedStopIds.contains(stopId))
                            {
                                _selectedStopIds.add(stopId);
                                fireStopSelectionChanged(serviceableItem, stopId, true);
                            }
                            else if (!currentlyChecked)
                            {
                                _selectedStopIds.remove(stopId);
                                fireStopSelectionChanged(serviceableItem, stopId, false);
                            }
                        }
                    }
                });
            }
        }
        else
        {
            // Standard stop list, or a completed or canceled stop.
            bindTextView(view, R.id.stop_identifier, serviceableItem.getId());
            // The original number shows as "(n)" and is hidden when zero; the id view is hidden
            // when the item has no stop number.
            bindTextView(view, R.id.original_stop_number, serviceableItem.getOriginalStopNumber());
            hideView(view, R.id.stop_check_box);
        }

        // Quantity previews and the type icon are bound only when route rules enable quantities;
        // otherwise these views are not touched here.
        if (RouteRules.areQuantitiesEnabled())
        {
            bindImage(view, R.id.quantity_type_icon, serviceableItem.getQuantityTypeIcon(getContext()));
            if (!stop.isCompleted())
            {
                // A stop of type Both shows one total at Order or Stop detail level. There
                // getPlannedDeliveryQuantity sums the rolled-up Both, delivery and pickup
                // quantities.
                if (serviceableItem.getQuantityType() == QuantityType.Both && RouteRules.getCurrentDetailLevel() == DetailLevel.Order)
                {
                    bindTextView(view, R.id.order_total_preview, serviceableItem.getPlannedDeliveryQuantity());
                    hideView(view, R.id.delivery_preview);
                    hideView(view, R.id.pickup_preview);
                }
                else if (serviceableItem.getQuantityType() == QuantityType.Both && RouteRules.getCurrentDetailLevel() == DetailLevel.Stop)
                {
                    bindTextView(view, R.id.order_total_preview, serviceableItem.getPlannedDeliveryQuantity());
                    hideView(view, R.id.delivery_preview);
                    hideView(view, R.id.pickup_preview);
                }
                else
                {
                    // Separate previews otherwise. At LineItem level a Both stop shows a
                    // Both-plus-delivery figure and a Both-plus-pickup figure, the pickup one
                    // ending in "-". Empty strings hide either view.
                    bindTextView(view, R.id.delivery_preview, serviceableItem.getPlannedDeliveryQuantity());
                    bindTextView(view, R.id.pickup_preview, serviceableItem.getPlannedPickupQuantity());
                    hideView(view, R.id.order_total_preview);
                }
            }
            else
            {
                // Completed stops show no quantity previews.
                hideView(view, R.id.delivery_preview);
                hideView(view, R.id.pickup_preview);
                hideView(view, R.id.order_total_preview);
            }
        }

        // Shows at most one status icon, or hides the view when the stop is neither suspended,
        // redelivered nor undeliverable.
        bindImage(view, R.id.stop_delivery_icon, serviceableItem.getDeliveryStatusIcon(getContext()));

        // Depot and maintenance icons go into the quantity type slot and are bound after it, so
        // they replace the quantity icon. Maintenance is bound last and wins if a stop type is
        // both.
        if (item.getStop().getType().isADepot())
        {
            int atDepotResource;

            TypedValue atDepot = new TypedValue();
            // resolveAttribute with resolveRefs true yields the drawable's resource id, which
            // depends on the current theme.
            getContext().getTheme().resolveAttribute(R.attr.atDepotIcon, atDepot, true);
            atDepotResource = atDepot.resourceId;

            final Drawable atDepotIcon = ContextCompat.getDrawable(getContext(), atDepotResource);
            bindImage(view, R.id.quantity_type_icon, atDepotIcon);
        }

        if (item.getStop().getType().isMaintenance())
        {
            int maintenanceResource;

            TypedValue atDepot = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.maintenanceIcon, atDepot, true);
            maintenanceResource = atDepot.resourceId;

            final Drawable maintenanceIcon = ContextCompat.getDrawable(getContext(), maintenanceResource);
            bindImage(view, R.id.quantity_type_icon, maintenanceIcon);
        }

        if (item.getStop().hasChainedStop())
        {
            bindImage(view, R.id.chained_stop_icon, serviceableItem.getChainedStopIcon(getContext()));

            // Loaded from the manifest so the displayed sequence reflects the chained stop's
            // current state.
            Stop chainedStop = new ManifestProvider().getStop(item.getStop().getChainedInternalStopId());
            CharSequence chainedStopDisplay = "";

            if (!chainedStop.isCanceled())
            {
                // For example, a chained stop with actual sequence 7 shows as "(7)". A canceled
                // chained stop leaves the text empty, so bindTextView hides it.
                chainedStopDisplay = "(" + chainedStop.getActualSequence() + ")";
            }

            bindTextView(view, R.id.chained_stop_number, chainedStopDisplay);
        }
        else
        {
            // Hidden explicitly so a recycled row does not keep another stop's chain indicator.
            view.findViewById(R.id.chained_stop_icon).setVisibility(View.GONE);
            view.findViewById(R.id.chained_stop_number).setVisibility(View.GONE);
        }
    }

    //region Binding Helper Methods

    private void bindTextView(final View view, final int id, final CharSequence text)
    {
        // Hides the view when the text is null or empty and shows it again otherwise, so recycled
        // rows regain visibility when they have text.
        final TextView textView = view.findViewById(id);
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void hideView(final View view, final int id)
    {
        // Only hides; callers that need the view again must make it visible themselves, as the
        // checkbox binding does.
        final View viewToHide = view.findViewById(id);
        viewToHide.setVisibility(View.GONE);
    }

    private void bindImage(final View view, final int id, final Drawable drawable)
    {
        final ImageView imageView = view.findViewById(id);

        // A null drawable hides the image, and setImageDrawable(null) also clears the previous
        // row's image.
        if (drawable == null)
        {
            imageView.setVisibility(View.GONE);
        } else
        {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setImageDrawable(drawable);
    }

    //endregion

    private int getViewTypeLayoutId(final int viewType)
    {
        // Maps each row type to its layout. The ids the bind methods look up must exist in the
        // matching layout, or findViewById returns null and binding fails.
        final StopListItemType itemType = StopListItemType.values()[viewType];
        int layoutResourceId;

        switch (itemType)
        {
            case Header:
                layoutResourceId = R.layout.view_stoplist_section_header;
                break;
            case StationaryPoint:
                layoutResourceId = R.layout.view_stoplist_stationary_point;
                break;
            case NonServiceableStop:
                layoutResourceId = R.layout.view_stoplist_bwl_item;
                break;
            case ServiceableStop:
                layoutResourceId = R.layout.view_stoplist_item;
                break;
            default:
                throw new UnsupportedOperationException("Unsupported view type " + viewType);
        }

        return layoutResourceId;
    }

    private void fireStopSelectionChanged(final StopListItem item, final Long stopId, final boolean isChecked)
    {
        // Without a delegate, selection changes are still recorded in the live list, but nobody is
        // told.
        if (_delegate == null)
        {
            return;
        }

        _delegate.onSelectedStopsChanged(item, stopId, isChecked);
    }

    /**
     * Ordinals serve as ListView view types, so each constant maps to exactly one layout and one
     * binding method.
     */
    public enum StopListItemType
    {
        ServiceableStop,
        NonServiceableStop,
        Header,
        StationaryPoint
    }

    /**
     * Base row whose type is fixed at construction and decides the layout and binding. The action
     * delegate is optional; within this adapter only the start button of non-serviceable rows
     * calls it.
     */
    public abstract static class StopListItem
    {
        private final StopListItemType _itemType;
        private IStopListItemActionDelegate _itemActionDelegate;

        /**
         * Package-private, so new row kinds are made by subclasses in this package.
         */
        StopListItem(final StopListItemType itemType)
        {
            _itemType = itemType;
        }

        public StopListItemType getItemType()
        {
            return _itemType;
        }

        public abstract CharSequence getHeader();

        /**
         * Null for rows not tied to a stop; swapItems checks for that before reading ids.
         */
        public abstract Stop getStop();

        /**
         * Title for a row's context menu; headers and stationary points return an empty string.
         */
        public abstract CharSequence getContextMenuHeaderTitle();

        /**
         * Replaces any earlier delegate; null turns the start button into a no-op.
         */
        public void setItemClickDelegate(final IStopListItemActionDelegate delegate)
        {
            _itemActionDelegate = delegate;
        }

        public IStopListItemActionDelegate getItemActionDelegate()
        {
            return _itemActionDelegate;
        }

        @Override
        public String toString()
        {
            return "StopListItem{" +
                   "_itemType=" + _itemType +
                   '}';
        }
    }

    /**
     * Section title row with an optional integer tag; the one-argument constructor stores -1 as
     * the tag.
     */
    public static class StopListHeaderItem extends StopListItem
    {
        private final String _text;
        private final int _tag;

        public StopListHeaderItem(final String text, final int tag)
        {
            super(StopListItemType.Header);
            _text = text;
            _tag = tag;
        }

        public StopListHeaderItem(final String text)
        {
            super(StopListItemType.Header);
            _text = text;
            _tag = -1;
        }

        @Override
        public CharSequence getContextMenuHeaderTitle()
        {
            return "";
        }

        @Override
        public CharSequence getHeader()
        {
            return _text;
        }

        @Override
        public Stop getStop()
        {
            // Header rows have no stop.
            return null;
        }

        public int getTag()
        {
            return _tag;
        }

        @Override
        public String toString()
        {
            return "StopListHeaderItem{" +
                   "_itemType=" + getItemType() +
                   ", _text='" + _text + '\'' +
                   '}';
        }
    }

    /**
     * Row for a stationary point. Its time frame, duration and description come from a presenter
     * built once from the point.
     */
    public static class StopListStationaryPointItem extends StopListItem
    {
        private final StationaryPoint _point;
        private final ServiceLocation _closestLocation;
        private final StationaryPointPresenter _presenter;

        /**
         * closestLocation may be null, in which case the description is empty.
         */
        public StopListStationaryPointItem(final StationaryPoint point, final ServiceLocation closestLocation)
        {
            super(StopListItemType.StationaryPoint);
            _point = point;
            _closestLocation = closestLocation;
            _presenter = new StationaryPointPresenter(point);

        }

        @Override
        public CharSequence getContextMenuHeaderTitle()
        {
            return "";
        }

        @Override
        public Stop getStop()
        {
            return null;
        }

        public String getHeader()
        {
            return _presenter.getFormattedPointTimeFrame();
        }

        public String getDescription()
        {
            String description = "";

            if (_closestLocation != null)
            {
                description = _presenter.getFormattedDescription(_closestLocation);
            }

            return description;
        }

        public CharSequence getDuration()
        {
            return _presenter.getFormattedDuration();

        }

        public StationaryPoint getPoint()
        {
            return _point;
        }

        @Override
        public String toString()
        {
            return "StopListStationaryPointItem{" +
                   "_itemType=" + getItemType() +
                   ", _point=" + _point +
                   '}';
        }
    }

    /**
     * Row for a serviceable stop. Its presenters are built once in the constructor and reused on
     * each bind.
     */
    public static class StopListServiceableItem extends StopListItem
    {
        /**
         * Sentinel stop number meaning the row has no number to display.
         */
        private static final int NULL_STOP_ID = -1;
        private final Stop _stop;
        private final StopPresenter _presenter;
        private final ServiceLocationPresenter _locationPresenter;
        private final int _stopNumber;
        private final int _originalStopNumber;

        /**
         * Creates a basic serviceable stop list item.
         *
         * @param route  Route the item is presented on
         * @param stop   Stop associated with the item
         */
        public StopListServiceableItem(final Route route, final Stop stop, final int stopNumber, final int originalStopNumber)
        {
            super(StopListItemType.ServiceableStop);
            _stop = stop;
            // Without a number the presenter is built without one, and getId later returns an
            // empty string.
            if(stopNumber ==  NULL_STOP_ID)
            {
                _presenter = new StopPresenter(route, stop);
            }
            else
            {
                _presenter = new StopPresenter(route, stop, stopNumber);
            }
            // The stop must be non-null because its location is read here.
            _locationPresenter = new ServiceLocationPresenter(stop.getLocation());
            _stopNumber = stopNumber;
            _originalStopNumber = originalStopNumber;
        }

        @Override
        public Stop getStop()
        {
            return _stop;
        }

        @Override
        public CharSequence getContextMenuHeaderTitle()
        {
            return _locationPresenter.getLongName();
        }

        @Override
        public CharSequence getHeader()
        {
            return _presenter.getServiceableStopHeader();
        }

        public CharSequence getId()
        {
            // For example, stop number 5 gives "5" and -1 gives "".
            if(_stopNumber != NULL_STOP_ID)
            {
                return String.valueOf(_stopNumber);
            }

            return "";
        }

        CharSequence getLocationAddress()
        {
            return _locationPresenter.getSingleLineAddress();
        }

        Drawable getQuantityTypeIcon(final Context context)
        {
            // A new presenter is built per call; the icon depends on the stop's quantity.
            QuantityPresenter quantityPresenter = new QuantityPresenter(_stop.getQuantity());
            return quantityPresenter.getQuantityTypeImage(context);
        }

        Drawable getChainedStopIcon(final Context context)
        {
            // The theme attribute is used only when the stop has a chained stop; 0 skips
            // resolution and yields null.
            int chainedStopIconResId = _stop.hasChainedStop() ? R.attr.chainedStopIcon : 0;

            if (chainedStopIconResId > 0)
            {
                final TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(chainedStopIconResId, typedValue, true);
                return ContextCompat.getDrawable(context, typedValue.resourceId);
            }

            return null;
        }

        Drawable getDeliveryStatusIcon(final Context context)
        {
            // The checks run in priority order, so a stop that is both suspended and redelivered
            // gets the suspended icon.
            int deliveryStatusResId = 0;

            if (_stop.isSuspended())
            {
                deliveryStatusResId = R.attr.suspendedIcon;
            } else if (_stop.isRedelivered())
            {
                deliveryStatusResId = R.attr.redeliveredIcon;
            } else if (_stop.isUndeliverable())
            {
                deliveryStatusResId = R.attr.undeliveredIcon;
            }

            if (deliveryStatusResId > 0)
            {
                final TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(deliveryStatusResId, typedValue, true);
                return ContextCompat.getDrawable(context, typedValue.resourceId);
            }

            return null;
        }

        CharSequence getOriginalStopNumber()
        {
            // Zero means no original number; for example, 12 gives "(12)".
            if(_originalStopNumber!=0)
            {
                return "(" + _originalStopNumber + ")";
            }
            return "";
        }

        /**
         * This will verify if the location is within range of the current coordinate.
         *
         * @param location coordinate provider must not be null
         * @return the boolean
         */
        boolean isInRange(final Coordinate location)
        {
            return ServiceLocationUtil.isInServiceArea(getStop().getLocation(), location);
        }

        QuantityType getQuantityType()
        {
            // Type of the stop's own quantity, which decides how the previews are laid out.
            return _stop.getQuantity().getType();
        }

        CharSequence getPlannedDeliveryQuantity()
        {
            // The manifest's rolled-up quantities by type decide whether anything is shown; an
            // empty map gives "".
            Map<QuantityType, Quantity> rolledUpQuantities =
                    new ManifestProvider().getRolledUpQuantitiesByTypeForStop(_stop);

            if (rolledUpQuantities.size() == 0)
            {
                // No quantities to present
                return "";
            }

            // Determine what info should be displayed
            QuantityPresenter presenter = new QuantityPresenter(_stop.getQuantity());

            // A pickup-only stop matches no case and yields "".
            switch (_stop.getQuantity().getType())
            {
                case Delivery:
                {
                    // Delivery stops show their own planned quantity for the first visible size,
                    // rounded to a whole number.
                    return presenter.convertQuantityToString(Math.round(_stop.getQuantity()
                                                                              .get(Quantity.ComponentPart.Planned)
                                                                              .get(getFirstVisibleSize())));
                }

                case Both:
                {
                    // At LineItem level a Both stop shows Both plus delivery; at other levels
                    // pickup is added too, giving one total. Missing entries are skipped, and a
                    // missing Both entry starts from an empty Quantity.
                    if (RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem)
                    {
                        Quantity bothQuantity = rolledUpQuantities.get(QuantityType.Both);
                        Quantity deliveryQuantity = rolledUpQuantities.get(QuantityType.Delivery);


                        if (bothQuantity == null) { bothQuantity = new Quantity(); }
                        if (deliveryQuantity != null) { bothQuantity.combine(deliveryQuantity, true); }

                        return presenter.convertQuantityToString(Math.round(bothQuantity.get(Quantity.ComponentPart.Planned)
                                                                                            .get(getFirstVisibleSize())));
                    }
                    else
                    {
                        Quantity bothQuantity = rolledUpQuantities.get(QuantityType.Both);
                        Quantity deliveryQuantity = rolledUpQuantities.get(QuantityType.Delivery);
                        Quantity pickupQuantity = rolledUpQuantities.get(QuantityType.Pickup);

                        if (bothQuantity == null) { bothQuantity = new Quantity(); }
                        if (deliveryQuantity != null) { bothQuantity.combine(deliveryQuantity, true); }
                        if (pickupQuantity != null) { bothQuantity.combine(pickupQuantity, true); }

                        return presenter.convertQuantityToString(Math.round(bothQuantity.get(Quantity.ComponentPart.Planned)
                                                                                            .get(getFirstVisibleSize())));
                    }
                }
            }

            return "";
        }

        CharSequence getPlannedPickupQuantity()
        {
            // Mirrors the delivery method; a delivery-only stop yields "".
            Map<QuantityType, Quantity> rolledUpQuantities =
                    new ManifestProvider().getRolledUpQuantitiesByTypeForStop(_stop);

            if (rolledUpQuantities.size() == 0)
            {
                // No quantities to present
                return "";
            }

            QuantityPresenter presenter = new QuantityPresenter(_stop.getQuantity());

            switch (_stop.getQuantity().getType())
            {
                case Pickup:
                {
                    return presenter.convertQuantityToString(Math.round(_stop.getQuantity()
                                                                              .get(Quantity.ComponentPart.Planned)
                                                                              .get(getFirstVisibleSize())));
                }
                case Both:
                {
                    // Only the LineItem level shows a pickup figure for Both stops, ending in "-".
                    // Other levels break out of the switch and return an empty string.
                    if (RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem)
                    {
                        Quantity bothQuantity = rolledUpQuantities.get(QuantityType.Both);
                        Quantity pickupQuantity = rolledUpQuantities.get(QuantityType.Pickup);

                        if (bothQuantity == null) { bothQuantity = new Quantity(); }
                        if (pickupQuantity != null) { bothQuantity.combine(pickupQuantity, true); }

                        return presenter.convertQuantityToString(Math.round(bothQuantity.get(Quantity.ComponentPart.Planned)
                                                                                          .get(getFirstVisibleSize()))) + "-";
                    }
                    break;
                }

            }

            return "";
        }
      
        /**
         * Picks the first of sizes One, Two and Three that route rules show, falling back to Count
         * when none is shown.
         */
        private QuantityPart.Size getFirstVisibleSize()
        {

             if (RouteRules.showSize(QuantityPart.Size.One))
             {
                  return QuantityPart.Size.One;
             }
             else if (RouteRules.showSize(QuantityPart.Size.Two))
             {
                  return QuantityPart.Size.Two;
             }
             else if (RouteRules.showSize(QuantityPart.Size.Three))
             {
                  return QuantityPart.Size.Three;
             }
             return QuantityPart.Size.Count;
        }
      
        @Override
        public String toString()
        {
            return "StopListServiceableItem{" +
                   "_itemType=" + getItemType() +
                   ", _stop=" + _stop +
                   '}';
        }
    }

    /**
     * Row for a non-serviceable stop. Its type label, approximate time and icon come from a
     * presenter built once.
     */
    public static class StopListNonServiceableItem extends StopListItem
    {
        private final Stop _stop;
        private final StopPresenter _presenter;
        private final ServiceLocationPresenter _locationPresenter;

        public StopListNonServiceableItem(final Route route,  final Stop stop)
        {
            super(StopListItemType.NonServiceableStop);
            _stop = stop;
            _presenter = new StopPresenter(route, stop);
            _locationPresenter = new ServiceLocationPresenter(stop.getLocation());
        }

        @Override
        public CharSequence getContextMenuHeaderTitle()
        {
            // The context menu title is the stop type label alone, without the time.
            return _presenter.getStopTypeString(false);
        }

        @Override
        public CharSequence getHeader()
        {
            // trim drops the joining space when either part is empty; for example, a type label
            // with no time gives just the label.
            return String.format("%s %s", _presenter.getStopTypeString(false), _presenter.formatApproximateServiceTime()).trim();
        }

        @Override
        public Stop getStop()
        {
            return _stop;
        }

        public Drawable getBWLTypeIcon(final Context context)
        {
            return _presenter.getNonserviceableStopIcon(context);
        }

        CharSequence getLocationAddress()
        {
            return _locationPresenter.getSingleLineAddress();
        }

        @Override
        public String toString()
        {
            return "StopListNonServiceableItem{" +
                   "_itemType=" + getItemType() +
                   ", _stop=" + _stop +
                   '}';
        }
    }

    /**
     * Called with the item when a non-serviceable row's start button is clicked.
     */
    public interface IStopListItemActionDelegate
    {
        void onStopListItemActionClicked(final StopListItem item);
    }

    /**
     * Receives selection events from checkbox rows.
     */
    public interface IStopListAdapterDelegate
    {
        /**
         * Called after a click has added or removed the id in the live selection.
         */
        void onSelectedStopsChanged(StopListItem listItem, Long stopId, boolean isChecked);
        /**
         * Called by serviceable rows in EditGroupStop mode on every checked change, including
         * changes made while binding.
         */
        void onStopCheckedChanged(StopListItem listItem, boolean isChecked);
    }
}
