package com.cytatro.testing;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Share.Logs.LogcatHelper;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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
    };

    @After
    public void stopProcessWideWork() {
        LogcatHelper.getInstance(RuntimeEnvironment.getApplication()).stop();
        LeakCanaryInternals.installedRefWatcher = null;
        DeviceInfo.getInstance().clear();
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
}
