package com.cytatro.Share;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the app is in the background with a device in use (XdshApplication starts it when
 * the last screen stops and stops it when one starts), so that the system keeps the process and
 * its Bluetooth link alive.
 */
public class ProtectService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
