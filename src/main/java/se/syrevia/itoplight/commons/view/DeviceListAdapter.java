/*
 * Backs a ListView with Bluetooth devices in the order they were added. Each row is drawn with the
 * platform's two-line list item, showing the name above the address.
 */
package se.syrevia.itoplight.commons.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The scan screen's list: each device once, shown by its name and address.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private final LayoutInflater mInflater;

    public DeviceListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addDevice(BluetoothDevice device) {
        // contains() relies on BluetoothDevice.equals, which compares addresses, so a device
        // reported again is kept once, such as a bonded device that discovery also finds.
        if (!mDevices.contains(device))
            mDevices.add(device);
    }

    /**
     * Neither this nor addDevice notifies the list, so callers must call notifyDataSetChanged()
     * for the view to update.
     */
    public void clear() {
        mDevices.clear();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses a recycled row when one is passed in and inflates only otherwise.
        if (view == null)
            view = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);

        BluetoothDevice device = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
