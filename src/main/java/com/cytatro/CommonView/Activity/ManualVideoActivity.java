/*
 * Plays a single manual video. onCreate finds the player view, creates a PlayerManager and stores
 * the title and video URL from the intent. The player is then set up in onResume, reset in onPause
 * and released in onDestroy. Every lifecycle method returns early when the app status is -1, and
 * onResume also skips setup while the manager, view or URL is null.
 */
package com.cytatro.CommonView.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.google.android.exoplayer2.ui.PlayerView;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

public class ManualVideoActivity extends BaseActivity {

    PlayerView playerView;
    PlayerManager playerManager;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppStatusManager.getInstance().getAppStatus() == -1){
            return;
        }
        setContentView(R.layout.activity_manual_video);
        ButterKnife.bind(this);
        // The player view is looked up by hand because the binder only fills the title and back
        // icon.
        playerView = (PlayerView) findViewById(R.id.playerView);
        playerManager = new PlayerManager(getApplicationContext(),"name");
        Intent intent = getIntent();
        // 取出之前存入的值
        String title = intent.getStringExtra("title");
        if(title != null)
            tvTitle.setText(title);
        url = intent.getStringExtra("url");
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualVideoActivity.super.onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(AppStatusManager.getInstance().getAppStatus() == -1){
            return;
        }
        if(playerManager == null)
            return;
        if(playerView == null)
            return;
        // If there is no url extra, init is never called and the screen shows no video.
        if(url == null)
            return;
        playerManager.init(playerView,url);


    }

    @Override
    public void onPause() {
        super.onPause();
        if(AppStatusManager.getInstance().getAppStatus() == -1){
            return;
        }
        if(playerManager == null)
            return;
        // Resetting on pause pairs with init in onResume, so the player is built again each time
        // the screen comes back.
        playerManager.reset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(AppStatusManager.getInstance().getAppStatus() == -1){
            return;
        }
        if(playerManager == null)
            return;
        playerManager.release();
        XdshApplication.getRefWatcher().watch(this);
    }

    TextView tvTitle;
    ImageView ivBack;
}
