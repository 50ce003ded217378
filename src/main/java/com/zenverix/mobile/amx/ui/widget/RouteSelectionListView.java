/*
 * Shows a driver's routes as a filterable single-choice list and reports which route, and for
 * tendered routes which crew member, is picked. Routes come in through setRouteList, which groups
 * them into headed sections for tendered, accepted and declined routes and hands them to an inner
 * adapter. Typing in the filter box, or a barcode scan from a hardware scanner or the camera
 * fragment that writes into that box, re-runs the adapter's filter. Each filter result re-checks
 * the first route assigned to the employee, with fallbacks, and then calls the listener's
 * onRouteSelectionChanged. initialize must supply the listener, presenter and fragment manager
 * before rows are drawn or any list callback, filter result or camera action occurs.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenverix.mobile.amx.DataWedgeDuplicateCorrector;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.SoundManager;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.ProductFamily;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteTender;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.hardware.Platform;
import com.zenverix.mobile.base.hardware.datacollection.IScanListener;
import com.zenverix.mobile.base.hardware.datacollection.IScanner;
import com.zenverix.mobile.base.hardware.datacollection.ScanResult;
import com.zenverix.mobile.base.hardware.datacollection.ScannerFactory;
import com.zenverix.mobile.base.hardware.datacollection.ui.PictureScannerFragment;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Component for selecting routes
 *
 */
public class RouteSelectionListView
    extends RelativeLayout
    implements IScanListener, PictureScannerFragment.IPictureScannerFragmentDelegate
{
    // 
    // Constants
    // 

    private static final String PICTURE_SCANNER_FRAGMENT_TAG = PictureScannerFragment.class.getName();
    
    // 
    // Members
    // 

    private int _radioButtonDrawableId;
    /**
     * Theme colour painted behind the checked route row; read once in the constructor from the
     * secondary background colour attribute.
     */
    private int _checkedItemBackgroundColor;
    /**
     * Scanners started by startScanning; an empty collection means none are running, which is what
     * lets startScanning create a new set.
     */
    private Collection<IScanner> _scanners = new ArrayList<>();
    private final DataWedgeDuplicateCorrector _dataWedgeDuplicateCorrector = new DataWedgeDuplicateCorrector();
    private final ILog _logger = LogManager.getLogger("RouteSelectionListView");

    // 
    // UI Members
    // 
    private SoundManager _soundManager;
    /**
     * The filter box is the single input for both typed and scanned text; its enabled state also
     * marks whether the list has finished loading.
     */
    private EditText _selectRouteFilterTextBox;
    private ListView _selectRouteListView;
    private View _selectRouteProgressView;
    private TextView _selectRouteEmptyListView;
    private View _selectRouteRefreshButton;
    private View _selectScanRouteButton;
    /**
     * Inner adapter holding both the full item list and the current filtered view of it; all row
     * lookups go through it.
     */
    private RouteListAdapter _selectRouteListAdapter;
    /**
     * Driver whose tenders are sorted into their own sections and whose assigned route is checked
     * automatically after filtering; may be null if initialize was given null.
     */
    private Employee _employee;
    /**
     * Optional second crew member; when null, co-driver tender sections are never built.
     */
    private Employee _coDriver;
    /**
     * Host's fragment manager, used only to add and remove the camera scan fragment.
     */
    private FragmentManager _fragmentManager;
    private IRoutePresenter _routePresenter;
    private IRouteSelectionViewListener _routeSelectionViewListener;

    // 
    // Constructor
    // 
    
    public RouteSelectionListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Inflating with this as root attaches the layout's children directly, so the findViewById
        // calls below resolve against them.
        LayoutInflater.from(context).inflate(R.layout.view_route_selection_list, this);

        // One TypedValue is reused for both lookups: the drawable attribute yields a resource id,
        // while the colour attribute yields its packed value in data.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.radioButtonDrawable, typedValue, true);
        _radioButtonDrawableId = typedValue.resourceId;
        theme.resolveAttribute(R.attr.secondaryBackgroundColor, typedValue, true);
        _checkedItemBackgroundColor = typedValue.data;

        // 
        // Set up UI element references
        // 

        _selectRouteFilterTextBox = findViewById(R.id.loadroute_select_route_filter);
        _selectRouteFilterTextBox.setHint(TextAliasHelper.getInstance().getString(R.string.filter_routes));
        // Disabled until setRouteList delivers data; isScanningAllowed relies on this to ignore
        // scans while loading.
        _selectRouteFilterTextBox.setEnabled(false);
        _selectRouteListView = findViewById(android.R.id.list);
        _selectRouteProgressView = findViewById(R.id.loadroute_select_route_progress_bar);
        _selectRouteEmptyListView = findViewById(R.id.loadroute_select_route_list_empty_view);
        _selectRouteEmptyListView.setText(TextAliasHelper.getInstance().getString(R.string.no_available_routes));
        _selectRouteRefreshButton = findViewById(R.id.loadroute_select_route_refresh_routes);

        // Single choice mode lets getCheckedItemPosition identify the one selected route.
        _selectRouteListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _selectRouteListAdapter = new RouteListAdapter(getContext());
        _selectRouteListView.setAdapter(_selectRouteListAdapter);
        // A tap checks the row through the list's choice mode, then the listener re-reads the
        // selection.
        _selectRouteListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id)
            {
                _routeSelectionViewListener.onRouteSelectionChanged();
            }
        });
        _selectRouteListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view,
                                       int position,
                                       long id)
            {
                // For cases where a item CAN be programmatically selected
                _routeSelectionViewListener.onRouteSelectionChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // For cases where a item CAN be programmatically selected
                _routeSelectionViewListener.onRouteSelectionChanged();
            }
        });

        _selectScanRouteButton = findViewById(R.id.loadroute_scan_route);
        // Camera scanning is offered only on devices with a back camera; the button stays disabled
        // until a non-empty route list arrives.
        _selectScanRouteButton.setVisibility(Platform.hasBackCamera(getContext()) ? VISIBLE : GONE);
        _selectScanRouteButton.setEnabled(false);

        // 
        // Set up event handlers
        // 

        _selectScanRouteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start the scanner fragment
                showPictureScanner();
            }
        });

        _selectRouteRefreshButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _routeSelectionViewListener.onRefreshButtonPressed();
            }
        });

        _selectRouteFilterTextBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            { }

            @Override
            public void afterTextChanged(final Editable editable)
            {
                // Every edit re-filters the list, including programmatic setText from a scan, so
                // scans filter the same way as typing.
                _selectRouteListAdapter.getFilter().filter(editable);
            }
        });
    }

    // 
    // Initializers
    // 

    public void initialize(Employee employee, Employee coDriver, FragmentManager fragmentManager, IRouteSelectionViewListener listener, IRoutePresenter routePresenter)
    {
        // A null employee is only logged; construction continues and employee tender sections are
        // simply skipped.
        if (employee == null)
        {
            _logger.error("Employee must not be null");
        }

        _employee = employee;
        _coDriver = coDriver;
        _fragmentManager = fragmentManager;
        _routeSelectionViewListener = listener;
        _routePresenter = routePresenter;
    }

    /**
     * Replaces the list contents, regroups them into sections, and re-applies the current filter
     * so the automatic selection runs against the new data. Ends the loading state that
     * routeListLoading began.
     */
    public void setRouteList(List<Route> routes)
    {
        // Not going to notify on change until after all items have been re-added
        _selectRouteListAdapter.setNotifyOnChange(false);

        // The adapter's own clear empties its full list and drops any filtered view, so stale
        // filter results cannot outlive the old data.
        _selectRouteListAdapter.clear();

        List<RouteListItem> routeListItems = createRouteListItems(routes);

        for (int i = 0; i < routeListItems.size(); i++)
        {
            _selectRouteListAdapter.add(routeListItems.get(i));
        }

        // Now I want it to notify on change
        _selectRouteListAdapter.setNotifyOnChange(true);
        // A single notification after the batch avoids a redraw per added item.
        _selectRouteListAdapter.notifyDataSetChanged();

        // Swaps the empty view from the loading spinner set by routeListLoading to the no-routes
        // message.
        _selectRouteListView.setEmptyView(_selectRouteEmptyListView);
        // Old checks are dropped here; the filter run below may check a row again once its results
        // publish.
        _selectRouteListView.clearChoices();

        _selectRouteProgressView.setVisibility(View.GONE);
        _selectRouteRefreshButton.setEnabled(true);
        _selectRouteFilterTextBox.setEnabled(true);
        // Camera scanning is enabled only when at least one route exists; startScanning also
        // requires this before creating scanners.
        _selectScanRouteButton.setEnabled(routes.size() > 0);

        // Re-apply the current filter (if any) so new list reflects that
        _selectRouteListAdapter.getFilter().filter(_selectRouteFilterTextBox.getText());
    }

    // 
    // Public methods
    // 

    public boolean isSelectionValid()
    {
        // Only checks that some position is checked; getSelectedRoute can still return null if
        // that position is a header or past the displayed items.
        return _selectRouteListView.getCheckedItemPosition() != ListView.INVALID_POSITION;
    }

    /**
     * Returns the route at the checked position of the currently displayed (possibly filtered)
     * list, or null when nothing or a header is checked.
     */
    public Route getSelectedRoute()
    {
        RouteItem routeItem = getRouteItem();

        if (routeItem == null)
        {
            return null;
        }

        return routeItem.getRoute();
    }

    public void setSelectedRoute(int position)
    {
        // Always checks the first item; the position argument is not used
        _selectRouteListView.setItemChecked(0, true);
        _selectRouteListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the employee or co-driver the checked route was tendered to; null for untendered
     * routes and when no route row is checked.
     */
    public Employee getEmployeeForSelectedRoute()
    {
        RouteItem routeItem = getRouteItem();

        if (routeItem == null)
        {
            return null;
        }

        return routeItem.getEmployee();
    }

    public ListView getListView()
    {
        return _selectRouteListView;
    }

    // 
    // Control operations
    // 

    public void routeListLoading()
    {
        _selectRouteListAdapter.clear();
        _selectRouteListView.setEmptyView(_selectRouteProgressView);
        _selectRouteEmptyListView.setVisibility(GONE);
        _selectRouteRefreshButton.setEnabled(false);
        _selectRouteFilterTextBox.setEnabled(false);
        _selectScanRouteButton.setEnabled(false);
    }

    public void clearChoices()
    {
        // Resetting the adapter after clearing makes the list rebuild its rows so no row keeps a
        // checked look.
        _selectRouteListView.clearChoices();
        _selectRouteListView.setAdapter(_selectRouteListAdapter);
    }

    // 
    //             Scanning
    // 

    public void stopScanning()
    {
        // Stop the use of the picture scanner if it's running
        FragmentManager fm = getFragmentManager();
        Fragment pictureScannerFragment = fm.findFragmentByTag(PICTURE_SCANNER_FRAGMENT_TAG);
        if (pictureScannerFragment != null)
        {
            fm.beginTransaction().remove(pictureScannerFragment).commit();
        }

        for (IScanner scanner : _scanners)
        {
            scanner.stopScanning();
        }

        // Emptying the collection is what allows the next startScanning call to create fresh
        // scanners.
        _scanners.clear();

        if (_soundManager != null)
        {
            _soundManager.release();
            _soundManager = null;
        }
    }

    /**
     * Hardware scanners are created only when none exist and the scan button is enabled, so
     * calling this before a non-empty route list has arrived starts none.
     */
    public void startScanning()
    {
        if (_soundManager == null)
        {
            _soundManager = new SoundManager(getContext());
        }

        // Example: after setRouteList with three routes the button is enabled and scanners start;
        // with an empty list it stays disabled and this branch is skipped.
        if (_scanners.size() == 0 && _selectScanRouteButton.isEnabled())
        {
            // Add data collection scanner
            _scanners = ScannerFactory.create(getContext(), true);

            // Start all the scanners moving ;)
            for (IScanner scanner : _scanners)
            {
                // Each scanner reports back through onScan on this view.
                scanner.startScanning(this);
            }
        }
    }

    // 
    // Implements IScanListener
    // 

    @Override
    public void onScan(ScanResult scanResult)
    {
        // Ignore scans while the route filter is disabled
        if (!isScanningAllowed())
        {
            return;
        }

        // Any scan, from either source, closes the camera fragment if it is open.
        hidePictureScanner();

        // The context is cast to Activity, so this view must live in an Activity context; scans
        // arriving while the window lacks focus are dropped.
        if (((Activity)getContext()).hasWindowFocus())
        {
            String scannedText = scanResult.getData();

            // A scan with no data is a bad scan
            if (scannedText == null || scannedText.isEmpty())
            {
                // A null or empty payload only plays the bad-scan sound and leaves the filter text
                // unchanged.
                _soundManager.playBadScan();
                return;
            }

            // Valid scan - play good scan sound
            _soundManager.playScanBeep();

            // The corrector is detached around the programmatic setText and then re-attached to
            // the filter box with the scanned value.
            _dataWedgeDuplicateCorrector.detach();

            // Set the scanned value in filter then trigger fast filter on the route list
            _selectRouteFilterTextBox.setText(scannedText);

            // The setText above has already fired the TextWatcher, so the list is now filtering on
            // the scanned value.
            _dataWedgeDuplicateCorrector.attach(_selectRouteFilterTextBox, scannedText);
        }
    }

    // 
    // Implements IPictureScannerFragmentDelegate
    // 

    @Override
    public void onPictureScannerClosed()
    {

    }

    // 
    // Private methods
    // 

    private void showPictureScanner()
    {
        // Display the picture-based barcode scan fragment
        FragmentManager fm = getFragmentManager();
        // Looking the fragment up by tag first prevents stacking a second camera fragment on
        // repeated taps.
        if (fm.findFragmentByTag(PICTURE_SCANNER_FRAGMENT_TAG) == null)
        {
            Fragment pictureScannerFragment = new PictureScannerFragment();
            // Added into the activity's root content container so the camera view covers the
            // screen above this list.
            fm.beginTransaction().add(android.R.id.content, pictureScannerFragment, PICTURE_SCANNER_FRAGMENT_TAG).commit();
        }
    }

    private void hidePictureScanner()
    {
        // Remove the picture scanner fragment, if displayed
        FragmentManager fm = getFragmentManager();
        Fragment pictureScannerFragment = fm.findFragmentByTag(PICTURE_SCANNER_FRAGMENT_TAG);
        if (pictureScannerFragment != null)
        {
            fm.beginTransaction().remove(pictureScannerFragment).commit();
        }
    }

    /**
     * Maps the checked position through the adapter's displayed list; a negative position means no
     * check and yields null without touching the adapter.
     */
    private RouteItem getRouteItem()
    {
        int selectedItemPosition = _selectRouteListView.getCheckedItemPosition();
        RouteListItem routeListItem = selectedItemPosition < 0 ? null : _selectRouteListAdapter.getItem(selectedItemPosition);

        // Section headers don't count as selected
        if (routeListItem == null || routeListItem.isHeader())
        {
            return null;
        }

        return (RouteItem)routeListItem;
    }

    /**
     * Groups routes into sections in this order: employee tendered, co-driver tendered, accepted,
     * employee declined, co-driver declined, each preceded by a header. Example: route A not
     * tendered and route B tendered to the employee gives [header tendered(employee), B, header
     * accepted, A].
     */
    private List<RouteListItem> createRouteListItems(List<Route> routes)
    {
        // Sorted routes
        List<RouteListItem> acceptedRouteList = new ArrayList<>();
        List<RouteListItem> tenderedRouteListForEmployee = new ArrayList<>();
        List<RouteListItem> declinedRouteListForEmployee = new ArrayList<>();
        List<RouteListItem> tenderedRouteListForCoDriver = new ArrayList<>();
        List<RouteListItem> declinedRouteListForCoDriver = new ArrayList<>();

        // Separate tendered and declined routes
        for (Route route : routes)
        {
            // A route that is not tendered counts as accepted and carries no employee.
            if (!route.isTendered())
            {
                // Tender not enabled, route is accepted!
                acceptedRouteList.add(new RouteItem(route));
            }
            else
            {
                // Get tender for the employee, if applicable
                if (_employee != null)
                {
                    // A tendered route is looked up once per crew member, so a route tendered to
                    // both can appear in two sections.
                    RouteTender tenderForEmployee = route.getRouteTender(_employee.getId());

                    if (tenderForEmployee != null)
                    {
                        // Tenders in any state other than Tendered or Declined, or tendered routes
                        // with no tender for either person, are left out of the list.
                        if (tenderForEmployee.getState() == RouteTenderState.Tendered)
                        {
                            tenderedRouteListForEmployee.add(new RouteItem(route, _employee));
                        }
                        else if (tenderForEmployee.getState() == RouteTenderState.Declined)
                        {
                            declinedRouteListForEmployee.add(new RouteItem(route, _employee));
                        }
                    }
                }

                // Get tender for the co-driver, if applicable
                if (_coDriver != null)
                {
                    RouteTender tenderForCoDriver = route.getRouteTender(_coDriver.getId());

                    if (tenderForCoDriver != null)
                    {
                        if (tenderForCoDriver.getState() == RouteTenderState.Tendered)
                        {
                            tenderedRouteListForCoDriver.add(new RouteItem(route, _coDriver));
                        }
                        else if (tenderForCoDriver.getState() == RouteTenderState.Declined)
                        {
                            declinedRouteListForCoDriver.add(new RouteItem(route, _coDriver));
                        }
                    }
                }
            }
        }

        List<RouteListItem> sortedRouteList = new ArrayList<>();

        if (!tenderedRouteListForEmployee.isEmpty())
        {
            // The section title is a formatted string resource with the person's name substituted
            // in.
            sortedRouteList.add(new HeaderItem(getResources().getString(R.string.route_section_tendered, _employee.getName())));
            sortedRouteList.addAll(tenderedRouteListForEmployee);
        }

        if (!tenderedRouteListForCoDriver.isEmpty())
        {
            sortedRouteList.add(new HeaderItem(getResources().getString(R.string.route_section_tendered, _coDriver.getName())));
            sortedRouteList.addAll(tenderedRouteListForCoDriver);
        }

        if (!acceptedRouteList.isEmpty())
        {
            // Only put header if applicable
            if (!tenderedRouteListForEmployee.isEmpty() ||
                !declinedRouteListForEmployee.isEmpty() ||
                !tenderedRouteListForCoDriver.isEmpty() ||
                !declinedRouteListForCoDriver.isEmpty())
            {
                sortedRouteList.add(new HeaderItem(getResources().getString(R.string.route_section_accepted)));
            }

            sortedRouteList.addAll(acceptedRouteList);
        }

        if (!declinedRouteListForEmployee.isEmpty())
        {
            sortedRouteList.add(new HeaderItem(getResources().getString(R.string.route_section_declined, _employee.getName())));
            sortedRouteList.addAll(declinedRouteListForEmployee);
        }

        if (!declinedRouteListForCoDriver.isEmpty())
        {
            sortedRouteList.add(new HeaderItem(getResources().getString(R.string.route_section_declined, _coDriver.getName())));
            sortedRouteList.addAll(declinedRouteListForCoDriver);
        }

        return sortedRouteList;
    }

    /**
     * Returns the manager passed to initialize; camera actions before initialize would find it
     * null.
     */
    private FragmentManager getFragmentManager()
    {
        return _fragmentManager;
    }

    private boolean isScanningAllowed()
    {
        // If we're disabled, then the route list is likely loading
        return _selectRouteFilterTextBox.isEnabled();
    }
    
    // 
    // Helper classes
    // 
    
    public interface IRouteSelectionViewListener
    {
        /**
         * Raised by the refresh button so the host can reload and then call setRouteList.
         */
        void onRefreshButtonPressed();
        /**
         * Raised on taps, list selection events and after every filter publish, so hosts should
         * re-read the selection each time.
         */
        void onRouteSelectionChanged();
    }

    public interface IRoutePresenter
    {
        /**
         * Supplies the text shown on each route row; only getView calls it.
         */
        CharSequence getRouteLabel(Route route);
    }
    
    /**
     * Common type for list rows so headers and routes share one adapter list; isHeader decides how
     * each row is drawn, enabled and filtered.
     */
    private abstract static class RouteListItem
    {
        abstract boolean isHeader();
    }

    /**
     * Non-selectable section title row; the adapter never lets it be enabled.
     */
    private static class HeaderItem extends RouteListItem
    {
        private String _label;

        HeaderItem(String label)
        {
            _label = label;
        }

        public String getLabel()
        {
            return _label;
        }

        @Override
        public boolean isHeader()
        {
            return true;
        }
    }

    /**
     * Selectable row pairing a route with the crew member it was tendered to, or null for
     * untendered routes.
     */
    private static class RouteItem extends RouteListItem
    {
        private Route _route;
        private Employee _employee;

        RouteItem(Route route, Employee employee)
        {
            _route = route;
            _employee = employee;
        }

        RouteItem(Route route)
        {
            this(route, null);
        }

        public Route getRoute()
        {
            return _route;
        }

        public Employee getEmployee()
        {
            return _employee;
        }

        @Override
        public boolean isHeader()
        {
            return false;
        }
    }

    /**
     * Keeps its own full and filtered lists rather than relying on the base ArrayAdapter list; add
     * and clear still forward to the base class, but getItem and getCount read only this class's
     * lists.
     */
    private final class RouteListAdapter extends ArrayAdapter<RouteListItem> implements Filterable
    {
        /** Lock used to modify the content of {@link #_originalRoutes}. Any write operation
         * performed on the list should be synchronized on this lock. This lock is also
         * used by the filter (see {@link #getFilter()} to make a synchronized copy of
         * the original list of data. */
        private final Object _lock = new Object();

        /** Contains the current list of filtered data. */
        private List<RouteListItem> _filteredRoutes = null;

        /** Contains the list of objects that represent the data of this ArrayAdapter */
        private List<RouteListItem> _originalRoutes = new ArrayList<>();

        RouteListAdapter(Context context)
        {
            // Resource id 0 is passed because getView is overridden and builds every row itself.
            super(context, 0, android.R.id.text1);
        }

        @Override
        public void add(RouteListItem object)
        {
            synchronized (_lock)
            {
                // Writes to the full list happen under the lock because the filter reads it from a
                // background thread.
                _originalRoutes.add(object);
            }

            // The base call triggers a change notification unless setNotifyOnChange(false) is in
            // effect, as setRouteList arranges.
            super.add(object);
        }

        @Override
        public void clear()
        {
            synchronized (_lock)
            {
                _originalRoutes.clear();
                // Dropping the filtered view makes getRoutesToDisplay fall back to the now-empty
                // full list.
                _filteredRoutes = null;
            }

            super.clear();
        }

        @Override
        public RouteListItem getItem(int position)
        {
            // Positions past the end return null rather than throwing, so getRouteItem and
            // isEnabled can treat them as no item.
            if (getRoutesToDisplay().size() - 1 < position)
            {
                return null;
            }

            return getRoutesToDisplay().get(position);
        }

        @Override
        public int getCount()
        {
            return getRoutesToDisplay().size();
        }

        @Override
        public boolean isEnabled(int position)
        {
            RouteListItem routeListItem = getItem(position);
            // Headers report disabled so the list will not let them be tapped or checked; unknown
            // positions defer to the base class.
            return routeListItem != null ? !routeListItem.isHeader() : super.isEnabled(position);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RouteListItem routeListItem = getItem(position);

            // Header rows are inflated fresh every time instead of reusing convertView.
            if (routeListItem.isHeader())
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_route_list_section, parent, false);
                HeaderItem headerItem = (HeaderItem)routeListItem;
                TextView sectionHeaderTextView = convertView.findViewById(R.id.route_list_section);

                if (sectionHeaderTextView != null)
                {
                    sectionHeaderTextView.setText(headerItem.getLabel());

                    // Do not show a blank cell for a section that has no label
                    sectionHeaderTextView.setVisibility(TextUtils.isEmpty(headerItem.getLabel()) ? View.GONE : View.VISIBLE);
                }
            }
            else
            {
                ColoredCheckedTextView routeCheckedTextView;

                // Route rows reuse a recycled view only when it is already a
                // ColoredCheckedTextView; a recycled header layout is replaced.
                if (convertView != null && convertView instanceof ColoredCheckedTextView)
                {
                    routeCheckedTextView = (ColoredCheckedTextView)convertView;
                }
                else
                {
                    routeCheckedTextView = new ColoredCheckedTextView(getContext());
                }

                RouteItem routeItem = (RouteItem)routeListItem;
                Route route = routeItem.getRoute();
                routeCheckedTextView.setText(_routePresenter.getRouteLabel(route));

                //NOTE: Setting a theme style
                routeCheckedTextView.setTextAppearance(android.R.style.TextAppearance_Small);
                // Padding, text style, checked colour and check mark are reapplied on every bind
                // so recycled rows lose no styling.
                routeCheckedTextView.setPadding(2, 10, 2, 10);

                routeCheckedTextView.setCheckedColor(_checkedItemBackgroundColor);
                routeCheckedTextView.setCheckMarkDrawable(_radioButtonDrawableId);

                convertView = routeCheckedTextView;
            }

            return convertView;
        }

        /**
         * A new Filter is created per call; performFiltering runs on the Filter's worker thread
         * and publishResults on the UI thread.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Filter getFilter()
        {
            return new Filter()
            {
                @Override
                protected FilterResults performFiltering(CharSequence prefix)
                {
                    // Initiate our results object
                    FilterResults results = new FilterResults();

                    // No prefix is sent to filter by so we're going to send back the original array
                    List<RouteListItem> tempRouteList;

                    // Matching is a case-insensitive substring test against route identifier or
                    // description, using the default locale. Example: filter "12b" matches
                    // identifier "RT-12B" and description "Dock 12b".
                    if (!TextUtils.isEmpty(prefix))
                    {
                        String prefixString = prefix.toString().toUpperCase(Locale.getDefault());
                        tempRouteList = new ArrayList<>();

                        synchronized (_lock)
                        {
                            for (RouteListItem routeItem : _originalRoutes)
                            {
                                // Headers are always kept, so section titles remain even when none
                                // of their routes match.
                                if (routeItem.isHeader())
                                {
                                    tempRouteList.add(routeItem);
                                }
                                else
                                {
                                    Route route = ((RouteItem)routeItem).getRoute();
                                    if (route.getIdentifier().toUpperCase(Locale.getDefault()).contains(prefixString) ||
                                        route.getDescription().toUpperCase(Locale.getDefault()).contains(prefixString))
                                    {
                                        // The route identifier or description contains the filter text, save that in our array
                                        tempRouteList.add(routeItem);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // With empty text the full list itself, not a copy, becomes the displayed
                        // list.
                        tempRouteList = _originalRoutes;
                    }

                    results.values = tempRouteList;
                    results.count = tempRouteList.size();

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    // Stored on the UI thread so getCount and getItem see the new list before the
                    // notify calls below.
                    _filteredRoutes = (List<RouteListItem>)results.values;

                    // Because headers are always kept, a non-empty filter result can still contain
                    // no routes.
                    if (results.count > 0)
                    {
                        int selectIndex = -1;

                        // Set the selected position of the select route list view to the route that the current user is assigned to
                        for (int i = 0; i < _filteredRoutes.size(); i++)
                        {
                            RouteListItem routeListItem = _filteredRoutes.get(i);

                            // Picks the first route in display order assigned to the employee;
                            // search stops at the first match.
                            if (!routeListItem.isHeader() && ((RouteItem)routeListItem).getRoute().isAssignedTo(_employee))
                            {
                                selectIndex = i;
                                break;
                            }
                        }

                        // In the RTS product family, with no assigned route found, index 0 is
                        // checked instead.
                        if (ZenverixApplication.getInstance().getProductFamily() == ProductFamily.RTS &&
                            selectIndex == -1 &&
                            !_filteredRoutes.isEmpty())
                        {
                            // Employee may not have a route assigned, but RTS should select the first one anyways
                            _logger.infoFormat("Employee is not assigned to route, but setting selected position to 0 anyways. Filtered route count: " + _filteredRoutes.size());
                            selectIndex = 0;
                        }

                        // In the last-mile demo, select the first item when nothing else was selected
                        if (DemoFactory.isDemo() && DemoFactory.isLastMileDemo() && selectIndex == -1)
                        {
                            selectIndex = 0;
                        }

                        // A found or fallback index is checked; otherwise any previous check is
                        // cleared so a hidden row is not left selected.
                        if (selectIndex >= 0)
                        {
                            _selectRouteListView.setItemChecked(selectIndex, true);
                        }
                        else
                        {
                            _selectRouteListView.clearChoices();
                        }

                        RouteListAdapter.this.notifyDataSetChanged();
                    }
                    else
                    {
                        // Display invalid
                        _selectRouteListView.clearChoices();
                        // An empty result invalidates the data set rather than only signalling a
                        // change.
                        RouteListAdapter.this.notifyDataSetInvalidated();
                    }

                    // Fires after every publish, including an empty result, so the host sees
                    // selection changes caused by filtering.
                    _routeSelectionViewListener.onRouteSelectionChanged();
                }
            };
        }

        /**
         * A null filtered list means no filter has been published since the last clear, so the
         * full list is shown.
         */
        private List<RouteListItem> getRoutesToDisplay()
        {
            return _filteredRoutes == null ? _originalRoutes : _filteredRoutes;
        }

    }
}
