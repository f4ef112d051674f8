package com.cytatro.testing;

import android.view.View;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.StaticValue.FilePaths;
import com.cytatro.Share.ConnectInitial;
import com.cytatro.Share.Logs.LogcatHelper;
import com.cytatro.Share.NetWork.SmackChat;
import com.cytatro.Share.NetWork.UploadLogs;
import com.cytatro.Share.NotificationOperation;
import com.cytatro.Share.XdshApplication;
import com.cytatro.standin.device.DeviceStandIn;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

/**
 * Robolectric makes a new Application for each test while static singletons stay: what the app
 * starts once per process is stopped here after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Singletons that keep the application, database or receivers of the test that made them
     * (class, static field): forgotten so that the next test makes its own.
     */
    private static final String[][] PER_APPLICATION = {
            {"com.cytatro.CommonModel.Step.StepMotionToday", "instance"},
            {"com.cytatro.Share.NetWork.UploadStepTask", "instance"},
            {"com.cytatro.Share.NetWork.NetworkState", "instance"},
            {"com.cytatro.Share.BLE.BleManager", "bleService"},
            {"com.cytatro.Been.RealBean.AppNetVersion", "instance"},
            {"com.cytatro.Share.ConnectInitial", "initialInstance"},
            {"com.cytatro.Share.GetSoftRevTask", "ourInstance"},
            {"com.cytatro.Share.SmartDevice.EspWifiAdminSimple", "instance"},
            {"com.cytatro.Share.NetWork.UploadEcgTasks", "instance"},
    };

    /**
     * FilePaths fixed its folders under the external storage of the test that loaded it; the
     * framework's external storage (the FileProvider's "external-path" root) is kept there too.
     */
    @Before
    public void keepExternalStorage() {
        String folder = FilePaths.PRE_FOLDER;
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(folder.substring(0, folder.lastIndexOf("/Android/data/"))));
    }

    /**
     * Singletons made once per class loader (static final, so they can't be forgotten) that keep
     * the application of the test that made them: pointed at this test's application, its
     * database and its notification manager.
     */
    @Before
    public void rebindFinalSingletons() throws ReflectiveOperationException {
        XdshApplication app = XdshApplication.getInstance();
        UploadLogs logs = UploadLogs.getInstance();
        setField(logs, "app", app);
        setField(logs, "xdshDB", app.getDB());
        NotificationOperation notes = NotificationOperation.getInstance();
        setField(notes, "app", app);
        setField(notes, "resultPendingIntent", null);
        Method initial = NotificationOperation.class.getDeclaredMethod("initial");
        initial.setAccessible(true);
        initial.invoke(notes);
    }

    private static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * Runs after the test's own @After. Work the test left running (devices' radio threads, the
     * app's Rx timers, open windows) would otherwise reach the main looper after Robolectric has
     * reset it and run while the next test's application is being set up.
     */
    @After
    public void stopProcessWideWork() {
        DeviceStandIn.removeAll();
        if (ConnectInitial.initialInstance != null)
            ConnectInitial.initialInstance.stopInitial();
        Schedulers.shutdown();
        Schedulers.start();
        closeWindows();
        LogcatHelper.getInstance(RuntimeEnvironment.getApplication()).stop();
        LeakCanaryInternals.installedRefWatcher = null;
        DeviceInfo.getInstance().clear();
        closeChat();
        for (String[] s : PER_APPLICATION) {
            try {
                Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * SmackChat keeps its XMPP connection, timers and the application's database past the test
     * that started it (the main screen): closed as PreMain.destroy closes it.
     */
    private static void closeChat() {
        try {
            Field f = SmackChat.class.getDeclaredField("instance");
            f.setAccessible(true);
            SmackChat chat = (SmackChat) f.get(null);
            if (chat != null)
                chat.closeXMPP();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes every window still open (activities the test did not destroy, dialogs) off the
     * window manager, so that a late update of one of their views schedules no layout pass.
     */
    private static void closeWindows() {
        try {
            Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
            Object global = wmg.getMethod("getInstance").invoke(null);
            Field views = wmg.getDeclaredField("mViews");
            views.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<View> open = new ArrayList<>((List<View>) views.get(global));
            Method remove = wmg.getMethod("removeView", View.class, boolean.class);
            for (View v : open) {
                try {
                    remove.invoke(global, v, true);
                } catch (ReflectiveOperationException ignored) {
                    // already gone
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
