/*
 * Shows the user's settings page. When its view is created it binds views, opens the application
 * database and the "historyUser" preferences, registers a broadcast receiver and attaches badges.
 * It then uses the stored user record to decide whether the developer row is visible, and asks the
 * server for unread messages. Row taps come through onViewClicked, which opens the matching
 * screen, refuses two screens to super users, and turns on developer mode after four quick taps on
 * the title. Broadcasts about app and device firmware updates and device disconnects turn the
 * badges on or off.
 */
package com.cytatro.CommonView.Fragment.Main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.RealBean.AppNetVersion;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Activity.AboutUsActivity;
import com.cytatro.CommonView.Activity.AssociatedUserInformationActivity;
import com.cytatro.CommonView.Activity.ClearSpaceActivity;
import com.cytatro.CommonView.Activity.DeviceSetting;
import com.cytatro.CommonView.Activity.OrderActivity;
import com.cytatro.CommonView.Activity.PrivacyAgreementActivity;
import com.cytatro.CommonView.Activity.TalkActivity;
import com.cytatro.CommonView.Activity.UpdateAppActivity;
import com.cytatro.CommonView.Activity.UserManualActivity;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.AppUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class MySettingFragment extends Fragment{
    TextView txtTil;
    RelativeLayout developer;
    RelativeLayout userInfo;
    RelativeLayout deviceSetting;
    ImageView badgeApp;
    ImageView badgeDevice;
    ImageView badgeTalk;


    /**
     * Q-BA-I相关
     */
    Badge bdDevice;
    Badge bdApp;
    Badge bdTalk;

    /**
     * 进入开发者模式 数组
     */
    long[] mHits = new long[4];

    private SQLiteDatabase xdshDB;
    private XdshApplication app;
    /**
     * historyUserInfo holds the "firstLogin" flag, and editor writes changes back to it.
     */
    SharedPreferences historyUserInfo;
    SharedPreferences.Editor editor;

    /**
     * Maps the five registered action strings to case numbers first, then acts on the number. An
     * unlisted action leaves the case at -1 and does nothing. A new app version shows the app
     * badge. New firmware makes the device badge red with a shadow. A disconnect, a finished
     * firmware update or no new firmware all reset the device badge to a white background with no
     * shadow.
     */
    BroadcastReceiver brSettingFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int action_case = -1;
            switch (action) {
                case "getNewApp":
                    action_case = 0;
                    break;
                case "getNewMCU":
                    action_case = 1;
                    break;
                case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    action_case = 2;
                    break;
                case "updateMcuDone":
                    action_case = 3;
                    break;
                case "noNewMCU":
                    action_case = 4;
                    break;
            }
            switch (action_case) {
                case 0:
                    if (bdApp == null) {
                        return;
                    }
                    // Empty badge text shows the badge without a number, which marks that an
                    // update exists.
                    bdApp.setBadgeText("");
                    break;
                case 1:
                    bdDevice.setBadgeText("");
                    bdDevice.setBadgeBackgroundColor(Color.RED);
                    bdDevice.setShowShadow(true);
                    break;
                case 2:
                    bdDevice.setBadgeBackgroundColor(Color.parseColor("#ffffff"));
                    bdDevice.setShowShadow(false);
                    break;
                case 3:
                    bdDevice.setBadgeBackgroundColor(Color.parseColor("#ffffff"));
                    bdDevice.setShowShadow(false);
                    break;
                case 4:
                    bdDevice.setBadgeBackgroundColor(Color.parseColor("#ffffff"));
                    bdDevice.setShowShadow(false);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. ButterKnife.bind must run before init, because init attaches
        // badges to the bound image views.
        View view = inflater.inflate(R.layout.activity_my_setting,null);
        ButterKnife.bind(this,view);

        //初始换 Data
        init();

        //第一次登陆
        String firstLogin = historyUserInfo.getString("firstLogin","Y");
        if(firstLogin.equals("Y")){
            getPersonalInfo();
        }

        // The phone number is stored encrypted, so the lookup key goes through the same AesUtil
        // call used when showDevelop is written. Only the first matching row is read. With no row,
        // the developer row keeps its layout visibility.
        Cursor cursor =  xdshDB.rawQuery("select * from userInfo where phone = ?",new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        if(cursor.moveToNext()){
            int isDebugger  = cursor.getInt(cursor.getColumnIndex("showDevelop"));
            if(isDebugger ==1){
                developer.setVisibility(View.VISIBLE);
            }else{
                developer.setVisibility(View.GONE);
            }
        }
        cursor.close();
        getNewMsgNum();
        return view;
    }
    /**
     * Must run after binding and before the firstLogin check, because it sets up the preferences,
     * database and badges that the rest of onCreateView uses.
     */
    private void init() {
        app = (XdshApplication) getActivity().getApplication();
        xdshDB = app.getDB();

        //启动广播
        historyUserInfo = getActivity().getSharedPreferences("historyUser", Context.MODE_PRIVATE);
        editor = historyUserInfo.edit();
        // The receiver stays registered while the view exists, and onDestroyView unregisters it.
        SystemCall.registerAppReceiver(getActivity(), brSettingFragment, getIntentFilter());

        //小红点
        bdDevice = new QBadgeView(getContext()).bindTarget(badgeDevice);
        bdApp = new QBadgeView(getContext()).bindTarget(badgeApp);
        bdTalk = new QBadgeView(getContext()).bindTarget(badgeTalk);
        // The app badge appears only when a server version has been loaded (its url is not null)
        // and AppUtils.compareAppVersion returns true for the installed and server versions.
        if (AppNetVersion.getInstance().getUrl() != null) {
            if (AppUtils.compareAppVersion(app.getAppVersion(), AppNetVersion.getInstance().getVersion())) {
                if (bdApp == null) {
                    return;
                }
                bdApp.setBadgeText("");
            }
        }
    }

    /**
     * The single click entry for every bound row, dispatched by view id. The update row and the
     * user-info row are refused with a toast when getIsSuperUser is "Y". Every other row opens its
     * screen without conditions.
     */
    public void onViewClicked(View view) {
       Intent intent;
        switch (view.getId()) {
            case R.id.rlAboutUs:
                intent = new Intent(getActivity(), AboutUsActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.rlAppUpdate:
                if (UserInfo.getInstance().getIsSuperUser().equals("Y")) {
                    Toast.makeText(getActivity(), "无权限！", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(getActivity(), UpdateAppActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.rlClearCache:
                Intent intent1 = new Intent(getActivity(), ClearSpaceActivity.class);
                startActivity(intent1);
                break;
            case R.id.rlDeveloper:
                Intent intent2 = new Intent(getActivity(), OrderActivity.class);
                startActivity(intent2);
                break;
            case R.id.rlDeviceSetting:
                intent = new Intent(getActivity(), DeviceSetting.class);
                getActivity().startActivity(intent);
                break;
            case R.id.rlManual://说明书
                Intent intent4 = new Intent(getActivity(), UserManualActivity.class);
                startActivity(intent4);
                break;
            case R.id.rlProtocol://隐私协议
                Intent intent3 = new Intent(getActivity(), PrivacyAgreementActivity.class);
                startActivity(intent3);
                break;
            case R.id.rlTalk://医生咨询
                Intent intent5 = new Intent(getActivity(), TalkActivity.class);
                startActivity(intent5);
                break;
            case R.id.txtTil:
                /**
                 * 设置开发者模式
                 */
                for (int i = 0; i < mHits.length - 1; i++) {
                    mHits[i] = mHits[i + 1];
                }
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] != 0) {
                    if (mHits[0] > (mHits[mHits.length - 1] - 2000)) {
                        developer.setVisibility(View.VISIBLE);

                        //设置成开发者模式
                        xdshDB.execSQL("update userInfo set showDevelop = 1 where phone = ?",new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
                    }
                }
                break;
            case R.id.rlUserInfo:
                //超级用户不可以进入用户信息页面
                if (UserInfo.getInstance().getIsSuperUser().equals("Y")) {
                    Toast.makeText(getActivity(), "无权限！", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(getActivity(), AssociatedUserInformationActivity.class);
                getActivity().startActivity(intent);
                break;
        }
    }
    /**
     * 获取个人信息
     */
    private void getPersonalInfo(){
        Consumer<RetrofitResultUtils> success = new Consumer<RetrofitResultUtils>() {
            @Override
            public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {


                // Acts only on result code 0. The numeric fields arrive as Doubles and are cut at
                // the decimal point, so 170.0 becomes "170" and 65.7 becomes "65". A missing field
                // is written as SQL null. firstLogin is set to "N" only after the update statement
                // has run.
                if(retrofitResultUtils.getResult() == 0){
                    Map<String,Object> res = (Map<String, Object>) retrofitResultUtils.getInfo();
                    Double gender = (Double) res.get("gender");
                    Double height = (Double) res.get("height");
                    Double weight = (Double) res.get("weight");
                    String genderStr = gender == null?null:gender.toString().split("\\.")[0];
                    String heightStr = height == null? null:height.toString().split("\\.")[0];
                    String weightStr = weight == null?null:weight.toString().split("\\.")[0];
                    String medicalHistory = (String) res.get("medicalHistory");
                    String birthday = (String) res.get("birthday");
                    xdshDB.execSQL("update userInfo set gender = ?,weight = ?,height = ?,birthday = ?, medicalHistory = ? where phone = ?",new String[]{genderStr,weightStr,heightStr,birthday,medicalHistory,
                            AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
                    editor.putString("firstLogin","N");
                    editor.apply();
                }
            }
        };

        // Errors are ignored here. firstLogin stays "Y", so the fetch is repeated the next time
        // the view is created.
        Consumer<Throwable> error = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        };
        // The io scheduler is passed here. This success callback only touches the database and the
        // preferences, not views.
        Scheduler subScheduler = Schedulers.io();
        NetworkRequests.getInstance().getPersonalInfo(UserInfo.getInstance().getPhone(),UserInfo.getInstance().getToken(),
                UserInfo.getInstance().getPhone(),success,error,subScheduler);
    }
    /**
     * 获取未读消息
     */
    private void getNewMsgNum(){
        Consumer<RetrofitResultUtils> success = new Consumer<RetrofitResultUtils>() {
            @Override
            public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                // A successful reply with a non-zero count shows the talk badge. A zero count or a
                // failure leaves the badge unchanged.
                if (retrofitResultUtils.getResult() == 0) {
                    if (!(retrofitResultUtils.getCount() == 0)) {
                        if (bdTalk == null) {
                            return;
                        }
                        bdTalk.setBadgeText("");
                    }
                }
            }
        };
        Consumer<Throwable> error = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        };
        // Passes the main-thread scheduler, unlike getPersonalInfo, because this callback changes
        // a badge view.
        NetworkRequests.getInstance().getNewMsgNum(UserInfo.getInstance().getPhone(),
                UserInfo.getInstance().getToken(),UserInfo.getInstance().getDoctorUserName(),
                UserInfo.getInstance().getUserName(),success,error,AndroidSchedulers.mainThread());
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound fields and unregisters the receiver together, so badge broadcasts stop
        // once the view is gone.
        ButterKnife.unbind(this);
        getActivity().unregisterReceiver(brSettingFragment);
    }

    /**
     * Lists the same five actions that the receiver's first switch recognizes. An action added
     * here without a matching case there would be ignored.
     */
    IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("getNewMCU");
        intentFilter.addAction("updateMcuDone");
        intentFilter.addAction("getNewApp");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("noNewMCU");
        return intentFilter;
    }
}
