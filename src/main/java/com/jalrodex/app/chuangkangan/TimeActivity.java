/*
 * Shows a running time passed in by Intent and lets a signed-in user with a connected device clear
 * it through a two-step long press. The "time" extra gives the total, and house shows that total
 * minus "alltime" from the "time" preferences. A user counts as signed in when "phone" in the
 * "sign" preferences is non-empty. A long press on house arms clearing; the next long press on
 * all_time opens a confirmation dialog, and confirming sends a fixed command through
 * Main3Activity.mLeService to the "mac" device and zeroes both labels.
 */
package com.jalrodex.app.chuangkangan;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class TimeActivity extends AppCompatActivity {


    private TextView tv;
    private ImageView back_iv;
    private TextView all_time;
    private TextView house;
    private SharedPreferences sp;
    /**
     * Set to 1 by a long press on house and reset to 0 each time the dialog opens, whatever the
     * user answers.
     */
    private int clear_armed = 0;
    /**
     * Read once in onCreate, so signing in while this screen is open is not seen until it is
     * reopened.
     */
    private int sign_num = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);
        tv = findViewById(R.id.time_tv);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TimeActivity.this, ServiceHotlineActivity.class));
            }
        });

        back_iv = findViewById(R.id.back_iv);
        back_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        all_time = findViewById(R.id.all_time);
        house = findViewById(R.id.house);

        Intent intent = getIntent();
        int time = intent.getIntExtra("time", 0);

        final String mac = intent.getStringExtra("mac");

        all_time.setText(time + "小时");
        Log.d("TimeActivity", "time+++++++++" + time);

        sp = getSharedPreferences("time", MODE_PRIVATE);

        // With time 0, house keeps its layout text. For example, time 10 with a stored alltime of
        // 3 shows "7".
        if (time != 0) {
            house.setText((time - sp.getInt("alltime", 0)) + "");
        }

        // sp is reused for a second preferences file, since the "time" file is only needed for the
        // read above.
        sp = getSharedPreferences("sign", MODE_PRIVATE);
        if (sp.getString("phone", null) != null && !sp.getString("phone", null).isEmpty()) {
            sign_num = 1;
        } else {
            sign_num = 0;
        }

        all_time.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clear_armed == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TimeActivity.this);
                    builder.setTitle("提示！");
                    builder.setMessage("确定要清零计时数据？");
                    builder.setCancelable(false);

                    // The negative button carries the confirm action and the neutral button
                    // cancels; because the dialog cannot be cancelled, the user must pick one of
                    // them.
                    builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A connected device is checked first and sign-in second, so a missing
                            // device is reported even for a signed-out user.
                            if (mac == null) {
                                Toast.makeText(TimeActivity.this, "连接设备才可以清零计时数据", Toast.LENGTH_SHORT).show();
                            } else {
                                if (sign_num == 0) {
                                    Toast.makeText(TimeActivity.this, "登录用户才可以清零计时数据", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Only the two labels are reset here; the stored "alltime"
                                    // value is left unchanged.
                                    Main3Activity.mLeService.send(mac, "5aa50302000002", true);
                                    Toast.makeText(TimeActivity.this, "时间清零", Toast.LENGTH_SHORT).show();
                                    all_time.setText("0小时");
                                    house.setText("0");
                                }

                            }

                        }
                    });

                    builder.setNeutralButton("取消", null);
                    builder.show();
                    clear_armed = 0;
                }

                return false;
            }
        });

        house.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clear_armed = 1;
                return false;
            }
        });
    }
}
