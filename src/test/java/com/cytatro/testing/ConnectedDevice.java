package com.cytatro.testing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.device.DeviceStandIn;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * A stand-in device connected the way BleManager connects the chosen device (no binding screen,
 * no server): the app has the link, the notifications on and DeviceInfo filled (connectSuccess).
 * Call DeviceStandIn.removeAll() after the test.
 */
public final class ConnectedDevice {
    private ConnectedDevice() {
    }

    public static DeviceStandIn connect(String name) {
        DeviceStandIn d = DeviceStandIn.install(RuntimeEnvironment.getApplication(), name);
        final boolean[] connected = new boolean[1];
        XdshApplication.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected[0] = true;
            }
        }, new IntentFilter("com.example.bluetooth.le.ACTION_GATT_CONNECTED"));
        DeviceInfo.getInstance().setPreConnectName(d.getName());
        DeviceInfo.getInstance().setPreConnectAddress(d.getAddress());
        assertTrue(BleManager.getInstance().connectDevice(d.getAddress()));
        assertTrue(DeviceStandIn.runUntil(() -> connected[0], 5000));
        DeviceStandIn.runUntil(() -> false, 100);
        return d;
    }
}
