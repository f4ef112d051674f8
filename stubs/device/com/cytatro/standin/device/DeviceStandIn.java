// Stand-in for the ECG watch (TH8xx, "TH802" with a screen and PIN pairing) or patch (TH9xx) that the
// app reaches over Bluetooth LE (test support, not app code). It lives behind Robolectric's Bluetooth
// shadows: it advertises to LE scans, takes the app's connectGatt, offers the fff0 and 180a services,
// completes every write, answers the app's commands and streams ECG frames, all on its own thread as
// the framework's binder threads would (BleManager posts nothing to a Handler).
package com.cytatro.standin.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public final class DeviceStandIn {

    public static final UUID SERVICE = uuid16("fff0");
    public static final UUID NOTIFY = uuid16("fff1");
    public static final UUID WRITE = uuid16("fff2");
    public static final UUID CCCD = uuid16("2902");
    public static final UUID DEVICE_INFO = uuid16("180a");
    public static final UUID SERIAL = uuid16("2a25");
    public static final UUID SOFT_REV = uuid16("2a28");
    public static final UUID PNP_ID = uuid16("2a50");

    /** Bytes a notification carries (ATT MTU 23 - 3): longer frames span notifications. */
    static final int NOTIFY_CHUNK = 20;
    static final int RSSI = -58;
    /** A write completes at the next connection event, 7.5 ms on (the shortest BLE interval). */
    static final long CONNECTION_INTERVAL_US = 7500;
    private static final String TAG = "DeviceStandIn";
    private static final long ACK_TIMEOUT_MS = 2000;

    /** A command the stand-in answers by a test's or another helper's rule (see onCommand). */
    public interface CommandHandler {
        void handle(byte[] payload);
    }

    private static final Map<String, DeviceStandIn> INSTALLED = new ConcurrentHashMap<>();

    private final Object application;
    private final String name;
    private final String address;
    private final String serial;
    private final boolean watch;
    private final boolean screen;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScheduledExecutorService radio;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DeviceData data = new DeviceData();
    private final Map<Integer, CommandHandler> handlers = new ConcurrentHashMap<>();
    private final List<byte[]> commands = new CopyOnWriteArrayList<>();
    private final AtomicInteger corrupt = new AtomicInteger();
    private final AtomicInteger stallAfter = new AtomicInteger(-1);
    private final AtomicInteger lostPiece = new AtomicInteger(-1);

    private volatile Link link;
    private volatile String firmwareVersion = "1.0.0";
    private volatile int theme = 1;
    private volatile int heartRate = 72;
    private volatile String shownPin;
    private volatile Boolean paired;
    private volatile Throwable radioError;
    private volatile byte[] firmwareImage;
    private final int[] hands = new int[3];

    // Confined to the radio thread.
    private Transfer transfer;
    private ScheduledFuture<?> stream;
    private long liveSn;
    private boolean adjusting;
    private String fwName;
    private int fwSize;
    private int fwNext;
    private int fwAsked;
    private ByteArrayOutputStream fwImage;

    private DeviceStandIn(Context context, String name) {
        this.application = RuntimeEnvironment.getApplication();
        this.name = name;
        this.watch = name.startsWith("TH8");
        this.screen = name.startsWith("TH802");
        int h = name.hashCode();
        this.address = String.format(Locale.US, "C0:D3:%02X:%02X:%02X:%02X",
                (h >>> 24) & 0xFF, (h >>> 16) & 0xFF, (h >>> 8) & 0xFF, h & 0xFF);
        this.serial = name + String.format(Locale.US, "%08d", (h & 0x7FFFFFFF) % 100000000);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
        radio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-" + name);
            t.setDaemon(true);
            return t;
        });
        // What the device holds when it comes out of the box: two earlier measurements and the two
        // days before today.
        long now = data.now();
        data.records.add(new DeviceData.Record(now - 3 * 3600000L, 12, heartRate));
        data.records.add(new DeviceData.Record(now - 2 * 3600000L, 15, heartRate + 8));
        long today = data.midnight(now);
        data.stepDays.add(data.midnight(today - 36 * 3600000L));
        data.stepDays.add(data.midnight(today - 12 * 3600000L));
        radio.scheduleWithFixedDelay(guard(this::advertise), 0, 300, TimeUnit.MILLISECONDS);
    }

    /** Puts a device named like a real one in reach: "TH802" (watch, screen, PIN), "TH8xx", "TH902", "TH9xx". */
    public static DeviceStandIn install(Context context, String name) {
        DeviceStandIn old = INSTALLED.remove(name);
        if (old != null) {
            old.remove();
        }
        DeviceStandIn d = new DeviceStandIn(context, name);
        INSTALLED.put(name, d);
        return d;
    }

    public static DeviceStandIn install(Context context) {
        return install(context, "TH802");
    }

    public static DeviceStandIn get(String name) {
        return INSTALLED.get(name);
    }

    public static void removeAll() {
        for (DeviceStandIn d : new ArrayList<>(INSTALLED.values())) {
            d.remove();
        }
    }

    /** Switches the device off for good; also happens by itself once the test's application is gone. */
    public void remove() {
        INSTALLED.remove(name, this);
        radio.shutdownNow();
        try {
            ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(null);
        } catch (Throwable sandboxGone) {
            // the test that installed it has ended
        }
    }

    /**
     * For the test thread: idles the main looper, moving its clock along with real time so that
     * postDelayed work runs as the app's Rx timers do, until the condition holds or time runs out.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long start = System.nanoTime();
        long last = start;
        ShadowLooper looper = Shadow.extract(Looper.getMainLooper());
        while (true) {
            long t = System.nanoTime();
            looper.idleFor(Duration.ofNanos(t - last));
            last = t;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (t - start > timeoutMs * 1000000L) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    // ------------------------------------------------------------------ what a test reads and does

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getSerialNumber() {
        return serial;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isWatch() {
        return watch;
    }

    public boolean hasScreen() {
        return screen;
    }

    public boolean isConnected() {
        Link l = link;
        return l != null && l.connected;
    }

    /** The PIN the watch shows after 0x90, as the user would type it ("0042"). */
    public String getShownPin() {
        return shownPin;
    }

    /** The last 0x93: true paired, false cancelled, null none since the last PIN. */
    public Boolean getPaired() {
        return paired;
    }

    /** 1 time, 0 steps. */
    public int getTheme() {
        return theme;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    /** The image of the last completed firmware update, or null. */
    public byte[] getFirmwareImage() {
        return firmwareImage;
    }

    /** The device's clock, as last set by 0xA4. */
    public long getDeviceTime() {
        return data.now();
    }

    /** Puts the device's clock at the given time (as after its battery ran flat). */
    public void setDeviceTime(long millis) {
        data.setTime(millis);
    }

    public float getBatteryVolts() {
        return data.volts();
    }

    /** charge 0..1; on the charger it rises and 0x20 reports 0x80. */
    public void setBattery(double charge, boolean charging) {
        data.setCharge(charge, charging);
    }

    public int getHeartRate() {
        return heartRate;
    }

    /** For the next measurements and records. */
    public void setHeartRate(int bpm) {
        heartRate = bpm;
    }

    /** ECG records waiting for a sync. */
    public int recordsHeld() {
        return data.records.size();
    }

    /** A measurement taken on the device now (kept for the next sync). */
    public void addRecord(int seconds) {
        data.records.add(new DeviceData.Record(data.now() - seconds * 1000L, seconds, heartRate));
    }

    /** Days of steps waiting for a sync. */
    public int stepDaysHeld() {
        return data.stepDays.size();
    }

    /** Steps the device counted in a 6-minute slot (0..239) of the day that starts at dayMidnight. */
    public static int stepsAt(long dayMidnight, int slot) {
        return DeviceData.steps(dayMidnight, slot);
    }

    /** Every command frame the app wrote, in order (55 AA .. CHK). */
    public List<byte[]> getCommands() {
        return new ArrayList<>(commands);
    }

    public byte[] lastCommand() {
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    /** CMD byte of the last command, or -1. */
    public int lastCommandCode() {
        byte[] c = lastCommand();
        return c == null ? -1 : c[3] & 0xFF;
    }

    public int commandCount(int cmd) {
        int n = 0;
        for (byte[] c : commands) {
            if ((c[3] & 0xFF) == cmd) {
                n++;
            }
        }
        return n;
    }

    /** Hour, minute and second hand offsets from 12 o'clock as moved by 0xB1/B2/B3. */
    public synchronized int[] getHands() {
        return hands.clone();
    }

    /** An exception the app threw on the device's (binder-like) thread, if any. */
    public Throwable getRadioError() {
        return radioError;
    }

    /** The user starts a measurement: 0x07 frames (0x17 on a TH902) for the given seconds. */
    public void startEcg(int seconds) {
        startEcg(seconds, name.startsWith("TH902") ? 0x17 : 0x07);
    }

    /**
     * cmd 0x07: watch 512 Hz, patch 256 Hz, 60 ECG samples in 12 groups of eight a frame;
     * 0x0F: 256 Hz; 0x17: 128 Hz, 96 ten-bit samples a frame.
     */
    public void startEcg(final int seconds, final int cmd) {
        post(() -> {
            stopStream();
            final boolean offline = cmd == 0x17;
            int rate = offline ? 128 : cmd == 0x0F || !watch ? 256 : 512;
            int perFrame = offline ? 96 : 60;
            final long frames = (long) Math.ceil(seconds * (double) rate / perFrame);
            final EcgSource source = new EcgSource(rate, heartRate, !watch);
            stream = radio.scheduleAtFixedRate(guard(new Runnable() {
                long sent;

                @Override
                public void run() {
                    if (sent++ >= frames) {
                        stopStream();
                        return;
                    }
                    byte[] body = offline ? source.next10Bit(96) : source.nextGroups(12);
                    byte[] p = new byte[4 + body.length];
                    DeviceFrames.putLe32(p, 0, liveSn++);
                    System.arraycopy(body, 0, p, 4, body.length);
                    sendFrame(cmd, p);
                    data.countFrame();
                }
            }), 0, perFrame * 1000000000L / rate, TimeUnit.NANOSECONDS);
        });
    }

    public void stopEcg() {
        post(this::stopStream);
    }

    public boolean isStreaming() {
        ScheduledFuture<?> s = stream;
        return s != null && !s.isDone();
    }

    /** The device walks out of range: the link drops from its side. */
    public void dropConnection() {
        post(() -> {
            Link l = link;
            if (l != null && l.connected) {
                l.shadow.notifyDisconnection(address);
            }
        });
    }

    /** The next n frames to the app go out with a wrong CHK (to see the app ask again with FF 01). */
    public void corruptNextFrames(int n) {
        corrupt.set(n);
    }

    /**
     * The next sync (0x88 / 0x85) sends this many frames and then falls silent, still connected
     * (as a device that hangs mid-transfer).
     */
    public void stopSyncAfter(int frames) {
        stallAfter.set(frames);
    }

    /** The firmware piece with this index (from 1) is lost on the air the first time it comes. */
    public void losePiece(int index) {
        lostPiece.set(index);
    }

    /**
     * Answers a command by the given rule instead of the built-in one (e.g. a clock adjustment
     * whose hands are not recognised). Runs on the device's thread.
     */
    public void onCommand(int cmd, CommandHandler handler) {
        handlers.put(cmd & 0xFF, handler);
    }

    /** Sends one frame to the app now (device's thread only; for handlers). */
    public boolean sendFrame(int cmd, byte[] payload) {
        Link l = link;
        if (l == null || !l.connected || !l.notifying || l.shadow.isClosed()) {
            return false;
        }
        byte[] f = DeviceFrames.frame(cmd, payload);
        if (corrupt.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
            f[f.length - 1] ^= 0x5A;
        }
        for (int i = 0; i < f.length; i += NOTIFY_CHUNK) {
            byte[] chunk = Arrays.copyOfRange(f, i, Math.min(f.length, i + NOTIFY_CHUNK));
            l.rx.setValue(chunk);
            l.app.onCharacteristicChanged(l.gatt, l.rx, chunk);
        }
        return true;
    }

    // ------------------------------------------------------------------ radio

    private static UUID uuid16(String s) {
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    /** Runs r on the device's thread after delayUs (nothing once the device is removed). */
    private void post(Runnable r, long delayUs) {
        try {
            radio.schedule(guard(r), delayUs, TimeUnit.MICROSECONDS);
        } catch (RejectedExecutionException gone) {
            // removed
        }
    }

    private void post(Runnable r) {
        post(r, 0);
    }

    private Runnable guard(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (Throwable t) {
                radioError = t;
                Log.e(TAG, name + ": error on the device thread", t);
            }
        };
    }

    private boolean stale() {
        try {
            return RuntimeEnvironment.getApplication() != application;
        } catch (Throwable t) {
            return true;
        }
    }

    /** Advertises flags, the name and the fff0 service to every LE scan while not connected. */
    private void advertise() {
        if (stale()) {
            remove();
            return;
        }
        if (isConnected()) {
            return;
        }
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        final byte[] record = new byte[3 + 2 + n.length + 4];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (n.length + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        int o = 5 + n.length;
        record[o] = 3;
        record[o + 1] = 0x03;
        record[o + 2] = (byte) 0xF0;
        record[o + 3] = (byte) 0xFF;
        main.post(() -> {
            ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
                cb.onLeScan(device, RSSI, record);
            }
        });
    }

    /** connectGatt reached the device (caller's thread): answer with STATE_CONNECTED a moment later. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        final Link l = new Link(gatt, shadow, shadow.getGattCallback());
        shadow.setGattCallback(l);
        shadow.addDiscoverableService(l.service);
        shadow.addDiscoverableService(l.info);
        shadow.allowCharacteristicNotification(l.rx);
        shadow.setRssi(RSSI);
        post(() -> {
            if (l.shadow.isClosed()) {
                return;
            }
            Link old = link;
            if (old != null && old.connected) {
                old.shadow.notifyDisconnection(address);
            }
            link = l;
            l.connected = true;
            l.shadow.notifyConnection(address);
        }, 100000);
    }

    private void lost(Link l) {
        l.connected = false;
        l.notifying = false;
        if (link == l) {
            stopStream();
            if (transfer != null) {
                transfer.cancel();
                transfer = null;
            }
        }
    }

    private void stopStream() {
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
    }

    private void receive(Link l, byte[] write) {
        for (byte[] f : l.reader.feed(write)) {
            commands.add(f);
            handle(f);
        }
    }

    private void handle(byte[] f) {
        int cmd = f[3] & 0xFF;
        boolean ok = DeviceFrames.checksumOk(f);
        byte[] p = DeviceFrames.payload(f);
        CommandHandler h = handlers.get(cmd);
        if (h != null) {
            if (ok) {
                h.handle(p);
            }
            return;
        }
        if (cmd == 0x89) {
            firmwarePiece(p, ok);
            return;
        }
        if (!ok) {
            return;
        }
        switch (cmd) {
            case 0x91:
                sendFrame(0x11, firmwareVersion.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0xA0:
                sendFrame(0x20, data.battery());
                break;
            case 0xA4:
                sendFrame(0x24, new byte[]{(byte) (data.setClock(p) ? 1 : 0)});
                break;
            case 0x96:
                if (screen) {
                    sendFrame(0x16, new byte[]{(byte) theme});
                }
                break;
            case 0xAA:
                if (screen && p.length > 0) {
                    theme = p[0] == 1 ? 1 : 0;
                    sendFrame(0x2A, new byte[]{(byte) theme});
                }
                break;
            case 0x90:
                if (screen && p.length >= 2) {
                    shownPin = String.format(Locale.US, "%04d", (p[0] & 0xFF) | (p[1] & 0xFF) << 8);
                    paired = null;
                    sendFrame(0x10, new byte[]{1});
                }
                break;
            case 0x93:
                if (p.length > 0) {
                    paired = p[0] == 1;
                    sendFrame(0x13, new byte[]{1});
                }
                break;
            case 0x88:
                sendHeld(true);
                break;
            case 0x85:
                sendHeld(false);
                break;
            case 0xB6:
                sendStepsToday();
                break;
            case 0xFF:
                if (p.length > 0 && transfer != null) {
                    transfer.ack(p[0]);
                }
                break;
            case 0xB1:
            case 0xB2:
            case 0xB3:
                if (p.length >= 4) {
                    synchronized (this) {
                        hands[cmd - 0xB1] += DeviceFrames.le32(p, 0);
                    }
                    sendFrame(cmd - 0x80, new byte[]{1});
                }
                break;
            case 0xB0:
                clockAdjust(p.length > 0 && p[0] == 1);
                break;
            case 0xB7:
                synchronized (this) {
                    hands[0] = hands[1] = hands[2] = 0;
                }
                sendFrame(0x37, new byte[]{1});
                break;
            case DeviceFrames.CMD_FIRMWARE_NAME:
                fwName = new String(p, StandardCharsets.US_ASCII);
                fwImage = null;
                sendFrame(0x09, new byte[]{0, 0, 0, 0, 0});
                break;
            default:
                break;
        }
    }

    /**
     * Clock adjustment, 0xB0 (PreClickAdjust): [01] starts the automatic adjustment, answered with
     * 0x30 [01], then the steps 0x30 [05], [06], [07] 400 ms apart and the result 0x30 [87] (0x80
     * with bits 4/2/1 for the hour, minute and second hands recognised), the hands then standing at
     * 12 o'clock; [00] ends the adjustment mode, answered with 0x30 [00].
     */
    private void clockAdjust(boolean start) {
        if (!start) {
            adjusting = false;
            sendFrame(0x30, new byte[]{0});
            return;
        }
        adjusting = true;
        sendFrame(0x30, new byte[]{1});
        for (int step = 1; step <= 4; step++) {
            final int code = step < 4 ? 4 + step : 0x87;
            post(() -> {
                if (!adjusting) {
                    return;
                }
                if (code == 0x87) {
                    adjusting = false;
                    synchronized (this) {
                        hands[0] = hands[1] = hands[2] = 0;
                    }
                }
                sendFrame(0x30, new byte[]{(byte) code});
            }, step * 400000L);
        }
    }

    /** 0xB6: today's steps as six 0x36 frames with a one-byte SN, not acknowledged. */
    private void sendStepsToday() {
        List<DeviceData.Out> frames = data.stepTodayFrames();
        for (int i = 0; i < frames.size(); i++) {
            byte[] body = frames.get(i).body;
            byte[] p = new byte[1 + body.length];
            p[0] = (byte) i;
            System.arraycopy(body, 0, p, 1, body.length);
            sendFrame(frames.get(i).cmd, p);
        }
    }

    /**
     * 0x88 sync (steps and records) or 0x85 step history (steps only): 0x05/0x08/0x04 frames, each
     * waiting for FF, then 0x7F; what was sent is dropped from the device.
     */
    private void sendHeld(boolean withRecords) {
        final List<Long> days = new ArrayList<>(data.stepDays);
        final List<DeviceData.Record> recs = withRecords ? new ArrayList<>(data.records)
                : new ArrayList<DeviceData.Record>();
        startTransfer(data.syncFrames(watch, days, recs), () -> {
            data.stepDays.removeAll(days);
            data.records.removeAll(recs);
        });
    }

    /**
     * 0x89: head (index 0, size, name) -> 09 [01 ..]; pieces from index 1 in order, a bad CHK or
     * a gap -> 09 [81 index expected]; end (index only) with every byte in -> 09 [0F ..], and the
     * file name without ".bin" becomes the firmware version.
     */
    private void firmwarePiece(byte[] p, boolean ok) {
        if (p.length < 4) {
            return;
        }
        int index = DeviceFrames.le32(p, 0);
        if (p.length > 4 && index > 0 && lostPiece.compareAndSet(index, -1)) {
            return;
        }
        if (ok && index == 0 && p.length >= 9) {
            fwSize = DeviceFrames.le32(p, 4);
            int end = p.length;
            while (end > 8 && p[end - 1] == 0) {
                end--;
            }
            fwName = new String(p, 8, end - 8, StandardCharsets.US_ASCII);
            fwImage = new ByteArrayOutputStream();
            fwNext = 1;
            fwAsked = 0;
            sendFrame(0x09, new byte[]{1, 0, 0, 0, 0});
            return;
        }
        if (fwImage == null) {
            return;
        }
        if (ok && p.length == 4 && index == fwNext && fwImage.size() == fwSize) {
            firmwareImage = fwImage.toByteArray();
            fwImage = null;
            firmwareVersion = fwName.endsWith(".bin") ? fwName.substring(0, fwName.length() - 4) : fwName;
            Link l = link;
            if (l != null) {
                l.rev.setValue(firmwareVersion);
            }
            sendFrame(0x09, new byte[]{0x0F, 0, 0, 0, 0});
        } else if (ok && p.length > 4 && index == fwNext) {
            fwImage.write(p, 4, p.length - 4);
            fwNext++;
        } else if ((!ok || index > fwNext || p.length == 4) && fwAsked != fwNext) {
            fwAsked = fwNext;
            byte[] r = new byte[5];
            r[0] = (byte) 0x81;
            DeviceFrames.putLe32(r, 1, fwNext);
            sendFrame(0x09, r);
        }
    }

    private void startTransfer(List<DeviceData.Out> frames, Runnable done) {
        if (transfer != null) {
            transfer.cancel();
        }
        transfer = new Transfer(frames, done, stallAfter.getAndSet(-1));
        transfer.send();
    }

    /** Frames sent one at a time, each waiting for the app's FF 00 (FF 01 or silence: again), then 0x7F. */
    private final class Transfer {
        private final List<DeviceData.Out> frames;
        private final Runnable done;
        private final int stall;
        private int index;
        private int tries;
        private ScheduledFuture<?> timer;

        Transfer(List<DeviceData.Out> frames, Runnable done, int stall) {
            this.frames = frames;
            this.done = done;
            this.stall = stall;
        }

        void send() {
            if (index == stall) {
                return;
            }
            if (index == frames.size()) {
                transfer = null;
                done.run();
                sendFrame(0x7F, null);
                return;
            }
            DeviceData.Out o = frames.get(index);
            byte[] p = new byte[4 + o.body.length];
            DeviceFrames.putLe32(p, 0, index);
            System.arraycopy(o.body, 0, p, 4, o.body.length);
            sendFrame(o.cmd, p);
            timer = radio.schedule(guard(() -> {
                if (transfer == this && ++tries <= 3) {
                    send();
                } else if (transfer == this) {
                    transfer = null;
                }
            }), ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }

        void ack(byte status) {
            cancel();
            if (status == 0) {
                index++;
                tries = 0;
            }
            send();
        }

        void cancel() {
            if (timer != null) {
                timer.cancel(false);
            }
        }
    }

    /**
     * One connection: the device's GATT table and the callback that the shadow calls. Every call
     * reaches the app's callback later on the device's thread, and none after close().
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic sn = readable(SERIAL);
        final BluetoothGattCharacteristic rev = readable(SOFT_REV);
        final BluetoothGattCharacteristic pnp = readable(PNP_ID);
        final DeviceFrames.Reader reader = new DeviceFrames.Reader();
        volatile boolean connected;
        volatile boolean notifying;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
            rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);
            info.addCharacteristic(sn);
            info.addCharacteristic(rev);
            info.addCharacteristic(pnp);
            sn.setValue(serial);
            rev.setValue(firmwareVersion);
            // PnP ID: source, vendor, product (the model number) and version; the version's high
            // byte (last) is 5 on a watch (201-byte firmware pieces) and 1 on a patch (20).
            String digits = name.replaceAll("\\D", "");
            int model = digits.isEmpty() ? 0 : Integer.parseInt(digits.substring(0, Math.min(4, digits.length())));
            pnp.setValue(new byte[]{0x01, 0x34, 0x12, (byte) model, (byte) (model >> 8), 0x00, (byte) (watch ? 5 : 1)});
        }

        private BluetoothGattCharacteristic readable(UUID uuid) {
            return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
        }

        private void later(Runnable r) {
            later(r, 0);
        }

        private void later(Runnable r, long delayUs) {
            post(() -> {
                if (!shadow.isClosed()) {
                    r.run();
                }
            }, delayUs);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                post(() -> lost(this));
            }
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            if (d.getCharacteristic() == rx && CCCD.equals(d.getUuid())) {
                notifying = v != null && v.length > 0 && (v[0] & 1) != 0;
            }
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(() -> app.onDescriptorRead(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The value is taken now: the app reuses one characteristic object for every command.
            final byte[] written = c.getValue() == null ? null : c.getValue().clone();
            later(() -> {
                app.onCharacteristicWrite(g, c, status);
                if (c == tx && written != null && connected) {
                    receive(this, written);
                }
            }, CONNECTION_INTERVAL_US);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            later(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            later(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> app.onMtuChanged(g, mtu, status));
        }
    }
}
