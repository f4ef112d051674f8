/*
 * Stand-in for the Wi-Fi smart box (charging box) that the app provisions from SmartDeviceActivity.
 * Test code only: plain Java, UDP on loopback addresses only, started and stopped by a test.
 *
 * - Provisioning port (default 127.0.0.1:7001, the app's target when -Desptouch.target=127.0.0.1):
 *   reads only the datagram lengths, learns the length offset from the guide code
 *   (515, 514, 513, 512), decodes the data code (three datagrams per byte: crc/value high nibbles,
 *   0x100 + index, crc/value low nibbles, each plus 40; CRC-8 poly 0x31 reflected over {byte, index}),
 *   checks the SSID CRC and the XOR byte, and then answers on the app's listening port (18266)
 *   with: total length (SSID + password + 9), its MAC (6 bytes), its box address (4 bytes).
 * - Info port (default 127.0.0.2:6666): answers the request 55 AA 02 99 65 with
 *   55 AA 08 99 <MAC> <checksum> to port 6666 of the sender, and counts the end frame 55 AA 02 C1 xx.
 * Replies go only to the sender's address, which is loopback since the sockets are bound there.
 */
package com.cytatro.standin.box;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class SmartBoxStandIn {
    public static final int DEFAULT_PROVISIONING_PORT = 7001;
    public static final int DEFAULT_LISTENING_PORT = 18266;
    public static final int INFO_PORT = 6666;

    private static final int[] GUIDE_LENGTHS = {515, 514, 513, 512};
    private static final int DC_BASE = 40;
    private static final int INDEX_FLAG = 0x100;
    private static final int MAX_DATA_LEN = 128;
    private static final int HEAD_LEN = 9;        // 5 header bytes + 4 bytes phone IP
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final InetAddress provisioningAddress;
    private final int provisioningPort;
    private final InetAddress boxAddress;
    private final int listeningPort;
    private final byte[] mac;

    private DatagramSocket provisioningSocket;
    private DatagramSocket infoSocket;
    private volatile boolean running;

    // decoder state, guarded by this
    private Integer lengthOffset;                 // frame overhead learnt from the guide code
    private final int[] window = new int[4];      // last raw lengths, newest last
    private int windowFill;
    private final Integer[] data = new Integer[MAX_DATA_LEN];

    private volatile String ssid;
    private volatile String password;
    private volatile InetAddress phoneIp;
    private volatile int bssidCrc = -1;
    private volatile boolean provisioned;
    private volatile int datagramsReceived;
    private volatile int configureRepliesSent;
    private volatile int infoRequests;
    private volatile int endFrames;

    /** Box with the given 6-byte MAC on the default loopback addresses and ports. */
    public SmartBoxStandIn(byte[] mac) throws IOException {
        this(InetAddress.getByName("127.0.0.1"), DEFAULT_PROVISIONING_PORT,
                InetAddress.getByName("127.0.0.2"), DEFAULT_LISTENING_PORT, mac);
    }

    /**
     * @param provisioningAddress loopback address receiving the provisioning datagrams
     * @param provisioningPort    port the app sends them to
     * @param boxAddress          loopback address of the box: info port bound here, sent in the reply
     * @param listeningPort       app port that receives the configure reply
     */
    public SmartBoxStandIn(InetAddress provisioningAddress, int provisioningPort, InetAddress boxAddress,
                           int listeningPort, byte[] mac) {
        if (!provisioningAddress.isLoopbackAddress() || !boxAddress.isLoopbackAddress())
            throw new IllegalArgumentException("stand-in works on loopback addresses only");
        if (mac.length != 6 || boxAddress.getAddress().length != 4)
            throw new IllegalArgumentException("6-byte MAC and IPv4 box address needed");
        this.provisioningAddress = provisioningAddress;
        this.provisioningPort = provisioningPort;
        this.boxAddress = boxAddress;
        this.listeningPort = listeningPort;
        this.mac = mac.clone();
    }

    public synchronized void start() throws IOException {
        if (running)
            return;
        provisioningSocket = bind(provisioningAddress, provisioningPort);
        try {
            infoSocket = bind(boxAddress, INFO_PORT);
        } catch (IOException e) {
            provisioningSocket.close();
            throw e;
        }
        running = true;
        startLoop(provisioningSocket, true);
        startLoop(infoSocket, false);
    }

    public synchronized void stop() {
        running = false;
        if (provisioningSocket != null)
            provisioningSocket.close();
        if (infoSocket != null)
            infoSocket.close();
        provisioningSocket = null;
        infoSocket = null;
    }

    /** Forgets what was decoded, as a box does after a power cycle. */
    public synchronized void reset() {
        lengthOffset = null;
        windowFill = 0;
        Arrays.fill(data, null);
        ssid = null;
        password = null;
        phoneIp = null;
        bssidCrc = -1;
        provisioned = false;
    }

    /** Waits up to timeoutMs for a complete, checked decode. */
    public boolean awaitProvisioned(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!provisioned && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return provisioned;
    }

    public boolean isProvisioned() { return provisioned; }
    public String getSsid() { return ssid; }
    public String getPassword() { return password; }
    public InetAddress getPhoneIp() { return phoneIp; }
    public int getBssidCrc() { return bssidCrc; }
    public byte[] getMac() { return mac.clone(); }
    public InetAddress getBoxAddress() { return boxAddress; }
    public int getDatagramsReceived() { return datagramsReceived; }
    public int getConfigureRepliesSent() { return configureRepliesSent; }
    public int getInfoRequests() { return infoRequests; }
    public int getEndFrames() { return endFrames; }

    /** MAC as the app shows it: upper-case hex pairs joined by dashes. */
    public String getMacText() {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0)
                sb.append('-');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static DatagramSocket bind(InetAddress address, int port) throws SocketException {
        // Reusable so the box's 127.0.0.2:6666 and the app's wildcard :6666 can be bound together.
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        return socket;
    }

    private void startLoop(final DatagramSocket socket, final boolean provisioning) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                while (running && !socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                        if (provisioning)
                            onProvisioningDatagram(packet.getLength(), packet.getAddress());
                        else
                            onInfoDatagram(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getAddress());
                    } catch (IOException e) {
                        break;      // closed by stop()
                    }
                }
            }
        }, provisioning ? "SmartBoxStandIn-provisioning" : "SmartBoxStandIn-info");
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- provisioning

    private void onProvisioningDatagram(int length, InetAddress from) throws IOException {
        boolean reply;
        synchronized (this) {
            datagramsReceived++;
            if (windowFill == window.length) {
                System.arraycopy(window, 1, window, 0, window.length - 1);
                window[window.length - 1] = length;
            } else {
                window[windowFill++] = length;
            }
            if (windowFill == window.length && window[0] - window[1] == 1 && window[1] - window[2] == 1
                    && window[2] - window[3] == 1 && window[3] - GUIDE_LENGTHS[3] >= 0
                    && window[3] - GUIDE_LENGTHS[3] < DC_BASE) {
                lengthOffset = window[3] - GUIDE_LENGTHS[3];
            }
            reply = lengthOffset != null && decodeTriple();
        }
        if (reply)
            sendConfigureReply(from);
    }

    /** Tries the last three lengths as one data-code triple; true when the reply is due. */
    private boolean decodeTriple() {
        if (windowFill < 3)
            return false;
        int v1 = window[windowFill - 3] - lengthOffset - DC_BASE;
        int v2 = window[windowFill - 2] - lengthOffset - DC_BASE - INDEX_FLAG;
        int v3 = window[windowFill - 1] - lengthOffset - DC_BASE;
        if (v1 < 0 || v1 > 0xFF || v3 < 0 || v3 > 0xFF || v2 < 0 || v2 >= MAX_DATA_LEN)
            return false;
        int value = ((v1 & 0x0F) << 4) | (v3 & 0x0F);
        int crc = (v1 & 0xF0) | (v3 >> 4);
        if (crc8(new byte[]{(byte) value, (byte) v2}) != crc)
            return false;
        data[v2] = value;
        if (provisioned)
            return v2 == 0;     // once decoded, answer again once per data-code round
        return tryComplete();
    }

    private boolean tryComplete() {
        if (data[0] == null || data[1] == null)
            return false;
        int total = data[0];
        int pwdLen = data[1];
        if (total < HEAD_LEN || total > MAX_DATA_LEN || HEAD_LEN + pwdLen > total)
            return false;
        byte[] bytes = new byte[total];
        int xor = 0;
        for (int i = 0; i < total; i++) {
            if (data[i] == null)
                return false;
            bytes[i] = (byte) (int) data[i];
            if (i != 4)
                xor ^= data[i];
        }
        if (xor != data[4])
            return false;
        byte[] ssidBytes = Arrays.copyOfRange(bytes, HEAD_LEN + pwdLen, total);
        if (ssidBytes.length > 0 && crc8(ssidBytes) != data[2])
            return false;
        try {
            phoneIp = InetAddress.getByAddress(Arrays.copyOfRange(bytes, 5, 9));
        } catch (IOException e) {
            return false;
        }
        password = new String(bytes, HEAD_LEN, pwdLen, UTF8);
        ssid = ssidBytes.length > 0 ? new String(ssidBytes, UTF8) : null;
        bssidCrc = data[3];
        provisioned = true;
        return true;
    }

    private void sendConfigureReply(InetAddress to) throws IOException {
        byte[] reply = new byte[11];
        reply[0] = (byte) (int) data[0];        // SSID + password + 9
        System.arraycopy(mac, 0, reply, 1, 6);
        System.arraycopy(boxAddress.getAddress(), 0, reply, 7, 4);
        send(provisioningSocket, reply, to, listeningPort);
        configureRepliesSent++;
    }

    // ---------------------------------------------------------------- info port

    private void onInfoDatagram(byte[] frame, InetAddress from) throws IOException {
        if (frame.length != 5 || frame[0] != (byte) 0x55 || frame[1] != (byte) 0xAA || frame[2] != 0x02
                || frame[4] != checksum(frame))
            return;
        if (frame[3] == (byte) 0x99) {
            infoRequests++;
            byte[] reply = new byte[11];
            reply[0] = (byte) 0x55;
            reply[1] = (byte) 0xAA;
            reply[2] = (byte) (reply.length - 3);
            reply[3] = (byte) 0x99;
            System.arraycopy(mac, 0, reply, 4, 6);
            reply[10] = checksum(reply);
            send(infoSocket, reply, from, INFO_PORT);
        } else if (frame[3] == (byte) 0xC1) {
            endFrames++;
        }
    }

    private static void send(DatagramSocket socket, byte[] bytes, InetAddress to, int port) throws IOException {
        if (socket == null || !to.isLoopbackAddress())
            return;
        socket.send(new DatagramPacket(bytes, bytes.length, to, port));
    }

    /** Ones' complement of the byte sum of all bytes but the last. */
    private static byte checksum(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++)
            sum += frame[i];
        return (byte) ~sum;
    }

    /** CRC-8, polynomial 0x31 reflected (0x8C), initial value 0. */
    private static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        return crc;
    }
}
