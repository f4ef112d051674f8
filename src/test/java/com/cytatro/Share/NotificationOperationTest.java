package com.cytatro.Share;

import android.app.Notification;
import android.content.Intent;

import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationOperationTest extends AppTestBase {
    @Test
    public void oneOngoingNotificationThatLeadsBackToTheMainScreen() {
        NotificationOperation notice = NotificationOperation.getInstance();
        // the manager of the application that made the singleton (one per process in the app)
        ShadowNotificationManager manager = shadowOf(notice.mNotificationManager);
        notice.update("消息", "设备已连接！");
        notice.update("开始测量", "心电守护持续为您服务！");
        assertEquals("each update replaces the one notification", 1, manager.size());
        Notification shown = manager.getNotification(XdshApplication.notificationId);
        assertEquals("开始测量", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("心电守护持续为您服务！", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        int reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals("returns to the running main screen", reuse, tap.getFlags() & reuse);

        notice.cancel();
        assertEquals(0, manager.size());
    }
}
