package com.cytatro.Share;

import android.content.Intent;

/** Sends the app's local broadcasts on the application context, with extras "data", "rssi" and "crc". */
public class BroadcastSender {
    public static void broadcastUpdate(String action) {
        XdshApplication.getInstance().sendBroadcast(new Intent(action));
    }

    public static void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        intent.putExtra("data", data);
        intent.setPackage(XdshApplication.getInstance().getPackageName());
        XdshApplication.getInstance().sendBroadcast(intent);
    }

    public static void broadcastUpdate(String action, byte[] data, int rssi) {
        Intent intent = new Intent(action);
        intent.putExtra("data", data);
        intent.putExtra("rssi", rssi);
        intent.setPackage(XdshApplication.getInstance().getPackageName());
        XdshApplication.getInstance().sendBroadcast(intent);
    }

    public static void broadcastUpdate(String action, byte[] data, int rssi, boolean crc) {
        Intent intent = new Intent(action);
        intent.putExtra("data", data);
        intent.putExtra("rssi", rssi);
        intent.putExtra("crc", crc);
        intent.setPackage(XdshApplication.getInstance().getPackageName());
        XdshApplication.getInstance().sendBroadcast(intent);
    }
}
