// Part of the stand-in for the Bluetooth signing key (see KeyStandIn): the key's side of the
// radio protocol. On the agreement characteristic (PASW) it answers the handshake, pairs with the
// pairing PIN, starts and stops the encrypted link, changes the pairing PIN and keeps the user
// information the phone writes; on the command characteristics it
// reassembles the 20-byte packets of a request (AES-128-OFB per packet once the link is
// encrypted), checks the frame's length and CRC, hands the command block to the token and cuts
// the reply into fragments for the notify characteristic to be read one by one. Agreement status
// words are those of the BLE range in com.valtador.encrypt.ErrorCode; numbers are little-endian
// except the agreement status word, which is big-endian.
package keystub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class KeyLink {
    static final int BLE_OK = 0;
    static final int BLE_ERROR_PARAM = 0x0001;
    static final int BLE_ERROR_KEY = 0x0003;
    static final int BLE_ERROR_NO_ENC = 0x0004;
    static final int BLE_ERROR_CHANGE_PIN = 0x0007;
    /** Transport status of a frame whose CRC does not match; the key's CRC parameters follow. */
    static final int CRC_ERROR = 0x92;
    static final int COMMAND_FORMAT = 0x800A;
    /** polynomial, initial remainder, final xor (2 bytes each), reflect data, reflect remainder */
    static final byte[] CRC_PARAMS = {0x21, 0x10, (byte) 0xFF, (byte) 0xFF, 0, 0, 1, 1};

    private static final int VERSION = 0x0300, ALGO_AES_OFB = 0;
    private static final byte[] MAGIC = "SSLK".getBytes(StandardCharsets.US_ASCII);

    private final KeyToken token;
    private final byte[] idd;
    private int pairPin;
    /** Phones paired with the key: their id (hex) and the session key agreed at pairing. */
    private final Map<String, byte[]> pairings = new HashMap<>();
    /** The user information the phone wrote to the key; it outlives the links. */
    private byte[] userInfo = new byte[0];

    private byte[] idm, iv0;
    /** Session key and IV of the encrypted link; keys is null while the link is in clear. */
    private byte[] keys, iv1;
    private byte[] agreementReply = new byte[0];

    private byte[] request, pnum;
    private int received, nextPacket;
    private final ArrayDeque<byte[]> fragments = new ArrayDeque<>();

    KeyLink(KeyToken token, byte[] idd, String pairPin) {
        this.token = token;
        this.idd = idd;
        this.pairPin = Integer.parseInt(pairPin);
    }

    /** A new link, or the link dropped: back to clear text, nothing pending. */
    void reset() {
        idm = iv0 = keys = iv1 = null;
        request = null;
        fragments.clear();
        agreementReply = new byte[0];
        token.linkDown();
    }

    // ---- agreement (PASW): written whole, the reply is read back: cmd | status(2) | data

    /**
     * One case per agreement command: 01 handshake, 02 pair, 03 start, 04 stop, 05 change the
     * pairing PIN, 09 user information.
     */
    void agreementWrite(byte[] v) {
        int cmd = v.length > 0 ? v[0] & 0xFF : 0;
        byte[] data = new byte[0];
        int status;
        switch (cmd) {
            case 1:
                status = handshake(v);
                if (status == BLE_OK)
                    data = concat(new byte[] {(byte) VERSION, (byte) (VERSION >> 8), ALGO_AES_OFB, 0}, idd);
                break;
            case 2:
                status = pair(v);
                break;
            case 3:
                status = start(v);
                break;
            case 4:
                status = stop(v);
                break;
            case 5:
                status = changePairPin(v);
                break;
            case 9:
                status = v.length == 20 && (v[1] == 0x0A || v[1] == 0x0B) ? BLE_OK : BLE_ERROR_PARAM;
                if (status == BLE_OK)
                    data = userInfo(v);
                break;
            default:
                status = BLE_ERROR_PARAM;
        }
        agreementReply = concat(new byte[] {(byte) cmd, (byte) (status >> 8), (byte) status}, data);
    }

    byte[] agreementRead() {
        return agreementReply;
    }

    /** 01 | version(2) | algorithm(2) | IDM(6) | IV0(4) */
    private int handshake(byte[] v) {
        if (v.length != 15 || u16(v, 1) != VERSION || u16(v, 3) != ALGO_AES_OFB)
            return BLE_ERROR_PARAM;
        idm = Arrays.copyOfRange(v, 5, 11);
        iv0 = Arrays.copyOfRange(v, 11, 15);
        return BLE_OK;
    }

    /** 02 | AES-OFB(MD5(PIN | IDD), IV0)("SSLK" | IDM | R1(8)) */
    private int pair(byte[] v) {
        if (idm == null || v.length != 19)
            return BLE_ERROR_PARAM;
        byte[] pin = {(byte) pairPin, (byte) (pairPin >> 8), (byte) (pairPin >> 16), (byte) (pairPin >> 24)};
        byte[] p = ofb(KeyToken.digest("MD5", pin, idd), iv0, Arrays.copyOfRange(v, 1, 19));
        if (!Arrays.equals(Arrays.copyOf(p, 4), MAGIC) || !Arrays.equals(Arrays.copyOfRange(p, 4, 10), idm))
            return BLE_ERROR_KEY;
        pairings.put(KeyToken.hex(idm), KeyToken.digest("MD5", idm, Arrays.copyOfRange(p, 10, 18), idd));
        return BLE_OK;
    }

    /** 03 | IDM(6) | IV1(4) | AES-OFB(KEYs, IV1)(IDD) */
    private int start(byte[] v) {
        if (v.length != 17)
            return BLE_ERROR_PARAM;
        byte[] id = Arrays.copyOfRange(v, 1, 7), iv = Arrays.copyOfRange(v, 7, 11);
        byte[] k = pairings.get(KeyToken.hex(id));
        if (k == null || !Arrays.equals(ofb(k, iv, Arrays.copyOfRange(v, 11, 17)), idd))
            return BLE_ERROR_KEY;
        idm = id;
        keys = k;
        iv1 = iv;
        return BLE_OK;
    }

    /** 04 | AES-OFB(KEYs, IV1)(IDM | IDD) */
    private int stop(byte[] v) {
        if (keys == null)
            return BLE_ERROR_NO_ENC;
        if (!Arrays.equals(ofb(keys, iv1, Arrays.copyOfRange(v, 1, v.length)), concat(idm, idd)))
            return BLE_ERROR_KEY;
        keys = null;
        return BLE_OK;
    }

    /** 05 | old PIN(4) | new PIN(4), numbers as in pairing; pairings made so far stay. */
    private int changePairPin(byte[] v) {
        if (v.length != 9)
            return BLE_ERROR_PARAM;
        if (KeyToken.le(v).getInt(1) != pairPin)
            return BLE_ERROR_CHANGE_PIN;
        pairPin = KeyToken.le(v).getInt(5);
        return BLE_OK;
    }

    /**
     * In parts of 16 bytes: 09 0B | part | size | 16 bytes stores a part of size bytes in all;
     * 09 0A | part | x | 16 bytes reads one back: size(1) | 16 bytes, zero-padded.
     */
    private byte[] userInfo(byte[] v) {
        int at = (v[2] & 0xFF) * 16;
        if (v[1] == 0x0B) {
            if (at == 0)
                userInfo = new byte[v[3] & 0xFF];
            if (at < userInfo.length)
                System.arraycopy(v, 4, userInfo, at, Math.min(16, userInfo.length - at));
            return new byte[0];
        }
        byte[] part = Arrays.copyOfRange(userInfo, Math.min(at, userInfo.length), Math.min(at + 16, userInfo.length));
        return concat(new byte[] {(byte) userInfo.length}, Arrays.copyOf(part, 16));
    }

    // ---- packets (INPUT written, NOTIFY read)

    /**
     * Packet 0: 00 | size(2) | PNUM(4, only when encrypted) | data; packet n: n | data. Each
     * packet's data is encrypted on its own with IV = IV1 | n | size(2) | PNUM(4) | 0.
     */
    void packetWrite(byte[] p) {
        if (p.length == 0)
            return;
        int n = p[0] & 0xFF, at = 1;
        if (n == 0 && p.length >= (keys != null ? 7 : 3)) {
            request = new byte[u16(p, 1)];
            received = 0;
            at = 3;
            if (keys != null) {
                pnum = Arrays.copyOfRange(p, 3, 7);
                at = 7;
            }
        } else if (n == 0 || request == null || n != nextPacket) {
            request = null;
            return;
        }
        int len = Math.max(0, Math.min(request.length - received, p.length - at));
        byte[] data = Arrays.copyOfRange(p, at, at + len);
        if (keys != null)
            data = ofb(keys, iv(n, request.length), data);
        System.arraycopy(data, 0, request, received, len);
        received += len;
        nextPacket = (n + 1) & 0xFF;
        if (received == request.length) {
            byte[] reply = frame(request);
            request = null;
            fragments.clear();
            for (int pos = 0, k = 0; pos < reply.length; k++) {
                byte[] f = new byte[20];
                f[0] = (byte) k;
                at = 1;
                if (k == 0) {
                    f[1] = (byte) reply.length;
                    f[2] = (byte) (reply.length >> 8);
                    at = 3;
                }
                len = Math.min(20 - at, reply.length - pos);
                data = Arrays.copyOfRange(reply, pos, pos + len);
                if (keys != null)
                    data = ofb(keys, iv(k, reply.length), data);
                System.arraycopy(data, 0, f, at, len);
                fragments.add(f);
                pos += len;
            }
        }
    }

    /** The next fragment of the reply: 00 | size(2) | data, then n | data. */
    byte[] fragmentRead() {
        byte[] f = fragments.poll();
        return f == null ? new byte[0] : f;
    }

    private byte[] iv(int n, int size) {
        byte[] iv = new byte[16];
        System.arraycopy(iv1, 0, iv, 0, 4);
        iv[4] = (byte) n;
        iv[5] = (byte) size;
        iv[6] = (byte) (size >> 8);
        System.arraycopy(pnum, 0, iv, 7, 4);
        return iv;
    }

    // ---- frames: length(2) | CRC(2) | 37 00 | command block -> length | CRC | status(2) | reply

    private byte[] frame(byte[] f) {
        int status = 0;
        byte[] body;
        if (f.length < 6 || u16(f, 0) != f.length - 2 || f[4] != 0x37 || f[5] != 0) {
            status = COMMAND_FORMAT;
            body = new byte[0];
        } else if (u16(f, 2) != crc(f, 4)) {
            status = CRC_ERROR;
            body = CRC_PARAMS;
        } else {
            body = token.execute(Arrays.copyOfRange(f, 6, f.length));
        }
        byte[] r = concat(new byte[] {0, 0, 0, 0, (byte) status, (byte) (status >> 8)}, body);
        r[0] = (byte) (r.length - 2);
        r[1] = (byte) ((r.length - 2) >> 8);
        int crc = crc(r, 4);
        r[2] = (byte) crc;
        r[3] = (byte) (crc >> 8);
        return r;
    }

    /** CRC-16 with polynomial 1021 reflected, initial FFFF, no final xor, from offset on. */
    static int crc(byte[] b, int offset) {
        int c = 0xFFFF;
        for (int i = offset; i < b.length; i++) {
            c ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? (c >>> 1) ^ 0x8408 : c >>> 1;
        }
        return c;
    }

    /** AES-128 in OFB mode; the IV is zero-padded to 16 bytes. Encrypting and decrypting are one. */
    static byte[] ofb(byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] stream = Arrays.copyOf(iv, 16), out = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                if (i % 16 == 0)
                    stream = aes.doFinal(stream);
                out[i] = (byte) (data[i] ^ stream[i % 16]);
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
