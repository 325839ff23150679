/*
 * Keeps one RFCOMM link to a device in a bound service and turns every link event into a plain
 * broadcast intent. A client binds, gets the service from LocalBinder and calls initialize() once.
 * It then calls connect(address), which opens the socket on a new thread. After it connects, that
 * same thread stays in read() until the stream ends. write() sends on whatever socket is current,
 * and disconnect() closes it. mSocket and mConnectionState are shared between the caller's thread
 * and that worker. disconnect() and the end of read() lock the service, so each loss is reported
 * once.
 */
package se.syrevia.itoplight.btclassic.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import se.syrevia.itoplight.commons.util.ConnectionState;

/**
 * --------------------------------------------------------------------
 * This service holds the Bluetooth Classic (RFCOMM) link to the sign and
 * reports its events as broadcasts.
 * --------------------------------------------------------------------
 */
public class BluetoothClassicService extends Service
{
    private static final String TAG = "BluetoothClassicService";

    /**
     * Serial Port Profile
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Clients register receivers for these actions; only ACTION_DATA_RECEIVED carries EXTRA_DATA,
     * which holds the received bytes decoded as UTF-8 text.
     */
    public static final String ACTION_CONNECTION_SUCCESS = "se.syrevia.itoplight.bluetooth.classic.ACTION_CONNECTION_SUCCESS";
    public static final String ACTION_CONNECTION_FAILED = "se.syrevia.itoplight.bluetooth.classic.ACTION_CONNECTION_FAILED";
    public static final String ACTION_CONNECTION_LOST = "se.syrevia.itoplight.bluetooth.classic.ACTION_CONNECTION_LOST";
    public static final String ACTION_DATA_RECEIVED = "se.syrevia.itoplight.bluetooth.classic.ACTION_DATA_RECEIVED";
    public static final String ACTION_DATA_SENT = "se.syrevia.itoplight.bluetooth.classic.ACTION_DATA_SENT";
    public static final String ACTION_WRITE_ERROR = "se.syrevia.itoplight.bluetooth.classic.ACTION_WRITE_ERROR";
    public static final String EXTRA_DATA = "se.syrevia.itoplight.bluetooth.classic.EXTRA_DATA";

    public class LocalBinder extends Binder
    {
        public BluetoothClassicService getService()
        {
            return BluetoothClassicService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * The open link, null while there is none.
     */
    private volatile BluetoothSocket mSocket;

    /**
     * Written by connect() on the caller's thread and by the worker thread, so it is volatile:
     * getConnectionState() then sees the latest value from either.
     */
    private volatile ConnectionState mConnectionState = ConnectionState.STATE_DISCONNECTED;

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Must run before connect(), which returns false without trying while the adapter is null;
     * this returns false on a device without Bluetooth.
     */
    public boolean initialize()
    {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    public ConnectionState getConnectionState()
    {
        return mConnectionState;
    }

    /**
     * Opens the link off the main thread; ACTION_CONNECTION_SUCCESS or ACTION_CONNECTION_FAILED
     * tells how it went. Returns whether the attempt started.
     */
    public boolean connect(String address)
    {
        if (mBluetoothAdapter == null)
            return false;

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Set before the thread starts, so getConnectionState() reports CONNECTING at once even
        // though the blocking connect runs later on the worker.
        mConnectionState = ConnectionState.STATE_CONNECTING;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                BluetoothSocket socket = null;
                try
                {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Discovery slows the connection down
                    mBluetoothAdapter.cancelDiscovery();
                    socket.connect();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Connection failed: " + e.getMessage());
                    // socket is still null if creating it threw; close() ignores null.
                    close(socket);
                    mConnectionState = ConnectionState.STATE_DISCONNECTED;
                    broadcast(ACTION_CONNECTION_FAILED);
                    return;
                }

                // Published only after connect() succeeded, so write() and disconnect() see no
                // socket until the link is up.
                mSocket = socket;
                mConnectionState = ConnectionState.STATE_CONNECTED;
                broadcast(ACTION_CONNECTION_SUCCESS);
                read(socket);
            }
        }, TAG).start();
        return true;
    }

    /**
     * Reports what the sign sends until the link ends.
     */
    private void read(BluetoothSocket socket)
    {
        // Each read hands over at most 1024 bytes, so one message from the device can arrive as
        // several ACTION_DATA_RECEIVED broadcasts.
        byte[] buffer = new byte[1024];
        try
        {
            InputStream in = socket.getInputStream();
            int count;
            // A return of -1 means the remote end closed the stream; closing the socket from
            // disconnect() makes the blocked read throw instead, and both ways leave the loop.
            while ((count = in.read(buffer)) != -1)
            {
                Intent intent = new Intent(ACTION_DATA_RECEIVED);
                intent.putExtra(EXTRA_DATA, new String(buffer, 0, count, StandardCharsets.UTF_8));
                sendBroadcast(intent);
            }
        }
        catch (IOException e)
        {
            Log.d(TAG, "Read ended: " + e.getMessage());
        }

        // A link that disconnect() closed has been reported there already.
        synchronized (this)
        {
            // mSocket still holding this socket means the link dropped on its own, so disconnect()
            // closes it and sends ACTION_CONNECTION_LOST; the lock keeps a concurrent disconnect()
            // from reporting a second time.
            if (mSocket == socket)
                disconnect();
        }
    }

    public boolean write(byte[] data)
    {
        // Reads the volatile field once, so a disconnect() meanwhile cannot null the reference
        // mid-call; writing to a socket closed that way throws and ends up as ACTION_WRITE_ERROR.
        BluetoothSocket socket = mSocket;
        if (socket == null)
            return false;

        try
        {
            socket.getOutputStream().write(data);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Write failed: " + e.getMessage());
            broadcast(ACTION_WRITE_ERROR);
            return false;
        }
        broadcast(ACTION_DATA_SENT);
        return true;
    }

    /**
     * Closes the link and reports ACTION_CONNECTION_LOST, which the screen waits for.
     */
    public synchronized void disconnect()
    {
        // Closing ends the reader's blocking read, and mSocket is null by the time the reader gets
        // the lock, so read() skips its own disconnect().
        close(mSocket);
        mSocket = null;
        mConnectionState = ConnectionState.STATE_DISCONNECTED;
        // Sent on every call, even when there was no link to close.
        broadcast(ACTION_CONNECTION_LOST);
    }

    private void close(BluetoothSocket socket)
    {
        if (socket == null)
            return;
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            Log.w(TAG, "Close failed: " + e.getMessage());
        }
    }

    private void broadcast(String action)
    {
        sendBroadcast(new Intent(action));
    }
}
