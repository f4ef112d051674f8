/*
 * Keeps a single Bluetooth LE connection to one device and moves data both ways over it.
 * connectDevice opens the GATT link; on connect the callback starts service discovery, and
 * onServicesDiscovered stores the receive and send characteristics, turns on notifications and
 * enables sending. Outgoing commands go into sendCmdList and are written one at a time: a command
 * leaves the head of the queue only in onCharacteristicWrite, which then starts the next one.
 * Incoming notification bytes go through a CustomProtocolExtract frame parser, and each complete
 * frame is broadcast under an action chosen by its command code, together with the last RSSI read.
 * A disconnect clears the queue and releases the GATT handle.
 */
package com.cytatro.Share.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.cytatro.Been.Enumeration.DataStoreMode;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.StaticValue.UUIDS;
import com.cytatro.CommonModel.BLE.Update.ModelMcu2DeviceBase;
import com.cytatro.Share.BroadcastSender;
import com.cytatro.Share.ConnectInitial;
import com.cytatro.Share.CustomProtocolExtract;
import com.cytatro.Share.NotificationOperation;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BleManager {
    private static String TAG ="BleManager";
    // 本地Android蓝牙Service和ble协议服务扩展。
    private BluetoothManager bleManager;
    private BluetoothAdapter bleAdapter;
    /**
     * Set by connectDevice and set back to null by close(); most methods return early while it is
     * null, but destroy() and the GATT callbacks use it without a check.
     */
    private BluetoothGatt bleGatt;

    //蓝牙连接信号强度
    private int RSSI =0;

    /**
     * Starts at 0, so the first successful discovery is always accepted. A second one within 100
     * ms of the last accepted one is ignored: one at 1000 ms and another at 1050 ms means the
     * second is dropped.
     */
    private long lastServiceDiscoverTime = 0;

    // app和deviceInfo引用
    private XdshApplication app;
    /**
     * Shared device state: connect state, serial number and the two data characteristics found at
     * discovery.
     */
    private DeviceInfo deviceInfo;

    // 自定义命令解析。
    private CustomProtocolExtract bleDataExtract;

    //发送命令链表。
    List<BluetoothGattCharacteristic> sendCmdList;

    //发送命令使能。
    boolean sendCmdAble;

    // 命令写入被协议栈拒绝（忙），等待描述符写完成后重发。
    private volatile boolean cmdWriteRefused;


    // 单例模式实现。
    private BleManager() {
        // 初始化引用
        this.app = XdshApplication.getInstance();
        this.deviceInfo = DeviceInfo.getInstance();
        this.bleDataExtract = new CustomProtocolExtract();
        // The list wrapper makes single calls atomic, but check-then-act steps (size check plus
        // add, remove plus size check) also lock the list explicitly, because callers and GATT
        // callbacks may run on different threads.
        sendCmdList = Collections.synchronizedList(new ArrayList<>());
        // The result is ignored here; if no adapter is available, connectDevice later returns
        // false.
        initialize();
        // Sending starts disabled, so addSendCmd drops every command until onServicesDiscovered
        // enables it.
        disableSendCmd();
    }

    private static BleManager bleService;
    /**
     * Creates the instance lazily on first use; the constructor reads
     * XdshApplication.getInstance(), so the application must already exist.
     */
    public static BleManager getInstance(){
        if (bleService == null){
            synchronized (BleManager.class) {
                if (bleService == null){
                    bleService = new BleManager();
                }
            }
        }
        return bleService;
    }

    /**
     * Keeps both the instance and its connection; it only stops sending and throws away the queued
     * commands.
     */
    public static void setBleServiceNull() {
        if (bleService != null) {
            bleService.disableSendCmd();
        }

    }


    //BLE回调
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override   //状态改变回调
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("jinj","newState is "+newState);
            Log.i(TAG,"gatt is "+gatt.hashCode());

            // Service discovery is started on the stored bleGatt, not the gatt argument. The
            // connection only counts as successful later, in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 开始发现服务。
                bleGatt.discoverServices();

                NotificationOperation.getInstance().update("消息","设备已连接！");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 广播断开连接。
                BroadcastSender.broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                // Teardown order: tell listeners, stop the initial setup, mark the MCU as old,
                // empty the queue, then close(), which also clears deviceInfo.
                ConnectInitial.getInstance().stopInitial();

                // 设置状态，新连接mcu为旧版。
                app.setHasNewMcu(false);
                // 清楚所有待命令
                disableSendCmd();
                // 销毁通讯资源。
                close();
            }
        }

        @Override    //读回调
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, characteristic.getUuid().toString());
                // The serial number bytes are decoded with the platform default charset.
                if (characteristic.getUuid().equals(UUIDS.SN)) {
                    deviceInfo.setSerialNum(new String(characteristic.getValue()));
                    BroadcastSender.broadcastUpdate("gotSn");
                    Log.i(TAG, "broadcast get sn");
                }
                if (characteristic.getUuid().equals(UUIDS.PNPID)) {
                    byte[] data = characteristic.getValue();
                    // The last byte of the PNP ID sets the static packet size used by the MCU
                    // update model: 5 gives 201 bytes per packet, 1 gives 20. Any other value
                    // leaves the current settings unchanged.
                    if (data[data.length - 1] == 5) {
                        ModelMcu2DeviceBase.BLE_SEND_DATA_LEN_MAX = 201;
                        ModelMcu2DeviceBase.sleeptime = 10;

                    } else if (data[data.length - 1] == 1) {
                        ModelMcu2DeviceBase.BLE_SEND_DATA_LEN_MAX = 20;
                        ModelMcu2DeviceBase.sleeptime = 10;
                    }
                }
            }
        }

        // Fires after each queued write. The broadcast happens before the queue is advanced,
        // whatever the status.
        @Override   //写回调
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {


            // 广播写成功。
            BroadcastSender.broadcastUpdate("com.example.bluetooth.le.ACTION_Watch_Write", characteristic.getValue());
            Log.i(TAG, "CharacteristicWrite " + Arrays.toString(characteristic.getValue()));

            Log.i(TAG, "broadcastTest " + Arrays.toString(characteristic.getValue()));
            Log.i(TAG, "sendCmdList.size() is " + sendCmdList.size());

            if (sendCmdList == null) {
                return;
            }
            if (sendCmdList.size() == 0) {
                Log.i(TAG, "sendCmdList.size() == 0");
                return;
            }

            // 移除已发送的命令，继续发送下一条。
            boolean hasNext;
            // Removing the head and checking what is left happen under one lock. That way
            // addSendCmd, which only starts a write when it finds the list empty, never disagrees
            // with this callback. Example: queue [A, B]; A completes, A is removed, B is left, so
            // B is sent.
            synchronized (sendCmdList) {
                sendCmdList.remove(0);
                hasNext = sendCmdList.size() != 0;
            }
            if (hasNext) {
                sendOneCmd();
                Log.i(TAG, "sendOneCmd");
            }
        }

        // Decodes first, then asks for a fresh RSSI. The reply arrives later in onReadRemoteRssi,
        // so frames in this notification carry the RSSI from the earlier read.
        @Override    // value改变回调(通知)
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            byte[] value = characteristic.getValue();
            Log.i(TAG, "onCharacteristicChanged" + Arrays.toString(value));

            // 数据解包。
            dataDecomposition(value);

            bleGatt.readRemoteRssi();

        }

        @Override
        public void onServicesDiscovered    //服务发现回调，发现了新服务
                (BluetoothGatt gatt, int status) {
            // A failed discovery leaves sending disabled and the characteristics unset.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            long nowTime = System.currentTimeMillis();
            if ((nowTime - lastServiceDiscoverTime) < 100) {
                return;
            }
            // 连接成功。
            deviceInfo.connectSuccess();

            // Both characteristics come from the same custom service.
            BluetoothGattCharacteristic bgcReceive = getBgcReceive();
            BluetoothGattCharacteristic bgcSend = getBgcSend();
            deviceInfo.setBgcReceive(bgcReceive);
            deviceInfo.setBgcSend(bgcSend);

            // 开启通知。
            setCharacteristicNotification(bgcReceive, true);

            // 发送广播。
            BroadcastSender.broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            Log.i(TAG, "broadcast ACTION_GATT_CONNECTED");
            // 记录本次时间。
            lastServiceDiscoverTime = nowTime;
            // 运行发送命令
            enableSendCmd();

            Log.i(TAG, "onServicesDiscovered");

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Cached only; used as the RSSI value in frame broadcasts.
            RSSI = rssi;
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Resends the current queue head once the descriptor write has finished. The
            // descriptor status is not checked.
            if (cmdWriteRefused) {
                cmdWriteRefused = false;
                sendOneCmd();
            }

        }
    };


    /**
     * Writes the queue head but does not remove it; removal happens in onCharacteristicWrite. If
     * sending is disabled, the command stays unsent until the queue is cleared.
     */
    private void sendOneCmd() {
        Log.i("jingjing", "" + sendCmdAble);
        if (!sendCmdAble) {
            return;
        }

        if (sendCmdList == null) {
            return;
        }

        if (sendCmdList.size() == 0) {
            return;
        }
        BluetoothGattCharacteristic cmd = sendCmdList.get(0);
        // Sets the write type on the queued characteristic object itself, so each command is
        // written without response.
        cmd.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        Log.d(TAG,"send one cmd: thread is "+Thread.currentThread().getName());
        writeCharacteristic(cmd);
    }


    /**
     * Called after service discovery; it does not start any write by itself.
     */
    public void enableSendCmd() {
        sendCmdAble = true;
    }

    /**
     * Also clears cmdWriteRefused, so a later onDescriptorWrite will not resend anything from a
     * queue that was emptied.
     */
    public void disableSendCmd() {
        sendCmdAble = false;
        cmdWriteRefused = false;
        sendCmdList.clear();
        Log.i("jingjing", "sendcmdlistclear" + sendCmdList.size());
    }

    /**
     * Commands are silently dropped while sending is disabled. A write starts here only when the
     * queue was empty; otherwise the chain of onCharacteristicWrite callbacks sends it in turn.
     */
    public void addSendCmd(BluetoothGattCharacteristic cmd) {
        Log.i(TAG, "add Characteristic" + Arrays.toString(cmd.getValue()));

        Log.i(TAG,"sendCmdList.size() is "+sendCmdList.size());
        Log.i("jingjing", "addSendCmd:sendCmdAble"+sendCmdAble+"sendCmdList.size()"+sendCmdList.size());
        if (!sendCmdAble) {
            return;

        }

        if (sendCmdList == null) {
            return;
        }

        boolean wasEmpty;
        synchronized (sendCmdList) {
            wasEmpty = sendCmdList.size() == 0;
            sendCmdList.add(cmd);
        }
        if (wasEmpty) {
            sendOneCmd();
        }

    }

    /**
     * Feeds the parser one byte at a time; addData returns true when a full frame has been
     * assembled. One notification can carry several frames, and a partial frame carries over into
     * the next notification.
     */
    public void dataDecomposition(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (bleDataExtract.addData(data[i])) {
                // 获取数据内容。
                int cmd = bleDataExtract.getCmd();
                boolean crc = bleDataExtract.getCRC();
                // The payload is read in DataStoreMode.SMALL_ENDING before dispatch.
                byte[] resultByte = bleDataExtract.getResultByte(DataStoreMode.SMALL_ENDING);
                Log.i(TAG, "extracted data is " + Arrays.toString(resultByte));

                // Some codes pass the CRC result on to receivers; 0x17 is broadcast only when the
                // CRC passes. An unknown code is not broadcast, but the parser is still reset
                // below.
                switch (cmd) {
                    case 0x05:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.05", resultByte, RSSI, crc);
                        break;
                    case 0x04:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.04", resultByte, RSSI, crc);
                        break;
                    case 0x16:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.16", resultByte, RSSI);
                        break;
                    case 0x17:
                        if (crc)
                            BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.17", resultByte, RSSI);
                        break;
                    case 0x08:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.08", resultByte, RSSI, crc);
                        break;
                    case 0x10:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.10", resultByte, RSSI);
                        break;
                    case 0x09:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.09", resultByte, RSSI);
                        break;
                    case 0x07:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.07", resultByte, RSSI, crc);
                        break;
                    case 0x01:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.01", resultByte, RSSI);
                        break;
                    case 0x13:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.13", resultByte, RSSI);
                        break;
                    case 0x24:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.24", resultByte, RSSI);
                        break;
                    case 0x36:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.36", resultByte, RSSI);
                        break;
                    case 0x37:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.37", resultByte, RSSI);
                        break;
                    case 0x30:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.30", resultByte, RSSI);
                        break;
                    case 0x31:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.31", resultByte, RSSI);
                        break;
                    case 0x32:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.32", resultByte, RSSI);
                        break;
                    case 0x33:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.33", resultByte, RSSI);
                        break;
                    case 0X20:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.20", resultByte, RSSI);
                        Log.i("broadcastTest", "ACTION_CMD_20,get" + " battery power");
                        break;
                    case 0X11:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.11", resultByte, RSSI);
                        Log.i("broadcastTest", "ACTION_CMD_11,get" + " firmversion");
                        break;
                    case 0X0F:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.0F", resultByte, RSSI,crc);
                        break;
                    case 0X2A:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.2A", resultByte, RSSI);
                        Log.i("jing", "backpower");
                        break;
                    case 0x7f:
                        BroadcastSender.broadcastUpdate("com.spaceon.xdsh.cmd.7F", resultByte, RSSI);
                        break;
                                       }
                // Resets the parser so the next byte starts a new frame.
                this.bleDataExtract.initialize();
            }
        }
    }

    // 初始化ble服务。
    public boolean initialize() {
        if (bleManager == null) {
            bleManager = (BluetoothManager) app.getSystemService(app.BLUETOOTH_SERVICE);
            if (bleManager == null) {
                Log.i(TAG, "BluetoothManager无法初始化！");
                return false;
            }
        }

        bleAdapter = bleManager.getAdapter();
        if (bleAdapter == null) {
            Log.i(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    //销毁资源，断开连接
    public void destroy() {
        // Disconnects and closes the handle, but, unlike close(), leaves bleGatt and deviceInfo as
        // they are.
        bleGatt.disconnect();
        bleGatt.close();
    }


    // 连接指定address设备。
    public boolean connectDevice(final String address) {
        if (address == null) {
            Log.i(TAG, "连接地址为空.");
            return false;
        }

        if (bleAdapter == null || !bleAdapter.isEnabled()) {
            Log.i(TAG, "BluetoothAdapter不可用.");
            return false;
        }

        // Only one connection at a time: refused unless deviceInfo reports DISCONNECTED.
        if (deviceInfo.getConnectState() != DeviceInfo.BLEConnectState.DISCONNECTED) {
            Log.i(TAG, "蓝牙已经连接或正在连接！");
            return false;
        }

        final BluetoothDevice device = bleAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.i(TAG, "device不能初始化！");
            return false;
        }

        // 连接本地device ，connectGatt()函数第二个参数 设置为true就可以自动 重连。 第三个参数就是上面的回调函数。
        bleGatt = device.connectGatt(app, false, mGattCallback);
        Log.i(TAG, "gatt is " + bleGatt.hashCode() + " connect");
        deviceInfo.setConnectState(DeviceInfo.BLEConnectState.CONNECTING);
        return true;
    }

    /**
     * Only requests the disconnect; resources are released later, when the DISCONNECTED callback
     * calls close().
     */
    public void disconnect() {
        Log.i(TAG, "do disconnect");
        if (bleGatt == null) {
            Log.i(TAG, "bleGatt is null");
            return;
        }

        bleGatt.disconnect();
        Log.i(TAG, "device disconnect");
    }


    /**
     * A second call does nothing, because bleGatt is already null by then.
     */
    public void close() {
        Log.i(TAG, "do close");
        if (bleGatt == null) {
            return;
        }
        bleGatt.close();
        bleGatt = null;
        deviceInfo.clear();

    }

    /*****************************************操作characteristic方法**************************************************/
    // 读数据。
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }
        if (bleGatt == null) {
            return;
        }
        bleGatt.readCharacteristic(characteristic);
        Log.i(TAG, "readCharacteristic");

    }

    //写数据
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }

        if (bleGatt == null) {
            return;
        }
        // A false return means the stack would not queue the write, for example while a descriptor
        // write is pending. The flag makes onDescriptorWrite resend the queue head.
        if (!bleGatt.writeCharacteristic(characteristic)) {
            cmdWriteRefused = true;
        }
        Log.i(TAG, "do Write CharacteristicWrite " + Arrays.toString(characteristic.getValue()));
        Log.d(TAG,"send one cmd: thread is "+Thread.currentThread().getName());
    }


    // 获取通知属性 ,进入状态监听。
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Notifications need two steps: the local call enables delivery to mCallback, and the
        // client configuration descriptor write asks the device to start sending.
        if (bleAdapter == null || bleGatt == null) {
            return;
        }
        if (characteristic == null) {
            return;
        }

        bleGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDS.CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        bleGatt.writeDescriptor(descriptor);
    }

    // 获取服务characteristic
    private BluetoothGattCharacteristic getBgcReceive() {
        BluetoothGatt bg = bleGatt;
        if (bg == null) {
            return null;
        }
        return bg.getService(UUIDS.HOLLO_SERVICE).getCharacteristic(UUIDS.HOLLO_DATA_RECEIVE);
    }

    // 获取服务characteristic。
    private BluetoothGattCharacteristic getBgcSend() {
        BluetoothGatt bg = bleGatt;
        if (bg == null) {
            return null;
        }
        return bg.getService(UUIDS.HOLLO_SERVICE).getCharacteristic(UUIDS.HOLLO_DATA_SEND);
    }

    /**
     * Returns the software revision characteristic for readCharacteristic; its read result is only
     * logged by onCharacteristicRead.
     */
    public BluetoothGattCharacteristic getSoftRev() {
        BluetoothGatt bg = bleGatt;


        if (bg == null) {
            return null;
        }

        return bg.getService(UUIDS.DEVICE_SERVICE).getCharacteristic(UUIDS.SOFTREV_CHAR);

    }

    public BluetoothGattCharacteristic getSN() {
        BluetoothGatt bg = bleGatt;
        if (bg == null) {
            return null;
        }
        // Unlike getSoftRev and getPNPID, checks that the device information service exists before
        // looking up the characteristic.
        if (bg.getService(UUIDS.DEVICE_SERVICE) == null) {
            Log.i(TAG, "BluetoothGattService is null");

            return null;
        }
        BluetoothGattCharacteristic sn = bg.getService(UUIDS.DEVICE_SERVICE).getCharacteristic(UUIDS.SN);
        return sn;

    }

    /**
     * Reading this characteristic sets the MCU update packet size in onCharacteristicRead.
     */
    public BluetoothGattCharacteristic getPNPID() {
        BluetoothGatt bg = bleGatt;
        if (bg == null) {
            return null;
        }
        BluetoothGattCharacteristic pnpid = bg.getService(UUIDS.DEVICE_SERVICE).getCharacteristic(UUIDS.PNPID);
        return pnpid;
    }

}
