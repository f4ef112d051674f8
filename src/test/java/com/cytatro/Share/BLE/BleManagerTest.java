package com.cytatro.Share.BLE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

// JDK TLS for the app's requests to the in-process server.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BleManagerTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private BoundEcgDevice bound;

    @After
    public void close() {
        bound.screen.pause().stop().destroy();
        DeviceStandIn.removeAll();
    }

    /** The "crc" extra of each broadcast of the action ("none" without one), in order. */
    private static List<String> crcOf(String action) {
        List<String> seen = new CopyOnWriteArrayList<>();
        XdshApplication.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.hasExtra("crc") ? String.valueOf(intent.getBooleanExtra("crc", true)) : "none");
            }
        }, new IntentFilter(action));
        return seen;
    }

    @Test
    public void aFrameWithAWrongChecksumIsDroppedOrMarkedAndTheNextFramesStillCome() {
        LoggedInUser.logIn(server);
        bound = BoundEcgDevice.bind(server, "TH902");
        DeviceStandIn patch = bound.device;
        List<String> offline = crcOf("com.spaceon.xdsh.cmd.17");
        List<String> live = crcOf("com.spaceon.xdsh.cmd.07");

        patch.corruptNextFrames(1);
        patch.startEcg(3);                                     // 4 offline frames (0x17), 128 Hz
        BoundEcgDevice.await("the offline frames", () -> offline.size() >= 3 && !patch.isStreaming());
        DeviceStandIn.runUntil(() -> false, 300);
        assertEquals(Arrays.asList("none", "none", "none"), offline);

        patch.corruptNextFrames(1);
        patch.startEcg(1, 0x07);                               // 5 live frames, 256 Hz
        BoundEcgDevice.await("the live frames", () -> live.size() >= 4 && !patch.isStreaming());
        DeviceStandIn.runUntil(() -> false, 300);
        assertEquals(Arrays.asList("false", "true", "true", "true", "true"), live);
    }
}
