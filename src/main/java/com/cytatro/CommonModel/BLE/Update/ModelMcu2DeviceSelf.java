/*
 * Streams an MCU firmware file to a Bluetooth device as framed packets, building on the stage
 * sequencing, subscriptions and emitters kept in ModelMcu2DeviceBase. getHead, composeBinPackage
 * and getEnd build frames that start 0x55 0xAA, hold the frame size minus 3 in byte 2, the command
 * 0x89 and a 4-byte little-endian index, and end with a byte from BluetoothUtil.crcGenerator.
 * sendData memory-maps the file and starts an RxJava chain that reads 192-byte pieces in order and
 * sends each through sendOneItem; for each completed item it reports progress and asks for the
 * next piece. mcuUpdateReceiver turns device replies into signals on the stage emitters and
 * records resend requests, which the chain acts on at its next step by rewinding the mapped
 * buffer. start registers that receiver and destroy unregisters it.
 */
package com.cytatro.CommonModel.BLE.Update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cytatro.Been.Enumeration.McuSendType;
import com.cytatro.Been.Enumeration.McuUpdateState;
import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Share.BLE.APPSendData;
import com.cytatro.Share.BLE.BleManager;
import com.cytatro.Share.Utils.BluetoothUtil;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.SystemCall;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.reactivestreams.Publisher;

public class ModelMcu2DeviceSelf extends ModelMcu2DeviceBase
{
    private static final String TAG = "ModelMcu2DeviceSelf";

    /**
     * Total byte count written little-endian into bytes 8 to 11 of the header; it comes from the
     * constructor, not from the mapped file.
     */
    int size;
    /**
     * Set by mcuUpdateReceiver on a 0x81 error reply and cleared by the send chain once it has
     * restarted from the reported packet.
     */
    boolean requestReSend;

    public ModelMcu2DeviceSelf(IMcuUpdateCallback call, String filePath, int size)
    {
        super(call, filePath);
        // Payload bytes per data packet; sendData derives the packet count from it, and
        // sendRetrospect uses it to turn a packet offset into a buffer position.
        dataPieceLen = 192;
        this.size = size;
        requestReSend = false;
    }


    /**
     * Builds the index-0 header frame: 12 fixed bytes, the mcuName bytes, a 0x00 byte and the
     * check byte. With an 8-byte name the frame is 22 bytes and byte 2 holds 19. The check byte is
     * computed while the last slot is still 0.
     */
    @Override
    public byte[] getHead()
    {
        byte[] sendBytes;

        byte[] filenameBytes = mcuName.getBytes();

        int length = 12 + filenameBytes.length + 2;

        sendBytes = new byte[length];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) (11 + filenameBytes.length);
        sendBytes[3] = (byte) 0x89;
        sendBytes[4] = (byte) 0x00;
        sendBytes[5] = (byte) 0x00;
        sendBytes[6] = (byte) 0x00;
        sendBytes[7] = (byte) 0x00;
        sendBytes[8] = (byte) size;
        sendBytes[9] = (byte)(size >> 8);
        sendBytes[10] = (byte)(size >> 16);
        sendBytes[11] = (byte)(size >> 24);
        System.arraycopy(filenameBytes, 0, sendBytes, 12, filenameBytes.length);
        sendBytes[length - 2] = (byte) 0x00;
        sendBytes[length - 1] = BluetoothUtil.crcGenerator(sendBytes);

        return sendBytes;
    }

    /**
     * Wraps one payload in a frame of payload length plus 9 bytes: 8 header bytes, the payload
     * from offset 8, and a trailing check byte. A full 192-byte piece gives a 201-byte frame with
     * 198 in byte 2. The index is 1-based because sendMcuBinOffset passes offset plus 1, which
     * leaves 0 for the header.
     */
    @Override
    public byte[] composeBinPackage(int index, byte[] data)
    {
        int dataBaoLength = 6 + data.length + 3;
        byte[] sendBytes = new byte[dataBaoLength];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) (dataBaoLength - 3);
        sendBytes[3] = (byte) 0x89;
        sendBytes[4] = (byte) (index);
        sendBytes[5] = (byte) (index >> 8);
        sendBytes[6] = (byte) (index >> 16);
        sendBytes[7] = (byte) (index >> 24);
        int dataIndex = 8;
        System.arraycopy(data, 0, sendBytes, dataIndex, data.length);
        sendBytes[dataBaoLength - 1] = BluetoothUtil.crcGenerator(sendBytes);
        Log.i(TAG, "组包为 " + Arrays.toString(sendBytes));

        Log.i("FINDBUG", "组包为 " + Arrays.toString(sendBytes));

        return sendBytes;
    }

    /**
     * Builds the 9-byte end frame, whose index is binSendNum + 1, one past the last data packet.
     * In binSendNum + 1 >> 8 the shift applies to the sum because + binds tighter than >>. With 6
     * data packets the index bytes are 7, 0, 0, 0.
     */
    @Override
    public byte[] getEnd()
    {
        byte[] sendBytes = new byte[9];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) 0x06;
        sendBytes[3] = (byte) 0x89;
        sendBytes[4] = (byte) (binSendNum + 1);
        sendBytes[5] = (byte) (binSendNum + 1 >> 8);
        sendBytes[6] = (byte) (binSendNum + 1 >> 16);
        sendBytes[7] = (byte) (binSendNum + 1 >> 24);
        sendBytes[8] = BluetoothUtil.crcGenerator(sendBytes);
        return sendBytes;
    }

    /**
     * Maps the whole file read-only and splits it into binSendNum pieces. The last piece holds
     * remainder bytes when the length is not a multiple of dataPieceLen. A 1000-byte file gives 6
     * packets: five of 192 bytes and one of 40. If opening or mapping fails, the error goes to
     * emitterSendBin and nothing is sent.
     */
    @Override
    public void sendData(String filePath, FlowableEmitter emitterSendBin)
    {

        this.emitterSendBin = emitterSendBin;

        long len;
        try
        {
            rf = new RandomAccessFile(filePath, "r");
            fc = rf.getChannel();
            out = fc.map(FileChannel.MapMode.READ_ONLY, 0, rf.length());
            len = rf.length();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            len = 0;
            emitterSendBin.onError(e);
            return;
        }

        binSendNum = (int) (len % dataPieceLen != 0 ? len / dataPieceLen + 1 : len / dataPieceLen);
        remainder = (int) (len % dataPieceLen);


        // The buffer position is 0 here, which matches offset 0.
        sendMcuBinOffset(0, emitterSendBin);
    }

    //回溯发送
    private void sendRetrospect(int index, boolean reSend)
    {
        //取消所有发送数据
        app.unregisterReceiver(dataOnWriteReceiver);

        // Dropping eSendBin makes a pending accept return instead of asking for another piece.
        // Disposing both subscriptions stops the old chain before a new one is built.
        eSendBin = null;
        eSendOneItem = null;
        if (disposeOneItem != null)
        {
            disposeOneItem.dispose();
            disposeOneItem = null;
        }
        if (disposeSendData != null)
        {
            disposeSendData.dispose();
            disposeSendData = null;
        }
        try
        {
            // Blocks the calling thread for 500 ms between teardown and restart; an interrupt is
            // ignored and the restart still happens.
            Thread.sleep(500);
        }
        catch (Exception e)
        {
        }

        //回溯发送数据
        if (reSend)
        {
            // Only a resend moves the buffer. A periodic restart resumes where the sequential
            // reads left it, which is already index times dataPieceLen.
            if (out != null)
                ((Buffer) out).position(dataPieceLen * index);
        }

        //重置发送指针
        sendOneItemPointer = 0;


        // The write receiver is registered again only after the old chain is gone; sending then
        // resumes at index.
        SystemCall.registerAppReceiver(app, dataOnWriteReceiver, new IntentFilter(
                "com.example.bluetooth.le.ACTION_Watch_Write"));

        sendMcuBinOffset(index, emitterSendBin);
    }


    /**
     * Progress emitter passed to sendData; it is kept so that a restarted chain reports to the
     * same place.
     */
    FlowableEmitter emitterSendBin;
    //发送数据的订阅
    private void sendMcuBinOffset(int index, FlowableEmitter flowEmitter)
    {

        // binIndex counts finished packets from here; the outer Flowable emits it once on
        // subscribe to request the first piece.
        binIndex = index;

        // With DROP, an offset emitted while downstream has no demand is discarded rather than
        // buffered.
        disposeSendData = Flowable.create(new FlowableOnSubscribe<Integer>()
        {
            @Override
            public void subscribe(FlowableEmitter<Integer> eSendBin) throws Exception
            {
                // Stored so accept can emit the next offset; sendRetrospect and destroy clear it
                // to stop the loop.
                ModelMcu2DeviceSelf.this.eSendBin = eSendBin;
                eSendBin.onNext(binIndex);
            }
        }, BackpressureStrategy.DROP).flatMap(new Function<Integer, Publisher<Integer>>()
        {
            @Override
            public Publisher<Integer> apply(Integer offsetSend) throws Exception
            {

                return Flowable.create(new FlowableOnSubscribe() {
                    @Override
                    public void subscribe(FlowableEmitter emitter) throws Exception
                    {
                        if (binIndex == 128)
                            Log.i(TAG, "binIndex is " + binIndex);

                        int lenOut = 0;
                        if (remainder == 0)
                        {
                            lenOut = dataPieceLen;
                        }
                        else
                        {
                            // Every piece is dataPieceLen bytes except the last when the length is
                            // not a multiple of it; (offsetSend + 1) == binSendNum marks that last
                            // piece.
                            lenOut = (offsetSend + 1) == binSendNum ? remainder : dataPieceLen;
                        }
                        byte[] outBytes = new byte[lenOut];
                        Log.i(TAG, " MappedByteBuffer.position is " + out.position());
                        // get advances the mapped position by lenOut, so data comes from where the
                        // previous read ended; offsetSend sets only the frame index.
                        out.get(outBytes, 0, lenOut);
                        // Each item that sendOneItem emits on this inner emitter reaches accept
                        // below.
                        sendOneItem(composeBinPackage(offsetSend + 1, outBytes), McuSendType.DATA, emitter);

                        Log.i("FINDBUG", "" + offsetSend);

                    }
                }, BackpressureStrategy.DROP);
            }
        }).subscribe(new Consumer<Integer>()
        {
            @Override
            public void accept(Integer integer) throws Exception
            {
                // binIndex now counts finished packets; progress is that count over binSendNum, so
                // 50 of 200 gives 0.25.
                binIndex++;
                Log.i(TAG, "binIndex is " + binIndex);

                flowEmitter.onNext(binIndex / (float)binSendNum);

                // After the last packet both subscriptions are disposed; this chain sends no end
                // frame itself.
                if (binIndex >= binSendNum)
                {
                    if (disposeOneItem != null)
                    {
                        disposeOneItem.dispose();
                        disposeOneItem = null;
                    }
                    if (disposeSendData != null)
                    {
                        disposeSendData.dispose();
                        disposeSendData = null;
                    }
                }
                else
                {
                    if (eSendBin == null) return;

                    // At every 100th packet the chain is torn down and rebuilt at the same offset
                    // without rewinding, unless a resend is pending.
                    if (binIndex % 100 == 0 && !requestReSend)
                    {
                        sendRetrospect(binIndex, false);
                    }
                    else
                    {
                        if(requestReSend)
                        {
                            // Example: after a 0x81 reply for packet 5, the receiver set binIndex
                            // to 4 and the increment above made it 5. Offset 4 is then re-read
                            // from position 768 and sent with frame index 5.
                            sendRetrospect(binIndex - 1, true);
                            requestReSend = false;
                        }
                        else
                            eSendBin.onNext(binIndex);
                    }
                }
            }
        });
    }


    //发送最后一包
    @Override
    public void lastSend()
    {

        // Sends one fixed 6-byte frame with command byte 0xFF through the shared BleManager,
        // without the framing helpers above.
        APPSendData.APPSendDataToWatch(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(),
                new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x03, (byte) 0xFF, (byte) 0x00, (byte) 0x00});

    }


    //广播接受实现 数据回调
    BroadcastReceiver mcuUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // Replies arrive as the byte array in the data extra; a missing or empty array is
            // ignored.
            byte[] data = intent.getByteArrayExtra("data");

            if (data == null) return;

            if (data.length == 0) return;

            //回调是否成功
            if (data.length > 4 && data[1] == 0x00 && data[2] == 0x00 && data[3] == 0x00 && data[4] == 0x00)
            {
                // A reply with bytes 1 to 4 all zero is a stage acknowledgement: 0x00 goes to
                // eSendYModernAll and 0x01 to eSendHeadAll.
                if (data[0] == 0x00)
                {
                    // Retries and the one-item send are cancelled only in the SENDYMODERN state,
                    // but eSendYModernAll is signalled in any state whenever it is set.
                    if (eSendYModernAll != null && state == McuUpdateState.SENDYMODERN)
                    {
                        Log.i(TAG, "eSendYModernAll success!");

                        if (disposeRepeat != null)
                        {
                            disposeRepeat.dispose();
                            disposeRepeat = null;
                        }

                        if (disposeOneItem != null)
                        {
                            disposeOneItem.dispose();
                            disposeOneItem = null;
                        }
                        if (eSendOneItem != null)
                            eSendOneItem = null;
                    }

                    if (eSendYModernAll != null)
                        eSendYModernAll.onNext(1);
                }
                else if (data[0] == 0x01 && eSendHeadAll != null && state == McuUpdateState.SENDHEAD)
                {
                    // 0x01 counts only in the SENDHEAD state with eSendHeadAll set; retries are
                    // stopped before the stage emitter is signalled.
                    if (disposeRepeat != null)
                    {
                        disposeRepeat.dispose();

                        Log.i(TAG, "disposeRepeat.dispose()");

                        disposeRepeat = null;
                    }

                    if (disposeOneItem != null)
                    {
                        disposeOneItem.dispose();

                        Log.i(TAG, "disposeOneItem.dispose()");

                        disposeOneItem = null;
                    }
                    if (eSendOneItem != null)
                        eSendOneItem = null;
                    eSendHeadAll.onNext(1);
                }
            }


            //将本地重设
            if (data[0] == (byte) 0x81)
            {
                Log.i("FINDBUG", "返回错误");

                // For an error reply, bytes 1 to 4 hold the failed 1-based packet index,
                // little-endian. Replies shorter than 5 bytes and indexes outside 1..binSendNum
                // are ignored.
                byte[] index = new byte[4];
                if (data.length < 1 + index.length) return;
                System.arraycopy(data, 1, index, 0, index.length);
                int resendIndex = CommonUtils.bytes2intLE(index);
                if (resendIndex < 1 || resendIndex > binSendNum) return;
                // Set one below the failed packet because accept increments binIndex before it
                // checks requestReSend.
                ModelMcu2DeviceSelf.this.binIndex = resendIndex - 1;

                ModelMcu2DeviceSelf.this.requestReSend = true;

            }
            else if (data[0] == 0x0F && eSendEndAll != null && state == McuUpdateState.SENDEND)
            {
                // For the end acknowledgement the stage emitter is signalled first, and retries
                // and the one-item send are cancelled after, unlike the other branches.
                eSendEndAll.onNext(1);
                if (eSendOneItem != null)
                    eSendOneItem = null;
                if (disposeOneItem != null)
                {
                    disposeOneItem.dispose();
                    disposeOneItem = null;
                }
                if (disposeRepeat != null)
                {
                    disposeRepeat.dispose();
                    disposeRepeat = null;
                }
            }
        }
    };

    /**
     * Registers the reply receiver after super.start, using the single action from getFilter.
     */
    @Override
    public void start()
    {
        super.start();

        SystemCall.registerAppReceiver(app, mcuUpdateReceiver, getFilter());
    }

    /**
     * Unregisters the reply receiver, so start must have run first: Context.unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered. Clearing eSendBin and
     * disposing the subscriptions stops any send chain still running.
     */
    @Override
    public void destroy()
    {
        Log.i(TAG, "destroy");
        super.destroy();
        app.unregisterReceiver(mcuUpdateReceiver);

        eSendBin = null;
        if (disposeOneItem != null)
        {
            disposeOneItem.dispose();
            disposeOneItem = null;
        }
        if (disposeSendData != null)
        {
            disposeSendData.dispose();
            disposeSendData = null;
        }

        Log.i(TAG, "destroy done");
    }

    //ble 广播接收过滤器
    private IntentFilter getFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.spaceon.xdsh.cmd.09");

        return intentFilter;
    }
}
