/*
 * Each test starts through a MainScreenTest helper and clicks the screen. It reads back what
 * reached the socket with sent(). Where the result comes from the service's worker thread, it
 * waits with idleUntil(). sent() drains what it reads, so each assertion sees only the bytes
 * written since the previous call.
 */
package se.syrevia.itoplight.btclassic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.syrevia.itoplight.btclassic.R;
import se.syrevia.itoplight.btclassic.bluetooth.BluetoothClassicService;

/**
 * Connecting, sending and disconnecting, run from MainActivity through the real service and
 * Robolectric's socket.
 */
public class BluetoothClassicServiceTest extends MainScreenTest {
    /**
     * startConnected() has already checked that connecting wrote "P:0\r". This test checks the
     * screen afterwards: slot and booking buttons are enabled, the sign text is set and the
     * address is saved to preferences.
     */
    @Test
    public void connectToSavedDeviceSendsP0AndEnablesSlots() throws IOException {
        MainActivity activity = startConnected();

        assertTrue(activity.findViewById(R.id.btSlot1).isEnabled());
        assertTrue(activity.findViewById(R.id.btBookingNr).isEnabled());
        assertEquals("CHOOSE A SLOT", text(R.id.tvTaxiLightText));
        assertEquals(ADDRESS, prefs().getString(MainActivity.KEY_DEVICE_ADDRESS, null));
    }

    /**
     * The shadow socket is set to throw on connect, so the service's worker takes its failure path
     * and broadcasts ACTION_CONNECTION_FAILED, which the screen answers with a toast.
     */
    @Test
    public void failedConnectShowsToastAndDisconnected() throws IOException {
        socket().close();
        shadowOf(socket()).setConnectException(new IOException("no sign"));
        MainActivity activity = startReadyToConnect();

        activity.findViewById(R.id.btOn).performClick();
        // Connecting shows at once, before the worker reports anything, so no idling is needed for
        // it.
        assertEquals("Connecting", status());
        idleUntil(() -> "Cannot connect to the device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Disconnected", status());
    }

    /**
     * With Bluetooth off, On asks to enable it with request code 2. A cancel ends in a toast,
     * while an OK asks for location with code 3. Only a granted location moves the screen to
     * Connecting; a denial leaves it Disconnected.
     */
    @Test
    public void connectAsksToEnableBluetoothAndForLocation() {
        prefs().edit().putString(MainActivity.KEY_DEVICE_ADDRESS, ADDRESS).commit();
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.btOn).performClick();
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        assertEquals(2, prompt.requestCode);
        shadow.receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cannot connect: Bluetooth is off", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        shadow.receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(3, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
            new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(activity.getString(R.string.scan_limited_functionality_details), ShadowToast.getTextOfLatestToast());
        assertEquals("Disconnected", status());

        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
            new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("Connecting", status());
    }

    /**
     * Slot 1 sends "D:1\r" and shows its label without animation, while slot 4 sends "D:5\r" and
     * slot 5 sends "D:6\r".
     */
    @Test
    public void slotButtonsSendTheirCommandAndLightUp() throws IOException {
        MainActivity activity = startConnected();

        activity.findViewById(R.id.btSlot1).performClick();
        assertEquals("D:1\r", sent());
        assertEquals("SLOT 1", text(R.id.tvTaxiLightText));
        assertNull(activity.findViewById(R.id.tvTaxiLightText).getAnimation());
        ((TextView) activity.findViewById(R.id.btSlot4)).setText("HOSPITAL");
        activity.findViewById(R.id.btSlot4).performClick();
        idle();
        assertEquals("D:5\r", sent());
        assertEquals("HOSPITAL", text(R.id.tvTaxiLightText));
        // Slot 4's label gets a 4000 ms animation, and the lit slot's background moves from slot 1
        // to slot 4.
        assertEquals(4000, activity.findViewById(R.id.tvTaxiLightText).getAnimation().getDuration());
        assertEquals(R.drawable.button_large_off, background(R.id.btSlot1));
        assertEquals(R.drawable.button_large_on, background(R.id.btSlot4));
        activity.findViewById(R.id.btSlot5).performClick();
        assertEquals("D:6\r", sent());
    }

    /**
     * Reads which drawable resource the view's current background was made from.
     */
    private int background(int id) {
        return shadowOf(controller.get().findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Blank input is refused with a toast and writes nothing; otherwise the trimmed number follows
     * "D:4 " on the wire and "BOOKING " on the sign.
     */
    @Test
    public void bookingButtonSendsTrimmedNumber() throws IOException {
        MainActivity activity = startConnected();
        EditText number = activity.findViewById(R.id.etBookingNr);

        number.setText("  ");
        activity.findViewById(R.id.btBookingNr).performClick();
        assertEquals("Enter a booking number", ShadowToast.getTextOfLatestToast());
        assertEquals("", sent());

        number.setText(" 42 ");
        activity.findViewById(R.id.btBookingNr).performClick();
        assertEquals("D:4 42\r", sent());
        assertEquals("BOOKING 42", text(R.id.tvTaxiLightText));
    }

    /**
     * Off writes "P:1\r" before dropping the link. The status passes through Disconnecting and
     * reaches Disconnected only after the looper delivers the service's ACTION_CONNECTION_LOST.
     */
    @Test
    public void offSendsP1AndDisconnects() throws IOException {
        MainActivity activity = startConnected();

        activity.findViewById(R.id.btOff).performClick();
        assertEquals("P:1\r", sent());
        assertEquals("Disconnecting", status());
        idle();
        assertEquals("Disconnected", status());
        assertFalse(activity.findViewById(R.id.btSlot1).isEnabled());
    }

    /**
     * A long press also sends "P:1\r" and disconnects, and it drops the saved device, so the next
     * On opens DeviceScanActivity instead of reconnecting.
     */
    @Test
    public void longPressOnOffForgetsTheDevice() throws IOException {
        MainActivity activity = startConnected();

        activity.findViewById(R.id.btOff).performLongClick();
        assertEquals("P:1\r", sent());
        assertEquals("Forgetting the saved device", ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals("Disconnected", status());

        activity.findViewById(R.id.btOn).performClick();
        assertEquals(DeviceScanActivity.class.getName(),
            shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Writing to the feeder delivers "OK" as EXTRA_DATA. Closing the output sink makes the next
     * write fail with ACTION_WRITE_ERROR and a toast. Closing the feeder ends read(), so the
     * service reports the loss.
     */
    @Test
    public void linkEventsReachTheApp() throws IOException {
        MainActivity activity = startConnected();
        // The "P:0\r" written while connecting has already produced ACTION_DATA_SENT.
        assertTrue(broadcast(BluetoothClassicService.ACTION_DATA_SENT) != null);

        OutputStream sign = shadowOf(socket()).getInputStreamFeeder();
        sign.write("OK".getBytes(StandardCharsets.UTF_8));
        sign.flush();
        idleUntil(() -> broadcast(BluetoothClassicService.ACTION_DATA_RECEIVED) != null);
        assertEquals("OK", broadcast(BluetoothClassicService.ACTION_DATA_RECEIVED)
            .getStringExtra(BluetoothClassicService.EXTRA_DATA));

        shadowOf(socket()).getOutputStreamSink().close();
        activity.findViewById(R.id.btSlot2).performClick();
        idle();
        assertTrue(broadcast(BluetoothClassicService.ACTION_WRITE_ERROR) != null);
        assertEquals("Error writing data to the device", ShadowToast.getTextOfLatestToast());

        sign.close();
        idleUntil(() -> status().equals("Disconnected"));
    }

    /**
     * Returns the first intent the application broadcast with this action, or null if there was
     * none.
     */
    private Intent broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    /**
     * Dropping the service connection shows Disconnected and binds again, hence two recorded
     * connections. Back then only moves the task to the background. Destroying the screen sends
     * "P:1\r", unbinds, and removes its ACTION_CONNECTION_LOST receiver.
     */
    @Test
    public void serviceAndScreenLife() throws IOException {
        MainActivity activity = startConnected();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);

        connection.onServiceDisconnected(null);
        assertEquals("Disconnected", status());
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        idle();
        activity.findViewById(R.id.btOn).performClick();
        assertEquals("Connecting", status());
        idleUntil(() -> status().equals("Connected"));
        // Drains the "P:0\r" of the reconnect, so the later sent() sees only what destruction
        // wrote.
        sent();

        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        controller.pause().stop().destroy();
        assertEquals("P:1\r", sent());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothClassicService.ACTION_CONNECTION_LOST)).isEmpty());
    }
}
