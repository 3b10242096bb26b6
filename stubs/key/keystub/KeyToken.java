// Part of the stand-in for the Bluetooth signing key (see KeyStandIn): the token application
// inside the key, which runs the commands of the SDK's Token class. It holds the user PIN, one
// RSA key pair made when it starts and two objects over that key pair: a signing certificate and
// an exchange (encryption) certificate, both X.509 and self-signed. The private key signs and
// decrypts only after the user PIN; the public key is read as an object's public key. Status
// words are those of the token range in com.valtador.encrypt.ErrorCode; numbers are little-endian.
package keystub;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

final class KeyToken {
    static final int OK = 0;
    static final int INVALID_OPCODE = 0x8002;
    static final int INVALID_DATA_LEN = 0x8004;
    static final int INVALID_DATA = 0x8005;
    static final int NO_PRIVILEGE = 0x8009;
    static final int OBJ_NOT_FOUND = 0x8013;
    static final int INVALID_OBJINDEX = 0x8015;
    static final int INVALID_OBJTYPE = 0x8016;
    static final int INVALID_PROPERTY = 0x8017;
    static final int PIN_WRONG = 0x8031;

    /** Object types, the high nibble of the SDK's object handles (Token.OBJECT_BASE_*). */
    static final int TYPE_VKEY = 0, TYPE_PKEY = 1, TYPE_CERT = 2;

    /** A command that fails answers with this status word and no body. */
    static final class Status extends Exception {
        final int code;

        Status(int code) {
            super(Integer.toHexString(code));
            this.code = code;
        }
    }

    /** One command: reads its payload, returns the reply body (after the status word). */
    interface Command {
        byte[] run(ByteBuffer payload) throws Status;
    }

    /** A key pair object: id, index, and the types present (bit n set for type n). */
    static final class KeyObject {
        final byte[] id = random(16);
        final int index;
        final int types = 1 << TYPE_VKEY | 1 << TYPE_PKEY | 1 << TYPE_CERT;
        final byte[] cert;

        KeyObject(int index, byte[] cert) {
            this.index = index;
            this.cert = cert;
        }
    }

    private final Map<Integer, Command> commands = new HashMap<>();
    final byte[] tokenId = random(8);
    private byte[] userPin;
    private boolean loggedIn;
    final KeyPair keyPair;
    final List<KeyObject> objects = new ArrayList<>();

    KeyToken(String userPin) {
        this.userPin = userPin.getBytes(StandardCharsets.US_ASCII);
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            keyPair = g.generateKeyPair();
            String cn = "CN=iToken BLE " + hex(tokenId);
            objects.add(new KeyObject(1, certificate(cn + ", OU=Signature", KeyUsage.digitalSignature | KeyUsage.nonRepudiation)));
            objects.add(new KeyObject(2, certificate(cn + ", OU=Exchange", KeyUsage.keyEncipherment | KeyUsage.dataEncipherment)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // one entry per command, keyed by group and sub-command as Token sends them
        commands.put(op(0x00, 0x00), in -> lv(tokenId));
        commands.put(op(0x10, 0x00), this::verifyUserPin);
        commands.put(op(0x20, 0x01), this::readObjectMap);
        commands.put(op(0x28, 0x01), this::objectIndex);
        commands.put(op(0x26, 0x00), this::objectProperty);
        commands.put(op(0x27, 0x01), this::sign);
        commands.put(op(0x10, 0x02), this::logout);
        commands.put(op(0x12, 0x00), this::changeUserPin);
        commands.put(op(0x27, 0x00), this::decrypt);
    }

    static int op(int group, int sub) {
        return group << 8 | sub;
    }

    /**
     * Runs one command block: timestamp(4) | file name(16) | group | sub | payload length(2) |
     * payload. Returns the status word followed by the reply body.
     */
    byte[] execute(byte[] apdu) {
        ByteBuffer in = le(apdu);
        int status;
        byte[] body = new byte[0];
        if (apdu.length < 24) {
            status = INVALID_DATA_LEN;
        } else {
            in.position(20);
            Command c = commands.get(op(in.get() & 0xFF, in.get() & 0xFF));
            int length = in.getShort() & 0xFFFF;
            try {
                if (c == null)
                    throw new Status(INVALID_OPCODE);
                if (length != in.remaining())
                    throw new Status(INVALID_DATA_LEN);
                body = c.run(in.slice().order(ByteOrder.LITTLE_ENDIAN));
                status = OK;
            } catch (Status s) {
                status = s.code;
            }
        }
        return ByteBuffer.allocate(2 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) status).put(body).array();
    }

    /** The link to the phone went down: the PIN has to be verified again. */
    void linkDown() {
        loggedIn = false;
    }

    private byte[] verifyUserPin(ByteBuffer in) throws Status {
        loggedIn = Arrays.equals(rest(in), userPin);
        if (!loggedIn)
            throw new Status(PIN_WRONG);
        return new byte[0];
    }

    private byte[] logout(ByteBuffer in) {
        loggedIn = false;
        return new byte[0];
    }

    /** old PIN(8) | new PIN(8) */
    private byte[] changeUserPin(ByteBuffer in) throws Status {
        byte[] pins = rest(in);
        if (pins.length != 2 * userPin.length)
            throw new Status(INVALID_DATA_LEN);
        if (!Arrays.equals(Arrays.copyOf(pins, userPin.length), userPin))
            throw new Status(PIN_WRONG);
        userPin = Arrays.copyOfRange(pins, userPin.length, pins.length);
        return new byte[0];
    }

    /** start(2) | count(2) -> records id(16) | index(2) | types(2). */
    private byte[] readObjectMap(ByteBuffer in) {
        int start = Math.min(in.getShort() & 0xFFFF, objects.size());
        int end = Math.min(start + (in.getShort() & 0xFFFF), objects.size());
        ByteBuffer out = le(new byte[20 * (end - start)]);
        for (KeyObject o : objects.subList(start, end))
            out.put(o.id).putShort((short) o.index).putShort((short) o.types);
        return lv(out.array());
    }

    /** id(16) | type(2) -> index(2). */
    private byte[] objectIndex(ByteBuffer in) throws Status {
        byte[] id = new byte[16];
        in.get(id);
        int type = in.getShort();
        for (KeyObject o : objects)
            if (Arrays.equals(o.id, id) && type >= 0 && type < 16 && (o.types & 1 << type) != 0)
                return lv(le(new byte[2]).putShort((short) o.index).array());
        throw new Status(OBJ_NOT_FOUND);
    }

    /**
     * index(2) | type(2) | property(2) | offset(2) | size(2): 0 id, 1 value, 2 digest. The value of
     * a certificate is its DER, that of a public key its PKCS#1 RSAPublicKey.
     */
    private byte[] objectProperty(ByteBuffer in) throws Status {
        KeyObject o = object(in.getShort());
        int type = in.getShort();
        if (type != TYPE_CERT && type != TYPE_PKEY)
            throw new Status(INVALID_OBJTYPE);
        byte[] value = type == TYPE_CERT ? o.cert
                : SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()).getPublicKeyData().getBytes();
        int property = in.getShort();
        int offset = Math.min(in.getShort() & 0xFFFF, value.length);
        int size = in.getShort() & 0xFFFF;
        switch (property) {
            case 0:
                return lv(o.id);
            case 1:
                return lv(Arrays.copyOfRange(value, offset, Math.min(offset + size, value.length)));
            case 2:
                return lv(digest("SHA-1", value));
            default:
                throw new Status(INVALID_PROPERTY);
        }
    }

    /** index(2) | data: PKCS#1 v1.5 signature over the data as given (a DigestInfo). */
    private byte[] sign(ByteBuffer in) throws Status {
        if (!loggedIn)
            throw new Status(NO_PRIVILEGE);
        object(in.getShort());
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(keyPair.getPrivate());
            s.update(rest(in));
            return lv(s.sign());
        } catch (Exception e) {
            throw new Status(INVALID_DATA_LEN);
        }
    }

    /** index(2) | RSA block: the data inside its PKCS#1 v1.5 type 2 padding. */
    private byte[] decrypt(ByteBuffer in) throws Status {
        if (!loggedIn)
            throw new Status(NO_PRIVILEGE);
        object(in.getShort());
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return lv(rsa.doFinal(rest(in)));
        } catch (Exception e) {
            throw new Status(INVALID_DATA);
        }
    }

    private KeyObject object(int index) throws Status {
        for (KeyObject o : objects)
            if (o.index == index)
                return o;
        throw new Status(INVALID_OBJINDEX);
    }

    X509Certificate x509(int index) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(object(index).cert));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A self-signed certificate over the key pair, with the given key usage. */
    private byte[] certificate(String dn, int usage) throws Exception {
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        g.setSerialNumber(new ASN1Integer(new BigInteger(64, new SecureRandom())));
        g.setSignature(alg);
        g.setIssuer(new X500Name(dn));
        g.setSubject(new X500Name(dn));
        Date now = new Date();
        g.setStartDate(new Time(new Date(now.getTime() - 86400000L)));
        g.setEndDate(new Time(new Date(now.getTime() + 3650L * 86400000L)));
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        g.setExtensions(new Extensions(new Extension(Extension.keyUsage, true, new KeyUsage(usage).getEncoded())));
        TBSCertificate tbs = g.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(keyPair.getPrivate());
        s.update(tbs.getEncoded(ASN1Encoding.DER));
        return new DERSequence(new ASN1Encodable[] {tbs, alg, new DERBitString(s.sign())}).getEncoded(ASN1Encoding.DER);
    }

    /** length(2) | value */
    static byte[] lv(byte[] value) {
        return le(new byte[2 + value.length]).putShort((short) value.length).put(value).array();
    }

    static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] rest(ByteBuffer in) {
        byte[] b = new byte[in.remaining()];
        in.get(b);
        return b;
    }

    static byte[] digest(String algorithm, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            for (byte[] p : parts)
                md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
