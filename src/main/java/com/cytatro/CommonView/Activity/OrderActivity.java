/*
 * Shows four per-user switches, loads their stored states from the userInfo table, and flips the
 * matching setting each time a toggle is tapped. onCreate reads the row whose phone column equals
 * the current user's encrypted phone and sets each toggle from a 0/1 column. onViewClicked inverts
 * that column in SQL and inverts the matching UserSetting flag, alongside the toggle's own flip.
 */
package com.cytatro.CommonView.Activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

public class OrderActivity extends BaseActivity {

    /**
     * Package-visible rather than private, so the generated binder in this package can assign
     * them.
     */
    ImageView backClickAdjust;
    ToggleButton tbShowModeWatch;
    ToggleButton tbShowModePatch;
    ToggleButton isOpenInfo;
    ToggleButton isSaveSN;
    private XdshApplication app;
    private SQLiteDatabase xdshDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         //判断是否退出APP，如果为退出状态，直接返回，不走下面流程
        if (AppStatusManager.getInstance().getAppStatus() == -1) //APP 真正结束了
        {
            // Returning here skips the layout and binding, so the view fields stay null for this
            // instance.
            return;
        }
        setContentView(R.layout.activity_debug_order);
        ButterKnife.bind(this);
        //获取全局的application
        app = (XdshApplication) getApplication();
        xdshDB = app.getDB();

        //读取数据库数据，然后动态设置界面
        Cursor cursor = xdshDB.rawQuery("select * from userInfo where phone = ?",new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        // Only the first matching row is read; if there is none, the toggles keep their layout
        // defaults.
        if(cursor.moveToNext()){
            // Any value other than 1, including 0, shows the toggle unchecked.
            if(cursor.getInt(cursor.getColumnIndex("isShowSN")) == 1){
                tbShowModeWatch.setChecked(true);
            }else{
                tbShowModeWatch.setChecked(false);
            }
            if(cursor.getInt(cursor.getColumnIndex("patchShowOriginal")) == 1){
                tbShowModePatch.setChecked(true);
            }else{
                tbShowModePatch.setChecked(false);
            }
            if(cursor.getInt(cursor.getColumnIndex("isOpenInfo")) == 1){
                isOpenInfo.setChecked(true);
            }else{
                isOpenInfo.setChecked(false);
            }
            if(cursor.getInt(cursor.getColumnIndex("isSaveSN")) == 1){
                isSaveSN.setChecked(true);
            }else{
                isSaveSN.setChecked(false);
            }
        }
        cursor.close();
    }

    /**
     * A ToggleButton has already flipped its own checked state when this runs, so each case only
     * mirrors that flip. "1 - column" turns 1 into 0 and 0 into 1 for every row with this phone,
     * and each setter stores the negation of the current flag. These are inversions, not writes of
     * the checked state, so the three stay in step only if they started out equal.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.backClickAdjust:
                finish();
                break;
            case R.id.tbShowModeWatch:
                xdshDB.execSQL("update userInfo set isShowSN = 1-isShowSN where phone = ?", new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
                UserSetting.getInstance().setWatchShowRawData(!UserSetting.getInstance().isWatchShowRawData());
                break;
            case R.id.tbShowModePatch:
                xdshDB.execSQL("update userInfo set patchShowOriginal = 1-patchShowOriginal where phone = ?", new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
                UserSetting.getInstance().setPatchShowRawData(!UserSetting.getInstance().isPatchShowRawData());
                break;
            case R.id.isOpenInfo:
                xdshDB.execSQL("update userInfo set isOpenInfo = 1-isOpenInfo where phone = ?", new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
                UserSetting.getInstance().setOpenDebug(!UserSetting.getInstance().isOpenDebug());
                break;
            case R.id.isSaveSN:
                xdshDB.execSQL("update userInfo set isSaveSN = 1-isSaveSN where phone = ?", new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
                UserSetting.getInstance().setSaveFilteredData(!UserSetting.getInstance().isSaveFilteredData());
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //判断是否退出APP，如果为退出状态，直接返回，不走下面流程
        if (AppStatusManager.getInstance().getAppStatus() == -1) //APP 真正结束了
        {
            return;
        }
        // Reached only while the app is still running; it hands the destroyed activity to the
        // application's RefWatcher.
        XdshApplication.getRefWatcher().watch(this);
    }
}
