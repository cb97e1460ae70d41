/*
 * Does nothing beyond inflating activity_connected; the device list, send box and back handling
 * that the tests drive all come with that layout.
 */
package com.jalrodex.app.chuangkangan.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalrodex.app.chuangkangan.R;

/**
 * Hosts the connected-devices console.
 */
public class ConnectedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
    }
}
