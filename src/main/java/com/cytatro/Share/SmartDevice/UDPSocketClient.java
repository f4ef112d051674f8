/*
 * Sends UDP datagrams from one shared socket, either to the address and port held by
 * EspWifiAdminSimple or to an explicit host. Each sendData overload converts its input one step
 * toward the InetAddress overload: hex text becomes bytes through Utils.HexString2Bytes, and a
 * host string is resolved. That last overload wraps the send in a Runnable handed to
 * ThreadPool.addTask. The socket lives in a lazily built singleton, so close() shuts it for every
 * caller.
 */
package com.cytatro.Share.SmartDevice;

import android.util.Log;

import com.cytatro.Share.ThreadPool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPSocketClient {
    private static final String TAG = "UDPSocketClient";

    private static UDPSocketClient instance = null;

    private DatagramSocket mSocket = null;

    /**
     * The no-argument DatagramSocket binds to any free local port. A SocketException is only
     * printed, and mSocket then stays null.
     */
    private UDPSocketClient() {
        try {
            mSocket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public static UDPSocketClient getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating a socket.
        if (instance == null) {
            synchronized (UDPSocketClient.class) {
                if (instance == null) {
                    instance = new UDPSocketClient();
                }
            }
        }

        return instance;
    }

    public void sendData(byte[] data) {
        sendData(data, EspWifiAdminSimple.getInstance().getApIp(), EspWifiAdminSimple.getInstance().getPort());
    }

    public void sendData(String data) {
        sendData(data, EspWifiAdminSimple.getInstance().getApIp(), EspWifiAdminSimple.getInstance().getPort());
    }

    public void sendData(String data, String ip, int port) {
        byte[] buffer = Utils.HexString2Bytes(data);
        sendData(buffer, ip, port);
    }


    public void sendData(byte[] data, String ip, int port) {
        try {
            // Resolution runs on the caller's thread. A bad host or any other exception is logged,
            // and the data is dropped.
            InetAddress inetAddress = InetAddress.getByName(ip);
            sendData(data, inetAddress, port);
        } catch (Exception e) {
            Log.i("UDPSocketClient", "error");
            e.printStackTrace();
        }
    }

    public void sendData(final byte[] data, final InetAddress address, final int port) {
        // Null or empty data is dropped without a log. The Runnable reads the array when it runs,
        // not now, so the caller should not change it after this call.
        if(data != null && data.length > 0) { // 最好是加上非空的判断

            ThreadPool.getInstance().addTask(new Runnable() {

                @Override
                public void run() {

                    try {
                        DatagramPacket localPacket = new DatagramPacket(data, data.length, address, port);
                        mSocket.send(localPacket);
                        Log.i("UDPSocketClient", "data Len is " + data.length);
                    } catch (Exception e) {
                        Log.i("UDPSocketClient", "error");
                        e.printStackTrace();
                    }

                }
            });

        }
    }

    public void close() {
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.close();
        }
    }


}
