// Stand-in for the ECG watch/patch firmware's framing (test support, not app code): builds the
// 55 AA Len CMD payload CHK frames the device sends and cuts the app's writes back into frames.
package com.cytatro.standin.device;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DeviceFrames {

    /** The firmware-name frame (0x8B) carries a fixed Len of 0x17 whatever the name's length. */
    static final int CMD_FIRMWARE_NAME = 0x8B;

    private DeviceFrames() {
    }

    /** 55 AA Len CMD payload CHK, with Len = payload + 2 and CHK = ~(8-bit sum of the bytes before it). */
    static byte[] frame(int cmd, byte[] payload) {
        int n = payload == null ? 0 : payload.length;
        if (n + 2 > 0xFF) {
            throw new IllegalArgumentException("payload too long for one frame: " + n);
        }
        byte[] f = new byte[n + 5];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) (n + 2);
        f[3] = (byte) cmd;
        if (n > 0) {
            System.arraycopy(payload, 0, f, 4, n);
        }
        f[f.length - 1] = checksum(f, f.length - 1);
        return f;
    }

    static byte checksum(byte[] b, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += b[i];
        }
        return (byte) ~sum;
    }

    static boolean checksumOk(byte[] f) {
        return f.length > 1 && checksum(f, f.length - 1) == f[f.length - 1];
    }

    /** The bytes between CMD and CHK. */
    static byte[] payload(byte[] f) {
        return Arrays.copyOfRange(f, 4, f.length - 1);
    }

    static void putLe32(byte[] b, int off, long v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    static void putLe16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /**
     * Cuts the bytes written to fff2 into frames. A frame may come in one write or, during a
     * firmware update, in raw pieces of 20 or 201 bytes. Bytes before a 55 AA are dropped. The
     * firmware-name frame ends where a write ends with a matching checksum, since its Len is fixed.
     */
    static final class Reader {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        List<byte[]> feed(byte[] write) {
            pending.write(write, 0, write.length);
            List<byte[]> frames = new ArrayList<>();
            byte[] b = pending.toByteArray();
            int start = 0;
            while (true) {
                while (start < b.length && !(b[start] == 0x55 && (start + 1 == b.length || b[start + 1] == (byte) 0xAA))) {
                    start++;
                }
                if (b.length - start < 4) {
                    break;
                }
                int end;
                if ((b[start + 3] & 0xFF) == CMD_FIRMWARE_NAME) {
                    byte[] rest = Arrays.copyOfRange(b, start, b.length);
                    if (rest.length < 5 || !checksumOk(rest)) {
                        if (rest.length > 0x120) {
                            start += 2;
                            continue;
                        }
                        break;
                    }
                    end = b.length;
                } else {
                    end = start + (b[start + 2] & 0xFF) + 3;
                    if (end > b.length) {
                        break;
                    }
                }
                frames.add(Arrays.copyOfRange(b, start, end));
                start = end;
            }
            pending.reset();
            pending.write(b, start, b.length - start);
            return frames;
        }
    }
}
