/*
 * Runs the page that lists the devices bound to the current user, unbinds them on request, and
 * adds a new device in three chained steps. First, UDP configuration packets built from the
 * phone's Wi-Fi SSID, BSSID and the typed password are sent by a background thread while a
 * countdown runs. Next, the broadcast receiver parses the device's LAN address from its reply and
 * pushes it into emitterConfigure, which starts polling the device for its MAC. Finally, the MAC
 * that the receiver pushes through emitterGetInfo is sent to the server to bind it. The state
 * field decides what the confirm button does, configure keeps duplicate replies out, and clearUp
 * tears down the thread, timers, chain and listener after success, failure or destroy.
 */
package com.cytatro.CommonView.Activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.google.gson.internal.LinkedTreeMap;
import com.cytatro.Been.Enumeration.SmartDeviceConfigure;
import com.cytatro.Been.Enumeration.UdpSendMode;
import com.cytatro.Been.RealBean.SmartDevice;
import com.cytatro.Been.RealBean.SmartDeviceType;
import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.StaticValue.SmartDeviceType2Icon;
import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.CommonView.Adapter.SmartDeviceBindAdapter;
import com.cytatro.CommonView.CustomView.NestedExpandableListView;
import com.cytatro.CommonView.Dialog.CommonDialog;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.NetWork.SmackChat;
import com.cytatro.Share.SmartDevice.ByteUtil;
import com.cytatro.Share.SmartDevice.EspNetUtil;
import com.cytatro.Share.SmartDevice.EspWifiAdminSimple;
import com.cytatro.Share.SmartDevice.EsptouchGenerator;
import com.cytatro.Share.SmartDevice.EsptouchTaskParameter;
import com.cytatro.Share.SmartDevice.UDPSocketClient;
import com.cytatro.Share.SmartDevice.UDPSocketServer;
import com.cytatro.Share.ThreadPool;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.BluetoothUtil;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.Utils.SystemCall;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 智能设备绑定页面类
 *
 */
public class SmartDeviceActivity extends BaseActivity implements View.OnClickListener{

    //观察者
    Disposable disposeAll;              //配置设备总流程
    /**
     * Holds the one-second poll timer of the get-info step. It is disposed once a MAC arrives or
     * in clearUp, so its completion handler cannot report a timeout after success.
     */
    Disposable disposeGetInfo;          //收到包后获取设备信息
    /**
     * Besides driving the label, each tick of this timer can switch udpSendMode. It is disposed by
     * brWifi when the device answers, which stops its completion handler from calling
     * onConfigureFail.
     */
    Disposable disposeCountDown;        //智能设备联网倒计时(60s)

    //Wifi相关信息(配置连接所必需参数)
    String wifiSsid, wifiBssid, wifiPwd;
    //Wifi状态
    boolean wifiState;
    /**
     * Both emitters are set from inside subscribe callbacks of the createDisposeAll chain. brWifi
     * checks each for null, so a broadcast that arrives before its step has subscribed is dropped.
     */
    Emitter emitterConfigure;   //智能设备联网后用于发送局域网ip
    Emitter emitterGetInfo;    //收到设备信息后发送mac
    /**
     * Re-read from parameter on every third DC packet and every fourth GC packet in udpThread, and
     * used as the destination of the packets sent in between.
     */
    String targetHomeName;      //udp数据包目标主机名

    /**
     * Supplies the listening port, the target host and port for the configuration packets, and the
     * field lengths used to find the IP inside the device's reply.
     */
    EsptouchTaskParameter parameter;    //配置参数
    /**
     * Built on the second confirm press from the Wi-Fi details and the local address. udpThread
     * reads its DC and GC packet lists on every iteration and stops if it is null.
     */
    EsptouchGenerator generator;
    /**
     * Only one listener is held at a time: one on the parameter's port during configuration, then
     * a new one on port 6666 for the get-info step. brWifi or clearUp closes it.
     */
    UDPSocketServer udpServer;

    /**
     * Chosen fresh on each udpThread iteration, so a change made by the countdown takes effect
     * with the next packet.
     */
    UdpSendMode udpSendMode;            //udp数据包发送模式(DC或GC)
    volatile boolean sendEnable;     //为true时udpThread持续发送数据包,clearUp()置false后停止

    /**
     * Each index picks the next packet in its list and wraps to 0 at the end. Each count only
     * decides when the target host is re-read. All four are reset to 0 at the start of every run.
     */
    int dcCount = 0;
    int dcIndex =0;
    int gcCount = 0;
    int gcIndex =0;
    /**
     * Handles the three actions returned by getFilter. Any other action falls through the switch
     * with no effect.
     */
    BroadcastReceiver brWifi = new BroadcastReceiver() {                //网络状态及设备响应监听器
        @Override
        public void onReceive(Context context, Intent intent) {
            //获取广播
            String action = intent.getAction();

            switch(action){
                case "android.net.conn.CONNECTIVITY_CHANGE":
                    // Wi-Fi changes only matter while the password page is shown. The page is
                    // re-read one second later through a Handler on the receiving thread's looper.
                    if(state != State.INPUT_PWD)
                        return;
                    //当前状态调用getNetworkState()更新输入页面
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getNetworkState();
                        }
                    },1000);

                    Log.i(TAG, "connection state change!");
                    break;

                // The reply counts as a match when its first byte equals the byte length of SSID
                // plus password, plus 9. If that byte length is 12, the expected first byte is 21.
                // Both sides are cast to byte, so sums above 127 still compare on the same wrapped
                // value.
                case "com.spaceon.xdsh.connectNewDeviceResponse":   //表示包头匹配包,获取收到的信息
                    if(intent.getByteArrayExtra("data") != null
                            && intent.getByteArrayExtra("data")[0] == (byte)(ByteUtil.getBytesByString(wifiSsid + wifiPwd).length + 9)){
                        //表示收到的包头匹配
                        if(configure != SmartDeviceConfigure.CONFIGURE) {       //非配置状态时忽略重复收到的包
                            Log.d(TAG, "disposeGetInfo return null");
                            return;
                        }
                        // Set before any teardown, so a copy of the reply that arrives during the
                        // steps below is already rejected by the guard above.
                        configure = SmartDeviceConfigure.GET_INFO;      //不再重复进入该流程
                        // udpThread checks this flag at the top of each loop, so it sends at most
                        // one more packet and exits.
                        sendEnable = false;
                        // Releases the configuration listener before the get-info step opens its
                        // own listener on port 6666.
                        if(udpServer!=null){
                            udpServer.close();
                            udpServer = null;
                        }
                        // Without this dispose, the countdown would complete and call
                        // onConfigureFail even though the device has answered.
                        if(disposeCountDown!=null){     //停止联网倒计时
                            disposeCountDown.dispose();
                            disposeCountDown = null;
                        }
                        //将收到的局域网ip保存
                        byte[] data = intent.getByteArrayExtra("data");
                        // The address starts right after the first two reply fields, at offset
                        // getEsptouchResultOneLen plus getEsptouchResultMacLen, and spans
                        // getEsptouchResultIpLen bytes.
                        final InetAddress inetAddress = EspNetUtil.parseInetAddr(data,
                                parameter.getEsptouchResultOneLen()
                                        + parameter.getEsptouchResultMacLen()
                                , parameter.getEsptouchResultIpLen());

                        //将地址发送至下一流程
                        if(emitterConfigure!=null) {    //外围emitterConfigure被正常创建
                            // onNext is made on a pool thread, so the following flatMap step, with
                            // its timer, listener creation and UI posts, runs there and not on the
                            // receiver's thread.
                            ThreadPool.getInstance().addTask(new Runnable() {
                                @Override
                                public void run() {
                                    emitterConfigure.onNext(inetAddress);
                                }
                            });
                            Log.d(TAG, "emitterGetInfo send onNext");
                        }
                    }
                    else{
                        return;
                    }
                    break;

                case "com.spaceon.xdsh.getSmartDeviceInfo":
                    //收到设备信息,获取mac
                    if(emitterGetInfo != null){
                        ThreadPool.getInstance().addTask(new Runnable() {
                            @Override
                            public void run() {
                                // The MAC bytes are formatted as uppercase two-digit hex joined by
                                // hyphens; bytes 0x1A, 0x2B, 0x0C give "1A-2B-0C".
                                byte[] bmac = intent.getByteArrayExtra("mac");
                                String mac = "";
                                for(byte b:bmac)
                                    mac += String.format("%02X", b & 0xff) + "-";
                                // Drops the hyphen left after the last byte.
                                mac = mac.substring(0,mac.length() -1);
                                //发送mac至上传服务器绑定流程
                                emitterGetInfo.onNext(mac);
                            }
                        });
                    }
                    break;
            }
        }
    };

    static String TAG = SmartDeviceActivity.class.getName();     //当前页面名
    //State表示智能设备绑定流程中不同状态
    public enum State{INPUT_PWD,HINT,CONFIGURE_DONE};   //输入密码,底部提示,配置完成
    //SmartDeviceConfigure 表示智能设备绑定流程中不同状态
    SmartDeviceConfigure configure;
    State state;
    /**
     * Written on every tick of the get-info timer. onConfigureSuccess checks it before sending the
     * end packet.
     */
    InetAddress inetAddress;        //智能设备局域网地址

    /**
     * Holds one SmartDeviceType group per device type, each with its devices. requestBoundDevices
     * clears and refills it.
     */
    SmartDeviceBindAdapter bindAdapter;

    /**
     * Created the first time GPS is found off, then reused on later taps.
     */
    CommonDialog dialogOpenGPS;
    ImageView ivBack;
    TextView tvHeadLine;
    NestedExpandableListView elvBoundDevices;
    View layoutBind;
    TextView tvSSID;
    RelativeLayout rlPwd;
    EditText etPwd;
    TextView tvHint;
    Button btnBindSure;
    View layoutState;
    RelativeLayout rlPrompt;
    Button btnAddNewDevice;
    /**
     * Created per child click and set back to null when either button closes it.
     */
    CommonDialog unbindDialog;      //提示是否解绑弹窗

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app status is -1, setup stops before the layout is set, the views are bound or
        // the receiver is registered. onDestroy checks the same value and skips its teardown.
        if(AppStatusManager.getInstance().getAppStatus() == -1)
            return;
        setContentView(R.layout.activity_smart_device);
        // Must run before any view field is used below; until then every view field is null.
        ButterKnife.bind(this);

        // The message service is paused for as long as this page exists and restarted in
        // onDestroy.
        SmackChat.getInstance().pause();    //暂停消息服务

        btnBindSure.setOnClickListener(this);
        btnAddNewDevice.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        //初始化bindAdapter
        bindAdapter = new SmartDeviceBindAdapter();
        elvBoundDevices.setAdapter(bindAdapter);
        elvBoundDevices.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {     //添加解绑设备点击器
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                // Positions outside the adapter's groups or a group's device list are ignored.
                // Returning false leaves the click to the list's default handling.
                if(groupPosition >= bindAdapter.getDeviceTypes().size())
                    return false;

                SmartDeviceType type = bindAdapter.getDeviceTypes().get(groupPosition);
                if(childPosition >= type.getDeviceList().size())
                    return false;

                // The MAC is captured here so the dialog callback unbinds the device that was
                // tapped, even if the list is refreshed while the dialog is open.
                final String mac = type.getDeviceList().get(childPosition).getMac();
                unbindDialog = new CommonDialog(SmartDeviceActivity.this,
                        R.style.dialogCommon,
                        "是否解除本用户与该设备的绑定？",
                        new CommonDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                // Here confirm == true is the confirming path, just as in the GPS
                                // dialog, where true opens location settings.
                                if(confirm == true){
                                    unbindDevice(mac);  //解绑设备
                                }
                                // Runs for both choices, so a dismissed dialog never stays
                                // referenced.
                                unbindDialog.dismiss();
                                unbindDialog = null;
                            }
                        });
                unbindDialog.show();

                return false;
            }
        });

        //wifi密码长度不足8位时禁用确定按钮
        etPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                // The button is enabled for an empty field or one of 8 or more characters. With
                // "abc" it turns gray and unclickable; with "" or "abcdefgh" it is blue.
                if(text.length() == 0 || text.length() >= 8){
                    btnBindSure.setClickable(true);
                    btnBindSure.setBackgroundResource(R.drawable.bt_corners_blue);
                }
                else{
                    btnBindSure.setClickable(false);
                    btnBindSure.setBackgroundResource(R.drawable.bt_corner_gray);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The sender stays off until the second confirm press starts a run.
        sendEnable = false;
        parameter = EsptouchTaskParameter.getInstance();       //获取配置参数单例
        // configure moves from NONE to CONFIGURE when the chain subscribes, to GET_INFO when
        // brWifi takes the reply, and to UPLOAD_SERVER when the MAC arrives. clearUp sets it back
        // to NONE.
        configure = SmartDeviceConfigure.NONE;

        // Registered here and unregistered in onDestroy. Both brWifi actions for device replies
        // depend on it while a run is active.
        SystemCall.registerAppReceiver(this, brWifi, getFilter());

        // The page opens on the bound-device list with a loading headline, and the request starts
        // 200 ms later.
        layoutState.setVisibility(View.VISIBLE);
        layoutBind.setVisibility(View.GONE);
        tvHeadLine.setText("获取当前用户绑定设备...");
        elvBoundDevices.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestBoundDevices();
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(AppStatusManager.getInstance().getAppStatus() == -1)
            return;
        // Unregisters first, so no reply can feed the chain while clearUp disposes it.
        unregisterReceiver(brWifi);
        clearUp();
        //恢复XMPP消息接收服务
        SmackChat.getInstance().restart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnAddNewDevice:      //添加设备
                //先判断是否开启定位功能,没有开启弹窗提示
                if (Build.VERSION.SDK_INT >= 19) {
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    if(locationManager == null){
                        Toast.makeText(this, "GPS服务不可用！！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // With GPS off, the dialog is shown and the page stays on the list; the user
                    // must tap add again after changing settings.
                    if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {       //GPS定位未打开
                        if(dialogOpenGPS == null) {
                            dialogOpenGPS = new CommonDialog(
                                    this,
                                    R.style.dialogCommon,
                                    "GPS定位未打开\n是否去设置？",
                                    "温馨提示：若不打开GPS功能，可能导致无法识别WiFi连接",
                                    new CommonDialog.OnCloseListener() {
                                        @Override
                                        public void onClick(Dialog dialog, boolean confirm) {
                                            dialog.dismiss();   //对话框关闭
                                            if(confirm){
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                            dialogOpenGPS.setNegativeButton("不管");
                            dialogOpenGPS.setPositiveButton("好的");
                            dialogOpenGPS.setCancelable(false);     //不可返回取消
                        }
                        dialogOpenGPS.show();
                        return;
                    }
                }
                // Switches to the password page in INPUT_PWD. getNetworkState then shows either
                // the SSID and password box or an error hint.
                layoutState.setVisibility(View.GONE);
                layoutBind.setVisibility(View.VISIBLE);
                state = State.INPUT_PWD;
                getNetworkState();
                break;

            case R.id.btnBindSure:
                switch (state){
                    case INPUT_PWD:         //第一次按下保存用户输入wifi密码,切换页面到HINT
                        // Only the password is taken here; SSID and BSSID come from the last
                        // getNetworkState call.
                        wifiPwd = etPwd.getText().toString();
                        tvSSID.setVisibility(View.GONE);
                        rlPwd.setVisibility(View.GONE);
                        tvHint.setText("请重新对充电盒上电，并确认充电盒上黄色LED灯开始闪烁，再点击确定。");
                        tvHint.setTextColor(getResources().getColor(R.color.blue));
                        tvHint.setVisibility(View.VISIBLE);
                        state = State.HINT;
                        break;

                    case HINT:              //第二次按下开始发送配置数据包
                        // Clears the visible field only; wifiPwd keeps the value for the generator
                        // below.
                        etPwd.setText("");
                        // A non-null disposeAll means a run is already active, so a second press
                        // shows a toast instead of starting another.
                        if(disposeAll != null){
                            Toast.makeText(this, "正在配置设备", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        //发送udp数据包
                        InetAddress inetAddress = EspNetUtil.getLocalInetAddress(this);     //获取本地ip地址
                        generator = new EsptouchGenerator(wifiSsid, wifiBssid, wifiPwd, inetAddress, true);

                        // Every run starts at the first packet of each list and in GC mode until
                        // the countdown first changes the mode.
                        dcIndex = 0;
                        gcIndex = 0;
                        dcCount = 0;
                        gcCount = 0;
                        sendEnable = true;
                        udpSendMode = UdpSendMode.SEND_GC;
                        // The listener is opened before sending begins, so a reply to the first
                        // packets can be received.
                        udpServer = new UDPSocketServer(parameter.getPortListening(), this);
                        //开始发送udp数据包
                        ThreadPool.getInstance().addTask(new Runnable() {
                            @Override
                            public void run() {
                                createDisposeAll();
                            }
                        });
                        break;

                    // After success or failure, the next press returns to the device list. state
                    // stays CONFIGURE_DONE until add device sets INPUT_PWD again.
                    case CONFIGURE_DONE:
                        layoutState.setVisibility(View.VISIBLE);
                        layoutBind.setVisibility(View.GONE);
                        break;
                }
                break;

            case R.id.ivBack:
                super.onBackPressed();
                break;
        }
    }

    //配置流程:
    // 发送udp配置包,60s内等待设备返回局域网ip
    // 收到ip后向设备获取mac,30s内未收到则失败
    // 收到mac后上传服务器绑定设备
    private void createDisposeAll() {
        // The first step never emits by itself. It only stores its emitter, and brWifi calls
        // onNext with the parsed device address.
        disposeAll = Observable.create(new ObservableOnSubscribe<InetAddress>() {       //Step Config
            @Override
            public void subscribe(ObservableEmitter<InetAddress> emitter) throws Exception {
                configure = SmartDeviceConfigure.CONFIGURE;
                Log.d(TAG, "step configure, thread id is: " + Thread.currentThread().getName());
                emitterConfigure = emitter;
                //持续发送配置包,60秒内未收到设备响应则返回配置失败
                new udpThread().start();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvHint.setText("智能设备连接Wifi中...  (60s)");
                        tvHint.setTextColor(getResources().getColor(R.color.cornflowerblue));
                        tvHint.setVisibility(View.VISIBLE);
                        btnBindSure.setClickable(false);
                        btnBindSure.setBackgroundResource(R.drawable.bt_corner_gray);
                    }
                });
                // Ticks carry 0, 1, 2, and so on, one per second. aLong % 6 == 1 switches to DC
                // and aLong % 6 == 5 back to GC, so in each six-tick cycle ticks 1 to 4 send DC
                // and ticks 5 and 0 send GC.
                disposeCountDown = Observable.interval(1, TimeUnit.SECONDS).take(TimeInterval.TIMEOUT_CONFIGURE_SMART_DEVICE)
                        .subscribe(new Consumer<Long>() {    //倒计时60s
                            @Override
                            public void accept(final Long aLong) throws Exception {
                                if(aLong%6 == 1)
                                    udpSendMode = UdpSendMode.SEND_DC;
                                else if(aLong%6 == 5)
                                    udpSendMode = UdpSendMode.SEND_GC;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The label shows 59 on the first tick and counts down by
                                        // one per tick.
                                        tvHint.setText("智能设备连接Wifi中...  (" + (59-aLong) + "s)");
                                        tvHint.setTextColor(getResources().getColor(R.color.cornflowerblue));
                                    }
                                });
                                Log.i(TAG, "disposeCountDown "+ aLong);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Both an error and the normal end of the take count as failure;
                                // the end is reached only if brWifi has not disposed this timer
                                // first.
                                onConfigureFail();
                                Log.i(TAG, "disposeCountDown.dispose");
                            }
                        }, new Action() {
                            @Override
                            public void run() throws Exception {
                                onConfigureFail();
                                Log.i(TAG, "disposeCountDown.dispose");
                            }
                        });
                //60s内未收到设备响应则调用onConfigureFail进行提示
                //收到设备响应时在brWifi中dispose disposeCountDown

            }
        }).flatMap(new Function<InetAddress, ObservableSource<String>>() {      //Step GetDeviceInfo
            // Runs once per address pushed through emitterConfigure, on the pool thread that
            // called onNext.
            @Override
            public ObservableSource<String> apply(final InetAddress inetAddress) throws Exception {
                //收到配置连接成功的局域网ip,开始发包获取设备信息, 30s内没有收到返回失败
                Log.d(TAG, "step getDeviceInfo, thread id is: " + Thread.currentThread().getName());

                // The emitter is stored only when flatMap subscribes to the returned Observable,
                // which happens after this method returns.
                ObservableOnSubscribe<String> getInfoSource = new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                        emitterGetInfo = emitter;
                    }
                };
                Observable<String> getInfoObservable = Observable.create(getInfoSource);      //mac获取流程
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvHint.setText("获取智能设备信息... (30s)");
                        tvHint.setTextColor(getResources().getColor(R.color.cornflowerblue));
                    }
                });
                // Replies are received on the same port 6666 that the requests below are sent to.
                udpServer = new UDPSocketServer(6666, SmartDeviceActivity.this);    //创建udpserver接收设备返回的信息

                disposeGetInfo = Observable.interval(1, TimeUnit.SECONDS).take(TimeInterval.TIMEOUT_GET_SMART_DEVICE_INFO)      //发送获取信息udp
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(final Long aLong) throws Exception {
                                // Kept so sendEndInformation can reach the device after a
                                // successful bind.
                                SmartDeviceActivity.this.inetAddress = inetAddress;
                                // A request goes out on ticks 1, 6, 11, 16, and so on, once every
                                // five seconds, starting one tick after the step begins.
                                if(aLong%5 == 1){
                                    //每5秒发一次获取信息的udp包
                                    byte[] sendBroadCastBuffer = {(byte) 0x55, (byte) 0xAA, (byte) 0x02,
                                            (byte) 0x99, (byte) 0x00};
                                    // The placeholder last byte is overwritten with
                                    // BluetoothUtil.crcGenerator's result over the buffer,
                                    // placeholder included.
                                    sendBroadCastBuffer[sendBroadCastBuffer.length - 1] =
                                            BluetoothUtil.crcGenerator(sendBroadCastBuffer);
                                    UDPSocketClient.getInstance().sendData(sendBroadCastBuffer, inetAddress, 6666);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The label shows 29 on the first tick and counts down by
                                        // one per tick.
                                        tvHint.setText("获取智能设备信息... (" + (29-aLong) + "s)");
                                        tvHint.setTextColor(getResources().getColor(R.color.cornflowerblue));
                                    }
                                });
                                Log.i(TAG, "disposeGetInfo " + aLong);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                onConfigureFail();
                                Log.i(TAG, "disposeGetInfo get Throwable");
                            }
                        }, new Action() {
                            @Override
                            public void run() throws Exception { //30s内没有收到mac,则调用onConfigureFail()提示失败
                                onConfigureFail();
                                Log.i(TAG, "disposeGetInfo timeout");
                            }
                        });
                //收到mac后由emitterGetInfo发送至下一流程,并在下一流程中dispose disposeGetInfo
                return getInfoObservable;
            }
        }).flatMap(new Function<String, ObservableSource<Boolean>>() {      //发送绑定设备请求
            @Override
            public ObservableSource<Boolean> apply(final String mac) throws Exception {  //收到设备mac后上传服务器绑定
                // Runs on the pool thread that pushed the MAC through emitterGetInfo.
                configure = SmartDeviceConfigure.UPLOAD_SERVER;
                //收到mac判断配置成功，调用
                // Observable.create(bindSmartDeviceObservable)上传服务器绑定
                Log.d(TAG, "step uploadServer, thread id is: " + Thread.currentThread().getName());
                //收到mac,getInfo流程结束dispose
                if (disposeGetInfo != null) {
                    disposeGetInfo.dispose();
                    disposeGetInfo = null;
                }

                // The client uses 2-second connect, write and read timeouts and retries on
                // connection failure. unbindDevice, requestBoundDevices and send2message build the
                // same client and Retrofit instance.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                HTTPSCerUtils.setHostNameVerifier(builder);
                OkHttpClient client = builder
                        .connectTimeout(2, TimeUnit.SECONDS)
                        .writeTimeout(2, TimeUnit.SECONDS)
                        .readTimeout(2, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .build();
                Retrofit retrofit = new Retrofit.Builder()
                        .client(client)
                        .baseUrl(UrlsPorts.getUrlHead())
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build();
                final NetworkService service = retrofit.create(NetworkService.class);

                // A result of 0 with a non-empty duplicateUserId asks the user whether to take the
                // device over and emits nothing, so the result arrives later through send2message
                // or onConfigureFail. A plain 0 emits true, -1 shows the server remark and emits
                // false, and any other result or an error emits false.
                ObservableOnSubscribe<Boolean> bindSmartDeviceObservable = new ObservableOnSubscribe<Boolean>() {    //请求服务器绑定设备
                    @Override
                    public void subscribe(final ObservableEmitter<Boolean> e) throws Exception {
                        Log.d(TAG, "step uploadServer sub, thread id is: " + Thread.currentThread().getName());
                        // There is no subscribeOn here, so the request is made on the thread that
                        // subscribes, which is the pool thread carrying the MAC.
                        service.bindSmartDevice(
                                UserInfo.getInstance().getPhone(),
                                UserInfo.getInstance().getToken(),
                                mac,
                                UserInfo.getInstance().getUserName(), 0)
                                .subscribe(new Consumer<RetrofitResultUtils>() {
                                    @Override
                                    public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                                        if(retrofitResultUtils.getResult() == 0) {
                                            // The untyped info field is read as the map Gson
                                            // builds for a JSON object; a missing or empty
                                            // duplicateUserId counts as no other owner.
                                            if(((LinkedTreeMap)retrofitResultUtils.getInfo()).get("duplicateUserId") != null
                                                    && !((LinkedTreeMap)retrofitResultUtils.getInfo()).get("duplicateUserId").toString().equals("")){
                                                //提示是否覆盖绑定
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showHasOtherBindingDialog(mac);
                                                    }
                                                });

                                            }
                                            else
                                                e.onNext(true);
                                        }
                                        else if(retrofitResultUtils.getResult() == -1) {
                                            final String remark = retrofitResultUtils.getRemark();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(SmartDeviceActivity.this, remark, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            e.onNext(false);
                                        }
                                        else
                                            e.onNext(false);
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        e.onNext(false);
                                    }
                                });
                    }
                };

                return Observable.create(bindSmartDeviceObservable);
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isSuccess) throws Exception {
                        if(isSuccess){//上传服务器成功
                            onConfigureSuccess();
                            requestBoundDevices();
                        }
                        else{
                            // 上传服务器失败
                            onConfigureFail();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        //配置流程出错
                        onConfigureFail();
                    }
                });
    }

    private void getNetworkState() {
        // Four outcomes are possible: no Wi-Fi, 5G, unreadable SSID or BSSID, or an SSID
        // containing the unknown marker. Each hides the SSID, password box and confirm button
        // behind a red hint; only the last branch shows them.
        wifiState = EspWifiAdminSimple.getInstance().isWifiConnected();
        if(!wifiState){     //手机当前未连接WIFI
            tvHint.setText(getString(R.string.noWifiHint));
            tvHint.setTextColor(getResources().getColor(R.color.red));
            tvHint.setVisibility(View.VISIBLE);
            tvSSID.setVisibility(View.GONE);
            rlPwd.setVisibility(View.GONE);
            btnBindSure.setVisibility(View.GONE);
            return;
        }
        // The band is worked out by integer division of the value: 2437 / 100 gives 24, so 2.4G;
        // 5180 / 1000 gives 5, so 5G. A value matching neither leaves fre empty and is treated
        // like 2.4G.
        int channel = EspWifiAdminSimple.getInstance().getChannel();
        String fre = "";
        if(channel/100 == 24){        //2.4Gwifi
            fre = "2.4G";
        }
        else if(channel/1000 == 5){      //5Gwifi
            fre = "5G";
        }

        if(fre.equals("5G")){
            //当前连接的是5G WiFi
            tvHint.setText(getString(R.string.wifi5GHint));
            tvHint.setTextColor(getResources().getColor(R.color.red));
            tvHint.setVisibility(View.VISIBLE);
            tvSSID.setVisibility(View.GONE);
            rlPwd.setVisibility(View.GONE);
            btnBindSure.setVisibility(View.GONE);
            return;
        }
        wifiSsid = EspWifiAdminSimple.getInstance().getWifiConnectedSsid();
        wifiBssid = EspWifiAdminSimple.getInstance().getWifiConnectedBssid();
        // Either value missing stops the flow, because the generator needs both SSID and BSSID.
        if (wifiSsid == null || wifiBssid == null) {      //获取不到wifi信息
            tvHint.setText(getString(R.string.getWifiInfoFail));
            tvHint.setTextColor(getResources().getColor(R.color.red));
            tvHint.setVisibility(View.VISIBLE);
            tvSSID.setVisibility(View.GONE);
            rlPwd.setVisibility(View.GONE);
            btnBindSure.setVisibility(View.GONE);
            return;
        }
        else if(wifiSsid.contains("unknown ssid") || wifiSsid.contains("UNKNOWN SSID")){
            //缺少定位权限,无法获取SSID
            tvHint.setText(getString(R.string.noLocationPermissions));
            tvHint.setTextColor(getResources().getColor(R.color.red));
            tvHint.setVisibility(View.VISIBLE);
            tvSSID.setVisibility(View.GONE);
            rlPwd.setVisibility(View.GONE);
            btnBindSure.setVisibility(View.GONE);
            return;
        }
        else{
            //获取wifi信息完成
            tvHint.setVisibility(View.GONE);
            // Every failure branch above hides the confirm button, so reaching the HINT step
            // requires passing this branch.
            tvSSID.setText("当前WiFi：" + wifiSsid);
            tvSSID.setVisibility(View.VISIBLE);
            rlPwd.setVisibility(View.VISIBLE);
            btnBindSure.setVisibility(View.VISIBLE);
            return;
        }
    }

    /*
        解绑设备
     */
    private void unbindDevice(final String mac){
        // Sends the bind request with flag 1 and the tapped MAC, on the io scheduler, and handles
        // the result on the main thread. A result of 0 refreshes the list; anything else, or an
        // error, only shows a failure toast.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient client = builder
                .connectTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        NetworkService service = retrofit.create(NetworkService.class);
        service.bindSmartDevice(        //解绑时bindOrUnbind = 1
                UserInfo.getInstance().getPhone(),
                UserInfo.getInstance().getToken(),
                mac,
                UserInfo.getInstance().getUserName(),
                1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RetrofitResultUtils>() {
                    @Override
                    public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                        if (retrofitResultUtils.getResult() == 0) {
                                Toast.makeText(SmartDeviceActivity.this, "解绑成功！", Toast.LENGTH_SHORT).show();
                                requestBoundDevices();
                        } else
                            Toast.makeText(SmartDeviceActivity.this, "解绑失败！", Toast.LENGTH_SHORT).show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(SmartDeviceActivity.this, "解绑失败！", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /*
       获取已绑定设备
     */
    private void requestBoundDevices(){
        //设置为"正在刷新"
        tvHeadLine.setText("获取当前用户绑定设备...");
        // The adapter is emptied before the request, so after a failure the list stays empty under
        // a red headline.
        tvHeadLine.setTextColor(getResources().getColor(R.color.blue));
        bindAdapter.getDeviceTypes().clear();
        bindAdapter.notifyDataSetChanged();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient client = builder
                .connectTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        NetworkService service = retrofit.create(NetworkService.class);
        service.bindSmartDevice(        //mac为空,获取已绑定设备列表
                UserInfo.getInstance().getPhone(),
                UserInfo.getInstance().getToken(),
                "",
                UserInfo.getInstance().getUserName(), 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RetrofitResultUtils>() {
                    @Override
                    public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                        if(retrofitResultUtils.getResult() == 0) {     //请求成功
                            tvHeadLine.setTextColor(getResources().getColor(R.color.green));
                            // Each entry of duplicateBoxMacs is a map with type, boxSn and boxMac.
                            // Entries are grouped by type in first-seen order. For types A, B, A
                            // the result is two groups, and A holds two devices.
                            List list = (List)((Map)retrofitResultUtils.getInfo()).get("duplicateBoxMacs");
                            //将list的内容赋值到界面上
                            if(list.size() == 0)
                                tvHeadLine.setText("未绑定设备");
                            else
                                tvHeadLine.setText("已绑定设备列表:");
                            for(Object obj:list){
                                Map map = (Map)obj;
                                // obj转为{"type":"cc", "boxMac":"xxxxxxx", "boxSn":"xxxxxxx"}类型
                                String type = (String) map.get("type");
                                String boxSn = (String) map.get("boxSn");
                                String boxMac = (String) map.get("boxMac");
                                boolean isContain = false;
                                int index = -1;
                                // A linear search over the existing groups finds the index of a
                                // matching type; index stays -1 only when isContain is false.
                                for(int i=0;i<bindAdapter.getDeviceTypes().size();i++){
                                    if(bindAdapter.getDeviceTypes().get(i).getType().equals(type)){
                                        isContain = true;
                                        index = i;
                                        break;
                                    }
                                }

                                if(!isContain){
                                    SmartDeviceType dataType = new SmartDeviceType();
                                    dataType.setType(type);
                                    // Types missing from SmartDeviceType2Icon fall back to the
                                    // charge-box icon.
                                    dataType.setTypeIconId(
                                            (!SmartDeviceType2Icon.map.containsKey(type))?
                                                    R.drawable.ic_charge_box:SmartDeviceType2Icon.map.get(type));
                                    dataType.addDevice(new SmartDevice(boxMac, boxSn));
                                    bindAdapter.getDeviceTypes().add(dataType);
                                }
                                else{
                                    bindAdapter.getDeviceTypes().get(index).addDevice(new SmartDevice(boxMac, boxSn));
                                }
                            }
                            // Every group is expanded after the rebuild, so all bound devices are
                            // shown without tapping.
                            for(int i=0; i<bindAdapter.getGroupCount(); i++){
                                elvBoundDevices.expandGroup(i);
                            }
                        }else{
                            tvHeadLine.setText("获取当前用户绑定设备失败！");
                            tvHeadLine.setTextColor(getResources().getColor(R.color.red));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        tvHeadLine.setText("获取当前用户绑定设备失败！");
                        tvHeadLine.setTextColor(getResources().getColor(R.color.red));
                    }
                });
    }

    //停止发送udp数据包
    //关闭倒计时disposeCountDown、获取信息流程disposeGetInfo、总流程disposeAll
    //关闭udpServer
    private void clearUp() {
        // Stopping the sender first means udpThread exits its loop while the timers, the chain and
        // the listener are released below. Each field is null-checked, so repeated calls do
        // nothing extra.
        sendEnable = false;
        if(disposeCountDown != null) {
            disposeCountDown.dispose();
            disposeCountDown = null;
        }
        if(disposeGetInfo != null) {
            disposeGetInfo.dispose();
            disposeGetInfo = null;
        }
        if(disposeAll != null) {
            disposeAll.dispose();
            disposeAll = null;
        }
        if(udpServer != null){
            udpServer.close();
            udpServer = null;
        }
        // Back to NONE, so a late device reply fails the CONFIGURE guard in brWifi.
        configure = SmartDeviceConfigure.NONE;
    }

    //配置失败,等待用户重新发起请求
    private void onConfigureFail() {
        // The UI update is posted to the main thread, while clearUp runs at once on the calling
        // thread, so teardown may finish before the hint changes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvHint.setText("智能设备配置失败");
                tvHint.setTextColor(getResources().getColor(R.color.red));
                btnBindSure.setClickable(true);
                btnBindSure.setBackgroundResource(R.drawable.bt_corners_blue);
                state = State.CONFIGURE_DONE;   //再次点击确定返回设备列表页
            }
        });
        clearUp();
    }

    //配置成功,提示用户并通知设备结束配置
    private void onConfigureSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvHint.setText("智能设备配置成功!");
                tvHint.setTextColor(getResources().getColor(R.color.green));
                btnBindSure.setClickable(true);
                btnBindSure.setBackgroundResource(R.drawable.bt_corners_blue);
                state = State.CONFIGURE_DONE;   //再次点击确定返回设备列表页
                // The end packet is sent only if the get-info step stored the device address.
                if(inetAddress != null)
                    sendEndInformation();
            }
        });

        clearUp();
    }

    /**
     * Sends one packet roughly every 10 ms from the list chosen by udpSendMode. sendEnable and
     * generator are checked on each pass, and the index and count fields are shared with onClick,
     * which resets them.
     */
    public class udpThread extends Thread {
        @Override
        public void run() {
            while (sendEnable) {
                if(generator == null)
                    break;
                if(udpSendMode == UdpSendMode.SEND_DC){
                    ArrayList<byte[]> alDc = generator.getDCBytes2();
                    int length = alDc.size();
                    // Wraps to the first packet. With three DC packets the indexes run 0, 1, 2, 0,
                    // 1, and so on.
                    if(dcIndex >= length){
                        dcIndex = 0;
                    }

                    // With dcCount at 0, 3, 6 and so on, the target host is re-read; the packets
                    // in between reuse the last value.
                    if(dcCount%3 == 0){               //3取1
                        targetHomeName = parameter.getTargetHostname();
                    }
                    //设置数据到packet
                    UDPSocketClient.getInstance().sendData(
                            alDc.get(dcIndex++),
                            targetHomeName,
                            parameter.getTargetPort());     //向指定地址发送不占用返回值
                    dcCount++;
                }
                else {//进入send GC
                    final ArrayList<byte[]> alGC = generator.getGCBytes2();
                    final int length = alGC.size();
                    if(gcIndex >= length){
                        gcIndex = 0;
                    }
                    // The same refresh happens for GC packets at gcCount 0, 4, 8 and so on.
                    if(gcCount%4 == 0){         //4取1
                        targetHomeName = parameter.getTargetHostname();
                    }
                    //设置数据到packet
                    UDPSocketClient.getInstance().sendData(
                            alGC.get(gcIndex++),
                            targetHomeName,
                            parameter.getTargetPort());
                    gcCount++;
                }
                // The 10 ms pause caps the rate at about one hundred packets per second across
                // both modes.
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The three actions listed here are the ones brWifi's switch handles.
     */
    private IntentFilter getFilter(){       //返回注册信息
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.spaceon.xdsh.connectNewDeviceResponse");
        filter.addAction("com.spaceon.xdsh.getSmartDeviceInfo");
        return filter;
    }

    /**
     * Built like the get-info request but with a different fourth byte. The placeholder last byte
     * is replaced with the crcGenerator result, and the packet goes to the stored device address
     * on port 6666.
     */
    private void sendEndInformation() {     //发送结束信号
        byte[] sendBroadCastBuffer = { (byte) 0x55, (byte) 0xAA, (byte) 0x02,
                (byte) 0xC1, (byte) 0x00 };

        sendBroadCastBuffer[sendBroadCastBuffer.length - 1] =
                BluetoothUtil.crcGenerator(sendBroadCastBuffer);

        UDPSocketClient.getInstance().sendData(sendBroadCastBuffer, inetAddress, 6666);
    }

    CommonDialog hasOtherBinding;
    /**
     * A confirm retries the bind for the same MAC with flag 2 through send2message; a cancel ends
     * the run as failed. The dialog is dismissed and cleared either way.
     */
    private void showHasOtherBindingDialog(final String mac) {
        hasOtherBinding  = new CommonDialog(this,
                R.style.dialogCommon,
                "设备已被他人绑定，是否强制绑定？",
                new CommonDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if(confirm == true){
                            send2message(mac, 2);
                        }
                        else{
                            onConfigureFail();
                        }
                        hasOtherBinding.dismiss();
                        hasOtherBinding = null;
                    }
                });
        hasOtherBinding.show();
    }

    /**
     * Sends the bind request with the given flag on the io scheduler and handles the result on the
     * main thread, mirroring the chain's last step. A result of 0 marks success and refreshes the
     * list, -1 shows the remark and fails, and anything else or an error fails.
     */
    private void send2message(String mac, int bindOrUnbind) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(builder);
        OkHttpClient client = builder
                .connectTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(UrlsPorts.getUrlHead())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        NetworkService service = retrofit.create(NetworkService.class);
        service.bindSmartDevice(
                UserInfo.getInstance().getPhone(),
                UserInfo.getInstance().getToken(),
                mac,
                UserInfo.getInstance().getUserName(),
                bindOrUnbind)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RetrofitResultUtils>() {
                    @Override
                    public void accept(RetrofitResultUtils retrofitResultUtils) throws Exception {
                        if(retrofitResultUtils.getResult() == 0){
                            onConfigureSuccess();
                            requestBoundDevices();
                        }
                        else if(retrofitResultUtils.getResult() == -1){
                            Toast.makeText(SmartDeviceActivity.this, retrofitResultUtils.getRemark(), Toast.LENGTH_SHORT).show();
                            onConfigureFail();
                        }
                        else{
                            onConfigureFail();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onConfigureFail();
                    }
                });
    }
}
