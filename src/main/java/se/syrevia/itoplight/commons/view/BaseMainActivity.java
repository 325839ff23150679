/*
 * Provides the shared main screen for controlling a connected display device. Five text slots and
 * a booking-number button each send a fixed command through sendDeviceMessage, show their label as
 * scrolling text in a preview, and mark the chosen button. Connection handling, service binding,
 * broadcast handling and storage are left to abstract hooks a subclass implements; the service
 * connection and broadcast receiver here only forward their callbacks to those hooks. Connection
 * changes reach the screen through updateConnectionStatusInUI, which keeps the isConnected flag
 * and the enabled state of the controls in step. Device identity and slot labels persist in the
 * subclass-supplied SharedPreferences, loaded while building the views and saved on every pause.
 */
package se.syrevia.itoplight.commons.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import se.syrevia.itoplight.commons.R;
import se.syrevia.itoplight.commons.util.ConnectionState;

public abstract class BaseMainActivity extends AppCompatActivity {
    protected static final String TAG = "MainActivity";
    /**
     * Request codes told apart in onActivityResult: 1 returns a chosen device in the result
     * extras, 2 reports whether Bluetooth was enabled.
     */
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;

    /**
     * Bundle key for the connection flag kept across a system restart by onSaveInstanceState and
     * onCreate.
     */
    public static final String KEY_IS_CONNECTED = "IS_CONNECTED";

    /**
     * Command strings passed to sendDeviceMessage by the buttons; the constant names do not follow
     * their strings, so slot 4 sends D:5, slot 5 sends D:6 and the booking button sends D:4
     * followed by the number.
     */
    public static final String D_1 = "D:1";
    public static final String D_2 = "D:2";
    public static final String D_3 = "D:3";
    public static final String D_4 = "D:5";
    public static final String D_5 = "D:6";
    public static final String D_6 = "D:4";

    public static final String P_0 = "P:0";
    public static final String P_1 = "P:1";

    /**
     * Keys shared by the preferences, the saved-instance Bundle and the extras of the
     * device-picking result Intent.
     */
    public static final String KEY_DEVICE_NAME = "DEVICE_NAME";
    public static final String KEY_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Preference keys for the labels the user can set by long-pressing each button.
     */
    public static final String SLOT1_TEXT_KEY = "slot1_text";
    public static final String SLOT2_TEXT_KEY = "slot2_text";
    public static final String SLOT3_TEXT_KEY = "slot3_text";
    public static final String SLOT4_TEXT_KEY = "slot4_text";
    public static final String SLOT5_TEXT_KEY = "slot5_text";
    public static final String BK_NR_TEXT_KEY = "bk_nr_text";

    /**
     * Preference key for the booking number, stored as an int in which 0 means none.
     */
    public static final String BOOKING_NR_KEY = "booking_nr";

    private static final boolean ENABLE_HOCKEY_APP_CRASH_REPORTING = true;

    public static final boolean TEST_MODE = false;

    /**
     * Asset path of the typeface applied to the scrolling preview text.
     */
    public static final String LED_FONT = "fonts/syrevia_led_8x6_160315.ttf";

    /**
     * Last toast shown, kept so that a new one can replace it.
     */
    private Toast mToast;
    protected String mDeviceName;
    protected String mDeviceAddress;

    /**
     * True only while the last state passed to updateConnectionStatusInUI was STATE_CONNECTED.
     */
    protected boolean isConnected = false;

    private LinearLayout llTaxiSign;
    private TextView tvConnStatus;
    private Button btConnect;
    private TextView tvTaxiLightText;
    private Button btDisconnect;
    private Button btSlot1;
    private Button btSlot2;
    private Button btSlot3;
    private Button btSlot4;
    private Button btSlot5;
    private Button btBookingNr;
    private EditText etBookingNr;
    /**
     * Index of the highlighted button as understood by getButton: 1 to 5 for the slots, 6 for the
     * booking button, 0 for none.
     */
    private int currSelectedButtonIndex = 0;

    /**
     * Cancelling the previous toast first makes rapid messages replace one another instead of
     * queuing one after another.
     */
    protected void showAToast(String message) {
        if (mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(BaseMainActivity.this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Must run after all six buttons and etBookingNr have been looked up, since it writes into
     * them, which is why buildUI calls it last. Missing labels fall back to the string resources
     * and a missing device stays null.
     */
    private void loadPreferences() {
        Log.d(TAG, "Loading shared preferences ...");
        mDeviceName = getSharedPreferences().getString(KEY_DEVICE_NAME, null);
        mDeviceAddress = getSharedPreferences().getString(KEY_DEVICE_ADDRESS, null);

        btSlot1.setText(getSharedPreferences().getString(SLOT1_TEXT_KEY, getString(R.string.slot_1)));
        btSlot2.setText(getSharedPreferences().getString(SLOT2_TEXT_KEY, getString(R.string.slot_2)));
        btSlot3.setText(getSharedPreferences().getString(SLOT3_TEXT_KEY, getString(R.string.slot_3)));
        btSlot4.setText(getSharedPreferences().getString(SLOT4_TEXT_KEY, getString(R.string.slot_4)));
        btSlot5.setText(getSharedPreferences().getString(SLOT5_TEXT_KEY, getString(R.string.slot_5)));
        btBookingNr.setText(getSharedPreferences().getString(BK_NR_TEXT_KEY, getString(R.string.booking_nr)));

        // A stored 0, which is also what savePreferences writes for unparsable input, leaves the
        // field empty rather than showing 0.
        int bkNr = getSharedPreferences().getInt(BOOKING_NR_KEY, 0);
        if (bkNr > 0)
            etBookingNr.setText(String.valueOf(bkNr));

        Log.d(TAG, "Loading shared preferences completed!");
    }

    /**
     * Called from onPause, so the device, every label and the booking number are written each time
     * the screen leaves the foreground.
     */
    private void savePreferences() {
        Log.d(TAG, "Saving shared preferences ...");

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_DEVICE_NAME, mDeviceName);
        editor.putString(KEY_DEVICE_ADDRESS, mDeviceAddress);

        editor.putString(SLOT1_TEXT_KEY, btSlot1.getText().toString());
        editor.putString(SLOT2_TEXT_KEY, btSlot2.getText().toString());
        editor.putString(SLOT3_TEXT_KEY, btSlot3.getText().toString());
        editor.putString(SLOT4_TEXT_KEY, btSlot4.getText().toString());
        editor.putString(SLOT5_TEXT_KEY, btSlot5.getText().toString());
        editor.putString(BK_NR_TEXT_KEY, btBookingNr.getText().toString());

        // Empty text, non-digits or a value outside the int range fail to parse and are stored as
        // 0; for example 0042 is stored as 42 and comes back as 42.
        int bookingNrValue = 0;
        try {
            bookingNrValue = Integer.parseInt(etBookingNr.getText().toString());
        }
        catch(NumberFormatException nfe) {
            Log.w(TAG, "Cannot parse number; defaulting to 0!");
        }
        editor.putInt(BOOKING_NR_KEY, bookingNrValue);

        // commit writes synchronously before returning, so the values are stored once onPause
        // finishes.
        editor.commit();

        Log.d(TAG, "Saving shared preferences completed!");
    }

    /**
     * Writes only the device name and address, leaving labels and booking number untouched.
     */
    protected void savePreferencesDeviceOnly() {
        Log.d(TAG, "Saving shared preferences, device only ...");

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_DEVICE_NAME, mDeviceName);
        editor.putString(KEY_DEVICE_ADDRESS, mDeviceAddress);
        editor.commit();

        Log.d(TAG, "Saving shared preferences completed!");
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Only device identity and the connection flag travel through the Bundle; labels come back
        // from preferences instead.
        savedInstanceState.putString(KEY_DEVICE_NAME, mDeviceName);
        savedInstanceState.putString(KEY_DEVICE_ADDRESS, mDeviceAddress);
        savedInstanceState.putBoolean(KEY_IS_CONNECTED, isConnected);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Calling onCreate() ...");

        super.onCreate(savedInstanceState);

        // Initialize member variables with data from previous saved instance state (if activity has been restarted
        // by the system)
        if(savedInstanceState!=null) {
            mDeviceName = savedInstanceState.getString(KEY_DEVICE_NAME);
            mDeviceAddress = savedInstanceState.getString(KEY_DEVICE_ADDRESS);
            isConnected = savedInstanceState.getBoolean(KEY_IS_CONNECTED);
        }

        // The layout must be inflated before buildUI looks up its views.
        setContentView(R.layout.activity_main);

        // buildUI runs after the restore above, and its loadPreferences call and final status
        // update assign mDeviceName, mDeviceAddress and isConnected again.
        buildUI();

        // Binding and the receiver start only after the views and preferences are in place; the
        // receiver uses the filter the subclass builds.
        bindService();
        registerReceiver(mUpdateReceiver, makeUpdateIntentFilter());

        checkForUpdates();
    }

    /**
     * Looks up each view and attaches its click and long-click handlers, then loads stored labels
     * and shows the disconnected state.
     */
    private void buildUI() {
        llTaxiSign = findViewById(R.id.llTaxiSign);
        tvConnStatus = findViewById(R.id.tvConnectStatusValue);
        btConnect = findViewById(R.id.btOn);
        btConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchScanOrConnect();
            }
        });

        tvTaxiLightText = findViewById(R.id.tvTaxiLightText);
        Typeface tf = Typeface.createFromAsset(getAssets(), LED_FONT);
        tvTaxiLightText.setTypeface(tf);

        btDisconnect = findViewById(R.id.btOff);
        btDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap does nothing unless the screen currently shows a connection.
                if(isConnected)
                    disconnect();
            }
        });
        // Allow the user to forget her TT Light device by a long click on the disconnect button
        btDisconnect.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Disconnects without checking isConnected and clears the remembered device; the
                // null values are written to preferences on the next pause.
                disconnect();
                showAToast(getString(R.string.forgetting_saved_device));
                mDeviceAddress = null;
                mDeviceName = null;
                // Returning false leaves the long press unconsumed, so Android may still deliver
                // the normal click when the finger is lifted.
                return false;
            }
        });

        btSlot1 = findViewById(R.id.btSlot1);
        btSlot1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each slot tap sends its command, previews the label and highlights the button;
                // the number passed to changeButtonColor is the same index that getButton and
                // getUserInput use.
                sendDeviceMessage(D_1);
                setScrollingText(btSlot1.getText().toString());
                changeButtonColor(1);
            }
        });
        btSlot1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press opens the editor for this slot's label; only the label changes, and
                // the command sent stays D_1.
                getUserInput(1);

                return false;
            }
        });

        btSlot2 = findViewById(R.id.btSlot2);
        btSlot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDeviceMessage(D_2);
                setScrollingText(btSlot2.getText().toString());
                changeButtonColor(2);
            }
        });
        btSlot2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                getUserInput(2);

                return false;
            }
        });

        btSlot3 = findViewById(R.id.btSlot3);
        btSlot3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDeviceMessage(D_3);
                setScrollingText(btSlot3.getText().toString());
                changeButtonColor(3);
            }
        });
        btSlot3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                getUserInput(3);

                return false;
            }
        });

        btSlot4 = findViewById(R.id.btSlot4);
        btSlot4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 4 sends D_4, whose string is D:5.
                sendDeviceMessage(D_4);
                setScrollingText(btSlot4.getText().toString());
                changeButtonColor(4);
            }
        });
        btSlot4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                getUserInput(4);

                return false;
            }
        });

        btSlot5 = findViewById(R.id.btSlot5);
        btSlot5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 5 sends D_5, whose string is D:6.
                sendDeviceMessage(D_5);
                setScrollingText(btSlot5.getText().toString());
                changeButtonColor(5);
            }
        });
        btSlot5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                getUserInput(5);

                return false;
            }
        });

        btBookingNr = findViewById(R.id.btBookingNr);
        btBookingNr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nr = etBookingNr.getText().toString();
                // A blank or whitespace-only number is refused with a toast and nothing is sent.
                if(nr == null || nr.trim().isEmpty()) {
                    showAToast(getString(R.string.invalid_booking_number));
                    return;
                }

                // The command is D_6, a space and the trimmed number; entering " 123 " sends D:4
                // 123 and previews the label followed by 123.
                sendDeviceMessage(D_6 + " " + nr.trim());
                setScrollingText(btBookingNr.getText().toString() + " " + nr.trim());
                changeButtonColor(6);
            }
        });
        btBookingNr.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Index 6 edits the booking button's label, not the number field.
                getUserInput(6);

                return false;
            }
        });

        // Looked up last but before loadPreferences, which fills it; the click handler above reads
        // it only when tapped.
        etBookingNr = findViewById(R.id.etBookingNr);

        loadPreferences();

        // Starts in the disconnected look with every slot disabled until a connection is reported.
        updateConnectionStatusInUI(ConnectionState.STATE_DISCONNECTED);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Calling onDestroy() ...");

        super.onDestroy();

        // Connection teardown is left to the subclass and runs before its managers are
        // unregistered.
        disconnectAndClose();

        unregisterManagers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The subclass crash check runs on every return to the foreground.
        checkForCrashes();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        // Managers are unregistered on every pause as well as on destroy, so this hook can be
        // called more than once per lifecycle.
        unregisterManagers();
    }

    @Override
    public void onBackPressed() {
        // Move the task to the back instead of finishing the activity
        moveTaskToBack(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Calling onActivityResult with result Code: " + resultCode);

        // Other request codes are ignored.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // A successful device pick is expected to carry extras with name and address;
                    // they replace the remembered device before connecting.
                    mDeviceName = data.getExtras().getString(KEY_DEVICE_NAME);
                    mDeviceAddress = data.getExtras().getString(KEY_DEVICE_ADDRESS);
                    Log.d(TAG, "Using device: " + mDeviceName);

                    connectToDevice();
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    connectToDevice();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    showAToast(getString(R.string.cannot_connect_bluetooth_disabled));
                }
                break;
        }
    }

    /**
     * Enabling and text changes are applied on the calling thread, while backgrounds go through
     * runOnUiThread, which runs at once on the UI thread and otherwise posts the work.
     */
    protected void updateConnectionStatusInUI(final ConnectionState connState) {
        Log.d(TAG, "Updating UI with connection status: " + connState);

        // Only STATE_CONNECTED counts as connected; connecting and disconnecting both disable the
        // slots like a full disconnect.
        if(connState.equals(ConnectionState.STATE_CONNECTED)) {
            isConnected = true;
        }
        else {
            isConnected = false;
        }

        btSlot1.setEnabled(isConnected);
        btSlot2.setEnabled(isConnected);
        btSlot3.setEnabled(isConnected);
        btSlot4.setEnabled(isConnected);
        btSlot5.setEnabled(isConnected);
        btBookingNr.setEnabled(isConnected);
        etBookingNr.setEnabled(isConnected);

        // Leaving the connected state blanks the preview; entering it shows a prompt to choose a
        // slot.
        if(!isConnected) {
            setScrollingText("");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btConnect.setBackground(getResources().getDrawable(R.drawable.button_green_off));
                    llTaxiSign.setBackground(getResources().getDrawable(R.drawable.taxi_off));

                    btSlot1.setBackground(getResources().getDrawable(R.drawable.button_large_disabled));
                    btSlot2.setBackground(getResources().getDrawable(R.drawable.button_large_disabled));
                    btSlot3.setBackground(getResources().getDrawable(R.drawable.button_large_disabled));
                    btSlot4.setBackground(getResources().getDrawable(R.drawable.button_large_disabled));
                    btSlot5.setBackground(getResources().getDrawable(R.drawable.button_large_disabled));
                    btBookingNr.setBackground(getResources().getDrawable(R.drawable.button_large_disabled));
                }
            });
        }
        else {
            setScrollingText(getString(R.string.choose_slot));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btConnect.setBackground(getResources().getDrawable(R.drawable.button_green_on));
                    llTaxiSign.setBackground(getResources().getDrawable(R.drawable.taxi_on));

                    btSlot1.setBackground(getResources().getDrawable(R.drawable.button_large_off));
                    btSlot2.setBackground(getResources().getDrawable(R.drawable.button_large_off));
                    btSlot3.setBackground(getResources().getDrawable(R.drawable.button_large_off));
                    btSlot4.setBackground(getResources().getDrawable(R.drawable.button_large_off));
                    btSlot5.setBackground(getResources().getDrawable(R.drawable.button_large_off));
                    btBookingNr.setBackground(getResources().getDrawable(R.drawable.button_large_off));
                }
            });
        }

        // While connecting or disconnecting both connect and disconnect are locked; when connected
        // only disconnect is usable; when disconnected both are.
        switch (connState) {
            case STATE_CONNECTING:
                tvConnStatus.setText(getString(R.string.connecting));
                tvConnStatus.setTextColor(getResources().getColor(R.color.connection_connected_color));
                btConnect.setEnabled(false);
                btDisconnect.setEnabled(false);
                break;
            case STATE_CONNECTED:
                tvConnStatus.setText(getString(R.string.connected));
                tvConnStatus.setTextColor(getResources().getColor(R.color.connection_connected_color));
                btConnect.setEnabled(false);
                btDisconnect.setEnabled(true);
                break;
            case STATE_DISCONNECTING:
                tvConnStatus.setText(getString(R.string.disconnecting));
                tvConnStatus.setTextColor(getResources().getColor(R.color.connection_disconnected_color));
                btConnect.setEnabled(false);
                btDisconnect.setEnabled(false);
                break;
            case STATE_DISCONNECTED:
            // Any other state is treated as disconnected; connState must not be null, because
            // equals and the switch dereference it.
            default:
                tvConnStatus.setText(getString(R.string.disconnected));
                tvConnStatus.setTextColor(getResources().getColor(R.color.connection_disconnected_color));
                btConnect.setEnabled(true);
                btDisconnect.setEnabled(true);

                // The highlighted index is kept, so after reconnecting the next tap turns this
                // button back to off through changeButtonColor.
                final Button prevSelected = getButton(currSelectedButtonIndex);
                if(prevSelected != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prevSelected.setBackground(getResources().getDrawable(R.drawable.button_large_disabled));
                        }
                    });
                }
                break;
        }
    }

    /**
     * Expects a non-null message; the text is shown in capitals and any running scroll is stopped
     * first.
     */
    private void setScrollingText(String message) {
        tvTaxiLightText.setText(message.toUpperCase());

        tvTaxiLightText.clearAnimation();

        // Up to 7 characters stay still; longer text scrolls for 500 ms per character, so a
        // 12-character label scrolls for 6000 ms.
        if(message.length() > 7) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scroll_animation);
            // For every new character in text, add another 500 ms animation duration
            animation.setDuration(message.length() * 500);
            tvTaxiLightText.startAnimation(animation);
        }
    }

    /**
     * Opens a dialog prefilled with the label of the button at index 1 to 6; any other index
     * leaves the field empty.
     */
    private void getUserInput(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enter_text));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        switch (index) {
            case 1:
                input.setText(btSlot1.getText().toString());
                break;
            case 2:
                input.setText(btSlot2.getText().toString());
                break;
            case 3:
                input.setText(btSlot3.getText().toString());
                break;
            case 4:
                input.setText(btSlot4.getText().toString());
                break;
            case 5:
                input.setText(btSlot5.getText().toString());
                break;
            case 6:
                input.setText(btBookingNr.getText().toString());
                break;
        }

        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                // An empty entry keeps the old label; otherwise the label is stored in capitals
                // and saved by the next savePreferences.
                if(text == null || text.isEmpty())
                    return;

                text = text.toUpperCase();
                switch (index) {
                    case 1:
                        btSlot1.setText(text);
                        break;
                    case 2:
                        btSlot2.setText(text);
                        break;
                    case 3:
                        btSlot3.setText(text);
                        break;
                    case 4:
                        btSlot4.setText(text);
                        break;
                    case 5:
                        btSlot5.setText(text);
                        break;
                    case 6:
                        btBookingNr.setText(text);
                        break;
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Resets the previous button to off and the new one to on; from index 0 there is no previous
     * button. Tapping the same slot twice posts off then on for one button, and runOnUiThread
     * keeps that order, so it ends highlighted.
     */
    private void changeButtonColor(int index) {
        int prevButton = currSelectedButtonIndex;
        currSelectedButtonIndex = index;

        final Button prevSelected = getButton(prevButton);
        if(prevSelected != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prevSelected.setBackground(getResources().getDrawable(R.drawable.button_large_off));
                }
            });
        }

        final Button currSelected = getButton(index);
        if(currSelected != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currSelected.setBackground(getResources().getDrawable(R.drawable.button_large_on));
                }
            });
        }
    }

    /**
     * Maps the selection index to its button; 0 or anything outside 1 to 6 gives null, which
     * callers skip.
     */
    private Button getButton(int index) {
        Button btn;
        switch (index) {
            case 1:
                btn = btSlot1;
                break;
            case 2:
                btn = btSlot2;
                break;
            case 3:
                btn = btSlot3;
                break;
            case 4:
                btn = btSlot4;
                break;
            case 5:
                btn = btSlot5;
                break;
            case 6:
                btn = btBookingNr;
                break;
            default:
                btn = null;
        }

        return btn;
    }

    protected abstract void resumeConnection();

    /**
     * Sends one command string to the device; the buttons above pass the D_ strings.
     */
    protected abstract void sendDeviceMessage(String message);

    protected abstract void performDeviceConnection();

    /**
     * Called after a device is picked or Bluetooth is enabled, with mDeviceName and mDeviceAddress
     * already set in the first case.
     */
    protected abstract void connectToDevice();

    protected abstract void disconnect();

    protected abstract void checkForCrashes();

    protected abstract void checkForUpdates();

    protected abstract void unregisterManagers();

    /**
     * Runs when the connect button is tapped.
     */
    protected abstract void launchScanOrConnect();
    protected abstract void onDisconnected();

    /**
     * Supplies the actions that mUpdateReceiver, registered in onCreate, listens for.
     */
    protected abstract IntentFilter makeUpdateIntentFilter();

    /**
     * Source for every preference read and written here; it must be usable before buildUI
     * finishes, since loadPreferences runs inside it.
     */
    protected abstract SharedPreferences getSharedPreferences();

    protected abstract void bindService();
    protected abstract void onServiceConnected(final IBinder iBinder);
    protected abstract void onServiceDisconnected();

    /**
     * Receives each broadcast matching the update filter, with its action already extracted.
     */
    protected abstract void handleBroadcastReceiverActions(final Intent intent, final String action);

    /**
     * Forwards the platform's bind and unbind callbacks to the abstract hooks of the same names;
     * the outer-class qualifier is needed because the inner methods share those names.
     */
    protected final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            Log.d(TAG, "Calling onServiceConnected()");

            BaseMainActivity.this.onServiceConnected(iBinder);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Log.d(TAG, "Calling onServiceDisconnected()");

            BaseMainActivity.this.onServiceDisconnected();
        }
    };

    /**
     * Forwards every received Intent and its action to handleBroadcastReceiverActions.
     */
    protected final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            BaseMainActivity.this.handleBroadcastReceiverActions(intent, action);
        }
    };

    /**
     * Called from onDestroy before unregisterManagers.
     */
    protected abstract void disconnectAndClose();

}
