/*
 * Lists discovered Bluetooth devices, each hardware address once, and shows a status text beside
 * the one device marked current. Devices arrive through the add methods and leave only through
 * clear. setCurrentDevice records which address gets the status and redraws. getView matches each
 * row against that address.
 */
package com.jieli.frahm.framework;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jieli.frahm.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private Context mContext;
    private List<BluetoothDevice> mDevices = new ArrayList<>();
    private BluetoothDevice mCurrentDevice;
    private String mStatus;

    public DeviceListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * The status text appears only on the row whose address equals this device's address. Passing
     * a null device removes the status from every row.
     */
    public void setCurrentDevice(BluetoothDevice device, String status) {
        this.mCurrentDevice = device;
        this.mStatus = status;
        this.notifyDataSetChanged();
    }

    /**
     * @param status strId
     */
    public void setCurrentDevice(BluetoothDevice device, int status) {
        // Resolves the string resource id first, so the stored status is plain text.
        setCurrentDevice(device, mContext.getString(status));
    }

    /**
     * Ignores null and any device whose address is already listed, so repeated scans do not add
     * duplicate rows. Only a real insertion triggers a redraw.
     */
    public synchronized void add(BluetoothDevice device) {
        if (device != null) {
            for (BluetoothDevice d : mDevices) {
                if (d.getAddress().equals(device.getAddress()))
                    return;
            }
            mDevices.add(device);
            notifyDataSetChanged();
        }
    }
    public synchronized void add(List<BluetoothDevice> devices){
        for (BluetoothDevice device: devices) {
            add(device);
        }
        // Each added device has already redrawn the list, so this final call also covers an empty
        // list or one made only of duplicates.
        notifyDataSetChanged();
    }
    public synchronized void clear() {
        mDevices.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceItemView deviceItemView;
        BluetoothDevice device = mDevices.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_device_item, null);
            TextView deviceName, deviceAddress, connectStatus;
            deviceName = (TextView) convertView.findViewById(R.id.device_name);
            deviceAddress = (TextView) convertView.findViewById(R.id.device_address);
            connectStatus = (TextView) convertView.findViewById(R.id.connection_state);
            // Keeping the holder in the view's tag lets a recycled row skip the three findViewById
            // lookups.
            deviceItemView = new DeviceItemView(deviceName, deviceAddress, connectStatus);
            convertView.setTag(deviceItemView);
        } else {
            deviceItemView = (DeviceItemView) convertView.getTag();
        }
        deviceItemView.mDeviceName.setText(device.getName());
        deviceItemView.mDeviceAddress.setText(device.getAddress());
        // Cleared first because a recycled row may still show the status of the device it held
        // before.
        deviceItemView.mConnectStatus.setText("");
        if (mCurrentDevice != null && mCurrentDevice.getAddress().equals(device.getAddress())) {
            deviceItemView.mConnectStatus.setText(mStatus);
        }

        return convertView;
    }

    private class DeviceItemView {
        TextView mDeviceName;
        TextView mDeviceAddress;
        TextView mConnectStatus;

        DeviceItemView(TextView deviceName, TextView deviceAddress, TextView connectStatus) {
            this.mDeviceName = deviceName;
            this.mDeviceAddress = deviceAddress;
            this.mConnectStatus = connectStatus;
        }
    }
}
