/*
 * Shows up to three checkboxes, for turning Bluetooth on, making the device discoverable and
 * running the route sharing server, chosen by the flags passed to create. onStateChanged reads the
 * adapter and server state and sets each box, removing the listeners meanwhile so that only user
 * taps trigger actions. A receiver for Bluetooth state and scan mode broadcasts calls it again; it
 * is registered in onActivityCreated and unregistered in onDestroyView. Enable and discoverable
 * requests go through system activities, and a cancelled result unchecks the matching box.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.RouteSharingMessagingServer;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.messaging.BluetoothMessagingServer;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

public class RouteSharingFragment extends Fragment
{
	private static final String TAG = RouteSharingFragment.class.getName();

	private static final String ARG_SHOW_TOGGLE_BLUETOOTH = TAG + ".ShowToggleBluetooth";
	private static final String ARG_SHOW_TOGGLE_DISCOVERY = TAG + ".ShowToggleDiscovery";
	private static final String ARG_SHOW_TOGGLE_SERVER = TAG + ".ShowToggleServer";

	/**
	 * Seconds of discoverability requested from the system.
	 */
	private static final int BLUETOOTH_DISCOVERABILITY_DURATION = 300;
	/**
	 * Request codes that tell the two system results apart in onActivityResult.
	 */
	private static final int BLUETOOTH_ENABLE_CODE = 1;
	private static final int BLUETOOTH_ENABLE_DISCOVERABILITY_CODE = 2;

	/**
	 * Null when the device has no Bluetooth adapter, in which case onStateChanged leaves the boxes
	 * untouched.
	 */
	private BluetoothAdapter _bluetoothAdapter;
	private CheckBox _enableBluetooth;
	private CheckBox _enableDiscovery;
	private CheckBox _enableServer;
	/**
	 * Created in onActivityCreated; lets server errors from other threads reach the UI.
	 */
	private Handler _mainHandler;
	/**
	 * Every matching broadcast, whatever its action, just resynchronises the checkboxes.
	 */
	private final BroadcastReceiver _bluetoothStateReceiver = new BroadcastReceiverExt()
	{
		@Override
		public void onReceived(Context context, Intent intent)
		{
			onStateChanged();
		}
	};
	private final CompoundButton.OnCheckedChangeListener _bluetoothCheckboxListener =
		new CompoundButton.OnCheckedChangeListener()
		{
			/**
			 * Called when the checked state of a compound button has changed.
			 *
			 * @param buttonView The compound button view whose state has changed.
			 * @param isChecked  The new checked state of buttonView.
			 */
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Turning on goes through the system enable prompt; the box stays checked until a
				// cancelled result unchecks it. Turning off stops the server first, then disables
				// the adapter directly.
				if (isChecked)
				{
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intent, BLUETOOTH_ENABLE_CODE);
				}
				else
				{
					RouteSharingMessagingServer.getInstance().stop();
					_bluetoothAdapter.disable();
				}
			}
		};
	private final CompoundButton.OnCheckedChangeListener _discoveryCheckboxListener =
		new CompoundButton.OnCheckedChangeListener()
		{
			/**
			 * Called when the checked state of a compound button has changed.
			 *
			 * @param buttonView The compound button view whose state has changed.
			 * @param isChecked  The new checked state of buttonView.
			 */
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only checking starts a request; unchecking sends nothing, and the next scan mode
				// broadcast sets the box from the real scan mode.
				if (isChecked)
				{
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, BLUETOOTH_DISCOVERABILITY_DURATION);
					startActivityForResult(intent, BLUETOOTH_ENABLE_DISCOVERABILITY_CODE);
				}
			}
		};

	private final CompoundButton.OnCheckedChangeListener _serverCheckboxListener = new CompoundButton.OnCheckedChangeListener()
	{
		/**
		 * Called when the checked state of a compound button has changed.
		 *
		 * @param buttonView The compound button view whose state has changed.
		 * @param isChecked  The new checked state of buttonView.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (isChecked)
			{
				// Starting the server also installs an error listener; the off branch stops the
				// server and removes that listener.
				RouteSharingMessagingServer.getInstance().start();
				RouteSharingMessagingServer.getInstance().setOnServerStateChangeListener(new BluetoothMessagingServer.OnServerStateChangeListener()
				{
					@Override
					public void onError(final Exception error)
					{
						// This may have come from a background thread. Post to the main thread.
						_mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Context context = getContext();
								// The fragment may be detached by the time the post runs, leaving
								// no context for the toast.
								if (context == null) return;
								Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
				});
			}
			else
			{
				RouteSharingMessagingServer.getInstance().stop();
				RouteSharingMessagingServer.getInstance().setOnServerStateChangeListener(null);
			}
		}
	};

	public static RouteSharingFragment create(boolean enableBT, boolean enableDiscovery, boolean enableServer)
	{
		RouteSharingFragment fragment = new RouteSharingFragment();

		// Capacity 3 matches the three flags stored below.
		Bundle args = new Bundle(3);

		args.putBoolean(ARG_SHOW_TOGGLE_BLUETOOTH, enableBT);
		args.putBoolean(ARG_SHOW_TOGGLE_DISCOVERY, enableDiscovery);
		args.putBoolean(ARG_SHOW_TOGGLE_SERVER, enableServer);

		fragment.setArguments(args);

		return fragment;
	}

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_route_sharing, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    _enableBluetooth = view.findViewById(R.id.enable_bluetooth);
    TextView enableBluetoothDescription = view.findViewById(R.id.enable_bluetooth_description);
    enableBluetoothDescription.setText(TextAliasHelper.getInstance().getString(R.string.enable_bluetooth_description));

    TextView routeSharingSettingsHeading = view.findViewById(R.id.route_sharing_settings_heading);
    routeSharingSettingsHeading.setText(TextAliasHelper.getInstance().getString(R.string.route_sharing_settings_heading));
    _enableDiscovery = view.findViewById(R.id.enable_discovery);
    _enableServer = view.findViewById(R.id.enable_server);

    // Hidden groups still have their checkboxes bound, and onStateChanged updates them regardless
    // of visibility.
    view.findViewById(R.id.enable_bluetooth_group).setVisibility(
      shouldShowBluetoothToggle() ? View.VISIBLE : View.GONE
    );
    view.findViewById(R.id.enable_discovery_group).setVisibility(
      shouldShowDiscoveryToggle() ? View.VISIBLE : View.GONE
    );
    view.findViewById(R.id.enable_server_group).setVisibility(
      shouldShowServerToggle() ? View.VISIBLE : View.GONE
    );
  }

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

        _mainHandler = new Handler(getContext().getMainLooper());
		_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// First sync runs before the receiver is registered, so the boxes reflect the current
		// state as soon as they are shown.
		onStateChanged();

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

		// From API 34 the receiver's export flag is passed explicitly; older versions use the
		// two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			getActivity().registerReceiver(_bluetoothStateReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			getActivity().registerReceiver(_bluetoothStateReceiver, filter);
		}
	}

	@Override public void onDestroyView()
	{
		// Undoes the registration made in onActivityCreated.
		getActivity().unregisterReceiver(_bluetoothStateReceiver);
		super.onDestroyView();
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case BLUETOOTH_ENABLE_CODE:
				if (resultCode == Activity.RESULT_CANCELED) {
					// The listener is attached at this point, so unchecking also runs its off
					// branch: the server stops and the adapter is disabled.
					_enableBluetooth.setChecked(false);
				}
				break;
			case BLUETOOTH_ENABLE_DISCOVERABILITY_CODE:
				if (resultCode == Activity.RESULT_CANCELED) {
					// Unchecking discovery triggers nothing further, since that listener acts only
					// on checked.
					_enableDiscovery.setChecked(false);
				}
				break;
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	private boolean shouldShowBluetoothToggle()
	{
		// Reads the bundle set by create; a missing flag reads as false.
		return getArguments().getBoolean(ARG_SHOW_TOGGLE_BLUETOOTH);
	}

	private boolean shouldShowDiscoveryToggle()
	{
		return getArguments().getBoolean(ARG_SHOW_TOGGLE_DISCOVERY);
	}

	private boolean shouldShowServerToggle()
	{
		return getArguments().getBoolean(ARG_SHOW_TOGGLE_SERVER);
	}

	private void onStateChanged()
	{
		if (_bluetoothAdapter == null) return;

		int bluetoothState = _bluetoothAdapter.getState();
		int scanMode = _bluetoothAdapter.getScanMode();

		// While Bluetooth is switching, all three boxes are disabled and keep their checked state
		// until the next broadcast.
		if (bluetoothState == BluetoothAdapter.STATE_TURNING_ON ||
		    bluetoothState == BluetoothAdapter.STATE_TURNING_OFF)
		{
			_enableBluetooth.setEnabled(false);
			_enableDiscovery.setEnabled(false);
			_enableServer.setEnabled(false);
		}
		else
		{
			boolean bluetoothEnabled = (bluetoothState == BluetoothAdapter.STATE_ON);
			boolean discoveryEnabled = (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
			// The server box shows checked only while Bluetooth is on; a running server with
			// Bluetooth off shows unchecked.
			boolean serverEnabled = RouteSharingMessagingServer.getInstance().isRunning() &&
			       bluetoothEnabled;

			// Listeners are removed first so the setChecked calls below don't start enable or
			// discoverable requests, stop the server or disable Bluetooth.
			_enableBluetooth.setOnCheckedChangeListener(null);
			_enableDiscovery.setOnCheckedChangeListener(null);
			_enableServer.setOnCheckedChangeListener(null);

			_enableBluetooth.setChecked(bluetoothEnabled);
			_enableDiscovery.setChecked(discoveryEnabled);
			_enableServer.setChecked(serverEnabled);

			_enableBluetooth.setEnabled(true);
			_enableDiscovery.setEnabled(true);
			// The server box can be toggled only while Bluetooth is on.
			_enableServer.setEnabled(bluetoothEnabled);

			_enableBluetooth.setOnCheckedChangeListener(_bluetoothCheckboxListener);
			_enableDiscovery.setOnCheckedChangeListener(_discoveryCheckboxListener);
			_enableServer.setOnCheckedChangeListener(_serverCheckboxListener);
		}
	}
}
