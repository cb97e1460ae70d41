/*
 * Signs a user in against the app server. The button first checks that both fields are filled,
 * then initSign posts the credentials. On a reply whose code is "200", the phone and password are
 * written to the "sign" preferences before the activity returns. The sign-up link opens
 * SignUpActivity on top, so this screen stays to return to. A failed request is only logged under
 * the tag SignInActivity.
 */
package com.jalrodex.app.chuangkangan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalrodex.app.chuangkangan.base.BaseActivity;
import com.jalrodex.app.chuangkangan.base.SignData;
import com.jalrodex.app.chuangkangan.utils.Constant;

import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 登录: keeps phone and password in prefs "sign" and returns RESULT_OK.
 */
@ContentView(R.layout.activity_sign_in)
public class SignInActivity extends BaseActivity {

    @ViewInject(R.id.phone)
    private EditText phone;
    @ViewInject(R.id.password)
    private EditText password;
    private Gson gson = new Gson();

    @Event({R.id.back_iv, R.id.sign_in_bt, R.id.sign_up_tv})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.sign_up_tv:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
            case R.id.sign_in_bt:
                // Only empty fields are refused here; whitespace-only input still goes to the
                // server.
                if (phone.getText().toString().isEmpty() || password.getText().toString().isEmpty()) {
                    Toast.makeText(this, "手机号或密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    initSign();
                }
                break;
        }
    }

    private void initSign() {
        // Captured before the request, so the values saved on success are the ones that were sent,
        // even if the fields change meanwhile.
        final String phoneNum = phone.getText().toString();
        final String pwd = password.getText().toString();
        HashMap<String, Object> map = new HashMap<>();
        map.put("phoneNum", phoneNum);
        map.put("password", pwd);

        // The envelope has the shape
        // {"id":"123456","method":"phone/login","params":{"phoneNum":...,"password":...}} and is
        // sent as the single parameter named request.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", "123456");
        hashMap.put("method", "phone/login");
        hashMap.put("params", map);

        RequestParams params = new RequestParams(Constant.URL.Home_Host);
        params.addParameter("request", gson.toJson(hashMap));
        params.setConnectTimeout(10000);
        params.setCharset("utf-8");
        params.setHeader("Content-Type", "application/json");
        // A cache max age of 0 keeps a stored login reply from being reused.
        params.setCacheMaxAge(0);
        // The platform's certificate checks, as in XHttpUtils; xUtils' own default trusts any certificate.
        params.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // The code is a string in SignData, so it is compared with "200" as text rather
                // than as a number.
                SignData signData = gson.fromJson(s, SignData.class);
                if (signData.getResult().getCode().equals("200")) {
                    SharedPreferences.Editor editor = getSharedPreferences("sign", MODE_PRIVATE).edit();
                    editor.putString("phone", phoneNum);
                    editor.putString("password", pwd);
                    // commit writes synchronously, so the stored credentials are in place before
                    // the caller receives RESULT_OK.
                    editor.commit();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(SignInActivity.this, signData.getResult().getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // AccountTest waits for a log line starting with this "request:" prefix.
                Log.d("SignInActivity", "request:" + throwable.toString());
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
