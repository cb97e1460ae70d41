/*
 * A registration screen that checks the phone number, password, confirmation, verification code
 * and nickname, then sends JSON requests to one host. The code button calls initCode, which asks
 * for a verification code and, on result code "200", starts a 60-second countdown that keeps the
 * button disabled. The sign-up button, once every check passes, calls initSign, which posts a
 * register request and closes the screen on code "200". Both requests wrap a params map in an
 * outer map holding id, method and params, and send it as a single Gson-serialized "request"
 * parameter. onDestroy drops any pending countdown tick.
 */
package com.jalrodex.app.chuangkangan;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalrodex.app.chuangkangan.base.BaseActivity;
import com.jalrodex.app.chuangkangan.base.SignData;
import com.jalrodex.app.chuangkangan.utils.Constant;
import com.jalrodex.app.chuangkangan.utils.Tools;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * xUtils binds this layout and fills the fields marked with ViewInject below.
 */
@ContentView(R.layout.activity_sign_up)
public class SignUpActivity extends BaseActivity {

    @ViewInject(R.id.phone)
    private EditText phone;
    @ViewInject(R.id.password)
    private EditText password;
    @ViewInject(R.id.confirm_password)
    private EditText confirm_password;
    @ViewInject(R.id.phone_code)
    private EditText phone_code;
    @ViewInject(R.id.name)
    private EditText name;
    @ViewInject(R.id.code_bt)
    private Button button;
    private Gson gson = new Gson();
    /**
     * Outer request map holding id, method and params; initSign and initCode each replace it, so
     * it only ever holds the most recent request.
     */
    private HashMap<String, Object> hashMap;
    /**
     * Inner params map for the current method, nested under "params" in hashMap and replaced on
     * each request.
     */
    private HashMap<String, Object> map;
    /**
     * Static, so every instance shares one slot; each request builds a new TLS context here before
     * taking its socket factory.
     */
    private static SSLContext s_sSLContext = null;

    @Override
    public void init() {
        super.init();
    }

    /**
     * xUtils sends clicks from these three view ids to this method, which picks the action by id.
     */
    @Event({R.id.back_iv, R.id.code_bt, R.id.sign_up_bt})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.code_bt:
                // The empty check comes before the format check, so an empty field gets its own
                // message instead of a format error.
                if (phone.getText().toString().isEmpty()) {
                    Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (!Tools.phoneNumberIsLegal(this, phone.getText().toString())) {
                        Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    } else {
                        initCode();
                    }
                }
                break;
            case R.id.sign_up_bt:
                // If any one of the five fields is empty, sign-up stops with a single combined
                // message.
                if (phone.getText().toString().isEmpty() ||
                        password.getText().toString().isEmpty() ||
                        confirm_password.getText().toString().isEmpty() ||
                        phone_code.getText().toString().isEmpty() ||
                        name.getText().toString().isEmpty()) {
                    Toast.makeText(this, "手机号密码验证码或昵称不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (!Tools.phoneNumberIsLegal(this, phone.getText().toString())) {
                        Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    } else if (!password.getText().toString().equals(confirm_password.getText().toString())) {
                        Toast.makeText(this, "密码不一致", Toast.LENGTH_SHORT).show();
                    } else {

                        //(?![\d]+$)(?![a-zA-Z]+$)(?![!#$%^&*]+$)[\da-zA-Z!#$%^&*]{6,20}$  密码6-20位，建议使用字母和数字符号组成
                        if (!password.getText().toString().matches("^(?![\\d]+$)(?![a-zA-Z]+$)(?![!#$%^&*]+$)[\\da-zA-Z!#$%^&*]{6,20}$")) {
                            Toast.makeText(this, "密码需6-20位，建议使用字母和数字符号组成", Toast.LENGTH_SHORT).show();
                        } else {
                            initSign();
                        }

                    }
                }
                break;
        }
    }

    private void initSign() {
        map = new HashMap<>();
        map.put("phoneNum", phone.getText().toString());
        map.put("password", password.getText().toString());
        map.put("nickName", name.getText().toString());
        map.put("verifyCode", phone_code.getText().toString());

        hashMap = new HashMap<>();
        hashMap.put("id", "123456");
        hashMap.put("method", "phone/register");
        hashMap.put("params", map);

        // Both requests go to the same host, and the method name inside the JSON tells the server
        // which action is wanted.
        RequestParams params = new RequestParams(Constant.URL.Home_Host);
        params.addParameter("request", gson.toJson(hashMap));
        params.setConnectTimeout(10000);// 设置超时时间
        params.setCharset("utf-8");
        params.setHeader("Content-Type", "application/json");
        params.setCacheMaxAge(0);
        try {
            // Passing null key and trust managers to init makes the context use the platform's
            // default managers.
            s_sSLContext = SSLContext.getInstance("TLS");
            s_sSLContext.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        params.setSslSocketFactory(s_sSLContext.getSocketFactory());
        // onCache returns false after logging, and the cache max age is 0, so only the network
        // response reaches onSuccess.
        x.http().post(params, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String s) {
                Log.d("SignUpActivity", "request1:" + s);
                return false;
            }

            @Override
            public void onSuccess(String s) {
                Log.d("SignUpActivity", "request2:" + s);
                // The server's message is shown whenever it is non-null, whatever the code, so
                // failures are reported to the user through that message.
                SignData signData = gson.fromJson(s, SignData.class);
                if (signData.getResult().getMsg() != null) {
                    Toast.makeText(SignUpActivity.this, signData.getResult().getMsg(), Toast.LENGTH_SHORT).show();
                }
                // Only code "200" closes the screen; any other code leaves the form as it is so
                // the user can correct it.
                if (signData.getResult().getCode().equals("200")) {
                    finish();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // Network errors are only logged, and the user sees no message for them.
                Log.d("SignUpActivity", "request3:" + throwable.toString());
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                Log.d("SignUpActivity", "request4:" + e.toString());
            }

            @Override
            public void onFinished() {
                Log.d("SignUpActivity", "88");
            }
        });
    }


    //倒计时
    private int recLen = 60;
    /**
     * Created with the activity, so it posts to the looper of the thread that built the activity.
     */
    private Handler handler = new Handler();
    /**
     * Each tick lowers recLen and reschedules itself one second later. Starting from 60, the
     * button shows 59s down to 0s; the next tick makes recLen -1, which re-enables the button,
     * resets recLen to 60 and stops rescheduling.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            recLen--;
            if (recLen < 0) {
                button.setClickable(true);
                recLen = 60;
                button.setText("获取验证码");
            } else {
                button.setClickable(false);
                button.setText("重新发送(" + recLen + "s)");
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending tick so the countdown does not touch the button after the activity is
        // gone.
        handler.removeCallbacks(runnable);
    }

    //获取验证码
    private void initCode() {
        // initCode repeats the empty check, so it also stays guarded if it is called from
        // somewhere other than onClick.
        if (TextUtils.isEmpty(phone.getText())) {
            Tools.showToast(this, "手机号不能为空");
        } else {
            map = new HashMap<>();
            map.put("phoneNum", phone.getText().toString());
            map.put("action", 1);

            hashMap = new HashMap<>();
            hashMap.put("id", "123456");
            hashMap.put("method", "verify/code/get");
            hashMap.put("params", map);

            RequestParams params = new RequestParams(Constant.URL.Home_Host);
            Log.d("SignUpActivity", gson.toJson(hashMap));
            params.addParameter("request", gson.toJson(hashMap));
            params.setConnectTimeout(10000);// 设置超时时间
            params.setCharset("utf-8");
            params.setHeader("Content-Type", "application/json");
            params.setCacheMaxAge(0);
            try {
                s_sSLContext = SSLContext.getInstance("TLS");
                s_sSLContext.init(null, null, new SecureRandom());
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            params.setSslSocketFactory(s_sSLContext.getSocketFactory());
            x.http().post(params, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String s) {
                    Log.d("SignUpActivity", "request1:" + s);
                    return false;
                }

                @Override
                public void onSuccess(String s) {
                    Log.d("SignUpActivity", "request2:" + s);
                    SignData signData = gson.fromJson(s, SignData.class);
                    if (signData.getResult().getMsg() != null) {
                        Toast.makeText(SignUpActivity.this, signData.getResult().getMsg(), Toast.LENGTH_SHORT).show();
                    }
                    if (signData.getResult().getCode().equals("200")) {
                        // Removing any queued tick first keeps a second success from running two
                        // countdowns at once, which would count down twice as fast.
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, 1000);
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    Log.d("SignUpActivity", "request3:" + throwable.toString());
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    Log.d("SignUpActivity", "request4:" + e.toString());
                }

                @Override
                public void onFinished() {
                    Log.d("SignUpActivity", "88");
                }
            });
        }
    }
}
