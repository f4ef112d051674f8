/*
 * Shows the progress of syncing records from the device and lists the records already received,
 * while the PreDataSync presenter drives the work. onCreate builds the views and hands this
 * activity to the presenter as its IViewDataSync. The interface methods then let the presenter add
 * list rows, show or hide the progress bar, the sync button and the current-item name, set the
 * progress and toast messages. The sync and back buttons forward to the presenter. The lifecycle
 * callbacks limit progress updates to the foreground and let the presenter clean up on destroy.
 */
package com.cytatro.CommonView.Activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.RealBean.SyncEcgItem;
import com.cytatro.CommonPresenter.Activity.IPreDataSync;
import com.cytatro.CommonPresenter.Activity.PreDataSync;
import com.cytatro.CommonView.Interface.IViewDataSync;
import com.cytatro.CommonView.PlugIn.ProcessBarView;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class DataSyncActivityNew extends BaseActivity implements IViewDataSync {

    IPreDataSync preSync;

    /**
     * Backing rows for mSimpleAdapter. Each map uses the keys typeIcon, type and testTime, which
     * the adapter maps onto the row layout's views.
     */
    ArrayList<HashMap<String, Object>> listItem;

    SimpleAdapter mSimpleAdapter;

    /**
     * 界面在前台时才更新进度条
     */
    boolean isProcessBarEnable;

    ProcessBarView pbvPercent;

    ListView lvEcgGot;  // 已经同步完成的SyncEcgItem

    TextView gettingName;   // 显示当前正在同步的SyncEcgItem

    ImageButton syncButton;

    ImageView turnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status -1 skips all setup, leaving the views, adapter and presenter null. onResume,
        // onStop and onDestroy repeat the same check before touching them.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }

        // The no-title feature has to be requested before setContentView, and ButterKnife.bind
        // must follow setContentView so that the views it looks up exist.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        setContentView(R.layout.activity_data_sync_new);
        ButterKnife.bind(this);


        preSync = new PreDataSync(this);
        listItem = new ArrayList<>();
        mSimpleAdapter = new SimpleAdapter(this, listItem, R.layout.synced_data_item,
                new String[]{"typeIcon", "type", "testTime"},
                new int[]{R.id.ivDeviceTypeIcon, R.id.tvDataType, R.id.tvTestTime});

        lvEcgGot.setAdapter(mSimpleAdapter);

        gettingName.setVisibility(View.INVISIBLE);

        // Back notifies the presenter first and then finishes, so the presenter learns of the exit
        // before onDestroy runs.
        turnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preSync.onBtBack();
                finish();
            }
        });

        pbvPercent.setVisibility(View.INVISIBLE);

        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preSync.onBtSync();
            }
        });
    }

    /**
     * Appends one row built from the item's icon id, data type and description, then notifies the
     * adapter so the list redraws. The keys must match those given to the adapter in onCreate.
     */
    @Override
    public void addEcgItem(SyncEcgItem item) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("typeIcon", item.getIconId());
        map.put("type", item.getDataType());
        map.put("testTime", item.getDescription());

        listItem.add(map);
        mSimpleAdapter.notifyDataSetChanged();
    }

    @Override
    public void showSyncPercent(boolean isShow) {
        pbvPercent.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setSyncPercent(int percent) {
        // Updates that arrive while the activity is stopped are dropped, not stored, so on return
        // the bar keeps its earlier value until the next call. For example, a 40 sent while
        // stopped, over a 25 already shown, leaves 25 visible.
        if (!isProcessBarEnable) {
            return;
        }
        pbvPercent.setProgress(percent);
    }

    @Override
    public void showSyncButton(boolean isShow) {
        syncButton.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setSyncButtonClickable(boolean clickable) {
        syncButton.setClickable(clickable);
    }

    @Override
    public void showEcgName(boolean isShow) {
        gettingName.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setGettingName(String name) {
        gettingName.setText(name);
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }


        // Set here and cleared in onStop rather than onPause, so progress still updates while the
        // activity is paused but visible.
        isProcessBarEnable = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }

        isProcessBarEnable = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            return;
        }

        // Lets the presenter release its own resources, then hands the activity to the
        // application's ref watcher.
        preSync.onDestroy();
        XdshApplication.getRefWatcher().watch(this);

    }
}
