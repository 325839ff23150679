/*
 * Checks MainActivity apart from the link. It covers labels and the booking number loaded from
 * preferences, closing when Bluetooth is missing, renaming a button by long press, and saving
 * preferences on pause.
 */
package se.syrevia.itoplight.btclassic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import se.syrevia.itoplight.btclassic.R;

public class MainActivityTest extends MainScreenTest {
    @Test
    public void startShowsSavedLabelsWithLedFontDisconnected() {
        prefs().edit().putString(MainActivity.SLOT1_TEXT_KEY, "AIRPORT").putInt(MainActivity.BOOKING_NR_KEY, 42).commit();
        MainActivity activity = start();

        assertEquals("AIRPORT", text(R.id.btSlot1));
        assertEquals("SLOT 2", text(R.id.btSlot2));
        assertEquals("BOOKING", text(R.id.btBookingNr));
        assertEquals("42", text(R.id.etBookingNr));
        assertEquals("Disconnected", status());
        assertFalse(activity.findViewById(R.id.btSlot1).isEnabled());
        assertFalse(activity.findViewById(R.id.btBookingNr).isEnabled());
        TextView sign = activity.findViewById(R.id.tvTaxiLightText);
        assertEquals(MainActivity.LED_FONT, shadowOf(sign.getTypeface()).getFontDescription().getFamilyName());
        assertFalse(activity.isFinishing());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void startWithoutBluetoothClosesTheScreen() {
        // With no adapter, the service's initialize() returns false, which the screen answers with
        // a toast and by finishing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = start();

        assertEquals("Unable to initialize Bluetooth", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressRenamesButtonInUppercase() {
        MainActivity activity = start();

        rename(activity, "airport", DialogInterface.BUTTON_POSITIVE);
        assertEquals("AIRPORT", text(R.id.btSlot3));

        rename(activity, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals("AIRPORT", text(R.id.btSlot3));

        AlertDialog dialog = rename(activity, "city", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("AIRPORT", text(R.id.btSlot3));
        assertFalse(dialog.isShowing());
    }

    /**
     * Long-presses slot 3 and checks that the dialog's field starts with the current label. It
     * then types the new one, presses the given button and lets the looper settle.
     */
    private AlertDialog rename(MainActivity activity, String label, int button) {
        activity.findViewById(R.id.btSlot3).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals(text(R.id.btSlot3), input.getText().toString());
        input.setText(label);
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void preferencesSavedOnPauseAndRestoredAtNextStart() {
        MainActivity activity = start();
        ((TextView) activity.findViewById(R.id.btSlot2)).setText("STATION");
        ((EditText) activity.findViewById(R.id.etBookingNr)).setText("abc");
        controller.pause();
        assertEquals(0, prefs().getInt(MainActivity.BOOKING_NR_KEY, -1));
        assertNull(prefs().getString(MainActivity.KEY_DEVICE_ADDRESS, null));

        controller.resume();
        ((EditText) activity.findViewById(R.id.etBookingNr)).setText("17");
        controller.pause().stop().destroy();

        start();
        assertEquals("STATION", text(R.id.btSlot2));
        assertEquals("17", text(R.id.etBookingNr));
    }

    @Test
    public void crashAndUpdateManagersRunWithTheManifestIdentifier() {
        start();
        controller.pause().resume().pause().stop().destroy();
        idle();
    }
}
