package com.cytatro.CommonView.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.NetWork.SmackChat;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.box.SmartBoxStandIn;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmartDeviceActivityTest extends AppTestBase {
    private static final byte[] BOX_MAC = {0x01, 0x02, 0x03, 0x04, 0x05, (byte) 0xAB};
    private static final String BOX_MAC_TEXT = "01-02-03-04-05-AB";

    @ClassRule
    public static final TestServer server = new TestServer();

    /** Countdowns of the page (Observable.interval) run on this clock, moved by the tests. */
    private final TestScheduler clock = new TestScheduler();
    private ActivityController<SmartDeviceActivity> page;
    private SmartBoxStandIn box;
    /** The MAC of the box that provision sets up. */
    private byte[] boxMac = BOX_MAC;

    @Before
    public void setUp() {
        LoggedInUser.logIn(server);
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        if (page != null)
            page.pause().stop().destroy();     // closes the page's UDP ports
        SmackChat.getInstance().pause();       // onDestroy restarted it
        if (box != null)
            box.stop();
        RxJavaPlugins.reset();
    }

    private static void bindAs(String phone, String token, String userName, String mac) {
        RetrofitResultUtils r = NetworkRequests.getInstance().getService()
                .bindSmartDevice(phone, token, mac, userName, 0).blockingFirst();
        assertEquals(0, r.getResult());
    }

    private static void bindForMe(String mac) {
        UserInfo me = UserInfo.getInstance();
        bindAs(me.getPhone(), me.getToken(), me.getUserName(), mac);
    }

    /** Another account, logged in on the server, binds the box. */
    private static void bindForSomeoneElse(String mac) {
        String phone = server.register();
        RetrofitResultUtils login = NetworkRequests.getInstance().getService()
                .login(phone, TestServer.PASSWORD).blockingFirst();
        bindAs(phone, login.getToken(), (String) ((Map) login.getUserInfo()).get("username"), mac);
    }

    private static void await(BooleanSupplier done) {
        TestServer.await("the smart device page", done);
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    private static org.robolectric.shadows.ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) XdshApplication.getInstance().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Wi-Fi as the system reports it; ssid null means not connected. */
    private static void wifi(String ssid, String configuredSsid, int frequency) {
        Context app = XdshApplication.getInstance();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                ssid == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED));
        if (ssid == null)
            return;
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration c : wm.getConfiguredNetworks())
            wm.removeNetwork(c.networkId);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
        if (configuredSsid != null) {
            WifiConfiguration c = new WifiConfiguration();
            c.SSID = "\"" + configuredSsid + "\"";
            shadowOf(info).setNetworkId(wm.addNetwork(c));
        }
        shadowOf(wm).setConnectionInfo(info);
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.BSSID = "aa:bb:cc:dd:ee:01";
        scan.frequency = frequency;
        shadowOf(wm).setScanResults(Collections.singletonList(scan));
    }

    /** Opens the page from the device settings and waits for the list of bound boxes. */
    private SmartDeviceActivity open() {
        DeviceSetting settings = Robolectric.buildActivity(DeviceSetting.class).setup().get();
        settings.findViewById(R.id.rlChargeDevice).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SmartDeviceActivity.class.getName(), next.getComponent().getClassName());
        page = Robolectric.buildActivity(SmartDeviceActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        SmartDeviceActivity a = page.get();
        await(() -> !text(a.tvHeadLine).startsWith("获取当前用户绑定设备"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));     // lays out the rows
        return a;
    }

    /** Opens the page, enters the Wi-Fi password, confirms the hint and starts the sending. */
    private SmartDeviceActivity startSetup(String password) {
        wifi("Heim-WLAN ü", "Heim-WLAN ü", 2437);
        SmartDeviceActivity a = open();
        a.btnAddNewDevice.performClick();
        a.etPwd.setText(password);
        a.btnBindSure.performClick();
        assertEquals("请重新对充电盒上电，并确认充电盒上黄色LED灯开始闪烁，再点击确定。", text(a.tvHint));
        a.btnBindSure.performClick();
        return a;
    }

    /** Runs the provisioning with the box until the page asked the server to bind its MAC. */
    private SmartDeviceActivity provision(String password) throws Exception {
        box = new SmartBoxStandIn(boxMac);
        box.start();
        SmartDeviceActivity a = startSetup(password);
        await(() -> a.disposeCountDown != null && box.getDatagramsReceived() > 8);   // guide code seen
        clock.advanceTimeBy(2, TimeUnit.SECONDS);                                     // countdown tick 1: data code
        assertTrue(box.awaitProvisioned(10_000));
        await(() -> a.disposeGetInfo != null && a.emitterGetInfo != null);
        clock.advanceTimeBy(2, TimeUnit.SECONDS);                                     // info tick 1: request
        return a;
    }

    @Test
    public void listShowsBoundBoxesGroupedByType() throws Exception {
        server.get().registerBox("11-00-00-00-00-01", "CDB-WIFI", "CB001");
        server.get().registerBox("11-00-00-00-00-02", "MDB-4G", "DB001");
        server.get().registerBox("11-00-00-00-00-03", "CDB-WIFI", "CB002");
        bindForMe("11-00-00-00-00-01");
        bindForMe("11-00-00-00-00-02");
        bindForMe("11-00-00-00-00-03");

        SmartDeviceActivity a = open();
        assertEquals("已绑定设备列表:", text(a.tvHeadLine));
        String[] types = {"CDB-WIFI", "MDB-4G"};
        int[] icons = {R.drawable.ic_charge_box, R.drawable.ic_data_box};
        String[][] sns = {{"CB001", "CB002"}, {"DB001"}};
        int row = 0;
        for (int g = 0; g < types.length; g++) {
            View group = a.elvBoundDevices.getChildAt(row++);
            assertEquals(types[g], text(group.findViewById(R.id.tvDeviceType)));
            ImageView icon = group.findViewById(R.id.ivDeviceType);
            assertEquals(icons[g], shadowOf(icon.getDrawable()).getCreatedFromResId());
            for (int c = 0; c < sns[g].length; c++) {
                View child = a.elvBoundDevices.getChildAt(row++);
                assertEquals(String.format("%02d", c + 1), text(child.findViewById(R.id.tvDeviceNum)));
                assertEquals(sns[g][c], text(child.findViewById(R.id.tvDeviceSn)));
            }
        }
    }

    @Test
    public void listSaysSoWhenNoBoxIsBound() {
        assertEquals("未绑定设备", text(open().tvHeadLine));
    }

    @Test
    public void unbindingAsksFirstThenReloadsTheList() throws Exception {
        server.get().registerBox("22-00-00-00-00-01", "CDB-WIFI", "CB101");
        bindForMe("22-00-00-00-00-01");
        SmartDeviceActivity a = open();
        View row = a.elvBoundDevices.getChildAt(1);

        a.elvBoundDevices.performItemClick(row, 1, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否解除本用户与该设备的绑定？", text(ask.findViewById(R.id.content)));
        ask.findViewById(R.id.cancel).performClick();
        assertFalse(ask.isShowing());
        assertEquals("已绑定设备列表:", text(a.tvHeadLine));

        a.elvBoundDevices.performItemClick(row, 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        await(() -> text(a.tvHeadLine).equals("未绑定设备"));
        assertEquals(0, a.elvBoundDevices.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void wifiChecksTellWhatIsMissing() throws Exception {
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SmartDeviceActivity a = open();
        a.btnAddNewDevice.performClick();
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.content)).startsWith("GPS定位未打开"));
        assertEquals(View.GONE, a.layoutBind.getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();

        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        wifi(null, null, 0);
        a.btnAddNewDevice.performClick();
        assertEquals(View.VISIBLE, a.layoutBind.getVisibility());
        assertEquals(a.getString(R.string.noWifiHint), text(a.tvHint));
        assertEquals(View.GONE, a.btnBindSure.getVisibility());

        // later changes arrive as connectivity broadcasts while the password page is shown
        String[][] cases = {
                {"Heim-5G", "Heim-5G", "5745", a.getString(R.string.wifi5GHint)},
                {"Heim", null, "2437", a.getString(R.string.getWifiInfoFail)},
                // the name the system reports to an app without location permission
                {"Heim", "<unknown ssid>", "2437", a.getString(R.string.noLocationPermissions)}};
        for (String[] c : cases) {
            wifi(c[0], c[1], Integer.parseInt(c[2]));
            a.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").setPackage(a.getPackageName()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(c[0], c[3], text(a.tvHint));
            assertEquals(View.GONE, a.rlPwd.getVisibility());
        }

        wifi("Heim", "Heim", 2437);
        a.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").setPackage(a.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("当前WiFi：Heim", text(a.tvSSID));
        assertEquals(View.VISIBLE, a.rlPwd.getVisibility());
        assertEquals(View.GONE, a.tvHint.getVisibility());
        a.etPwd.setText("1234567");             // 1 to 7 characters: not accepted
        assertFalse(a.btnBindSure.isClickable());
        a.etPwd.setText("12345678");
        assertTrue(a.btnBindSure.isClickable());
    }

    @Test
    public void newBoxIsProvisionedAndBound() throws Exception {
        server.get().registerBox(BOX_MAC_TEXT, "CDB-WIFI", "CB201");
        SmartDeviceActivity a = provision("geheim123");
        assertEquals("Heim-WLAN ü", box.getSsid());
        assertEquals("geheim123", box.getPassword());

        await(() -> text(a.tvHint).equals("智能设备配置成功!") && text(a.tvHeadLine).equals("已绑定设备列表:"));
        assertTrue(box.getInfoRequests() >= 1);
        await(() -> box.getEndFrames() == 1);
        a.btnBindSure.performClick();           // back to the list
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("CB201", text(a.elvBoundDevices.getChildAt(1).findViewById(R.id.tvDeviceSn)));
    }

    @Test
    public void aBoxTheServerDoesNotKnowFailsWithTheServersRemark() throws Exception {
        boxMac = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, (byte) 0xCD};     // registered by no test
        SmartDeviceActivity a = provision("geheim123");
        await(() -> text(a.tvHint).equals("智能设备配置失败"));
        assertEquals("未登记的设备", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boxOfAnotherUserIsTakenOverOnlyAfterAsking() throws Exception {
        server.get().registerBox(BOX_MAC_TEXT, "CDB-WIFI", "CB301");
        bindForSomeoneElse(BOX_MAC_TEXT);
        SmartDeviceActivity a = provision("");

        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("设备已被他人绑定，是否强制绑定？", text(ask.findViewById(R.id.content)));
        assertEquals("未绑定设备", text(a.tvHeadLine));
        ask.findViewById(R.id.submit).performClick();      // mode 2
        await(() -> text(a.tvHint).equals("智能设备配置成功!") && text(a.tvHeadLine).equals("已绑定设备列表:"));
        a.btnBindSure.performClick();           // back to the list
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("CB301", text(a.elvBoundDevices.getChildAt(1).findViewById(R.id.tvDeviceSn)));
    }

    @Test
    public void noAnswerFromTheBoxFailsAfterSixtySeconds() throws Exception {
        SmartDeviceActivity a = startSetup("geheim123");
        await(() -> a.disposeCountDown != null && text(a.tvHint).endsWith("(60s)"));
        clock.advanceTimeBy(59, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("智能设备连接Wifi中...  (1s)", text(a.tvHint));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("智能设备配置失败", text(a.tvHint));
        assertTrue(a.btnBindSure.isClickable());
        assertTrue(a.disposeAll == null && !a.sendEnable);
    }
}
