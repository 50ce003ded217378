/*
 * Hosts a Bluetooth device picker fragment and returns the chosen device to the caller. Callers
 * start it with getIntent, which stores the service UUID and presenter class as extras.
 * onCreateFragment reads these back to build the fragment. When a device is picked, the activity
 * sets RESULT_OK with the device under EXTRA_DEVICE and finishes.
 */
package com.zenverix.mobile.amx;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.UUID;

public class SelectBluetoothDeviceActivity extends SingleFragmentActivity
    implements SelectBluetoothDeviceFragment.OnDeviceSelectedListener
{
    /**
     * Public because callers read the result device with it. The input keys stay private and are
     * set only through getIntent.
     */
    public static String EXTRA_DEVICE = SelectBluetoothDeviceActivity.class.getName() + ".BluetoothDevice";
    private static String EXTRA_UUID = SelectBluetoothDeviceActivity.class.getName() + ".ServiceUUID";
    private static String EXTRA_PRESENTER_TYPE = SelectBluetoothDeviceActivity.class.getName() + ".PresenterType";

    public static Intent getIntent(Context context, UUID serviceUUID, Class<? extends SelectBluetoothDeviceFragment.IBluetoothDevicePresenter> presenterType) {
        return new Intent(context, SelectBluetoothDeviceActivity.class)
                .putExtra(EXTRA_UUID, serviceUUID)
                .putExtra(EXTRA_PRESENTER_TYPE, presenterType);
    }

    @Override
    protected Fragment onCreateFragment(Bundle savedInstanceState)
    {
        return new SelectBluetoothDeviceFragment.Builder()
                .setUUID(getServiceUUID())
                .setPresenterType(getPresenterType())
                .build();
    }

    @Override
    public void onBluetoothDeviceSelected(BluetoothDevice bluetoothDevice)
    {
        Intent result = new Intent().putExtra(EXTRA_DEVICE, bluetoothDevice);
        setResult(RESULT_OK, result);
        finish();
    }

    private Class<? extends SelectBluetoothDeviceFragment.IBluetoothDevicePresenter> getPresenterType() {
         // The class travels as a Serializable extra. asSubclass throws ClassCastException if it
         // does not implement the presenter interface, and a missing extra yields null.
         Class<?> presenterType = (Class<?>) getIntent().getSerializableExtra(EXTRA_PRESENTER_TYPE);
         if (presenterType == null) {
             return null;
         }
         return presenterType.asSubclass(SelectBluetoothDeviceFragment.IBluetoothDevicePresenter.class);
    }

    private UUID getServiceUUID() {
        // Null when the activity was started without the UUID extra.
        return (UUID) getIntent().getSerializableExtra(EXTRA_UUID);
    }
}
