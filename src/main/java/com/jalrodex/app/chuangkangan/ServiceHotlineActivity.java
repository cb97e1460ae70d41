/*
 * Shows the hotline number from Constant.User.QQ and dials it when tapped; the back arrow closes
 * the screen.
 */
package com.jalrodex.app.chuangkangan;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.jalrodex.app.chuangkangan.base.BaseActivity;
import com.jalrodex.app.chuangkangan.utils.Constant;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 服务热线
 */
@ContentView(R.layout.activity_service_hotline)
public class ServiceHotlineActivity extends BaseActivity {

    @ViewInject(R.id.hotline_tv)
    private TextView hotline;

    @Override
    public void init() {
        super.init();
        hotline.setText(Constant.User.QQ);
    }

    @Event({R.id.back_iv, R.id.hotline_tv})
    private void onClick(View view) {
        // Any view other than the number, which here can only be back_iv, finishes the activity.
        if (view.getId() == R.id.hotline_tv) {
            // ACTION_CALL places the call directly rather than opening the dialler with the number
            // filled in.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Constant.User.QQ)));
        } else {
            finish();
        }
    }
}
