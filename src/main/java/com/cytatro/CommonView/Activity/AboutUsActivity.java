/*
 * Shows the about screen: a back button that closes it and a label with the application's version.
 * When the app status is -1 the base class has already started the restart and called finish, so
 * onCreate returns here before any layout is set and the views below stay null.
 */
package com.cytatro.CommonView.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.th802.R;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

public class AboutUsActivity extends BaseActivity {

    ImageView ivBack;
    TextView tvVersion;
    XdshApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about_us);
        //获取左上角的按钮
        ivBack = (ImageView) findViewById(R.id.backClickAdjust);
        ivBack.setOnClickListener(new View.OnClickListener() {//点击事件
            @Override
            public void onClick(View v) {//销毁当前界面
                AboutUsActivity.this.finish();
            }
        });
        tvVersion= (TextView) findViewById(R.id.version);
        app = XdshApplication.getInstance();
        String version = app.getAppVersion();
        // When the application reports no version the label keeps the text from the layout.
        if(version!=null) {
            String text = "版本号: " + version;
            tvVersion.setText(text);
        }
    }
}
