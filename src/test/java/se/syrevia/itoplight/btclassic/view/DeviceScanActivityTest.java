/*
 * Exercises DeviceScanActivity, which MainActivity opens when no device is saved, against the
 * shadow adapter. device() registers a device with a name and bond state. scan() grants location,
 * makes the sign the only bonded device and starts the picker. found() sends a discovery result
 * the way the system would, then runs the looper so the picker's receiver gets it.
 */
package se.syrevia.itoplight.btclassic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.syrevia.itoplight.btclassic.R;

public class DeviceScanActivityTest extends MainScreenTest {
    private static final String OTHER = "66:77:88:99:AA:BB";

    private BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private ActivityController<DeviceScanActivity> scan() {
        // Granted before the picker starts, so it discovers right away instead of asking for
        // permission as in scanAsksForLocationAndClosesWhenDenied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device(ADDRESS, "SIGN", BluetoothDevice.BOND_BONDED)));
        return Robolectric.buildActivity(DeviceScanActivity.class).setup();
    }

    private void found(BluetoothDevice device) {
        // ACTION_FOUND goes through the app's broadcast queue, which is why idle() must run before
        // results are checked.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /**
     * With no saved address, On starts the picker for a result with request code 1.
     */
    @Test
    public void onWithoutSavedDeviceOpensTheScan() {
        MainActivity activity = start();

        activity.findViewById(R.id.btOn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
    }

    @Test
    public void scanListsBondedThenFoundDevicesOnce() {
        DeviceScanActivity activity = scan().get();
        ListView list = activity.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Scanning", activity.getTitle().toString());
        assertTrue(adapter.isDiscovering());

        found(device(OTHER, "OTHER", BluetoothDevice.BOND_NONE));
        found(adapter.getRemoteDevice(ADDRESS));
        found(adapter.getRemoteDevice(OTHER));
        assertEquals(2, list.getAdapter().getCount());
        // populateItems lays the rows out so that getChildAt returns views; row 1 is OTHER because
        // rows follow the order of arrival.
        shadowOf(list).populateItems();
        TextView address = list.getChildAt(1).findViewById(android.R.id.text2);
        assertEquals(OTHER, address.getText().toString());

        // The end of discovery turns the title from Scanning back to Select device.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("Select device", activity.getTitle().toString());
    }

    @Test
    public void scanStopsAtTimeOutAndWhenLeft() {
        ActivityController<DeviceScanActivity> controller = scan();
        activityTitle(controller, "Scanning");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        activityTitle(controller, "Select device");
        assertFalse(adapter.isDiscovering());

        controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        assertTrue(adapter.isDiscovering());
        controller.pause().stop().destroy();
        assertFalse(adapter.isDiscovering());
    }

    private void activityTitle(ActivityController<DeviceScanActivity> controller, String title) {
        assertEquals(title, controller.get().getTitle().toString());
    }

    /**
     * Without the location grant, the picker asks with request code 2 and does not discover. A
     * denial shows a toast and closes the picker, and a grant starts discovery.
     */
    @Test
    public void scanAsksForLocationAndClosesWhenDenied() {
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(adapter.isDiscovering());

        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
            new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(activity.getString(R.string.scan_limited_functionality_details), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
            new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void pickedDeviceIsReturnedAndConnected() {
        DeviceScanActivity scan = scan().get();
        ListView list = scan.getListView();
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        assertFalse(adapter.isDiscovering());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("SIGN", result.getStringExtra(MainActivity.KEY_DEVICE_NAME));
        assertEquals(ADDRESS, result.getStringExtra(MainActivity.KEY_DEVICE_ADDRESS));
        assertTrue(scan.isFinishing());

        shadowOf(adapter).setEnabled(true);
        MainActivity main = start();
        main.findViewById(R.id.btOn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        idleUntil(() -> status().equals("Connected"));
        assertEquals("SIGN", prefs().getString(MainActivity.KEY_DEVICE_NAME, null));
    }
}
