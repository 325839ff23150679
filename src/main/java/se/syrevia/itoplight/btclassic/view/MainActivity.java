/*
 * Runs the main screen that controls one Bluetooth classic connection through a bound
 * BluetoothClassicService. Binding leads to onServiceConnected, which initializes the service and
 * re-establishes a connection that existed before; if the service disconnects, it is rebound. A
 * user connection goes through launchScanOrConnect: with no device address it opens
 * DeviceScanActivity for a result, and otherwise connectToDevice checks that Bluetooth is enabled
 * and, on Android 6.0 and later, that coarse location permission is granted, before
 * performDeviceConnection. Connection results, data and errors come back as broadcasts, which
 * makeUpdateIntentFilter lists and handleBroadcastReceiverActions turns into UI states and
 * messages. Outgoing messages are written as UTF-8 bytes ending in a carriage return.
 */
package se.syrevia.itoplight.btclassic.view;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import se.syrevia.itoplight.btclassic.R;
import se.syrevia.itoplight.btclassic.bluetooth.BluetoothClassicService;
import se.syrevia.itoplight.commons.util.ConnectionState;
import se.syrevia.itoplight.commons.util.Utils;
import se.syrevia.itoplight.commons.view.BaseMainActivity;

/**
 * --------------------------------------------------------------------
 * This class handles the application's main UI stuff.
 * --------------------------------------------------------------------
 */
public class MainActivity extends BaseMainActivity
{
    private static final String TAG = "MainActivity";

    public static final String PACKAGE = "se.syrevia.itoplight.bluetooth.classic";
    /**
     * Gives the preferences file name "se.syrevia.itoplight.bluetooth.classic.MessageKeys".
     */
    public static final String SHARED_PREF_FILE = PACKAGE + ".MessageKeys";

    /**
     * Differs from the scan activity's code 2, so each activity's callback can match only its own
     * request.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 3;

    /**
     * Bluetooth Service
     */
    private BluetoothClassicService mBluetoothClassicService = null;

    @Override
    protected void onServiceDisconnected()
    {
        // The UI is marked disconnected and the reference dropped first, so null-checked callers
        // skip the service until the rebind delivers a new one.
        onDisconnected();
        mBluetoothClassicService = null;
        Log.d(TAG, "Attempt to restart the service ...");
        bindService();
    }

    @Override
    protected void onServiceConnected(IBinder service)
    {
        // Got service, resume the connection ...
        mBluetoothClassicService = ((BluetoothClassicService.LocalBinder) service).getService();

        // If initialization fails, the screen cannot work, so it shows a toast and closes; only a
        // successful initialization goes on to resumeConnection.
        if (!mBluetoothClassicService.initialize())
        {
            Log.e(TAG, "Unable to initialize Bluetooth");
            showAToast(getString(R.string.unable_to_init_bluetooth));
            finish();
        }
        else
        {
            resumeConnection();
        }
    }

    @Override
    protected void handleBroadcastReceiverActions(Intent intent, String action)
    {
        // Every action tested here is also added in makeUpdateIntentFilter; the strings must match
        // exactly.
        if ("se.syrevia.itoplight.bluetooth.classic.ACTION_CONNECTION_SUCCESS".equals(action))
        {
            Log.d(TAG, "onAction: ACTION_CONNECTION_SUCCESS");

            // Send the connected message to the device
            sendDeviceMessage(P_0);
            // On success the P_0 message is sent first, then the UI shows connected, then the
            // device is saved to preferences.
            updateConnectionStatusInUI(ConnectionState.STATE_CONNECTED);
            savePreferencesDeviceOnly();
        }
        else if ("se.syrevia.itoplight.bluetooth.classic.ACTION_CONNECTION_FAILED".equals(action))
        {
            Log.d(TAG, "onAction: ACTION_CONNECTION_FAILED");
            showAToast(getString(R.string.cannot_connect_device));
            // The connection failed for some reason, let's disconnect to clean things up
            // and wait for user interaction to be able to reconnect
            onDisconnected();
        }
        else if ("se.syrevia.itoplight.bluetooth.classic.ACTION_CONNECTION_LOST".equals(action))
        {
            Log.d(TAG, "onAction: ACTION_CONNECTION_LOST");
            // The connection was lost, let's disconnect to clean things up
            // and wait for user interaction to be able to reconnect
            onDisconnected();
        }
        else if ("se.syrevia.itoplight.bluetooth.classic.ACTION_DATA_RECEIVED".equals(action))
        {
            Log.d(TAG, "onAction: ACTION_DATA_RECEIVED");
            // Received data is only logged, not used further by this screen.
            String extra = intent.getStringExtra("se.syrevia.itoplight.bluetooth.classic.EXTRA_DATA");
            Log.d(TAG, " - extra = " + extra);
        }
        else if ("se.syrevia.itoplight.bluetooth.classic.ACTION_DATA_SENT".equals(action))
        {
            Log.d(TAG, "onAction: ACTION_DATA_SENT");
        }
        else if ("se.syrevia.itoplight.bluetooth.classic.ACTION_WRITE_ERROR".equals(action))
        {
            Log.d(TAG, "onAction: ACTION_WRITE_ERROR");
            showAToast(getString(R.string.error_writing_data_to_device));
        }
    }

    @Override
    protected IntentFilter makeUpdateIntentFilter()
    {
        // Keep this list in step with the branches of handleBroadcastReceiverActions.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("se.syrevia.itoplight.bluetooth.classic.ACTION_CONNECTION_SUCCESS");
        intentFilter.addAction("se.syrevia.itoplight.bluetooth.classic.ACTION_CONNECTION_FAILED");
        intentFilter.addAction("se.syrevia.itoplight.bluetooth.classic.ACTION_CONNECTION_LOST");
        intentFilter.addAction("se.syrevia.itoplight.bluetooth.classic.ACTION_DATA_SENT");
        intentFilter.addAction("se.syrevia.itoplight.bluetooth.classic.ACTION_DATA_RECEIVED");
        intentFilter.addAction("se.syrevia.itoplight.bluetooth.classic.ACTION_WRITE_ERROR");
        return intentFilter;
    }

    @Override
    protected SharedPreferences getSharedPreferences()
    {
        // Uses the application context and private mode, so the same file is used whichever
        // activity instance asks for it.
        return getApplicationContext().getSharedPreferences(SHARED_PREF_FILE, MODE_PRIVATE);
    }

    @Override
    protected void bindService()
    {
        Intent serviceIntent = new Intent(this, BluetoothClassicService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the bound binder reaches
        // onServiceConnected through mServiceConnection.
        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void sendDeviceMessage(String message)
    {
        Log.d(TAG, "Attempting to send message: \"" + message + "\"");
        // A carriage return ends each message, so "ON" becomes "ON\r", which encodes to the three
        // bytes 0x4F 0x4E 0x0D.
        String terminated = message + "\r";
        byte[] data = terminated.getBytes(StandardCharsets.UTF_8);
        Log.d(TAG, " - Setting value to : " + message + " ("+ Utils.bytesToHex(data) + ")");
        // Requires a bound service, because there is no null check here; the boolean result is
        // only logged.
        boolean result = mBluetoothClassicService.write(data);
        Log.d(TAG, " - Write initiation result: " + result);
    }

    @Override
    protected void disconnect()
    {
        Log.d(TAG, "Disconnecting from device ...");
        // The P_1 message is handed to the service before it is told to disconnect, so it is
        // queued while the link still exists.
        if (mBluetoothClassicService != null)
        {
            // Send disconnecting message to device
            sendDeviceMessage(P_1);
            // Disconnect from device
            mBluetoothClassicService.disconnect();
        }

        // This is used to update the label correctly while we are waiting for
        // ACTION_CONNECTION_LOST event.
        updateConnectionStatusInUI(ConnectionState.STATE_DISCONNECTING);
    }

    @Override
    protected void onDisconnected()
    {
        updateConnectionStatusInUI(ConnectionState.STATE_DISCONNECTED);
    }

    @Override
    protected void disconnectAndClose()
    {
        // Teardown order: disconnect, stop broadcasts, unbind, then drop the service reference.
        Log.d(TAG, "Disconnecting and closing ...");

        // Disconnect from device
        disconnect();

        Log.d(TAG, "Closing device connection ...");
        // Stop receiving broadcasts
        try
        {
            // Unregistering or unbinding twice throws IllegalArgumentException, so each step is
            // caught on its own and the teardown continues.
            unregisterReceiver(mUpdateReceiver);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "Receiver not registered ..");
        }

        // Unbind the service
        try
        {
            unbindService(mServiceConnection);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "Service not registered ..");
        }

        // The service is asked to disconnect again after unbinding, and the reference is then
        // cleared so later calls see no service.
        if (mBluetoothClassicService != null) mBluetoothClassicService.disconnect();
        mBluetoothClassicService = null;
    }

    @Override
    protected void resumeConnection()
    {
        // If the device has been previously connected and everything is ok
        // we start a device connection ...
        if (isConnected)
        {
            // isConnected records that a device was connected before the service was rebound or
            // the screen resumed.
            Log.d(TAG, "Device previously connected");

            // We may have gotten a disconnect in the background
            if (mBluetoothClassicService != null &&
                mBluetoothClassicService.getConnectionState().equals(ConnectionState.STATE_DISCONNECTED))
            {
                // Only the DISCONNECTED state triggers a reconnect; any other state leaves the
                // existing connection alone.
                Log.d(TAG, "Device was disconnected in the meantime, attempting reconnection ...");
                connectToDevice();
            }
            else
            {
                Log.d(TAG, "Resuming existing connection ...");
            }
        }
        else
        {
            Log.d(TAG, "Device previously not connected");
        }
    }

    @Override
    protected void launchScanOrConnect()
    {
        // If we don't have a device address, we need to scan ...
        if (mDeviceAddress == null)
        {
            // The chosen device comes back as a result under REQUEST_CONNECT_DEVICE.
            Log.d(TAG, "Launching device scan dialog ...");
            final Intent scanIntent = new Intent(this, DeviceScanActivity.class);
            startActivityForResult(scanIntent, REQUEST_CONNECT_DEVICE);
        }
        else
        {
            // if everything is ok, connect!
            connectToDevice();
        }
    }

    @Override
    protected void connectToDevice()
    {
        // Needs both a bound service and a device address; otherwise it only logs.
        Log.d(TAG, "Connecting to device ...");

        // Check if we are ready to connect
        if (mBluetoothClassicService != null && mDeviceAddress != null)
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Ensures Bluetooth is enabled on the device ..
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
            {
                // When Bluetooth is off, this call only asks the user to enable it and does not
                // attempt a connection.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else
            {
                // If permission is missing, the connection continues in onRequestPermissionsResult
                // after the user grants it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // Runtime permissions have been added in Android 6.0 (API level 23)
                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                            PERMISSION_REQUEST_COARSE_LOCATION);
                    else
                        performDeviceConnection();
                }
                else
                    performDeviceConnection();
            }
        }
        else
        {
            Log.d(TAG," - service or device address is null; cannot connect");
        }
    }

    /**
     * Permission check
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            // On denial this only shows a toast and the screen stays open, unlike the scan
            // activity, which closes.
            case PERMISSION_REQUEST_COARSE_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d(TAG, "Coarse location permission granted");
                    performDeviceConnection();
                }
                else
                {
                    Log.e(TAG, "Coarse location permission denied");
                    showAToast(getString(R.string.scan_limited_functionality_details));
                }
            }
        }
    }

    @Override
    protected void performDeviceConnection()
    {
        Log.d(TAG, " - attempting to connect");

        // Attempt to connect
        boolean result = mBluetoothClassicService.connect(mDeviceAddress);
        Log.d(TAG, " - connect request result = " + result);
        // The UI shows connecting whatever the request returned, until one of those broadcasts
        // changes it.
        updateConnectionStatusInUI(ConnectionState.STATE_CONNECTING);
    }

    @Override
    protected void checkForCrashes()
    {
        // Registers crash reporting for this activity.
        CrashManager.register(this);
    }

    @Override
    protected void checkForUpdates()
    {
        // Registers update checking; unregisterManagers undoes only this registration.
        UpdateManager.register(this);
    }

    @Override
    protected void unregisterManagers()
    {
        UpdateManager.unregister();
    }
}
