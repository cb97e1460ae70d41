/*
 * Stand-in screen: the module maker's firmware update over the air (OAD) is not part of this app,
 * which holds neither an image nor the protocol. It names the device the console opened it for.
 */
package com.jalrodex.app.chuangkangan.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jalrodex.app.chuangkangan.Main3Activity;

public class OADActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setPadding(32, 32, 32, 32);
        tv.setText("OAD: " + getIntent().getStringExtra(Main3Activity.EXTRA_DEVIE_NAME) + "\n"
                + getIntent().getStringExtra(Main3Activity.EXTRA_DEVIE_MAC));
        setContentView(tv);
    }
}
