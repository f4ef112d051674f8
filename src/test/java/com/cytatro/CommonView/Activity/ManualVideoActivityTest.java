package com.cytatro.CommonView.Activity;

import android.content.Intent;

import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.testing.AppTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;

public class ManualVideoActivityTest extends AppTestBase {

    @After
    public void forgetTheStart() {
        AppStatusManager.getInstance().setAppStatus(-1);
    }

    private static ManualVideoActivity play(String url) {
        AppStatusManager.getInstance().setAppStatus(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualVideoActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(ManualVideoActivity.class, intent).setup().get();
    }

    @Test
    public void aManualWithoutVideoBuildsNoPlayer() {
        assertNull(play(null).playerView.getPlayer());
    }
}
