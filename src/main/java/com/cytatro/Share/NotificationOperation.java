/*
 * Manages one ongoing notification, identified by XdshApplication.notificationId, that brings
 * MainActivity to the front when tapped. The constructor builds the PendingIntent and looks up the
 * NotificationManager once. update reposts the notification with a new title and text under the
 * same id, and cancel removes it.
 */
package com.cytatro.Share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.example.th802.R;
import com.cytatro.CommonView.Activity.MainActivity;

public class NotificationOperation {
    /**
     * The instance is built when the class loads and reads XdshApplication.getInstance(), so the
     * class must not be used before the application's onCreate has run.
     */
    private static final NotificationOperation ourInstance = new NotificationOperation();
    XdshApplication app;

    android.app.NotificationManager mNotificationManager;
    PendingIntent resultPendingIntent;

    public static NotificationOperation getInstance() {
        return ourInstance;
    }

    private NotificationOperation() {
        app = XdshApplication.getInstance();
        initial();
    }

    private void initial(){
        if(resultPendingIntent != null)
            return;

        Intent notificationIntent = new Intent(app, MainActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // These flags reuse a MainActivity that is already running instead of stacking a new copy
        // on top of it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // notificationId also serves as the request code. FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent with that code before this one is created.
        resultPendingIntent = PendingIntent.getActivity(app, XdshApplication.notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mNotificationManager =  (android.app.NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void cancel(){
        if(mNotificationManager == null)
            return;
        mNotificationManager.cancel(XdshApplication.notificationId);
    }

    /**
     * Posting under the same id replaces the notification rather than adding a second one.
     * setOngoing keeps the user from swiping it away.
     */
    public void update(String title, String msg){
        if(mNotificationManager == null)
            return;
        android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(app);
        mBuilder.setContentTitle(title).setContentText(msg)
                .setTicker("测试通知来啦")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon_start)
                .setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(XdshApplication.notificationId, notification);
    }
}
