package com.cytatro.CommonView.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.AppTestBase;
import com.example.th802.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUPActivityTest extends AppTestBase {

    private ActivityController<StartUPActivity> launch() {
        return Robolectric.buildActivity(StartUPActivity.class).setup();
    }

    @Test
    public void firstLaunchAskedForPrivacyThenOpensLogin() {
        StartUPActivity activity = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btConfirm).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(XdshApplication.getInstance().getSharedPreferences("records", Context.MODE_PRIVATE)
                .getBoolean("privacyRead", false));

        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decliningClosesTheScreenAndAsksAgainNextTime() {
        StartUPActivity activity = launch().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btRefuse).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowDialog.reset();
        launch();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void privacyLinkOpensTheAgreement() {
        StartUPActivity activity = launch().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDeclare).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyAgreementActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterLaunchSkipsTheDialog() {
        XdshApplication.getInstance().getSharedPreferences("records", Context.MODE_PRIVATE)
                .edit().putBoolean("privacyRead", true).commit();
        // Left before the two seconds are up: nothing opens.
        ActivityController<StartUPActivity> left = launch();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        StartUPActivity activity = launch().get();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
