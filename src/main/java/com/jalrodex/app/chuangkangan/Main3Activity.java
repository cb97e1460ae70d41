/*
 * Connects to a BLE device through a bound BleService, shows the readings and switch states it
 * reports, and sends control frames when the user taps the controls. BLE events arrive in
 * mBleCallBack, which packs the MAC and payload into a Bundle and hands it to mHandler through
 * HandlerUtil. handleMessage runs on the main thread, tracks the connection in connect_num and
 * passes data to initData. initData decodes a 50-character status frame into the index flag fields
 * and jh_num; onClick reads those fields to pick the next state, and initSend rebuilds a whole
 * frame from them. initSend sends nothing until a status frame has set jh_num, and a disconnect
 * clears it again.
 */
package com.jalrodex.app.chuangkangan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.api.DataUtil;
import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;
import com.jalrodex.app.chuangkangan.base.BaseActivity;
import com.jalrodex.app.chuangkangan.utils.HandlerUtil;
import com.jalrodex.app.chuangkangan.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 应用主界面
 */

@ContentView(R.layout.activity_main)
public class Main3Activity extends BaseActivity {

    private final static String TAG = "Main3Activity";

    public final static String EXTRA_DEVIE_NAME = "extra_devie_name";
    public final static String EXTRA_DEVIE_MAC = "extra_devie_mac";

    private static final int REQUEST_ENABLE_BT = 2;
    private static final int FRAGMENT_SCAN = 0;
    /**
     * mHandler treats this what code as a new connection; disconnect (3), incoming data (5) and
     * RSSI (4) are sent as bare numbers.
     */
    private static final int FRAGMENT_CONNECTED = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Only its class is used, passed to replaceFragment in init so that the scan screen fills
     * main_frame.
     */
    private BluetoothFragment fragment = new BluetoothFragment();
    /**
     * Visible while the scan screen is open; its visibility decides what the back key does in
     * onKeyDown and onBackPressed.
     */
    @ViewInject(R.id.main_frame)
    private FrameLayout frameLayout;

    @ViewInject(R.id.back_ll)
    private LinearLayout back_ll;
    @ViewInject(R.id.sign_in)
    private ImageView sign_in;
    @ViewInject(R.id.lanya)
    private ImageView lanya;
    @ViewInject(R.id.main_co2)
    private TextView co2;
    @ViewInject(R.id.main_pm2)
    private TextView pm2;
    @ViewInject(R.id.main_pmd)
    private TextView main_pmd;
    @ViewInject(R.id.main_jqd)
    private TextView main_jqd;
    @ViewInject(R.id.main_wdd)
    private TextView main_wdd;
    @ViewInject(R.id.main_sdd)
    private TextView main_sdd;
    @ViewInject(R.id.main_cod)
    private TextView main_cod;
    @ViewInject(R.id.main_bg)
    private LinearLayout linearLayout;
    @ViewInject(R.id.qiangli)
    private ImageView qiangli;
    @ViewInject(R.id.shajun)
    private ImageView shajun;
    @ViewInject(R.id.fulizi)
    private ImageView fulizi;
    @ViewInject(R.id.zhineng)
    private ImageView zhineng;
    @ViewInject(R.id.jinghua)
    private ImageView jinghua;
    @ViewInject(R.id.denguang)
    private ImageView denguang;

    /**
     * Low four bits of the switch byte as binary text such as "0011". It is null until a
     * 50-character frame arrives and null again after a disconnect, and initSend does nothing
     * while it is null.
     */
    private String jh_num;
    /**
     * Each flag is "0" or "1" from the last status frame. indexq, indexs, indexf and indexz are
     * bits 7, 6, 5 and 4 of the switch byte, and indexd is the light byte reduced to "0" or "1".
     * Taps read these flags but never change them.
     */
    private String indexs = "0";
    private String indexf = "0";
    /**
     * Purification level 0 to 3 decoded from jh_num, or 0 while smart mode is on; onClick uses it
     * to choose the next level.
     */
    private int indexj=0;
    private String indexz = "0";
    private String indexq = "0";
    private String indexd = "0";
    /**
     * Reassigned to the "sign", "time" or "mac" preferences file by whichever method used it last,
     * so a reader cannot assume which file it points to.
     */
    private SharedPreferences sp;
    /**
     * 1 once mHandler sees a connection, and 0 after a reported or user disconnect. It gates the
     * device controls in onClick and switches initBluetooth between the scan screen and the
     * disconnect dialog.
     */
    private int connect_num=0;
    /**
     * 1 when a phone number is stored in the "sign" preferences or sign-in returned RESULT_OK;
     * initSign uses it to choose between opening SignInActivity and the logout dialog.
     */
    private int sign_num=0;
    private String value;
    /**
     * Run-time value from the last 20-character frame; passed to TimeActivity and stored by
     * initTime.
     */
    private int i_time=0;
    private int lianjie=0;
    private boolean mRepeatLight=true;
    /**
     * Device address, overwritten from the bundle of every message mHandler handles; initSend and
     * the disconnect dialog send to it.
     */
    private String mac;

    @Override
    public void init() {
        super.init();

        // Location permission is requested at start on API 23 and above. The answer is not acted
        // on in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        // 注册home键
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // check ble feature
        checkBLEFeature();

        // BIND_AUTO_CREATE creates BleService if needed. mConnection then receives it, and
        // onDestroy unbinds.
        bindService(new Intent(this, BleService.class), mConnection, BIND_AUTO_CREATE);

        replaceFragment(R.id.main_frame, fragment.getClass());

        //长按灯光
        denguang.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Starts the repeat chain. Returning true consumes the long press, so the click
                // listener does not also fire for it.
                initDeng();

                return true;
            }
        });
        denguang.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    mRepeatLight = false;
                }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    mRepeatLight = true;
                }

                // Returning false leaves the event to the view, so the click and long-click
                // handling still run.
                return false;
            }
        });

        sp=getSharedPreferences("sign",MODE_PRIVATE);
        // An empty phone string counts as signed out, and that is what the logout dialog writes.
        if ((sp.getString("phone",null)==null)||(sp.getString("phone",null).isEmpty())){
            sign_in.setImageResource(R.mipmap.register);
            sign_num = 0;
        }else {
            sign_in.setImageResource(R.mipmap.logout);
            sign_num= 1;
        }
    }


    /**
     * While the finger stays down, this re-sends light value 2 about every 15 ms. Each pass starts
     * a new thread that calls this again. Lifting the finger clears mRepeatLight and ends the chain
     * after the send in flight.
     */
    private void initDeng(){

        if (mRepeatLight){
            new Thread(){

                @Override
                public void run() {

                    try {
                        sleep(15);
                        // The send reads the fields that mHandler changes, so it runs on its thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initSend(4,2);
                            }
                        });
                        // The call runs on this worker thread and starts the next worker, so each
                        // pass ends its own thread. The chain stops once mRepeatLight reads false
                        // or the sleep is interrupted.
                        initDeng();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

    }

    /**
     * 解析返回的数据
     */
    private void initData(String hexData) {

        // Each space-separated token is one hex byte. If bytes are two characters with single
        // spaces between them, 50 characters is a 17-byte status frame and 20 characters a 7-byte
        // time frame; any other length changes nothing.
        Log.d(TAG, "hexData.length():" + hexData.length());
        String[] split = hexData.split(" ");//将数据转换成数组,通过解析方法将数据存放进数组
        List<Integer> list = new ArrayList<>();
        if (hexData.length()==50){
            // Bytes 4 to 13 form five 16-bit readings with the high byte first. Byte 14 is the
            // switch byte and byte 15 the light byte, and only the five readings become numbers.
            String field_1 = split[4] + split[5];//封装
            String field_2 = split[6] + split[7];
            String field_3 = split[8] + split[9];
            String field_4 = split[10] + split[11];
            String field_5 = split[12] + split[13];
            String field_6 = split[14];
            String field_7 = split[15];

            String[] fields = {field_1, field_2, field_3, field_4, field_5, field_6, field_7};

            // For tokens "01" and "2C" at positions 4 and 5, field_1 is "012C" and list.get(0) is
            // 300.
            for (int i = 0; i < 5; i++) {
                Log.d(TAG, "-------------" + fields[i]);
                Log.d(TAG, "++++++++++++++" + toInt(fields[i], 16));
                list.add(toInt(fields[i], 16));
            }

            Log.d(TAG, "name_________" + list.toString());
            // Grades on the first two readings: green when the first is at most 50 and the second
            // below 8, blue up to 100 and 12, red otherwise, which also shows the qiangli button.
            // For example, 60 and 8 give blue.
            if (list.get(0) <= 50 && list.get(1) < 8) {
                Log.d(TAG, "优");
                qiangli.setVisibility(View.GONE);
                linearLayout.setBackground(getResources().getDrawable(R.mipmap.lingxing));
                main_pmd.setTextColor(getResources().getColor(R.color.green));
                main_jqd.setTextColor(getResources().getColor(R.color.green));
                main_wdd.setTextColor(getResources().getColor(R.color.green));
                main_sdd.setTextColor(getResources().getColor(R.color.green));
                main_cod.setTextColor(getResources().getColor(R.color.green));
                co2.setTextColor(getResources().getColor(R.color.green));
                pm2.setTextColor(getResources().getColor(R.color.green));
            } else if (list.get(0) <= 100 && list.get(1) <= 12) {
                Log.d(TAG, "良");
                qiangli.setVisibility(View.GONE);
                linearLayout.setBackground(getResources().getDrawable(R.mipmap.lansejianbian));
                main_pmd.setTextColor(getResources().getColor(R.color.blue_liang));
                main_jqd.setTextColor(getResources().getColor(R.color.blue_liang));
                main_wdd.setTextColor(getResources().getColor(R.color.blue_liang));
                main_sdd.setTextColor(getResources().getColor(R.color.blue_liang));
                main_cod.setTextColor(getResources().getColor(R.color.blue_liang));
                co2.setTextColor(getResources().getColor(R.color.blue_liang));
                pm2.setTextColor(getResources().getColor(R.color.blue_liang));
            } else {
                Log.d(TAG, "差");
                qiangli.setVisibility(View.VISIBLE);
                linearLayout.setBackground(getResources().getDrawable(R.mipmap.honsejianbian));
                main_pmd.setTextColor(getResources().getColor(R.color.red_text));
                main_jqd.setTextColor(getResources().getColor(R.color.red_text));
                main_wdd.setTextColor(getResources().getColor(R.color.red_text));
                main_sdd.setTextColor(getResources().getColor(R.color.red_text));
                main_cod.setTextColor(getResources().getColor(R.color.red_text));
                co2.setTextColor(getResources().getColor(R.color.red_text));
                pm2.setTextColor(getResources().getColor(R.color.red_text));
            }


            main_pmd.setText(list.get(0) + "");
            // The second reading is shown divided by 100.0 (35 shows 0.35), and the third by
            // integer division by 10, so 253 shows 25℃.
            main_jqd.setText((list.get(1) / 100.0) + "Mg/M3");
            main_wdd.setText((list.get(2) / 10) + "℃");
            main_sdd.setText(list.get(3) + "%RH");
            main_cod.setText(list.get(4) + "PPM");
            Log.d(TAG, "____——" + "5" + "____" + fields[5] + "___——" + "6" + "___" + fields[6]);
            // HToB drops leading zeros, so the padding below restores eight bits. Switch byte "13"
            // is 19, "10011", and is padded to "00010011".
            String btn = HToB(fields[5]);
            indexd=HToB(fields[6]);
            // Any nonzero light byte becomes "1", while "00" parses to 0 and stays "0".
            if(!HToB(fields[6]).equals("0")){
                indexd = "1";
            }
            if (btn.length()==7){
                btn = "0"+btn;
            }else if (btn.length()==6){
                btn = "00"+btn;
            }else if (btn.length()==5){
                btn = "000"+btn;
            }else if (btn.length()==4){
                btn = "0000"+btn;
            }else if (btn.length()==3){
                btn = "00000"+btn;
            }else if (btn.length()==2){
                btn = "000000"+btn;
            }else if (btn.length()==1){
                btn = "0000000"+btn;
            }
            Log.d(TAG, "btn_________" + btn);
            Log.d(TAG, "light_________" + indexd);

            // The top four bits become the flags and the low four bits become jh_num; for
            // "00010011", indexz is "1" and jh_num is "0011".
            indexq= (btn.substring(0, 1));//强力净化
            indexs = (btn.substring(1, 2));//ux净菌
            indexf = (btn.substring(2, 3));//富离子
            indexz = (btn.substring(3, 4));//智能
            jh_num = (btn.substring(4));//净化

            Log.d(TAG, "jinghua--------" +jh_num);
            Log.d(TAG,HToB("0")+"____"+HToB("1")+"____"+HToB("2")+"____"+HToB("3"));

            // These images replace any that onClick set, so the screen follows the state the
            // device reports.
            if (indexd.equals("0")){
                denguang.setImageResource(R.mipmap.dg);
            }else {
                denguang.setImageResource(R.mipmap.dgx);
            }

            if (indexq.equals("0")){
                qiangli.setImageResource(R.mipmap.qianglijinghua);
            }else {
                qiangli.setImageResource(R.mipmap.qianglijinghuanxuanzhong);
            }

            if (indexs.equals("0")){
                shajun.setImageResource(R.mipmap.uxj);
            }else {
                shajun.setImageResource(R.mipmap.uxjxz);
            }

            if (indexf.equals("0")){
                fulizi.setImageResource(R.mipmap.flzwxz);
            }else{
                fulizi.setImageResource(R.mipmap.flz);
            }

            if (indexz.equals("0")){
                zhineng.setImageResource(R.mipmap.znms);
            }else {
                zhineng.setImageResource(R.mipmap.znmsxz);
            }

            // Smart mode overrides the level image and resets indexj to 0. Otherwise jh_num 0001,
            // 0010 and 0011 map to levels 1 to 3, and any other value maps to 0.
            if (indexz.equals("1")) {
                jinghua.setImageResource(R.mipmap.jh);
                indexj=0;
            } else {
                if (jh_num.equals("0001")) {
                    jinghua.setImageResource(R.mipmap.jhd);
                    indexj=1;
                } else if (jh_num.equals("0010")) {
                    jinghua.setImageResource(R.mipmap.jhz);
                    indexj=2;
                } else if (jh_num.equals("0011")) {
                    jinghua.setImageResource(R.mipmap.jhg);
                    indexj=3;
                }else {
                    jinghua.setImageResource(R.mipmap.jh);
                    indexj=0;
                }
            }
        }else if (hexData.length()==20){
            // The time frame carries one 16-bit value, high byte first, in bytes 4 and 5.
            String time = split[4] + split[5];
            i_time= toInt(time,16);
            Log.d(TAG,"i_time:"+i_time);
            initTime();
        }
    }

    private void initTime(){

        // Writes today's date and i_time to the "time" preferences only when no date is stored or
        // the stored date is not today. The first time frame of each day is saved, and later ones
        // that day live only in i_time.
        Log.d(TAG,"time------------"+i_time);
        SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy/MM/dd");
        String date    =    sDateFormat.format(new Date(System.currentTimeMillis()));
        sp=getSharedPreferences("time",MODE_PRIVATE);
        if ((sp.getString("time",null)!=null)&&!(sp.getString("time",null).isEmpty())){
            if (!(sp.getString("time",null).equals(date))){
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("time",date);
                editor.putInt("alltime",i_time);
                editor.commit();
            }
        }else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("time",date);
            editor.putInt("alltime",i_time);
            editor.commit();
        }
    }

    /**
     * 16进制转换二进制
     */
    public String HToB (String s){
        // Parses s as hex and returns its binary digits without leading zeros, so "0A" gives
        // "1010". Text that is not hex throws NumberFormatException from parseInt.
        return Integer.toBinaryString(toInt(s, 16));
    }

    /**
     * 按指定进制转化为10进制
     */
    public int toInt(String str,int radix){
        return Integer.parseInt(str,radix);
    }

    /**
     * 10进制转化为16进制
     */
    public String toHex(int num){
        // Lowercase and unpadded: 10 gives "a" and 18 gives "12".
        return Integer.toHexString(num);
    }

    /**
     * 点击事件的处理
     */
    @Event({R.id.back_iv, R.id.shajun, R.id.fulizi, R.id.zhineng, R.id.jinghua,R.id.denguang,R.id.qiangli,R.id.lanya,R.id.sign_in,R.id.htime})
    private void onClick(View view) {
        // connect_num is 0 until a connection is reported. While it is 0, the device controls do nothing
        // and only back, Bluetooth, sign-in and the time screen respond.
        if (connect_num==0){
            switch (view.getId()) {
                case R.id.back_iv:
                    frameLayout.setVisibility(View.GONE);
                    back_ll.setVisibility(View.GONE);
                    break;
                case R.id.lanya:
                    //蓝牙连接
                    initBluetooth();
                    break;
                case R.id.sign_in:
                    initSign();
                    break;
                case R.id.htime:
                    // Opens the time screen with the last run-time value; only the connected
                    // branch below also passes the MAC.
                    Intent intent = new Intent(this,TimeActivity.class);
                    intent.putExtra("time",i_time);
                    startActivity(intent);
                    break;
            }
        }else {
            switch (view.getId()) {
                case R.id.back_iv:
                    frameLayout.setVisibility(View.GONE);
                    back_ll.setVisibility(View.GONE);
                    break;

                case R.id.lanya:
                    //蓝牙连接
                    initBluetooth();
                    break;
                // The image changes at once, but the flags change only when initData parses the
                // device's next status frame. A second tap before then sends the same command
                // again.
                case R.id.shajun:
                    //杀菌
                    if (indexs.equals("0")){
                        shajun.setImageResource(R.mipmap.uxjxz);
                        initSend(2,1);
                    }else {
                        // With sterilizing on, turning it off is refused while smart mode is on;
                        // the ion switch below follows the same rule.
                        if (indexz.equals("0")){
                            shajun.setImageResource(R.mipmap.uxj);
                            initSend(2,0);
                        }else {
                            Toast.makeText(this,"智能模式下不能关闭杀菌",Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.fulizi:
                    //富离子
                    if (indexf.equals("0")){
                        fulizi.setImageResource(R.mipmap.flz);
                        initSend(3,1);
                    }else {
                        if (indexz.equals("0")){
                            fulizi.setImageResource(R.mipmap.flzwxz);
                            initSend(3,0);
                        }else {
                            Toast.makeText(this,"智能模式下不能关闭负离子",Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.zhineng:
                    //智能
                    if (indexz.equals("0")){
                        zhineng.setImageResource(R.mipmap.znmsxz);
                        initSend(5,1);
                    }else {
                        zhineng.setImageResource(R.mipmap.znms);
                        initSend(5,0);
                    }
                    break;
                case R.id.jinghua:
                    //净化

                    Log.d(TAG,"indexj:______________"+indexj);
                    // Steps the level around a cycle: 0 sends 3, 3 sends 2, 2 sends 1 and 1 sends
                    // 0.
                    if (indexj == 0){
                        jinghua.setImageResource(R.mipmap.jhg);
                        initSend(1,3);
                    }else if (indexj ==1){
                        jinghua.setImageResource(R.mipmap.jh);
                        initSend(1,0);
                    }else if (indexj == 2){
                        jinghua.setImageResource(R.mipmap.jhd);
                        initSend(1,1);
                    }else if(indexj == 3){
                        jinghua.setImageResource(R.mipmap.jhz);
                        initSend(1,2);
                    }
                    break;
                case R.id.denguang:
                    // A tap sends light value 0 or 1. mRepeatLight is set here too, but the touch
                    // listener overwrites it on the next finger down or up.
                    if (indexd.equals("0")){
                        denguang.setImageResource(R.mipmap.dgx);
                        initSend(4,1);
                        mRepeatLight = true;
                    }else {
                        denguang.setImageResource(R.mipmap.dg);
                        initSend(4,0);
                        mRepeatLight = false;
                    }

                    break;
                case R.id.qiangli:
                    if (indexq.equals("0")){
                        qiangli.setImageResource(R.mipmap.qianglijinghuanxuanzhong);
                        initSend(6,1);
                    }else {
                        qiangli.setImageResource(R.mipmap.qianglijinghua);
                        initSend(6,0);
                    }
                    break;
                case R.id.sign_in:
                    initSign();
                    break;
                case R.id.htime:
                    Intent intent = new Intent(this,TimeActivity.class);
                    intent.putExtra("time",i_time);
                    intent.putExtra("mac",mac);
                    startActivity(intent);
                    break;
            }

        }
    }

    /**
     * 点击事件发送数据
     */
    private void initSend(int control,int setting){
        // Builds a complete frame: 5a a5 01 06, then one byte each for level, sterilizing, ion,
        // light, smart and strong, then a checksum equal to the six values plus 6. Each byte is
        // "0" plus one hex digit. With mHex 0 to 3 and flags of 0 or 1, the checksum is at most
        // 15, one digit.
        if (jh_num!=null){
            // jh_num is binary text, so "0011" gives par_num 3 and mHex "3".
            int par_num = toInt(jh_num,2);
            String mHex = toHex(par_num);
            if (control==4){
                // Example: mHex 2, indexs 1, indexf 0, setting 1, indexz 0 and indexq 0 give a =
                // 10 and value "5aa501060201000100000a".
                int a = Integer.parseInt(mHex)+Integer.parseInt(indexs)+Integer.parseInt(indexf)+setting+Integer.parseInt(indexz)+Integer.parseInt(indexq)+6;
                // Here setting is the light field, which fills the light position in place of indexd.
                // 0 and 1 come from a tap, and 2 comes from the long-press repeat.
                value = "5aa501060"+mHex+"0"+indexs+"0"+indexf+"0"+setting+"0"+indexz+"0"+indexq+"0"+toHex(a);
            }else if (control==1){
                // Level 0 clears sterilizing, ion, smart and strong and keeps only the light. A
                // nonzero level turns sterilizing and ion on and smart and strong off. Level 3
                // with the light on gives a = 12 and value "5aa501060301010100000c".
                if (setting==0){
                    int a = 0+0+0+Integer.parseInt(indexd)+0+0+6;
                    value= "5aa501060"+setting+"00000"+indexd+"00000"+toHex(a);
                }else {
                    int a = setting+1+1+Integer.parseInt(indexd)+0+0+6;
                    value = "5aa501060"+setting+"01010"+indexd+"00000"+toHex(a);
                }
            }else if (control==2){
                // Sterilizing (2) and ion (3) put setting in their own position and copy every
                // other field from the last status frame.
                int a = Integer.parseInt(mHex)+setting+Integer.parseInt(indexf)+Integer.parseInt(indexd)+Integer.parseInt(indexz)+Integer.parseInt(indexq)+6;
                value = "5aa501060"+mHex+"0"+setting+"0"+indexf+"0"+indexd+"0"+indexz+"0"+indexq+"0"+toHex(a);
            }else if(control==3){
                int a = Integer.parseInt(indexs)+setting+Integer.parseInt(mHex)+Integer.parseInt(indexd)+Integer.parseInt(indexz)+Integer.parseInt(indexq)+6;
                value = "5aa501060"+mHex+"0"+indexs+"0"+setting+"0"+indexd+"0"+indexz+"0"+indexq+"0"+toHex(a);
            }else if (control==5){
                // Smart off clears level, sterilizing and ion and keeps light and strong. Smart on
                // keeps the level, turns sterilizing and ion on and turns strong off.
                if (setting==0){
                    int a = 0+0+0+Integer.parseInt(indexd)+0+Integer.parseInt(indexq)+6;
                    value = "5aa50106"+"0000000"+indexd+"0"+setting+"0"+indexq+"0"+toHex(a);
                }else {
                    int a = setting+1+1+Integer.parseInt(indexd)+Integer.parseInt(mHex)+0+6;
                    value = "5aa501060"+mHex+"01010"+indexd+"0"+setting+"000"+toHex(a);
                }
            }else if(control==6){
                // Strong off clears level, sterilizing and ion and keeps light and smart. Strong
                // on keeps the level, turns sterilizing and ion on and turns smart off.
                if (setting==0){
                    int a = 0+0+0+Integer.parseInt(indexd)+Integer.parseInt(indexz)+0+6;
                    value = "5aa50106"+"0000000"+indexd+"0"+indexz+"0"+setting+"0"+toHex(a);
                }else {
                    int a = setting+1+1+Integer.parseInt(indexd)+0+Integer.parseInt(mHex)+6;
                    value = "5aa501060"+mHex+"01010"+indexd+"000"+setting+"0"+toHex(a);
                }
            }
            Log.d(TAG,"send:value+++++++++"+setting+"++++++"+value);
            // Sends only once the service is bound and a MAC has arrived through mHandler.
            if (mLeService != null && mac != null && mBleCallBack != null) {
                mLeService.send(mac, value, true);
            }
        }

    }

    /**
     * Built as a field on the main thread, so handleMessage runs on the main looper and may touch
     * views. Every message resets mac from its bundle, and an RSSI message (what 4) does nothing
     * else.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            mac = bundle.getString("extra_mac");
            switch (msg.what) {
                case FRAGMENT_CONNECTED:
                    frameLayout.setVisibility(View.GONE);
                    back_ll.setVisibility(View.GONE);
                    // connect_num enables the device controls in onClick. The address is stored
                    // under "mac" in the "mac" preferences.
                    connect_num=1;
                    lianjie=1;
                    lanya.setImageResource(R.mipmap.lyylj);
                    sp=getSharedPreferences("mac",MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("mac",mac);
                    editor.commit();
                    break;
                case 3:
                    // 连接断开
                    lanya.setImageResource(R.mipmap.bluetoothconnection_pitch);
                    connect_num=0;
                    // Clearing jh_num stops initSend until a new status frame arrives after
                    // reconnecting.
                    jh_num=null;
                    break;
                case 5:
                    // 收到设备数据
                    byte[] data = bundle.getByteArray("extra_data");
                    String tmp = DataUtil.byteArrayToHex(data);
                    // An empty or null hex string is skipped here; initData itself ignores lengths
                    // other than 50 and 20.
                    if (tmp != null && !tmp.isEmpty()) {
                        initData(tmp);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives BleService events. Each one that matters is copied into a Bundle and passed to
     * mHandler, and views are changed only there.
     */
    private final BleCallBack mBleCallBack = new BleCallBack() {

        @Override
        public void onConnected(String mac) {
            Log.i(TAG, "onConnected() - " + mac);
            ToastUtil.showMsg(Main3Activity.this, R.string.scan_connected, mac + " ");
            // 读取rssi 实时rssi值
            mLeService.startReadRssi(mac, 1000);
            Bundle tmpBundle = new Bundle();
            tmpBundle.putString("extra_mac", mac);
            HandlerUtil.handleMsg(mHandler, FRAGMENT_CONNECTED, tmpBundle);
        }

        @Override
        public void onDisconnected(String mac) {
            Log.w(TAG, "onDisconnected() - " + mac);
            ToastUtil.showMsg(Main3Activity.this, R.string.scan_disconnected, mac + " ");
            Bundle tmpBundle = new Bundle();
            tmpBundle.putString("extra_mac", mac);
            HandlerUtil.handleMsg(mHandler, 3, tmpBundle);
        }

        @Override
        public void onConnectTimeout(String mac) {
            Log.w(TAG, "onConnectTimeout() - " + mac);
            ToastUtil.showMsg(Main3Activity.this, R.string.scan_connect_timeout, mac + " ");
        }

        @Override
        public void onConnectionError(String mac, int error, int status) {
            Log.w(TAG, "onConnectionError() - " + mac + ", status = " + error + ", newState = " + status);
            String tmp = "status:" + error + "\nnew state:" + status + "\n";
            ToastUtil.showMsg(Main3Activity.this, R.string.scan_connection_error, mac + '\n' + tmp);
        }

        @Override
        public void onCharacteristicChanged(String mac, BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            String data = DataUtil.byteArrayToHex(characteristic.getValue());
            Log.i(TAG, "onCharacteristicChanged() - " + mac + ", " + uuid + ", " + data);
            Bundle tmpBundle = new Bundle();
            tmpBundle.putString("extra_mac", mac);
            // The raw bytes travel in the bundle, and mHandler converts them to hex itself.
            tmpBundle.putByteArray("extra_data", characteristic.getValue());
            HandlerUtil.handleMsg(mHandler, 5, tmpBundle);
        }

        @Override
        public void onServicesUndiscovered(String mac, int error_code) {
            Log.e(TAG, "onServicesUndiscovered() - " + mac + ", status = " + error_code);
        }

        @Override
        public void onServicesDiscovered(String mac) {
            Log.i(TAG, "onServicesDiscovered() - " + mac);
        }

        @Override
        public void onReadRemoteRssi(String mac, int rssi, int status) {
            Bundle tmpBundle = new Bundle();
            tmpBundle.putString("extra_mac", mac);
            tmpBundle.putInt("extra_rssi", rssi);
            // what 4 has no case in mHandler, so this message only updates mac.
            HandlerUtil.handleMsg(mHandler, 4, tmpBundle);
        }
    };

    /**
     * Code to manage Service lifecycle.
     *
     */
    public static  BleService mLeService;

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // mBleCallBack is handed to the service here, and the decode flag is set before
            // initialize.
            mLeService = ((BleService.LocalBinder) service).getService(mBleCallBack);
            // 设置是否自动解码notification数据
            mLeService.setDecode(true);
            mLeService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Null again when the service is lost; initSend checks for null before sending.
            mLeService = null;
        }
    };

    /**
     * 0 lets onResume ask once to enable Bluetooth, and onResume sets it to 1 when it asks.
     */
    private int enable_asked=0;
    private void initBluetooth() {
        // Resetting enable_asked lets the next onResume ask once more to switch Bluetooth on.
        enable_asked = 0;
        // When not connected, this opens the scan screen. When connected, it asks first; confirm
        // is the negative button and cancel the neutral one, and confirm disconnects and turns off
        // auto-connect for that MAC.
        if (connect_num == 0) {
            frameLayout.setVisibility(View.VISIBLE);
            back_ll.setVisibility(View.VISIBLE);
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示！");
            builder.setMessage("确定要断开蓝牙？");
            builder.setCancelable(false);
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mLeService.disconnect(mac);
                    mLeService.setAutoConnect(mac,false);
                    lanya.setImageResource(R.mipmap.bluetoothconnection_pitch);
                    connect_num=0;
                    lianjie=1;
                }
            });
            builder.setNeutralButton("取消", null);
            builder.show();
        }
    }

    private void initSign() {
        // Signed out opens SignInActivity with request code 200, which onActivityResult checks.
        // Signed in asks to log out, empties phone and password, and opens sign-in again.
        if (sign_num==0){
            Intent intent = new Intent(this,SignInActivity.class);
            startActivityForResult(intent,200);
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示！");
            builder.setMessage("确定要推出登录?");
            builder.setCancelable(false);
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sp=getSharedPreferences("sign",MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("phone", "");
                    editor.putString("password","");
                    editor.commit();
                    sign_num =0;
                    sign_in.setImageResource(R.mipmap.register);
                    Intent intent = new Intent(Main3Activity.this,SignInActivity.class);
                    startActivityForResult(intent,200);
                }
            });
            builder.setNeutralButton("取消",null);
            builder.show();
        }

    }

    private void checkBLEFeature() {
        // Without BLE support, or without an adapter, the activity shows a toast and finishes.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Check the current status of Bluetooth, if Bluetooth is not turned on, then open the dialog box
     */
    @Override
    protected void onResume() {
        super.onResume();
        // enable_asked limits the enable prompt to once. Returning from that system dialog calls onResume
        // again, and a refusal would otherwise re-prompt at once.
        if (!mBluetoothAdapter.isEnabled() && enable_asked==0) {
            enable_asked = 1;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Handles the results of the Bluetooth enable request and the sign-in screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused enable request stops here without calling super. enable_asked stays 1, so
        // onResume does not ask again until initBluetooth resets it.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            // 用户拒绝开启蓝牙，不做处理
        }else {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 200 && resultCode == RESULT_OK) {
                sign_in.setImageResource(R.mipmap.logout);
                sign_num = 1;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the bindService and registerReceiver calls made in init.
        unbindService(mConnection);
        unregisterReceiver(mHomeKeyEventReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back first closes the scan screen and stops there; once it is closed, back finishes
            // the activity.
            if (frameLayout.getVisibility()==View.VISIBLE){
                frameLayout.setVisibility(View.GONE);
                back_ll.setVisibility(View.GONE);
                return false;
            }else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Same rule as onKeyDown: close the scan screen first, otherwise finish.
        if (frameLayout.getVisibility()==View.VISIBLE){
            frameLayout.setVisibility(View.GONE);
            back_ll.setVisibility(View.GONE);
        }else {
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // On grant or denial, nothing further happens here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {

        // Values compared against the "reason" extra of ACTION_CLOSE_SYSTEM_DIALOGS.
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // The Home reason finishes the activity, and the recent-apps reason is ignored.
                if(TextUtils.equals(reason, SYSTEM_HOME_KEY)){
                    finish();
                }else if(TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)){
                }
            }
        }
    };
}
