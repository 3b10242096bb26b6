/*
 * Keeps one client-side session with a Bluetooth security token. It finds tokens from addresses
 * saved in shared preferences, connects through Token objects, tracks connect and login state, and
 * holds a table of key objects addressed by integer handles. Callers connect with connectToToken,
 * log in with login, obtain handles from openkey, importPublicKey, createSessionKey or
 * unWrapSessionKey, and pass them to encrypt, decrypt, wrapSessionKey, createSignature or
 * verifySignature. Private-key work runs on the token and needs login, while padding, SHA-1
 * hashing and verification run locally. Certificate digests, bodies and the signing and encryption
 * certificate IDs are cached per device address in shared preferences.
 */
package com.valtador.encrypt;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import cn.zalvazo.app.SenseKeyDev;

import com.valtador.algorithm.Key;
import com.valtador.algorithm.KeyIndex;
import com.valtador.algorithm.RSAPKey;
import com.valtador.algorithm.SHA1;
import com.valtador.algorithm.SessionKey;
import com.valtador.token.Token;
import com.valtador.token.TokenManager;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import static com.valtador.util.SenseAPIUtils.LOG_D;
import static com.valtador.util.SenseAPIUtils.LOG_E;
import static com.valtador.util.SenseAPIUtils.LOG_I;
import static com.valtador.util.SenseAPIUtils.LOG_V;
import static com.valtador.util.SenseAPIUtils.LOG_W;
import static com.valtador.util.SenseAPIUtils.byte2Hex;
import static com.valtador.util.SenseAPIUtils.byte2HexString;
import static com.valtador.util.SenseAPIUtils.hexStringToByteArray;
import static com.valtador.util.SenseAPIUtils.isEquals;

/**
 * Instances come only from createSession because the constructor is private. One instance holds at
 * most one current token in the token field, and most public methods lock on the instance and
 * return an int code where 0 means success.
 */
public class Session {

    /**
     * States seen by callers through getSessionState are 0 none, 1 connected and 3 logged in. The
     * value 3 is the connected value plus SESSION_STATE_USER_LOGIN, which is why logout and a
     * login loss reported by the device subtract 2 to fall back to 1.
     */
    public static final int SESSION_STATE_EMPTY = 0;
    public static final int SESSION_STATE_CONNECTED = 1;
    public static final int SESSION_STATE_LOGIN = 3;
    private static final String TAG = "Session";
    /**
     * Internal counterparts of the public states. SESSION_STATE_USER_LOGIN (2) is used only as the
     * amount removed when a login ends.
     */
    private static final int SESSION_STATE_NONE = 0;
    private static final int SESSION_STATE_TOKEN_CONNECTED = 1;
    private static final int SESSION_STATE_USER_LOGIN = 2;
    /**
     * Suffix of the per-device preferences file. Both getCertSp and the static clearCertCache name
     * the file as the device address followed by this suffix.
     */
    private static final String certName = "certInfo";//文件名
    /**
     * Keys inside that file. The two ID keys hold hex certificate IDs chosen by cacheCert, and
     * CERT_CACHED marks a completed cacheCert run. CERT_DIGIT and CERT_DATA are suffixes that
     * getSpKey appends to a hex certificate ID.
     */
    private static final String CERT_SIGN_ID = "signKeyID";
    private static final String CERT_ENC_ID = "encKeyID";
    private static final String CERT_DIGIT = "certDigit";
    private static final String CERT_DATA = "certData";
    private static final String CERT_CACHED = "certcached";

    /**
     * Fixed input lengths: a user PIN is 8 bytes, a key or certificate ID 16 bytes and a token ID
     * 8 bytes. Inputs of any other length return TOKEN_INDATA_LEN_ERROR before the token is
     * contacted.
     */
    public static final int USER_PIN_SIZE = 8;
    public static final int KEY_ID_SIZE = 16;
    public static final int TOKEN_ID_SIZE = 8;
    private TokenManager tokenManager;
    /**
     * Key objects by handle. Handles are taken from maxIndex and handed to callers through
     * KeyIndex. The table holds RSAPKey and SessionKey entries side by side.
     */
    private Map<Integer, Key> keys;

    /**
     * Maps token ID to device and is filled by listToken and connectToToken. Array keys compare by
     * reference in a map, so every lookup walks the entries and compares contents with isEquals
     * instead of calling get.
     */
    private Map<byte[], SenseKeyDev> devices;
    private Token token;
    public SenseKeyDev dev;
    /**
     * Current state. Only login sets 3 and only the connect paths set 1. The connection callback,
     * or a -5 result from readRssi, readBatteryValue or readKeySoftwareVersion, resets it to 0.
     */
    private int sessionState = SESSION_STATE_NONE;
    /**
     * Next key handle. It starts at 1 and only grows, even across destroySession, so no handle
     * number is handed out twice by one Session object.
     */
    private int maxIndex = 1;
    private BleConnectCallback connectCallback;
    private Context context;
    /**
     * Listener given to Tokens on full connects. Any link change, up or down, resets the state to
     * none before the caller's listener is told, so a reconnect also requires a new login.
     */
    private BleConnectCallback mConnectCallback = new BleConnectCallback() {
        @Override
        public void connectStateChanged(boolean connected) {
            sessionState = SESSION_STATE_NONE;
            if (connectCallback != null) {
                connectCallback.connectStateChanged(connected);
            }
        }
    };
    private boolean digitCompared = false;//是否已经比对过证书信息

    /**
     * Builds the single TokenManager that every Token made by this session shares, plus empty
     * device and key tables. No connection is made here.
     */
    private Session(Context context) {
        LOG_I(TAG, "createSession");
        tokenManager = new TokenManager(context);
        devices = new ArrayMap<byte[], SenseKeyDev>();
        keys = new ArrayMap<Integer, Key>();
        this.context = context;
    }

    /**
     * 创建session对象
     *
     * @param context
     * @return Session对象
     */
    public static Session createSession(Context context) {
        return new Session(context);
    }

    /**
     * 销毁session对象
     *
     * @return 错误代码
     */
    synchronized public int destroySession() {
        // Disconnects first. If that fails, its code is returned and every field keeps its value,
        // so the caller can try again. With no token, ret stays 0 and the tables and state are
        // still reset.
        int ret = 0;
        if (token != null) {
            ret = token.disConnect();
            LOG_V(TAG, "销毁session，断开连接" + token.isConnect());
        }
        if (ret == 0) {
            token = null;
            dev = null;
            sessionState = SESSION_STATE_NONE;
            devices.clear();
            keys.clear();
            return 0;
        } else {
            return ret;
        }
    }

    public int getSessionState() {
        return sessionState;
    }

    /**
     * 获取当前通讯的TOKENID
     *
     * @param tokenid 出参，保存前8个字节
     * @return
     */
    synchronized public int getSessionToken(byte[] tokenid) {
        // Finds the connected token's ID by matching its address against the device table and
        // copies the first matching entry's 8 bytes into tokenid.
        int ret;
        if (token == null) {
            return ErrorCode.SESSION_NOT_CONNECTED;
        }
        if (tokenid == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        if (tokenid.length != TOKEN_ID_SIZE) {
            return ErrorCode.TOKEN_INDATA_LEN_ERROR;
        }
        // An empty table means discovery has not run yet. Any listToken failure, including no
        // saved addresses, is returned unchanged.
        if (devices.size() == 0) {
            List<byte[]> tokenIds = new ArrayList<byte[]>();
            ret = listToken(tokenIds);
            if (ret != 0)
                return ret;
        }
        Set<Entry<byte[], SenseKeyDev>> entrys = devices.entrySet();
        for (Entry<byte[], SenseKeyDev> entry : entrys) {
            if (entry.getValue().addr.equals(token.addr)) {
                System.arraycopy(entry.getKey(), 0, tokenid, 0, TOKEN_ID_SIZE);
                return 0;
            }
        }
        return ErrorCode.SESSION_NO_TOKEN_FOUND;
    }

    /**
     * 列举已保存地址对应的token
     *
     * @param tokenIds 列举的所有TokenID
     * @return
     */
    synchronized public int listToken(List<byte[]> tokenIds) {
        // Discards the old table, then probes every saved address for its token ID.
        if (tokenIds == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        devices.clear();
        SharedPreferences sp = context.getSharedPreferences("mikey_sp_name",
                Context.MODE_PRIVATE);
        // Addresses are stored as one comma-separated string. For example, two saved addresses
        // give two probes, and an address whose ID read fails is dropped without an error.
        String addrs = sp.getString("sp_senseAddrs", "");

        if (TextUtils.isEmpty(addrs)) {
            return ErrorCode.SESSION_NO_TOKEN_FOUND;
        }
        String[] addrsArrays = addrs.split(",");
        for (String addr : addrsArrays) {
            SenseKeyDev mDevice = new SenseKeyDev();
            mDevice.addr = addr;
            // A Token built only for this probe, without a connection listener. It is not kept
            // after the loop.
            Token token = new Token(tokenManager, mDevice, null);
            byte[] tokenID = new byte[TOKEN_ID_SIZE];
            if (token.GetTokenProperty(Token.PROPERTY_TOKEN_ID, tokenID) == 0) {
                devices.put(tokenID, mDevice);
            }
        }
        // The output list receives the same array objects used as table keys, so changing them in
        // the caller changes the keys.
        tokenIds.addAll(devices.keySet());
        if (tokenIds.size() == 0) {
            return ErrorCode.SESSION_NO_TOKEN_FOUND;
        } else
            return 0;
    }

    /**
     * 根据KEYID直接获取到对应的TOKENID，适用于存在多个TOKEN的情况
     *
     * @param keyid   传入的KEYID
     * @param tokenID 出参，长度必须为8个字节
     * @return
     */
    synchronized public int getTokenByKey(byte[] keyid, byte[] tokenID) {
        // Scans each known device in table order, lists its key IDs with EnumObject, and copies
        // the token ID of the first device that holds keyid.
        int ret;
        if (tokenID == null || keyid == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        } else {
            if (tokenID.length != TOKEN_ID_SIZE || keyid.length != KEY_ID_SIZE) {
                return ErrorCode.TOKEN_INDATA_LEN_ERROR;
            }
        }
        if (devices.size() == 0) {
            List<byte[]> tokenIds = new ArrayList<byte[]>();
            ret = listToken(tokenIds);
            if (ret != 0)
                return ret;
        }
        Set<Entry<byte[], SenseKeyDev>> entrySet = devices.entrySet();
        for (Iterator<Entry<byte[], SenseKeyDev>> iterator = entrySet.iterator(); iterator
                .hasNext(); ) {
            Entry<byte[], SenseKeyDev> entry = iterator.next();
            //连接
            Token token = new Token(tokenManager, entry.getValue(), null);

            // A device whose enumeration fails is skipped rather than ending the search, so one
            // unreachable token does not hide the others.
            List<byte[]> keyids = new ArrayList<byte[]>();
            ret = token.EnumObject(keyids, (short) 0);
            if (ret == 0) {
                for (int i = 0; i < keyids.size(); i++) {
                    byte[] result = keyids.get(i);
                    if (isEquals(result, keyid)) {
                        byte[] src = entry.getKey();
                        System.arraycopy(src, 0, tokenID, 0, src.length);
                        return 0;
                    }
                }
            }
        }
        return ErrorCode.SESSION_NO_TOKEN_FOUND;
    }

    /**
     * 获取预认证信息
     */
    synchronized public int getPreauthInfo(SenseKeyDev dev,
                                           DynByteArray idm2, DynByteArray idd,
                                           DynByteArray iv0, DynByteArray userInfo) {
        // Replaces the session token with a temporary connection to dev. On a failed connect the
        // token field is cleared. On success it stays set after reading, so later calls that use
        // token, such as getUserInfo, reach this device.
        int ret;
        if (dev == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        token = new Token(tokenManager, dev, null);
        ret = token.connectTemp();
        if (ret != 0) {
            token = null;
            return ret;
        }
        ret = token.getPreauthInfo(idm2, idd, iv0, userInfo);
        return ret;
    }

    /**
     * 修改用户信息
     */
    synchronized public int writeUserInfo(SenseKeyDev dev, byte[] userdata) {
        // Opens a temporary connection only for this write, then disconnects and clears the token
        // field whatever the result. Any token held before the call is also dropped, because the
        // field was overwritten.
        int ret;
        if (dev == null || userdata == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        token = new Token(tokenManager, dev, null);
        ret = token.connectTemp();
        if (ret != 0) {
            token = null;
            return ret;
        }
        ret = token.writeUserInfo(userdata);
        token.disConnect();
        token = null;
        return ret;
    }

    /**
     * 获取用户信息
     */
    synchronized public int getUserInfo(DynByteArray userinfor) {
        return token == null ? ErrorCode.SESSION_NOT_CONNECTED : token.getUserInfo(userinfor);
    }

    /**
     * 配对
     */
    synchronized public int paird(SenseKeyDev dev, byte[] vCode,
                                  String pairPin) {
        // Uses the same temporary-connection pattern as writeUserInfo.
        int ret;
        if (dev == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        token = new Token(tokenManager, dev, null);
        ret = token.connectTemp();
        if (ret != 0) {
            token = null;
            return ret;
        }
        ret = token.paird(vCode, pairPin);
        token.disConnect();
        token = null;
        // Runs after pairing whatever its result, so certificate calls for this address reread
        // from the device.
        clearCertCache(context, dev.addr);
        return ret;
    }

    /**
     * 设置连接回调
     */
    public void setBleConnectCallback(BleConnectCallback connectCallback) {
        // The stored listener is reached only through Tokens built with mConnectCallback, which
        // only the two connectToToken methods create.
        this.connectCallback = connectCallback;
    }

    /**
     * 根据tokenID连接对应的TOKEN，适用于存在多个TOKEN的情况
     *
     * @param tokenID 传入的TokenID
     * @return
     */
    synchronized public int connectToToken(byte[] tokenID) {
        // Finds the device whose ID equals tokenID, running discovery first if the table is empty.
        // It then connects with the state listener and records the device in dev. A failed connect
        // returns SESSION_CONNECT_FAILED instead of the token's own code.
        int ret;
        if (tokenID == null || tokenID == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        if (tokenID.length != TOKEN_ID_SIZE) {
            return ErrorCode.TOKEN_INDATA_LEN_ERROR;
        }
        if (devices.size() == 0) {
            List<byte[]> tokenIds = new ArrayList<byte[]>();
            ret = listToken(tokenIds);
            if (ret != 0)
                return ret;
        }
        Set<Entry<byte[], SenseKeyDev>> entrys = devices.entrySet();
        for (Iterator<Entry<byte[], SenseKeyDev>> iterator = entrys.iterator(); iterator
                .hasNext(); ) {
            Entry<byte[], SenseKeyDev> entry = iterator.next();
            byte[] id = entry.getKey();
            if (isEquals(id, tokenID)) {
                token = new Token(tokenManager, entry.getValue(),
                        mConnectCallback);
                ret = token.connect();
                LOG_V(TAG, "使用TOKENID连接结果：" + ret);
                if (ret != 0) {
                    token.disConnect();
                    token = null;
                    return ErrorCode.SESSION_CONNECT_FAILED;
                }
                // Resetting and then incrementing always gives exactly 1, which also drops any
                // login left from an earlier token.
                sessionState = SESSION_STATE_NONE;
                sessionState++;
                LOG_W(TAG, "关联token时连接" + token.isConnect());
                dev = entry.getValue();
                return 0;
            }
        }
        return ErrorCode.SESSION_NO_TOKEN_FOUND;
    }

    /**
     * 根据SenseKeyDev设备对象连接TOKEN
     *
     * @param dev SenseKeyDev设备对象
     * @return
     */
    synchronized public int connectToToken(SenseKeyDev dev) {
        // Connects by device object. If the current token already belongs to the same address
        // (compared ignoring case), the link is reused instead of reopened.
        int ret;
        if (dev == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        if (token == null || this.dev == null
                || !this.dev.addr.equalsIgnoreCase(dev.addr)) {
            // A new Token replaces the old field without disconnecting the old one first.
            token = new Token(tokenManager, dev, mConnectCallback);
            ret = token.connect();
            if (ret != 0) {
                token.disConnect();
                token = null;
                return ret;
            }
        } else {
            LOG_V(TAG, "重复连接itoken");
        }
        // The token ID is read on a reused link too. A successful read confirms the link answers
        // and lets the device be registered for ID-based lookups.
        byte[] tokenID = new byte[TOKEN_ID_SIZE];
        ret = token.GetTokenProperty(Token.PROPERTY_TOKEN_ID, tokenID);
        if (ret != 0) {
            token.disConnect();
            token = null;
        } else {
            // hasDev compares contents. Without it, put would add a second entry with an equal ID,
            // because array keys compare by reference.
            if (!hasDev(tokenID)) {
                devices.put(tokenID, dev);
            }
            LOG_I(TAG, "连接设备dev，devices：" + devices.size());
            this.dev = dev;
            sessionState = SESSION_STATE_NONE;
            sessionState++;
            LOG_W(TAG, "关联token时连接" + token.isConnect());
            return 0;
        }
        // Reached only when the ID read failed. The token has been dropped and the read error is
        // returned.
        return ret;
    }

    /**
     * 修改PAIRPIN
     *
     * @param oldPin 老pin
     * @param newPin 新pin
     * @return
     */
    synchronized public int changePairPin(String oldPin, String newPin) {
        return token == null ? ErrorCode.SESSION_NOT_CONNECTED : token.changePairPin(oldPin,
                newPin);
    }

    /**
     * Linear content comparison over the device table. It returns true on the first entry whose ID
     * bytes equal tokenID.
     */
    private boolean hasDev(byte[] tokenID) {
        Set<Entry<byte[], SenseKeyDev>> entrys = devices.entrySet();
        for (Iterator<Entry<byte[], SenseKeyDev>> iterator = entrys.iterator(); iterator
                .hasNext(); ) {
            Entry<byte[], SenseKeyDev> entry = iterator.next();
            byte[] id = entry.getKey();
            if (isEquals(id, tokenID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 使用PIN登录TOKEN
     *
     * @param pin
     * @return
     */
    synchronized public int login(byte[] pin) {
        // Verifies the 8-byte user PIN on the token. Only on success does the state jump to 3,
        // whatever it was before, and a failed verify leaves the state unchanged.
        int ret;
        if (token == null)
            return ErrorCode.SESSION_NOT_CONNECTED;
        if (pin == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        if (pin.length != USER_PIN_SIZE) {
            return ErrorCode.TOKEN_INDATA_LEN_ERROR;
        }
        ret = token.VerifyPin(Token.USER_PIN_ID, pin);
        if (ret == 0) {
            sessionState = SESSION_STATE_LOGIN;
        }
        return ret;
    }

    synchronized public int logout() {
        int ret;
        if (token == null) {
            return ErrorCode.SESSION_NOT_CONNECTED;
        }
        // The state drops from 3 to 1 only if it was logged in, so logging out while only
        // connected keeps 1.
        ret = token.UnverifyPin();
        if (ret == 0 && sessionState == SESSION_STATE_LOGIN) {
            sessionState -= SESSION_STATE_USER_LOGIN;
        }
        return ret;
    }

    /**
     * 修改USERPIN
     */
    synchronized public int changePin(byte[] oldpin, byte[] newpin) {
        // Both PINs must be exactly 8 bytes. The lengths passed to the token are the constant, not
        // the array lengths.
        if (token == null) {
            return ErrorCode.SESSION_NOT_CONNECTED;
        }
        if (oldpin == null || newpin == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        if (oldpin.length != USER_PIN_SIZE || newpin.length != USER_PIN_SIZE) {
            return ErrorCode.TOKEN_INDATA_LEN_ERROR;
        }
        return token.ChangePin(Token.USER_PIN_ID, oldpin, USER_PIN_SIZE, newpin,
                USER_PIN_SIZE);
    }

    /**
     * 查询所有的密钥
     *
     * @param keyids 查询到的keyid. 每个密钥16个字节
     * @return 错误代码
     */
    synchronized public int listKeys(List<byte[]> keyids) {
        // Returns SESSION_NOT_CONNECTED before checking the list. It uses the same EnumObject call
        // as getTokenByKey, and cacheCert treats the IDs it returns as certificate IDs.
        return token == null ? ErrorCode.SESSION_NOT_CONNECTED : keyids == null ? ErrorCode.SESSION_PARAM_NOT_INIT
                : token.EnumObject(keyids, (short) 0);
    }

    /**
     * 导入本地的RSA公钥，不关联密钥
     *
     * @param keyDat
     * @param keyIndex 公钥索引
     * @return
     */
    public int importPublicKey(byte[] keyDat, KeyIndex keyIndex) {
        // Wraps caller-supplied public key bytes in an RSAPKey with no device link or key ID. The
        // handle can encrypt and verify, but the cache loop in openkey never matches it, and no
        // connection is needed.
        if (keyDat == null || keyIndex == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        //使用公钥数据创建
        RSAPKey pkey = new RSAPKey(Key.ALGORITHM_ID_RSA, false, null);
        try {
            pkey.setKeyDat(keyDat);
        } catch (InvalidKeySpecException e1) {
            e1.printStackTrace();
            return ErrorCode.TOKEN_INDATA_LEN_ERROR;
        }
        int index;
        // Only the handle allocation and insertion are locked, since the method itself is not
        // synchronized. For example, with maxIndex 4 the key gets handle 4 and maxIndex becomes 5.
        synchronized (this) {
            index = maxIndex;
            maxIndex++;
            keys.put(index, pkey);
        }
        keyIndex.setIndex(index);
        return 0;
    }

    /**
     * 从Ble设备中获取RSA公钥结构
     *
     * @param keyid 加密密钥的KEYID
     * @param keyDat 加密密钥的公钥数据
     * @return
     */
    synchronized public int openkey(byte[] keyid, DynByteArray keyDat) {
        // Returns the raw public key bytes of a device key without creating a handle.
        int ret;
        if (token == null) {
            return ErrorCode.SESSION_NOT_CONNECTED;
        }
        if (keyid == null || keyDat == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        if (keyid.length != KEY_ID_SIZE) {
            return ErrorCode.TOKEN_INDATA_LEN_ERROR;
        }
        byte[] v_index = new byte[2];
        //通过KEYID获取加密密钥在ble设备中的索引
        ret = token.getObjectIndex(keyid, (short) 0, v_index);
        if (ret != 0) {
            return ret;
        }
        //Ble设备中的索引
        short index = (short) ((v_index[0] & 0xFF) + (v_index[1] << 8));
        // The index arrived as two little-endian bytes; for example, {0x05, 0x01} gives 0x0105.
        // This line keeps the low 12 bits and ORs in the public-key object base, which addresses
        // the public half of the key found by ID.
        index = (short) (index & 0xFFF | Token.OBJECT_BASE_PKEY);
        ret = token.GetObjectProperty(index, Token.PROPERTY_OBJECT_VALUE, keyDat);
        return ret;
    }

    /**
     * 从Ble设备中获取RSA公钥
     *
     * @param keyid 加密密钥的KEYID
     * @param keyIndex 公钥索引
     * @return
     */
    public int openkey(byte[] keyid, KeyIndex keyIndex) {
        // Returns a handle for the public half of a device key. A key already opened with a device
        // link and the same ID returns its existing handle, so repeated calls do not grow the
        // table.
        int ret;
        synchronized (this) {
            if (token == null) {
                return ErrorCode.SESSION_NOT_CONNECTED;
            }
            if (keyid == null || keyIndex == null) {
                return ErrorCode.SESSION_PARAM_NOT_INIT;
            } else {
                if (keyid.length != KEY_ID_SIZE) {
                    return ErrorCode.TOKEN_INDATA_LEN_ERROR;
                }
            }
            Set<Entry<Integer, Key>> entrys = keys.entrySet();
            for (Iterator<Entry<Integer, Key>> iterator = entrys.iterator(); iterator
                    .hasNext(); ) {
                Entry<Integer, Key> entry = iterator.next();
                if (entry.getValue().isHasVKey()
                        && isEquals(keyid,
                        ((RSAPKey) entry.getValue()).getKeyId())) {
                    keyIndex.setIndex(entry.getKey());
                    return 0;
                }
            }
            byte[] v_index = new byte[2];
            ret = token.getObjectIndex(keyid, (short) 0, v_index);
            if (ret != 0) {
                return ret;
            }
            // vIndex is the device's own index and is stored in the key with setoIndex. pIndex is
            // the derived public-key object address and is used only for this read.
            short vIndex = (short) ((v_index[0] & 0xFF) + (v_index[1] << 8));
            short pIndex = (short) (vIndex & 0xFFF | Token.OBJECT_BASE_PKEY);
            DynByteArray out = new DynByteArray();
            ret = token.GetObjectProperty(pIndex, Token.PROPERTY_OBJECT_VALUE, out);
            if (ret != 0) {
                return ret;
            }
            byte[] keyDat = out.getData();
            String keydata = byte2HexString(keyDat);
            LOG_W(TAG, "公钥值" + keydata);
            // Key data shorter than 100 bytes is rejected as an execution error before any
            // parsing.
            if (keyDat.length < 100) {
                return ErrorCode.TOKEN_EXCUTE_ERROR;
            }
            // The true flag and keyid make this entry findable by the cache loop above on the next
            // call with the same ID.
            RSAPKey pkey = new RSAPKey(Key.ALGORITHM_ID_RSA, true, keyid);
            try {
                pkey.setKeyDat(keyDat);
                pkey.setoIndex(vIndex);
            } catch (InvalidKeySpecException e1) {
                e1.printStackTrace();
                return ErrorCode.TOKEN_INDATA_LEN_ERROR;
            }
            int index;
            // This lock is taken again on the monitor already held, so it adds no further
            // ordering.
            synchronized (this) {
                index = maxIndex;
                maxIndex++;
                keys.put(index, pkey);
            }
            keyIndex.setIndex(index);
            return 0;
        }
    }

    /**
     * 创建一个对称会话密钥
     *
     * @param algid    加密算法
     * @param cbc_mode 加密模式标志
     * @param skey     创建的对称密钥编号
     * @return
     */
    public int createSessionKey(int algid, int cbc_mode,
                                KeyIndex skey) {
        // Accepts only AES. The new SessionKey receives cbc_mode and goes under a new handle
        // written into skey. Other algorithm IDs return KEY_NO_ALGORITHM without using up a
        // handle.
        synchronized (this) {
            if (skey == null) {
                return ErrorCode.SESSION_PARAM_NOT_INIT;
            }
            switch (algid) {
                case Key.ALGORITHM_ID_AES: {
                    SessionKey sekey = new SessionKey(algid, false, cbc_mode);
                    int index;
                    synchronized (this) {
                        index = maxIndex;
                        maxIndex++;
                        keys.put(index, sekey);
                    }
                    skey.setIndex(index);
                    break;
                }
                default:
                    return ErrorCode.KEY_NO_ALGORITHM;
            }
        }
        return 0;
    }

    /**
     * 使用RSA公钥加密会话密钥
     *
     * @param skeyindex：会话密钥编号
     * @param pkeyindex：使用的RSA公钥密钥编号
     * @param outDat：出参
     *            密钥密文：前两个字节为初始向量长度，然后为初始向量，最后为加密后的密钥密文
     * @return
     */
    synchronized public int wrapSessionKey(int skeyindex, int pkeyindex,
                                           DynByteArray outDat) {
        // Encrypts a session key's raw bytes under an RSA public-key handle, with padding built
        // here. The session IV is packed beside the ciphertext so unWrapSessionKey can rebuild the
        // same key.
        int ret = 0;
        Key mkeyr = keys.get(pkeyindex);
        Key mkey = keys.get(skeyindex);
        if (mkeyr == null || mkey == null) {
            return ErrorCode.SESSION_NO_KEY_FIND;
        } else if (!(mkeyr instanceof RSAPKey)
                || !(mkey instanceof SessionKey)) {
            return ErrorCode.SESSION_KEY_ERROR;
        }
        RSAPKey pkey = (RSAPKey) mkeyr;
        SessionKey skey = (SessionKey) mkey;
        if (outDat == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        byte[] indata;
        int len;
        // The block length equals the modulus size in bytes, 128 or 256. The key may be at most
        // that size minus 11, which is 117 or 245 bytes.
        switch (pkey.keybitlen) {
            case 1024:
                if (skey.getKeyDat().length > (1024 / 8 - 11)) {
                    ret = ErrorCode.SESSION_DATALEN_ERROR;
                    break;
                }
                // The block is built in the PKCS#1 v1.5 encryption layout: 0x00, 0x02, len nonzero
                // random bytes, 0x00, then the key. For a 16-byte key in a 1024-bit block, len =
                // 128 - 16 - 3 = 109, so indices 2 to 110 are random, 111 is zero and 112 to 127
                // hold the key.
                indata = new byte[1024 / 8];
                indata[0] = 0;
                indata[1] = 2;
                len = 1024 / 8 - skey.getKeyDat().length - 3;
                for (int i = 0; i < len; i++) {
                    indata[i + 2] = getRandombyte();
                }
                indata[len + 2] = 0;
                System.arraycopy(skey.getKeyDat(), 0, indata, len + 3,
                        skey.getKeyDat().length);
                DynByteArray result = new DynByteArray();
                // Encryption uses only the public key locally, so no token or login is involved.
                ret = pkey.encrypt(indata, result);
                byte[] rdat = result.getData();
                // Output is the IV length as two little-endian bytes, then the IV, then the
                // ciphertext. For a 16-byte IV and a 128-byte ciphertext this gives 2 + 16 + 128 =
                // 146 bytes, starting 0x10 0x00.
                byte[] out = new byte[rdat.length + skey.getKEY_IV().length + 2];
                out[0] = (byte) (skey.getKEY_IV().length & 0xff);
                out[1] = (byte) ((skey.getKEY_IV().length >> 8) & 0xff);
                System.arraycopy(skey.getKEY_IV(), 0, out, 2,
                        skey.getKEY_IV().length);
                System.arraycopy(rdat, 0, out, skey.getKEY_IV().length + 2,
                        rdat.length);
                outDat.setData(out);
                LOG_D(TAG, "加密会话密钥初始向量："+byte2HexString(skey.getKEY_IV()));
                break;
            case 2048:
                if (skey.getKeyDat().length > (2048 / 8 - 11)) {
                    ret = ErrorCode.SESSION_DATALEN_ERROR;
                    break;
                }
                // Same layout for a 2048-bit key. A 16-byte key gets 256 - 16 - 3 = 237 random
                // bytes at indices 2 to 238.
                indata = new byte[2048 / 8];
                indata[0] = 0;
                indata[1] = 2;
                len = 2048 / 8 - skey.getKeyDat().length - 3;
                for (int i = 0; i < len; i++) {
                    indata[i + 2] = getRandombyte();
                }
                indata[len + 2] = 0;
                System.arraycopy(skey.getKeyDat(), 0, indata, len + 3,
                        skey.getKeyDat().length);
                result = new DynByteArray();
                ret = pkey.encrypt(indata, result);
                rdat = result.getData();
                out = new byte[rdat.length + skey.getKEY_IV().length + 2];
                out[0] = (byte) (skey.getKEY_IV().length & 0xff);
                out[1] = (byte) ((skey.getKEY_IV().length >> 8) & 0xff);
                System.arraycopy(skey.getKEY_IV(), 0, out, 2,
                        skey.getKEY_IV().length);
                System.arraycopy(rdat, 0, out, skey.getKEY_IV().length + 2,
                        rdat.length);
                outDat.setData(out);
                LOG_D(TAG, "加密会话密钥初始向量："+byte2HexString(skey.getKEY_IV()));
                break;
        }
        return ret;
    }

    /**
     * 使用RSA密钥解密会话密钥
     *
     * @param algid    加密算法
     * @param pkeyindex：使用的RSA密钥编号
     * @param wrappedkey 密钥密文数据
     * @param skey       传出的解密后生成的会话密钥编号
     * @return
     */
    public int unWrapSessionKey(int algid, int pkeyindex,
                                byte[] wrappedkey, KeyIndex skey) {
        // Reverses wrapSessionKey by splitting off the IV, having the RSA key decrypt through the
        // token, and storing the result as a new AES handle. Login is required because decryption
        // uses the device's private key.
        int ret;
        synchronized (this) {
            if (sessionState != SESSION_STATE_LOGIN) {
                return ErrorCode.SESSION_NOT_LOGIN;
            }
            if (algid != Key.ALGORITHM_ID_AES) {
                return ErrorCode.KEY_NO_ALGORITHM;
            }
            Key mkey = keys.get(pkeyindex);
            if (mkey == null) {
                return ErrorCode.SESSION_NO_KEY_FIND;
            } else if (!(mkey instanceof RSAPKey)) {
                return ErrorCode.SESSION_KEY_ERROR;
            }
            RSAPKey pkey = (RSAPKey) mkey;
            if (skey == null) {
                return ErrorCode.SESSION_PARAM_NOT_INIT;
            }
            // Reads the two-byte little-endian IV length. For the 146-byte example from
            // wrapSessionKey, ivLen is 16, the IV is bytes 2 to 17, and keyLen is 146 - 18 = 128.
            int ivLen = (wrappedkey[1] << 8) + wrappedkey[0];
            int keyLen = wrappedkey.length - (ivLen + 2);
            byte iv[] = new byte[ivLen];
            System.arraycopy(wrappedkey, 2, iv, 0, ivLen);
            byte key[] = new byte[keyLen];
            System.arraycopy(wrappedkey, ivLen + 2, key, 0, keyLen);
            DynByteArray out = new DynByteArray();
            // The token is passed in so the private-key operation runs on the device that holds
            // the key.
            ret = pkey.decrypt(key, out, token);
            if (ret != 0) {
                // When the device reports that login was lost, the state goes from 3 back to 1, so
                // later login-gated calls fail at once with SESSION_NOT_LOGIN.
                if (ret == ErrorCode.SESSION_NOT_LOGIN) {
                    this.sessionState -= SESSION_STATE_USER_LOGIN;
                }
                return ret;
            }
            // Uses the two-argument constructor, unlike createSessionKey. The IV and key bytes
            // come from the unwrapped data rather than being generated.
            SessionKey sekey = new SessionKey(algid, false);
            sekey.setKEY_IV(iv);
            sekey.setKeyDat(out.getData());
            LOG_D(TAG, "解密后初始向量："+byte2HexString(iv));
            int index;
            synchronized (this) {
                index = maxIndex;
                maxIndex++;
                keys.put(index, sekey);
            }
            skey.setIndex(index);
        }
        return ret;
    }

    /**
     * 销毁一个密钥
     *
     * @param keyindex:销毁密钥编号
     * @return
     */
    public int destroyKey(int keyindex) {
        // Removes the handle without locking or checking. An unknown handle still returns 0, and
        // its number is not reused because maxIndex never decreases.
        keys.remove(keyindex);
        return 0;
    }

    /**
     * 加密数据
     *
     * @param keyindex 密钥编号
     * @param encflag  标志位，传给会话密钥
     * @param indat    原始数据
     * @param out      加密后数据
     * @return
     */
    synchronized public int encrypt(int keyindex, int encflag, byte[] indat,
                                    DynByteArray out) {
        // Dispatches on the key's algorithm. RSA keys pad and encrypt locally with the same block
        // layout as wrapSessionKey, and AES session keys encrypt with encflag passed through.
        // Other RSA sizes and other algorithms return KEY_NO_ALGORITHM.
        int ret = ErrorCode.SESSION_DATALEN_ERROR;
        Key mkey = keys.get(keyindex);
        if (mkey == null) {
            return ErrorCode.SESSION_NO_KEY_FIND;
        }
        if (out == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        RSAPKey pkey = null;
        SessionKey skey = null;
        byte[] indata;
        int len;
        switch (mkey.getAlgid()) {
            case Key.ALGORITHM_ID_RSA:
                pkey = (RSAPKey) mkey;
                switch (pkey.keybitlen) {
                    case 1024:
                        // At most 117 bytes fit a 1024-bit block. For example, 118 bytes of input
                        // returns SESSION_DATALEN_ERROR without encrypting.
                        if (indat.length > (1024 / 8 - 11)) {
                            ret = ErrorCode.SESSION_DATALEN_ERROR;
                            break;
                        }
                        indata = new byte[1024 / 8];
                        indata[0] = 0;
                        indata[1] = 2;
                        len = 1024 / 8 - indat.length - 3;
                        for (int i = 0; i < len; i++) {
                            indata[i + 2] = getRandombyte();
                        }
                        indata[len + 2] = 0;
                        System.arraycopy(indat, 0, indata, len + 3, indat.length);
                        ret = pkey.encrypt(indata, out);
                        break;
                    case 2048:
                        // At most 245 bytes fit a 2048-bit block. The padding then follows the
                        // same steps with 256 as the block size.
                        if (indat.length > (2048 / 8 - 11)) {
                            ret = ErrorCode.SESSION_DATALEN_ERROR;
                            break;
                        }
                        indata = new byte[2048 / 8];
                        indata[0] = 0;
                        indata[1] = 2;
                        len = 2048 / 8 - indat.length - 3;
                        for (int i = 0; i < len; i++) {
                            indata[i + 2] = getRandombyte();
                        }
                        indata[len + 2] = 0;
                        System.arraycopy(indat, 0, indata, len + 3, indat.length);
                        ret = pkey.encrypt(indata, out);
                        break;
                    default:
                        ret = ErrorCode.KEY_NO_ALGORITHM;
                        break;
                }
                break;
            case Key.ALGORITHM_ID_AES:
                skey = (SessionKey) mkey;
                // AES needs neither login nor a connected token, since the session key lives in
                // memory.
                ret = skey.encrypt(encflag, indat, out);
                break;
            default:
                ret = ErrorCode.KEY_NO_ALGORITHM;
                break;
        }
        return ret;
    }

    /**
     * 解密数据
     *
     * @param keyindex 密钥编号
     * @param encflag  标志位，传给会话密钥
     * @param indat    密文数据
     * @param out      解密后数据
     * @return
     */
    synchronized public int decrypt(int keyindex, int encflag, byte[] indat,
                                    DynByteArray out) {
        // ret starts as SESSION_NOT_LOGIN, so an RSA key used without login falls out of the
        // switch with that code. AES keys decrypt locally with no login check.
        int ret = ErrorCode.SESSION_NOT_LOGIN;
        Key mkey = keys.get(keyindex);
        if (mkey == null) {
            return ErrorCode.SESSION_NO_KEY_FIND;
        }
        if (out == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        RSAPKey pkey = null;
        SessionKey skey = null;
        switch (mkey.getAlgid()) {
            case Key.ALGORITHM_ID_RSA:
                if (sessionState != SESSION_STATE_LOGIN)
                    break;
                pkey = (RSAPKey) mkey;
                // RSA decryption goes through the token with the device's private key. A login
                // loss it reports lowers the state by 2.
                ret = pkey.decrypt(indat, out, token);
                if (ret == ErrorCode.SESSION_NOT_LOGIN) {
                    sessionState -= SESSION_STATE_USER_LOGIN;
                }
                break;
            case Key.ALGORITHM_ID_AES:
                skey = (SessionKey) mkey;
                ret = skey.decrypt(encflag, indat, out);
                break;
            default:
                ret = ErrorCode.KEY_NO_ALGORITHM;
                break;
        }
        return ret;
    }

    /**
     * Signs on the device: SHA-1 runs locally, the fixed 15-byte prefix is put in front, and the
     * resulting 35 bytes go to the key's sign method with the token. Login and an RSA handle are
     * required.
     */
    public synchronized int createSignature(int keyIndex, byte[] data,
                                            DynByteArray signData) {
        int ret;
        if (sessionState != SESSION_STATE_LOGIN) {
            return ErrorCode.SESSION_NOT_LOGIN;
        }
        Key mkey = keys.get(keyIndex);
        if (mkey == null) {
            return ErrorCode.SESSION_NO_KEY_FIND;
        }
        if (!(mkey.getAlgid() == Key.ALGORITHM_ID_RSA)) {
            return ErrorCode.SESSION_KEY_ERROR;
        }
        RSAPKey pkey = (RSAPKey) keys.get(keyIndex);

        if (signData == null || data == null || data.length == 0) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        DynByteArray hashDATA = new DynByteArray();
        // SHA-1 yields 20 bytes, so the buffer built next is 15 + 20 = 35 bytes.
        ret = hashData(Key.ALGORITHM_ID_SHA1, data, hashDATA);
        if (ret != 0) {
            return ret;
        }
        // SHA1 DigestInfo 前缀
        byte hash[] = new byte[15 + hashDATA.getData().length];
        hash[0] = 0x30;
        hash[1] = 0x21;
        hash[2] = 0x30;
        hash[3] = 0x09;
        hash[4] = 0x06;
        hash[5] = 0x05;
        hash[6] = 0x2B;
        hash[7] = 0x0E;
        hash[8] = 0x03;
        hash[9] = 0x02;
        hash[10] = 0x1A;
        hash[11] = 0x05;
        hash[12] = 0x00;
        hash[13] = 0x04;
        hash[14] = 0x14;
        System.arraycopy(hashDATA.getData(), 0, hash, 15,
                hashDATA.getData().length);
        // A login loss reported by the device lowers the state from 3 to 1, as in the decrypt
        // paths.
        ret = pkey.sign(hash, signData, token);
        if (ret == ErrorCode.SESSION_NOT_LOGIN) {
            sessionState -= SESSION_STATE_USER_LOGIN;
        }
        return ret;
    }

    synchronized public int verifySignature(int keyIndex, byte[] data,
                                            byte[] signData) {
        Key mkey = keys.get(keyIndex);
        if (mkey == null) {
            return ErrorCode.SESSION_NO_KEY_FIND;
        }
        if (!(mkey.getAlgid() == Key.ALGORITHM_ID_RSA)) {
            return ErrorCode.SESSION_KEY_ERROR;
        }
        RSAPKey pkey = (RSAPKey) keys.get(keyIndex);

        if (data == null || signData == null || data.length == 0
                || signData.length == 0) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        // Verification runs locally through the key object, without the token or a login check. It
        // accepts any RSA handle, whether imported or opened from the device.
        return pkey.verifySign(data, signData);
    }

    //缓存证书信息
    private SharedPreferences getCertSp() {
        // The file name is the current device's address plus certName, so each token has its own
        // cache. dev must be non-null when this runs.
        return context.getSharedPreferences(
                dev.addr + Session.certName, Context.MODE_PRIVATE);
    }

    private String getSpKey(byte[] key, String keyStr) {
        // Per-certificate keys are the hex of the ID followed by the field name, so several
        // certificates share one file.
        return byte2Hex(key) + keyStr;
    }

    /**
     * Static so it can run without a connected session, as paird calls it for an address. It logs
     * the entries, clears the whole file with a synchronous commit, then logs what remains.
     */
    public static void clearCertCache(Context context, String addr) {
        SharedPreferences sp = context.getSharedPreferences(
                addr + Session.certName, Context.MODE_PRIVATE);
        Map<String, ?> map = sp.getAll();
        Iterator<String> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            LOG_I(TAG, "证书缓存信息：" + key + " : " + map.get(key));
        }
        LOG_E(TAG, "清除" + addr + Session.certName + "缓存信息");
        SharedPreferences.Editor edit = sp.edit();
        edit.clear().commit();
        LOG_E(TAG, "清除后");
        map = context.getSharedPreferences(
                addr + Session.certName, Context.MODE_PRIVATE).getAll();
        for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
            String next = iterator.next();
            LOG_I(TAG, next + " : " + map.get(iterator.next()));
        }
    }

    /**
     * A certificate counts as cached only when both its digest and its body are non-empty strings.
     */
    private boolean certExists(byte[] certId) {
        SharedPreferences certSp = getCertSp();
        String digit = certSp.getString(getSpKey(certId, CERT_DIGIT), "");
        String data = certSp.getString(getSpKey(certId, CERT_DATA), "");
        if (TextUtils.isEmpty(digit) || TextUtils.isEmpty(data)) {
            return false;
        }
        return true;
    }

    /**
     * 获取默认签名证书信息
     *
     * @param inforType 获取数据的类型：0 证书序列号，1 证书指纹，2 证书持有者，3 签发者
     * @param pInfor    数据返回的值
     */
    synchronized private int getCertInfo(int inforType, DynByteArray pInfor) {
        // Reports a field of the token's default signing certificate. The cache is refreshed from
        // the device when the certificate is missing there or its digest differs from the one on
        // the token, and the cached body is then parsed as X.509.
        int ret;
        if (token == null)
            return ErrorCode.SESSION_NOT_CONNECTED;
        if (pInfor == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        // This form accepts only types 0 to 3. Any other value returns TOKEN_NO_COMMAND before the
        // token is asked anything.
        if (inforType != 0 && inforType != 1
                && inforType != 2 && inforType != 3) {
            return ErrorCode.TOKEN_NO_COMMAND;
        }
        byte[] c_index = new byte[2];
        ret = token.GetSignCertIndex(c_index);
        if (ret != 0) {
            return ret;
        }
        // Uses the same two-byte decoding as openkey, but combines it with the certificate object
        // base.
        short index = (short) ((c_index[0] & 0xFF) + (c_index[1] << 8));
        // 转换为证书对象索引
        index = (short) (index & 0xFFF | Token.OBJECT_BASE_CERT);
        if (certExists(null)) {
            DynByteArray out = new DynByteArray();
            ret = token.GetObjectProperty(index, Token.PROPERTY_OBJECT_DIGIT, out);
            if (ret != 0) {
                return ret;
            }
            byte[] c_digit = out.getData();
            SharedPreferences certSp = getCertSp();
            String digit = certSp.getString(CERT_DIGIT, "");
            // When the digests match, the cached body is used as is and only one property read
            // reaches the device.
            boolean isOk = isEquals(c_digit, hexStringToByteArray(digit));
            if (!isOk) {
                ret = getSignCer(null, index);
                if (ret != 0) {
                    return ret;
                }
            }
        } else {
            ret = getSignCer(null, index);
            if (ret != 0) {
                return ret;
            }
        }
        SharedPreferences certSp = getCertSp();
        byte[] digit = hexStringToByteArray(certSp.getString(CERT_DIGIT, ""));
        byte[] data = hexStringToByteArray(certSp.getString(CERT_DATA, ""));
        // Parsing reads the cached hex text on every call, not the device. A body that fails to
        // parse returns SESSION_CERT_ERROR.
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        X509Certificate x509cert;
        try {
            CertificateFactory cf = CertificateFactory
                    .getInstance("X.509");
            Certificate cert = cf.generateCertificate(in);
            x509cert = (X509Certificate) cert;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.SESSION_CERT_ERROR;
        }
        switch (inforType) {
            // 证书序列号
            case 0:
                // The serial number is the BigInteger's big-endian two's complement bytes, which
                // can start with an extra zero byte.
                byte[] serailNum = x509cert.getSerialNumber().toByteArray();
                pInfor.setData(serailNum);
                break;
            // 证书指纹
            case 1:
                pInfor.setData(digit);
                break;
            // 证书持有者
            case 2:
                // Distinguished names come from the X500Principal name string encoded with the
                // platform default charset.
                byte[] common = x509cert.getSubjectX500Principal().getName()
                        .getBytes();
                pInfor.setData(common);
                break;
            // 签发者
            case 3:
                byte[] issuer = x509cert.getIssuerX500Principal().getName()
                        .getBytes();
                pInfor.setData(issuer);
                break;
            default:
                return ErrorCode.TOKEN_NO_COMMAND;
        }
        return 0;
    }

    /**
     * Reads a certificate's digest and body from the device and stores both as hex under keys
     * built from certId. A read error returns before anything is written, and an empty result
     * gives TOKEN_NO_RESULT. Both values go in one commit, so this method never stores a digest
     * without its body.
     */
    private int getSignCer(byte[] certId, short cIndex) {
        DynByteArray digit = new DynByteArray();
        int ret = token.GetObjectProperty(cIndex, Token.PROPERTY_OBJECT_DIGIT, digit);
        if (ret != 0) {
            return ret;
        }
        DynByteArray data = new DynByteArray();
        ret = token.GetObjectProperty(cIndex, Token.PROPERTY_OBJECT_VALUE, data);
        if (ret != 0) {
            return ret;
        }
        byte c_digit[] = digit.getData();
        byte c_data[] = data.getData();
        if (c_digit == null || c_data == null || c_digit.length == 0
                || c_data.length == 0) {
            return ErrorCode.TOKEN_NO_RESULT;
        }
        SharedPreferences certSp = getCertSp();
        SharedPreferences.Editor edit = certSp.edit();
        edit.putString(getSpKey(certId, CERT_DIGIT), byte2Hex(c_digit));
        edit.putString(getSpKey(certId, CERT_DATA), byte2Hex(c_data));
        edit.commit();
        return 0;
    }

    /**
     * 使用默认签名证书对数据签名
     *
     * @param pdate 签名数据
     * @param pSig  签名值
     * @return
     */
    synchronized private int signByCert(byte[] pdate, DynByteArray pSig) {
        // Signs with the default signing certificate's key on the device. It passes the index from
        // GetSignCertIndex as read, over the same prefixed SHA-1 input as createSignature, and
        // requires login.
        int ret;
        if (sessionState != SESSION_STATE_LOGIN) {
            return ErrorCode.SESSION_NOT_LOGIN;
        }
        if (pSig == null || pdate == null || pdate.length == 0) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        byte[] c_index = new byte[2];
        ret = token.GetSignCertIndex(c_index);
        if (ret != 0) {
            return ret;
        }

        short index = (short) ((c_index[0] & 0xFF) + (c_index[1] << 8));
        DynByteArray hashDATA = new DynByteArray();
        ret = hashData(Key.ALGORITHM_ID_SHA1, pdate, hashDATA);
        if (ret != 0) {
            return ret;
        }
        byte hash[] = new byte[15 + hashDATA.getData().length];
        hash[0] = 0x30;
        hash[1] = 0x21;
        hash[2] = 0x30;
        hash[3] = 0x09;
        hash[4] = 0x06;
        hash[5] = 0x05;
        hash[6] = 0x2B;
        hash[7] = 0x0E;
        hash[8] = 0x03;
        hash[9] = 0x02;
        hash[10] = 0x1A;
        hash[11] = 0x05;
        hash[12] = 0x00;
        hash[13] = 0x04;
        hash[14] = 0x14;
        System.arraycopy(hashDATA.getData(), 0, hash, 15, hashDATA
                .getData().length);
        // A login loss reported by the token lowers the state by 2, back to connected.
        ret = token.VKeySign(index, hash, pSig);
        if (ret == ErrorCode.SESSION_NOT_LOGIN) {
            sessionState -= SESSION_STATE_USER_LOGIN;
        }
        return ret;
    }

    /**
     * 根据证书ID获取证书信息，如果要获取多个证书的信息，就要调用多次getCertInfo
     *
     * @param certId
     *            证书ID，可以通过listKeys获取到
     * @param inforType
     *            获取数据的类型：0 证书序列号，1 证书指纹，2 证书持有者，3 签发者，4 证书用途（写入use）
     * @param pInfor
     *            数据返回的值，inforType为4时可传null
     * @param use
     *            出参，当inforType为4时需要，其它情况传null
     * @return 错误代码
     */
    synchronized public int getCertInfo(byte[] certId, int inforType,
                                        DynByteArray pInfor, List<Boolean> use) {
        // Reports one field of the certificate with the given ID, found on the device by
        // getObjectIndex. If the certificate is cached, only its digest is fetched and compared,
        // and the full certificate is reread only on a mismatch. An unchanged certificate
        // therefore costs one device read instead of two.
        LOG_V(TAG, "-------------根据证书ID获取证书getCertInfo开始");
        int ret;
        if (token == null)
            return ErrorCode.SESSION_NOT_CONNECTED;
        if (inforType != 0 && inforType != 1
                && inforType != 2 && inforType != 3
                && inforType != 4) {
            return ErrorCode.TOKEN_NO_COMMAND;
        }
        // Type 4 writes into use and ignores pInfor, while types 0 to 3 need pInfor. certId is
        // always required.
        if ((certId == null) || (inforType != 4 && pInfor == null)
                || (inforType == 4 && use == null)) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        byte[] v_index = new byte[2];
        ret = token.getObjectIndex(certId, (short) 0, v_index);
        if (ret != 0) {
            return ret;
        }
        // 转换为证书对象索引
        short vIndex = (short) ((v_index[0] & 0xFF) + (v_index[1] << 8));
        short cIndex = (short) (vIndex & 0xFFF | Token.OBJECT_BASE_CERT);
        // The cache check uses keys built from certId, so each certificate's entry is checked on
        // its own.
        if (certExists(certId)) {
            DynByteArray out = new DynByteArray();
            ret = token.GetObjectProperty(cIndex, Token.PROPERTY_OBJECT_DIGIT, out);
            if (ret != 0) {
                return ret;
            }
            byte[] c_digit = out.getData();
            SharedPreferences certSp = getCertSp();
            String digit = certSp.getString(getSpKey(certId, CERT_DIGIT), "");
            boolean isOk = isEquals(c_digit, hexStringToByteArray(digit));
            if (!isOk) {
                ret = getSignCer(certId, cIndex);
                if (ret != 0) {
                    return ret;
                }
            }
        } else {
            ret = getSignCer(certId, cIndex);
            if (ret != 0) {
                return ret;
            }
        }
        SharedPreferences certSp = getCertSp();
        byte[] digit = hexStringToByteArray(certSp.getString(
                getSpKey(certId, CERT_DIGIT), ""));
        byte[] data = hexStringToByteArray(certSp.getString(
                getSpKey(certId, CERT_DATA), ""));
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        X509Certificate x509cert;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(in);
            x509cert = (X509Certificate) cert;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.SESSION_CERT_ERROR;
        }
        switch (inforType) {
            // 证书序列号
            case 0:
                byte[] serailNum = x509cert.getSerialNumber().toByteArray();
                pInfor.setData(serailNum);
                break;
            // 证书指纹
            case 1:
                pInfor.setData(digit);
                break;
            // 证书持有者
            case 2:
                byte[] common = x509cert.getSubjectX500Principal().getName()
                        .getBytes();
                pInfor.setData(common);
                break;
            // 签发者
            case 3:
                byte[] issuer = x509cert.getIssuerX500Principal().getName()
                        .getBytes();
                pInfor.setData(issuer);
                break;
            case 4:
                // getKeyUsage returns null when the certificate has no key-usage extension, which
                // leaves use empty. Otherwise its flags are added in the standard order, where
                // index 0 is digital signature and index 2 is key encipherment.
                boolean[] list = x509cert.getKeyUsage();
                if (list != null && list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        use.add(list[i]);
                    }
                }
                break;
            default:
                return ErrorCode.TOKEN_NO_COMMAND;
        }
        LOG_V(TAG, "-------------根据证书ID获取证书getCertInfo结束");
        return 0;
    }

    /**
     * 根据证书ID使用证书对数据进行签名
     *
     * @param certId 证书ID，可以通过listKeys获取到
     * @param pdate  签名数据
     * @param pSig   签名值
     * @return
     */
    synchronized public int signByCert(byte[] certId, byte[] pdate,
                                       DynByteArray pSig) {
        // Makes a device-side signature with the key behind a given certificate ID. The ID
        // resolves to an index, which is masked onto the certificate object base, and the token
        // signs the 35-byte prefixed SHA-1 digest. Login is required.
        int ret;
        if (sessionState != SESSION_STATE_LOGIN) {
            return ErrorCode.SESSION_NOT_LOGIN;
        }
        if (pSig == null || pdate == null || pdate.length == 0) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        byte[] c_index = new byte[2];
        ret = token.getObjectIndex(certId, (short) 0, c_index);
        if (ret != 0) {
            return ret;
        }
        // 转换为证书对象索引
        short cIndex = (short) ((c_index[0] & 0xFF) + (c_index[1] << 8));
        cIndex = (short) (cIndex & 0xFFF | Token.OBJECT_BASE_CERT);
        DynByteArray hashDATA = new DynByteArray();
        ret = hashData(Key.ALGORITHM_ID_SHA1, pdate, hashDATA);
        if (ret != 0) {
            return ret;
        }
        byte hash[] = new byte[15 + hashDATA.getData().length];
        hash[0] = 0x30;
        hash[1] = 0x21;
        hash[2] = 0x30;
        hash[3] = 0x09;
        hash[4] = 0x06;
        hash[5] = 0x05;
        hash[6] = 0x2B;
        hash[7] = 0x0E;
        hash[8] = 0x03;
        hash[9] = 0x02;
        hash[10] = 0x1A;
        hash[11] = 0x05;
        hash[12] = 0x00;
        hash[13] = 0x04;
        hash[14] = 0x14;
        System.arraycopy(hashDATA.getData(), 0, hash, 15,
                hashDATA.getData().length);
        ret = token.VKeySign(cIndex, hash, pSig);
        if (ret == ErrorCode.SESSION_NOT_LOGIN) {
            sessionState -= SESSION_STATE_USER_LOGIN;
        }
        return ret;
    }

    /**
     * 软件 HASH算法
     *
     * @param algi    计算HASH的算法，目前只支持 65537（SHA1）
     * @param data    参与HASH的原始数据
     * @param outData 运算后留下的HASH值
     * @return
     */
    public int hashData(int algi, byte[] data, DynByteArray outData) {
        // Supports only SHA-1. A null result or any exception from the hash leaves ret at
        // KEY_ALGORITHM_ERROR and outData untouched, and an unknown algorithm gives
        // KEY_NO_ALGORITHM. It needs no session state, so it has no lock.
        int ret = ErrorCode.KEY_ALGORITHM_ERROR;
        if (outData == null) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        byte[] result;
        switch (algi) {
            case Key.ALGORITHM_ID_SHA1:
                try {
                    result = SHA1.eccrypt(data);
                    if (result == null)
                        break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                outData.setData(result);
                ret = 0;
                break;
            default:
                ret = ErrorCode.KEY_NO_ALGORITHM;
                break;
        }
        return ret;
    }

    /**
     * Supplies the padding filler bytes, which must be nonzero so that the first zero after them
     * marks where the data begins. A zero draw becomes 2, and a new SecureRandom is created for
     * each byte.
     */
    synchronized private byte getRandombyte() {
        SecureRandom random = new SecureRandom();
        byte rand = (byte) (random.nextInt() & 0xFF);
        if (rand == 0) {
            rand += 2;
        }
        return rand;
    }

    /**
     * 获取Ble信号强度
     */
    synchronized public int readRssi() {
        // A -5 result from the token resets the state to none but keeps the token object. Any
        // other result, including the reading itself, is passed through.
        int ret;
        if (token == null)
            return ErrorCode.SESSION_NOT_CONNECTED;
        ret = token.readRssi();
        if (ret == -5) {
            sessionState = SESSION_STATE_NONE;
        }
        return ret;
    }

    /**
     * 获取Ble电量大小
     */
    synchronized public int readBatteryValue() {
        // Handles -5 the same way as readRssi.
        int ret;
        if (token == null)
            return ErrorCode.SESSION_NOT_CONNECTED;
        ret = token.readBatteryValue();
        if (ret == -5) {
            sessionState = SESSION_STATE_NONE;
        }
        return ret;
    }

    /**
     * 获取Ble软件版本
     */
    synchronized public int readKeySoftwareVersion(StringBuffer version) {
        // Handles -5 the same way as readRssi. The result text is written into version by the
        // token.
        int ret;
        if (token == null)
            return ErrorCode.SESSION_NOT_CONNECTED;
        ret = token.readKeySoftwareVersion(version);
        if (ret == -5) {
            sessionState = SESSION_STATE_NONE;
        }
        return ret;
    }

    /**
     * Asks the token directly, so the answer can differ from getSessionState, which changes only
     * along the paths noted on sessionState.
     */
    public boolean isConnected() {
        return token == null ? false : token.isConnected();
    }

    private int digitCompare(byte[] certId) {
        return 0;
    }

    /**
     * 根据证书用途获取证书信息
     *
     * @param usegeType 1：签名证书、2：加密证书
     * @param inforType 获取数据的类型：0 证书序列号，1 证书指纹，2 证书持有者，3 签发者，4 证书用途（写入use）
     * @param pInfor    数据返回的值，inforType为4时可传null
     * @param use       出参，当inforType为4时需要，其它情况传null
     * @return 错误代码
     */
    synchronized public int getCertInfoByUse(int usegeType, int inforType,
                                             DynByteArray pInfor, List<Boolean> use) {
        // Reports a field of the signing (1) or encryption (2) certificate from cached data only.
        // The ID comes from the cache, cacheCert runs once if it is missing, and the body is read
        // from the cache without checking the device digest.
        LOG_V(TAG, "-------------根据证书用途 获取证书getCertInfoByUse开始");
        int ret;
        if (token == null)
            return ErrorCode.SESSION_NOT_CONNECTED;
        if (inforType != 0 && inforType != 1
                && inforType != 2 && inforType != 3
                && inforType != 4
                || (usegeType != 1 && usegeType != 2)) {
            return ErrorCode.TOKEN_NO_COMMAND;
        }
        if ((inforType != 4 && pInfor == null)
                || (inforType == 4 && use == null)) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        String certIDStr = "";
        // If cacheCert succeeds but found no certificate for this use, the second read is still
        // empty and BLE_ERROR_NO_CERT is returned.
        if (usegeType == 1) {
            // 证书用途：签名
            certIDStr = getCertSp().getString(CERT_SIGN_ID, "");
            LOG_D(TAG, "1、从缓存中获取签名证书的ID：" + certIDStr);
            if (TextUtils.isEmpty(certIDStr)) {
                ret = cacheCert();
                if (ret != 0) {
                    return ret;
                }
            }
            certIDStr = getCertSp().getString(CERT_SIGN_ID, "");
            LOG_D(TAG, "2、从缓存中获取签名证书的ID：" + certIDStr);

            if (TextUtils.isEmpty(certIDStr)) {
                LOG_E(TAG, "######################################锁内没有证书");
                return ErrorCode.BLE_ERROR_NO_CERT;
            }
        } else if (usegeType == 2) {
            // 证书用途：加密
            certIDStr = getCertSp().getString(CERT_ENC_ID, "");
            LOG_D(TAG, "1、从缓存中获取加密证书的ID：" + certIDStr);
            if (TextUtils.isEmpty(certIDStr)) {
                ret = cacheCert();
                if (ret != 0) {
                    return ret;
                }
            }
            certIDStr = getCertSp().getString(CERT_ENC_ID, "");
            LOG_D(TAG, "2、从缓存中获取加密证书的ID：" + certIDStr);
            if (TextUtils.isEmpty(certIDStr)) {
                LOG_E(TAG, "######################################锁内没有证书");
                return ErrorCode.BLE_ERROR_NO_CERT;
            }
        }
        // The body read next is the entry written by getSignCer during cacheCert's getCertInfo
        // call for this ID.
        byte[] certID = hexStringToByteArray(certIDStr);
        SharedPreferences certSp = getCertSp();
        byte[] digit = hexStringToByteArray(certSp.getString(
                getSpKey(certID, CERT_DIGIT), ""));
        byte[] data = hexStringToByteArray(certSp.getString(
                getSpKey(certID, CERT_DATA), ""));
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        X509Certificate x509cert;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(in);
            x509cert = (X509Certificate) cert;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.SESSION_CERT_ERROR;
        }
        switch (inforType) {
            // 证书序列号
            case 0:
                byte[] serailNum = x509cert.getSerialNumber().toByteArray();
                pInfor.setData(serailNum);
                break;
            // 证书指纹
            case 1:
                pInfor.setData(digit);
                break;
            // 证书持有者
            case 2:
                byte[] common = x509cert.getSubjectX500Principal().getName()
                        .getBytes();
                pInfor.setData(common);
                break;
            // 签发者
            case 3:
                byte[] issuer = x509cert.getIssuerX500Principal().getName()
                        .getBytes();
                pInfor.setData(issuer);
                break;
            case 4:
                boolean[] list = x509cert.getKeyUsage();
                if (list != null && list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        use.add(list[i]);
                    }
                }
                break;
            default:
                return ErrorCode.TOKEN_NO_COMMAND;
        }
        LOG_V(TAG, "-------------根据证书用途 获取证书getCertInfoByUse结束");
        return 0;
    }

    /**
     * Returns true only after a cacheCert run that finished for this device's file. Clearing the
     * file makes it false again.
     */
    public boolean isCertCache() {
        if (token == null || dev == null) {
            return false;
        }
        return getCertSp().getBoolean(CERT_CACHED, false);
    }

    /**
     * 缓存证书信息：清除旧缓存后，读取锁内所有证书的用途，并保存签名证书和加密证书的ID
     */
    synchronized public int cacheCert() {
        // Rebuilds the device's certificate cache. It clears the file, lists every key ID, and
        // reads each certificate's key usage through getCertInfo, which also caches its digest and
        // body. It then records which ID signs and which encrypts.
        int ret;
        if (token == null || dev == null) {
            return ErrorCode.SESSION_NOT_CONNECTED;
        }
        LOG_V(TAG, "-------------缓存证书信息cacheCert开始");
        clearCertCache();
        List<byte[]> keyIDs = new ArrayList<byte[]>();
        ret = listKeys(keyIDs);
        if (ret == 0) {
            if (keyIDs.size() > 0) {
                for (byte[] certId : keyIDs) {
                    LOG_V(TAG, "------------获取ID为" + byte2Hex(certId) + "的证书用途");
                    List<Boolean> useges = new ArrayList<Boolean>();
                    ret = getCertInfo(certId, 4, null, useges);
                    // Any single failure stops the run and leaves the file cleared with no
                    // CERT_CACHED flag. The next use-based call finds no ID and runs cacheCert
                    // again.
                    if (ret != 0) {
                        return ret;
                    }
                    //用途
                    String usegeStr = "证书" + byte2Hex(certId) + "的作用为：";
                    for (boolean usege : useges) {
                        usegeStr += usege;
                    }
                    LOG_V(TAG, usegeStr);
                    if (useges != null && useges.size() > 0) {
                        // Digital-signature usage takes priority: a certificate with flag 0 set is
                        // recorded only as the signing certificate, and otherwise flag 2 marks it
                        // as the encryption certificate. A later certificate of the same kind
                        // overwrites the earlier ID.
                        if (useges.get(0)) {
                            // 保存签名证书的ID
                            getCertSp().edit()
                                    .putString(CERT_SIGN_ID, byte2Hex(certId))
                                    .commit();
                            LOG_V(TAG, "存储签名证书的ID为：" + byte2Hex(certId));
                        } else if (useges.get(2)) {
                            // 保存加密证书的ID
                            getCertSp().edit()
                                    .putString(CERT_ENC_ID, byte2Hex(certId))
                                    .commit();
                            LOG_V(TAG, "存储加密证书的ID为：" + byte2Hex(certId));
                        }
                    }
                }
                // The flag is written only after every certificate has been processed without
                // error.
                getCertSp().edit().putBoolean(CERT_CACHED, true).commit();
                Map<String, ?> map = getCertSp().getAll();
                Iterator<String> it = map.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    LOG_E(TAG, "缓存证书信息：" + key + " : " + map.get(key));
                }
                LOG_V(TAG, "-------------缓存证书信息cacheCert结束");
                return 0;
            } else {
                LOG_E(TAG, "######################################锁内没有证书");
                return ErrorCode.BLE_ERROR_NO_CERT;
            }
        } else {
            return ret;
        }
    }

    /**
     * 清除证书缓存，当用户认为丢弃这些证书信息时，就需要调用该接口
     */
    public int clearCertCache() {
        // Instance form for the current device. It returns SESSION_NOT_CONNECTED when there is no
        // token or device, and otherwise clears the same file as the static form and returns 0.
        if (token == null || dev == null) {
            return ErrorCode.SESSION_NOT_CONNECTED;
        }
        SharedPreferences certSp = getCertSp();
        Map<String, ?> map = certSp.getAll();
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            LOG_I(TAG, "证书缓存信息：" + key + " : " + map.get(key));
        }
        LOG_E(TAG, "清除" + dev.addr + certName + "缓存信息");
        SharedPreferences.Editor edit = certSp.edit();
        edit.clear().commit();
        LOG_E(TAG, "清除后");
        map = getCertSp().getAll();
        it = map.keySet().iterator();
        while (it.hasNext()) {
            LOG_I(TAG, it.next() + " : " + map.get(it.next()));
        }
        return 0;
    }

    /**
     * 使用签名证书对数据签名,使用该接口签名时，锁中必须要有签名证书。
     * 多证书推荐使用的是：signByCert(byte[] certId, byte[] pdate, DynByteArray pSig)
     */
    synchronized public int signBySignCert(byte[] pdate, DynByteArray pSig) {
        // Signs on the device with the cached signing certificate's key. Its ID is read from the
        // cache and built by cacheCert when absent, and login is required.
        int ret;
        LOG_V(TAG, "-------------使用签名证书对数据签名signBySignCert开始");
        if (sessionState != SESSION_STATE_LOGIN) {
            return ErrorCode.SESSION_NOT_LOGIN;
        }
        if (pSig == null || pdate == null || pdate.length == 0) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        String certIDStr = getCertSp().getString(CERT_SIGN_ID, "");
        LOG_D(TAG, "1、从缓存中获取签名证书的ID：" + certIDStr);
        if (TextUtils.isEmpty(certIDStr)) {
            ret = cacheCert();
            if (ret != 0) {
                return ret;
            }
        }
        certIDStr = getCertSp().getString(CERT_SIGN_ID, "");
        LOG_D(TAG, "2、从缓存中获取签名证书的ID：" + certIDStr);
        if (TextUtils.isEmpty(certIDStr)) {
            LOG_E(TAG, "######################################锁内没有证书");
            return ErrorCode.BLE_ERROR_NO_CERT;
        }
        byte[] certID = hexStringToByteArray(certIDStr);
        byte[] v_index = new byte[2];
        ret = token.getObjectIndex(certID, (short) 0, v_index);
        if (ret != 0) {
            // An ID the token no longer knows means the cache is stale. The file is cleared and
            // the method calls itself, so the new pass finds no ID and rebuilds the cache before
            // signing.
            if (ret == ErrorCode.ERROR_OBJ_NOT_FOUND) {
                // 缓存的证书ID已失效，清除缓存后重试
                clearCertCache(context, dev.addr);
                ret = signBySignCert(pdate, pSig);
                return ret;
            } else {
                return ret;
            }
        }
        // 转换为证书对象索引
        short vIndex = (short) ((v_index[0] & 0xFF) + (v_index[1] << 8));
        short cIndex = (short) (vIndex & 0xFFF | Token.OBJECT_BASE_CERT);
        DynByteArray hashDATA = new DynByteArray();
        // The input to VKeySign is built the same way as in createSignature: SHA-1 with the
        // 15-byte prefix, 35 bytes in all.
        ret = hashData(Key.ALGORITHM_ID_SHA1, pdate, hashDATA);
        if (ret != 0) {
            return ret;
        }
        byte hash[] = new byte[15 + hashDATA.getData().length];
        hash[0] = 0x30;
        hash[1] = 0x21;
        hash[2] = 0x30;
        hash[3] = 0x09;
        hash[4] = 0x06;
        hash[5] = 0x05;
        hash[6] = 0x2B;
        hash[7] = 0x0E;
        hash[8] = 0x03;
        hash[9] = 0x02;
        hash[10] = 0x1A;
        hash[11] = 0x05;
        hash[12] = 0x00;
        hash[13] = 0x04;
        hash[14] = 0x14;
        System.arraycopy(hashDATA.getData(), 0, hash, 15,
                hashDATA.getData().length);
        ret = token.VKeySign(cIndex, hash, pSig);
        if (ret == ErrorCode.SESSION_NOT_LOGIN) {
            sessionState -= SESSION_STATE_USER_LOGIN;
        }
        LOG_V(TAG, "-------------使用签名证书对数据签名signBySignCert结束");
        return ret;
    }

    /**
     * 使用签名证书对数据验签,使用该接口时，锁中必须要有签名证书。
     * 多证书推荐使用的是：verifySignature(int keyIndex, byte[] data, byte[] signData)
     */
    synchronized public int verifySignatureBySignCert(byte[] pdate,
                                                      byte[] signData) {
        // Verifies locally with the signing certificate's public key, loaded through openkey into
        // the key table. A connected state is enough; login is not needed.
        LOG_V(TAG, "-------------使用签名证书对数据验签verifySignatureBySignCert开始");
        if (sessionState < SESSION_STATE_CONNECTED) {
            return ErrorCode.SESSION_NOT_CONNECTED;
        }
        if (pdate == null || signData == null || pdate.length == 0
                || signData.length == 0) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        String sign_certID = getCertSp().getString(CERT_SIGN_ID, "");
        LOG_D(TAG, "1、从缓存中获取签名证书的ID：" + sign_certID);
        int ret;
        if (TextUtils.isEmpty(sign_certID)) {
            ret = cacheCert();
            if (ret != 0) {
                return ret;
            }
        }
        sign_certID = getCertSp().getString(CERT_SIGN_ID, "");
        LOG_D(TAG, "2、从缓存中获取签名证书的ID：" + sign_certID);
        if (TextUtils.isEmpty(sign_certID)) {
            LOG_E(TAG, "######################################锁内没有证书");
            return ErrorCode.BLE_ERROR_NO_CERT;
        }
        KeyIndex keyIndex = new KeyIndex();
        // openkey returns the existing handle for this ID when it was opened before, so repeated
        // verifications do not add keys.
        ret = openkey(hexStringToByteArray(sign_certID), keyIndex);
        if (ret != 0) {
            // Same stale-cache recovery as signBySignCert: clear the file and rerun, which
            // rebuilds the cache first.
            if (ret == ErrorCode.ERROR_OBJ_NOT_FOUND) {
                clearCertCache(context, dev.addr);
                ret = verifySignatureBySignCert(pdate, signData);
                return ret;
            } else {
                return ret;
            }
        }

        Key mkey = keys.get(keyIndex.getIndex());
        if (mkey == null) {
            return ErrorCode.SESSION_NO_KEY_FIND;
        }
        if (!(mkey.getAlgid() == Key.ALGORITHM_ID_RSA)) {
            return ErrorCode.SESSION_KEY_ERROR;
        }
        RSAPKey pkey = (RSAPKey) keys.get(keyIndex.getIndex());
        if (pdate == null || signData == null || pdate.length == 0
                || signData.length == 0) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        LOG_V(TAG, "-------------使用签名证书对数据验签verifySignatureBySignCert结束");
        return pkey.verifySign(pdate, signData);
    }

    /**
     * 使用加密证书对数据加密,使用该接口时，锁中必须要有加密证书。
     * 多证书推荐使用的是：encrypt(int keyindex, int encflag, byte[] indat, DynByteArray out);
     */
    synchronized public int encrypt(byte[] indat, DynByteArray out) {
        // Encrypts with the cached encryption certificate's public key along the local padded RSA
        // path, and a connected state is enough. Key sizes other than 1024 or 2048 bits, and
        // non-RSA keys, return KEY_NO_ALGORITHM.
        int ret;
        LOG_V(TAG, "-------------使用加密证书对数据加密encrypt开始");
        if (sessionState < SESSION_STATE_CONNECTED) {
            return ErrorCode.SESSION_NOT_CONNECTED;
        }
        if (indat == null || out == null || indat.length == 0) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        String enc_certID = getCertSp().getString(CERT_ENC_ID, "");
        LOG_D(TAG, "1、从缓存中获取加密证书的ID：" + enc_certID);
        if (TextUtils.isEmpty(enc_certID)) {
            ret = cacheCert();
            if (ret != 0) {
                return ret;
            }
        }
        enc_certID = getCertSp().getString(CERT_ENC_ID, "");
        LOG_D(TAG, "2、从缓存中获取加密证书的ID：" + enc_certID);
        if (TextUtils.isEmpty(enc_certID)) {
            LOG_E(TAG, "######################################锁内没有证书");
            return ErrorCode.BLE_ERROR_NO_CERT;
        }
        KeyIndex keyIndex = new KeyIndex();
        // Opening through the cache loop in openkey keeps one handle per certificate ID across
        // calls.
        ret = openkey(hexStringToByteArray(enc_certID), keyIndex);
        if (ret != 0) {
            if (ret == ErrorCode.ERROR_OBJ_NOT_FOUND) {
                clearCertCache(context, dev.addr);
                ret = encrypt(indat, out);
                return ret;
            } else {
                return ret;
            }
        }
        Key mkey = keys.get(keyIndex.getIndex());
        if (mkey == null) {
            return ErrorCode.SESSION_NO_KEY_FIND;
        }
        RSAPKey pkey = null;
        byte[] indata;
        int len;
        switch (mkey.getAlgid()) {
            case Key.ALGORITHM_ID_RSA:
                pkey = (RSAPKey) mkey;
                switch (pkey.keybitlen) {
                    case 1024:
                        // Over-long input returns at once. The limit is 117 bytes for 1024 bits
                        // and 245 for 2048.
                        if (indat.length > (1024 / 8 - 11)) {
                            return ErrorCode.SESSION_DATALEN_ERROR;
                        }
                        indata = new byte[1024 / 8];
                        indata[0] = 0;
                        indata[1] = 2;
                        len = 1024 / 8 - indat.length - 3;
                        for (int i = 0; i < len; i++) {
                            indata[i + 2] = getRandombyte();
                        }
                        indata[len + 2] = 0;
                        System.arraycopy(indat, 0, indata, len + 3, indat.length);
                        ret = pkey.encrypt(indata, out);
                        LOG_V(TAG, "-------------使用加密证书对数据加密encrypt结束");
                        return ret;
                    case 2048:
                        if (indat.length > (2048 / 8 - 11)) {
                            return ErrorCode.SESSION_DATALEN_ERROR;
                        }
                        indata = new byte[2048 / 8];
                        indata[0] = 0;
                        indata[1] = 2;
                        len = 2048 / 8 - indat.length - 3;
                        for (int i = 0; i < len; i++) {
                            indata[i + 2] = getRandombyte();
                        }
                        indata[len + 2] = 0;
                        System.arraycopy(indat, 0, indata, len + 3, indat.length);
                        ret = pkey.encrypt(indata, out);
                        LOG_V(TAG, "-------------使用加密证书对数据加密encrypt结束");
                        return ret;
                }
                break;
        }
        return ErrorCode.KEY_NO_ALGORITHM;
    }

    /**
     * 使用加密证书对应的私钥对数据解密,使用该接口时，锁中必须要有加密证书。
     * 多证书推荐使用的是：decrypt(int keyindex, int encflag, byte[] indat, DynByteArray out);
     */
    synchronized public int decrypt(byte[] indat, DynByteArray out) {
        // Decrypts with the private key behind the cached encryption certificate, through the
        // token, and requires login. A missing ID triggers cacheCert and a stale ID triggers the
        // clear-and-rerun recovery.
        int ret;
        LOG_V(TAG, "-------------使用解密证书对数据解密decrypt开始");
        if (sessionState != SESSION_STATE_LOGIN) {
            return ErrorCode.SESSION_NOT_LOGIN;
        }
        if (indat == null || out == null || indat.length == 0) {
            return ErrorCode.SESSION_PARAM_NOT_INIT;
        }
        String enc_certID = getCertSp().getString(CERT_ENC_ID, "");
        LOG_D(TAG, "1、从缓存中获取加密证书的ID：" + enc_certID);
        if (TextUtils.isEmpty(enc_certID)) {
            ret = cacheCert();
            if (ret != 0) {
                return ret;
            }
        }
        enc_certID = getCertSp().getString(CERT_ENC_ID, "");
        LOG_D(TAG, "2、从缓存中获取加密证书的ID：" + enc_certID);
        if (TextUtils.isEmpty(enc_certID)) {
            LOG_E(TAG, "######################################锁内没有证书");
            return ErrorCode.BLE_ERROR_NO_CERT;
        }
        KeyIndex keyIndex = new KeyIndex();
        ret = openkey(hexStringToByteArray(enc_certID), keyIndex);
        if (ret != 0) {
            if (ret == ErrorCode.ERROR_OBJ_NOT_FOUND) {
                clearCertCache(context, dev.addr);
                ret = decrypt(indat, out);
                return ret;
            } else {
                return ret;
            }
        }

        Key mkey = keys.get(keyIndex.getIndex());
        if (mkey == null) {
            return ErrorCode.SESSION_NO_KEY_FIND;
        }
        RSAPKey pkey = null;
        switch (mkey.getAlgid()) {
            case Key.ALGORITHM_ID_RSA:
                if (sessionState != SESSION_STATE_LOGIN)
                    return ErrorCode.SESSION_NOT_LOGIN;
                pkey = (RSAPKey) mkey;
                // A login loss reported by the device lowers the state by 2, so later calls see
                // connected rather than logged in.
                ret = pkey.decrypt(indat, out, token);
                if (ret == ErrorCode.SESSION_NOT_LOGIN) {
                    sessionState -= SESSION_STATE_USER_LOGIN;
                }
                LOG_V(TAG, "-------------使用解密证书对数据解密decrypt结束");
                return ret;
        }
        return ErrorCode.KEY_NO_ALGORITHM;
    }
}
