/*
 * Scans for Bluetooth LE devices while the fragment is resumed and shows each one in a two-line
 * list of name and address. Scan results are posted to the UI thread and added to mDevices, which
 * the ArrayAdapter reads directly, so the list only changes on the main thread. Tapping a row asks
 * the shared Main3Activity.mLeService to connect to that row's address. The connected button opens
 * ConnectedActivity.
 */
package com.jalrodex.app.chuangkangan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrodex.app.chuangkangan.base.BaseFragment;
import com.jalrodex.app.chuangkangan.fragment.ConnectedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan panel: lists each BLE device found once while shown; a tap connects to it.
 */
public class BluetoothFragment extends BaseFragment {

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Backing list of mAdapter, which holds this same list, so it must only change on the UI
     * thread and be followed by notifyDataSetChanged. Because the field is final, it outlives a
     * rebuilt view and keeps devices found earlier.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<BluetoothDevice> mAdapter;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan callbacks may arrive off the main thread, so the change to the adapter's list
            // is posted there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BluetoothDevice equality is by address, so repeated advertisements from one
                    // device add no second row.
                    if (!mDevices.contains(device)) {
                        mDevices.add(device);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth, container, false);
        // This is null when the hardware has no Bluetooth, and onResume and onPause then skip
        // scanning.
        mBluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mAdapter = new ArrayAdapter<BluetoothDevice>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, mDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView binds text1 to the device's toString, which is its address, so
                // both texts are overwritten below.
                View row = super.getView(position, convertView, parent);
                BluetoothDevice device = getItem(position);
                // A null or blank name, for example "  ", shows the unknown_device string instead.
                String name = device.getName();
                ((TextView) row.findViewById(android.R.id.text1)).setText(
                        name != null && name.trim().length() != 0 ? name : getString(R.string.unknown_device));
                ((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
                return row;
            }
        };
        ListView listView = view.findViewById(R.id.scan_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The service is a static on Main3Activity and may not be bound yet, so a tap
                // before binding does nothing.
                if (Main3Activity.mLeService != null) {
                    Main3Activity.mLeService.connect(mDevices.get(position).getAddress(), true);
                }
            }
        });
        view.findViewById(R.id.btn_connected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ConnectedActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBluetoothAdapter != null) {
            // Scanning runs only while the fragment is resumed. onPause stops it with this same
            // callback instance, which stopLeScan needs in order to match the scan.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
