/*
 * Runs a staged firmware upload to a BLE device as one RxJava chain: a name command sent under a
 * timeout, a head command, the binary data pushed by a subclass with progress, and an end command,
 * then success or failure through IMcuUpdateCallback. Each stage is a Flowable whose emitter is
 * kept in a field, and the chain leaves that stage only when a value is emitted on it. Commands go
 * out in chunks of at most BLE_SEND_DATA_LEN_MAX bytes, one chunk for each write-acknowledge
 * broadcast, through the shared eSendOneItem emitter. start registers that broadcast receiver;
 * destroy unregisters it and disposes the timer, the chunk sender and the chain.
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
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.Share.XdshApplication;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

public abstract class ModelMcu2DeviceBase implements IModelMcu2Device {
    private static final String TAG = "ModelMcu2DeviceBase";

    IMcuUpdateCallback updateCallback;

    XdshApplication app;

    /**
     * Split by the constructor to get mcuName, and passed unchanged to sendData.
     */
    String address;
    //BIN 文件提供
    RandomAccessFile rf;
    FileChannel fc;
    MappedByteBuffer out;

    public static int dataPieceLen = 0;

    int binSendNum;//发送的数据包个数

    int remainder;//如果不能被整除，剩余的字节数

    /**
     * Milliseconds slept before every chunk write; static, so it applies to every instance.
     */
    public static int sleeptime = 10;

    //设备的MCU名称
    String mcuName;

    int binIndex = 0;

    //上一次记录的发送位置
    int lastSendPointer = 0;

    /**
     * Each stage sets this on entry, and both terminal handlers of the chain reset it to NONE.
     */
    McuUpdateState state;//对应当前的状态
    /**
     * True from the first chunk of the head command until its last chunk is acknowledged; it keeps
     * the head stage from starting a second head transfer.
     */
    boolean sendingHead;

    /**
     * Largest chunk per BLE write in bytes; a 45-byte command goes out as 20, 20 and 5.
     */
    public static int BLE_SEND_DATA_LEN_MAX=20;
    Disposable disposeSendMcu;//整个升级流程 dispose
    Disposable disposeSendData;//data 一次全部发送 dispose
    Disposable disposeRepeat;//重复发送 dispose
    Disposable disposeOneItem;//单条命令发送 dispose
    FlowableEmitter eSendBin;
    /**
     * Emitters of the name, head and end stages; the chain moves past a stage only when its
     * emitter emits, and any value from the end stage counts as success.
     */
    FlowableEmitter eSendHeadAll;
    FlowableEmitter eSendYModernAll;
    FlowableEmitter eSendEndAll;

    FlowableEmitter eSendOneItem; //发送一条完整命令
    /**
     * Shared by every command, so only one command may be chunked at a time; reset to 0 when the
     * current command completes.
     */
    int sendOneItemPointer;//当前命令已发送的字节数


    /**
     * mcuName is the last '/'-separated segment of address, e.g. "fw/abc.bin" gives "abc.bin";
     * split drops trailing empty strings, so "fw/abc.bin/" gives the same.
     */
    public ModelMcu2DeviceBase(IMcuUpdateCallback callback, String address) {
        this.updateCallback = callback;
        this.app = XdshApplication.getInstance();
        this.sendOneItemPointer = 0;
        this.address = address;
        String[] nS = address.split("\\/");
        this.mcuName = nS[nS.length - 1];

        this.state = McuUpdateState.NONE;
        this.sendingHead = false;
    }

    /**
     * 初始化完成，开始调用此方法进行数据的更新
     */
    @Override
    public void start() {
        // destroy unregisters the receiver registered here, so destroy or suspend must only follow
        // start.
        send2Device(address);
        SystemCall.registerAppReceiver(app, dataOnWriteReceiver, getFilter());
    }

    /**
     * 更新过程中系统终止更新流程，执行此方法
     */
    @Override
    public void suspend() {
        // Tears down like destroy; neither onFail nor onSuccess is called.
        destroy();
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy");
        //关闭系统回调
        app.unregisterReceiver(dataOnWriteReceiver);

        // Emitters are dropped without being completed; the disposals below cancel their
        // subscriptions.
        if (eSendOneItem != null) {
            eSendOneItem = null;
        }

        if (eSendBin != null) {
            eSendBin = null;
        }
        if (eSendEndAll != null) {
            eSendEndAll = null;
        }
        if (eSendHeadAll != null) {
            eSendHeadAll = null;
        }
        if (eSendYModernAll != null) {
            eSendYModernAll = null;
        }
        if (eSendBin != null) {
            eSendBin = null;
        }


        // After these disposals the receiver finds no emitter, so late write acknowledgements send
        // nothing.
        if (disposeOneItem != null) {
            disposeOneItem.dispose();
            disposeOneItem = null;
        }

        if (disposeRepeat != null) {
            disposeRepeat.dispose();
            disposeRepeat = null;
        }

        if (disposeSendMcu != null) {
            disposeSendMcu.dispose();
            disposeSendMcu = null;
        }
        Log.i(TAG, "destroy done");
    }

    /**
     * The subclass must emit Float progress on the given emitter; every value goes to onProcess
     * and any value >= 1 starts the end stage.
     */
    abstract void sendData(String address, FlowableEmitter eSendBin);//发送数据，要由子类实现

    //组装Bin数据包
    abstract byte[] composeBinPackage(int i, byte[] buf);

    abstract byte[] getHead();

    abstract byte[] getEnd();

    /**
     * Called on success, before onSuccess and destroy.
     */
    abstract void lastSend();


    /**
     * 发送bin文件
     *
     * @param address
     */
    private void send2Device(String address) {
        // onInitial fires on the caller's thread before any stage; the chain itself subscribes on
        // an IO thread.
        updateCallback.onInitial();
        disposeSendMcu = Flowable.create(new FlowableOnSubscribe<Integer>() {//发送Ymodern命令
            @Override
            public void subscribe(FlowableEmitter<Integer> e) throws Exception {
                // Name stage: starts a 10-second timeout through sendRepeat and stores its
                // emitter; the head stage begins only once a value is emitted on eSendYModernAll.
                state = McuUpdateState.SENDYMODERN;
                Log.i(TAG, "发送Ymodern协议");
                sendRepeat(getYmodern(), 10, McuSendType.Y_MODERN);
                eSendYModernAll = e;
            }
        }, BackpressureStrategy.DROP).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Integer, Publisher<Integer>>() {
                    @Override
                    public Publisher<Integer> apply(Integer integer) throws Exception {
                        return Flowable.create(new FlowableOnSubscribe() {   //发送头文件
                            @Override
                            public void subscribe(FlowableEmitter eSendbin) throws Exception {
                                state = McuUpdateState.SENDHEAD;
                                Log.i(TAG, "发送头文件");
                                // The head goes out without a completion emitter, so finishing it
                                // does not advance the chain; that waits for a value on
                                // eSendHeadAll.
                                if (!sendingHead) {
                                    sendOneItem(getHead(), McuSendType.HEAD);
                                }
                                eSendHeadAll = eSendbin;
                            }
                        }, BackpressureStrategy.DROP);
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Function<Integer, Publisher<Float>>() {
                    @Override
                    public Publisher<Float> apply(Integer integer) throws Exception {

                        return Flowable.create(new FlowableOnSubscribe() {   //发送数据
                            @Override
                            public void subscribe(FlowableEmitter eSendbin) throws Exception {
                                state = McuUpdateState.SENDBIN;
                                Log.i(TAG, "发送数据");
                                // Waits 500 ms, then hands the data emitter to the subclass, which
                                // emits progress values on it.
                                Thread.sleep(500);
                                sendData(address, eSendbin);
                            }
                        }, BackpressureStrategy.DROP);
                    }
                }).map(new Function<Float, Float>() {   //计算更新进度
                    @Override
                    public Float apply(Float aFloat) throws Exception {
                        // Every progress value is reported, including those below 1.
                        updateCallback.onProcess(aFloat);
                        return aFloat;
                    }
                }).filter(new Predicate<Float>() {  //进度为1时，数据发送完成
                    @Override
                    public boolean test(Float f) throws Exception {
                        // Only completion values pass; each value >= 1 that arrives starts its own
                        // end stage.
                        return f >= 1;
                    }
                }).observeOn(Schedulers.io())
                .flatMap(new Function<Float, Publisher<Integer>>() {
                    @Override
                    public Publisher<Integer> apply(Float aFloat) throws Exception {
                        state = McuUpdateState.SENDEND;
                        Log.i(TAG, "发送结束命令");
                        // The end command gets a 2-second timeout; the chain then waits for a
                        // value on eSendEndAll.
                        Thread.sleep(500);
                        return Flowable.create(new FlowableOnSubscribe() {   //发送结束命令
                            @Override
                            public void subscribe(FlowableEmitter eSendbin) throws Exception {
                                Log.i("FINDBUG", "发送结束命令\n" + getHead());
                                sendRepeat(getEnd(), 2, McuSendType.END);

                                eSendEndAll = eSendbin;

                            }
                        }, BackpressureStrategy.DROP);
                    }
                }).observeOn(Schedulers.io())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer defaultValue) throws Exception {
                        // lastSend runs first, then onSuccess, then destroy tears everything down.
                        state = McuUpdateState.NONE;
                        lastSend();
                        updateCallback.onSuccess();
                        destroy();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error from any stage ends up here and reports failure once for the
                        // whole chain.
                        state = McuUpdateState.NONE;
                        updateCallback.onFail();
                        destroy();
                    }
                });
    }
    /**
     * Number of sends per sendRepeat call; with 1, the command goes out only at the first tick.
     */
    private static int RETRY_TIMES =1;
    private byte[] getYmodern() {

        // replace removes every ".bin" occurrence, not only a suffix; getBytes uses the platform
        // default charset.
        String name = mcuName.replace(".bin", "");
        byte[] ymodern = name.getBytes();
        // Layout: four fixed leading bytes, then the name bytes, then one checksum byte, so the
        // length is the name length plus 5.
        byte[] sendData = new byte[ymodern.length + 5];

        sendData[0] = (byte) 0x55;
        sendData[1] = (byte) 0xAA;
        sendData[2] = (byte) 0x17;
        sendData[3] = (byte) 0x8b;

        for (int i = 0; i < ymodern.length; i++) {
            sendData[i + 4] = ymodern[i];
        }
        // Sums the signed values of all bytes except the checksum slot; the low 8 bits equal those
        // of the unsigned sum. For name "A": 0x55+0xAA+0x17+0x8B+0x41 = 482, low byte 0xE2.
        int sum = 0;
        for (int i = 0; i < sendData.length - 1; i++) {
            sum = sum + sendData[i];
        }

        // The checksum is the bitwise NOT of that low byte, so 0xE2 gives 0x1D.
        sendData[sendData.length - 1] = (byte) ((byte) (~sum) & 0xFF);
        return sendData;
    }
    public void sendOneItem(byte[] data, McuSendType type){
        sendOneItem(data,type,null);
    }
    /**
     * Sends data in chunks of up to BLE_SEND_DATA_LEN_MAX bytes. The first chunk goes out at once,
     * and each later chunk is sent when the write-acknowledge broadcast calls onNext on
     * eSendOneItem. For 45 bytes the chunks are 20, 20 and 5, and the fourth onNext, after the
     * last write is acknowledged, completes the command and signals e if it is not null.
     */
    public void sendOneItem(final byte[] data, final McuSendType type,final FlowableEmitter e) { //一条完整的命令
        final int dataLen=data.length;
        disposeOneItem = Flowable.create(new FlowableOnSubscribe<Integer>() {
            @Override
            public void subscribe(FlowableEmitter<Integer> e) throws Exception {
                eSendOneItem = e;
                // The subscriber has no scheduler, so this sends the first chunk on the
                // subscribing thread before returning.
                eSendOneItem.onNext(1);//发送一条完整的命令
                if (type == McuSendType.HEAD) {
                    sendingHead = true;
                }
            }
        }, BackpressureStrategy.DROP).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                // lastSendPointer serves only this log, which flags the shared pointer having
                // moved backwards since the previous chunk.
                if(sendOneItemPointer<lastSendPointer){
                    Log.i(TAG,"sendOneItemPointer is "+sendOneItemPointer+"lastSendPointer:" +lastSendPointer);
                }
                lastSendPointer=sendOneItemPointer;

                // Every byte has been sent, so this onNext is the acknowledgement of the last
                // chunk; the pointer is reset for the next command before the rest of the
                // teardown.
                if ((dataLen - sendOneItemPointer) <= 0) {
                    sendOneItemPointer = 0;
                    if (disposeOneItem != null) {
                        disposeOneItem.dispose();
                        disposeOneItem = null;
                    }
                    if (eSendOneItem != null) {
                        eSendOneItem = null;
                    }
                    if (e != null) {
                        e.onNext(1);
                    }
                    if (type == McuSendType.HEAD) {
                        sendingHead = false;
                    }
                    return;
                }


                byte[] bData;
                // A final partial chunk copies only the remaining bytes; otherwise a full chunk is
                // copied.
                if ((dataLen - sendOneItemPointer) < BLE_SEND_DATA_LEN_MAX) {
                    bData = new byte[dataLen - sendOneItemPointer];
                    System.arraycopy(data, sendOneItemPointer, bData, 0, dataLen - sendOneItemPointer);
                } else {
                    bData = new byte[BLE_SEND_DATA_LEN_MAX];
                    System.arraycopy(data, sendOneItemPointer, bData, 0, BLE_SEND_DATA_LEN_MAX);
                }
                // Sleeps sleeptime ms on the emitting thread before each write.
                Thread.sleep(sleeptime);
                APPSendData.sendRawData(DeviceInfo.getInstance().getBgcSend(), BleManager.getInstance(), bData);
                Log.i(TAG, "发送数据 " + Arrays.toString(bData));
                // Advances by the bytes actually sent, so the next acknowledgement sends the next
                // slice.
                sendOneItemPointer += bData.length;
            }

        });
    }

    /**
     * Works as a timeout. interval emits tick 0 at once and tick 1 after time seconds, and
     * take(RETRY_TIMES + 1) stops there. Only ticks below RETRY_TIMES send, so with RETRY_TIMES =
     * 1 the command goes out once. When tick 1 completes the timer, the update is destroyed and
     * fails, unless destroy disposed disposeRepeat first. Each call overwrites disposeRepeat, so
     * destroy disposes only the latest timer.
     */
    private void sendRepeat(final byte[] data, int time, final McuSendType type) {
        disposeRepeat = Flowable.interval(0, time, TimeUnit.SECONDS)
                .take(RETRY_TIMES + 1)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        Log.i(TAG, "repeat " + aLong + "   :" + RETRY_TIMES);
                        if (aLong < RETRY_TIMES) {
                            sendOneItem(data, type);
                            Log.i(TAG, "repeat sendOneItem once");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        destroy();
                        updateCallback.onFail();
                    }
                });
    }

    /**
     * Matches only the write-acknowledge action that the receiver below checks.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_Watch_Write");
        return filter;
    }

    BroadcastReceiver dataOnWriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.example.bluetooth.le.ACTION_Watch_Write")) {
                // Read into a local so the field cannot be cleared by a completing command between
                // the null check and onNext.
                FlowableEmitter emitter = eSendOneItem;
                if (emitter != null) {
                    Log.i(TAG, "eSendOneItem.onNext");
                    emitter.onNext(1);
                }
            }
        }
    };
}
