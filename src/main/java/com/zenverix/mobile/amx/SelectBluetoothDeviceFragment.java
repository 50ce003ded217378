package com.zenverix.mobile.amx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * A {@link ListFragment} subclass which displays the bluetooth adapter's bonded devices, recently used, and newly discovered devices.
 *
 * <p>
 * Activities containing this fragment MUST implement the {@link OnDeviceSelectedListener} interface.
 * </p>
 * <p>
 * You can optionally provide an {@link IBluetoothDevicePresenter}, which allows for a description of the device to be shown.
 * </p>
 * <p>use the {@link Builder} class to configure and construct instance of this fragment.</p>
 */
public class SelectBluetoothDeviceFragment extends ListFragment
{
    private static String TAG = "SelectBluetoothDeviceFragment";
    private static String ARG_UUID = TAG + ".UUID";
    private static String ARG_PRESENTER_TYPE = TAG + ".PresenterType";
    private static String ARG_CURRENT_DEVICE_ADDRESS = TAG + ".CurrentDeviceAddress";
    private static String ARG_RECENT_DEVICE_ADDRESSES = TAG + ".RecentDeviceAddresses";
    private static String ARG_REFRESH_ON_DEVICE_FOUND = TAG + ".RefreshOnDeviceFound";
    private static final String ARG_FILTER_UNKNOWN_SERVICES = TAG + ".FilterUnknownServices";

    /**
     * The currently configured presenter for this view.
     */
    private IBluetoothDevicePresenter _presenter;
    /**
     * The currently configured service UUID for this view.
     */
    private UUID _serviceUuid;
    private boolean _shouldFilterUnknownServices;
    private boolean _refreshOnDeviceFound;
    /**
     * The callback listener to receive the user's device selection.
     */
    private OnDeviceSelectedListener _listener;
    /**
     * The current input state of this view.
     */
    private IBluetoothDeviceFragmentState _state;
    /**
     * This Handler is bound to the looper of the thread that constructs the fragment. Posted
     * transitions run there.
     */
    private Handler _stateChangeHandler = new Handler();
    private final BroadcastReceiver _bluetoothStateChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
            {
                // A missing extra is treated as off, which stops any active state.
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (newState == BluetoothAdapter.STATE_OFF)
                {
                    _logger.debug("bluetooth disabled, stopping discovery");
                    moveToState(null);
                }
                else if (newState == BluetoothAdapter.STATE_ON)
                {
                    _logger.debug("bluetooth enabled, starting discovery");
                    // The bonded set may have changed while Bluetooth was off, so known devices
                    // are rebuilt before discovery restarts.
                    refreshKnownDevices(getArguments());
                    moveToState(new BluetoothDeviceFragmentDiscoveryState());
                }
            }
        }
    };
    private final Comparator<BluetoothDeviceWithInfo> _bluetoothDeviceComparator = new Comparator<BluetoothDeviceWithInfo>()
    {
        @Override
        public int compare(BluetoothDeviceWithInfo lhs, BluetoothDeviceWithInfo rhs)
        {
            // When a service UUID is configured, devices that list it sort ahead of devices that
            // do not, whatever their signal strength.
            if (_serviceUuid != null)
            {
                if (lhs.getServices().contains(_serviceUuid))
                {
                    if (!rhs.getServices().contains(_serviceUuid))
                    {
                        return -1;
                    }
                }
                else
                {
                    if (rhs.getServices().contains(_serviceUuid))
                    {
                        return 1;
                    }
                }
            }
            // Sorts by signal strength, strongest first. RSSI values are shorts, so the int
            // difference cannot overflow. For example, lhs at -40 and rhs at -70 give -70 - (-40)
            // = -30, so lhs comes first. It is reached only when both or neither device offers the
            // service UUID.
            return rhs.getRssi() - lhs.getRssi();
        }
    };
    /**
     * All currently known devices, keyed by their bluetooth address.
     */
    private final Hashtable<String, BluetoothDeviceWithInfo> _knownDevices = new Hashtable<String, BluetoothDeviceWithInfo>();
    private final ILog _logger = LogManager.getLogger("SelectBluetoothDeviceFragment");

    /**
     * A builder to create a configured instance of {@link SelectBluetoothDeviceFragment}.
     */
    public static class Builder
    {
        private final Bundle _args = new Bundle();

        public Builder setUUID(UUID serviceUUID)
        {
            // Leaving the UUID unset disables service sorting, coloring and SDP lookups.
            _args.putSerializable(ARG_UUID, serviceUUID);
            return this;
        }

        public Builder setPresenterType(Class<? extends IBluetoothDevicePresenter> presenterType)
        {
            _args.putSerializable(ARG_PRESENTER_TYPE, presenterType);
            return this;
        }

        public Builder setCurrentDeviceAddress(String address)
        {
            _args.putString(ARG_CURRENT_DEVICE_ADDRESS, address);
            return this;
        }

        public Builder setRecentDeviceAddresses(Collection<String> addresses)
        {
            // The collection is copied into an ArrayList, because the bundle stores only that
            // type.
            _args.putStringArrayList(ARG_RECENT_DEVICE_ADDRESSES, new ArrayList<String>(addresses));
            return this;
        }

        public Builder setFilterUnknownServices(boolean filterUnknownServies)
        {
            _args.putBoolean(ARG_FILTER_UNKNOWN_SERVICES, filterUnknownServies);
            return this;
        }

        public Builder setRefreshOnDeviceFound(boolean refreshOnDeviceFound)
        {
            _args.putBoolean(ARG_REFRESH_ON_DEVICE_FOUND, refreshOnDeviceFound);
            return this;
        }

        public SelectBluetoothDeviceFragment build()
        {
            SelectBluetoothDeviceFragment fragment = new SelectBluetoothDeviceFragment();
            fragment.setArguments(_args);
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(com.zenverix.mobile.amx.lib.R.layout.fragment_select_bluetooth_device, container, false);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // the target fragment, if set, is the listener, otherwise the context is
            // the presenter is taken from the target fragment if it implements the presenter interface, otherwise from the context if it does
            Fragment targetFragment = this.getTargetFragment();
            if (targetFragment != null)
            {
                // A target fragment that does not implement the listener throws ClassCastException
                // here. The rethrown message names the context, not the fragment.
                _listener = (OnDeviceSelectedListener) targetFragment;
            }
            else
            {
                _listener = (OnDeviceSelectedListener) context;
            }

            if (targetFragment instanceof IBluetoothDevicePresenter)
            {
                _presenter = (IBluetoothDevicePresenter) targetFragment;
            }
            else if (context instanceof IBluetoothDevicePresenter)
            {
                _presenter = (IBluetoothDevicePresenter) context;
            }
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // grab the arguments from the intent bundle
        Bundle args = getArguments();
        Class<?> presenterType = (Class<?>) args.getSerializable(ARG_PRESENTER_TYPE);

        // if a presenter type is given, it replaces the presenter taken from the target fragment or the activity
        if (presenterType != null)
        {
            // instantiate the presenter
            try
            {
                // The presenter class needs an accessible no-argument constructor. Any failure is
                // rethrown as IllegalArgumentException.
                _presenter = (IBluetoothDevicePresenter) presenterType.newInstance();
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("presenter must implement " + IBluetoothDevicePresenter.class.getSimpleName() + " and have a default constructor.", e);
            }
        }

        // allocate a new adapter
        _serviceUuid = (UUID) args.getSerializable(ARG_UUID);
        this.setListAdapter(new BluetoothDeviceAdapter(getActivity(), _serviceUuid));

        View v = this.getView();
        if (v == null)
        {
            // The list view from onCreateView must already exist at this point.
            throw new UnsupportedOperationException("the view for this fragment was not found");
        }

        // Both flags default to false when the builder did not set them.
        _shouldFilterUnknownServices = args.getBoolean(ARG_FILTER_UNKNOWN_SERVICES, false);
        _refreshOnDeviceFound = args.getBoolean(ARG_REFRESH_ON_DEVICE_FOUND, false);

        // fetch known devices on startup
        refreshKnownDevices(args);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //register for bluetooth state change events and act upon them
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            // From API 34 a runtime receiver must declare whether it is exported. The system
            // Bluetooth broadcasts still reach a non-exported receiver.
            this.getActivity().registerReceiver(_bluetoothStateChangedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);

        }
        else
        {
            this.getActivity().registerReceiver(_bluetoothStateChangedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        }

        // refresh the list with new known devices
        refreshKnownDevices(getArguments());

        // get the bluetooth adapter and move into the next state
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled())
        {
            // With known devices, descriptions are fetched first and discovery follows. With none,
            // discovery starts at once. If Bluetooth is off, no state starts until the
            // state-changed receiver sees STATE_ON.
            moveToState(_knownDevices.size() > 0 ? new BluetoothDeviceFragmentPresenterState() : new BluetoothDeviceFragmentDiscoveryState());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        //unregister bluetooth state change events
        this.getActivity().unregisterReceiver(_bluetoothStateChangedReceiver);

        // stop any active work on this thread and release the reference
        if (_state != null)
        {
            _state.stopWork();
            _state = null;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // unregister the interface listener, we shouldn't be active anymore
        _listener = null;
    }

    @Override
    public BluetoothDeviceAdapter getListAdapter()
    {
        return (BluetoothDeviceAdapter) super.getListAdapter();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // if we're attached to an activity, notify it of the selected item
        if (_listener != null)
        {
            ListItem item = getListAdapter().getItem(position);
            if (item.itemType == ListItem.ListItemType.Entry)
            {
                // Header rows are ignored, and only device entries reach the listener.
                _listener.onBluetoothDeviceSelected(((EntryListItem) item).entry.getDevice());
            }
        }
    }

    private void addOrUpdateDevice(BluetoothDeviceWithInfo device)
    {
        String address = device.getDevice().getAddress();
        BluetoothDeviceWithInfo oldDevice = _knownDevices.get(address);
        if (oldDevice == null)
        {
            _knownDevices.put(address, device);
        }
        else
        {
            // The incoming entry wins for the name, description, RSSI and services it has. The old
            // entry fills the gaps: null name or description, RSSI of 0, empty services. The
            // bonded, recent and current flags are always taken from the old entry, and the nearby
            // flag always from the incoming one.
            _knownDevices.put(address, device.mergeWith(oldDevice));
        }
    }

    private void refreshKnownDevices(Bundle args)
    {
        // if a "current" address was passed in, add it to the known devices list as a BluetoothDeviceWithInfo object with that flag set
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
        {
            // without an adapter there are no devices to add, only the list is rebuilt
            refreshDeviceList();
            return;
        }
        // getRemoteDevice rejects a malformed address with IllegalArgumentException. The address
        // must be a valid Bluetooth address string.
        String currentAddress = args.getString(ARG_CURRENT_DEVICE_ADDRESS);
        if (currentAddress != null)
        {
            BluetoothDevice currentDevice = bluetoothAdapter.getRemoteDevice(currentAddress);
            BluetoothDeviceWithInfo currentDeviceWithInfo = new BluetoothDeviceWithInfo(currentDevice);
            currentDeviceWithInfo.setIsCurrent(true);
            currentDeviceWithInfo.getServices().addAll(getDeviceServices(currentDevice));

            addOrUpdateDevice(currentDeviceWithInfo);
        }

        // if any "recent" addresses were passed in, add them to the known devices list as BluetoothDeviceWithInfo objects with those flags set
        ArrayList<String> recentAddresses = args.getStringArrayList(ARG_RECENT_DEVICE_ADDRESSES);
        if (recentAddresses != null)
        {
            for (String address : recentAddresses)
            {
                BluetoothDevice recentDevice = bluetoothAdapter.getRemoteDevice(address);
                BluetoothDeviceWithInfo recentDeviceWithInfo = new BluetoothDeviceWithInfo(recentDevice);
                recentDeviceWithInfo.setIsRecent(true);
                recentDeviceWithInfo.getServices().addAll(getDeviceServices(recentDevice));

                addOrUpdateDevice(recentDeviceWithInfo);
            }
        }

        // add all bonded devices to the known devices list so that the user can pick them.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
        {
            // create a new BluetoothDeviceWithInfo from the bluetooth device and add it to the bonded list.
            BluetoothDeviceWithInfo bluetoothDeviceWithInfo = new BluetoothDeviceWithInfo(device);
            bluetoothDeviceWithInfo.setIsBonded(true);
            bluetoothDeviceWithInfo.getServices().addAll(getDeviceServices(device));

            addOrUpdateDevice(bluetoothDeviceWithInfo);
        }

        // repopulate the list
        refreshDeviceList();
    }

    /**
     * Rebuilds the bluetooth device list from the collected known devices
     */
    private void refreshDeviceList()
    {
        // get the adapter for this list
        BluetoothDeviceAdapter adapter = getListAdapter();

        // collect all the known devices and sort them using the comparator appropriately
        adapter.setNotifyOnChange(false);
        adapter.clear();
        ArrayList<BluetoothDeviceWithInfo> knownDevices = new ArrayList<BluetoothDeviceWithInfo>(_knownDevices.values());
        Collections.sort(knownDevices, _bluetoothDeviceComparator);

        // build each of the groups appropriately
        ArrayList<BluetoothDeviceWithInfo> currentDevice = new ArrayList<BluetoothDeviceWithInfo>();
        ArrayList<BluetoothDeviceWithInfo> recentDevices = new ArrayList<BluetoothDeviceWithInfo>();
        ArrayList<BluetoothDeviceWithInfo> bondedDevices = new ArrayList<BluetoothDeviceWithInfo>();
        ArrayList<BluetoothDeviceWithInfo> nearbyDevices = new ArrayList<BluetoothDeviceWithInfo>();
        // This is true if at least one device passed the filter. When none did, the nearby header
        // still shows as an empty section.
        boolean canDeviceBeFound = false;
        for (BluetoothDeviceWithInfo deviceWithInfo : knownDevices)
        {
            // Only devices with a known service list that lacks the UUID are hidden. Devices whose
            // services are still empty (not yet looked up) stay visible. If _serviceUuid is null,
            // any device with a non-empty list is hidden.
            if (_shouldFilterUnknownServices && !deviceWithInfo.getServices().isEmpty() && !deviceWithInfo.getServices().contains(_serviceUuid))
            {
                continue;
            }

            canDeviceBeFound = true;
            // Each device appears in exactly one section, in the priority order current, recent,
            // bonded, nearby.
            if (deviceWithInfo.isCurrent())
            {
                currentDevice.add(deviceWithInfo);
            }
            else if (deviceWithInfo.isRecent())
            {
                recentDevices.add(deviceWithInfo);
            }
            else if (deviceWithInfo.isBonded())
            {
                bondedDevices.add(deviceWithInfo);
            }
            else
            {
                nearbyDevices.add(deviceWithInfo);
            }
        }

        // append the sorted devices
        appendSortedDeviceSection(adapter, currentDevice, com.zenverix.mobile.amx.lib.R.string.current_device, false);
        appendSortedDeviceSection(adapter, recentDevices, com.zenverix.mobile.amx.lib.R.string.recent_devices, false);
        appendSortedDeviceSection(adapter, bondedDevices, com.zenverix.mobile.amx.lib.R.string.bonded_devices, false);
        // always display the nearby devices in case further searching should take place, but indicate that no devices were found (if true)
        appendSortedDeviceSection(adapter, nearbyDevices, com.zenverix.mobile.amx.lib.R.string.nearby_devices, !canDeviceBeFound);

        // with all the devices enumerated, notify the list of the changes
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
    }

    private void appendSortedDeviceSection(BluetoothDeviceAdapter listAdapter, Collection<BluetoothDeviceWithInfo> devices, int headerResource, boolean alwaysShowHeaderIfEmpty)
    {
        // the list should not be displayed if there are no devices in this category
        if (!alwaysShowHeaderIfEmpty && devices.size() == 0)
        {
            return;
        }

        // append the header
        listAdapter.add(new HeaderListItem(getString(headerResource)));

        // append the entries to the already existing list
        for (BluetoothDeviceWithInfo device : devices)
        {
            listAdapter.add(new EntryListItem(device));
        }
    }

    private void moveToState(final IBluetoothDeviceFragmentState state)
    {
        // Transitions are posted so that they run on the handler's looper after the current
        // callback returns. The old state is always stopped before the new one starts. A null
        // state, or a fragment that is no longer resumed, leaves no state active.
        _stateChangeHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // stop the active state, it's no longer needed
                if (_state != null)
                {
                    _state.stopWork();
                    _state = null;
                }

                // start the new state!
                if (isResumed() && state != null)
                {
                    _logger.debugFormat("starting state %s", state.getClass().getSimpleName());
                    state.startWork();
                    _state = state;
                }
                else
                {
                    _logger.debug("stopped");
                }
            }
        });
    }

    private List<UUID> getDeviceServices(BluetoothDevice device)
    {
        // A null UUID array from the platform is treated as no known services.
        ParcelUuid[] nativeServices = device.getUuids();
        if (nativeServices == null)
        {
            return Collections.emptyList();
        }

        ArrayList<UUID> services = new ArrayList<UUID>();
        for (ParcelUuid uuid : nativeServices)
        {
            services.add(uuid.getUuid());
        }
        return services;
    }

    /**
     * The callback handler used to listen for a device selection by the user. The context containing this fragment must implement this.
     */
    public interface OnDeviceSelectedListener
    {
        public void onBluetoothDeviceSelected(BluetoothDevice device);
    }

    /**
     * The interface to implement to provide a meaningful description of devices presented by the view.
     */
    public interface IBluetoothDevicePresenter
    {
        /**
         * Provides a meaningful description of a device found by a {@link SelectBluetoothDeviceFragment} instance.
         *
         * @param context the context used to get a resource, if needed
         * @param device  the bluetooth device to get the description for.
         * @return nullable, an descriptive string representation of the bluetooth device, specific to the application, or null, if no description is available.
         */
        public String getDescriptionForDevice(Context context, BluetoothDevice device);
    }

    /**
     * A unit of background work the fragment runs while resumed.
     */
    private interface IBluetoothDeviceFragmentState
    {
        void startWork();

        void stopWork();
    }

    private static class BluetoothDeviceAdapter extends ArrayAdapter<ListItem>
    {
        private static final int COLOR_SERVICEID_MISSING = Color.rgb(0x80, 0x80, 0x80);
        private static final int COLOR_SERVICEID_FOUND = Color.rgb(0x00, 0x00, 0x00);
        private final UUID _serviceUUID;
        private final ContextThemeWrapper _headerThemedContext;
        private final Context _entryThemedContext;

        public BluetoothDeviceAdapter(Context context, UUID serviceUUID)
        {
            super(context, 0);
            _serviceUUID = serviceUUID;
            _headerThemedContext = new ContextThemeWrapper(context, com.zenverix.mobile.amx.lib.R.style.colored_heading_1);
            _entryThemedContext = context;
        }

        @Override
        public int getItemViewType(int position)
        {
            // The ordinal is the view type, so it must stay below getViewTypeCount(). The list
            // then recycles header views only for headers and entry views only for entries.
            return getItem(position).itemType.ordinal();
        }

        @Override
        public int getViewTypeCount()
        {
            return ListItem.ListItemType.values().length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // get the item at the current position
            ListItem item = getItem(position);

            // if the converted view is null, we will need to inflate a new one
            TextView textView = (TextView) convertView;
            if (textView == null)
            {
                // use a wrapper context to inflate the heading text view if it is a heading, otherwise use the default theme (normal list item)
                Context themedContext = (item.itemType == ListItem.ListItemType.Entry) ? _entryThemedContext : _headerThemedContext;
                // inflate the layout using the thematically colored context
                LayoutInflater inflater = LayoutInflater.from(themedContext);
                textView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            // fill out the text view
            switch (item.itemType)
            {
                case Header:
                    bindHeaderListItem((HeaderListItem) item, textView);
                    break;
                case Entry:
                    bindEntryListItem((EntryListItem) item, textView);
                    break;
            }

            return textView;
        }

        private void bindEntryListItem(EntryListItem item, TextView textView)
        {
            BluetoothDeviceWithInfo entry = item.entry;
            StringBuilder builder = new StringBuilder();
            // An empty or null name falls back to the address. Both are HTML-escaped because the
            // text is parsed with Html.fromHtml.
            if (TextUtils.isEmpty(entry.getName()))
            {
                builder.append(TextUtils.htmlEncode(entry.getDevice().getAddress()));
            }
            else
            {
                builder.append(TextUtils.htmlEncode(entry.getName()));
            }

            if (entry.getDescription() != null)
            {
                builder.append("<br />");
                // The description is appended without escaping, so a presenter may return HTML
                // markup.
                builder.append(entry.getDescription());
            }
            textView.setText(Html.fromHtml(builder.toString()));
            setTextAppearanceCompat(textView, getContext(), android.R.style.TextAppearance_Small);
            // Without a configured UUID, the text color is left as the theme sets it.
            if (_serviceUUID != null)
            {
                if (!entry.getServices().contains(_serviceUUID))
                {
                    textView.setTextColor(COLOR_SERVICEID_MISSING);
                }
                else
                {
                    textView.setTextColor(COLOR_SERVICEID_FOUND);
                }
            }
        }

        private void setTextAppearanceCompat(TextView textView, Context context, int textAppearance)
        {
            setTextAppearanceM(textView, textAppearance);
        }

        private void setTextAppearanceM(TextView textView, int textAppearance)
        {
            textView.setTextAppearance(textAppearance);
        }

        private void bindHeaderListItem(HeaderListItem item, TextView textView)
        {
            textView.setText(item.title);
        }
    }

    /**
     * Hosts a bluetooth device and the last-known signal strength to that device.
     */
    private static class BluetoothDeviceWithInfo
    {
        private final BluetoothDevice _device;
        private final ArrayList<UUID> _services = new ArrayList<UUID>();
        private short _rssi;
        private boolean _isNearby = true;
        private String _description;
        private String _name;
        private boolean _isBonded;
        private boolean _isRecent;
        private boolean _isCurrent;

        public BluetoothDeviceWithInfo(BluetoothDevice device)
        {
            _device = device;
            _name = device.getName();
        }

        public short getRssi()
        {
            return _rssi;
        }

        public void setRssi(short rssi)
        {
            _rssi = rssi;
        }

        public List<UUID> getServices()
        {
            return _services;
        }

        public BluetoothDevice getDevice()
        {
            return _device;
        }

        public boolean isNearby()
        {
            return _isNearby;
        }

        public void setIsNearby(boolean isNearby)
        {
            _isNearby = isNearby;
        }

        public String getDescription()
        {
            return _description;
        }

        public void setDescription(String description)
        {
            _description = description;
        }

        public String getName()
        {
            return _name;
        }

        public void setName(String name)
        {
            _name = name;
        }

        public boolean isBonded()
        {
            return _isBonded;
        }

        public void setIsBonded(boolean isBonded)
        {
            _isBonded = isBonded;
        }

        public boolean isRecent()
        {
            return _isRecent;
        }

        public void setIsRecent(boolean isRecent)
        {
            _isRecent = isRecent;
        }

        public boolean isCurrent()
        {
            return _isCurrent;
        }

        public void setIsCurrent(boolean isCurrent)
        {
            _isCurrent = isCurrent;
        }

        public BluetoothDeviceWithInfo mergeWith(BluetoothDeviceWithInfo oldDeviceWithInfo)
        {
            // Equality is by the wrapped BluetoothDevice, so both entries must refer to the same
            // address.
            if (!this.equals(oldDeviceWithInfo))
            {
                throw new IllegalArgumentException("only devices with identical addresses can be merged");
            }

            if (oldDeviceWithInfo._rssi != 0 && this._rssi == 0)
            {
                this._rssi = oldDeviceWithInfo._rssi;
            }

            if (oldDeviceWithInfo._services.size() > 0 && this._services.size() == 0)
            {
                this._services.addAll(oldDeviceWithInfo.getServices());
            }

            if (oldDeviceWithInfo._description != null && this._description == null)
            {
                this._description = oldDeviceWithInfo._description;
            }

            if (oldDeviceWithInfo._name != null && this._name == null)
            {
                this._name = oldDeviceWithInfo._name;
            }

            // These three flags are copied from the old entry unconditionally. An address keeps
            // the category it was first stored with. For example, a bonded device that was first
            // added as current stays in the current section.
            this._isBonded = oldDeviceWithInfo._isBonded;
            this._isRecent = oldDeviceWithInfo._isRecent;
            this._isCurrent = oldDeviceWithInfo._isCurrent;

            return this;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Identity is the BluetoothDevice alone. This lets a freshly built wrapper from a
            // broadcast match and remove an existing entry in _pendingServiceLookups.
            return this == obj || ((obj instanceof BluetoothDeviceWithInfo) && this._device.equals(((BluetoothDeviceWithInfo) obj)._device));
        }

        @Override
        public int hashCode()
        {
            return _device.hashCode();
        }
    }

    /**
     * Hosts either a descriptive label or a bluetooth device from the adapter.
     */
    private abstract static class ListItem
    {
        public final ListItemType itemType;

        protected ListItem(ListItemType itemType)
        {
            this.itemType = itemType;
        }

        enum ListItemType
        {
            Header,
            Entry
        }
    }

    private static class HeaderListItem extends ListItem
    {
        public String title;

        public HeaderListItem(String title)
        {
            super(ListItemType.Header);
            this.title = title;
        }
    }

    private static class EntryListItem extends ListItem
    {
        public BluetoothDeviceWithInfo entry;

        public EntryListItem(BluetoothDeviceWithInfo entry)
        {
            super(ListItemType.Entry);
            this.entry = entry;
        }
    }

    private class BluetoothDeviceFragmentPresenterState implements IBluetoothDeviceFragmentState
    {
        /**
         * An AsyncTask can execute only once. This is why each transition creates a new presenter
         * state instead of reusing one.
         */
        private final AsyncTask<Void, Void, Void> _validationTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // if the provider was not given, then do nothing
                if (_presenter == null)
                {
                    return null;
                }

                // do a quick copy of the devices so the collection can change while we work
                ArrayList<BluetoothDeviceWithInfo> bluetoothDevices = new ArrayList<BluetoothDeviceWithInfo>(_knownDevices.values());
                for (BluetoothDeviceWithInfo deviceWithInfo : bluetoothDevices)
                {
                    // if the task has been cancelled, bail while the bailing is good
                    if (isCancelled())
                    {
                        return null;
                    }

                    // if the service list does not contain the service in question, then do not bother querying for the description.
                    if (_serviceUuid != null && !deviceWithInfo.getServices().contains(_serviceUuid))
                    {
                        continue;
                    }

                    deviceWithInfo.setDescription(_presenter.getDescriptionForDevice(getActivity(), deviceWithInfo.getDevice()));
                    // Each described device triggers a list rebuild on the main thread, so
                    // descriptions appear as they arrive.
                    publishProgress();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values)
            {
                super.onProgressUpdate(values);
                refreshDeviceList();
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                refreshDeviceList();
                // onPostExecute does not run for a cancelled task, so a stopped presenter state
                // never starts discovery.
                moveToState(new BluetoothDeviceFragmentDiscoveryState());
            }
        };

        @Override
        public void startWork()
        {
            _validationTask.execute();

        }

        @Override
        public void stopWork()
        {
            // cancel the presenter task
            _validationTask.cancel(true);
        }
    }

    private class BluetoothDeviceFragmentDiscoveryState implements IBluetoothDeviceFragmentState
    {

        private final BroadcastReceiver _bluetoothEventReceiver = new BroadcastReceiverExt()
        {
            @Override
            public void onReceived(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Name-changed broadcasts take the same path, so a late name updates the existing
                // entry through the merge.
                if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action))
                {
                    // create a device with info from the intent
                    BluetoothDeviceWithInfo foundDevice = new BluetoothDeviceWithInfo(intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                    foundDevice.setName(intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
                    // A missing RSSI yields 0. The merge treats 0 as unknown and keeps the earlier
                    // reading.
                    foundDevice.setRssi(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0));
                    foundDevice.getServices().clear();
                    // These are the services cached by the platform. They may be empty until the
                    // SDP lookup state fills them in.
                    foundDevice.getServices().addAll(getDeviceServices(foundDevice.getDevice()));

                    // add the datas
                    addOrUpdateDevice(foundDevice);

                    // if we are "refresh on device found" then refresh the device list.
                    if (_refreshOnDeviceFound)
                    {
                        // Otherwise the list is rebuilt only when discovery finishes.
                        refreshDeviceList();
                    }
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                {
                    onDiscoveryStarted();
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                {
                    onDiscoveryFinished();
                }
            }
        };

        @Override
        public void startWork()
        {
            // register for bluetooth discovery events and act upon them
            IntentFilter bluetoothEventFilter = new IntentFilter();
            // add callbacks for the discovery state changes
            bluetoothEventFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            bluetoothEventFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // add callbacks for the device found callbacks
            bluetoothEventFilter.addAction(BluetoothDevice.ACTION_FOUND);
            bluetoothEventFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                // register for Bluetooth events will little/no filtering
                SelectBluetoothDeviceFragment.this.getActivity().registerReceiver(_bluetoothEventReceiver, bluetoothEventFilter, Context.RECEIVER_NOT_EXPORTED);

            }
            else
            {
                // register for Bluetooth events will little/no filtering
                SelectBluetoothDeviceFragment.this.getActivity().registerReceiver(_bluetoothEventReceiver, bluetoothEventFilter);

            }

            // start bluetooth discovery
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        }

        @Override
        public void stopWork()
        {
            // unsubscribe from Bluetooth activity
            SelectBluetoothDeviceFragment.this.getActivity().unregisterReceiver(_bluetoothEventReceiver);

            // stop the discovery processes
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }

        private void onDiscoveryStarted()
        {
            // reset all the nearby flags ready for discovery
            for (BluetoothDeviceWithInfo bluetoothDeviceWithInfo : _knownDevices.values())
            {
                // Cleared at the start of discovery. Found devices arrive as new entries, which
                // default to nearby, and the merge keeps that value. Afterwards, only devices seen
                // in this scan (or re-added since) are nearby.
                bluetoothDeviceWithInfo.setIsNearby(false);
            }
        }

        private void onDiscoveryFinished()
        {
            refreshDeviceList();
            // The service lookup runs after discovery has finished.
            moveToState(new BluetoothDeviceFragmentServiceLookupState());
        }
    }

    private class BluetoothDeviceFragmentServiceLookupState implements IBluetoothDeviceFragmentState
    {
        private static final String ACTION_UUID_CURRENT = "android.bluetooth.device.action.UUID";
        /**
         * The legacy action string must stay exactly as written to match the broadcasts that use
         * it.
         */
        private static final String ACTION_UUID_LEGACY = "android.bleutooth.device.action.UUID";
        private static final String EXTRA_UUID = "android.bluetooth.device.extra.UUID";
        private ArrayList<BluetoothDeviceWithInfo> _pendingServiceLookups;

        private final BroadcastReceiver _bluetoothEventReceiver = new BroadcastReceiverExt()
        {
            @Override
            public void onReceived(Context context, Intent intent)
            {
                String action = intent.getAction();
                // NOTE: The misspelled action is not an error, some platform versions broadcast it
                if (ACTION_UUID_CURRENT.equals(action) || ACTION_UUID_LEGACY.equals(action))
                {
                    //create a device with info from the intent
                    BluetoothDeviceWithInfo deviceWithInfo = new BluetoothDeviceWithInfo(intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                    Parcelable[] services = intent.getParcelableArrayExtra(EXTRA_UUID);
                    // A broadcast without UUIDs still counts as an answer. The device is dropped
                    // from pending, but its stored services stay unchanged.
                    if (services != null)
                    {
                        deviceWithInfo.getServices().clear();
                        for (Parcelable p : services)
                        {
                            deviceWithInfo.getServices().add(((ParcelUuid) p).getUuid());
                        }

                        // update the device from the parcelable extra
                        addOrUpdateDevice(deviceWithInfo);
                    }

                    // remove this device from the list of pending lookups whether it succeeded or not.
                    _pendingServiceLookups.remove(deviceWithInfo);

                    // Look for the next device, if true then we've found a device, otherwise we've disqualified all devices.
                    if (!fetchUUIDsForNextDevice())
                    {
                        // Leaves once every pending device has answered or been dropped. The state
                        // cycle is presenter, then discovery, then service lookup, then presenter
                        // again, for as long as the fragment stays resumed.
                        moveToState(new BluetoothDeviceFragmentPresenterState());
                    }
                }
            }
        };

        @Override
        public void startWork()
        {
            // register for Bluetooth events will little/no filtering
            IntentFilter bluetoothEventFilter = new IntentFilter();
            // NOTE: The misspelled action is not an error, some platform versions broadcast it
            bluetoothEventFilter.addAction(ACTION_UUID_LEGACY);
            bluetoothEventFilter.addAction(ACTION_UUID_CURRENT);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                // register for Bluetooth events will little/no filtering
                SelectBluetoothDeviceFragment.this.getActivity().registerReceiver(_bluetoothEventReceiver, bluetoothEventFilter, Context.RECEIVER_NOT_EXPORTED);

            }
            else
            {
                // register for Bluetooth events will little/no filtering
                SelectBluetoothDeviceFragment.this.getActivity().registerReceiver(_bluetoothEventReceiver, bluetoothEventFilter);

            }

            // allocate an array for the pending lookups and only add the devices discovered as nearby
            _pendingServiceLookups = new ArrayList<BluetoothDeviceWithInfo>();
            for (BluetoothDeviceWithInfo knownDevice : _knownDevices.values())
            {
                // Only nearby devices get an SDP lookup, which keeps the query list to devices in
                // range.
                if (knownDevice.isNearby())
                {
                    _pendingServiceLookups.add(knownDevice);
                }
            }
            // With no service UUID, or with no nearby devices, nothing is queried and the cycle
            // moves straight on to the presenter state.
            if (!fetchUUIDsForNextDevice())
            {
                moveToState(new BluetoothDeviceFragmentPresenterState());
            }
        }

        @Override
        public void stopWork()
        {
            // unsubscribe from Bluetooth activity
            SelectBluetoothDeviceFragment.this.getActivity().unregisterReceiver(_bluetoothEventReceiver);
        }

        private boolean fetchUuidsWithSdp(BluetoothDeviceWithInfo deviceWithInfo)
        {
            return deviceWithInfo.getDevice().fetchUuidsWithSdp();
        }

        /**
         * Returns true only while an SDP query is outstanding. False means the caller should leave
         * this state.
         */
        private boolean fetchUUIDsForNextDevice()
        {
            // if the user has not selected a particular UUID, then do not pursue the device lookup. Default to false.
            if (_serviceUuid == null)
            {
                return false;
            }

            // no pending lookups means there is nothing left to query
            if (_pendingServiceLookups.size() == 0)
            {
                return false;
            }

            // query the last pending device; if it cannot be queried, drop it and move on to the next one.
            BluetoothDeviceWithInfo deviceWithInfo = _pendingServiceLookups.get(_pendingServiceLookups.size() - 1);
            if (!fetchUuidsWithSdp(deviceWithInfo))
            {
                _pendingServiceLookups.remove(deviceWithInfo);
                // Devices whose SDP fetch cannot start are dropped. The recursion is bounded by
                // the number of pending devices.
                return fetchUUIDsForNextDevice();
            }
            else
            {
                // based on the success of the query, wait for callbacks and return true
                return true;
            }
        }
    }
}
