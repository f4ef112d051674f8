/*
 * Shows a swipeable set of manual images. onCreate reads a list of image URLs and an optional
 * title from the launching intent, gives the list to a ManualImageAdapter set on the ViewPager,
 * and makes the back icon do normal back navigation. Both onCreate and onDestroy return early when
 * the app status is -1, so in that state no layout is set and no view is bound.
 */
package com.cytatro.CommonView.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.CommonView.Adapter.ManualImageAdapter;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;

public class ManualImageActivity extends BaseActivity {

    ManualImageAdapter imageAdapter;
    ImageView ivBack;
    TextView tvTitle;
    ViewPager vpManual;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppStatusManager.getInstance().getAppStatus() == -1){
            return;
        }
        setContentView(R.layout.activity_manual_image);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        // 取出之前存入的值
        ArrayList<String> urls = intent.getStringArrayListExtra("urls");
        String title = intent.getStringExtra("title");
        // Without a title extra the layout's own title text stays.
        if(title != null)
        tvTitle.setText(title);
        imageAdapter = new ManualImageAdapter(urls);
        vpManual.setAdapter(imageAdapter);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualImageActivity.super.onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(AppStatusManager.getInstance().getAppStatus() == -1){
            return;
        }
        // Hands the finishing activity to the application's reference watcher, which can report it
        // if it stays in memory.
        XdshApplication.getRefWatcher().watch(this);
    }
}
