/*
 * Lists Bluetooth classic devices for the user to pick from: paired (bonded) devices first, then
 * unpaired devices reported while discovery runs. A scan is started with
 * scanForBluetoothDevices(true); from Android 6.0 on, it first checks coarse location permission,
 * and when the permission is granted the callback runs the same bonded-then-discovery sequence. If
 * the permission is denied, the activity closes. Each discovery posts a 30-second timeout on the
 * inherited handler, and scanForBluetoothDevices(false) removes that timeout and cancels
 * discovery. The receiver registered in onCreatePrepare delivers found devices and the end of
 * discovery until onDestroy unregisters it.
 */
package se.syrevia.itoplight.btclassic.view;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Set;

import se.syrevia.itoplight.btclassic.R;
import se.syrevia.itoplight.commons.view.BaseDeviceScanActivity;

/**
 * --------------------------------------------------------------------
 * This class handles the Bluetooth scanning of devices.
 * --------------------------------------------------------------------
 */
public class DeviceScanActivity extends BaseDeviceScanActivity
{
    private static final String TAG = "DeviceScanActivity";

    /**
     * Request code that identifies this permission request in onRequestPermissionsResult;
     * MainActivity uses its own value, 3.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 2;

    /**
     * Handles discovery broadcasts between registration in onCreatePrepare and unregistration in
     * onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver action=" + action);

            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices were already added by getBondedDevices before discovery began, so
                // skipping them here keeps this path from adding a paired device a second time.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                {
                    Log.d(TAG, " - Adding non bonded device: " + device.getName());
                    mDeviceListAdapter.addDevice(device);
                    mDeviceListAdapter.notifyDataSetChanged();
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // When discovery ends on its own, this puts the UI back the same way the timeout
                // runnable does.
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                Log.d(TAG, "Discovery finished!");
            }
        }
    };

    @Override
    protected void onCreatePrepare()
    {
        // Both actions go into one filter so a single receiver handles found devices and the end
        // of discovery.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy called ..");
        super.onDestroy();
        // Stopping the scan removes the pending timeout so it cannot run after destruction, and
        // cancels any discovery still running.
        scanForBluetoothDevices(false);

        if (mDeviceListAdapter != null) mDeviceListAdapter.clear();

        // Pairs with the registerReceiver call in onCreatePrepare.
        if (mReceiver != null) unregisterReceiver(mReceiver);
    }

    @Override
    protected void scanForBluetoothDevices(boolean scan)
    {
        if (scan)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Runtime permissions have been added in Android 6.0 (API level 23)
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                        PERMISSION_REQUEST_COARSE_LOCATION);
                else
                {
                    // The same two steps run in onRequestPermissionsResult once the permission is
                    // granted.
                    getBondedDevices();
                    startDiscovery();
                }
            }
            else
            {
                getBondedDevices();
                startDiscovery();
            }
        }
        else
        {
            // Stop path: each step is null-checked, so it is harmless when no scan was ever
            // started.
            mScanning = false;
            if (mHandler != null) mHandler.removeCallbacks(mRunnable);
            if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
        }
    }

    private void getBondedDevices()
    {
        Log.d(TAG, "Retrieving bonded devices ...");
        // Each paired device is added and the list refreshed immediately, so paired entries show
        // before any discovery result arrives.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0)
        {
            for (BluetoothDevice device : pairedDevices)
            {
                Log.d(TAG, " - Adding device: " + device.getName());
                mDeviceListAdapter.addDevice(device);
                mDeviceListAdapter.notifyDataSetChanged();
            }
        }
    }

    private void startDiscovery()
    {
        Log.d(TAG, "Starting discovery ...");
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        // A running discovery is cancelled first so the new one starts fresh under the new
        // timeout.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
        {
            Log.d(TAG, "Canceling already running discovery ...");
            mBluetoothAdapter.cancelDiscovery();
        }

        // Stops scanning after a pre-defined scan period. A timeout still pending from an earlier
        // scan is removed first, so that only the newest one stays referenced and can be stopped.
        mHandler.removeCallbacks(mRunnable);
        // Timeout action: it clears mScanning, restores the idle title and spinner, and cancels
        // discovery if it is still running.
        mRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                mScanning = false;
                if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
                {
                    Log.d(TAG, "Canceling already running discovery ...");
                    mBluetoothAdapter.cancelDiscovery();
                }
            }
        };

        // Scan period of 30 seconds
        mHandler.postDelayed(mRunnable, 30000L);
        // The flag is set before discovery starts, and the timeout or the stop path clears it
        // again.
        mScanning = true;
        // Discovery runs asynchronously, and its results arrive as ACTION_FOUND broadcasts to
        // mReceiver.
        mBluetoothAdapter.startDiscovery();
        Log.d(TAG, "Discovery started!");
    }

    /**
     * Permission check
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            // A cancelled request delivers empty arrays, so the length check sends it to the
            // denial branch.
            case PERMISSION_REQUEST_COARSE_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d(TAG, "Coarse location permission granted");
                    // Can access ACCESS_COARSE_LOCATION, lets do stuff
                    getBondedDevices();
                    startDiscovery();
                }
                else
                {
                    Log.e(TAG, "Coarse location permission denied");
                    showAToast(getString(R.string.scan_limited_functionality_details));
                    // Without the permission no scan can run, so the picker closes rather than
                    // showing an empty list.
                    finish();
                }
                break;
            }
        }
    }
}
