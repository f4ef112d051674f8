package com.cytatro.Share.SmartDevice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cytatro.Share.Utils.BluetoothUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Listens on one UDP port on its own thread and turns each datagram into a broadcast:
 * a device info reply (0x55 0xAA len 0x99 mac crc) becomes "com.spaceon.xdsh.getSmartDeviceInfo"
 * with the MAC bytes in "mac"; anything else is a configure response and becomes
 * "com.spaceon.xdsh.connectNewDeviceResponse" with the datagram in "data".
 */
public class UDPSocketServer {
    private static final String TAG = "UDPSocketServer";

    private static final String ACTION_CONFIGURE_RESPONSE = "com.spaceon.xdsh.connectNewDeviceResponse";
    private static final String ACTION_DEVICE_INFO = "com.spaceon.xdsh.getSmartDeviceInfo";
    private static final byte INFO_CMD = (byte) 0x99;
    private static final int BUFFER_SIZE = 64;

    private final Context mContext;
    private DatagramSocket mServerSocket;
    private volatile boolean mClosed = false;

    public UDPSocketServer(int port, Context context) {
        mContext = context.getApplicationContext();
        try {
            // Reusable: the page binds the same port again for every run, and another socket
            // bound to one address on this port (a box on the same host) does not block it.
            mServerSocket = new DatagramSocket(null);
            mServerSocket.setReuseAddress(true);
            mServerSocket.bind(new InetSocketAddress(port));
        } catch (Exception e) {
            Log.e(TAG, "bind " + port + " failed");
            e.printStackTrace();
            if (mServerSocket != null) {
                mServerSocket.close();
                mServerSocket = null;
            }
            return;
        }

        final DatagramSocket socket = mServerSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[BUFFER_SIZE];
                while (!mClosed) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (Exception e) {
                        // close() ends a blocked receive with an exception.
                        if (!mClosed)
                            e.printStackTrace();
                        break;
                    }
                    if (mClosed)
                        break;
                    onReceive(Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                            packet.getOffset() + packet.getLength()));
                }
            }
        }, TAG + "-" + port).start();
    }

    private void onReceive(byte[] data) {
        Log.i(TAG, "receive len " + data.length);
        Intent intent;
        if (isInfoReply(data)) {
            intent = new Intent(ACTION_DEVICE_INFO);
            intent.putExtra("mac", Arrays.copyOfRange(data, 4, data.length - 1));
        } else {
            intent = new Intent(ACTION_CONFIGURE_RESPONSE);
            intent.putExtra("data", data);
        }
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Same frame as the info request: 0x55 0xAA, length of the bytes after it, 0x99, payload,
     * and the checksum of BluetoothUtil.crcGenerator.
     */
    private static boolean isInfoReply(byte[] data) {
        if (data.length < 5 || data[0] != (byte) 0x55 || data[1] != (byte) 0xAA
                || (data[2] & 0xFF) != data.length - 3 || data[3] != INFO_CMD)
            return false;
        return data[data.length - 1] == BluetoothUtil.crcGenerator(data);
    }

    public void close() {
        mClosed = true;
        if (mServerSocket != null) {
            mServerSocket.close();
            mServerSocket = null;
        }
    }
}
