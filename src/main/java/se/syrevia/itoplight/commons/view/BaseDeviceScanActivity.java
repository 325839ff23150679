/*
 * Base of the device picker screen. onCreate gets the default adapter, a main-thread Handler and
 * an empty list adapter. It then lets the subclass prepare, attaches the list and starts a scan
 * through scanForBluetoothDevices(true). A tap stops any running scan and finishes with RESULT_OK.
 * mScanning is only read here, so the subclass must keep it current for a tap to stop its scan.
 */
package se.syrevia.itoplight.commons.view;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Lists Bluetooth devices and returns the picked one to BaseMainActivity (REQUEST_CONNECT_DEVICE)
 * in the extras KEY_DEVICE_NAME and KEY_DEVICE_ADDRESS. The subclass finds the devices.
 */
public abstract class BaseDeviceScanActivity extends ListActivity {
    private static final String TAG = "BaseDeviceScanActivity";

    protected BluetoothAdapter mBluetoothAdapter;
    protected Handler mHandler;
    protected Runnable mRunnable;
    protected boolean mScanning = false;
    protected DeviceListAdapter mDeviceListAdapter;

    private Toast mToast;

    /**
     * Cancels the previous toast first, so quick messages replace each other instead of queueing.
     */
    protected void showAToast(String message) {
        if (mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new Handler();
        mDeviceListAdapter = new DeviceListAdapter(this);

        // Runs after the adapter, handler and list adapter exist but before the list is attached
        // and the scan starts, so the subclass can use all three.
        onCreatePrepare();

        setListAdapter(mDeviceListAdapter);
        scanForBluetoothDevices(true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final BluetoothDevice device = mDeviceListAdapter.getItem(position);
        Log.d(TAG, "Device picked: " + device.getAddress());

        if (mScanning)
            scanForBluetoothDevices(false);

        Intent intent = new Intent();
        intent.putExtra(BaseMainActivity.KEY_DEVICE_NAME, device.getName());
        intent.putExtra(BaseMainActivity.KEY_DEVICE_ADDRESS, device.getAddress());
        setResult(RESULT_OK, intent);
        finish();
    }

    protected abstract void onCreatePrepare();

    protected abstract void scanForBluetoothDevices(boolean scan);
}
