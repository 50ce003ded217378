/*
 * Shows a Route's origin and destination locations, a details text, planned and projected times,
 * and a collapsible task list. The task list holds either a plain checklist or a composite
 * checklist. setDataEntity fills the locations, details and time labels from RoutePresenter and
 * RouteRules, and stores the route for setDistance. Both setChecklistItems overloads rebuild one
 * checklist and then call updateRequiredCount, which shows or hides the task list and its
 * completed/required counter. setIsPreview takes effect only on the next setDataEntity call.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.ScreenComponentFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.ui.presenters.RoutePresenter;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouteDetailsView extends LinearLayout implements IDataEntityView<Route>
{
    private final ServiceLocationDetailsView _origin;
    private final ServiceLocationDetailsView _destination;
    private final TextView _details;
    private final TextView _plannedTime;
    private final TextView _projectedTime;
	private View _taskListLayout;
    private ChecklistView _checklist;
    private CompositeChecklistView _compositeChecklist;
    /**
     * Read only by setDataEntity when it builds the details text, so set it before passing the
     * route.
     */
    private boolean _isPreview;

    /**
     * Null until setDataEntity receives a non-null route. setDistance dereferences it, so
     * setDistance must come after setDataEntity.
     */
    private Route _route;

    public RouteDetailsView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_routedetails, this);

        setOrientation(LinearLayout.VERTICAL);

        _origin = (ServiceLocationDetailsView) findViewById(R.id.route_origin_location);
        _destination = (ServiceLocationDetailsView) findViewById(R.id.route_destination_location);
        _details = (TextView) findViewById(R.id.route_details);
        _plannedTime = (TextView) findViewById(R.id.route_planned_time);
        _projectedTime = (TextView) findViewById(R.id.route_projected_time);
        _taskListLayout = findViewById(R.id.task_list_layout);
        View taskListHeader = findViewById(R.id.task_list_header_bar);
        _checklist = (ChecklistView)findViewById(R.id.checklist);
        _compositeChecklist = (CompositeChecklistView)findViewById(R.id.composite_checklist);
        ImageView expander = findViewById(R.id.task_list_expander);

        // Attach a click handler to the header that expands the items contained below.
        List<View> itemViews = new ArrayList<View>();
        itemViews.add(_checklist);
        itemViews.add(_compositeChecklist);
        // The task list starts hidden. updateRequiredCount shows it once either checklist has
        // items.
        _taskListLayout.setVisibility(View.GONE);
        ExpandableListOnClickListener listener = new ExpandableListOnClickListener(getContext(), expander, itemViews);
        taskListHeader.setOnClickListener(listener);
    }

    @Override
    public void setDataEntity(Route route)
    {
        // A null route is ignored and leaves the previous display and _route unchanged.
        if(route == null)
        {
            return;
        }

        _route = route;

        _origin.setDataEntity(route.getOrigin());

        final boolean isNavigationAvailable = Navigator.getPreferredNavigator(getContext()).isInstalled(getContext());

        // Navigation to the origin is only allowed once the route has departed.
        _origin.setIsNavigationAllowed(isNavigationAvailable && route.isDeparted());
        _destination.setIsNavigationAllowed(isNavigationAvailable);

        // This case is checked first, so it applies even when origin and destination are the same
        // location. The identity check below decides the remaining routes.
        if(route.getFirstStopIsOrigin() && route.getLastStopIsDestination())
        {
            _destination.setDataEntity(route.getDestination());
            _destination.setVisibility(View.VISIBLE);

            // Set header text appropriately for the case where the route origin is sent with the first stop and the
            // route destination is sent with the last stop.
            _destination.setHeaderText(getContext().getString(R.string.first_stop_origin_last_stop_destination));
            _origin.setHeaderText(getContext().getString(R.string.origin));
        }
        else if (!route.getOrigin().equalsIdentity(route.getDestination()))
        {
        	_destination.setDataEntity(route.getDestination());
            _destination.setVisibility(View.VISIBLE);
            _destination.setHeaderText(getContext().getString(R.string.destination));

            _origin.setHeaderText(getContext().getString(R.string.origin));
        }
        else
        {
            // Origin and destination are the same location, so only the origin view is shown,
            // under a combined header.
            _destination.setVisibility(View.GONE);
            _origin.setHeaderText(getContext().getString(R.string.origin_destination));
        }

        RoutePresenter routePresenter = new RoutePresenter(route);
        // The header gets the short name here, but it is hidden again below when the details text
        // is empty.
        TextView header = findViewById(R.id.route_details_header);
        header.setText(routePresenter.getShortName());

        // The details text depends on _isPreview. When the text is empty, both the header and the
        // details view are removed.
        CharSequence details = new RoutePresenter(route).getDetails(_isPreview);
        if(details.length() > 0) {
            findViewById(R.id.route_details_header).setVisibility(View.VISIBLE);
            _details.setVisibility(View.VISIBLE);
            _details.setText(details);
        } else {
            findViewById(R.id.route_details_header).setVisibility(View.GONE);
            _details.setVisibility(View.GONE);
        }

        // Both time labels are reset on every call, so a reused view does not keep labels from an
        // earlier route.
        _projectedTime.setVisibility(View.GONE);
        _plannedTime.setVisibility(View.GONE);
        // Delivery routes always show the planned time. Other routes show it only until the route
        // is complete.
        if(route.isDeliveryRoute() || !route.getComplete().isComplete()) {
            _plannedTime.setVisibility(View.VISIBLE);
            _plannedTime.setText(routePresenter.getPlannedTimeLabel());
        }

        // The projected time appears only when the ETA rule is on and the route has departed but
        // not yet arrived.
        if (RouteRules.showStopETA() && _route.getDepart().isComplete() && !_route.getArrive().isComplete()) {
            _projectedTime.setVisibility(View.VISIBLE);
            _projectedTime.setText(routePresenter.getProjectedTimeLabel());
        }
    }

    public void setDistance(Double distance)
    {
        // The distance goes to the destination view when it is a separate location, and to the
        // origin view otherwise.
        if (!_route.getOrigin().equalsIdentity(_route.getDestination()))
        {
            _destination.setDistance(distance);
        }
        else
        {
            _origin.setDistance(distance);
        }
    }

    public void setChecklistItems(
        final IChecklistView.IChecklistStatusObserver observer,
        final List<IChecklistView.ChecklistItem> items
    ) {
        // The observer is detached while the list is cleared and refilled, then attached again
        // once all items are added.
        _checklist.unregisterStatusObserver(observer);
        _checklist.clear();
        for (IChecklistView.ChecklistItem item : items) {
            _checklist.addChecklistItem(item);
        }
        _checklist.registerStatusObserver(observer);
        updateRequiredCount();
    }

    public void setChecklistItems(
            final IChecklistView.IChecklistStatusObserver observer,
            final ScreenComponentFragment fragment,
            final List<ScreenComponent> items,
            final ManifestProvider manifestProvider,
            final Manifest manifest,
            final List<SurveyAssignment> assignments
    ) {
        // Same sequence as the plain overload. The fragment is set before the screen components
        // are passed in.
        _compositeChecklist.unregisterStatusObserver(observer);
        _compositeChecklist.clear();
        _compositeChecklist.setFragment(fragment);
        _compositeChecklist.setScreenComponents(items, manifestProvider, manifest, assignments);
        _compositeChecklist.registerStatusObserver(observer);
        updateRequiredCount();
    }

    public void updateRequiredCount() {
        // The plain checklist counts whenever it has items; otherwise the composite one does.
        // Example: plain with 0 items, composite with 4 items of which 2 are required and 1 is
        // complete, shows "(1/2)".
        IChecklistView activeChecklist = (_checklist.getItemCount() == 0 ? _compositeChecklist : _checklist);
        if (_checklist.getItemCount() == 0 && _compositeChecklist.getItemCount() == 0) {
            _taskListLayout.setVisibility(GONE);
        } else {
            _taskListLayout.setVisibility(VISIBLE);
            TextView numberRequiredView = _taskListLayout.findViewById(R.id.task_list_number_required);
            if (activeChecklist.getRequiredItemCount() == 0) {
                // INVISIBLE rather than GONE keeps the counter's space in the header.
                numberRequiredView.setVisibility(INVISIBLE);
            } else {
                numberRequiredView.setVisibility(VISIBLE);
                numberRequiredView.setText(String.format(Locale.getDefault(), "(%d/%d)",
                        activeChecklist.getCompleteItemCount(),
                        activeChecklist.getRequiredItemCount()
                ));
            }
        }
    }

    public void setStatusImage(final Drawable image)
    {
        // findViewById returns null for an id missing from the layout, so each view is checked
        // before use.
        if(_origin != null)
        {
            _origin.setStatusImage(image);
        }

        if(_destination != null)
        {
            _destination.setStatusImage(image);
        }
    }

    public boolean isChecklistComplete() {
        // Only the plain checklist is consulted here; the composite checklist's state is not
        // checked.
        return _checklist.isComplete();
    }

    public void setIsPreview(boolean isPreview)
    {
        _isPreview = isPreview;
    }
}
