/*
 * Shows the name and mac passed in the intent extras. It forwards the auto-connect switch and the
 * disconnect button to Main3Activity.mLeService for that mac. Each change of the switch is sent at
 * once, and both buttons end the screen.
 */
package com.jalrodex.app.chuangkangan.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.jalrodex.app.chuangkangan.Main3Activity;
import com.jalrodex.app.chuangkangan.R;
import com.jalrodex.app.chuangkangan.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * BLE settings of one connected device: auto-connect and disconnect.
 */
@ContentView(R.layout.activity_ble_set)
public class BleSetActivity extends BaseActivity {

    @ViewInject(R.id.device_name)
    private TextView name;
    @ViewInject(R.id.device_address)
    private TextView address;
    @ViewInject(R.id.auto_connect)
    private Switch autoConnect;
    private String mac;

    @Override
    public void init() {
        super.init();
        // Kept in a field because the switch listener and the disconnect button use it after init
        // returns.
        mac = getIntent().getStringExtra(Main3Activity.EXTRA_DEVIE_MAC);
        name.setText(getIntent().getStringExtra(Main3Activity.EXTRA_DEVIE_NAME));
        address.setText(mac);
        // The listener is attached after the views are set, so the switch's starting state from
        // the layout sends nothing. The service must be bound by the time the switch is toggled.
        autoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Main3Activity.mLeService.setAutoConnect(mac, isChecked);
            }
        });
    }

    @Event({R.id.back_iv, R.id.disconnect_bt})
    private void onClick(View view) {
        if (view.getId() == R.id.disconnect_bt) {
            Main3Activity.mLeService.disconnect(mac);
        }
        finish();
    }
}
