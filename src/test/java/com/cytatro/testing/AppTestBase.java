package com.cytatro.testing;

import com.cytatro.Share.Logs.LogcatHelper;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric makes a new Application for each test while static singletons stay: what the app
 * starts once per process is stopped here after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @After
    public void stopProcessWideWork() {
        LogcatHelper.getInstance(RuntimeEnvironment.getApplication()).stop();
        LeakCanaryInternals.installedRefWatcher = null;
    }
}
