/*
 * Shared base for the screen tests. prefs() opens the same preference file MainActivity uses, and
 * the start helpers build the activity and settle the looper. text, status, socket and sent read
 * back the outcome. Tests that depend on the service's worker thread wait through idleUntil().
 */
package se.syrevia.itoplight.btclassic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.syrevia.itoplight.btclassic.R;

/**
 * Starts MainActivity as the app does, with the real BluetoothClassicService bound, and plays the
 * sign through Robolectric's shared Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainScreenTest {
    protected static final String ADDRESS = "00:11:22:33:44:55";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    protected ActivityController<MainActivity> controller;

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.SHARED_PREF_FILE, Context.MODE_PRIVATE);
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // delivers work queued meanwhile, such as the service binding.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Starts with a saved device, Bluetooth on and location granted. */
    protected MainActivity startReadyToConnect() {
        prefs().edit().putString(MainActivity.KEY_DEVICE_ADDRESS, ADDRESS).commit();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return start();
    }

    /** As startReadyToConnect, then connects to the sign. */
    protected MainActivity startConnected() throws IOException {
        MainActivity activity = startReadyToConnect();
        activity.findViewById(R.id.btOn).performClick();
        idleUntil(() -> status().equals("Connected"));
        // Connecting writes "P:0\r" first; reading it here also empties the sink, so a test's own
        // sent() starts fresh.
        assertEquals("P:0\r", sent());
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the service thread's broadcasts have brought the condition. */
    protected void idleUntil(BooleanSupplier condition) {
        // Fails after 5 seconds of wall time; the 5 ms sleep gives the worker thread time to post
        // before the looper runs again.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    protected String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    protected String status() {
        return text(R.id.tvConnectStatusValue);
    }

    /** The socket that the service opens: Robolectric hands every caller the same one. */
    protected BluetoothSocket socket() throws IOException {
        // Built from the same address and UUID as the service's connect, so the test reaches the
        // service's socket.
        return adapter.getRemoteDevice(ADDRESS)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** What the app has written to the sign since the last call. */
    protected String sent() throws IOException {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // Sizing the buffer with available() keeps the read from blocking, and Math.max turns the
        // -1 of a closed, empty sink into an empty string.
        byte[] data = new byte[sink.available()];
        int count = sink.read(data, 0, data.length);
        return new String(data, 0, Math.max(count, 0), StandardCharsets.UTF_8);
    }
}
