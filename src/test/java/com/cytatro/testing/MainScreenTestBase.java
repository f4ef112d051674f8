package com.cytatro.testing;

import com.cytatro.CommonView.Activity.MainActivity;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

/**
 * Tests of the main screen: the one a test opens (main) is closed after it, then its user signed
 * out (EcgRecordRows.clear), before AppTestBase resets the rest.
 */
public abstract class MainScreenTestBase extends AppTestBase {
    protected ActivityController<MainActivity> main;

    @After
    public void close() {
        if (main != null)
            main.pause().stop().destroy();
        EcgRecordRows.clear();
    }
}
