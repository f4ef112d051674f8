package com.cytatro.Share;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cytatro.Been.Enumeration.ScreenTheme;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.CommonView.Activity.DeviceSetting;
import com.cytatro.standin.device.DeviceStandIn;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.BoundEcgDevice;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// JDK TLS for the app's requests to the in-process server.
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectInitialTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private BoundEcgDevice bound;

    @Before
    public void logIn() {
        LoggedInUser.logIn(server);
    }

    @After
    public void close() {
        if (bound != null)
            bound.screen.pause().stop().destroy();
        DeviceStandIn.removeAll();
    }

    /** The command bytes the app wrote, in order, without the pairing ones. */
    private static List<Integer> setUpCommands(DeviceStandIn d) {
        List<Integer> out = new ArrayList<>();
        for (byte[] c : d.getCommands()) {
            int cmd = c[3] & 0xFF;
            if (cmd != 0x90 && cmd != 0x93 && !out.contains(cmd))
                out.add(cmd);
        }
        return out;
    }

    @Test
    public void afterConnectingTheBatteryIsReadTheClockSetAndTheSnAndThemeTaken() {
        DeviceStandIn watch = BoundEcgDevice.install(server, "TH802");
        watch.setDeviceTime(946684800000L);                    // 2000-01-01: its battery ran flat
        bound = BoundEcgDevice.bind(watch);

        assertEquals(0xA0, (int) setUpCommands(bound.device).get(0));
        assertEquals(0xA4, (int) setUpCommands(bound.device).get(1));
        assertEquals(0x96, (int) setUpCommands(bound.device).get(2));
        assertEquals("answered at once: asked once", 1, bound.device.commandCount(0xA0));
        assertTrue(Math.abs(bound.device.getDeviceTime() - System.currentTimeMillis()) < 2000);
        DeviceInfo info = DeviceInfo.getInstance();
        assertEquals(bound.device.getSerialNumber(), info.getSerialNum());
        assertEquals(ScreenTheme.TIME, info.getTheme());
    }

    @Test
    public void aNewerFirmwareOnTheServerLightsTheRedDotOfTheDeviceSettings() throws Exception {
        server.get().addFirmware("802", "1.2.0", new byte[]{1, 2, 3}, "fixes");
        GetSoftRevTask.getInstance();                          // as the main screen starts it
        bound = BoundEcgDevice.bind(server, "TH802");
        BoundEcgDevice.await("the firmware version", () -> DeviceInfo.getInstance().getSoftRev() != null);
        assertEquals("1.0.0", DeviceInfo.getInstance().getSoftRev());
        shadowOf(Looper.getMainLooper()).idle();

        DeviceSetting settings = Robolectric.buildActivity(DeviceSetting.class).setup().get();
        // the badge's frame takes the target's id and holds the target and the badge
        View target = ((ViewGroup) settings.findViewById(R.id.ivBradgeFirmware)).getChildAt(0);
        assertEquals(Color.RED, MainScreenFixture.dot(target));
    }
}
