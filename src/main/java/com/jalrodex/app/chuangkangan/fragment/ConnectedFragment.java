/*
 * Shows the Bluetooth LE devices the shared Main3Activity.mLeService reports as connected, and
 * lets the user send text to the selected ones, turn encryption on or off, and open a settings or
 * OAD screen for a device. Each onResume rebuilds the list and the selection from the service,
 * marks every connected device as selected, and registers mBleCallBack, which onStop removes
 * again. Disconnect, RSSI and notification callbacks are packed into Bundles and posted to
 * mHandler, which updates the adapter's LeDevice entries and redraws the list. mSelectedMacs is
 * shared by the send button, the row checkboxes, the back button and the disconnect handler.
 */
package com.jalrodex.app.chuangkangan.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.api.DataUtil;
import com.ble.ble.BleCallBack;
import com.ble.gatt.GattAttributes;
import com.jalrodex.app.chuangkangan.Main3Activity;
import com.jalrodex.app.chuangkangan.R;
import com.jalrodex.app.chuangkangan.base.LeDevice;
import com.jalrodex.app.chuangkangan.utils.HandlerUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectedFragment extends Fragment {
    private ConnectedDeviceListAdapter mDeviceListAdapter;
    private final String TAG = "ConnectedFragment";
    /**
     * Passed to every send call as its encrypt flag; it is true until the checkbox first changes,
     * whatever the checkbox shows at start.
     */
    private boolean mEncrypt = true;
    /**
     * MACs of the rows whose checkbox is ticked, without duplicates; these are the send targets,
     * and the first one is returned by the back button.
     */
    private List<String> mSelectedMacs;
    private View back;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("DefaultLocale")
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Null if the Bundle has no "extra_mac"; getDevice then finds no match and the RSSI
            // and data cases do nothing.
            String mac = data.getString("extra_mac");

            switch (msg.what) {
                // BLE disconnected
                case 3:
                    // Dropping the MAC from the selection too means a later send skips the
                    // disconnected device.
                    mSelectedMacs.remove(mac);
                    mDeviceListAdapter.removeDevice(mac);
                    break;

                // BLE rssi changed
                case 4:
                    // An event for a MAC that is not in the list, for example one that arrives
                    // after a disconnect, is ignored.
                    LeDevice device = mDeviceListAdapter.getDevice(mac);
                    if (device != null) {
                        int rssi = data.getInt("extra_rssi");
                        device.setRssi(rssi);
                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                    break;

                // BLE received a packet data
                case 5:
                    device = mDeviceListAdapter.getDevice(mac);
                    if (device != null) {
                        byte[] value = data.getByteArray("extra_data");
                        // The raw notification bytes are stored as hex text, and that text is what
                        // the row shows as received data.
                        String rxData = DataUtil.byteArrayToHex(value);
                        device.setRxData(rxData);
                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Only copies the event into a Bundle and posts it; all list changes happen in mHandler.
     */
    private final BleCallBack mBleCallBack = new BleCallBack() {

        @Override
        public void onDisconnected(String mac) {
            Bundle data = new Bundle();
            data.putString("extra_mac", mac);
            HandlerUtil.handleMsg(mHandler, 3, data);
        }

        @Override
        public void onReadRemoteRssi(String mac, int rssi, int status) {
            Bundle data = new Bundle();
            data.putString("extra_mac", mac);
            data.putInt("extra_rssi", rssi);
            HandlerUtil.handleMsg(mHandler, 4, data);
        }

        @Override
        public void onCharacteristicChanged(String mac, BluetoothGattCharacteristic c) {
            String uuid = c.getUuid().toString();
            // This hex string is used only for the log line; the raw bytes travel in the Bundle
            // and are converted again in mHandler.
            String hexData = DataUtil.byteArrayToHex(c.getValue());
            Log.i(TAG, "onCharacteristicChanged() - " + mac + ", " + uuid + ", " + hexData);
            Bundle data = new Bundle();
            data.putString("extra_mac", mac);
            data.putByteArray("extra_data", c.getValue());
            HandlerUtil.handleMsg(mHandler, 5, data);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate because the adapter's constructor calls getActivity(), which returns
        // the activity once the fragment is attached.
        mDeviceListAdapter = new ConnectedDeviceListAdapter();
        mSelectedMacs = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connected, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        back = view.findViewById(R.id.back_iv);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // With nothing selected the result intent carries no "mac" extra, so the caller
                // gets RESULT_OK without an address.
                if (mSelectedMacs.size() != 0) {
                    bundle.putString("mac", mSelectedMacs.get(0));
                }
                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK, mIntent);
                getActivity().finish();
            }
        });
        ListView listView = view.findViewById(R.id.listView1);
        listView.setAdapter(mDeviceListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mDevices directly, because getItem returns
                // mDevices.get(position).
                LeDevice device = (LeDevice) mDeviceListAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), BleSetActivity.class);
                intent.putExtra(Main3Activity.EXTRA_DEVIE_MAC, device.getMac());
                intent.putExtra(Main3Activity.EXTRA_DEVIE_NAME, device.getName());
                startActivity(intent);
            }
        });

        final EditText edt = view.findViewById(R.id.edt_msg);
        Button btn = view.findViewById(R.id.btn_send);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hexVlaue = edt.getText().toString();
                // An empty field sends nothing; otherwise the same text goes to each selected MAC,
                // with the current mEncrypt flag.
                if (hexVlaue.length() != 0) {
                    for (int i = 0; i < mSelectedMacs.size(); i++) {
                        Main3Activity.mLeService.send(mSelectedMacs.get(i), hexVlaue, mEncrypt);
                    }
                }
            }
        });
        CheckBox cbox = view.findViewById(R.id.cbox_encrypt);
        cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The same flag sets the send flag here and, through setDecode, the service's
                // handling of incoming data.
                mEncrypt = isChecked;
                if (Main3Activity.mLeService != null) {
                    Main3Activity.mLeService.setDecode(isChecked);
                }
                Log.e(TAG, "mEncrypt？ " + mEncrypt);
            }
        });
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onResume() {
        super.onResume();
        if (Main3Activity.mLeService != null) {
            // Both the selection and the rows are rebuilt from scratch, so every connected device
            // starts out selected after each resume.
            mSelectedMacs.clear();
            mDeviceListAdapter.clear();
            List<BluetoothDevice> list = Main3Activity.mLeService.getConnectedDevices();
            for (BluetoothDevice bluetoothDevice : list) {
                mSelectedMacs.add(bluetoothDevice.getAddress());
            }
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).getName();
                String mac = list.get(i).getAddress();
                // addDevice drops a device the list already contains, as judged by LeDevice's
                // equals.
                mDeviceListAdapter.addDevice(new LeDevice(name, mac));
            }
        }
        Log.i(TAG, "addBleCallBack");
        // Registered on every resume and removed in onStop, so events arrive only while the
        // fragment is started; not before the service is bound.
        if (Main3Activity.mLeService != null) {
            Main3Activity.mLeService.addBleCallBack(mBleCallBack);
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "removeBleCallBack");
        if (Main3Activity.mLeService != null) {
            // Stops callbacks while the fragment is not started; onResume adds the callback again.
            Main3Activity.mLeService.removeBleCallBack(mBleCallBack);
        }
    }

    /**
     * Keeps the rows as a list of LeDevice objects; mHandler changes those objects and then calls
     * notifyDataSetChanged so getView redraws them.
     */
    private class ConnectedDeviceListAdapter extends BaseAdapter {
        List<LeDevice> mDevices;
        LayoutInflater mInflater;

        public ConnectedDeviceListAdapter() {
            super();
            mDevices = new ArrayList<LeDevice>();
            mInflater = getActivity().getLayoutInflater();
        }

        /**
         * True when the device's GATT has the TI OAD service; false if the service has no GATT for
         * that MAC or the service is missing.
         */
        private boolean isOadSupported(String mac) {
            boolean ret = false;
            // Called only from addDevice, which onResume calls only after checking that mLeService
            // is non-null.
            BluetoothGatt gatt = Main3Activity.mLeService.getBluetoothGatt(mac);
            if (gatt != null) {
                BluetoothGattService service = gatt.getService(GattAttributes.TI_OAD_Service);
                if (service != null) {
                    ret = true;
                }
            }
            return ret;
        }

        /**
         * Linear search by MAC; returns the first match or null, so callers must check for null.
         */
        public LeDevice getDevice(String mac) {
            Iterator<LeDevice> iterator = mDevices.iterator();
            while (iterator.hasNext()) {
                LeDevice dev = iterator.next();
                if (dev.getMac().equals(mac)) {
                    return dev;
                }
            }
            return null;
        }

        public void addDevice(LeDevice device) {
            if (!mDevices.contains(device)) {
                // OAD support is checked once, when the device is added, and kept in the LeDevice
                // for getView.
                device.setOadSupported(isOadSupported(device.getMac()));
                mDevices.add(device);
                notifyDataSetChanged();
            }
        }

        /**
         * Removes only the first row whose MAC matches; an unknown MAC leaves the list and the
         * view unchanged.
         */
        public void removeDevice(String mac) {
            int position = -1;
            for (int i = 0; i < mDevices.size(); i++) {
                if (mDevices.get(i).getMac().equals(mac)) {
                    position = i;
                    break;
                }
            }

            if (position != -1) {
                mDevices.remove(position);
                notifyDataSetChanged();
            }
        }

        public void clear() {
            mDevices.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is the ID, so IDs change when rows above are removed.
            return i;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int index, View view, ViewGroup parent) {
            // A new row view is inflated only when the ListView has none to reuse; its child views
            // are looked up once and kept in a ViewHolder stored as the tag.
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.name = view.findViewById(R.id.device_name);
                viewHolder.mac = view.findViewById(R.id.device_address);
                viewHolder.rxData = view.findViewById(R.id.txt_rx_data);
                viewHolder.rssi = view.findViewById(R.id.txt_rssi);
                viewHolder.checkBox = view.findViewById(R.id.checkBox1);
                viewHolder.oad = view.findViewById(R.id.btn_oad);
                viewHolder.imageView = view.findViewById(R.id.imageView1);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.imageView.setVisibility(View.VISIBLE);
            // Must come before setChecked below: a reused row still has the listener of its
            // previous device, and setChecked would fire it and add or remove that device's MAC.
            viewHolder.checkBox.setOnCheckedChangeListener(null);

            final LeDevice device = mDevices.get(index);
            final String name = device.getName();
            // A name of only spaces counts as missing and shows the unknown_device string.
            if (name != null && device.getName().trim().length() != 0) {
                viewHolder.name.setText(name);
            } else {
                viewHolder.name.setText(R.string.unknown_device);
            }
            // The address of the device
            viewHolder.mac.setText(device.getMac());

            {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.rxData.setVisibility(View.VISIBLE);
                viewHolder.rxData.setText(device.getRxData());
                // For an RSSI of -60 this shows "rssi: -60dbm".
                viewHolder.rssi.setText("rssi: " + device.getRssi() + "dbm");

                // The device is marked, if it has been selected
                final String mac = device.getMac();
                // The box shows the current selection, so scrolling a row out and back in keeps
                // its tick.
                viewHolder.checkBox.setChecked(mSelectedMacs.contains(mac));
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // mark the sender
                        if (isChecked) {
                            // Checks for the MAC before adding and before removing, so the list
                            // stays free of duplicates.
                            if (!mSelectedMacs.contains(mac)) {
                                mSelectedMacs.add(mac);
                            }
                        } else {
                            if (mSelectedMacs.contains(mac)) {
                                mSelectedMacs.remove(mac);
                            }
                        }
                        Log.i(TAG, "Selected " + mSelectedMacs.size());
                    }
                });

                // OAD button
                if (device.isOadSupported()) {
                    // Shown only for devices whose GATT had the TI OAD service when they were
                    // added; the button opens OADActivity with that device's name and MAC.
                    viewHolder.oad.setVisibility(View.VISIBLE);
                    viewHolder.oad.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent oadIntent = new Intent(getActivity(), OADActivity.class);
                            oadIntent.putExtra(Main3Activity.EXTRA_DEVIE_NAME, device.getName());
                            oadIntent.putExtra(Main3Activity.EXTRA_DEVIE_MAC, device.getMac());
                            startActivity(oadIntent);
                        }
                    });
                } else {
                    // A recycled row may still show the button of another device
                    viewHolder.oad.setVisibility(View.GONE);
                    viewHolder.oad.setOnClickListener(null);
                }
            }
            return view;
        }

    }

    /**
     * Static holder for one row's child views, so getView does not have to look them up again when
     * a row is reused.
     */
    private static class ViewHolder {
        TextView name;
        TextView mac;
        TextView rxData;
        TextView rssi;
        CheckBox checkBox;
        Button oad;
        ImageView imageView;
    }
}
