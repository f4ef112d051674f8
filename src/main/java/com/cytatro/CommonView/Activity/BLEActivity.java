/*
 * Runs the screen that scans for Bluetooth LE devices, lets the user pick one and connect to it,
 * and then shows the bound device or removes the binding. onCreate binds the views, switches
 * DeviceInfo to NEW_CONNECT and creates a PreBle presenter. Every button and row click goes to
 * that presenter, which calls back through the IViewBle methods to fill the list, switch panels,
 * show loaders, dialogs and toasts, or open the main screen. Each onResume checks Bluetooth and
 * then GPS, asking the user to open the settings when either is off. A device with a strong signal
 * brings up a prompt that connects by itself after a five-second countdown. A four-digit pairing
 * PIN is entered on a custom keypad and sent as soon as the fourth digit lands.
 */
package com.cytatro.CommonView.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.Enumeration.BleConnectMode;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.CommonPresenter.Activity.IPreBle;
import com.cytatro.CommonPresenter.Activity.PreBle;
import com.cytatro.CommonView.Dialog.CommonDialog;
import com.cytatro.CommonView.Interface.IViewBle;
import com.cytatro.CommonView.PlugIn.customloader.CustomLoader;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.BluetoothUtil;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements IViewBle so that the presenter built in onCreate can drive the screen; most changes
 * to what is visible arrive through those callback methods, not through the activity's own logic.
 */
public class BLEActivity extends BaseActivity implements IViewBle {

    //presenter
    IPreBle preBle;

    //BLUETOOTH
    BluetoothAdapter mBluetoothAdapter;

    static String TAG = "BLEActivity";
    /**
     * Index of the row that is currently ticked in deviceListAdapter.chooseState. Every new
     * selection unticks this index first, so clearBleList resets it to 0 whenever the list is
     * emptied, which keeps it inside the list's range.
     */
    int lastChooseNum = 0;//记住上一次选择设备的位置

    //dialog
    CommonDialog dialogAutoConnect;
    /**
     * Set while the auto-connect prompt is on screen and cleared by its buttons, by cancel, by a
     * timer error or by the end of the countdown. Only one prompt can show at a time, and late
     * timer ticks or a second click are ignored.
     */
    boolean isDialogShow = false;
    /**
     * This flag and the next one record whether the Bluetooth and GPS prompts are showing, so that
     * onStop knows which prompts to dismiss.
     */
    boolean openBleDialogShow = false;
    boolean openGPSDialogShow = false;
    CommonDialog dialogOpenBle;
    CommonDialog dialogOpenGPS;

    ListView bleList;
    TextView tvDeviceName;
    TextView tvDeviceMac;
    TextView tvDeviceSN;
    TextView tvTime;
    ImageView ivDotLine;
    TextView notice;
    ImageView verticalLine;
    ImageView refresh;
    ImageView tie;
    ImageView bindNewDevice;
    ImageView bottomBack;
    CustomLoader connectLoader;
    TextView removeBind;

    // 密码软键盘
    View view_password;
    ImageView bottomCancel;
    GridView gridView;
    /**
     * The four PIN digit boxes, filled left to right by the keypad.
     */
    TextView[] tvList = new TextView[4];
    /**
     * Keypad labels: one map per grid cell, holding the label under the key "name".
     * setKeyboardView builds all 12 cells.
     */
    ArrayList<Map<String, String>> valueList = new ArrayList<Map<String, String>>();
    /**
     * Index of the last filled PIN box; -1 means no digit has been entered yet. Valid values run
     * from -1 to 3.
     */
    int currentIndex = -1;

    String strPassword;
    AlertDialog pwDialog;

    Animation operatingAnim;//设备扫描刷新图标

    /**
     * Subscription for the auto-connect countdown. It is disposed whenever the prompt closes early
     * and in onDestroy, so it cannot connect after the user has answered.
     */
    Disposable disposeCountDown;
    /**
     * Subscription for the Bluetooth and GPS check made in onResume, disposed again in onStop.
     */
    Disposable disposeBlePermissions;

    DeviceListAdapter deviceListAdapter;//自动发现设备listview的adapter

    private XdshApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When AppStatusManager reports -1, all setup is skipped. onResume, onStop and onDestroy
        // test the same value, so they never touch the views or the presenter that were left
        // unset.
        if (AppStatusManager.getInstance().getAppStatus() == -1)
            return;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ble);
        // Must follow setContentView, because the bound views are looked up in that layout.
        ButterKnife.bind(this);
        app = (XdshApplication)this.getApplication();
        //检查蓝牙功能
        PackageManager packageManager = getPackageManager();
        // Checks if Bluetooth LE is supported on the device.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "NOT SUPPORT BLE!", Toast.LENGTH_SHORT).show();
            // finish only schedules the close, so the rest of onCreate still runs on a device
            // without BLE support.
            finish();
        }

        // New connections are used while this screen is open; onDestroy switches the mode back to
        // AUTO_CONNECT.
        DeviceInfo.getInstance().setConnectMode(BleConnectMode.NEW_CONNECT);
        preBle = new PreBle(this);
        mBluetoothAdapter = ((BluetoothManager)app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The loader stays hidden until the presenter calls showConnectLoader(true).
        connectLoader.setVisibility(View.INVISIBLE);

        //移除绑定
        removeBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //置断开状态
                ivDotLine.setImageResource(R.drawable.dot_line);

                tvDeviceName.setText("设备名称：无");
                tvDeviceMac.setText("MAC地址：无");
                tvDeviceSN.setText("SN：无");
                tvTime.setText("时间：无");
                removeBind.setVisibility(View.INVISIBLE);

                preBle.onRemoveBind();
            }
        });

        //底部返回键
        bottomBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preBle.onKeyBack();
            }
        });
        //连接按钮
        tie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preBle.onTie();
            }
        });
        //绑定新设备
        bindNewDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preBle.onBindNewDevice();
            }
        });
        //刷新
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preBle.onRefresh();
            }
        });

        // The refresh icon animation that startRefresh runs during a scan; the linear interpolator
        // keeps its speed constant.
        operatingAnim = AnimationUtils.loadAnimation(app, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        deviceListAdapter = new DeviceListAdapter();
        bleList.setAdapter(deviceListAdapter);

        bleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Clicks are ignored while the presenter is connecting, so the selection cannot
                // change in the middle of a connection.
                if (preBle.isConnecting()) {
                    showToast("正在连接，暂时不能操作！");
                    return;
                }
                final BluetoothDevice device = deviceListAdapter.getDevice(pos);

                // Single selection: the previous row is unticked before the clicked row is ticked,
                // then the list is redrawn.
                deviceListAdapter.chooseState.set(lastChooseNum, false);
                deviceListAdapter.chooseState.set(pos, true);
                deviceListAdapter.notifyDataSetChanged();
                lastChooseNum = pos;

                // The tick is applied before the null check, so a row is marked even if it holds
                // no device.
                if (device == null)
                    return;

                preBle.chooseDevice(device);
            }
        });

        // The PIN dialog is built only here; showPwBox does nothing until this has run.
        initialPwDialog();
    }

    //IViewBle
    @Override
    public void clearBleList() {
        // Returns quietly if the adapter has not been created yet.
        if (deviceListAdapter == null)
            return;
        deviceListAdapter.clear();
        deviceListAdapter.notifyDataSetChanged();
        // Resetting the index keeps the next set(lastChooseNum, false) inside the now empty list
        // once new rows arrive.
        lastChooseNum = 0;
    }

    @Override
    public void addBleList(final BluetoothDevice device, final int rssi) {
        // Posted to the UI thread because the adapter's lists and notifyDataSetChanged must be
        // changed on the main thread, while the presenter may report scan results from another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceListAdapter.addDevice(device, rssi);
                deviceListAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void startRefresh() {
        if (operatingAnim != null)
            refresh.startAnimation(operatingAnim);
    }

    @Override
    public void clearRefresh() {
        refresh.clearAnimation();
    }

    @Override
    public void showTie(boolean isShow) {
        if (isShow) {
            tie.setVisibility(View.VISIBLE);
        }
        else {
            tie.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showConnectLoader(boolean isshow) {
        if (isshow) {
            connectLoader.setVisibility(View.VISIBLE);
        }
        else {
            connectLoader.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void startConnectLoader() {
        connectLoader.startAnimation();
    }

    @Override
    public void clearConnectLoader() {
        connectLoader.clearAnimation();
    }

    @Override
    public void setConnectState(boolean isConncecd) {
        // A solid line means connected and a dotted line means disconnected; removeBind sets the
        // dotted line directly as well.
        if (isConncecd) {
            ivDotLine.setImageResource(R.drawable.solid);
        }
        else {
            ivDotLine.setImageResource(R.drawable.dot_line);
        }
    }

    @Override
    public void connectFailDialog() {
        // Built on the UI thread so that the presenter can report a failure from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BLEActivity.this).setMessage("连接失败，请重试").setPositiveButton("确定", null).show();
            }
        });
    }

    @Override
    public void sendPwFailDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BLEActivity.this)
                        .setMessage("发送配对密码失败！").setPositiveButton("确定", null).show();
            }
        });
    }

    @Override
    public void deviceBind(String name, String mac, String date) {
        notice.setText("已绑定设备：");

        verticalLine.setVisibility(View.INVISIBLE);
        refresh.setVisibility(View.INVISIBLE);
        bleList.setVisibility(View.INVISIBLE);
        tie.setVisibility(View.INVISIBLE);
        bindNewDevice.setVisibility(View.VISIBLE);
        tvDeviceName.setVisibility(View.VISIBLE);
        tvDeviceMac.setVisibility(View.VISIBLE);
        tvDeviceSN.setVisibility(View.VISIBLE);
        tvTime.setVisibility(View.VISIBLE);
        removeBind.setVisibility(View.VISIBLE);

        tvDeviceName.setText(name);
        tvDeviceMac.setText(mac);
        tvDeviceSN.setText("SN：获取中...");
        tvTime.setText(date);
    }

    @Override
    public void deviceBind(String name, String mac, String sn, String date) {
        // Sets up the panel as the three-argument form does, then replaces the SN placeholder with
        // the real value.
        deviceBind(name, mac, date);
        tvDeviceSN.setText(sn);
    }

    @Override
    public void findDevice() {
        notice.setText("发现以下设备，请选择绑定");

        verticalLine.setVisibility(View.VISIBLE);
        refresh.setVisibility(View.VISIBLE);
        bleList.setVisibility(View.VISIBLE);
        tie.setVisibility(View.VISIBLE);
        bindNewDevice.setVisibility(View.INVISIBLE);
        tvDeviceName.setVisibility(View.INVISIBLE);
        tvDeviceMac.setVisibility(View.INVISIBLE);
        tvDeviceSN.setVisibility(View.INVISIBLE);
        tvTime.setVisibility(View.INVISIBLE);
        removeBind.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showToast(String ms) {
        Toast.makeText(this, ms, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void clearInputPw() {
        // Empties all four boxes and moves the index back to -1, so the next digit goes into box
        // 0. Clearing box 3 leaves it with length 0, so the text watcher does not resend the PIN.
        for (int i = 0; i < 4; i++) {
            tvList[i].setText("");
        }
        currentIndex = -1;
    }

    @Override
    public void turnToMain() {
        Intent it = new Intent(this, MainActivity.class);
        it.putExtra("skipName", "bleActivity");
        // CLEAR_TOP brings an existing MainActivity in the task forward and finishes the
        // activities above it, including this one.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    @Override
    public void onFinish() {
        finish();
    }


    //END IViewBle

    //逻辑
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handed to the presenter, which decides whether to leave or finish; it
        // does not fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            preBle.onKeyBack();
            return false;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppStatusManager.getInstance().getAppStatus() == -1)
            return;
        // Restores the connect mode that onCreate changed, and stops a running countdown so it
        // cannot connect after the screen is gone.
        DeviceInfo.getInstance().setConnectMode(BleConnectMode.AUTO_CONNECT);
        if (disposeCountDown != null && !disposeCountDown.isDisposed()) {
            disposeCountDown.dispose();
        }
        preBle.onDestroy();
        // Registers the destroyed activity with the application's ref watcher, so it is reported
        // if it is still held in memory.
        XdshApplication.getRefWatcher().watch(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (AppStatusManager.getInstance().getAppStatus() == -1)
            return;
        // The prompts are dismissed when the screen stops, and their flags are cleared, so they do
        // not stay on top while the user is in the settings screen.
        if (openBleDialogShow && dialogOpenBle != null) {
            dialogOpenBle.dismiss();
            openBleDialogShow = false;
        }
        if (openGPSDialogShow && dialogOpenGPS != null) {
            dialogOpenGPS.dismiss();
            openGPSDialogShow = false;
        }
        if (disposeBlePermissions != null) {
            disposeBlePermissions.dispose();
            disposeBlePermissions = null;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppStatusManager.getInstance().getAppStatus() == -1)
            return;
        preBle.onResume();
        // The check runs again on every resume, for example after returning from the settings
        // screen. With no scheduler given, subscribe runs at once on the main thread, so the
        // toasts and dialogs here can be shown directly.
        disposeBlePermissions = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                //检查蓝牙是否打开
                BluetoothAdapter  mBluetoothAdapter  = ((BluetoothManager)app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

                // Without an adapter the check emits false, so the GPS check is skipped.
                if (mBluetoothAdapter == null) {
                    Toast.makeText(BLEActivity.this, "蓝牙不可用！！", Toast.LENGTH_SHORT).show();
                    emitter.onNext(false);
                    return;
                }
                if (!mBluetoothAdapter.isEnabled()) {
                    // The prompt is created once and reused on later resumes.
                    if (dialogOpenBle == null) {
                        dialogOpenBle = new CommonDialog(BLEActivity.this, R.style.dialogCommon, "蓝牙未打开\n是否去设置蓝牙？",
                                "温馨提示：若不打开蓝牙功能，则无法使用发现附近设备及绑定设备等功能", new CommonDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                dialog.dismiss();
                                openBleDialogShow = false;
                                // Confirming opens the system Bluetooth settings. The check runs
                                // again when the user comes back and onResume fires. Declining
                                // emits false. Neither path emits true, so the GPS check waits
                                // until Bluetooth is on.
                                if (confirm) {
                                    Intent enableBtIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    startActivity(enableBtIntent);
                                }
                                else {
                                    emitter.onNext(false);
                                }
                            }
                        });
                        dialogOpenBle.setNegativeButton("不管");
                        dialogOpenBle.setPositiveButton("好的");
                        dialogOpenBle.setCancelable(false);
                    }
                    openBleDialogShow = true;
                    dialogOpenBle.show();
                }
                else
                    emitter.onNext(true);
            }
        }).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                // Only a true value, meaning Bluetooth is on, leads to the GPS check.
                if (aBoolean) {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if(locationManager  == null){
                        Toast.makeText(BLEActivity.this, "GPS服务不可用！！", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Only the GPS provider is tested; if it is off, the user is asked to open the
                    // location settings.
                    if  (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        if (dialogOpenGPS == null) {
                            dialogOpenGPS = new CommonDialog(BLEActivity.this, R.style.dialogCommon, "GPS未打开\n是否去设置GPS？",
                                    "温馨提示：若不打开GPS功能，可能导致无法发现附近设备", new CommonDialog.OnCloseListener() {
                                @Override
                                public void onClick(Dialog dialog, boolean confirm) {
                                    dialog.dismiss();
                                    openGPSDialogShow = false;
                                    // Confirming opens the location settings; declining just
                                    // closes the prompt, and the screen carries on without GPS.
                                    if (confirm) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                    }
                                }
                            });
                            dialogOpenGPS.setNegativeButton("不管");
                            dialogOpenGPS.setPositiveButton("好的");
                            dialogOpenGPS.setCancelable(false);
                        }
                        openGPSDialogShow = true;
                        dialogOpenGPS.show();
                    }
                }
            }
        });
    }

    @Override
    public void showPwBox(boolean isShow) {
        // Returns without doing anything if initialPwDialog has not built the dialog yet.
        if (pwDialog == null)
            return;
        if (isShow)
            pwDialog.show();
        else
            pwDialog.dismiss();
    }



    /**
     * Inflates the PIN panel, collects the four digit boxes, wires the cancel icon and keypad, and
     * wraps the panel in a dialog that cannot be dismissed by touching outside it.
     */
    private void initialPwDialog() {
        LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view_password = inflater.inflate(R.layout.layout_popup_bottom, null);
        tvList[0] = (TextView) view_password.findViewById(R.id.tv_pass1);
        tvList[1] = (TextView) view_password.findViewById(R.id.tv_pass2);
        tvList[2] = (TextView) view_password.findViewById(R.id.tv_pass3);
        tvList[3] = (TextView) view_password.findViewById(R.id.tv_pass4);
        setTextListener();

        bottomCancel = (ImageView) view_password.findViewById(R.id.img_cancel);
        bottomCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preBle.cancelPwPair();
            }
        });


        //获取到自定义键盘控件
        gridView = (GridView) view_password.findViewById(R.id.gv_keybord);
        setKeyboardView();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view_password);
        pwDialog = builder.create();
        pwDialog.setCanceledOnTouchOutside(false);
        pwDialog.setCancelable(false);
        // The back key is swallowed, so the pairing dialog can only be closed through the cancel
        // icon (cancelPwPair) or by the presenter.
        pwDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }


    private void setTextListener() {
        // Only the fourth box is watched: filling it is the signal that the PIN is complete.
        tvList[3].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires when box 3 gets its single digit, not when backspace empties it. It joins
                // all four boxes in order and sends the PIN; for example, keys 1, 2, 3, 4 give
                // "1234".
                if( s.toString().length() == 1 ) {
                    strPassword = "";
                    for (int i = 0; i < 4; i++) {
                        strPassword += tvList[i].getText().toString().trim();
                    }
                    //首先发送密码
                    preBle.onInputPw(strPassword);
                }
            }
        });
    }

    /**
     * Caches the key's TextView in each grid cell, so a reused cell does not need another
     * findViewById.
     */
    public final class ViewHolder {
        public TextView btnKey;
    }

    /**
     * 设置键盘参数
     */
    private void setKeyboardView() {
        // Builds the 12 cells. Position i-1 gets label i for positions 0 to 8, position 9 is
        // blank, position 10 is "0" and position 11 is backspace. currentIndex is reset so input
        // starts again at box 0.
        valueList.clear();
        Map<String, String> map1 = null;
        currentIndex = -1;
        for (int i = 1; i < 13; i++) {
            map1 = new HashMap<>();
            if (i < 10) {
                map1.put("name", String.valueOf(i));
            } else if( i == 10 ) {
                map1.put("name", "");
            } else if ( i == 11 ) {
                map1.put("name", String.valueOf(0));
            } else if( i == 12) {
                map1.put("name", "<<-");
            }
            valueList.add(map1);
        }
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Digit keys are positions 0 to 8 and 10; position 9 is the blank cell. The
                // currentIndex < 3 check caps the input at four digits; for example, at -1,
                // pressing "5" moves to 0 and fills box 0.
                if( position < 11 && position != 9 ) {
                    //数字键点击
                    if( currentIndex >= -1 && currentIndex <3 ) {
                        currentIndex ++;
                        tvList[currentIndex].setTextColor(Color.BLACK);
                        tvList[currentIndex].setText(valueList.get(position).get("name"));
                    }
                }
                else if( position == 11 ) {
                    // Backspace: the test means currentIndex >= 0. It clears the current box and
                    // steps back, so at -1 it does nothing.
                    if( currentIndex -1 >= -1 ) {
                        tvList[currentIndex].setText("");
                        currentIndex --;
                    }
                }
            }
        });
    }

    /**
     * Adapter for the keypad grid. It reads its labels from valueList and reuses cell views
     * through ViewHolder.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {

                convertView = View.inflate(app, R.layout.item_gride, null);
                holder = new ViewHolder();
                holder.btnKey = (TextView) convertView.findViewById(R.id.btn_keys);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            holder.btnKey.setText(valueList.get(position).get("name"));
            holder.btnKey.setTextColor(Color.BLACK);

            // Position 9 is the blank key: it gets the delete styling and is disabled, so it
            // cannot be pressed.
            if (position == 9)
            {
                holder.btnKey.setBackgroundResource(R.drawable.selector_key_del);
                holder.btnKey.setEnabled(false);
            }

            // Position 11, the backspace key, shares that styling but stays enabled.
            if (position == 11)
            {
                holder.btnKey.setBackgroundResource(R.drawable.selector_key_del);
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return valueList.get(position);
        }

        @Override
        public int getCount() {
            return valueList.size();
        }
    };

    //自动发现蓝牙设备ListView的设置
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> mLeDevices;
        private ArrayList<Integer> rssis;
        public ArrayList<Boolean> chooseState;
        private LayoutInflater mInflater;

        public DeviceListAdapter() {
            super();
            rssis = new ArrayList<Integer>();
            mLeDevices = new ArrayList<BluetoothDevice>();
            chooseState  = new ArrayList<Boolean>();//选中蓝牙信号状态
            mInflater = BLEActivity.this.getLayoutInflater();
        }

        /**
         * Adds a named device that BluetoothUtil accepts, or updates the rssi of one already
         * listed. A strong signal then starts the auto-connect prompt.
         */
        public void addDevice(final BluetoothDevice device, int rssi) {
            if (device.getName() == null)
                return;

            //只显示需要显示的设备
            if (!BluetoothUtil.IsDeviceToShow(device.getName()))
                return;
            // BluetoothDevice equality compares addresses, so repeated scan results for the same
            // device update its row instead of adding a new one.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
                rssis.add(rssi);
                chooseState.add(false);

                Log.i(TAG, device.getAddress() + "   " + rssi);
            }
            else {
                int index = mLeDevices.indexOf(device);
                rssis.set(index, rssi);
            }
            // Only negative readings above -45 start the prompt: -40 prompts, -60 is only listed,
            // and 0 or above is skipped.
            if (rssi >= 0) {
                return;
            }
            if ( rssi > -45 ) {
                // No prompt is shown while one is already open or while the presenter is
                // connecting.
                if (isDialogShow)
                    return;
                if (preBle.isConnecting())
                    return;
                isDialogShow = true;
                dialogAutoConnect =
                        new CommonDialog(BLEActivity.this, R.style.dialogCommon, "是否连接设备："+device.getName()+
                                "\n设备编号："+device.getAddress()+"\nrssi: "+rssi,
                                new CommonDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                // Returns if the prompt was already closed, for example by the
                                // countdown, so a late click has no effect.
                                if (!isDialogShow)
                                    return;
                                isDialogShow = false;
                                if (dialog != null)
                                    dialog.dismiss();
                                if (disposeCountDown != null && !disposeCountDown.isDisposed()){
                                    disposeCountDown.dispose();
                                }

                                if (confirm)
                                {
                                    // The row is looked up again because the list may have been
                                    // cleared since the prompt opened; -1 means the device is
                                    // gone.
                                    int pos = mLeDevices.indexOf(device);
                                    if (pos<0)
                                        return;

                                    deviceListAdapter.chooseState.set(lastChooseNum, false);
                                    deviceListAdapter.chooseState.set(pos, true);
                                    deviceListAdapter.notifyDataSetChanged();
                                    lastChooseNum = pos;

                                    if (device == null)
                                        return;

                                    preBle.chooseDevice(device);
                                    // Chooses the device and then connects, the same as tapping
                                    // its row and then the connect button.
                                    preBle.onTie();
                                }
                            }
                        });
                dialogAutoConnect.setNegativeButton("取消");
                dialogAutoConnect.setPositiveButton("确定(5s)");
                // Cancelling stops the countdown and frees the guard, so a later strong signal can
                // prompt again.
                dialogAutoConnect.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (disposeCountDown != null && !disposeCountDown.isDisposed()){
                            disposeCountDown.dispose();
                        }
                        isDialogShow = false;
                    }
                });
                dialogAutoConnect.show();

                //倒计时
                disposeCountDown = Flowable.interval(1, 1, TimeUnit.SECONDS)
                        .take(5).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                if (dialogAutoConnect == null)
                                    return;
                                if (!isDialogShow)
                                    return;
                                dialogAutoConnect.updatePositiveName("确定("+(4-aLong)+"s)");
                            }
                        }, new Consumer<Throwable>() {
                            // A timer error closes the prompt without connecting.
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                if (dialogAutoConnect == null)
                                    return;
                                if (!isDialogShow)
                                    return;
                                isDialogShow = false;
                                dialogAutoConnect.dismiss();
                            }
                        }, new Action() {
                            // Button clicks and cancel dispose the timer first, so completion only
                            // runs when the countdown has run out. It then accepts the prompt on
                            // the user's behalf, just as the confirm branch does.
                            @Override
                            public void run() throws Exception {
                                if (dialogAutoConnect != null && isDialogShow) {
                                    isDialogShow = false;
                                    dialogAutoConnect.dismiss();
                                }
                                if (disposeCountDown != null && !disposeCountDown.isDisposed()){
                                    disposeCountDown.dispose();
                                }

                                int pos = mLeDevices.indexOf(device);
                                if (pos<0)
                                    return;

                                deviceListAdapter.chooseState.set(lastChooseNum, false);
                                deviceListAdapter.chooseState.set(pos, true);
                                deviceListAdapter.notifyDataSetChanged();
                                lastChooseNum = pos;

                                if (device == null)
                                    return;
                                preBle.chooseDevice(device);
                                preBle.onTie();
                            }
                        });
            }
        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        /**
         * Clears all three lists together so their indices stay aligned.
         */
        public void clear() {
            mLeDevices.clear();
            rssis.clear();
            chooseState.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call; the view passed in is not reused.
            view = mInflater.inflate(R.layout.listitem_device, null);
            ImageView deviceChoose = (ImageView) view.findViewById(R.id.ischoose);
            ImageView deviceDataType = (ImageView) view.findViewById(R.id.tvDataType);
            TextView deviceInfo = (TextView) view.findViewById(R.id.deviceInfo);


            // Shows the tick for the selected row and the empty mark for all other rows.
            if (chooseState.get(i))
                deviceChoose.setImageResource(R.drawable.ischoose);
            else
                deviceChoose.setImageResource(R.drawable.nochoose);

            BluetoothDevice device = mLeDevices.get(i);
            deviceInfo.setText(device.getName()+" "
                    +device.getAddress());
            if (device.getName() != null)
            {
                String id = device.getName();
                // Names starting with "TH9" get the patch icon; other rows keep the layout's
                // default image.
                if (id.startsWith("TH9"))
                {
                    deviceDataType.setImageResource(R.drawable.icon_patch);
                }
            }

            return view;
        }
    }
}
