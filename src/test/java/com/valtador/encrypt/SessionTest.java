/*
 * Drives the key SDK end to end through Session and DeviceManager under Robolectric, against a
 * KeyStandIn installed with the PIN constant. Before each test, connectAndLogin pairs, connects
 * and logs in, and off uninstalls the key afterwards, so every test starts logged in and shares
 * the key, dev and session fields. Calls that talk to the key go through call, which runs them on
 * another thread while the test thread turns the main looper. Other calls run directly on the test
 * thread. Each test checks returned codes against 0 or ErrorCode constants and compares results
 * with values the JDK computes.
 */
package com.valtador.encrypt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.zalvazo.app.SenseKeyDev;
import com.valtador.algorithm.Cert;
import com.valtador.algorithm.Key;
import com.valtador.algorithm.KeyIndex;
import com.valtador.dvemng.DeviceManager;
import com.valtador.util.SenseAPIUtils;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import keystub.KeyStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The key SDK as a caller of Session and DeviceManager uses it, against the stand-in key
 * (stubs/key): each test starts with the key paired, connected and logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Serves as both the user PIN and the pairing PIN: install, paird, login and changePairPin
     * each take this same value.
     */
    private static final String PIN = "12345678";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Arbitrary input that the tests encrypt, sign, hash and compare after round trips.
     */
    private final byte[] data = "server random + client random".getBytes(UTF_8);
    private KeyStandIn key;
    private SenseKeyDev dev;
    private Session session;

    /** An SDK call that returns an error code. */
    interface Call {
        /**
         * Usually 0 or an ErrorCode constant, but readRssi and readBatteryValue return their
         * reading through the same int.
         */
        int run() throws Exception;
    }

    /**
     * Runs a call that talks to the key on a thread of its own, as a caller must (the SDK blocks
     * until the answers come), while this thread turns the main looper that carries them.
     */
    static int call(Call c) throws Exception {
        // The FutureTask keeps the result, or any thrown exception, for get to hand back to the
        // test thread.
        FutureTask<Integer> task = new FutureTask<>(c::run);
        new Thread(task, "caller").start();
        // Gives the call 30 seconds in total, idling the main looper in 2 ms steps so answers
        // posted to it are delivered, and sleeping so the caller thread can run.
        long end = System.currentTimeMillis() + 30000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            Thread.sleep(2);
        }
        // A zero timeout means an unfinished task throws TimeoutException and fails the test
        // instead of hanging it; an exception from the call comes back wrapped in
        // ExecutionException.
        return task.get(0, TimeUnit.MILLISECONDS);
    }

    @Before
    public void connectAndLogin() throws Exception {
        // The key object is kept so later steps can read expected values from it (tokenId,
        // certificates, RSSI) and so off can uninstall it.
        key = KeyStandIn.install(PIN);
        dev = new SenseKeyDev();
        // The key's address also keys the certInfo SharedPreferences file that later tests edit
        // directly.
        dev.addr = key.address();
        dev.name = KeyStandIn.NAME;
        session = Session.createSession(ctx);
        // The order matters: pair, then connect, then log in, and each step must return 0.
        assertEquals(0, call(() -> session.paird(dev, null, PIN)));
        assertEquals(0, call(() -> session.connectToToken(dev)));
        assertEquals(0, call(() -> session.login(PIN.getBytes(UTF_8))));
    }

    @After
    public void off() {
        // Uninstalling lets the next test's install start from a key with only its initial objects
        // and PINs.
        key.uninstall();
    }

    @Test
    public void pinAndPairing() throws Exception {
        byte[] pin = PIN.getBytes(UTF_8), newPin = "24681357".getBytes(UTF_8);
        // A wrong old PIN is refused and leaves the PIN unchanged, so the next line can still
        // change it with the original PIN.
        assertEquals(ErrorCode.ERROR_PIN_WRONG, call(() -> session.changePin("00000000".getBytes(UTF_8), newPin)));
        assertEquals(0, call(() -> session.changePin(pin, newPin)));
        // Logging out twice returns 0 both times, and the session stays connected rather than
        // dropping back to empty.
        assertEquals(0, call(() -> session.logout()));
        assertEquals(Session.SESSION_STATE_CONNECTED, session.getSessionState());
        assertEquals(0, call(() -> session.logout()));
        assertEquals(Session.SESSION_STATE_CONNECTED, session.getSessionState());
        // Operations that need the PIN fail with SESSION_NOT_LOGIN once the session is logged out.
        assertEquals(ErrorCode.SESSION_NOT_LOGIN, call(() -> session.signBySignCert(data, new DynByteArray())));
        // The old user PIN is now refused; only newPin logs in.
        assertEquals(ErrorCode.ERROR_PIN_WRONG, call(() -> session.login(pin)));
        assertEquals(0, call(() -> session.login(newPin)));
        assertEquals(Session.SESSION_STATE_LOGIN, session.getSessionState());

        // the pairing PIN: after the change only the new one pairs
        assertEquals(ErrorCode.BLE_ERROR_CHANGE_PIN, call(() -> session.changePairPin("11112222", "13572468")));
        assertEquals(0, call(() -> session.changePairPin(PIN, "13572468")));
        // The session is destroyed so pairing can be tried again from scratch with the old and the
        // new pairing PIN.
        assertEquals(0, call(() -> session.destroySession()));
        assertEquals(ErrorCode.BLE_ERROR_KEY, call(() -> session.paird(dev, null, PIN)));
        assertEquals(0, call(() -> session.paird(dev, null, "13572468")));
        assertEquals(0, call(() -> session.connectToToken(dev)));
        // Changing the pairing PIN did not touch the user PIN, which is still newPin from the
        // first half of the test.
        assertEquals(0, call(() -> session.login(newPin)));
    }

    @Test
    public void tokensAndSession() throws Exception {
        assertTrue(session.isConnected());
        assertEquals(Session.SESSION_STATE_LOGIN, session.getSessionState());
        // The caller supplies the buffer at exactly TOKEN_ID_SIZE bytes, and getSessionToken fills
        // it in place.
        byte[] id = new byte[Session.TOKEN_ID_SIZE];
        assertEquals(0, call(() -> session.getSessionToken(id)));
        assertArrayEquals(key.tokenId(), id);
        List<byte[]> ids = new ArrayList<>();
        assertEquals(0, call(() -> session.listToken(ids)));
        // The installed key exposes exactly one token, and its ID matches the session token.
        assertEquals(1, ids.size());
        assertArrayEquals(id, ids.get(0));
        List<byte[]> keyIds = new ArrayList<>();
        assertEquals(0, call(() -> session.listKeys(keyIds)));
        byte[] byKey = new byte[Session.TOKEN_ID_SIZE];
        // Maps the first key object back to its token, which is the session's token.
        assertEquals(0, call(() -> session.getTokenByKey(keyIds.get(0), byKey)));
        assertArrayEquals(id, byKey);
        // A 16-byte all-zero key ID or an 8-byte zero token ID matches nothing and yields
        // SESSION_NO_TOKEN_FOUND.
        assertEquals(ErrorCode.SESSION_NO_TOKEN_FOUND, call(() -> session.getTokenByKey(new byte[16], byKey)));
        assertEquals(ErrorCode.SESSION_NO_TOKEN_FOUND, call(() -> session.connectToToken(new byte[8])));

        // After destroySession the session is empty and disconnected, so token queries report
        // SESSION_NOT_CONNECTED.
        assertEquals(0, call(() -> session.destroySession()));
        assertFalse(session.isConnected());
        assertEquals(Session.SESSION_STATE_EMPTY, session.getSessionState());
        assertEquals(ErrorCode.SESSION_NOT_CONNECTED, call(() -> session.getSessionToken(id)));

        // a new session connects by the saved token ID: listed from the paired addresses first
        Session again = Session.createSession(ctx);
        assertEquals(0, call(() -> again.connectToToken(id)));
        assertTrue(again.isConnected());
        assertEquals(Session.SESSION_STATE_CONNECTED, again.getSessionState());
        // A session reconnected by token ID starts in the connected state and still needs a login.
        assertEquals(0, call(() -> again.login(PIN.getBytes(UTF_8))));
        assertEquals(Session.SESSION_STATE_LOGIN, again.getSessionState());
    }

    @Test
    public void keysByHandle() throws Exception {
        List<byte[]> keyIds = new ArrayList<>();
        assertEquals(0, call(() -> session.listKeys(keyIds)));
        // The key starts with two objects; index 1 is the exchange key and index 0 the signing
        // key, as the certificates test shows.
        assertEquals(2, keyIds.size());
        byte[] keyId = keyIds.get(1);
        DynByteArray publicKey = new DynByteArray();
        // With a DynByteArray, openkey returns the public key bytes; with a KeyIndex (further
        // down), it returns a handle for operations run on the key.
        assertEquals(0, call(() -> session.openkey(keyId, publicKey)));
        KeyIndex imported = new KeyIndex(), onKey = new KeyIndex();
        // Importing the public key is done directly rather than through call, giving a handle for
        // encrypt and verify on this side.
        assertEquals(0, session.importPublicKey(publicKey.getData(), imported));
        assertEquals(0, call(() -> session.openkey(keyId, onKey)));
        assertEquals(ErrorCode.ERROR_OBJ_NOT_FOUND, call(() -> session.openkey(new byte[16], new KeyIndex())));

        DynByteArray enc = new DynByteArray(), dec = new DynByteArray();
        // Flag 0 encrypts under the imported public key, and only the key-side handle can decrypt,
        // so decrypt goes through call.
        assertEquals(0, session.encrypt(imported.getIndex(), 0, data, enc));
        assertEquals(0, call(() -> session.decrypt(onKey.getIndex(), 0, enc.getData(), dec)));
        assertArrayEquals(data, dec.getData());

        // a session key wrapped under the public key and unwrapped by the key is the same AES key
        KeyIndex sessionKey = new KeyIndex(), unwrapped = new KeyIndex();
        assertEquals(0, session.createSessionKey(Key.ALGORITHM_ID_AES, Key.ENC_FLAG_MODE_CBC, sessionKey));
        DynByteArray wrapped = new DynByteArray();
        assertEquals(0, session.wrapSessionKey(sessionKey.getIndex(), imported.getIndex(), wrapped));
        assertEquals(0, call(() -> session.unWrapSessionKey(Key.ALGORITHM_ID_AES, onKey.getIndex(), wrapped.getData(), unwrapped)));
        DynByteArray aes = new DynByteArray(), plain = new DynByteArray();
        // Both AES operations run directly, and the round trip shows the unwrapped handle holds
        // the same key as sessionKey.
        assertEquals(0, session.encrypt(sessionKey.getIndex(), Key.ENC_FLAG_MODE_CBC, data, aes));
        assertEquals(0, session.decrypt(unwrapped.getIndex(), Key.ENC_FLAG_MODE_CBC, aes.getData(), plain));
        assertArrayEquals(data, plain.getData());

        DynByteArray sig = new DynByteArray();
        assertEquals(0, call(() -> session.createSignature(onKey.getIndex(), data, sig)));
        assertEquals(0, session.verifySignature(imported.getIndex(), data, sig.getData()));
        // The same signature over different data fails with KEY_VERIFY_FAILED.
        assertEquals(ErrorCode.KEY_VERIFY_FAILED, session.verifySignature(imported.getIndex(), "other".getBytes(UTF_8), sig.getData()));
        // A handle from an imported public key has no private part, so signing with it returns
        // KEY_NO_VKEY.
        assertEquals(ErrorCode.KEY_NO_VKEY, session.createSignature(imported.getIndex(), data, sig));

        DynByteArray hash = new DynByteArray();
        assertEquals(0, session.hashData(Key.ALGORITHM_ID_SHA1, data, hash));
        // SHA-1 through the session must match the JDK digest of the same bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), hash.getData());

        assertEquals(0, session.destroyKey(imported.getIndex()));
        // Once destroyKey has run, the index no longer resolves and encrypt returns
        // SESSION_NO_KEY_FIND.
        assertEquals(ErrorCode.SESSION_NO_KEY_FIND, session.encrypt(imported.getIndex(), 0, data, enc));
    }

    @Test
    public void certificates() throws Exception {
        List<byte[]> keyIds = new ArrayList<>();
        assertEquals(0, call(() -> session.listKeys(keyIds)));
        byte[] signId = keyIds.get(0), encId = keyIds.get(1);
        X509Certificate signCert = key.signCertificate();
        List<Boolean> use = new ArrayList<>();
        // CERT_USAGE_LIST fills the Boolean list and leaves the byte output null; its first entry
        // is true for the signing certificate.
        assertEquals(0, call(() -> session.getCertInfo(signId, Cert.CERT_USAGE_LIST, null, use)));
        assertTrue(use.get(0));
        DynByteArray serial = new DynByteArray(), subject = new DynByteArray();
        assertEquals(0, call(() -> session.getCertInfo(signId, Cert.CERT_SERAIL_NUMBER, serial, null)));
        // The serial is compared as BigInteger.toByteArray gives it, the two's-complement form
        // that may carry a leading zero byte.
        assertArrayEquals(signCert.getSerialNumber().toByteArray(), serial.getData());
        assertEquals(0, call(() -> session.getCertInfo(encId, Cert.CERT_COMMON_NAME, subject, null)));
        // The subject is compared with the JDK's RFC 2253 string form of the X.500 name, as UTF-8
        // bytes.
        assertEquals(key.exchangeCertificate().getSubjectX500Principal().getName(), new String(subject.getData(), UTF_8));
        assertEquals(ErrorCode.ERROR_OBJ_NOT_FOUND, call(() -> session.getCertInfo(new byte[16], Cert.CERT_COMMON_NAME, subject, null)));

        DynByteArray thumb = new DynByteArray(), issuer = new DynByteArray();
        assertEquals(0, call(() -> session.getCertInfoByUse(Cert.CERT_USAGE_SIGN, Cert.CERT_THUMBPRINT, thumb, null)));
        byte[] t = thumb.getData();
        // Only the last 20 bytes of the thumbprint are checked against the SHA-1 of the DER
        // certificate; any bytes before them are not compared.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(signCert.getEncoded()), Arrays.copyOfRange(t, t.length - 20, t.length));
        assertEquals(0, call(() -> session.getCertInfoByUse(Cert.CERT_USAGE_ENCRYPT, Cert.CERT_ISSUER_COMMON_NAME, issuer, null)));
        assertEquals(key.exchangeCertificate().getIssuerX500Principal().getName(), new String(issuer.getData(), UTF_8));

        DynByteArray sig = new DynByteArray();
        assertEquals(0, call(() -> session.signByCert(signId, data, sig)));
        assertEquals(0, call(() -> session.verifySignatureBySignCert(data, sig.getData())));
        assertEquals(ErrorCode.KEY_VERIFY_FAILED, call(() -> session.verifySignatureBySignCert("other".getBytes(UTF_8), sig.getData())));
        // The JDK accepts the signature as SHA1withRSA under the certificate's public key, so
        // signByCert yields an RSA signature over a SHA-1 digest.
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(signCert.getPublicKey());
        jdk.update(data);
        assertTrue(jdk.verify(sig.getData()));
        assertEquals(ErrorCode.ERROR_OBJ_NOT_FOUND, call(() -> session.signByCert(new byte[16], data, sig)));

        // a cached exchange certificate the key no longer holds: the cache is built again
        ctx.getSharedPreferences(dev.addr + "certInfo", Context.MODE_PRIVATE).edit()
                .putString("encKeyID", "00112233445566778899AABBCCDDEEFF").commit();
        DynByteArray enc = new DynByteArray(), dec = new DynByteArray();
        // Encrypt and decrypt without an index use the cached exchange key, so the round trip only
        // succeeds if the bogus encKeyID is replaced.
        assertEquals(0, call(() -> session.encrypt(data, enc)));
        assertEquals(0, call(() -> session.decrypt(enc.getData(), dec)));
        assertArrayEquals(data, dec.getData());

        assertTrue(session.isCertCache());
        // clearCertCache drops the cache, and the next certificate lookup by use fills it again.
        assertEquals(0, session.clearCertCache());
        assertFalse(session.isCertCache());
        assertEquals(0, call(() -> session.getCertInfoByUse(Cert.CERT_USAGE_SIGN, Cert.CERT_THUMBPRINT, thumb, null)));
        assertTrue(session.isCertCache());
    }

    @Test
    public void keyWithManyObjects() throws Exception {
        // 128 objects: listed in pages of 30; the last one's index is 0x80
        key.addObjects(126);
        List<byte[]> keyIds = new ArrayList<>();
        assertEquals(0, call(() -> session.listKeys(keyIds)));
        // The two initial objects plus 126 added make 128, so the last object sits at list
        // position 127.
        assertEquals(128, keyIds.size());
        byte[] last = keyIds.get(127);
        DynByteArray publicKey = new DynByteArray(), subject = new DynByteArray(), sig = new DynByteArray();
        assertEquals(0, call(() -> session.openkey(last, publicKey)));
        assertEquals(0, call(() -> session.openkey(last, new KeyIndex())));
        // The last added object reports the signing certificate's subject.
        assertEquals(0, call(() -> session.getCertInfo(last, Cert.CERT_COMMON_NAME, subject, null)));
        assertEquals(key.signCertificate().getSubjectX500Principal().getName(), new String(subject.getData(), UTF_8));
        assertEquals(0, call(() -> session.signByCert(last, data, sig)));
        // Pointing the cached signKeyID at the last object, in the hex form byte2Hex gives, makes
        // signBySignCert sign with that object.
        ctx.getSharedPreferences(dev.addr + "certInfo", Context.MODE_PRIVATE).edit()
                .putString("signKeyID", SenseAPIUtils.byte2Hex(last)).commit();
        assertEquals(0, call(() -> session.signBySignCert(data, sig)));
    }

    @Test
    public void deviceAndUserInformation() throws Exception {
        // readRssi and readBatteryValue return the reading itself rather than an error code.
        assertEquals(KeyStandIn.RSSI, call(() -> session.readRssi()));
        assertEquals(KeyStandIn.BATTERY, call(() -> session.readBatteryValue()));
        StringBuffer version = new StringBuffer();
        // The version string is appended to the caller's StringBuffer.
        assertEquals(0, call(() -> session.readKeySoftwareVersion(version)));
        assertEquals(KeyStandIn.SOFTWARE, version.toString());

        // user information of 130 bytes (a length past a signed byte) in nine parts, read back with the pre-authentication data
        byte[] info = "Zhang San 110101199001011234 ".repeat(5).substring(0, 130).getBytes(UTF_8);
        // The user information is written for dev and later comes back through both getPreauthInfo
        // and getUserInfo.
        assertEquals(0, call(() -> session.writeUserInfo(dev, info)));
        DynByteArray idm = new DynByteArray(), idd = new DynByteArray(), iv0 = new DynByteArray(),
                read = new DynByteArray(), again = new DynByteArray();
        // Alongside the user information, the pre-authentication data has fixed sizes: idm and idd
        // are 6 bytes each, and iv0 is 4 bytes.
        assertEquals(0, call(() -> session.getPreauthInfo(dev, idm, idd, iv0, read)));
        assertEquals(6, idm.getData().length);
        assertEquals(6, idd.getData().length);
        assertEquals(4, iv0.getData().length);
        assertArrayEquals(info, read.getData());
        assertEquals(0, call(() -> session.getUserInfo(again)));
        assertArrayEquals(info, again.getData());
    }

    @Test
    public void deviceManager() throws Exception {
        // Clearing the static dvManager field makes getInstance build a manager for this test's
        // context instead of returning one kept from an earlier test.
        Field instance = DeviceManager.class.getDeclaredField("dvManager");
        instance.setAccessible(true);
        instance.set(null, null);
        DeviceManager manager = DeviceManager.getInstance(ctx);

        // removing the pairing forgets the key and its certificates: it must be paired again
        assertEquals(0, call(() -> session.cacheCert()));
        assertTrue(manager.isPaired(dev));
        manager.removePair(dev);
        assertFalse(manager.isPaired(dev));
        assertTrue(manager.getPairedDevices().isEmpty());
        assertFalse(session.isCertCache());
        assertEquals(0, call(() -> session.destroySession()));
        // Once the pairing is removed, connecting to the same device fails with
        // BLE_ERROR_NO_PAIRD.
        assertEquals(ErrorCode.BLE_ERROR_NO_PAIRD, call(() -> session.connectToToken(dev)));

        assertTrue(manager.isBlutoothEnable());
        manager.enableBluetooth(false);
        assertFalse(manager.isBlutoothEnable());
        // The Robolectric package manager reports BLE as absent, which supportBLE reflects, and
        // the feature is restored afterwards.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(manager.supportBLE());
        assertTrue(manager.isBlutoothEnable());
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(manager.supportBLE());
    }
}
